/*
 * Opens the barcode_generate form as a modal dialog, either for the current bill or for the rows
 * selected in a list. beforeInvokeOperation runs first and works only on bill views: it stops the
 * operation with a tip when billstatus or status holds "A". invokeOperation then brings an already
 * open dialog for this page to the front. If none is open, it builds the show parameters with the
 * entity key and the target primary keys and shows the form before delegating to the base
 * operation.
 */
package kd.bos.ext.bd.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.operate.DefaultDynamicFormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 
 * @description：条码生成操作
 *
 */
public class BarcodeGenerate extends DefaultDynamicFormOperate {

	private static final String MODULE = "bos-ext-bd";
	private static final Log LOGGER = LogFactory.getLog(BarcodeGenerate.class);
	
	/**
	 * Returns false, so the operation does not require selected rows. A list view with no
	 * selection still reaches invokeOperation and passes an empty ids list.
	 */
	public boolean needSelectData() {
		return false;
	}
	
	@Override
	protected boolean beforeInvokeOperation(OperationResult operationResult) {
		if(!super.beforeInvokeOperation(operationResult)) {
			return false;
		}
		IFormView view = this.getView();
		boolean fBillView = view instanceof IBillView;
		String baseStatus = "status";// 数据状态
		String billStauts = "billstatus";//单据状态
		boolean fInfoSave = false;
		if (fBillView) {
			DynamicObject bizObj = view.getModel().getDataEntity();
			MainEntityType dataEntityType = view.getModel().getDataEntityType();
			if (dataEntityType.findProperty(billStauts) != null) {
				String billStatus = bizObj.getString(billStauts);
				fInfoSave = "A".equals(billStatus);
			}
			// status is read only when billstatus is absent or not "A", so either field holding
			// "A" blocks the operation. Views that are not bill views skip both checks.
			if (!fInfoSave && dataEntityType.findProperty(baseStatus) != null) {
				String status = bizObj.getString(baseStatus);
				fInfoSave = "A".equals(status);
			}
		}
		if (fInfoSave) {
			String msg = ResManager.loadKDString("条码生成仅适用于保存后的数据！", "BarcodeGenerate_0", MODULE);
			view.showTipNotification(msg);
			return false;
		}
		return true;
	}
	
	@Override
	public OperationResult invokeOperation() {
		IFormView view = this.getView();
		String viewPageId = view.getPageId();
		// The dialog page id is built from the caller's page id, so a second call from the same
		// view finds the open dialog and activates it instead of opening another.
		String pageId = "barcodegen_" + viewPageId;
		IFormView parseView = view.getViewNoPlugin(pageId);
		if (null != parseView) {
			parseView.activate();
		} else {
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("barcode_generate");
			parameter.setPageId(pageId);
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			Map<String,String> custParam = new HashMap<>();
			custParam.put("width", "600px");
			custParam.put("hight", "600px");
			parameter.getOpenStyle().setCustParam(custParam);
			
			IFormView billView = this.getView();
			String entityKey = this.getEntityId();
			Map<String,Object> params = new HashMap<>();
			params.put("entityKey", entityKey);
			List<Object> ids = new ArrayList<>();
			// List views send the primary keys of their selected rows plus the form id and
			// permission entity id. Other views send only the model's "id" value.
			if(billView instanceof IListView) {
				params.put("viewBillFormId", entityKey);
				params.put("permissionEntityId", this.getPermissionEntityId());
				ListSelectedRowCollection selectedRows = ((IListView) billView).getSelectedRows();
				selectedRows.forEach(e ->{
					ids.add(e.getPrimaryKeyValue());
				});
			}else {
				ids.add(billView.getModel().getValue("id"));
			}
			params.put("ids", ids);
			parameter.setCustomParams(params);
			view.showForm(parameter);
			
		}
		return super.invokeOperation();
	}
	
}
