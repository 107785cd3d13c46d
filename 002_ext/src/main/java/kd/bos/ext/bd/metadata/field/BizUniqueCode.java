/*
 * Text field whose editor descriptor is tagged with type BizUniqueCode and whose runtime property
 * is a BizUniqueCodeProp.
 */
package kd.bos.ext.bd.metadata.field;

import java.util.Map;

import kd.bos.ext.bd.entity.property.BizUniqueCodeProp;
import kd.bos.metadata.entity.commonfield.TextField;

/**
 * 唯一代码实体字段
 * 
 *
 */
public class BizUniqueCode extends TextField {
    @Override
    public Map<String, Object> createEditor() {
        Map<String, Object> ctlRet = super.createEditor();
        ctlRet.put("type", "BizUniqueCode");
        return ctlRet;
    }

    @Override
    public BizUniqueCodeProp createDynamicProperty() {
	   BizUniqueCodeProp prop = new BizUniqueCodeProp();
	   // Copies this field's encrypt setting so the runtime property follows the design-time one.
	   prop.setEncrypt(isEncrypt());
	   return prop;
    }
}
