// Stand-in for the platform: a record as a map of property name to value.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public DynamicObjectType getDynamicObjectType() {
        // Each call builds a new type object, unlike the platform, which hands back the record's
        // own type.
        return new DynamicObjectType(entityName);
    }

    public DynamicObjectType getDataEntityType() {
        return getDynamicObjectType();
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    /**
     * This always reads the id entry, while the platform reads the key property that the record's
     * type names.
     */
    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** Reads a property; a dotted path goes through references, `x_id` is the id of reference x. */
    public Object get(String path) {
        if (values.containsKey(path)) {
            Object value = values.get(path);
            if (value instanceof DynamicObjectCollection) {
                return getDynamicObjectCollection(path);
            }
            return value;
        }
        return Store.valueAt(this, path, null);
    }

    public void set(String name, Object value) {
        if (!values.containsKey(name) && name.endsWith("_id")) {
            values.put(name.substring(0, name.length() - 3), value);
            return;
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                row.setParent(this);
            }
        }
        values.put(name, value);
    }

    public String getString(String path) {
        Object value = get(path);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : String.valueOf(pk);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return String.valueOf(value);
    }

    public long getLong(String path) {
        Object value = get(path);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(String.valueOf(value).trim()).longValue();
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        return Store.toBoolean(get(path));
    }

    public BigDecimal getBigDecimal(String path) {
        Object value = get(path);
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(String.valueOf(value).trim());
    }

    public DynamicObject getDynamicObject(String path) {
        return Store.toReference(get(path));
    }

    /** A missing entry collection reads as an empty one that is kept. */
    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = path.contains(".") && !values.containsKey(path) ? get(path) : values.get(path);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(path, this);
        if (!path.contains(".")) {
            values.put(path, rows);
        }
        return rows;
    }

    @Override
    public String toString() {
        return entityName + values.keySet();
    }
}
