/*
 * Drives a list form opened from a parent form, in one of two modes chosen by the "flexType"
 * custom parameter. In "currentdata" mode, each row click or select-all writes the selected
 * primary keys, comma-joined, into the parent model's "selectdataid" field and sends the parent
 * view's form action. In "susdata" mode, afterCreateNewData builds cards that group suspect
 * records by rule and description, and afterBindData hides the grid checkboxes and auto-selects
 * the first card once. Clicking a card then narrows the bill list to that card's ids, so card
 * building must run before binding and clicking.
 */
package kd.bos.ext.tmc.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IncontainerListPlugin extends AbstractListPlugin implements RowClickEventListener {
    /**
     * Key in the parent view's page cache under which a Base64-serialized set of suspect record
     * ids is expected.
     */
    private static final String SUSPECTDATA = "suspectData";
    /**
     * The aliases suspectbillentity and suspectbillid are the names the grouping code reads back
     * with getString and getLong.
     */
    private static final String SELECTFIELDS = "billid,suspectentry.suspectbillentity suspectbillentity,suspectentry.suspectbillid suspectbillid,suspectset.number,destdescribe";

    @Override
    public void registerListener(EventObject e) {
        // 列表全选click回传
        BillList billList = this.getView().getControl("billlistap");
        // Select-all is acted on only in "currentdata" mode; in any other mode the listener does
        // nothing.
        if (null != billList) {
            billList.addListRowSelectAllListeners(new Consumer<ListRowSelectAllEvent>() {
                @Override
                public void accept(ListRowSelectAllEvent listRowClickEvent) {
                    String flexType = (String) getView().getFormShowParameter().getCustomParam("flexType");
                    if ("currentdata".equals(flexType)) {
                        returnListSelectData();
                    }
                }
            });
        }
        // 卡片分录行点击
        CardEntry cardEntry = this.getControl("cardentry");
        // Card clicks are routed to entryRowClick on this same plugin.
        cardEntry.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billList = this.getView().getControl("billlistap");
        String flexType = (String) getView().getFormShowParameter().getCustomParam("flexType");
        if (null != billList) {
            if ("susdata".equals(flexType)) {
                // The id set is read from the parent view's page cache, so this form depends on
                // its opener having stored it under SUSPECTDATA.
                Set<Object> suspectBillIds = (Set<Object>) SerializationUtils.deSerializeFromBase64(getView().getParentView().getPageCache().get(SUSPECTDATA));
                String entityNumber = (String) getView().getFormShowParameter().getCustomParam("entityNumber");
                DynamicObjectCollection cardentry = this.getModel().getEntryEntity("cardentry");
                // Cards are rebuilt from scratch so none from earlier data remain; without an
                // entityNumber the entry stays empty.
                cardentry.clear();
                if (EmptyUtil.isNoEmpty(entityNumber)) {
                    // 获取疑似记录信息
                    DynamicObjectCollection suspectData = QueryServiceHelper.query("fcs_suspectbill", SELECTFIELDS, new QFilter[]{new QFilter("id", "in", suspectBillIds)});
                    // 按单据类型过滤
                    Set<DynamicObject> data = suspectData.stream().filter(s -> entityNumber.equals(s.getString("suspectbillentity"))).collect(Collectors.toSet());
                    // 按防重规则和描述进行分组
                    Map<String, Map<String, Set<Long>>> cardMap = data.stream().collect(
                            Collectors.groupingBy(s -> s.getString("suspectset.number"), Collectors.groupingBy(s -> s.getString("destdescribe"),
                                    Collectors.mapping(s -> s.getLong("suspectbillid"), Collectors.toSet()))));
                    // 组装卡片的数据
                    for (DynamicObject row : data) {
                        // Each row's own billid joins its group, so a group holds both sides of
                        // the suspected match, e.g. {10, 11} plus billid 5 gives {5, 10, 11}; the
                        // lookups always hit because cardMap was grouped from this same data.
                        cardMap.get(row.getString("suspectset.number")).get(row.getString("destdescribe")).add(row.getLong("billid"));
                    }
                    // 疑似数据过滤
                    List<Long> suspectIds = (List<Long>) getView().getFormShowParameter().getCustomParam("suspectIds");
                    for (Map.Entry<String, Map<String, Set<Long>>> entryMap : cardMap.entrySet()) {
                        String suspectNumber = entryMap.getKey();
                        for (Map.Entry<String, Set<Long>> entrySet : entryMap.getValue().entrySet()) {
                            // A fresh copy per group keeps retainAll from shrinking suspectIds for
                            // later groups, e.g. suspectIds [5, 7] against {5, 10, 11} leaves [5].
                            List<Long> tempList = new ArrayList<>(suspectIds);
                            tempList.retainAll(entrySet.getValue());
                            if (EmptyUtil.isNoEmpty(tempList)) {
                                DynamicObject card = cardentry.addNew();
                                card.set("title", ResManager.loadKDString("疑似重复关键字段（防重规则：%s）", "IncontainerListPlugin_0", "bos-ext-tmc", suspectNumber));
                                card.set("detail", entrySet.getKey());
                                // The intersected ids are stored comma-joined; entryRowClick
                                // splits and parses them back into longs.
                                card.set("suspectbillids", tempList.stream().map(Object::toString).collect(Collectors.joining(",")));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        BillList billList = this.getView().getControl("billlistap");
        String flexType = (String) getView().getFormShowParameter().getCustomParam("flexType");
        if (null != billList) {
            if ("susdata".equals(flexType)) {
                // Sends an "updateControlMetadata" action for the grid view key with selcheckbox
                // false, which hides the row checkboxes in suspect mode.
                ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
                List<Object> listGridMetaData = new ArrayList<>(16 / 4 + 6);
                listGridMetaData.add(billList.getListGridViewKey());
                // 隐藏列表选择框
                Map<String, Object> listGridClientConfig = new HashMap<>(8 / 2);
                listGridClientConfig.put("selcheckbox", false);
                listGridMetaData.add(listGridClientConfig);
                clientViewProxy.addAction("updateControlMetadata", listGridMetaData);

                // The card panel is shown only while the parent's selectdataid has a value.
                this.getView().setVisible(this.selectdataIdNotEmptiy(), new String[]{"cardflex"});
                DynamicObjectCollection cardentry = this.getModel().getEntryEntity("cardentry");
                // The "isClick" page-cache flag limits auto-selection of the first card to the
                // first bind that has cards, so later binds, such as after a card click's
                // refreshData, keep the user's choice.
                if (selectdataIdNotEmptiy() && EmptyUtil.isEmpty(this.getView().getPageCache().get("isClick"))) {
                    if (cardentry.size() > 0) {
                        CardEntry cardEntry = this.getControl("cardentry");
                        cardEntry.selectCard(0);
                        this.getView().getPageCache().put("isClick", "true");
                    }
                }
            } else {
                // Outside suspect mode the card panel is always hidden.
                this.getView().setVisible(false, new String[]{"cardflex"});
            }

        }

    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        String flexType = (String) getView().getFormShowParameter().getCustomParam("flexType");
        if ("currentdata".equals(flexType)) {
            returnListSelectData();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only clicks from the "cardentry" card entry are handled; other sources are ignored.
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            String entryKey = ((CardEntry) source).getEntryKey();
            if ("cardentry".equals(entryKey)) {
                DynamicObject card = this.getModel().getEntryEntity("cardentry").get(evt.getRow());
                // Cards are only added with a non-empty id list, so the split yields parseable
                // ids.
                Set<Long> suspectCardBillIds = Arrays.stream(card.getString("suspectbillids").split(",")).map(Long::parseLong).collect(Collectors.toSet());
                BillList billList = this.getView().getControl("billlistap");
                if (null != billList) {
                    // Replaces the list filter with the card's ids and reloads, narrowing the grid
                    // to those bills.
                    billList.setFilter(new QFilter("id", "in", suspectCardBillIds));
                    billList.refreshData();
                }
            }
        }
    }

    /**
     * Reads the current selection's primary keys, e.g. 3 and 8 become "3,8" (an empty selection
     * gives an empty string), sets them on the parent's selectdataid and then sends the parent
     * view's form action.
     */
    private void returnListSelectData() {
        BillList billList = (BillList) getView().getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = billList.getSelectedRows();
        Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
        String selectDataIdStr = Arrays.stream(primaryKeyValues).map(Object::toString).collect(Collectors.joining(","));
        this.getView().getParentView().getModel().setValue("selectdataid", selectDataIdStr);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * True when the parent model's selectdataid passes EmptyUtil.isNoEmpty.
     */
    private boolean selectdataIdNotEmptiy() {
        String selectdataid = (String) this.getView().getParentView().getModel().getValue("selectdataid");
        return EmptyUtil.isNoEmpty(selectdataid);
    }
}
