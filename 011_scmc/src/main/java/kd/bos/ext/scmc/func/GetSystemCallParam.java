/*
 * Formula function "GetSystemCallParam" that reports whether an inter-system call configuration is
 * enabled. Given a configuration number, it loads from the cache the sbs_intersystemcallconf
 * record with that number and returns its "enable" flag as a Boolean.
 */
package kd.bos.ext.scmc.func;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.ExpressionContext;
import kd.bos.entity.function.BOSUDFunction;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GetSystemCallParam implements BOSUDFunction {

    private static final String ENTITY_SYS_CALL_CONF = "sbs_intersystemcallconf";

    @Override
    public BOSUDFunction getInstance(ExpressionContext arg0) {
        return new GetSystemCallParam();
    }
    @Override
    public String getName() {
            return "GetSystemCallParam";
    }
    @Override
    public Object call(Object... objects) {
        // With no arguments, it throws the function name, the argument list and the localized
        // configuration-error text.
        if (objects == null || objects.length < 1) {
            StringBuilder message = new StringBuilder();
            message.append(getName());
            message.append(Arrays.toString(objects));
            message.append(ResManager.loadKDString("函数配置异常", "FunctionConfigErro", "bos-ext-scmc"));
            throw new KDBizException(message.toString());
        }
        Object sysParam = objects[0];
        // A first argument that is not a String, or is an empty String, returns false without a
        // lookup.
        if(!(sysParam instanceof String) || StringUtils.isEmpty((String) sysParam)){
            return false;
        }
        if(isEnable(ENTITY_SYS_CALL_CONF,(String) sysParam)){
                return true;
            }else{
                return false;
            }
    }

    /**
     * Loads only the "enable" property of the record whose "number" equals paramNumber.
     */
    private boolean isEnable(String entityNumber,String paramNumber){
        DynamicObject systemCallParam = BusinessDataServiceHelper.loadSingleFromCache(
                entityNumber, "enable", new QFilter("number", "=", paramNumber).toArray()
        );
        // A missing record counts as disabled, so an unknown number returns false.
        return systemCallParam != null && systemCallParam.getBoolean("enable");
    }

}
