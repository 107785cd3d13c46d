/*
 * Form operation that shows the invoices or attachments of one expense bill by dispatching the
 * page id and the bill to the er service method getShowInvoiceParamter. After the base operation
 * runs, the entity's business app number must be "em". In a bill view the bill comes from the
 * view's model. In a list view it is loaded by id from the single selected row. getSelectedBillIds
 * collects the Long primary keys of the selected list rows or of the bill model. Each rejection
 * shows a tip and returns the base result.
 */
package kd.bos.ext.fi.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 查看单据的操作插件
 */
public class ErShowInvoiceOrAttachment extends FormOperate {

    private static final Log logger = LogFactory.getLog(ErShowInvoiceOrAttachment.class);

    @Override
    protected OperationResult invokeOperation() {
        OperationResult result = super.invokeOperation();

        String entityId = getEntityId();
        DynamicObject bill = null;
        String appNum = EntityMetadataCache.getBizAppNumber(entityId);
        logger.info("entityId: {}, appNum: {}", entityId, appNum);
        // 报销单AppNum：em
        if (!"em".equals(appNum)) {
            getView().showTipNotification(ResManager.loadKDString("当前单据不支持该操作。", "EM-E-356083", "bos-ext-fi"));
            return result;
        }
        // In a bill view the data is already in the model, so getDataEntity(true) is used instead
        // of loading from the database.
        if (this.getView() instanceof IBillView) {
            // 获取单据数据
            bill = this.getView().getModel().getDataEntity(true);
        } else {
            List<Object> billIds = getSelectedBillIds();
            // An empty selection and a multiple selection get different tips, and only exactly one
            // id goes on. For example, two selected rows pass this check and are stopped by the
            // next one.
            if (billIds.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ErShowInvoiceOrAttachment_0", "bos-ext-fi"));
                return result;
            } else {
                if (billIds.size() != 1) {
                    getView().showTipNotification(ResManager.loadKDString("请选择单条数据查看。", "ErShowInvoiceOrAttachment_1", "bos-ext-fi"));
                    return result;
                }
                // getSelectedBillIds only adds Long values, so this cast matches what the list
                // holds.
                Long billId = (Long) billIds.get(0);
                bill = BusinessDataServiceHelper.loadSingle(billId, entityId);
            }
        }

        logger.info("调用查看发票操作, id： {} ", bill.getPkValue());
        Map map = (Map) DispatchServiceHelper.invokeBizService("fi", "er", "ShowInvoiceOrAttachmentServiceImpl", "getShowInvoiceParamter", new Object[]{getView().getPageId(), bill});
        return result;
    }

    /**
     * 返回列表选择行id
     * @return 选中单据的主键列表
     */
    private List<Object> getSelectedBillIds() {
        // Keys that are not Long are skipped. A row with a string key therefore adds nothing, and
        // the list can be empty even when rows are selected.
        List<Object> billIds = new ArrayList<>(32);
        if (this.getView() instanceof IListView) {
            IListView listView = (IListView) this.getView();
            for (ListSelectedRow row : listView.getSelectedRows()) {
                if (row.getPrimaryKeyValue() instanceof Long) {
                    Long billId = (Long) row.getPrimaryKeyValue();
                    billIds.add(billId);
                }
            }
        } else if (this.getView() instanceof IBillView) {
            IBillView billView = (IBillView) this.getView();
            IBillModel billModel = (IBillModel) billView.getModel();
            if (billModel.getPKValue() instanceof Long) {
                Long billId = (Long) billModel.getPKValue();
                billIds.add(billId);
            }
        }

        return billIds;
    }
}
