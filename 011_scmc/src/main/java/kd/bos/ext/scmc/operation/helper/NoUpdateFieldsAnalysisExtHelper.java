/*
 * Works out which entry fields may not be modified and writes that text into a per-row field of a
 * form model. setNoUpdateFields first calls getKeyMap to find the entry and material field keys
 * from the field metadata. It then gathers the material or requirement-type ids of all rows, asks
 * the bd/sbd NoUpdateInvService for the restricted fields of those ids in one call, and writes
 * each result back row by row. getNoUpdateFieldsList separately reads the field list stored under
 * the "setnull" key of a JSON string.
 */
package kd.bos.ext.scmc.operation.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 不可修改字段解析
 *
 */
@SdkDeprecated
public class NoUpdateFieldsAnalysisExtHelper {

    private static final Log log = LogFactory.getLog(NoUpdateFieldsAnalysisExtHelper.class);

    /** 不可修改字段key */
    private static final String NOUPDATEFIELDSKEY = "setnull";

    /**字段名称追加后缀**/
    public static final String SUBSUFFIX = "1";

    /**
     * Map keys under which getKeyMap reports the material field key and, in the next constant, the
     * entry key.
     */
    public static final String MATERIALKEY = "materialKey";

    public static final String ENTRYKEY = "entryKey";

    /**
     * 获取不可修改的字段集合，根据setnull标识符获取
     * @param noUpdateInvFields 不可修改字段的json字符串
     * @return 不可修改字段的集合
     */
    @SdkDeprecated
    public static List<String> getNoUpdateFieldsList(String noUpdateInvFields) {
        // Returns an empty, mutable list for blank or non-bracketed input and when the parsed map
        // has no "setnull" entry; for example {"setnull":["qty","price"]} yields [qty, price].
        List<String> updateInvFieldsList = new ArrayList<>(4);
        boolean jsonType = getJSONType(noUpdateInvFields);
        if (!jsonType) {
            return updateInvFieldsList;
        }
        @SuppressWarnings("unchecked") Map<String, List<String>> updateInvFieldsMap =
                (Map<String, List<String>>)SerializationUtils.fromJsonString(noUpdateInvFields, Map.class);
        updateInvFieldsList = updateInvFieldsMap.get(NOUPDATEFIELDSKEY);
        if (null == updateInvFieldsList) {
            updateInvFieldsList = new ArrayList<>(4);
        }
        return updateInvFieldsList;
    }

    /**
     * 判断字符串是否是json格式
     * @param str 待判断的字符串
     * @return 是否为json格式
     */
    private static boolean getJSONType(String str) {
        // Only compares the first and last characters of the trimmed text with braces or brackets;
        // the content between them is not parsed here.
        boolean result = false;
        if (StringUtils.isNotBlank(str)) {
            str = str.trim();
            if (str.startsWith("{") && str.endsWith("}")) {
                result = true;
            } else if (str.startsWith("[") && str.endsWith("]")) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Overload that passes a null requirement-type key, so the material-based branch is used.
     */
    public static void setNoUpdateFields(IDataModel model, String entryNoUpdateFieldKey,List<Map<String, Object>> fields){
        setNoUpdateFields(model,entryNoUpdateFieldKey,null,fields);
    }
    /**
     * 获取不可修改字段信息设置到分录字段
     * @param model
     * @param entryNoUpdateFieldKey
     * @param requireTypeKey
     * @param fields
     */
    public static void setNoUpdateFields(IDataModel model, String entryNoUpdateFieldKey,String requireTypeKey,List<Map<String, Object>> fields){
        // Without a target field there is nowhere to write, so a null or empty key makes the call
        // a no-op.
        if(null == entryNoUpdateFieldKey || entryNoUpdateFieldKey.isEmpty()){
            return;
        }
        Map<String, String> keyMap = getKeyMap(fields);
        String materialKey = keyMap.get(MATERIALKEY);
        String entryKey    = keyMap.get(ENTRYKEY);
        String formId = model.getDataEntityType().getName();
        int rowCount = model.getEntryRowCount(entryKey);

        DynamicObjectCollection entryEntity = model.getEntryEntity(entryKey);
        // With a requirement-type key the restricted fields are looked up per requirement type;
        // otherwise they are looked up per material.
        if(StringUtils.isNotBlank(requireTypeKey)) {
            // Qualified path such as billentry.requiretype.id, passed to the service with the form
            // id, the entry key and the collected ids.
            String requireQualikey = new StringBuilder(entryKey).append(".").append(requireTypeKey).append(".id").toString();

            HashSet<Object> reqIdSet = new HashSet<>(entryEntity.size());
            for (int i = 0; i < rowCount; i++) {
                DynamicObject requiretype = (DynamicObject) model.getValue(requireTypeKey, i);
                if (null != requiretype) {
                    reqIdSet.add(requiretype.getPkValue());
                }
            }
            // One remote call covers all distinct ids; the reply maps each primary key to its
            // restricted-field text.
            Map<Object, String> noUpdateFiledsMap = (Map<Object, String>) DispatchServiceHelper.invokeBizService("bd", "sbd", "NoUpdateInvService", "getNoUpdateFieldsByRequireTypes",new Object[] {formId, entryKey, requireQualikey, reqIdSet});

            // Overwrites the field on every row that has a requirement type, writing null when the
            // service returned nothing for that id; rows without one are left unchanged.
            for (int i = 0; i < rowCount; i++) {
                DynamicObject requiretype = (DynamicObject) model.getValue(requireTypeKey, i);
                if (requiretype != null) {
                    String value = noUpdateFiledsMap.get(requiretype.getPkValue());
                    model.setValue(entryNoUpdateFieldKey, value, i);
                }
            }

        }else {

            HashSet<Object> materialIdSet = new HashSet<>(entryEntity.size());
            for (int i = 0; i < rowCount; i++) {
                DynamicObject material = (DynamicObject) model.getValue(materialKey, i);
                if (null != material) {
                    materialIdSet.add(material.getPkValue());
                }
            }

            log.info("----------NoUpdateFieldsAnalysisHelper,materialIdSet:" + materialIdSet + ";formId:" + formId + ";entryKey:" + entryKey);

            Map<Object, String> noUpdateFiledsMap = (Map<Object, String>) DispatchServiceHelper.invokeBizService("bd", "sbd", "NoUpdateInvService", "getNoUpdateFields", new Object[]{formId, entryKey, materialIdSet});

            log.info("---------------NoUpdateFieldsAnalysisHelper,noUpdateFiledsMap:" + noUpdateFiledsMap);

            // Unlike the requirement-type branch, only rows whose field is still empty are filled,
            // so values already on a row are kept; this expects the field to hold a non-null
            // string.
            for (int i = 0; i < rowCount; i++) {
                DynamicObject material = (DynamicObject) model.getValue(materialKey, i);
                if (null != material) {
                    String noUpdateFieldsValue = (String) model.getValue(entryNoUpdateFieldKey, i);
                    if (noUpdateFieldsValue.isEmpty()) {
                        String value = noUpdateFiledsMap.get(material.getPkValue());
                        model.setValue(entryNoUpdateFieldKey, value, i);
                    }
                }
            }
        }
    }


    /**
     * Takes the first field whose currentmetadatakey has two or three dot-separated parts. The
     * entry key is the part before the last one, and the material key gains the suffix 1 when that
     * last part ends in 1. For example billentry.material1 gives entry billentry and material key
     * material1, while bill.entry2.qty gives entry2 and material. With no such field the defaults
     * material and billentry remain, and every map scanned before a match needs a non-null
     * currentmetadatakey.
     */
    public static Map<String,String> getKeyMap(List<Map<String, Object>> filedData) {
        Map<String, String> keyMap = new HashMap<>(4);
        StringBuilder materialKeyBuilder = new StringBuilder();
        materialKeyBuilder.append("material");
        String entryKey="billentry";
        for (Map<String, Object> fieldMap:filedData) {
            String currentKey = (String) fieldMap.get("currentmetadatakey");
            String[] keys = currentKey.split("\\.");
            if(keys.length==2){
                if(keys[1].endsWith(SUBSUFFIX)){
                    materialKeyBuilder.append(SUBSUFFIX);
                }
                entryKey = keys[0];
                break;
            } else if(keys.length==3) {
                if (keys[2].endsWith(SUBSUFFIX)) {
                    materialKeyBuilder.append(SUBSUFFIX);
                }
                entryKey = keys[1];
                break;
            }
        }
        keyMap.put(MATERIALKEY,materialKeyBuilder.toString());
        keyMap.put(ENTRYKEY,entryKey);
        return keyMap;
    }

}
