/*
 * Checks form operations: inter-org settlement, inventory balancing, available-inventory queries
 * and reservation. Each test runs its own scenario through Launcher, and no state is shared
 * between tests. Results are read from the launcher's printed lines: operation results, shown
 * forms, service calls and notifications.
 */
package kd.bos.ext.scmc.operation;

import static kd.bos.ext.scmc.operation.ScmcRun.count;
import static kd.bos.ext.scmc.operation.ScmcRun.has;
import static kd.bos.ext.scmc.operation.ScmcRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class FormOperationsTest {
    @Test
    void interOrgSettleReportsFailuresButCode0005() throws Exception {
        List<String> out = run("interorgsettle");
        // Settlement of bill 1 fails with a per-id error while bill 2 succeeds. Step 3 throws
        // because the bill is not saved.
        has(out, "step 1 form: invoke: settle -> OperationResult{success=false, successPkIds=[2], errors=[1: 无价格]}",
                "message: Image_m 结算执行失败: A:无价格", "SettleBillService.batchGenerateSettleBill [[1],\"im_saloutbill\"]",
                "step 3 form: invoke threw kd.bos.exception.KDBizException: 请先保存单据。");
        // The has check above matches only the call for bill [1]; this count shows a second settle
        // call was also printed.
        assertEquals(2, count(out, "batchGenerateSettleBill"));
    }

    @Test
    void balanceInventoryOpensLogAndBalancesOnThePool() throws Exception {
        List<String> out = run("balanceinventory");
        // The log's pkId 900 is passed as balanceLogId. The message line comes from a selection
        // whose rows have different balance orgs.
        has(out, "form: show {\"formId\":\"im_balanceinv_log\",\"pageId\":\"page2\",\"showType\":\"NonModal\",\"size\":\"90%x90%\",\"customParams\":{},\"pkId\":900,\"billStatus\":\"VIEW\"}",
                "balanceInventory [{\"entityNum\":\"pm_purapplybill\",\"entryIds\":[11,21],\"balanceLogId\":900,\"balanceOrgId\":100}]",
                "message: 选择单据的利库组织不相同，请重新选择。");
        // Only one balance log is created in the whole scenario.
        assertEquals(1, count(out, "createBalanceInvLog"));
    }

    @Test
    void availableInventoryWritesQuantitiesAndNamesMaterialsWithout() throws Exception {
        List<String> out = run("avbinventory");
        // Row 0 gets quantity 5 and row 1 gets 0. The error notifications cover a missing
        // quantity-field mapping and a bad entry key setting.
        has(out, "get: avbqty[0] = 5", "get: avbqty[1] = 0", "get: noupdfields[0] = {\"setnull\":[\"lotnum\"]}",
                "notification: tip 可用库存查询完成，其中物料：螺母（M002）暂无可用库存。",
                "notification: error 查询库存失败，未在“显示可用库存服务”配置数量字段映射。",
                "notification: error 请检查可用库存配置的基础信息“分录标识”。");
    }

    @Test
    void noUpdateFieldsListReadsSetnullOrNothing() throws Exception {
        // Step 4 returns both setnull fields, and step 5, with no setnull, returns an empty list.
        has(run("avbinventory"), "step 4 call: [\"lotnum\",\"warehouse\"]", "step 5 call: []");
    }

    @Test
    void reserveCreatingSelectsSchemeThenOpensViewForSelectedRows() throws Exception {
        List<String> out = run("reserve");
        // orbillinfo is a JSON string inside JSON, hence the double escaping. It lists entry pks
        // 101 and 103 of bill 10, the selected rows only.
        has(out, "\"formId\":\"sbs_reservestselect\"", "\"customParams\":{\"settingparam\":\"billentry\",\"mainorg\":100}",
                "\"orbillinfo\":\"[{\\\"billPk\\\":\\\"10\\\",\\\"entityName\\\":\\\"sm_salorder\\\",\\\"entryKey\\\":\\\"billentry\\\",\\\"entryPk\\\":\\\"101\\\"},{\\\"billPk\\\":\\\"10\\\",\\\"entityName\\\":\\\"sm_salorder\\\",\\\"entryKey\\\":\\\"billentry\\\",\\\"entryPk\\\":\\\"103\\\"}]\"",
                "notification: error 请选择需要预留的物料。", "notification: error 不支持在列表进行手工预留。");
        // The callback without return data opens nothing more.
        assertEquals(1, count(out, "sbs_reserveview"));
    }

    @Test
    void reserveCreatingWithoutEnabledSchemeRunsManualReservation() throws Exception {
        has(run("reserve-manual"), "MpsReserveService.dealManualReserve [\"sm_salorder\",[{\"id\":10,",
                "invoke: reserve -> OperationResult{success=true, successPkIds=[10], errors=[], message=预留成功}");
    }
}
