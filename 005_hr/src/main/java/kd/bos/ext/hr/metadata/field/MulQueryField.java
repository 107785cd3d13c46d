/*
 * Defines a designer field that lets the user pick several records of a query entity. Its
 * persisted settings feed two outputs: the runtime MulQueryEdit editor and a MulQueryProp whose
 * child DynamicObjectType is built by registerProperties and then filled in by setDynamicProperty.
 * Bad settings never throw here; each problem is recorded with addBuildError at level 2 under the
 * "BaseEntityId" key, and building carries on. Base entity ids are turned into entity numbers
 * through MetadataDao on both the editor and the property paths.
 */
package kd.bos.ext.hr.metadata.field;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.ICompareTypeConfig;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.metadata.edit.MulQueryEdit;
import kd.bos.ext.hr.metadata.prop.MulQueryProp;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;

public class MulQueryField extends MulBasedataField implements IQueryField {

	String editSearchProp;
	String displayProp;
	/**
	 * Defaults to "list"; precise search only reaches the editor while this stays "list".
	 */
	String listModel = "list";
	boolean preciseSearch = false;
	String treeFormId;
	String billFormId;
	/**
	 * Starts empty with room for four plugins; the setter replaces the whole list, and
	 * createServerEditor hands this list to the editor as it is held.
	 */
	List<Plugin> basedataControllers = Lists.newArrayListWithExpectedSize(4);
	private static final long serialVersionUID = -2421227170858625971L;

	@SimplePropertyAttribute(name = "EditSearchProp")
	public String getEditSearchProp() {
		return editSearchProp;
	}

	public void setEditSearchProp(String editSearchProp) {
		this.editSearchProp = editSearchProp;
	}

	@SimplePropertyAttribute(name = "DisplayProp")
	public String getDisplayProp() {
		return this.displayProp;
	}

	public void setDisplayProp(String displayProp) {
		this.displayProp = displayProp;
	}

	@SimplePropertyAttribute(name = "listModel")
	public String getListModel() {
		return listModel;
	}

	public void setListModel(String listModel) {
		this.listModel = listModel;
	}

	@SimplePropertyAttribute(name = "preciseSearch")
	public boolean isPreciseSearch() {
		return preciseSearch;
	}

	public void setPreciseSearch(boolean preciseSearch) {
		this.preciseSearch = preciseSearch;
	}

	@SimplePropertyAttribute(name = "treeFormId")
	public String getTreeFormId() {
		return treeFormId;
	}

	public void setTreeFormId(String treeFormId) {
		this.treeFormId = treeFormId;
	}

	@SimplePropertyAttribute(name = "billFormId")
	public String getBillFormId() {
		return billFormId;
	}

	public void setBillFormId(String billFormId) {
		this.billFormId = billFormId;
	}

	@CollectionPropertyAttribute(name = "BasedataControllers", collectionItemPropertyType = Plugin.class)
	public List<Plugin> getBasedataControllers() {
		return basedataControllers;
	}

	public void setBasedataControllers(List<Plugin> basedataControllers) {
		this.basedataControllers = basedataControllers;
	}

	protected FieldEdit createServerEditor() {
		MulQueryEdit mulQueryEdit = new MulQueryEdit();
		mulQueryEdit.setListModel(this.listModel);
		mulQueryEdit.setTreeFormId(this.treeFormId);
		mulQueryEdit.setBillFormId(this.billFormId);
		mulQueryEdit.setDisplayProp(this.displayProp);
		mulQueryEdit.setEditSearchProp(this.editSearchProp);
		// Precise search needs both conditions: listModel "tree" with preciseSearch true gives
		// false, and listModel "list" with preciseSearch true gives true.
		mulQueryEdit.setPreciseSearch(("list".equals(this.listModel) && this.preciseSearch));
		mulQueryEdit.setBasedataControllers(this.basedataControllers);
		return mulQueryEdit;
	}

	public Map<String, Object> createEditor() {
		Map<String, Object> ctlRet = super.createEditor();
		// Starts from the map built by the multi-basedata superclass and passes it, along with the
		// base entity id and both display settings, to the IQueryField helper, whose result is
		// returned.
		return createQueryEditor(getBaseEntityId(), ctlRet, getDisplayProp(), getEditSearchProp());
	}

	/**
	 * Copies the common field settings onto the property; the alias and DB-ignore values set here
	 * are later overwritten by setDynamicProperty.
	 */
	private void fieldSetDynamicProperty(MulBasedataProp prop) {
		prop.setName(getKey());
		prop.setDisplayName(getName());
		prop.setAlias(getFieldName() == null ? "" : getFieldName());
		prop.setDbIgnore(StringUtils.isBlank(getFieldName()));
		((IFieldHandle) prop).setFeatures(getFeatures().getValue());
		((IFieldHandle) prop).setGroupControl(isGroupControl());
		((ICompareTypeConfig) prop).setCompareTypeConfig(getCompareTypeConfig());
	}

	protected void setDynamicProperty(MulBasedataProp prop) {
		fieldSetDynamicProperty(prop);
		// These two calls must come after fieldSetDynamicProperty, because the table name, not the
		// field name, has to win for alias and DB-ignore.
		prop.setAlias(getTableName());
		prop.setDbIgnore(StringUtils.isBlank(getTableName()));
		// Reads the display name that fieldSetDynamicProperty just set, so this step depends on
		// that call having run first; the value is used only in error messages.
		String name = (String) prop.getDisplayName().getDefaultItem();
		prop.setOrgFunc(getOrgFuncs());
		if (getBaseEntityId() != null) {
			String number = MetadataDao.getEntityNumberById(getBaseEntityId());
			// A missing entity is recorded but does not stop the build, so the property still
			// receives a null base entity id below.
			if (number == null) {
				addBuildError(2, "BaseEntityId",
						String.format(Locale.ROOT,
								ResManager.loadKDString("“%s”关联的“查询实体”不存在。", "MulQueryField_0",
										"bos-ext-hr", new Object[0]),
								new Object[] { name }));
			}
			prop.setBaseEntityId(number);
			prop.setMustInput(isMustInput());
			// When the display property is null, both the display and edit-search properties are
			// left unset; a null edit-search property on its own raises no error here.
			if (getDisplayProp() == null) {
				addBuildError(2, "BaseEntityId",
						String.format(Locale.ROOT,
								ResManager.loadKDString("“%s”显示属性不能为空。", "MulQueryField_2", "bos-ext-hr",
										new Object[0]),
								new Object[] { name }));
			} else {
				prop.setDisplayProp(getDisplayProp());
				prop.setEditSearchProp(getEditSearchProp());
			}
			// Runs even when the number is null; in that case a list-model bill form is reported
			// as not matching, because equals(null) returns false.
			checkBillFormId(name, number);
		} else {
			baseEntityIdNonTip(name);
		}
		// The org field is looked up by id in the owning entity and stored by lower-cased key; an
		// id that matches no field is silently skipped.
		if (!StringUtils.isBlank(getOrgFieldId())) {
			Field<?> field = this.entityMetadata.getFieldById(getOrgFieldId());
			if (field != null) {
				prop.setOrgProp(field.getKey().toLowerCase());
			}
		}
		prop.setShowUsed(isShowUsed());
	}

	/**
	 * Only runs when a bill form id is set; a lookup exception and a null config lead to the same
	 * error. Only forms whose model type is "list" are compared against the entity number.
	 */
	protected void checkBillFormId(String name, String entityNumber) {
		if (StringUtils.isNotEmpty(getBillFormId())) {
			FormConfig fromConfig;
			try {
				fromConfig = FormMetadataCache.getFormConfig(this.billFormId);
			} catch (Exception e) {
				addBuildError(2, "BaseEntityId",
						String.format(ResManager.loadKDString("“%s”查询列表不存在。", "MulQueryField_3",
								"bos-ext-hr", new Object[0]), new Object[] { name }));
				return;
			}
			if (null == fromConfig) {
				addBuildError(2, "BaseEntityId",
						String.format(ResManager.loadKDString("“%s”查询列表不存在。", "MulQueryField_3",
								"bos-ext-hr", new Object[0]), new Object[] { name }));
				return;
			}

			if (fromConfig.getModelType().equals("list")
					&& !(fromConfig.getEntityTypeId().equals(entityNumber))) {
				addBuildError(2, "BaseEntityId",
						String.format(ResManager.loadKDString("“%s”查询列表关联实体与查询实体不一致。",
								"MulQueryField_4", "bos-ext-hr", new Object[0]),
								new Object[] { name }));
			}
		}
	}

	protected void baseEntityIdNonTip(String fieldName) {
		addBuildError(2, "BaseEntityId", String.format(Locale.ROOT,
				ResManager.loadKDString("“%s”关联的“查询实体”不能为空。", "MulQueryField_1", "bos-ext-hr", new Object[0]),
				new Object[] { fieldName }));
	}

	protected void setServerEditorProperties(FieldEdit editor) {
		editor.setFieldKey(getKey());
		// The cast requires an editor built by createServerEditor. Report filter and report form
		// models (case-insensitive) always hide used-state, whatever isShowUsed returns.
		MulQueryEdit be = (MulQueryEdit) editor;
		be.setDisplayProp(getDisplayProp());
		if (("ReportFilterModel".equalsIgnoreCase(this.entityMetadata.getModelType()))
				|| ("ReportFormModel".equalsIgnoreCase(this.entityMetadata.getModelType()))) {
			be.setShowUsed(false);
		} else {
			be.setShowUsed(isShowUsed());
		}
		be.setShowFrequent(isShowFrequent());
	}

	protected MulQueryProp createDynamicProperty() {
		DynamicObjectType type = new DynamicObjectType(getKey());
		type.setAlias(getTableName());
		type.setDbIgnore(StringUtils.isBlank(getTableName()));
		// The route key is taken from the entity metadata only when a table exists; without one it
		// is "".
		type.setDBRouteKey(StringUtils.isNotBlank(getTableName()) ? this.entityMetadata.getDBRouteKey() : "");
		registerProperties(type);
		MulQueryProp prop = new MulQueryProp(getKey(), type);
		prop.setMustInput(isMustInput());
		return prop;
	}

	/**
	 * Every row gets a Long primary key "pkid" stored as "Fpkid". The "fbasedataid" query property
	 * is added only when a base entity id is set, and it is DB-ignored; a number lookup that
	 * returns null is not reported here.
	 */
	protected void registerProperties(DynamicObjectType type) {
		String pkName = "pkid";
		DynamicSimpleProperty pkProp = new LongProp();
		pkProp.setName(pkName);
		pkProp.setPrimaryKey(true);
		pkProp.setAlias("F" + pkName);
		type.registerSimpleProperty(pkProp);
		if (getBaseEntityId() != null) {
			QueryProp baseProp = new QueryProp();
			String number = MetadataDao.getEntityNumberById(getBaseEntityId());
			baseProp.setBaseEntityId(number);
			baseProp.setAlias("FBasedataId");
			baseProp.setName("fbasedataid");
			baseProp.setDisplayProp(getDisplayProp());
			baseProp.setEditSearchProp(getEditSearchProp());
			baseProp.setDbIgnore(true);
			type.addProperty(baseProp);
		}
	}

	// java.sql.Types code of the base entity's key: VARCHAR for pkType 0, otherwise BIGINT
	public int getFieldDBType() {
		// Reads the full metadata of the base entity on every call.
		EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(getBaseEntityId(), MetaCategory.Entity);
		int pkType = 0;
		// The first BillEntity or QueryEntity in entity order decides the result, e.g. a pkType of
		// 0 gives 12 and any other value gives -5; if neither kind is present, 0 is returned.
		for (Entity<?, ?> entity : entityMetadata.getEntitys()) {
			if (entity instanceof BillEntity) {
				pkType = ((BillEntity) entity).getPkType() == 0 ? 12 : -5;
				break;
			}
			if (entity instanceof QueryEntity) {
				pkType = ((QueryEntity) entity).getPkType() == 0 ? 12 : -5;
				break;
			}
		}
		return pkType;
	}
}
