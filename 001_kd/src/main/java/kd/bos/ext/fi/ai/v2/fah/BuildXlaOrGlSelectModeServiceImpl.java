/*
 * Returns true for every entity under DAP_NEW_CUS and asks BuildXLAAndGLUtils.checkHasRegBill
 * under DAP_REG_NEW, DAP_REG_OPTION or DAP_ORG_NEW; any other or null mode gives false.
 */
package kd.bos.ext.fi.ai.v2.fah;

import kd.bos.ext.fi.ai.v2.fah.constant.CreateXlaMode;

/**
 * 单据生成方式：是否按会计事件库生成子分类账和总账
 */
public class BuildXlaOrGlSelectModeServiceImpl {

    public boolean getBuildXlaOrGlSelectMode(String entityId) {
        String mode = BuildXLAAndGLUtils.createXlaMode();
        if (CreateXlaMode.DAP_NEW_CUS.getCode().equals(mode)) {
            return true;
        }
        if (CreateXlaMode.DAP_REG_NEW.getCode().equals(mode) || CreateXlaMode.DAP_REG_OPTION.getCode().equals(mode)
                || CreateXlaMode.DAP_ORG_NEW.getCode().equals(mode)) {
            return BuildXLAAndGLUtils.checkHasRegBill(entityId);
        }
        return false;
    }
}
