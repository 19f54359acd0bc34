package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the platform's data object: its values are kept in a map and read by path
 * ("task.classname"); "x.id" and "x_id" give the id of reference x whether x holds an object or a
 * bare id.
 */
public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object ref = path.endsWith("_id") ? values.get(path.substring(0, path.length() - 3)) : null;
            return ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
        }
        String head = path.substring(0, dot);
        String rest = path.substring(dot + 1);
        Object value = values.containsKey(head) ? values.get(head) : values.get(head + "_id");
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).get(rest);
        }
        return value != null && !(value instanceof List) && "id".equals(rest) ? value : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /**
     * The value of the path; for a reference object, its id.
     */
    private Object scalar(String path) {
        Object value = get(path);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public String getString(String path) {
        Object value = scalar(path);
        return value == null ? null : value.toString();
    }

    public long getLong(String path) {
        Object value = scalar(path);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    public int getInt(String path) {
        return (int) getLong(path);
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String path) {
        Object value = get(path);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return value instanceof Date ? (Date) value : null;
    }

    /**
     * The referenced object; for a bare id, an object that holds only that id.
     */
    public DynamicObject getDynamicObject(String path) {
        Object value = get(path);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(path));
        ref.set("id", value);
        return ref;
    }

    /**
     * The entry rows; an absent entry is made empty and kept.
     */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(name);
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    /**
     * A deep copy, as a load from the store gives.
     */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type);
        values.forEach((name, value) -> copy.values.put(name, copyValue(value)));
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) value).name());
            for (DynamicObject row : (DynamicObjectCollection) value) {
                rows.add(row.copy());
            }
            return rows;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    /**
     * The values as plain maps and lists, for printing.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        values.forEach((name, value) -> {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).toMap();
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.toMap());
                }
                value = rows;
            }
            map.put(name, value);
        });
        return map;
    }

    public Map<String, Object> values() {
        return values;
    }
}
