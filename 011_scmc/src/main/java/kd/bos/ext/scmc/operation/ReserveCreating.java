/*
 * Starts a manual reservation from the selected rows of a bill's entry grid. invokeOperation
 * rejects list views and bills without a main organization. If no sbs_reserve_st record has
 * datastatus "1", it hands the whole operation to a ManualReserve and returns that result.
 * Otherwise it requires selected rows in the entry named by the JSON parameter parsed in
 * initialize. It then opens the sbs_reservestselect dialog modally and registers this class for
 * the close callback. closedCallBack reads the chosen scheme and entry key from the dialog and
 * opens sbs_reserveview in a new main tab, with the selected rows serialized as ReserveOrBillInfo
 * JSON.
 */
package kd.bos.ext.scmc.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.consts.ReservationEnum;
import kd.bos.ext.scmc.paramentity.bizrule.reserve.pojo.ReserveOrBillInfo;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预留创建操作插件，打开预留方案选择弹窗，选择预留方案后打开预留创建界面
 *
 */
public class ReserveCreating  extends FormOperate implements ICloseCallBack  {
	private final static Log logger = LogFactory.getLog(ReserveCreating.class);
    /**
     * Filled by initialize from the operation's JSON parameter. invokeOperation reads the entry
     * key from it, so initialize must run first.
     */
    private Map<String, Object> mapParam;

    /**
     * Serves as the key read from the dialog's return map and as the custom parameter name handed
     * to sbs_reserveview.
     */
    public final static String KEY_reservescheme = "reservescheme";
    /**
     * Must equal the action id registered in openSelctReserveST, because closedCallBack ignores
     * every other action id.
     */
    public final static String KEY_actionid = "reserveSchemeSelectCallBack";
    public final static String KEY_mainorg = "mainorg";

    @Override
    public void initialize(Map<String, Object> params) {
        super.initialize(params);
        // params must hold a map under "parameter", and that map's own "parameter" value is a JSON
        // string. A blank string yields an empty map.
        Map<String, Object> paramObj = (Map<String, Object>)params.get("parameter");
        String paramValue = (String)paramObj.get("parameter");
        if (StringUtils.isBlank(paramValue)) {
            this.mapParam = new HashMap<>();
        } else {
            this.mapParam = (Map<String, Object>)SerializationUtils.fromJsonString(paramValue, Map.class);
        }
    }

    /**
     * 
     * 执行预留操作
     */
    @Override
    public OperationResult invokeOperation() {
        IFormView view = getView();
        if (view instanceof IListView) {// 列表
            getView().showErrorNotification(ResManager.loadKDString("不支持在列表进行手工预留。", "SBS-E-600225", "bos-ext-scmc"));
            return null;
        }
        
        // 获取主组织
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(this.getView().getModel().getDataEntityType().getName());
        String mainOrg = entityType.getMainOrg();
        DynamicObject entity = this.getView().getModel().getDataEntity();
        DynamicObject orgObj = entity.getDynamicObject(mainOrg);
        if (orgObj == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先填写主组织。", "ReserveCreating_3", "bos-ext-scmc"));
            return null;
        }
        Object org = orgObj.getPkValue();
        
        // The presence of any old-style scheme with datastatus "1" decides which reservation flow
        // runs.
        QFilter fs = new QFilter("datastatus", "=", "1");
        boolean exist = QueryServiceHelper.exists("sbs_reserve_st", fs.toArray());
        if (!exist) {// 不存在启用的预留方案（旧）
            logger.info("没有启用的预留方案（旧）数据，预留操作跳转执行新手工预留。");
            // The delegate receives the view, page, entity, option, permission entity, parameter,
            // type, confirmation settings and operate key held by this operation, and its result
            // is returned unchanged.
            ManualReserve manualReserve = new ManualReserve();
            manualReserve.setView(getView());
            manualReserve.setPageId(this.getPageId());
            manualReserve.setEntityId(this.getEntityId());
            manualReserve.setOption(this.getOption());
            manualReserve.setPermissionEntityId(this.getPermissionEntityId());
            manualReserve.setParameter(this.getParameter());
            manualReserve.setType(this.getType());
            manualReserve.setConfirmMessage(this.getConfirmMessage());
            manualReserve.setConfirmTypes(this.getConfirmTypes());
            manualReserve.setOperateKey(this.getOperateKey());
            return manualReserve.invokeOperation();
        }

        // The entry key is later passed to the dialog as "settingparam", so the callback can
        // locate the same grid again.
        String entryKey = String.valueOf(mapParam.get(ReservationEnum.KEY_ENTRYFILED.getFiled()));
        EntryGrid entryGrid = (EntryGrid)getView().getControl(entryKey);
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {// 未选择分录行
            getView().showErrorNotification(getMsgReserveCreatingMaterialReq());
            return null;
        }
        // The dialog returns at once. The reservation view opens later in closedCallBack, and
        // super.invokeOperation's result is returned now.
        openSelctReserveST(entryKey, org);
        return super.invokeOperation();
    }
    
    /**
     * 请选择需要预留的物料。
     */
    private static String getMsgReserveCreatingMaterialReq() {
        return ResManager.loadKDString("请选择需要预留的物料。", "ReserveCreating_0", "bos-ext-scmc");
    }
    
    /**
     * 打开预留方案选择界面
     * 
     * @param materillEntryKey 分录标识
     * @param org 主组织
     */
    private void openSelctReserveST(String materillEntryKey, Object org) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sbs_reservestselect");

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(getMsgSelectReservestFromStr());
        // The callback reads "settingparam" back from the dialog's return map, so the dialog has
        // to return it.
        parameter.setCustomParam("settingparam", materillEntryKey);
        parameter.setCustomParam("mainorg", org);
        // The callback is addressed by this class's name together with the action id that
        // closedCallBack checks.
        parameter.setCloseCallBack(new CloseCallBack(getClass().getName(), "reserveSchemeSelectCallBack"));
        getView().showForm(parameter);
    }

    /**
     * 预留方案选择
     */
    private static String getMsgSelectReservestFromStr() {
        return ResManager.loadKDString("预留方案选择", "ReserveCreating_1", "bos-ext-scmc");
    }
    
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object object = e.getReturnData();
        // A null return value, as when the dialog is closed without a choice, or a different
        // action id leads to nothing being done.
        if ((object != null) && (KEY_actionid.equals(actionId))) {
            IFormView view = e.getView();
            Map<String, String> map = (Map<String, String>)object;
            showReserveView(view, map);
        }
    }

    /**
     * 打开预留创建界面
     * 
     * @param view 当前视图
     * @param map 预留方案选择返回数据
     */
    private void showReserveView(IFormView view, Map<String, String> map) {
        String schemeId = map.get(KEY_reservescheme);
        String entryKey = map.get("settingparam");
        // Selected rows are read again at callback time, so the selection current when the dialog
        // closes is the one used.
        List<ReserveOrBillInfo> lstOrBillInfos = getOpationBillInfo(view, entryKey);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sbs_reserveview");

        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCaption(getMsgReserveViewFromStr());
        parameter.setCustomParam(KEY_reservescheme, schemeId);
        parameter.setCustomParam("orbillinfo", SerializationUtils.toJsonString(lstOrBillInfos));
        view.showForm(parameter);
    }
    
    /**
     * 手工预留创建
     */
    private static String getMsgReserveViewFromStr() {
        return ResManager.loadKDString("手工预留创建", "ReserveCreating_2", "bos-ext-scmc");
    }

    /**
     * 获取单据分录中选中行的预留单据信息
     * 
     * @param view 当前视图
     * @param entryKey 分录标识
     * @return 选中行的单据信息
     */
    private List<ReserveOrBillInfo> getOpationBillInfo(IFormView view, String entryKey) {
        // Despite its name, this holds the main entity type's name, which is sent as the bill
        // entity of every row.
        String entryName = view.getModel().getDataEntityType().getName();
        IDataModel model = view.getModel();
        DynamicObjectCollection entryObjs = model.getEntryEntity(entryKey);
        EntryGrid entryGrid = (EntryGrid)view.getControl(entryKey);
        int[] selectRows = entryGrid.getSelectRows();
        List<ReserveOrBillInfo> lstOrBillInfos = new ArrayList<>(12);
        // One item is created per selected row, built from the entity name, the bill's primary
        // key, the row's primary key and the entry key. For example, selecting rows 0 and 2 yields
        // two items that carry the primary keys of entries 0 and 2. Selection indexes are used
        // directly as positions in entryObjs.
        for (int row : selectRows) {
            // 封装需预留的单据信息
            lstOrBillInfos.add(new ReserveOrBillInfo(
                entryName, String.valueOf(model.getDataEntity().getPkValue())
                , String.valueOf(entryObjs.get(row).getPkValue()), entryKey));
        }

        return lstOrBillInfos;
    }
}
