/*
 * Defines a designer field that picks a single record of a query entity. It keeps the same kinds
 * of persisted settings as the multi-select variant, plus a detail-list setting.
 * createServerEditor copies those settings into a QueryEdit, and createDynamicProperty supplies a
 * bare QueryProp that setBasedataProp then fills in and validates. Validation problems are
 * recorded with addBuildError at level 2 under "BaseEntityId" rather than thrown. checkBillFormId
 * also writes its comparison inputs to the log.
 */
package kd.bos.ext.hr.metadata.field;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.CollectionPropertyAttribute;
import kd.bos.dataentity.entity.SimplePropertyAttribute;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.hr.metadata.edit.QueryEdit;
import kd.bos.ext.hr.metadata.prop.QueryProp;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;

public class QueryField
  extends BasedataField
  implements IQueryField
{
  private static final long serialVersionUID = 2648903963262562030L;
  private static final Log LOGGER = LogFactory.getLog(QueryField.class);

  String listModel = "list";
  String treeFormId;
  String billFormId;
  String editSearchProp;
  String displayProp;
  String viewDetailList;
  boolean preciseSearch = false;
  /**
   * Starts empty with room for four plugins; the setter swaps the list reference, and
   * createServerEditor passes this same list to the editor.
   */
  List<Plugin> basedataControllers = Lists.newArrayListWithExpectedSize(4);

  @SimplePropertyAttribute(name = "EditSearchProp")
  public String getEditSearchProp() {
    return this.editSearchProp;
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

  public Map<String, Object> createEditor() {
    Map<String, Object> ctlRet = super.createEditor();
    // Uses the superclass editor map as the base and returns whatever the IQueryField helper
    // builds from it, along with the base entity id and both display settings.
    return createQueryEditor(getBaseEntityId(), ctlRet, getDisplayProp(), getEditSearchProp());
  }

  @SimplePropertyAttribute(name = "listModel")
  public String getListModel() {
    return this.listModel;
  }

  public void setListModel(String listModel) {
    this.listModel = listModel;
  }

  @SimplePropertyAttribute(name = "preciseSearch")
  public boolean isPreciseSearch() {
    return this.preciseSearch;
  }

  public void setPreciseSearch(boolean preciseSearch) {
    this.preciseSearch = preciseSearch;
  }

  @SimplePropertyAttribute(name = "treeFormId")
  public String getTreeFormId() {
    return this.treeFormId;
  }

  public void setTreeFormId(String treeFormId) {
    this.treeFormId = treeFormId;
  }

  @SimplePropertyAttribute(name = "billFormId")
  public String getBillFormId() {
    return this.billFormId;
  }

  public void setBillFormId(String billFormId) {
    this.billFormId = billFormId;
  }

  @SimplePropertyAttribute(name = "viewDetailList")
  public String getViewDetailList() {
    return this.viewDetailList;
  }

  public void setViewDetailList(String viewDetailList) {
    this.viewDetailList = viewDetailList;
  }

  @CollectionPropertyAttribute(name = "BasedataControllers", collectionItemPropertyType = Plugin.class)
  public List<Plugin> getBasedataControllers() {
    return this.basedataControllers;
  }

  public void setBasedataControllers(List<Plugin> basedataControllers) {
    this.basedataControllers = basedataControllers;
  }

  protected QueryEdit createServerEditor() {
    QueryEdit queryEdit = new QueryEdit();
    queryEdit.setListModel(this.listModel);
    queryEdit.setTreeFormId(this.treeFormId);
    queryEdit.setBillFormId(this.billFormId);
    queryEdit.setDisplayProp(this.displayProp);
    queryEdit.setEditSearchProp(this.editSearchProp);
    // Precise search is sent only for the "list" model, e.g. "tree" with preciseSearch true gives
    // false.
    queryEdit.setPreciseSearch(("list".equals(this.listModel) && this.preciseSearch));
    queryEdit.setViewDetailList(this.viewDetailList);
    queryEdit.setBasedataControllers(this.basedataControllers);
    return queryEdit;
  }

  protected void setBasedataProp(BasedataProp prop) {
    // The display name's default item is used only to label error messages.
    String name = (String) prop.getDisplayName().getDefaultItem();
    if (getBaseEntityId() != null) {
      String number = MetadataDao.getEntityNumberById(getBaseEntityId());
      if (number == null) {
        addBuildError(2, "BaseEntityId",
            String.format(ResManager.loadKDString("“%s”关联的“查询实体”不存在。", "QueryField_0", "bos-ext-hr", new Object[0]),
                new Object[]{name}));
        // Clears this field's own base entity id, so later calls such as createEditor or
        // getFieldDBType see null; the property below still receives the null number.
        setBaseEntityId(null);
      }

      prop.setBaseEntityId(number);
      // Checked before the display settings, with a number that may be null.
      checkBillFormId(name, number);
      // The display and edit-search properties are checked separately, so a field missing both
      // records two errors.
      if (getDisplayProp() == null) {
        addBuildError(2, "BaseEntityId",
            String.format(ResManager.loadKDString("“%s”显示属性不能为空。", "QueryField_2", "bos-ext-hr", new Object[0]),
                new Object[]{name}));
      } else {
        prop.setDisplayProp(getDisplayProp());
      }

      if (getEditSearchProp() == null) {
        addBuildError(2, "BaseEntityId",
            String.format(ResManager.loadKDString("“%s”编辑显示属性不能为空。", "QueryField_3", "bos-ext-hr", new Object[0]),
                new Object[]{name}));
      } else {
        prop.setEditSearchProp(getEditSearchProp());
      }
      prop.setNumberProp(getNumberProp());
      if (!StringUtils.isBlank(getOrgFieldId())) {
        Field<?> field = this.entityMetadata.getFieldById(getOrgFieldId());
        if (field != null) {
          prop.setOrgProp(field.getKey().toLowerCase());
        }
      }
    } else {
      baseEntityIdNonTip(name);
    }
    // An empty layout id leaves the property's layout unchanged.
    if (hasLayout()) {
      prop.setLayoutId(getLayoutId());
    }
    if (StringUtils.isNotEmpty(getBillFormId())) {
      ((QueryProp) prop).setBillFormId(getBillFormId());
    }

    prop.setDefValue(getDefValue());
    prop.setDefValue2(buildFieldDefValue());
    // The property is stored in the database only when isEditRefProp is true.
    prop.setDbIgnore((!isEditRefProp()));
    prop.setShowUsed(isShowUsed());
    prop.setCompareTypeConfig(getCompareTypeConfig());
  }

  /**
   * Both a lookup exception and a null config produce the same "list not found" error and skip the
   * entity comparison.
   */
  protected void checkBillFormId(String name, String entityNumber) {
    if (StringUtils.isNotEmpty(getBillFormId())) {
      FormConfig fromConfig;
      try {
        fromConfig = FormMetadataCache.getFormConfig(this.billFormId);
      } catch (Exception e) {
        addBuildError(2, "BaseEntityId",
            String.format(ResManager.loadKDString("“%s”查询列表不存在。", "QueryField_4", "bos-ext-hr", new Object[0]),
                new Object[]{name}));
        return;
      }
      if (null == fromConfig) {
        addBuildError(2, "BaseEntityId",
            String.format(ResManager.loadKDString("“%s”查询列表不存在。", "QueryField_4", "bos-ext-hr", new Object[0]),
                new Object[]{name}));
        return;
      }
      LOGGER.info("checkBillFormId:{},{},{}", new Object[]{fromConfig.getModelType(), fromConfig.getEntityTypeId(), entityNumber});

      // Only list-model forms are compared, and a null entity number counts as a mismatch; e.g. a
      // "list" form with number null records the error, while a non-list form is never compared.
      if ("list".equals(fromConfig.getModelType())
          && (entityNumber == null || !entityNumber.equals(fromConfig.getEntityTypeId()))) {
        addBuildError(2, "BaseEntityId",
            String.format(ResManager.loadKDString("“%s”查询列表关联实体与查询实体不一致。", "QueryField_5", "bos-ext-hr", new Object[0]),
                new Object[]{name}));
      }
    }
  }

  protected void baseEntityIdNonTip(String fieldName) {
    addBuildError(2, "BaseEntityId",
        String.format(ResManager.loadKDString("“%s”关联的“查询实体”不能为空。", "QueryField_1", "bos-ext-hr", new Object[0]),
            new Object[]{fieldName}));
  }

  private boolean hasLayout() {
    return StringUtils.isNotEmpty(getLayoutId());
  }

  /**
   * Returns an empty property; all of its settings come from setBasedataProp.
   */
  protected QueryProp createDynamicProperty() {
    return new QueryProp();
  }

  // java.sql.Types code of the base entity's key: VARCHAR for pkType 0, otherwise BIGINT
  public int getFieldDBType() {
    // Reads the full base entity metadata on every call, using the id as it stands at that moment
    // (it may have been cleared by setBasedataProp).
    EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(getBaseEntityId(), MetaCategory.Entity);
    int pkType = 0;
    // Stops at the first BillEntity or QueryEntity; e.g. pkType 0 gives 12 and any other value
    // gives -5, and with neither kind present the result stays 0.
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
