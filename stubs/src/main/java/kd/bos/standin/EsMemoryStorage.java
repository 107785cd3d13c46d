// Stand-in for the host platform: the search-index server (the HR cloud's index storage); keeps the documents in memory per index and type, answers adds, deletes by id and by query from them, and journals each call.
package kd.bos.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.ext.hr.es.api.EsBatchValue;
import kd.bos.ext.hr.es.api.EsDataType;
import kd.bos.ext.hr.es.api.EsPropertyValue;
import kd.bos.ext.hr.es.api.storage.EsFilterField;
import kd.bos.ext.hr.es.api.storage.EsStorage;

public class EsMemoryStorage implements EsStorage {
    /** Documents by "<storage>/<index>/<type>", then by id. */
    private static final Map<String, Map<String, Map<String, Object>>> DOCS = new ConcurrentHashMap<>();

    private final String name;

    public EsMemoryStorage(String name) {
        this.name = name;
    }

    /** Forgets every document (a new scenario). */
    public static void reset() {
        DOCS.clear();
    }

    private Map<String, Map<String, Object>> docs(String indexName, String type) {
        return DOCS.computeIfAbsent(name + "/" + indexName + "/" + type, k -> new LinkedHashMap<>());
    }

    @Override
    public synchronized void batchSave(String indexName, String type, EsBatchValue[] values) {
        Map<String, Map<String, Object>> docs = docs(indexName, type);
        List<String> ids = new ArrayList<>();
        for (EsBatchValue v : values) {
            Map<String, Object> doc = document(Arrays.asList(v.getValues()));
            docs.put(String.valueOf(v.getId()), doc);
            ids.add(String.valueOf(v.getId()));
            Journal.add("index", name + " " + indexName + "/" + type + " save " + v.getId() + " "
                    + JSON.toJSONString(doc, SerializerFeature.WriteMapNullValue));
        }
        Journal.add("index", name + " " + indexName + "/" + type + " holds " + docs.keySet());
    }

    /** A document's fields in order; a nested field holds one object per joined row. */
    private static Map<String, Object> document(List<EsPropertyValue> values) {
        Map<String, Object> doc = new LinkedHashMap<>();
        for (EsPropertyValue p : values) {
            if (p.getDataType() == EsDataType.NESTED) {
                List<Object> rows = new ArrayList<>();
                for (List<EsPropertyValue> row : p.nests) {
                    rows.add(document(row));
                }
                // A nested field given twice holds the rows of both.
                Object had = doc.get(p.getName());
                if (had instanceof List) {
                    rows.addAll(0, (List<?>) had);
                }
                doc.put(p.getName(), rows);
            } else {
                doc.put(p.getName(), p.getValue());
            }
        }
        return doc;
    }

    @Override
    public synchronized void delete(String indexName, String type, String id) {
        Object removed = docs(indexName, type).remove(id);
        Journal.add("index", name + " " + indexName + "/" + type + " delete " + id + (removed == null ? " (none)" : "")
                + ", holds " + docs(indexName, type).keySet());
    }

    /** Removes the documents passing every filter: "_id" is the document id, other fields its values; "=" or "in". */
    @Override
    public synchronized void deleteByQuery(String indexName, String type, List<EsFilterField> filters) {
        Map<String, Map<String, Object>> docs = docs(indexName, type);
        List<String> gone = new ArrayList<>();
        docs.entrySet().removeIf(e -> {
            for (EsFilterField f : filters) {
                Object v = "_id".equals(f.getField()) ? e.getKey() : e.getValue().get(f.getField());
                boolean hit = false;
                for (Object want : f.getValues()) {
                    hit |= want != null && v != null && String.valueOf(want).equals(String.valueOf(v));
                }
                if (!hit) {
                    return false;
                }
            }
            gone.add(e.getKey());
            return true;
        });
        Map<String, Object> shown = new TreeMap<>();
        for (EsFilterField f : filters) {
            shown.put(f.getField(), f.getOperator() + " " + Arrays.toString(f.getValues()));
        }
        Journal.add("index", name + " " + indexName + "/" + type + " deleteByQuery " + shown + " removed " + gone
                + ", holds " + docs.keySet());
    }
}
