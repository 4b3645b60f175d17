// Stand-in for the platform: the one in-memory store of records per entity name, and the
// reading of paths, filters and flat rows that the platform's services do on it.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Records live only in these static maps for the life of the JVM, keyed first by entity name and
 * then by the id as text. save and load work on copies, while find and all hand out the stored
 * objects themselves.
 */
public final class Store {

    private static final Map<String, Map<String, DynamicObject>> RECORDS = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    private Store() {
    }

    public static synchronized void clear() {
        RECORDS.clear();
    }

    public static synchronized Map<String, Map<String, DynamicObject>> all() {
        return RECORDS;
    }

    /** A new id that no stored record holds. */
    public static synchronized long newId() {
        // Ids are one count, starting at 100001 and shared by every entity, that skips any id a
        // stored record of any entity already holds.
        long id = SEQUENCE.incrementAndGet();
        while (find(null, id) != null) {
            id = SEQUENCE.incrementAndGet();
        }
        return id;
    }

    private static boolean hasNoId(DynamicObject obj) {
        Object pk = obj.getPkValue();
        // An id of zero in any form whose text is 0, such as 0L or 0.00, counts as missing, so
        // save gives that record a new id.
        return pk == null || "".equals(pk) || "0".equals(text(pk));
    }

    /** Stores a copy of each record, giving new ids to it and its entry rows first. */
    public static synchronized void save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            DynamicObject copy = copy(obj);
            RECORDS.computeIfAbsent(obj.getDataEntityType().getName(), k -> new LinkedHashMap<>())
                    .put(text(obj.getPkValue()), copy);
        }
    }

    public static void assignIds(DynamicObject obj) {
        if (hasNoId(obj)) {
            obj.set("id", newId());
        }
        for (Object value : obj.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    assignIds(row);
                }
            }
        }
    }

    public static synchronized DynamicObject find(String entity, Object pk) {
        if (pk == null) {
            return null;
        }
        String key = text(pk);
        if (entity != null && !entity.isEmpty()) {
            return RECORDS.getOrDefault(entity, Map.of()).get(key);
        }
        for (Map<String, DynamicObject> records : RECORDS.values()) {
            if (records.containsKey(key)) {
                return records.get(key);
            }
        }
        return null;
    }

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entity, Map.of()).values()) {
            for (Map<String, DynamicObject> view : views(record, filterProperties(filters))) {
                if (matches(record, view, filters)) {
                    result.add(copy(record));
                    break;
                }
            }
        }
        return result;
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> found = load(entity, filters);
        for (DynamicObject obj : found) {
            RECORDS.get(entity).remove(text(obj.getPkValue()));
        }
        return found.size();
    }

    public static synchronized void delete(String entity, Object pk) {
        Map<String, DynamicObject> records = RECORDS.get(entity);
        if (records != null) {
            records.remove(text(pk));
        }
    }

    /** Flat rows named by the select list; a path through an entry gives one row per entry row. */
    public static synchronized List<Map<String, Object>> query(String entity, String select, QFilter[] filters, String orderBy) {
        List<String> columns = new ArrayList<>();
        for (String column : select.split(",")) {
            if (!column.trim().isEmpty()) {
                columns.add(column.trim());
            }
        }
        List<String> properties = new ArrayList<>(columns);
        properties.addAll(filterProperties(filters));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entity, Map.of()).values()) {
            for (Map<String, DynamicObject> view : views(record, properties)) {
                if (matches(record, view, filters)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (String column : columns) {
                        Object value = valueAt(record, column, view);
                        row.put(column, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                    }
                    rows.add(row);
                }
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Map<String, Object>> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                // Null values compare as empty text, so they sort first in ascending order. Two
                // values that both read as numbers compare by value, so 9 comes before 10.
                Comparator<Map<String, Object>> next = (a, b) -> compare(a.get(words[0]), b.get(words[0]));
                if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                    next = next.reversed();
                }
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        return rows;
    }

    private static boolean matches(DynamicObject record, Map<String, DynamicObject> view, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(property -> valueAt(record, property, view))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<String> filterProperties(QFilter[] filters) {
        List<String> properties = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    filter.collectProperties(properties);
                }
            }
        }
        return properties;
    }

    /** The choices of one row per entry collection that the paths pass through. */
    private static List<Map<String, DynamicObject>> views(DynamicObject record, List<String> paths) {
        List<Map<String, DynamicObject>> views = new ArrayList<>();
        views.add(new HashMap<>());
        List<String> done = new ArrayList<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            if (dot < 0) {
                continue;
            }
            String entry = path.substring(0, dot);
            Object value = record.getValues().get(entry);
            if (!(value instanceof DynamicObjectCollection) || done.contains(entry)) {
                continue;
            }
            done.add(entry);
            List<Map<String, DynamicObject>> expanded = new ArrayList<>();
            for (Map<String, DynamicObject> view : views) {
                if (((DynamicObjectCollection) value).isEmpty()) {
                    expanded.add(view);
                }
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    Map<String, DynamicObject> next = new HashMap<>(view);
                    next.put(entry, row);
                    expanded.add(next);
                }
            }
            views = expanded;
        }
        return views;
    }

    /** Reads a dotted path: references are followed into the store, entries through the chosen row. */
    public static Object valueAt(DynamicObject obj, String path, Map<String, DynamicObject> chosen) {
        String[] segments = path.split("\\.");
        DynamicObject current = obj;
        boolean reference = false;
        String prefix = null;
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            prefix = prefix == null ? segment : prefix + "." + segment;
            Object value = rawValue(current, segment, reference);
            if (i == segments.length - 1) {
                return value;
            }
            if (value instanceof DynamicObjectCollection) {
                current = chosen == null ? null : chosen.get(prefix);
                reference = false;
            } else {
                current = toReference(value);
                reference = true;
            }
            if (current == null) {
                return null;
            }
        }
        return null;
    }

    private static Object rawValue(DynamicObject obj, String name, boolean reference) {
        Map<String, Object> values = obj.getValues();
        if (values.containsKey(name)) {
            Object value = values.get(name);
            return value instanceof DynamicObjectCollection ? obj.getDynamicObjectCollection(name) : value;
        }
        // A name ending in _id that has no field of its own reads the field named without that
        // suffix: for org_id it gives the id of the record held in org, or the bare value if org
        // holds one.
        if (name.endsWith("_id")) {
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref != null) {
                return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
            }
        }
        if (reference) {
            DynamicObject stored = find(obj.getDataEntityType().getName(), obj.getPkValue());
            if (stored != null && stored != obj) {
                return rawValue(stored, name, false);
            }
        }
        return null;
    }

    /** A reference held as a record or as a bare id. */
    public static DynamicObject toReference(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if ("".equals(value) || "0".equals(text(value))) {
            return null;
        }
        DynamicObject stored = find(null, value);
        if (stored != null) {
            return copy(stored);
        }
        DynamicObject ref = new DynamicObject("");
        ref.set("id", value);
        return ref;
    }

    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", pk);
        return ref;
    }

    public static boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        return value != null && ("1".equals(value) || "true".equalsIgnoreCase(String.valueOf(value)));
    }

    /** Values compared as text: a reference by its id, booleans as 1/0, numbers without trailing zeros. */
    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof DynamicObject) {
            return text(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    public static int compare(Object a, Object b) {
        String x = text(a);
        String y = text(b);
        try {
            return new BigDecimal(x).compareTo(new BigDecimal(y));
        } catch (NumberFormatException e) {
            return x.compareTo(y);
        }
    }

    public static Collection<?> asCollection(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return List.of((Object[]) value);
        }
        List<Object> single = new ArrayList<>();
        single.add(value);
        return single;
    }

    public static DynamicObject copy(DynamicObject obj) {
        return copy(obj, new IdentityHashMap<>());
    }

    private static DynamicObject copy(DynamicObject obj, Map<DynamicObject, DynamicObject> done) {
        if (done.containsKey(obj)) {
            return done.get(obj);
        }
        DynamicObject copy = new DynamicObject(obj.getDataEntityType().getName());
        done.put(obj, copy);
        for (Map.Entry<String, Object> entry : obj.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).getEntityName(), copy);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    DynamicObject rowCopy = copy(row, done);
                    rowCopy.setParent(copy);
                    rows.add(rowCopy);
                }
                value = rows;
            } else if (value instanceof DynamicObject) {
                value = copy((DynamicObject) value, done);
            }
            copy.getValues().put(entry.getKey(), value);
        }
        return copy;
    }
}
