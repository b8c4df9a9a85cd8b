// Stand-in for the host platform's DynamicObject: the values of one entity row by property name (case ignored),
// converted on set as the property's column needs.
package kd.bos.dataentity.entity;

import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.EntityProperty;
import kd.bos.entity.MainEntityType;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public DynamicObject(MainEntityType type, Map<String, Object> values) {
        this.type = type;
        this.values.putAll(values);
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String name) {
        return values.get(name.trim().toLowerCase());
    }

    public void set(String name, Object value) {
        EntityProperty property = type.getProperty(name);
        values.put(name.trim().toLowerCase(), property == null ? value : property.convert(value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime()).toString();
        }
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Number ? new Date(((Number) value).longValue()) : (Date) value;
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        OrmLocaleValue localeValue = new OrmLocaleValue();
        if (value != null) {
            localeValue.putAll(new LocaleString(value.toString()));
        }
        return localeValue;
    }
}
