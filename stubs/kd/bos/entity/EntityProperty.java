// Stand-in for the host platform's entity property: a column of the entity's table (alias = the column), converting
// the values set into it as the column needs.
package kd.bos.entity;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntityProperty implements IDataEntityProperty {

    private final String name;
    private final String alias;
    private final String sqlType;
    private final boolean flag;
    private final boolean multiLang;

    public EntityProperty(String name, String alias, String sqlType, boolean flag, boolean multiLang) {
        this.name = name;
        this.alias = alias;
        this.sqlType = sqlType;
        this.flag = flag;
        this.multiLang = multiLang;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public boolean isMultiLang() {
        return multiLang;
    }

    public Object convert(Object value) {
        if (value == null || (value instanceof String && ((String) value).isEmpty() && !sqlType.contains("CHARACTER"))) {
            return null;
        }
        if (flag) {
            return value instanceof Boolean ? value : "1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString());
        }
        if (sqlType.equals("BIGINT") || sqlType.equals("INTEGER")) {
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).get("id");
            }
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        if (sqlType.startsWith("TIMESTAMP")) {
            if (value instanceof Date) {
                return value;
            }
            return value instanceof Number ? new Date(((Number) value).longValue()) : Timestamp.valueOf(value.toString());
        }
        if (value instanceof ILocaleString) {
            return multiLang ? value : ((ILocaleString) value).getLocaleValue();
        }
        return value instanceof String ? value : value.toString();
    }
}
