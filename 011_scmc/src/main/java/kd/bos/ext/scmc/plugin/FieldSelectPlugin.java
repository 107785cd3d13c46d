/*
 * Form plugin that lets a user pick a field from an entity's metadata shown as a tree. When data
 * is created it looks up the entity design by the number passed in the currentnumber parameter and
 * turns the root entity's items into nested maps, with entry entities carrying their children
 * under entryfielditems. It then builds TreeNodes from those maps, shows them and caches the tree
 * as JSON in the page cache. OK rebuilds the tree from that cache and returns the focused field's
 * dotted name and key path to the parent, while reset returns a null field; each closes the view
 * once data is returned.
 */
package kd.bos.ext.scmc.plugin;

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

public class FieldSelectPlugin extends AbstractFormPlugin {

	@Override
	public void initialize() {
		// Both buttons are routed to click, which dispatches on the control key.
		this.addClickListeners(new String[] { "btnok", "btnreset" });
	}
	

	public void afterCreateNewData(EventObject e) {
		String currentNumber = (String) this.getView().getFormShowParameter().getCustomParam("currentnumber");

		// Without a current number this code adds no tree and caches nothing, so OK later returns
		// without data.
		if (StringUtils.isBlank(currentNumber)) {
			return;
		}

		String sql = "SELECT FID FROM t_meta_entitydesign WHERE FNUMBER= ?";
		// Only the first matching FID is used; with no match entityId stays an empty string.
		List<Map<String, Object>> formList = DB.query(DBRoute.meta, sql, new Object[] { currentNumber },
				new ResultSetHandler<List<Map<String, Object>>>() {
					public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
						List<Map<String, Object>> list = new ArrayList(8);
						while (rs.next()) {
							Map<String, Object> map = new HashMap();
							map.put("id", rs.getString("FID"));
							list.add(map);
						}
						return list;
					}
				});
		String entityId = "";
		if (formList != null && formList.size() > 0) {
			entityId = (String) ((Map) formList.get(0)).get("id");
		}
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
		List<EntityItem<?>> fields = entityMetadata.getRootEntity().getItems();
		List<Map<String, Object>> nodeList = new ArrayList(fields.size());
		Iterator<EntityItem<?>> iterator = fields.iterator();
		while (iterator.hasNext()) {
			EntityItem<?> field = (EntityItem<?>) iterator.next();
			Map<String, Object> fieldItem = new HashMap();

			// Entry entities become branch maps through loadEntryEntityNode; any other item
			// becomes a leaf map of id, key and display name.
			if (field instanceof EntryEntity) {
				loadEntryEntityNode(field, fieldItem);

			} else {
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
		// setTreeNode fills root in place and returns it, so the cached JSON below describes the
		// same tree that was added to the control.
		tree.addNode(setTreeNode(root, nodeList, entityMetadata.getId()));

		// returnData reads this entry back; without it the OK button does nothing.
		this.getPageCache().put("fieldtree", SerializationUtils.toJsonString(root));
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();

		if ("btnreset".equals(key)) {
			reset();
		} else if ("btnok".equals(key)) {
			returnData();
		}

	}

	/**
	 * 子集字段进行递归存储于map中
	 */
	private void loadEntryEntityNode(EntityItem<?> field, Map<String, Object> fieldItem) {

		// Each child gets id, number and name; a child that is itself an entry recurses first, so
		// nesting of any depth ends up as entryfielditems lists inside the maps.
		EntryEntity entryField = (EntryEntity) field;
		List<EntityItem<?>> entryItems = entryField.getItems();
		List<Map<String, Object>> entryNodeList = new ArrayList(entryItems.size());
		Iterator<EntityItem<?>> iterator = entryItems.iterator();
		while (iterator.hasNext()) {
			EntityItem<?> entryItem = (EntityItem<?>) iterator.next();
			Map<String, Object> entryItemInfo = new HashMap();

			if (entryItem instanceof EntryEntity) {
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
	 * Walks the maps in order, adding a child under root for each with rootNodeId as its parent;
	 * maps with an entryfielditems list become opened nodes, filled by a recursive call that uses
	 * their own id as the parent.
	 */
	private TreeNode setTreeNode(TreeNode root, List<Map<String, Object>> rootNodeList, String rootNodeId) {
		Iterator<Map<String, Object>> iter = rootNodeList.iterator();
		while (iter.hasNext()) {
			Map<String, Object> map = (Map) iter.next();
			TreeNode node = new TreeNode();
			if (map.get("entryfielditems") != null) {
				TreeNode entityNode = new TreeNode();
				entityNode.setParentid(rootNodeId);
				entityNode.setId((String) map.get("id"));
				entityNode.setLongNumber((String) map.get("number"));
				entityNode.setText((String) map.get("name"));
				entityNode.setIsOpened(true);
				root.addChild(entityNode);

				String entryHeadId = (String) map.get("id");
				List<Map<String, Object>> entryNodeList = (List) map.get("entryfielditems");
				setTreeNode(entityNode, entryNodeList, entryHeadId);
			} else {
				node.setParentid(rootNodeId);
				node.setId((String) map.get("id"));
				node.setLongNumber((String) map.get("number"));
				node.setText((String) map.get("name"));
				root.addChild(node);
			}
		}
		return root;
	}

	private void returnData() {
		if (this.getPageCache().get("fieldtree") == null) {
			return;
		}
		TreeNode root = SerializationUtils
				.fromJsonString(this.getPageCache().get("fieldtree"), TreeNode.class);
		TreeView tree = (TreeView) this.getView().getControl("fieldtree");
		// The focused node id is looked up in the cached tree; if it is not found, no data is
		// returned and the view stays open.
		String id = tree.getTreeState().getFocusNodeId();
		TreeNode node = root.getTreeNode(id, 5);
		if (node == null) {
			return;
		}
		int nodeLevel = root.getNodeLevel(id, 0);
		Map<String, Object> returnData = new HashMap();
		Map<String, Object> field = new HashMap();
		String fieldName = node.getText();
		String fieldNumber = node.getLongNumber();
		// Climbs nodeLevel - 1 ancestors through parent ids, prefixing each one's text and key
		// with a dot; for a level of 3 and node c under b under a, the key becomes b.c and then
		// a.b.c.
		for (int i = 1; i < nodeLevel; i++) {
			String parentid = node.getParentid();
			node = root.getTreeNode(parentid, 5);
			fieldName = node.getText() + "." + fieldName;
			fieldNumber = node.getLongNumber() + "." + fieldNumber;
		}
		field.put("fieldname", fieldName);
		field.put("fieldkey", fieldNumber);
		returnData.put("field", field);
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}

	private void reset() {
		Map<String, Object> returnData = new HashMap();
		// Returns the field entry set to null, so the parent can tell a reset from an OK, which
		// carries both a name and a key.
		returnData.put("field", null);
		this.getView().returnDataToParent(returnData);
		this.getView().close();
	}
}
