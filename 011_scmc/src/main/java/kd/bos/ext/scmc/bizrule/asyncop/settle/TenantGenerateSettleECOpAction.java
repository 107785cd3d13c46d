/*
 * Hands the generation of inter-organization settlement for the operated bills to
 * IsccInterSettleECService through an asynchronous global transaction once the operation's
 * transaction ends. endOperationTransaction skips the call when the operation option ismoperate is
 * true. Otherwise callECService gathers the bill ids and passes them, with the entity name and
 * current user, to execute. execute opens one combination session for the whole batch.
 */
package kd.bos.ext.scmc.bizrule.asyncop.settle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.Param;
import kd.bos.kdtx.sdk.constant.GlobalSessionType;
import kd.bos.kdtx.sdk.session.ec.ECGlobalSession;
import kd.bos.util.CollectionUtils;
import kd.bos.util.ExceptionUtils;

public class TenantGenerateSettleECOpAction extends AbstractOpBizRuleAction {
    private static final String SCENES_CODE = "iscc_intersettle";	// 全局调用场景
    private static final String SERVICE_NAME = "IsccInterSettleECService";// 调用的服务
    
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {

        OperateOption option = getOption();

        // 操作参数ismoperate为true时不调用服务
        boolean isIgnore = "true".equalsIgnoreCase(option.getVariableValue("ismoperate", "false"));
        if (isIgnore) {
            return;
        }

        callECService( e.getDataEntities());
		// The parent handler runs only after the service call succeeds, since a failure throws
		// first.
		super.endOperationTransaction(e);

	}
	
    private void callECService( DynamicObject[] entities) {

        if (entities == null || entities.length == 0) {
            return;
        }
        // The entity type is taken from the first bill and used for every id and for the database
        // route.
        BillEntityType entityType = (BillEntityType)entities[0].getDataEntityType();
        String entityTypeStr = entityType.getName();
        String idKey = entityType.getPrimaryKey().getName();

        List<Long> billIds = new ArrayList<>(entities.length);
        List<String> bussinesInfos = new ArrayList<>(entities.length);
        for (DynamicObject entity : entities) {
            // The id is read through the type's primary key property name rather than a fixed
            // field.
            long id = entity.getLong(idKey);
            billIds.add(id);
            // Each bill is tagged as name#id, so id 5 gives the entity name followed by "#5".
            bussinesInfos.add(entityTypeStr + "#" + id);
        }

        CommonParam param = new CommonParam();
        param.put("entitytype", entityTypeStr);
        // The ids are sent as JSON array text, for example [5,6].
        param.put("ids", SerializationUtils.toJsonString(billIds));
        param.put("curuserid", RequestContext.get().getCurrUserId());
        try {
            execute(entityType.getDBRouteKey(), bussinesInfos, param);
        } catch (Exception e) {
            // Any failure is turned into a KDBizException carrying the full stack trace text.
            throw new KDBizException(ExceptionUtils.getExceptionStackTraceMessage(e));
        }

    }

    public static void execute(String dbRoute, List<String> businessInfo, final Param param) throws Exception {

        // A single COMBINATION session covers all the bills of this call, unlike a separate
        // session per bill.
        ECGlobalSession.begin(SCENES_CODE, DBRoute.of(dbRoute), GlobalSessionType.COMBINATION);

        ECGlobalSession.register("scmc", "iscc", SERVICE_NAME, param, null, (String) null);
        ECGlobalSession.setBusinessType(TenantGenerateSettleECOpAction.class.getSimpleName());
        if (CollectionUtils.isNotEmpty(businessInfo)) {
            ECGlobalSession.setBusinessInfo(businessInfo);
        }
        ECGlobalSession.setAsync(true);
    }
}
