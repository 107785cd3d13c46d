/*
 * Builds messages about suspected duplicate bills and tidies suspected-duplicate records. The
 * three public message methods all call getSuspectBill, which reads fcs_suspectbill rows flattened
 * to one row per suspect entry. They group those rows by billid and turn each group into text
 * through dealStringBuilderInfo or dealSuspectBillnoInfo. getMessageInfo returns one string for
 * all bills, while the control and landing variants return a map keyed by billid plus an
 * "operateKey" entry holding the configured landing operations. deleteInValidSuspectbill works on
 * its own: it drops suspect entries whose referenced bills no longer exist, deletes records left
 * empty, then re-queries the records matching a caller filter.
 */
package kd.bos.ext.tmc.utils.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.tmc.utils.commitToBe.enums.TmcAppEnum;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.commitToBe.helper.ParameterHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SuspectRepeatHelper {
    /**
     * Key of the FCS application parameter read by suspectPayParamterISTure.
     */
    private static final String SUSPECT_PAY = "suspect_pay";

    /**
     * 提交时使用,返回的需要处理的【疑似重复单据】
     *
     * @param billid       单据id
     * @param ctrltypeList 控制类型
     * @return 错误信息串
     */
    public static String getMessageInfo(Set<Long> billid, List<String> ctrltypeList) {
        // Passing true limits the query to unconfirmed records; a null return means nothing is
        // pending, so callers get either null or text with one line per bill.
        DynamicObjectCollection bills = getSuspectBill(billid, ctrltypeList, true);
        if (EmptyUtil.isNoEmpty(bills)) {
            StringBuilder sb = new StringBuilder();
            // The query returns one row per suspect entry, so a bill with three suspect entries
            // yields three rows; grouping by billid gathers them so each bill is described once.
            Map<Object, List<DynamicObject>> group = bills.stream()
                    .collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.toList()));
            for (Map.Entry<Object, List<DynamicObject>> bill : group.entrySet()) {
                dealStringBuilderInfo(sb, bill.getValue());
                sb.append("\n");
            }
            return sb.toString();
        }
        return null;
    }

    /**
     * 控制层逻辑使用,返回单据需要城市的关联单据
     *
     * @param idSet 单据id
     * @return 错误信息串
     */
    public static Map<Object, Object> getControlMessageInfo(Set<Long> idSet) {
        Map<Object, Object> returnMap = new HashMap<>(16);
        // Unlike the submit and landing paths, confirmed records are included here.
        DynamicObjectCollection suspectBills = getSuspectBill(idSet, Collections.singletonList("control"), false);
        Map<Object, List<DynamicObject>> group = suspectBills.stream()
                .collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.toList()));
        // A bill with no records gets no key, so an empty map means there is nothing to report.
        if (EmptyUtil.isNoEmpty(suspectBills)) {
            for (Map.Entry<Object, List<DynamicObject>> suspectBill : group.entrySet()) {
                StringBuilder sb = new StringBuilder();
                dealStringBuilderInfo(sb, suspectBill.getValue());
                sb.append("\n");
                // The message is keyed by the billid value, a Long, in the same map as the String
                // key operateKey.
                returnMap.put(suspectBill.getKey(), sb.toString());
                // landingop is read from the first row of the group and held as a comma list with
                // a leading comma; dropping the first comma before splitting avoids an empty first
                // element, e.g. ",save,submit" becomes [save, submit].
                List<String> collect = Arrays
                        .stream(suspectBill.getValue().get(0).getString("suspectset.landingop").replaceFirst(",", "")
                                .split(","))
                        .collect(Collectors.toList());
                // Every group writes this same key, so with several bills the map keeps the list
                // of whichever group the HashMap iterates last.
                returnMap.put("operateKey", collect);
            }
        }
        return returnMap;
    }

    /**
     * @param idSet 单据id
     * @return 错误信息串
     */
    public static Map<Object, Object> getLandingMessageInfo(Set<Long> idSet) {
        Map<Object, Object> returnMap = new HashMap<>();
        // Only unconfirmed landing records count; each bill's message lists the suspect bill
        // numbers but not the bill's own number, unlike dealStringBuilderInfo.
        DynamicObjectCollection suspectBills = getSuspectBill(idSet, Collections.singletonList("landing"), true);
        Map<Object, List<DynamicObject>> group = suspectBills.stream()
                .collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.toList()));
        if (EmptyUtil.isNoEmpty(suspectBills)) {
            for (Map.Entry<Object, List<DynamicObject>> suspectBill : group.entrySet()) {
                String sb = ResManager.loadKDString("存在未确认的疑似重复记录，请检查是否绑定表单插件，或人工到【疑似重复单据】列表进行确认。疑似重复单据号：“%1$s”。",
                        "FCS-E-004342", "bos-ext-tmc", dealSuspectBillnoInfo(suspectBill.getValue()));
                returnMap.put(suspectBill.getKey(), sb);
                List<String> collect = Arrays
                        .stream(suspectBill.getValue().get(0).getString("suspectset.landingop").replaceFirst(",", "")
                                .split(","))
                        .collect(Collectors.toList());
                returnMap.put("operateKey", collect);
            }
        }
        return returnMap;
    }

    /**
     * Selects fcs_suspectbill rows whose billid is in the given set and whose ctrltype is in the
     * list, optionally only unconfirmed ones; the dotted entry fields make the result one row per
     * suspect entry rather than one per record.
     */
    private static DynamicObjectCollection getSuspectBill(Set<Long> billid, List<String> ctrltypeList,
            Boolean addConfirm) {
        QFilter qFilter = new QFilter("billid", "in", billid);
        if (addConfirm) {
            qFilter.and("confirm", "=", false);
        }
        qFilter.and("ctrltype", "in", ctrltypeList);
        return QueryServiceHelper.query("fcs_suspectbill",
                "id,billid,billno,suspectentry,suspectentry.suspectbillentity.name,"
                        + "suspectentry.suspectbillno,suspectset,suspectset.landingop",
                qFilter.toArray());
    }

    private static void dealStringBuilderInfo(StringBuilder sb, List<DynamicObject> bill) {
        // The bill number is taken from the first row of a group that was built by billid.
        String billno = bill.get(0).getString("billno");
        sb.append(ResManager.loadKDString("存在疑似重复：【%1$s】与%2$s。", "SuspectRepeatHelper_3", "bos-ext-tmc",
                billno, dealSuspectBillnoInfo(bill)));
    }

    /**
     * Formats suspects grouped by entity name as name（no1,no2） joined by "，" and the localized
     * connector; rows A/1, A/2, A/1, B/3 give A（1,2），与B（3）, with group order following HashMap
     * iteration.
     */
    private static String dealSuspectBillnoInfo(List<DynamicObject> bill) {
        StringBuilder sb = new StringBuilder();
        Map<String, List<DynamicObject>> suspectentrys = bill.stream()
                .collect(Collectors.groupingBy(b -> b.getString("suspectentry.suspectbillentity.name")));
        // size counts groups still to be written; the separator is appended only while more than
        // one remains, so none trails the last group.
        int size = suspectentrys.size();
        for (Map.Entry<String, List<DynamicObject>> entry : suspectentrys.entrySet()) {
            String suspectBillEntityName = entry.getKey();
            sb.append(suspectBillEntityName);
            sb.append("（");
            List<String> suspectBillnos = entry.getValue().stream().map(s -> s.getString("suspectentry.suspectbillno"))
                    .distinct().collect(Collectors.toList());
            for (int i = 0; i < suspectBillnos.size(); i++) {
                sb.append(suspectBillnos.get(i));
                if (i != suspectBillnos.size() - 1) {
                    sb.append(",");
                }
            }
            sb.append("）");
            if (size > 1) {
                sb.append("，");
                sb.append(ResManager.loadKDString("与", "SuspectRepeatHelper_2", "bos-ext-tmc"));
                size--;
            }
        }
        return sb.toString();
    }

    /**
     * True only when the cached FCS parameter suspect_pay is exactly the string "true"; null,
     * empty or any other text gives false.
     */
    public static boolean suspectPayParamterISTure() {
        String tmcFcsSuspectPay = ParameterHelper
                .getAppCustomPatameterFromCache(TmcAppEnum.FCS.getId(), SUSPECT_PAY);
        return EmptyUtil.isNoEmpty(tmcFcsSuspectPay) && "true".equals(tmcFcsSuspectPay);
    }

    /**
     * 付款的确认删除接口
     *
     * @param qFilter 过滤器
     * @param bills   修改的单据
     * @return 修改过的疑似记录
     */
    public static DynamicObject[] deleteInValidSuspectbill(QFilter qFilter, DynamicObject[] bills) {
        // 搜索改变的单据关联的疑似记录
        Map<String, Set<Long>> billentityMap = new HashMap<>(16);
        // Ids of bills whose suspect entries are all removed here; their fcs_suspectbill records
        // are deleted after saving.
        Set<Long> fbillids = new HashSet<>(16);
        for (DynamicObject bill : bills) {
            // Entries are grouped by the number of their suspect bill entity so each entity can be
            // queried once with all its ids.
            Map<String, List<DynamicObject>> suspectentry = bill.getDynamicObjectCollection("suspectentry").stream()
                    .collect(Collectors.groupingBy((s) -> {
                        return s.getDynamicObject("suspectbillentity").getString("number");
                    }));
            for (Map.Entry<String, List<DynamicObject>> suspect : suspectentry.entrySet()) {
                String entryNumber = suspect.getKey();
                if (!billentityMap.containsKey(entryNumber)) {
                    billentityMap.put(entryNumber, new HashSet<>(16));
                }

                for (DynamicObject suspectEntry : suspect.getValue()) {
                    // Ids from every passed bill are pooled per entity; the Set keeps duplicates
                    // out of the later query.
                    billentityMap.get(entryNumber).add(suspectEntry.getLong("suspectbillid"));
                }
            }
        }
        // 按单据类型
        Set<String> billentities = billentityMap.keySet();
        if (!billentities.isEmpty()) {
            for (Map.Entry<String, Set<Long>> billEntityEntry : billentityMap.entrySet()) {
                String billentity = billEntityEntry.getKey();
                Set<Long> suspectBillIds = billEntityEntry.getValue();
                // 根据查询单据Id获取已存在的记录
                QFilter qFilterBill = new QFilter("id", "in", suspectBillIds);
                // Only ids that still exist in the entity come back; any id missing from this
                // result is treated as gone.
                DynamicObjectCollection allSuspectBills = QueryServiceHelper.query(billentity, "id",
                        new QFilter[] {qFilterBill});

                Set<Long> billids = allSuspectBills.stream().map((s) -> {
                    return s.getLong("id");
                }).collect(Collectors.toSet());
                Set<Long> toDeletebillids = new HashSet<>(16);
                for (Long confirmBilllId : suspectBillIds) {
                    if (!billids.contains(confirmBilllId)) {
                        toDeletebillids.add(confirmBilllId);
                    }
                }

                // Every bill is scanned for each entity, but only entries whose id is in this
                // entity's missing set are removed; removing through the iterator keeps the loop
                // valid while the collection shrinks.
                for (DynamicObject bill : bills) {
                    DynamicObjectCollection suspectentry = bill.getDynamicObjectCollection("suspectentry");
                    long fid = bill.getLong("id");
                    Iterator<DynamicObject> iterator = suspectentry.iterator();

                    while (iterator.hasNext()) {
                        DynamicObject next = iterator.next();
                        Long suspectbillid = next.getLong("suspectbillid");
                        if (toDeletebillids.contains(suspectbillid)) {
                            iterator.remove();
                            // A bill is marked only when a removal here empties it; a bill whose
                            // entry list was already empty is never marked.
                            if (suspectentry.size() == 0) {
                                fbillids.add(fid);
                            }
                        }
                    }
                }
            }
            // Saving runs only if some bill had suspect entries, persisting the removals before
            // the emptied records are deleted.
            SaveServiceHelper.save(bills);
        }
        // Deletes records by the ids of the passed bills that became empty; this call runs even
        // when fbillids is empty.
        DeleteServiceHelper.delete("fcs_suspectbill", new QFilter[] {new QFilter("id", "in", fbillids)});
        String fieldStr = "id,suspectset.landingop,billid,billentity";
        DynamicObjectCollection fcsSuspectBill =
            QueryServiceHelper.query("fcs_suspectbill", fieldStr, qFilter.toArray());
        DynamicObject[] dyArray = fcsSuspectBill.toArray(new DynamicObject[0]);
        return dyArray;
    }

}
