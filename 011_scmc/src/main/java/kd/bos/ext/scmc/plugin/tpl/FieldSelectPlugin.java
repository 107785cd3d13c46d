/*
 * Lets the user pick one field of a business entity from a tree and hands its dotted name and key
 * back to the parent form. afterCreateNewData finds the entity design by the "currentnumber"
 * custom parameter and reads its metadata. It turns root items into maps, with entry entities
 * nesting their children recursively, and setTreeNode converts these into TreeNode children that
 * are shown in "fieldtree" and cached as JSON in the page cache. On OK, returnData reloads that
 * cached tree, finds the focused node and walks parent ids upward to build the path, while reset
 * hands back a null field.
 */
package kd.bos.ext.scmc.plugin.tpl;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;

/**
 * 字段选择插件
 */
public class FieldSelectPlugin extends AbstractFormPlugin {


    @Override
    public void initialize() {
        // Both keys are routed in click: "btnok" to returnData and "btnreset" to reset.
        this.addClickListeners("btnok","btnreset");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // With a blank parameter nothing is built or cached, so a later OK has no tree to read.
        String currentNumber = (String)this.getView().getFormShowParameter().getCustomParam("currentnumber");
        if (StringUtils.isBlank(currentNumber)) {
            return;
        }

        String sql = "SELECT FID FROM t_meta_entitydesign WHERE FNUMBER= ?";
        // Each FID row becomes a one-entry map; only the first row is used below.
        List<Map<String, Object>> formList = DB.query(DBRoute.meta, sql, new Object[]{currentNumber}, new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> list = new ArrayList<>(8);
                while (rs.next()) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("id", rs.getString("FID"));
                    list.add(map);
                }
                return list;
            }
        });

        String entityId = "";
        if(formList != null && formList.size() > 0){
            entityId = (String)formList.get(0).get("id");
        }

        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
        // Only root-entity items are walked here; children of entry entities come from
        // loadEntryEntityNode.
        List<EntityItem<?>> fields = entityMetadata.getRootEntity().getItems();
        List<Map<String, Object>> nodeList = new ArrayList<>(fields.size());
        for(EntityItem<?> field:fields){
            Map<String, Object> fieldItem = new HashMap<>();
            // An entry entity's map also gets "entryfielditems", which setTreeNode uses to make it
            // an expandable node.
            if(field instanceof  EntryEntity){
                //添加子节点信息
                loadEntryEntityNode(field, fieldItem);
            }else{
                fieldItem.put("id", field.getId());
                fieldItem.put("number", field.getKey());
                fieldItem.put("name", field.getName().toString());
            }
            nodeList.add(fieldItem);
        }

        TreeView tree = (TreeView) this.getView().getControl("fieldtree");
        TreeNode root = new TreeNode();
        root.setId(entityMetadata.getId());
        root.setLongNumber(entityMetadata.getKey());
        root.setText(entityMetadata.getName().toString());
        root.setIsOpened(true);
        // setTreeNode fills root in place and returns it, so the node shown and the object cached
        // on the next line are the same structure.
        tree.addNode(setTreeNode(root, nodeList,entityMetadata.getId()));
        // The cached JSON is what returnData reads node texts and parents from; the control itself
        // only supplies the focused id.
        this.getPageCache().put("fieldtree", SerializationUtils.toJsonString(root));
    }

    @Override
    public void click(EventObject evt)
    {
        String key = ((Control)evt.getSource()).getKey();
        if ("btnreset".equals(key)) {
            reset();
        }else if ("btnok".equals(key)){
            returnData();
        }
    }

    /**
     * Fills fieldItem with the entry's id, number, name and a child list under "entryfielditems";
     * nested entries recurse, so any depth of nesting is kept.
     */
    private void loadEntryEntityNode(EntityItem<?> field, Map<String, Object> fieldItem) {
        EntryEntity entryField = (EntryEntity)field;
        List<EntityItem<?>> entryItems = entryField.getItems();
        List<Map<String, Object>> entryNodeList = new ArrayList<>(entryItems.size());
        for(EntityItem<?> entryItem:entryItems){
            Map<String, Object> entryItemInfo = new HashMap<>();
            //如果是嵌套分录，递归加载
            if(entryItem instanceof EntryEntity){
                // The recursion already sets id, number and name, and the puts below write the
                // same values again.
                loadEntryEntityNode(entryItem, entryItemInfo);
            }
            entryItemInfo.put("id", entryItem.getId());
            entryItemInfo.put("number", entryItem.getKey());
            entryItemInfo.put("name", entryItem.getName().toString());
            entryNodeList.add(entryItemInfo);
        }
        fieldItem.put("entryfielditems", entryNodeList);
        fieldItem.put("id", field.getId());
        fieldItem.put("number", field.getKey());
        fieldItem.put("name", field.getName().toString());

    }



    /**
     * 递归转换成节点树数据结构
     */
    private TreeNode setTreeNode(TreeNode root, List<Map<String, Object>> rootNodeList,String rootNodeId){
        // A map with "entryfielditems" becomes an opened node whose children are added by
        // recursion with its own id as parent id; any other map becomes a leaf whose parent id is
        // rootNodeId.
        Iterator<Map<String,Object>> iter = rootNodeList.iterator();
        while(iter.hasNext()){
            Map<String, Object> map = (Map) iter.next();
            TreeNode node = new TreeNode();
            if(map.get("entryfielditems") != null){
                //子节点（可展开可折叠）
                TreeNode entityNode = new TreeNode();
                entityNode.setParentid(rootNodeId);
                entityNode.setId((String)map.get("id"));
                entityNode.setLongNumber((String)map.get("number"));
                entityNode.setText((String)map.get("name"));
                entityNode.setIsOpened(true);
                root.addChild(entityNode);
                String entryHeadId = (String)map.get("id");
                List<Map<String, Object>> entryNodeList = (List)map.get("entryfielditems");
                setTreeNode(entityNode,entryNodeList,entryHeadId);
            }else{
                node.setParentid(rootNodeId);
                node.setId((String)map.get("id"));
                node.setLongNumber((String)map.get("number"));
                node.setText((String)map.get("name"));
                root.addChild(node);
            }
        }
        return root;
    }

    private void returnData(){
        //获取到缓存中的treenode对象
        TreeNode root = SerializationUtils.fromJsonString(this.getPageCache().get("fieldtree"),TreeNode.class);
        TreeView tree = (TreeView)this.getView().getControl("fieldtree");
        //当前获取焦点的id
        String id = tree.getTreeState().getFocusNodeId();
        //从root中获取当前实例
        TreeNode node = root == null ? null : root.getTreeNode(id,5);
        // With no focused node or an id not in the cache, the form stays open and nothing is
        // returned.
        if (node == null) {
            return;
        }
        //当前节点所处层级
        int nodeLevel = root.getNodeLevel(id, 0);
        Map<String,Object> returnData = new HashMap<>();
        Map<String,Object> field = new HashMap<String, Object>();
        String fieldName;
        fieldName = node.getText();
        String fieldNumber = node.getLongNumber();
        //循环从字段开始往上找父级，分录为1，主表为0
        for (int i = 1;i < nodeLevel; i++){
            //取当前节点的父id
            String parentid = node.getParentid();
            node = root.getTreeNode(parentid, 5);
            fieldName = node.getText() + "."+fieldName;
            fieldNumber = node.getLongNumber() + "."+fieldNumber;
        }
        field.put("fieldname",fieldName);
        field.put("fieldkey",fieldNumber);
        returnData.put("field",field);
        // The parent receives {"field": {"fieldname", "fieldkey"}}, and this form closes.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Uses the same "field" key set to null, so the parent can tell that the selection was
     * cleared.
     */
    private void reset(){
        Map<String,Object> returnData = new HashMap<>();
        returnData.put("field",null);
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
