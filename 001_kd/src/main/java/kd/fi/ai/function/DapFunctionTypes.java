/*
 * Builds and caches the formula function catalogue for DAP. It loads a language-specific system
 * XML, then appends the function groups and types from per-module resource files named in a module
 * list. For the event type, it also removes functions whose names appear in a black-list query.
 * The result lives in static fields together with the type and language it was built for. Both get
 * methods are synchronized on the class, so a rebuild and its bookkeeping happen together.
 */
package kd.fi.ai.function;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkDeprecated;

/* 功能说明:      DAP公式类型服务入口
*/
public class DapFunctionTypes {
    private static Log log = LogFactory.getLog(DapFunctionTypes.class);
    // 默认本地化文件
    public final static String FuncFile_FI_Dap = "/FI_DapFunctionTypes.xml";
    // 英文资源本地化文件
    private final static String FUNCFILE_FI_DAP_EN_US = "/FI_DapFunctionTypes.en_US.xml";
    //业务云公式模块
    public final static String DapFuncModelDefineFile="/dap/func/dapfuncmodules.txt";
    //业务云公式文件路径
    private final static String FUNC_PATH="/dap/func/";
    //公式文件后缀名
    private final static String FUNC_ENDSUFFIX=".func";
    //国际化语言
    private final static String FUNC_END_LANG="en_US";
    // 公式名称缓存
    private static FunctionTypes sysDapFuncs = null;
    //公式参数类型，区分业务取值
    private static String sysDapType = null;
    // 语言
    private static String sysLanguage = null;
    
    /**
     * Every member used is static; the constructor does nothing.
     */
    public DapFunctionTypes() {
    }
    
    /** 
    * @Description: 获取DAP公式数据
    * @return: FunctionTypes
    */
    @SdkDeprecated
    public static synchronized FunctionTypes get() {
    	// Defaults to the bill type and shares the same static cache as get(String).
    	return get("bill");
    }

    /**
     * 获取会计通DAP函数类型服务，获取当前语言环境的函数类别
     * 不同业务动态取值
     */
    @SdkDeprecated
    public static synchronized FunctionTypes get(String type) {
        // The catalogue is rebuilt only when the type or the current language differs from the
        // last call; e.g. two "bill" calls in one language load once, and a following "event" call
        // rebuilds.
        final String language = ResManager.getLanguage();
        // 重新加载公式
        if (!type.equals(sysDapType) || !language.equals(sysLanguage)) {
            // 读取系统公共公式
            URL url_dap = FunctionTypes.class.getResource(getFuncFileName());
            // getFuncFileName picks between the default and the English XML according to the
            // language.
            sysDapFuncs = FunctionTypes.get(url_dap, true);
            // 读取业务云公式
            FunctionTypes bizBillFuncTypes = loadBizCloudFuncTypes();
            // Module functions are appended after the system ones.
            sysDapFuncs.getFunctionGroups().addAll(bizBillFuncTypes.getFunctionGroups());
            sysDapFuncs.getFunctionTypes().addAll(bizBillFuncTypes.getFunctionTypes());
            //事件类型剔除黑名单中的公式
            if("event".equals(type)){
                // Each black-list fx value is compared with every function name after toString and
                // trim, and all matches are removed through the iterator so the list can shrink
                // during the scan.
                DynamicObjectCollection collection = QueryServiceHelper.query("ai_event_fx_black", "group,fx",null,null);
                if(!collection.isEmpty()){
                    for (DynamicObject object:collection) {
                        for (Iterator<FunctionType> iterator = sysDapFuncs.getFunctionTypes().iterator(); iterator.hasNext();) {
                            if(object.get("fx").equals(iterator.next().getName().toString().trim())){
                                iterator.remove();
                            }
                        }
                    }
                }
            }
        }
        // Recorded after a rebuild and after a cache hit alike, so the next call compares against
        // this one.
        sysDapType = type;
        sysLanguage = language;

        return sysDapFuncs;
    }

    public static FunctionTypes loadBizCloudFuncTypes() {
        FunctionTypes functionTypes = new FunctionTypes();
        // Without the module list resource, the result is an empty FunctionTypes.
        InputStream modulesStream=FunctionTypes.class.getResourceAsStream(DapFuncModelDefineFile);
        if(modulesStream!=null){
            BufferedReader modulesReader=null;
            String modules=null;
            try {
                modulesReader=new BufferedReader(new InputStreamReader(modulesStream));
                // Only the first line is read; it holds comma-separated module names, which are
                // used as written apart from the lower-casing in getFuncPath.
                modules=modulesReader.readLine();
                if(StringUtils.isNotEmpty(modules)){
                    String[] mos=modules.split(",");
                    if(mos!=null&&mos.length>0){
                        for (String m :
                                mos) {
                            URL url=FunctionTypes.class.getResource(getFuncPath(m));
                            // Modules without a matching resource file are skipped.
                            if(url!=null){
                                FunctionTypes appFuncs=FunctionTypes.get(url, false);
                                functionTypes.getFunctionGroups().addAll(appFuncs.getFunctionGroups());
                                functionTypes.getFunctionTypes().addAll(appFuncs.getFunctionTypes());
                            }
                        }
                    }
                }
            } catch (IOException e1) {
                // On a read error, the groups and types gathered so far are still returned.
                log.error(e1);
            } finally {
                try{
                    // Close errors are ignored so that they cannot replace the result.
                    if(modulesReader!=null)
                        modulesReader.close();
                }catch (Exception e){}
            }
        }
        return functionTypes;
    }

    private static String getFuncFileName() {
        String language = ResManager.getLanguage().toLowerCase();
        // e.g. "en_US" lower-cased to "en_us" picks the English file, while "zh_CN" gets the
        // default one.
        if(language.startsWith("en_")){
            return FUNCFILE_FI_DAP_EN_US;
        }else{
            return FuncFile_FI_Dap;
        }
    }

    private static String getFuncPath(String module) {
        String language = ResManager.getLanguage().toLowerCase();
        // e.g. module "GL" under an English language gives "/dap/func/gl.en_US.func", and
        // otherwise "/dap/func/gl.func".
        StringBuilder sb=new StringBuilder(FUNC_PATH);
        sb.append(module.toLowerCase());
        if(language.startsWith("en_")){
            sb.append(".").append(FUNC_END_LANG);
        }
        sb.append(FUNC_ENDSUFFIX);
        return sb.toString();
    }
}
