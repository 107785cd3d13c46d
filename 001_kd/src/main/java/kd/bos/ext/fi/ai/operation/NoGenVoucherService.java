/*
 * Marks bills as "do not generate voucher". addDefaultValidator records the route and table alias
 * from entity metadata and adds a validator that rejects bills that already have a voucher or are
 * already marked. executeOperate first checks that the bill type's blacklist table exists. Then,
 * in one transaction, it inserts a row per bill into the alias's _dapn table, deletes the same
 * bills from _dapw, and registers the bill type in "ai_dapndatareg". executeOperate reads route
 * and tableName, so addDefaultValidator must have run first.
 */
package kd.bos.ext.fi.ai.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.DapBuildVoucherCommonUtil;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.ext.fi.ai.dap.cache.CacheModule;
import kd.bos.ext.fi.ai.dap.cache.DistributeCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 不生成凭证
 */
public class NoGenVoucherService extends EntityOperateService {

    /**
     * Assigned in addDefaultValidator, not at construction; null until then.
     */
    private DBRoute route;
    /**
     * The entity alias, used as the prefix for the _dapn and _dapw table names and for the id
     * sequence.
     */
    private String tableName;
    private DistributeCache cache = new DistributeCache(CacheModule.DAPNTABLEIDS);
    /**
     * Cache key cleared by refreshBillTypeCache when the registration metadata is absent.
     */
    private static final String NOVOUCHERBILLIDS = "novoucherbill_ids";

    @Override
    protected void preparePropertys(List<String> fieldKeys) {
        // executeOperate reads "id", the main org and "billno" from each entity.
        fieldKeys.add("id");
        // The main-org property name comes from metadata; executeOperate casts its value to
        // DynamicObject and reads its id, so it must be loaded.
        fieldKeys.add(this.billEntityType.getMainOrg());
        fieldKeys.add("billno");
        super.preparePropertys(fieldKeys);
    }

    @Override
    protected void addDefaultValidator(List<AbstractValidator> validators) {
        route = DBRoute.of(this.billEntityType.getDBRouteKey());
        tableName = this.billEntityType.getAlias();

        // This validator is added ahead of the ones added by super.
        validators.add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] exDatas = this.getDataEntities();
                List<ExtendedDataEntity> list = Arrays.asList(exDatas);
                List<Object> pkIds = list.stream().map(p -> p.getBillPkId()).collect(Collectors.toList());
                // inDap holds bills that already have vouchers, and inDapn holds bills already
                // present in the _dapn table.
                Set<Long> inDap = new HashSet<>(
                    DapVoucherUtil.getBuildedBill(pkIds, NoGenVoucherService.this.billEntityType.getName()));
                Set<Long> inDapn = new HashSet<>(
                    DapVoucherUtil.getNogenVch(NoGenVoucherService.this.route, pkIds, NoGenVoucherService.this.tableName));

                for (ExtendedDataEntity exData : exDatas) {
                    Long tempId = (Long)exData.getBillPkId();
                    // The voucher check comes first, so a bill found in both sets gets only the
                    // "already generated" message.
                    if (inDap.contains(tempId)) {
                        this.addMessage(exData,
                            ResManager.loadKDString("已生成凭证，无需再设置“不生成凭证”。", "NoGenVoucherService_01", "bos-ext-fi"),
                            ErrorLevel.Error);
                    } else if (inDapn.contains(tempId)) {
                        this.addMessage(exData,
                            ResManager.loadKDString("已设置不生成凭证，不需重复设置。", "NoGenVoucherService_02", "bos-ext-fi"),
                            ErrorLevel.Error);
                    } 

                }
            }
        });

        super.addDefaultValidator(validators);
    }

    @Override
    protected void executeOperate(DynamicObject[] dataEntities) {
        OperationResult sr = this.getOperationResult();
        String entityName = this.billEntityType.getName();
        // 检查不生成凭证的登记表是否存在
        boolean exitsTable = this.isExitsTable(entityName);
        if (!exitsTable) {
            OperateErrorInfo error = new OperateErrorInfo();
            error.setMessage(ResManager.loadKDString(
                "该单据类型的“参与生成凭证”参数未勾选，请前往“智能核算机器人>基础资料>凭证模板”设置该参数。", "NoGenVoucherService_03",
                "bos-ext-fi"));
            error.setErrorLevel(ErrorLevel.Warning.name());
            sr.getAllErrorInfo().add(error);
            sr.setSuccess(false);
            return;
        }
        // The user id is parsed with Long.parseLong below, so a non-numeric id throws before any
        // SQL runs.
        String userId = RequestContext.get().getUserId();
        // All inserted rows share this one creation time.
        Date date = new Date();
        int count = dataEntities.length;
        // One id is drawn per entity from the "<alias>_dapn" sequence, matched by index i.
        long[] pkIds = DB.genLongIds(this.tableName + "_dapn", count);
        List<Object[]> params = new ArrayList<>(count);
        List<Long> deleteparams = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // The seven values follow the column order of the insert: fid, fsourcebillid, forgid,
            // fcreatetime, fcreatorid, fsourcebillno, fbilltype.
            Object[] obj = new Object[7];
            obj[0] = pkIds[i];
            obj[1] = dataEntities[i].getLong("id");
            DynamicObject dynamicObject = (DynamicObject)dataEntities[i].get(this.billEntityType.getMainOrg());
            obj[2] = dynamicObject.getLong("id");// 主业务组织
            obj[3] = date;
            obj[4] = Long.parseLong(userId);
            obj[5] = dataEntities[i].get("billno");
            obj[6] = dataEntities[i].getDataEntityType().getName();
            params.add(obj);
            deleteparams.add(dataEntities[i].getLong("id"));
        }
        String insertTemplate =
            "insert into %s_dapn (fid,fsourcebillid,forgid,fcreatetime,fcreatorid,fsourcebillno,fbilltype) values (?,?,?,?,?,?,?)";
        String insertsql = String.format(insertTemplate, this.tableName);
        String joinids = StringUtils.join(deleteparams.toArray(), ',');
        String deletestring = " delete from %s_dapw where fsourcebillid in (%s)";
        // For alias t and ids 10 and 11, this builds "delete from t_dapw where fsourcebillid in
        // (10,11)".
        String deletesql = String.format(deletestring, this.tableName, joinids);
        // The insert, the delete and the registration share one TXHandle. Any Throwable marks it
        // for rollback and is rethrown, so none of the three persists and the operation fails.
        try (TXHandle txHandle = TX.required()) {
            try {
                DB.executeBatch(this.route, insertsql, params);
                // 删除待处理行，%s_dapw
                DB.execute(this.route, deletesql);
                this.refreshBillTypeCache();
            } catch (Throwable e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * When the "ai_dapndatareg" metadata exists, the bill type is registered once; an existing
     * registration is left alone. Without that metadata, any non-blank cached value under the key
     * is removed.
     */
    private void refreshBillTypeCache() {
        // 先判断登记表的元数据是否存在
        if (QueryServiceHelper.exists("bos_entityobject",
            new QFilter("number", "=", "ai_dapndatareg").toArray())) {
            // 单据类型未登记时进行登记
            if (!QueryServiceHelper.exists("ai_dapndatareg",
                new QFilter("billentity", "=", this.billEntityType.getName()).toArray())) {
                DynamicObject newReg = BusinessDataServiceHelper.newDynamicObject("ai_dapndatareg");
                newReg.set("billentity", this.billEntityType.getName());
                SaveServiceHelper.save(new DynamicObject[] {newReg});
            }
        } else {
            // 登记表元数据不存在时，清除缓存
            if (StringUtils.isNotBlank(cache.get(NOVOUCHERBILLIDS))) {
                cache.remove(NOVOUCHERBILLIDS);
            }
        }
    }

    /**
     * 检查不生成凭证的登记表是否存在
     */
    protected boolean isExitsTable(String entityName) {
        // The route key and table name are both derived from the entity name by
        // DapBuildVoucherCommonUtil, not from this.route or tableName.
        return DB.exitsTable(DBRoute.of(DapBuildVoucherCommonUtil.getDBRouteKey(entityName)),
            DapBuildVoucherCommonUtil.getBlackTableName(entityName));
    }
}
