/*
 * Builds the attachment-type panel model for an attachment form and keeps it in the page cache as
 * JSON. initAttachmentCache calls getMatchAttachType, which takes the parent page's bill and loads
 * its single matching fbd_attachmenttype definition. It then merges that definition's entry items
 * with the attachments held in the form's own entryentity, in a way chosen by initType. The merged
 * items are sorted by seq and written with putPageCache; getAttachmentTypePanelCache reads the
 * same key, so it returns a populated cache only after initAttachmentCache has run for the view.
 */
package kd.bos.ext.tmc.utils.helper.fbd;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.tmc.model.fbd.AttachTypeItem;
import kd.bos.ext.tmc.model.fbd.AttachTypePanelCache;
import kd.bos.ext.tmc.model.fbd.AttachTypeSetting;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 附件类型工厂
 */
public class AttachTypeFactory {
    /**
     * Page-cache key shared by putPageCache and getAttachmentTypePanelCache.
     */
    private static final String FBD_AT_CACHE_KEY = "fbd_attach_type";
    
   /**
     * 查询类型
     * @param view
     * @param initType 类型: panel,公用面板; special,专属面板; common,单据正常缓存
     * @return
     */
   public static AttachTypePanelCache initAttachmentCache(IFormView view, String initType) {
        //初始化缓存
        AttachTypePanelCache cache = new AttachTypePanelCache();
        //查询附件类型定义
        DynamicObject  setting = getMatchAttachType(view);
        // Final list that is sorted and stored in the cache.
        List<AttachTypeItem>  typeItemList = new ArrayList<>(10);
        //缓存中附件类项目数据的Map
        Map<Long, AttachTypeItem> typeItemMap = new HashMap<>(16);
        //初始化附件类型信息
        if ( setting != null) {
            // Items from the definition are keyed by entry id; they carry the conditions and seq
            // used for ordering.
            DynamicObjectCollection typeItems =setting.getDynamicObjectCollection("entryentity");
            for (DynamicObject item : typeItems) {
                AttachTypeItem typeItem = new AttachTypeItem();
                typeItem.setAttItemId(item.getLong("id"));
                typeItem.setAttachName(item.getString("attachname"));
                typeItem.setAttachInfo(item.getString("attachinfo"));
                typeItem.setMustUpload(item.getBoolean("ismustupload"));
                typeItem.setAtCondition(item.getString("atsavecondition_tag"));
                typeItem.setAtOperateNode(item.getString("atoperatenode"));
               //获取序号
                typeItem.setSeq(item.getLong("seq"));
                typeItemMap.put(typeItem.getAttItemId(), typeItem);
            }
            //初始化缓存的设置信息
            cache.setSetting(createAttachmentTypeSetting(setting));
        } 
        // Copy of the definition item ids taken before typeItemMapDb is filled, used in the merge
        // below.
        Set<Long> itemIdSet = new HashSet<>(typeItemMap.keySet());
        //查询表单附件的附件面板中的数据
        IDataModel model = view.getModel();
        // Reads the attachment form's own data, not the parent bill; each entryentity row holds
        // one uploaded file with its type.
        DynamicObject  attachTypePanel = model.getDataEntity(true);
        //获取附件面板中整理过后的附件附件
        DynamicObjectCollection  entries = attachTypePanel.getDynamicObjectCollection("entryentity");
        Map<Long, AttachTypeItem> typeItemMapDb = new HashMap<>(8);
        // Only common mode groups files by type; special puts every file under id 0, and panel
        // only adds an empty id-0 item.
        if (StringUtils.equals(initType, "common"))  {
        if (EmptyUtil.isNoEmpty(entries)) {
            //格式化附件面板中的附件
                for (DynamicObject  e : entries) {
                    //附件类型id
                    Long  attachTypeId = e.getLong("attachtypeid");
                    AttachTypeItem  typeItem;
                    // Rows with the same attachtypeid share one item, so the first stored row's
                    // type name, info and mandatory flag are kept.
                    if (!typeItemMapDb.containsKey(attachTypeId))   {
                        //创建附件类型数据
                        typeItem = new AttachTypeItem();
                        typeItem.setAttItemId(attachTypeId);
                        typeItem.setAttachName(e.getString("attachtypename"));
                        typeItem.setAttachInfo(e.getString("attachtypeinfo"));
                        typeItem.setMustUpload(e.getBoolean("mustupload"));
                        typeItem.setAtCondition("");
                        typeItem.setAtOperateNode(e.getString("operatenode"));
    
                        //设置排序号
                        typeItem.setSeq(attachTypeId == 0L ? Integer.MIN_VALUE: Integer.MAX_VALUE);
                    } else {
                       typeItem = typeItemMapDb.get(attachTypeId);
                    }
                  //设置文件id列表
                    if (EmptyUtil.isNoEmpty(e.getDynamicObject("attach"))) {
                        Object fileId = e.getDynamicObject("attach").getPkValue();
                        typeItem.addFileId(fileId);
                        typeItemMapDb.put(attachTypeId, typeItem);
                    }
                }
            }
        }
         else if (StringUtils.equals(initType, "special"))  {
                if (EmptyUtil.isNoEmpty(entries)) {
                    //格式化附件面板中的附件
                        //创建专属数据对象
                        AttachTypeItem typeItem = new AttachTypeItem();
                        //设置排序号
                        typeItem.setSeq(Integer.MIN_VALUE);
                        // All rows go into this one id-0 item whatever their own type id.
                        typeItem.setAttItemId(0L);
                    for (DynamicObject  e : entries) {
                        //设置专属附件文件id列表
                        if (EmptyUtil.isNoEmpty(e.getDynamicObject("attach"))) {
                            Object fileId = e.getDynamicObject("attach").getPkValue();
                             typeItem.addFileId(fileId);
                        }
                    }
                    //追加到附件类型项目数据Map中
                    if (EmptyUtil.isNoEmpty(typeItem.getFileIdList()) || cache.getSetting() == null) {
                        typeItemMapDb.put(typeItem.getAttItemId(), typeItem);
                    }
                }
        }  else if (StringUtils.equals(initType, "panel")) {
            // Panel mode adds the empty exclusive item only when the form has no rows.
            if (EmptyUtil.isEmpty(entries)) {
                    //创建专属数据对象
                    AttachTypeItem typeItem = new AttachTypeItem();
                    typeItem.setAttItemId(0L);
                    //设置排序号
                    typeItem.setSeq(Integer.MIN_VALUE);
                    typeItemMapDb.put(typeItem.getAttItemId(), typeItem);
        }
        }
        Set<Long> itemIdSetDb = new HashSet<>(typeItemMapDb.keySet());
        //存放最终依照数据id的顺序排序列表
        Set<Long>  allItemIdSet = new HashSet<>();
        //合并两个缓存id
        allItemIdSet.addAll(itemIdSet);
        allItemIdSet.addAll(itemIdSetDb);
        // With no definition items and no panel items, a lone id-0 item keeps the list non-empty.
        if (EmptyUtil.isEmpty(allItemIdSet)) {
                //只有公用面板的情况
               //创建专属数据对象
               AttachTypeItem  typeItem = new AttachTypeItem();
               typeItem.setAttItemId(0L);
               //追加到附件类型项目数据中
               typeItemList.add(typeItem);
        }   else if (allItemIdSet.contains(0L)  && !StringUtils.equals(initType, "common")) {
                        //有公共面板和专属面板
                        //专属面板
                        AttachTypeItem firstItem = typeItemMapDb.get(0L);
                        //追加专有数据
                        typeItemList.add(firstItem);

                        //迭代其他数据项
                        for (Long itemId : allItemIdSet){
                            if (itemId.longValue() == 0L) {
                                continue;
                            }
                            // typeItemMap holds definition items only, so null means the id came
                            // from panel data alone.
                            AttachTypeItem attachTypeItem = typeItemMap.get(itemId);
                            if (attachTypeItem != null) {
                                typeItemList.add(attachTypeItem);
                            }
                        }
        }  else {
                        //只有其他选项
                        for (Long itemId : allItemIdSet)    {
                            AttachTypeItem attachTypeItem = typeItemMap.get(itemId);
                            AttachTypeItem attachTypeItemDb = typeItemMapDb.get(itemId);
                            if (attachTypeItem != null &&  attachTypeItemDb != null) {
                                //类型存在两个tab中都存在的情况
                                attachTypeItem.setFileIdList(attachTypeItemDb.getFileIdList());
                                typeItemList.add(attachTypeItem);
                            } else if (attachTypeItem != null) {
                                //存在类型设置中，set中不存在
                                typeItemList.add(attachTypeItem);
                            } else {
                                //存在set中，不存在类型设置中
                                typeItemList.add(attachTypeItemDb);
                            }
                        }
        }
        //设置附件单据信息
        cache.setId(attachTypePanel.getPkValue());
        // Cache id and bill number come from the attachment form's data entity.
        cache.setBillNo(attachTypePanel.getString("billno"));
        //排序
        typeItemList.sort(Comparator.comparing(AttachTypeItem::getSeq));
        //设置附件类型数据 
        cache.setItemList(typeItemList);
        //暂存到缓存
        putPageCache(view, cache);
        // The cache is stored as a JSON string, so later changes to the returned object do not
        // reach the page cache unless putPageCache is called again.
        return cache;
    }
    /**
     * Copies the definition's header fields into the setting object kept in the cache; entry items
     * are built separately.
     */
    private static AttachTypeSetting createAttachmentTypeSetting(DynamicObject settingDo) {
        AttachTypeSetting setting = new AttachTypeSetting();
        setting.setId(settingDo.getPkValue());
        setting.setNumber(settingDo.getString("number"));
        setting.setName(settingDo.getString("name"));
        setting.setBillEntity(settingDo.getString("billentity"));
        setting.setCondition(settingDo.getString("condition"));
        return setting;
    }
    
    //加载附件类型信息
    public static DynamicObject getMatchAttachType(IFormView view) {
        // The attachment form receives the parent's page id as a custom parameter, so the
        // definition is matched against the parent's bill, not this form.
        String parentPageId = (String)view.getFormShowParameter().getCustomParam("parentPageId");
        IDataModel  model = view.getViewNoPlugin(parentPageId).getModel();
        DynamicObject bill = model.getDataEntity(true);
        //根据当前单据获取附件类型表单参数
        DynamicObject setting = AttachTypeHelper.getInstance().getMatchAttachment(bill);
        // The match query returned only id and condition, so the full definition with its
        // entryentity is loaded by id.
        return EmptyUtil.isNoEmpty(setting) ? 
                    BusinessDataServiceHelper.loadSingle(((Long) setting.getLong("id")).longValue(), "fbd_attachmenttype") 
                       : null;
    }
    
    /**
     * 获取附件控件面板的缓存
     * @param view
     * @return
     */
    public static AttachTypePanelCache getAttachmentTypePanelCache(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String json = pageCache.get(FBD_AT_CACHE_KEY);
        // A blank entry yields a new empty cache instead of null.
        return EmptyUtil.isBlank(json) ? new AttachTypePanelCache() 
                : SerializationUtils.fromJsonString(json, AttachTypePanelCache.class);
    }
    
    /**
     * 暂存到附件表单页面的缓存
     * @param view
     * @param cache
     */
    public static void putPageCache(IFormView view,AttachTypePanelCache cache) {
        IPageCache pageCache = view.getPageCache();
        // Overwrites any earlier cache stored under the same key.
        String cacheData = SerializationUtils.toJsonString(cache);
        pageCache.put(FBD_AT_CACHE_KEY, cacheData);
    }
}
