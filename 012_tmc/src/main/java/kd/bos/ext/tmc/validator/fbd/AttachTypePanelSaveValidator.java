/*
 * Rejects saving an attachment-type panel when any entry marked must-upload and tied to the
 * calling bill operation has no attachment, adding one error per such entry. The whole check is
 * bypassed when the option variable skipValidate is "1".
 */
package kd.bos.ext.tmc.validator.fbd;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;

public class AttachTypePanelSaveValidator extends AbstractValidator {
    @Override
    public void validate() {

        OperateOption option = getOption();
        String skipValidate = option.getVariableValue("skipValidate", "0");
        //参数为1，跳过校验
        if(StringUtils.equals(skipValidate, "1")){
            return;
        }
        //获取调用来源操作，根据来源单据操作判断
        String parentBillOperateKey = option.getVariableValue("operateKey","");
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject attachTypePanel = dataEntity.getDataEntity();
            DynamicObjectCollection entries = attachTypePanel.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                boolean mustUpload = entry.getBoolean("mustuploadatconfig");
                String operateNode = entry.getString("operatenode");
                // A null operatenode becomes empty so contains() cannot throw, and such an entry
                // never matches.
                operateNode = EmptyUtil.isEmpty(operateNode) ? "" : operateNode;
                // Operatenode is read as a comma-wrapped list, e.g. ",submit,audit," matches key
                // audit through ",audit,", while "submit,audit" would not match audit.
                if(mustUpload && operateNode.contains("," + parentBillOperateKey + ",")
                && EmptyUtil.isEmpty(entry.getDynamicObject("attach"))){
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("附件分类“%1$s”必须上传附件，不能为空。", "AttachTypePanelSaveValidator_0", "bos-ext-tmc", new Object[]{entry.getString("attachtypename")}));
                }
            }

        }
    }
}
