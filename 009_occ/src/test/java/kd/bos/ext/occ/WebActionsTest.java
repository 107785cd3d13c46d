/*
 * Runs the web-action scenario and its error scenario once and checks each action's reply and the
 * service calls it makes: the ext invoke by opType, a model's element types, base data with
 * deleted rows skipped and a view right, filter scheme save, delete, query and sort, item and
 * order operations, stock info, the operation list, and country and area lists. Each step's
 * outcome prints as a returned value, a written response or a thrown exception.
 */
package kd.bos.ext.occ;

import static kd.bos.ext.occ.OccRun.has;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.standin.Launcher;

class WebActionsTest {
    private static List<String> out;
    private static List<String> err;

    @BeforeAll
    static void run() throws Exception {
        out = Launcher.run("examples/009_occ-webactions.json");
        err = Launcher.run("examples/009_occ-webactions-errors.json");
    }

    @Test
    void apiExtInvokeActionPassesBodyToOpTypeMethod() {
        // A missing opType gives the 500 object as the return value and writes no response, while
        // step 1 writes the wrapped reply.
        has(out, "step 1 action: response {\"code\":200,\"msg\":\"success\",\"data\":{\"ok\":true}}",
                "  service: occ.oeoms.ApiExtService.syncOrder [\"{\\\"opType\\\":\\\"syncOrder\\\",\\\"billno\\\":\\\"SO-1\\\"}\"]",
                "step 2 action: returned {\"code\":500,\"msg\":\"opType不能为空\"}", "step 2 action: response (empty)");
        // With no body at all the action fails before it answers.
        has(err, "step 5 action: threw NullPointerException", "step 5 action: response (empty)");
    }

    @Test
    void controlCommonFieldsListsElementTypes() {
        // Steps 4 and 5 return error objects without a data key, one for an empty model type id
        // and one for a model element that does not exist.
        has(out, "step 3 action: response [{\"name\":\"文本\",\"id\":\"e1\"},{\"name\":\"日期\",\"id\":\"e2\"}]",
                "step 4 action: returned {\"code\":500,\"msg\":\"模型类型id不能为空\"}",
                "step 5 action: returned {\"code\":500,\"msg\":\"模型元素不存在\"}");
    }

    @Test
    void queryBaseDataSkipsDeletedRows() {
        has(out, "step 6 action: response [{\"id\":1,\"number\":\"I1\",\"name\":\"笔\"}]");
    }

    @Test
    void queryBaseDataRefusesAUserWithoutTheViewPermission() {
        has(err, "step 6 action: returned {\"code\":500,\"msg\":\"无权查询该基础资料\"}", "step 6 action: response (empty)");
    }

    @Test
    void saveFilterSchemeAnswersSavedOrServerError() {
        // The same action answers 200 with its own message and data true, or 500 with the default
        // server error text and data false.
        has(out, "step 7 action: response {\"code\":200,\"msg\":\"保存成功\",\"data\":true}");
        has(err, "step 1 action: response {\"code\":500,\"msg\":\"server error\",\"data\":false}");
    }

    @Test
    void deleteFilterSchemeFailsOnBadBody() {
        // A body that is not valid JSON turns the parser's message, with the body text at its end,
        // into the 500 reply's msg.
        has(out, "step 8 action: response {\"code\":200,\"msg\":\"success\",\"data\":true}",
                "step 9 action: response {\"code\":500,\"msg\":\"unterminated json string, pos 6, line 1, column 7{\\\"id\\\":\",\"data\":null}");
    }

    @Test
    void queryFilterSchemeAndSaveSchemeSort() {
        has(out, "step 10 action: response {\"code\":200,\"msg\":\"success\",\"data\":[{\"id\":1,\"name\":\"a\"}]}",
                "step 11 action: response {\"code\":200,\"msg\":\"success\",\"data\":true}");
    }

    @Test
    void schemeAndItemRequestsReachTheServiceAsSent() {
        // The request maps reach the services with the client's keys and order unchanged.
        has(out, "  service: occ.oeoms.SaleOrderFilterSchemeService.deleteSaleOrderFilterScheme [{\"id\":\"fs-3\"}]",
                "  service: occ.oeoms.SaleOrderFilterSchemeService.queryFilterScheme [{\"formId\":\"f1\",\"keyword\":\"异常\"}]",
                "  service: occ.oeoms.SaleOrderFilterSchemeService.saveFilterSchemeSort [{\"formId\":\"f1\",\"schemes\":"
                        + "[{\"id\":\"fs-2\",\"sort\":1},{\"id\":\"fs-1\",\"sort\":2}]}]",
                "  service: occ.oeoms.SaleOrderItemService.queryItemBySearch [{\"keyword\":\"pen\",\"ownerId\":7}]");
    }

    @Test
    void itemOrderOperationUsesFirstOrderOnly() {
        // getItemListByOid receives only the first order's id, 1001; step 13, with no order,
        // answers 500 with data null.
        has(out, "step 12 action: response {\"code\":200,\"msg\":\"success\",\"data\":[{\"id\":11,\"name\":\"笔\"}]}",
                "  service: occ.oeoms.SaleOrderItemOperationService.getItemListByOid [1001]",
                "step 13 action: response {\"code\":500,\"msg\":\"订单不能为空\",\"data\":null}");
    }

    @Test
    void commodityFunctionOwnerListAndSearch() {
        has(out, "step 14 action: response {\"code\":200,\"msg\":\"success\",\"data\":true}",
                "step 17 action: response {\"code\":200,\"msg\":\"success\",\"data\":[{\"id\":7}]}",
                "step 18 action: response {\"code\":200,\"msg\":\"success\",\"data\":[{\"id\":3,\"name\":\"pen\"}]}");
    }

    @Test
    void itemListWrapsReplyOrServiceFailure() {
        // A service failure's message becomes the 500 reply's msg with null data.
        has(out, "step 16 action: response {\"code\":200,\"msg\":\"success\",\"data\":[{\"id\":1}]}");
        has(err, "step 2 action: response {\"code\":500,\"msg\":\"商品服务不可用\",\"data\":null}");
    }

    @Test
    void stockInfoNeedsSkuParameter() {
        // Without sku, step 20 answers 500 with its own text; the error scenario's step 3 gives
        // the default server error instead.
        has(out, "step 19 action: response {\"code\":200,\"msg\":\"success\",\"data\":{\"qty\":5}}",
                "step 20 action: response {\"code\":500,\"msg\":\"参数sku不能为空\",\"data\":null}");
        has(err, "step 3 action: response {\"code\":500,\"msg\":\"server error\",\"data\":null}");
    }

    @Test
    void saleOrderOperationPassesDto() {
        // The operation DTO reaches the service with data and the extra operationKey side by side,
        // since unknown keys are kept at the top level.
        has(out, "step 21 action: response {\"code\":200,\"msg\":\"success\",\"data\":true}",
                "  service: occ.oeoms.SaleOrderOperationService.doOperation [{\"data\":{\"orders\":[{\"id\":1001}]},\"operationKey\":\"audit\"}]");
    }

    @Test
    void operationBaseListWritesTypedReplyOrEscapes() {
        // A failure while loading the operation list is thrown out of the action, so no response
        // is written.
        has(out, "step 22 action: response {\"code\":200,\"msg\":\"ok\",\"data\":[{\"key\":\"audit\"}]}");
        has(err, "step 4 action: threw KDBizException: 加载失败", "step 4 action: response (empty)");
    }

    @Test
    void countrysAndAreas() {
        // The country service receives the code as a string, and the two replies carry different
        // messages.
        has(out, "step 23 action: response {\"code\":200,\"msg\":\"获取成功\",\"data\":[{\"id\":\"1\",\"name\":\"中国\"},{\"id\":\"2\",\"name\":\"新加坡\"}]}",
                "step 24 action: response {\"code\":200,\"msg\":\"ok\",\"data\":[{\"name\":\"广东\",\"id\":\"440000\"}]}",
                "  service: occ.oeoms.SaleOrderAreaService.getCountrysInfoList [\"86\"]");
    }
}
