// Stand-in for the host platform: the designs (entity and form metadata, query entities) of the scenario's types and its "queryEntities".
package kd.bos.standin;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.list.JoinEntity;
import kd.bos.entity.mulentities.QSConditionRow;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.entity.mulentities.QuerySourceJoinRelation;
import kd.bos.entity.mulentities.expr.QSIdentifierExpr;
import kd.bos.entity.property.LongProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;

/**
 * "queryEntities": {"<number>": {"entityName": main entity, "name": display name, "alias": table, "pkType": 1,
 * "selects": [{"alias", "displayName"}], "joins": [{"entityName", "fkProperty", "property", "displayName",
 * "includeFieldNames"}], "relations": [{"entity", "conditions": [[left, op, right]]}]}}. An entity's
 * "itemIds" {id: entry key} names its design items, "masks" {field: mask} its form's input masks.
 */
public final class Designs {
    private Designs() {
    }

    /** Makes each query entity a known type: the main entity's fields under the query entity's number. */
    public static void load(JSONObject scenario) {
        JSONObject queries = scenario.getJSONObject("queryEntities");
        if (queries == null) return;
        for (String number : queries.keySet()) {
            JSONObject q = queries.getJSONObject(number);
            MainEntityType main = DataStore.type(q.getString("entityName"));
            QueryEntityType t = new QueryEntityType(number);
            t.setEntityName(q.getString("entityName"));
            t.setDisplayName(q.getString("name") == null ? number : q.getString("name"));
            for (IDataEntityProperty p : main.getProperties()) {
                try {
                    t.registerProperty((DynamicProperty) p.clone());
                } catch (CloneNotSupportedException e) {
                    throw new IllegalStateException(e);
                }
            }
            t.setAlias(q.getString("alias") == null ? main.getAlias() : q.getString("alias"));
            t.setDBRouteKey(main.getDBRouteKey());
            QueryEntity design = queryEntity(number);
            t.getJoinEntitys().addAll(design.getJoinEntitys());
            t.getSelectFields().addAll(design.getSelectFields());
            DataStore.register(t);
        }
    }

    public static QueryEntity queryEntity(String number) {
        JSONObject q = Scenario.section("queryEntities").getJSONObject(number);
        if (q == null) return null;
        QueryEntity e = new QueryEntity();
        e.setKey(number);
        e.setId(number);
        e.setEntityName(q.getString("entityName"));
        e.setEntityAlias(q.getString("alias"));
        e.setPkType(q.getIntValue("pkType"));
        e.setdbRoute(DataStore.type(q.getString("entityName")).getDBRouteKey());
        JSONArray selects = q.getJSONArray("selects");
        for (int i = 0; selects != null && i < selects.size(); i++) {
            e.getSelectFields().add(selects.getObject(i, QuerySelectField.class));
        }
        JSONArray joins = q.getJSONArray("joins");
        for (int i = 0; joins != null && i < joins.size(); i++) {
            JSONObject j = joins.getJSONObject(i);
            JoinEntity join = new JoinEntity();
            join.setEntityName(j.getString("entityName"));
            join.setAlias(j.getString("alias"));
            join.setDisplayName(j.getString("displayName"));
            join.setFKProperty(j.getString("fkProperty"));
            if (j.getString("property") != null) join.setProperty(j.getString("property"));
            join.setIncludeFieldNames(j.getString("includeFieldNames"));
            e.getJoinEntitys().add(join);
        }
        JSONArray relations = q.getJSONArray("relations");
        for (int i = 0; relations != null && i < relations.size(); i++) {
            JSONObject r = relations.getJSONObject(i);
            QuerySourceJoinRelation relation = new QuerySourceJoinRelation();
            relation.setRelEntityNumber(r.getString("entity"));
            JSONArray conds = r.getJSONArray("conditions");
            for (int k = 0; conds != null && k < conds.size(); k++) {
                JSONArray c = conds.getJSONArray(k);
                relation.getCondition().add(new QSConditionRow(new QSIdentifierExpr(c.getString(0)), c.getString(1),
                        new QSIdentifierExpr(c.getString(2))));
            }
            e.getJoinRelations().add(relation);
        }
        return e;
    }

    /** The design of a known entity: a query entity's, else a bill entity with its entries and fields. */
    public static EntityMetadata entityMetadata(String number) {
        if (number == null || !DataStore.hasType(number)) return null;
        EntityMetadata meta = new EntityMetadata();
        MainEntityType type = DataStore.type(number);
        meta.setDBRouteKey(type.getDBRouteKey());
        meta.setId(number);
        meta.setKey(number);
        meta.setName(type.getDisplayName());
        QueryEntity query = queryEntity(number);
        if (query != null) {
            meta.getItems().add(query);
            meta.setModelType("QueryListModel");
            return meta;
        }
        BillEntity root = new BillEntity();
        root.setKey(number);
        root.setId(number);
        root.setPkType(type.getPrimaryKey() instanceof LongProp ? 1 : 0);
        meta.getItems().add(root);
        root.setName(type.getDisplayName());
        addItems(root, type);
        JSONObject decl = Scenario.section("entities").getJSONObject(number);
        JSONObject itemIds = decl == null ? null : decl.getJSONObject("itemIds");
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                EntityItem<Object> entry = new EntityItem<>();
                entry.setKey(p.getName());
                entry.setId(p.getName());
                if (itemIds != null) {
                    for (Map.Entry<String, Object> e : itemIds.entrySet()) {
                        if (p.getName().equals(e.getValue())) entry.setId(e.getKey());
                    }
                }
                meta.getItems().add(entry);
            } else {
                TextField f = new TextField();
                f.setKey(p.getName());
                meta.getFields().add(f);
            }
        }
        return meta;
    }

    /** An entity's own items: its fields, and its entries (subentries) with theirs. */
    private static void addItems(Entity<?, ?> entity, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if ("id".equals(p.getName()) || "seq".equals(p.getName())) continue;
            EntityItem<?> item;
            if (p instanceof DynamicCollectionProperty) {
                EntryEntity entry = p instanceof SubEntryProp ? new SubEntryEntity() : new EntryEntity();
                entry.setId(entity.getId() + "." + p.getName());
                addItems(entry, ((DynamicCollectionProperty) p).getItemType());
                item = entry;
            } else {
                item = new EntityItem<Object>();
            }
            item.setId(entity.getId() + "." + p.getName());
            item.setKey(p.getName());
            item.setName(((DynamicProperty) p).getDisplayName());
            entity.getItems().add(item);
        }
    }

    /** The form of a known entity: a field control per field, with the entity's "masks". */
    public static FormMetadata formMetadata(String number) {
        if (number == null || !DataStore.hasType(number)) return null;
        FormMetadata form = new FormMetadata();
        JSONObject decl = Scenario.section("entities").getJSONObject(number);
        JSONObject masks = decl == null ? null : decl.getJSONObject("masks");
        for (String field : DataStore.type(number).getAllFields().keySet()) {
            FieldAp ap = new FieldAp();
            ap.setKey(field);
            ap.setMask(masks == null ? null : masks.getString(field));
            form.getItems().add(ap);
        }
        return form;
    }
}
