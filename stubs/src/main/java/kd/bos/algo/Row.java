// Stand-in for the platform: one row of a data set, read by column name or index.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Store;

public class Row {

    private final List<String> names;
    private final List<Object> values;

    public Row(Map<String, Object> row) {
        this.names = new ArrayList<>(row.keySet());
        this.values = new ArrayList<>(row.values());
    }

    public Map<String, Object> getValues() {
        Map<String, Object> map = new java.util.LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            map.put(names.get(i), values.get(i));
        }
        return map;
    }

    public Object get(int index) {
        return values.get(index);
    }

    public Object get(String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return values.get(i);
            }
        }
        throw new IllegalArgumentException("no column " + name + " in " + names);
    }

    public String getString(int index) {
        Object value = get(index);
        return value == null ? null : String.valueOf(value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : Long.valueOf(Store.text(value));
    }

    public Integer getInteger(String name) {
        Object value = get(name);
        return value == null ? null : Integer.valueOf(Store.text(value));
    }
}
