/*
 * Backs a confirmation form that shows a batch of bills together with the records flagged as their
 * suspected duplicates and records which of them the user confirms. On creation it embeds a list
 * of the batch bills, then queries the duplicate-tracking records and builds a per-bill,
 * per-entity map of related bill ids. That map is cached in the page cache and drives the suspect
 * tabs, which are rebuilt whenever the "selectdataid" field changes. Confirm writes back the
 * selected bills through a business service and returns a JSON payload to the parent. Any other
 * close returns the whole batch as unconfirmed, and the cached "operate" flag keeps the two
 * payloads apart.
 */
package kd.bos.ext.tmc.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.SuspectRepeatHelper;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Desc:疑似重复数据确认插件
 *
 */
public class SuspectConfirmPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(SuspectConfirmPlugin.class);

    /**
     * Key of the tab container that receives one new tab per suspected-duplicate entity.
     */
    private static final String SUSPECT_TABAP = "suspect_tabap";

    /**
     * Key of the panel that holds the embedded list of the batch's own bills.
     */
    private static final String CURRENTDATA_FLEXPANELAP = "currentdata_flexpanelap";

    /**
     * Form id of the list used both for the current-data panel and for every suspect tab.
     */
    private static final String FCS_INCONTAINER_LIST = "fcs_incontainer_list";

    /**
     * The suspectentry columns are aliased to plain names, so rows are read with
     * getLong("suspectbillid") and getString("suspectbillentity").
     */
    private static final String SELECTFIELDS = "id,billid,suspectentry.suspectbillentity suspectbillentity,suspectentry.suspectbillid suspectbillid,suspectset.number,destdescribe";

    /**
     * Page-cache key for the Base64-serialized map of bill id to entity number to suspect ids,
     * which showSuspectDataForm reads back.
     */
    private static final String SUSPECTRESULTDATA = "suspectResultData";

    /**
     * Page-cache key for the serialized set of duplicate-record ids found on creation.
     */
    private static final String SUSPECTDATA = "suspectData";

    /**
     * 打开表单界面后，显示当前的单据和其疑似重复数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // "billentity" and "billid" come from the caller's custom params, and "billid" is expected
        // to be a JSON array of ids.
        String billentity = (String) this.getView().getFormShowParameter().getCustomParam("billentity");
        JSONArray billIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("billid");
        //若不需要考虑同批次中不重复的, 则需要更加标题提示
        if (SuspectRepeatHelper.suspectPayParamterISTure()) {
            // The banner text depends on whether non-duplicate bills in the same batch are
            // processed independently of this dialog.
            this.getModel().setValue("titletips", ResManager.loadKDString("确认会将本次确认的业务数据继续处理；暂停则本次疑似重复的业务数据不做处理。同批次非疑似重复数据提交银企不受本弹框影响。", "FCS-N-084177", "bos-ext-tmc"));
        } else {
            this.getModel().setValue("titletips", ResManager.loadKDString("确认会将本次确认的业务数据和同批次中非疑似重复的业务数据一并处理；暂停会将同批次中非疑似重复的业务数据进行处理。", "FCS-N-681235", "bos-ext-tmc"));
        }

        // With no entity or no ids, nothing is listed or cached, and the later steps that read the
        // page cache have no data to work from.
        if (EmptyUtil.isNoEmpty(billentity) && billIds != null) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(billentity);
            listShowParameter.setFormId(FCS_INCONTAINER_LIST);
            listShowParameter.setMultiSelect(true);
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey(CURRENTDATA_FLEXPANELAP);//容器标识
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", billIds));
            listShowParameter.addCustPlugin("kd.bos.ext.tmc.plugin.IncontainerListPlugin");
            listShowParameter.getCustomParams().put("flexType", "currentdata");
            // Prefixing the generated page id with the entity and "_currentdata_" keeps the
            // embedded list's page id distinct from the suspect tabs, which use "_susdata_".
            listShowParameter.setPageId(billentity + "_currentdata_" + listShowParameter.getPageId());
            this.getView().showForm(listShowParameter);

            //获取到了被查出来的所有的疑似重复的单据信息
            Set<Long> billIdSet = billIds.stream().mapToLong(s -> Long.parseLong(s.toString())).boxed().collect(Collectors.toSet());
            // The rows are flattened, so one bill with several suspect entries yields several rows
            // sharing the same billid.
            DynamicObjectCollection suspectBills = getRealSuspectDatas(billentity, billIdSet);
            //key-billid,value-对应的疑似重复的单据id(不包括自身)
            Map<Long, Set<Long>> billIdFoundSuspectBillIdMap = suspectBills.stream().collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.mapping(s -> s.getLong("suspectbillid"), Collectors.toSet())));
            //每个单据的疑似重复集合中加入自身
            for (Map.Entry<Long, Set<Long>> entry : billIdFoundSuspectBillIdMap.entrySet()) {
                // Only the value sets change here, not the keys, so adding while iterating the
                // entry set is permitted.
                billIdFoundSuspectBillIdMap.get(entry.getKey()).add(entry.getKey());
            }

            //待批数据中的重复的单据实体
            Map<Long, String> billIdFoundEntityNumber = new HashMap<>(suspectBills.size());
            // A bill id maps to its entity number: batch ids map to the caller's entity, and
            // suspect ids map to the entity stored on their entry. A later row overwrites an
            // earlier one for the same id.
            for (DynamicObject row : suspectBills) {
                billIdFoundEntityNumber.put(row.getLong("billid"), billentity);
                billIdFoundEntityNumber.put(row.getLong("suspectbillid"), row.getString("suspectbillentity"));
            }

            //key-billid,value-{key-单据实体,value-billid=billid对应的疑似重复的单据id集合}
            //待批数据的单据id作为外层的key，内层的key是疑似重复的单据实体，value是该实体对应的疑似重复的单据id集合
            Map<Long, Map<String, Set<Long>>> resultMap = suspectBills.stream().filter(f -> billIdSet.contains(f.getLong("billid"))).collect(Collectors.groupingBy(s -> s.getLong("billid"), Collectors.groupingBy(s -> s.getString("suspectbillentity"), Collectors.mapping(s -> s.getLong("suspectbillid"), Collectors.toSet()))));
            //用于计算单据的所有疑似重复的单据id
            Map<Long, Set<Long>> tempMap = new HashMap<>(billIdFoundSuspectBillIdMap);
            //批次中的单据id循环，计算这个单据的所有疑似重复的单据
            for (Long billId : billIdSet) {
                //计算单据的所有疑似重复的单据id(去除自身)
                //1.先把其他单据包含该key的疑似重复的单据数据加进来，如billid=2的疑似重复是 2,3，billid=3的疑似重复是 2，4
                //billid=2的计算数据应该是 2,3,4。
                for (Map.Entry<Long, Set<Long>> entry : billIdFoundSuspectBillIdMap.entrySet()) {
                    // The scan also matches the bill's own entry, because every set contains its
                    // own key, so the bill's direct suspects are always included.
                    if (entry.getValue().contains(billId)) {
                        tempMap.get(billId).addAll(entry.getValue());
                    }
                }

                //2.再按单据实体把这些疑似重复的数据加进该key的结果中
                Map<String, Set<Long>> suspectDatas = resultMap.get(billId);
                // Sets are read through tempMap, which is the already-expanded set for this bill.
                Set<Long> suspectIds = tempMap.get(billId);
                //循环每一条包括自身在内的疑似重复数据
                for (Long id : suspectIds) {
                    //不加入自身
                    if (billId.equals(id)) {
                        continue;
                    }
                    // Ids gathered transitively get their entity from billIdFoundEntityNumber, so
                    // an id reached only through another bill is still filed under its own entity.
                    String entityNumber = billIdFoundEntityNumber.get(id);
                    if (!suspectDatas.containsKey(entityNumber))
                        suspectDatas.put(entityNumber, new HashSet<>(16));
                    suspectDatas.get(entityNumber).add(id);
                }
            }

            //收集疑似重复单据的id
            Set<Object> suspectBillIds = suspectBills.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());

            //缓存查询的疑似重复单据
            this.getView().getPageCache().put(SUSPECTDATA, SerializationUtils.serializeToBase64(suspectBillIds));
            // resultMap is cached rather than recomputed, so later calls to showSuspectDataForm
            // from propertyChanged can rebuild tabs without querying again.
            this.getView().getPageCache().put(SUSPECTRESULTDATA, SerializationUtils.serializeToBase64(resultMap));

            //打开所有疑似重复的单据的列表界面
            showSuspectDataForm(billIdSet);
        }
    }

    /**
     * 根据给定的单据实体和单据id集合查询真实的疑似重复的二级数据和待批数据
     *
     * @param billentity 单据id实体
     * @param billIdSet  单据id
     * @return 待批数据和已落库的二级数据
     */
    private DynamicObjectCollection getRealSuspectDatas(String billentity, Set<Long> billIdSet) {
        // The landing and entity conditions are applied to both of the following queries.
        QFilter qFilter = new QFilter("ctrltype", "=", "landing").and("billentity", "=", billentity);
        //疑似重复单据的待批数据中疑似重复关联的数据
        QFilter qFilter1 = new QFilter("billid", "in", billIdSet).and("confirm", "=", "0");
        // First pass: unconfirmed duplicate records owned by the batch bills, used here only to
        // learn which bills they point to.
        DynamicObjectCollection suspectBills1 = QueryServiceHelper.query("fcs_suspectbill", "id,suspectentry.suspectbillid suspectbillid", new QFilter[]{qFilter, qFilter1});

        //疑似重复的二级单据
        Set<Long> suspectBillIds = suspectBills1.stream().map(s -> s.getLong("suspectbillid")).collect(Collectors.toSet());
        // The batch ids themselves are added so that records in which another bill points back at
        // a batch bill are also found.
        suspectBillIds.addAll(billIdSet);
        QFilter qFilter2 = new QFilter("suspectentry.suspectbillid", "in", suspectBillIds);
        // Second pass: records whose entries reference any of those ids, which reaches records one
        // step removed from the batch. For example, batch bill 1 points to 5, and a stored record
        // of bill 9 that also points to 5 is picked up.
        DynamicObjectCollection suspectBills2 = QueryServiceHelper.query("fcs_suspectbill", "id", new QFilter[]{qFilter, qFilter2});

        Set<Long> ids = suspectBills1.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
        Set<Long> ids2 =  suspectBills2.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
        ids.addAll(ids2);

        //根据id查询真实的疑似重复的数据(包括待批数据的 疑似重复的 数据，也包括落库后的二级疑似重复的数据)
        QFilter qFilter3 = new QFilter("id", "in", ids);
        // Querying by the merged header ids returns the full entry rows for both passes in one
        // result.
        return QueryServiceHelper.query("fcs_suspectbill", SELECTFIELDS, new QFilter[]{qFilter3});
    }

    /**
     * 选中单据数据
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if ("selectdataid".equals(propName)) {
            // The field holds a comma-separated id list such as "1,3". An empty value means
            // nothing is selected, so all batch ids are shown instead.
            String selectDataIdStr = (String) this.getModel().getValue("selectdataid");
            Set<Long> selectDataIds;
            if (EmptyUtil.isNoEmpty(selectDataIdStr)) {
                selectDataIds = Arrays.stream(selectDataIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
            } else {
                JSONArray billIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("billid");
                selectDataIds = billIds.stream().mapToLong(s -> Long.parseLong(s.toString())).boxed().collect(Collectors.toSet());
            }
            showSuspectDataForm(selectDataIds);
        }

    }

    /**
     * Builds the payload returned to the parent and handles the two operation keys. Confirm
     * requires a selection and writes back the chosen bills; close only records the operation so
     * that beforeClosed can react to it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // The trailing comment lists the payload keys that the parent receives.
        Map<String, Object> returnData = new HashMap<>(16);//executeOperate,billentity,operate,notConfirmBilllIds,allSuspectBilllIds
        returnData.put("executeOperate", this.getView().getFormShowParameter().getCustomParam("executeOperate"));
        String entityNumber = (String) this.getView().getFormShowParameter().getCustomParam("billentity");
        returnData.put("billentity", entityNumber);

        //代办传递过来的要重复的单据id
        JSONArray billIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("billid");
        if ("confirm".equals(formOperate.getOperateKey())) {
            returnData.put("operate", "confirm");
            String selectDataIdStr = (String) this.getModel().getValue("selectdataid");
            //取消掉勾选会导致selectdataid为""
            if (EmptyUtil.isNoEmpty(selectDataIdStr)) {
                //所有的单据ids
                Set<Long> allBillIds = billIds.stream().map(dy -> Long.parseLong(dy.toString())).collect(Collectors.toSet());
                // Unconfirmed bills are the batch minus the selection. For example, batch [1,2,3]
                // with selection "1,3" gives {2}.
                Set<Long> notConfirmBilllIds = new HashSet<>(allBillIds);
                //确认掉的单据ids
                Set<Long> confirmBilllIds = Arrays.stream(selectDataIdStr.split(",")).map(Long::parseLong).collect(Collectors.toSet());
                notConfirmBilllIds.removeAll(confirmBilllIds);
                //没确认的单据ids
                returnData.put("notConfirmBilllIds", notConfirmBilllIds);
                //所有疑似重复的单据ids
                returnData.put("allSuspectBilllIds", this.getView().getFormShowParameter().getCustomParam("billid"));
                //返回界面参数
                logger.info("返回的疑似重复data：" + returnData.toString());

                QFilter qFilter = new QFilter("billid", "in", confirmBilllIds);
                qFilter.and("ctrltype", "=", "landing");
                qFilter.and("confirm", "=", false);
                // Collects ids of still-unconfirmed landing records for the confirmed bills, which
                // are passed to the service together with the entity-to-bill-ids map and the flag
                // "1".
                List<Long> selectedBillIds = QueryServiceHelper.query("fcs_suspectbill", "id", qFilter.toArray()).stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                Map<String, Set<Long>> writeBackIds = new HashMap<>(4);
                writeBackIds.put(entityNumber, confirmBilllIds);
                DispatchServiceHelper.invokeBizService("tmc", "fcs", "suspectRepeatService", "updateSuspectRepeatInfo", new Object[]{selectedBillIds, writeBackIds, "1"});

                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
                // Recording "confirm" stops beforeClosed from sending a second payload that marks
                // every bill unconfirmed.
                this.getView().getPageCache().put("operate", "confirm");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请勾选当前业务数据后，再操作“确认”。", "SuspectBillListPlugin_3", "bos-ext-tmc"));
                // Cancelling keeps the form open so the user can tick bills and retry.
                args.setCancel(true);
            }
        } else if ("close".equals(formOperate.getOperateKey())) {
            this.getView().getPageCache().put("operate", "close");
        }
    }

    /**
     * Any close that was not preceded by a successful confirm, including a close with no cached
     * operation, returns the full batch as unconfirmed.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String operate = this.getView().getPageCache().get("operate");
        if (!"confirm".equals(operate)) {
            //未确认就关闭时，把传进来的参数返回
            executeOperate();
        }
    }

    /**
     * 返回传入的参数，所有单据视为未确认
     */
    private void executeOperate() {
        //executeOperate,billentity,notConfirmBilllIds,allSuspectBilllIds
        Map<String, Object> returnData = new HashMap<>(16);
        returnData.put("executeOperate", this.getView().getFormShowParameter().getCustomParam("executeOperate"));
        returnData.put("billentity", this.getView().getFormShowParameter().getCustomParam("billentity"));
        // The raw "billid" param is passed through as both the unconfirmed and the full list, so
        // every bill counts as unconfirmed. This payload has no "operate" key.
        Object billId = this.getView().getFormShowParameter().getCustomParam("billid");
        returnData.put("notConfirmBilllIds", billId);
        returnData.put("allSuspectBilllIds", billId);
        this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
    }

    /**
     * 打开所有疑似重复数据的数据列表
     *
     * @param selectDataIds 勾选的单据id
     */
    @SuppressWarnings("unchecked")
    private void showSuspectDataForm(Set<Long> selectDataIds) {
        //每一条待批数据都对应多个疑似重复的数据id
        Map<Long, Map<String, Set<Long>>> suspectResultData = (Map<Long, Map<String, Set<Long>>>) SerializationUtils.deSerializeFromBase64(this.getView().getPageCache().get(SUSPECTRESULTDATA));
        // Merges each selected bill's entity-to-ids map into one map. For example, 1→{A:{5}} and
        // 2→{A:{6},B:{7}} give {A:{5,6},B:{7}}.
        Map<String, Set<Long>> SuspectIdsOfEntity = new HashMap<>(16);
        for (Long id : selectDataIds) {
            //集合为空的时候将第一轮的数据放进来
            if (SuspectIdsOfEntity.isEmpty()) {
                // The first non-empty map is used directly. That object comes from a fresh
                // deserialization on every call, so no cached state is shared.
                SuspectIdsOfEntity = suspectResultData.get(id);
            } else {
                // toMap with a union merge function combines sets for an entity present in both
                // maps, instead of throwing on the duplicate key.
                SuspectIdsOfEntity = Stream.of(SuspectIdsOfEntity, suspectResultData.get(id)).flatMap(map -> map.entrySet().stream()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (set1, set2) -> {
                    Set<Long> mergeSet = new HashSet<>(set1);
                    mergeSet.addAll(set2);
                    return mergeSet;
                }));
            }
        }

        // Ids of the suspect tabs opened by the previous call. They must be closed first, or each
        // selection change would add another set of tabs.
        String openPageIds = this.getView().getPageCache().get("openPageIds");
        if (EmptyUtil.isNoEmpty(openPageIds)) {
            //先关掉之前选中opendata的Form
            List<Map<String, String>> tabListClose = new ArrayList<>(10);
            List<String> pageIDs = SerializationUtils.fromJsonStringToList(openPageIds, String.class);
            for (String tabKey : pageIDs) {
                // Pages that no longer exist in the session are skipped and left out of the client
                // close action.
                IFormView formView = SessionManager.getCurrent().getViewNoPlugin(tabKey);
                if (formView != null) {
                    formView.close();
                    tabListClose.add(Collections.singletonMap("pageId", tabKey));
                }
            }
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            // Closing the views on the server alone does not remove the tabs in the browser, so
            // their page ids are also sent in a closeWindow action.
            clientViewProxy.addAction("closeWindow", tabListClose);
        }

        List<String> pageIDs = new ArrayList<>(10);
        for (Map.Entry<String, Set<Long>> entry : SuspectIdsOfEntity.entrySet()) {
            String entityNumber = entry.getKey();
            //查询该实体下仍存在的疑似重复单据id
            List<Long> suspectIds = QueryServiceHelper.query(entityNumber, "id", new QFilter[]{new QFilter("id", "in", entry.getValue())}).stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());

            LocaleString displayName = MetadataServiceHelper.getDataEntityType(entityNumber).getDisplayName();

            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId(entityNumber);
            listShowParameter.setFormId(FCS_INCONTAINER_LIST);
            //容器标识
            listShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
            listShowParameter.getOpenStyle().setTargetKey(SUSPECT_TABAP);
            listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", suspectIds));
            listShowParameter.getCustomParams().put("suspectIds", suspectIds);
            listShowParameter.getCustomParams().put("entityNumber", entityNumber);
            listShowParameter.getCustomParams().put("flexType", "susdata");
            // The caption shows the count first, then the entity's display name.
            listShowParameter.setCaption(ResManager.loadKDString("（%1$s条）%2$s", "SuspectBillListPlugin_4", "bos-ext-tmc", suspectIds.size(), displayName));
            listShowParameter.addCustPlugin("kd.bos.ext.tmc.plugin.IncontainerListPlugin");
            // The "_susdata_" prefix with the entity makes the page id identifiable, and it is the
            // value recorded for the next close.
            listShowParameter.setPageId(entityNumber + "_susdata_" + listShowParameter.getPageId());
            pageIDs.add(listShowParameter.getPageId());
            this.getView().showForm(listShowParameter);

        }
        // Stored so that the next call can close exactly these tabs.
        this.getView().getPageCache().put("openPageIds", SerializationUtils.toJsonString(pageIDs));
    }

}
