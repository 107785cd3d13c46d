/*
 * Supports attachment typing through one lazily created shared instance. getMatchAttachment
 * matches a bill to enabled fbd_attachmenttype definitions by entity name, then filters them
 * through isFilterBill against each stored condition. The other methods build upload ids and
 * file-info maps for attachments.
 */
package kd.bos.ext.tmc.utils.helper.fbd;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

/**
 * 附件类型工具类
 *
 */
public class AttachTypeHelper {
    private static final Log LOGGER = LogFactory.getLog(AttachTypeHelper.class);
    
    private static AttachTypeHelper INSTANCE;
    
    private AttachTypeHelper() {
        
    }
    
    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized AttachTypeHelper getInstance() {
        if (null == INSTANCE) {
            INSTANCE = new AttachTypeHelper();
        }
        return INSTANCE;
    }
    
    /**
     * 获取匹配的附件类型
     * @param bill 单据
     * @return 附件类型参数
     */
    public DynamicObject getMatchAttachment(DynamicObject bill) {
        // Candidates are enabled definitions for this bill's entity name; each is kept only if its
        // condition matches the bill.
        String billType = bill.getDataEntityType().getName();
        List<DynamicObject> settingList = QueryServiceHelper.query("fbd_attachmenttype", "id,savecondition_tag",
                new QFilter[] {new QFilter("enable", "=", "1"), new QFilter("billentity", "=", billType)}).stream()
                        .filter(t -> isFilterBill(t.getString("savecondition_tag"), bill))
                        .collect(Collectors.toList());
        // Zero or several matches both give null, so ambiguous definitions match nothing.
        if(settingList.size() == 1) {
            return settingList.get(0);
        }
        return null;
    }
    
    /**
     * 匹配过滤单据
     * @param filterStr 过滤条件
     * @param bill 单据
     * @return 是否通过过滤
     */
    public boolean isFilterBill(String filterStr, DynamicObject bill) {
        // A blank condition matches every bill.
        if (StringUtils.isBlank(filterStr)) {
            return true;
        }
        CRCondition targetCondition =
                SerializationUtils.fromJsonString(filterStr, CRCondition.class);
        ConditionFactory conditionFactory = new ConditionFactory();
        conditionFactory.init(targetCondition, bill.getDataEntityType().getName());
        // Flattens the bill to only the fields the condition uses, then evaluates the condition on
        // that object.
        DynamicObject obj = conditionFactory.convertToPlainObject(bill,
                conditionFactory.getAllFields(targetCondition));
        return conditionFactory.isMatchCondition(obj); 
    }
    
    /**
     * 生产UID
     * @return UID
     */
    public String getUid() {
        StringBuilder uid = new StringBuilder("rc-upload-");
        uid.append(new Date().getTime());
        uid.append("-");
        final SecureRandom RANDOM;
        // Used as the suffix when SHA1PRNG is unavailable.
        int index = 1000;
        try {
            RANDOM = SecureRandom.getInstance("SHA1PRNG");
            // Gives 1 plus ten times a value in 0..9999, so 1 to 99991; a draw of 42 gives 421.
            index = (int)(1.0 + RANDOM.nextInt(10000) * 10.0);
        } catch (NoSuchAlgorithmException e) {
        }
        uid.append(index);
        return uid.toString();
    }
    
    /**
     * 获取文件的文件信息
     * @param attach 附件数据
     * @return 文件信息Map
     */
    public Map<String, Object> getFileInfo(DynamicObject attach) {
        // Keys follow the shape of an upload control's file entry; status is fixed to success, and
        // both the preview and the download URL are built from the stored url.
        Map<String, Object> fileInfo = new HashMap<>(10);
        fileInfo.put("name", attach.getString("name"));
        String url = attach.getString("url");
        fileInfo.put("previewurl", UrlService.getAttachmentPreviewUrl(url));
        fileInfo.put("size", attach.getLong("size"));
        fileInfo.put("status", "success");
        fileInfo.put("type", attach.getString("type"));
        fileInfo.put("uid", attach.getString("uid"));
        fileInfo.put("url", UrlService.getAttachmentDownloadUrl(url));
        
        return fileInfo;
    }
}
