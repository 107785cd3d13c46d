/*
 * Implements a close-period check that fails when approved bills of a configured type have no
 * voucher. It reads the bill entity and its period and organization fields from a checking-bill
 * record, then lists matching bill ids in ascending order and finds the smallest and largest.
 * Within that id range it collects ids recorded as needing no voucher or as already having one,
 * and sorts them the same way. A merge of the two sorted lists finds ids missing from the second,
 * and any such ids produce a failing result that opens the bill list filtered to them.
 */
package kd.bos.ext.fi.fcm.plugins;

import com.google.common.collect.Table;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.fcm.CheckContext;
import kd.bos.ext.fi.fcm.CheckResult;
import kd.bos.ext.fi.fcm.ClosePeriodCheckExecutor;
import kd.bos.ext.fi.fcm.IClosePeriodCheckPlugin;
import kd.bos.ext.fi.gl.closeperiod.RelatedBookQueryServiceHelper;
import kd.bos.ext.fi.gl.dao.BookDAOFactory;
import kd.bos.ext.fi.gl.service.GLAccountBookService;
import kd.bos.ext.fi.gl.vo.BookVO;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Desc 单据已生成凭证
 */
public class BillHadGenVoucherPlugin implements IClosePeriodCheckPlugin {

    /** 单次最多取多少条单据，防止巨量单据会造成内存溢出问题。 */
    private static final int  MAX_SIZE = 100000;

    @Override
    public CheckResult execute(CheckContext context) throws Throwable {
        Map<String, Object> pluginParams = context.getPluginDefineParams();

        // The "bizobj" plugin parameter holds the key of the fcm_checkingbill record that says
        // which bill type to check, so the check cannot run without it.
        Object bizObjectId = pluginParams.get("bizobj");
        if (Objects.isNull(bizObjectId)) {
            throw new KDBizException(buildNoParamSettingMsg());
        }
        // The entity number and the period and organization field names come from the referenced
        // checking bill, so this one class serves any bill type configured there.
        DynamicObject checkingBillObj = BusinessDataServiceHelper.loadSingle(bizObjectId, "fcm_checkingbill");
        String sourceBillEntityName = checkingBillObj.getString("checkingbill.number");
        // 对应期间字段名称
        String periodPropName = checkingBillObj.getString("periodpropvalue");
        // 对应组织字段名称
        String orgPropName = checkingBillObj.getString("orgpropvalue");
        // 基础单据名称
        ILocaleString billTypeName = checkingBillObj.getLocaleString("checkingbill.name");

        // The standard period and organization filters are narrowed to bills whose status is at or
        // above "C".
        List<QFilter> billFilters = ClosePeriodCheckExecutor.buildFiltersForStandardCheckitem(context, sourceBillEntityName, periodPropName, orgPropName);
        billFilters.add(new QFilter("billstatus", ">=", "C"));
        // 基础单据id
        try (DataSet billIdDs = QueryServiceHelper.queryDataSet(BillHadGenVoucherPlugin.class.getName(), sourceBillEntityName, "id",
                billFilters.toArray(new QFilter[0]), null);
            DataSet newBillIdDs = billIdDs.distinct()
                    .orderBy(new String[] {"id asc"})) {//去重排序
            // The ids are deduplicated and sorted ascending, which the merge in
            // getNotCreateVchBillIds relies on. No matching bills counts as a pass, with a message
            // naming the bill type.
            if (!newBillIdDs.hasNext()) {
                // 无相关单据
                CheckResult sucResult = new CheckResult();
                sucResult.setMessages(Collections.singletonList(buildNoBillMsg(billTypeName.getLocaleValue())));
                sucResult.setIsSuccess(true);
                return sucResult;
            }
            long minBillId;
            long maxBillId;
            // Min and max are read from a copy so that newBillIdDs stays unread for the later
            // merge. The first row gives the minimum, and the maximum is overwritten only on a row
            // with nothing after it: ids 4, 9, 12 give min 4 and max 12, and a single id 4 gives 4
            // for both.
            try (DataSet ascDataSet = newBillIdDs.copy()) {
				minBillId = ascDataSet.next().getLong("id");
				maxBillId = minBillId;
                while(ascDataSet.hasNext()) {
                    Row row = ascDataSet.next();
                    if(!ascDataSet.hasNext()) {
						maxBillId = row.getLong("id");
                    }
                }

            }
            // The app number selects the book DAO and the related-book lookup used in
            // getHadVoucherBillIds.
            String appNumber = AppMetadataCache.getAppNumberById(context.getBizAppId());
            // 无需生成凭证的单据
            try (DataSet notNeedVchBillIds = getNotNeedVoucherBillIds(sourceBillEntityName, context.getOrgId(), minBillId, maxBillId);
            // 已生成凭证单据id
            DataSet hadVchBillIds = getHadVoucherBillIds(sourceBillEntityName, appNumber, context.getOrgId(),
                    context.getSubBizAppId(), minBillId, maxBillId);
            DataSet hadVchBillIdDs = notNeedVchBillIds.union(hadVchBillIds)
                    .distinct()
                    .orderBy(new String[] {"billid asc"})) {
            // Both range queries name their column billid, so their union lines up, and it is
            // deduplicated and sorted to match the checked ids. Any leftover id marks a bill
            // without a voucher, and the fail result carries a serialized id-in filter so the bill
            // list can show just those bills.
            Set<Long> billIds = getNotCreateVchBillIds(newBillIdDs, hadVchBillIdDs);
            if (!billIds.isEmpty()) {
                CheckResult failResult = new CheckResult();
                failResult.setOnlineViewId(sourceBillEntityName);
                QFilter idFilter = new QFilter("id", "in", billIds);
                failResult.setOnlineQueryParams(idFilter.toSerializedString());
                failResult.setMessages(Collections.singletonList(buildBillNotGenerateVoucherMsg(billIds.size())));
                failResult.setIsSuccess(false);
                return failResult;
            } else {
                CheckResult sucResult = new CheckResult();
                sucResult.setMessages(Collections.singletonList(buildBillHadGenerateVoucherMsg(billTypeName.getLocaleValue())));
                sucResult.setIsSuccess(true);
                return sucResult;
            }
            }

        }
    }

    private static String buildBillHadGenerateVoucherMsg(String billType) {
        return ResManager.loadKDString("所有%s单据已经生成凭证。", "ClosePeriodCheckExecutorOp_16",
                "bos-ext-fi",
                new Object[] {billType});
    }

    private static String buildNoBillMsg(String billType) {
        return ResManager.loadKDString("无“%s”。", "ClosePeriodCheckExecutorOp_19",
                "bos-ext-fi",
                new Object[] {billType});
    }

    private static String buildNoParamSettingMsg() {
        return ResManager.loadKDString("执行异常：未获取到指定“参数”。",
                "ClosePeriodCheckExecutorOp_18", "bos-ext-fi", new Object[0]);
    }

    /**
     * The count shown is the size of the collected set, which stops growing at MAX_SIZE.
     */
    private static String buildBillNotGenerateVoucherMsg(int count) {
        return ResManager.loadKDString("存在%s张未生成凭证的单据。", "ClosePeriodCheckExecutorOp_17",
                "bos-ext-fi",
                new Object[] {count});
    }

    /**
     * Finds ids in the range that already have voucher records, scoped to the organizations of the
     * general-ledger books related to the organization's book. The sub-app id is parsed as the
     * book type when present, otherwise 0 is used. If no book exists for that organization and
     * type, a business exception is thrown.
     */
    private DataSet getHadVoucherBillIds(String billType, String appNumber, long orgId,
            String subBizAppId, long minBillId, long maxBillId) {
        long bookTypeId = StringUtils.isEmpty(subBizAppId) ? 0L : Long.parseLong(subBizAppId);
        // 业务账簿
        Table<Long, Long, BookVO> bookVOTable =
                BookDAOFactory.getBookDAO(appNumber)
                        .query(appNumber, Collections.singletonList(orgId), bookTypeId);
        BookVO bookVO = bookVOTable.get(orgId, bookTypeId);
        if (Objects.isNull(bookVO)) {
            throw new KDBizException(ResManager.loadKDString("未查询到“业务账簿”对应的“总账账簿”。",
                    "BillHadGenVoucherPlugin_0", "bos-ext-fi", new Object[0]));
        }
        // 总账组织
        Set<Long> glAccountBookIdSet = RelatedBookQueryServiceHelper
                .getRelatedAccountBookIds(appNumber, bookVO);
        List<BookVO> glAccountBookList = GLAccountBookService.getAccountBooksByIds(glAccountBookIdSet);
        Set<Long> glOrgIdSet = glAccountBookList.stream()
                .map(BookVO::getOrgId)
                .collect(Collectors.toSet());
        // 自动维护表
        SqlBuilder sql = new SqlBuilder();
        // The first query reads the tracker table by bill type and id range. The second reads
        // event trackers joined to their headers, keeping rows with status "4" and reverse flag
        // "0". Both are limited to the related general-ledger organizations, and the union runs on
        // the "ai" route.
        sql.append("select fsourcebillid billid from t_ai_daptracker where fbilltype = ?",
                new Object[] {billType});
        sql.append(" and fsourcebillid >= ?", new Object[] { minBillId });
        sql.append(" and fsourcebillid <= ?", new Object[] { maxBillId });
        sql.appendIn(" and forgid ", glOrgIdSet.toArray());
        sql.append(" union ", new Object[0]);
        sql.append(
                "select t1.fsrc_billid billid from t_fah_evt_tracker t1 join t_fah_ae_headers t2 on t1.fxla_header_id = t2.fid",
                new Object[0]);
        sql.append(" where t1.fsrc_billtype = ? ", new Object[] {billType});
        sql.append(" and t1.fstatus = ?", new Object[] {"4"});
        sql.append(" and t1.fReverseFlag = ?", new Object[] {"0"});
        sql.append(" and t1.fsrc_billid >= ?", new Object[] { minBillId });
        sql.append(" and t1.fsrc_billid <= ?", new Object[] { maxBillId });
        sql.appendIn(" and t2.forgid ", glOrgIdSet.toArray());

        return DB.queryDataSet("queryBillId_VchGenerated", DBRoute.of("ai"), sql);
    }

    /**
     * Reads ids of bills recorded as needing no voucher from a table named after the entity's
     * alias plus "_dapn", on the entity's own database route. Rows are limited to the id range and
     * the context organization.
     */
    private DataSet getNotNeedVoucherBillIds(String sourceBillEntityName, long orgId,
            long minBillId, long maxBillId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(sourceBillEntityName);
        String dbRouteKey = mainEntityType.getDBRouteKey();
        String tableName = mainEntityType.getAlias() + "_dapn";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append("select fsourcebillid billid from " + tableName
                + " where fsourcebillid >= ? and fsourcebillid <= ? and forgid = ?", new Object[] {
                minBillId, maxBillId, orgId });
        return DB.queryDataSet(getClass().getName(), DBRoute.of(dbRouteKey), sqlBuilder);
    }

    /**
     * Merges two ascending id streams and returns the checked ids that are absent from the second,
     * so needCheckBillIdDs must hold at least one row, which execute ensures. For checked ids 1,
     * 3, 5, 7 and voucher ids 3, 4, 7: 1 is below 3 and is kept, 3 matches and both advance, 5
     * exceeds 4 so only the voucher side moves to 7, 5 is below 7 and is kept, and 7 matches,
     * ending both streams. The result is {1, 5}.
     */
    private Set<Long> getNotCreateVchBillIds(DataSet needCheckBillIdDs, DataSet hadVchBillIdDs) {

        Set<Long> notCreateVchBillIdSet = new HashSet<>(8);

        Row checkBillIdRow = needCheckBillIdDs.next();
        if(hadVchBillIdDs.hasNext()) {
            Row hadVchBillIdRow = hadVchBillIdDs.next();
            while (Objects.nonNull(checkBillIdRow) && Objects.nonNull(hadVchBillIdRow)) {
                long checkBillId = checkBillIdRow.getLong("id");
                long hadVchBillId = hadVchBillIdRow.getLong("billid");
                // A larger checked id means this voucher id matches no checked bill, so only the
                // voucher side moves on.
                if(checkBillId > hadVchBillId) {
                    hadVchBillIdRow = hadVchBillIdDs.hasNext()? hadVchBillIdDs.next() : null;
                } else if(checkBillId == hadVchBillId) {
                    checkBillIdRow = needCheckBillIdDs.hasNext() ? needCheckBillIdDs.next() : null;
                    hadVchBillIdRow = hadVchBillIdDs.hasNext() ? hadVchBillIdDs.next() : null;
                } else {
                    notCreateVchBillIdSet.add(checkBillId);
                    checkBillIdRow = needCheckBillIdDs.hasNext() ? needCheckBillIdDs.next() : null;
                    if(notCreateVchBillIdSet.size() >= MAX_SIZE) {
                        return notCreateVchBillIdSet;
                    }
                }
            }
            // If the voucher ids run out first, the checked row already fetched is added before
            // the rest are drained.
            if(Objects.nonNull(checkBillIdRow)) {
                notCreateVchBillIdSet.add(checkBillIdRow.getLong("id"));
                while (needCheckBillIdDs.hasNext()) {
                    notCreateVchBillIdSet.add(needCheckBillIdDs.next().getLong("id"));
                    if(notCreateVchBillIdSet.size() >= MAX_SIZE) {
                        return notCreateVchBillIdSet;
                    }
                }
            }
            return notCreateVchBillIdSet;
        } else {
            // With no voucher ids at all, every checked id is missing one, up to MAX_SIZE.
            notCreateVchBillIdSet.add(checkBillIdRow.getLong("id"));
            while(needCheckBillIdDs.hasNext()) {
               checkBillIdRow = needCheckBillIdDs.next();
               notCreateVchBillIdSet.add(checkBillIdRow.getLong("id"));
               if(notCreateVchBillIdSet.size() >= MAX_SIZE) {
                   return notCreateVchBillIdSet;
               }
            }
            return notCreateVchBillIdSet;
        }

    }
}
