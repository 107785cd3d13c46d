/*
 * Form operation that runs the base operation and then asks the er business service to show
 * attachment deletion for the bill open in the current view. When invoked from a list view, or
 * when the entity's business app number is not "em", it shows a tip and skips the call. It returns
 * the base result in every case. The service receives the page id and the model's full data
 * entity.
 */
package kd.bos.ext.fi.operation;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 删除费用发票/附件
 **/
public class ErDeleteAttachment extends FormOperate {

    private static final Log logger = LogFactory.getLog(ErDeleteAttachment.class);

    @Override
    protected OperationResult invokeOperation() {
        OperationResult result = super.invokeOperation();
        String entityId = getEntityId();
        // A list view has no single loaded bill model, so the user is asked to open the bill
        // first.
        if (this.getView() instanceof IListView) {
            getView().showTipNotification(ResManager.loadKDString("请打开单据后再删除附件。", "ErDeleteAttachment_0", "bos-ext-fi"));
            return result;
        }

        String appNum = EntityMetadataCache.getBizAppNumber(entityId);
        // 报销单AppNum：em
        if (!"em".equals(appNum)) {
            getView().showTipNotification(ResManager.loadKDString("当前单据不支持该操作。", "EM-E-356083", "bos-ext-fi"));
            return result;
        }

        // 获取单据数据
        DynamicObject bill = this.getView().getModel().getDataEntity(true);

        logger.info("调用删除附件操作, id： {} ", bill.getPkValue());
        // The call is dispatched to app "fi", service "er". The page id lets the remote service
        // act on this page.
        Map map = (Map) DispatchServiceHelper.invokeBizService("fi", "er", "ShowInvoiceOrAttachmentServiceImpl", "showDeleteAttachment", new Object[]{getView().getPageId(), bill});
        return result;
    }
}
