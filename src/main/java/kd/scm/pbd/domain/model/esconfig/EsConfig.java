package kd.scm.pbd.domain.model.esconfig;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;

/**
 * ES索引配置
 */
public class EsConfig {

    private final DynamicObject esConfig;

    public EsConfig(DynamicObject esConfig) {
        this.esConfig = esConfig;
    }

    public String getRegion() {
        return esConfig.getString("region");
    }

    /**
     * 由父配置处理时，只把本配置的字段更新到父索引的文档中
     */
    public boolean isUpdate() {
        // Both conditions are needed: a parent without the flag, or the flag without a parent,
        // leaves the configuration writing to its own index.
        return esConfig.getDynamicObject("parentesconfig") != null && esConfig.getBoolean("ishandlebyparent");
    }

    public String getIndexKey() {
        return esConfig.getString("indexkey");
    }

    public String getParentIndexKey() {
        // The dotted path reads the parent configuration's own index key, which the service uses
        // for both the mapping update and the partial document updates.
        return esConfig.getString("parentesconfig.indexkey");
    }

    public String getIndexEntity() {
        return esConfig.getString("indexentity.number");
    }

    public int getBatchSize() {
        // A value of zero or less makes the sync send all loaded records in one request.
        return esConfig.getInt("batchsize");
    }

    /**
     * 过滤条件：JSON数组，每项为 [属性, 比较符, 值]，如 [["status", "=", "C"]]
     */
    public QFilter[] getFilters() {
        String condition = esConfig.getString("filtercondition");
        // A blank condition gives null rather than an empty array, and that null is passed on to
        // the record load as it is.
        if (StringUtils.isBlank(condition)) {
            return null;
        }
        // Malformed JSON throws the parser's exception here, before any record is loaded; for
        // example, a missing bracket surfaces as "unclosed jsonArray".
        JSONArray conditions = JSON.parseArray(condition);
        QFilter[] filters = new QFilter[conditions.size()];
        for (int i = 0; i < filters.length; i++) {
            JSONArray item = conditions.getJSONArray(i);
            // The value keeps its JSON type, so [["supplier", "=", 1]] compares against the number
            // 1 rather than the string "1".
            filters[i] = new QFilter(item.getString(0), item.getString(1), item.get(2));
        }
        return filters;
    }

    public Map<String, Object> getSettings() {
        // Insertion order follows the parameter rows, and a repeated parameter name keeps the last
        // row's value.
        Map<String, Object> settings = new LinkedHashMap<>();
        for (DynamicObject param : esConfig.getDynamicObjectCollection("indexparamentry")) {
            String value = param.getString("paramvalue");
            String type = param.getString("paramtype");
            // BigDecimal throws on text that is not numeric, and "0" becomes 0; Boolean.valueOf
            // gives true only for "true" in any letter case, so any other text becomes false.
            if ("number".equals(type)) {
                settings.put(param.getString("paramname"), new BigDecimal(value));
            } else if ("boolean".equals(type)) {
                settings.put(param.getString("paramname"), Boolean.valueOf(value));
            } else {
                settings.put(param.getString("paramname"), value);
            }
        }
        return settings;
    }

    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new LinkedHashMap<>();
        for (DynamicObject entry : esConfig.getDynamicObjectCollection("entryentity")) {
            // Each entry row gives one property keyed by its mapping number, e.g. {"type": "text",
            // "analyzer": "whitespace"}; rows that share a number overwrite each other.
            Map<String, Object> property = new LinkedHashMap<>();
            property.put("type", entry.getString("esmapping.datatype"));
            String tokenizer = entry.getString("esmapping.estokenizertype");
            if (StringUtils.isNotBlank(tokenizer)) {
                property.put("analyzer", tokenizer);
            }
            DynamicObjectCollection nests = entry.getDynamicObjectCollection("esmapping.nests");
            // A mapping with nest rows gets a sub-properties map that holds only each nest's type;
            // Map.of rejects a null value, so every nest needs a data type.
            if (!nests.isEmpty()) {
                Map<String, Object> nestProperties = new LinkedHashMap<>();
                for (DynamicObject nest : nests) {
                    nestProperties.put(nest.getString("number"), Map.of("type", nest.getString("datatype")));
                }
                property.put("properties", nestProperties);
            }
            properties.put(entry.getString("esmapping.number"), property);
        }
        return properties;
    }

    /**
     * 主键行映射的字段值作为文档id，无主键行时为null
     */
    public String getDocumentId(DynamicObject record) {
        for (DynamicObject entry : esConfig.getDynamicObjectCollection("entryentity")) {
            // The first row flagged as primary key decides the id; if goodsid maps to the id
            // field, a record with id 11 gives "11".
            if (entry.getBoolean("isprimarykey")) {
                return String.valueOf(value(record.get(entry.getString("esmapping.mappingfield"))));
            }
        }
        return null;
    }

    public Map<String, Object> toDocument(DynamicObject record) {
        Map<String, Object> document = new LinkedHashMap<>();
        for (DynamicObject entry : esConfig.getDynamicObjectCollection("entryentity")) {
            String number = entry.getString("esmapping.number");
            String field = entry.getString("esmapping.mappingfield");
            DynamicObjectCollection nests = entry.getDynamicObjectCollection("esmapping.nests");
            // Without nests, the record field is copied as a single value.
            if (nests.isEmpty()) {
                document.put(number, value(record.get(field)));
                continue;
            }
            List<Map<String, Object>> rows = new ArrayList<>();
            // With nests, the mapping field names a collection on the record and each of its rows
            // becomes one map, so price rows with quantities 10 and 100 yield [{"qty": 10},
            // {"qty": 100}].
            for (DynamicObject row : record.getDynamicObjectCollection(field)) {
                Map<String, Object> nested = new LinkedHashMap<>();
                for (DynamicObject nest : nests) {
                    nested.put(nest.getString("number"), value(row.get(nest.getString("mappingfield"))));
                }
                rows.add(nested);
            }
            document.put(number, rows);
        }
        return document;
    }

    /**
     * Referenced records are reduced to their primary key, so documents hold plain ids instead of
     * whole objects.
     */
    private static Object value(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }
}
