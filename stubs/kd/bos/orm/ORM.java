// Stand-in for the host platform's ORM: reads, saves and deletes entity rows on the one H2 database. Multi-language
// properties are kept in the <table>_l table (rows keyed by fid + flocaleid), the main table keeping the value too.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public class ORM {

    private static final MainEntityType PLAIN = new MainEntityType(null, null);

    public static ORM create() {
        return new ORM();
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return toPlainDynamicObjectCollection(dataSet, 0, Integer.MAX_VALUE);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet, int start, int limit) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        List<Map<String, Object>> rows = dataSet.rows();
        for (int i = start; i < rows.size() && i - start < limit; i++) {
            collection.add(new DynamicObject(PLAIN, rows.get(i)));
        }
        return collection;
    }

    public static DynamicObjectCollection toPlain(List<Map<String, Object>> rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (Map<String, Object> row : rows) {
            collection.add(new DynamicObject(PLAIN, row));
        }
        return collection;
    }

    public static MainEntityType entityType(String entity) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null || type.getTable() == null) {
            throw new IllegalArgumentException("entity without table: " + entity);
        }
        return type;
    }

    /** Rows of the entity: the selected properties (all when null or "*"), the id always; multi-language values as
     * OrmLocaleValue when localeValues, else as the current language's text. */
    public static List<Map<String, Object>> select(String entity, String fields, QFilter[] filters, String orderBy,
            int top, boolean localeValues) {
        MainEntityType type = entityType(entity);
        List<EntityProperty> properties = new ArrayList<>();
        properties.add(type.getProperty("id"));
        if (fields == null || fields.trim().isEmpty() || "*".equals(fields.trim())) {
            type.getProperties().forEach(p -> properties.add((EntityProperty) p));
        } else {
            for (String field : fields.split(",")) {
                EntityProperty property = type.getProperty(field);
                if (property != null && !properties.contains(property)) {
                    properties.add(property);
                }
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ").append(top > 0 ? "top " + top + " " : "")
                .append(properties.stream().map(p -> p.getAlias() + " as \"" + p.getName() + "\"").collect(Collectors.joining(", ")))
                .append(" from ").append(type.getTable()).append(where(type, filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            List<String> orders = new ArrayList<>();
            for (String order : orderBy.split(",")) {
                String[] parts = order.trim().split("\\s+");
                EntityProperty property = type.getProperty(parts[0]);
                orders.add((property == null ? parts[0] : property.getAlias()) + (parts.length > 1 ? " " + parts[1] : ""));
            }
            sql.append(" order by ").append(String.join(", ", orders));
        }
        List<Map<String, Object>> rows = DB.query(sql.toString(), params.toArray());
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (EntityProperty property : properties) {
                values.put(property.getName(), property.convert(row.get(property.getName())));
            }
            result.add(values);
        }
        for (EntityProperty property : properties) {
            if (property.isMultiLang() && !rows.isEmpty()) {
                fillLocaleValues(type, property, result, localeValues);
            }
        }
        return result;
    }

    private static void fillLocaleValues(MainEntityType type, EntityProperty property, List<Map<String, Object>> rows,
            boolean localeValues) {
        Map<Object, OrmLocaleValue> byId = new HashMap<>();
        for (Map<String, Object> row : rows) {
            byId.put(row.get("id"), new OrmLocaleValue());
        }
        String marks = byId.keySet().stream().map(id -> "?").collect(Collectors.joining(","));
        for (Map<String, Object> lang : DB.query("select fid, flocaleid, " + property.getAlias() + " as v from "
                + type.getTable() + "_l where fid in (" + marks + ")", byId.keySet().toArray())) {
            if (lang.get("v") != null) {
                byId.get(lang.get("fid")).put((String) lang.get("flocaleid"), (String) lang.get("v"));
            }
        }
        String currentLang = RequestContext.get().getLang();
        for (Map<String, Object> row : rows) {
            OrmLocaleValue value = byId.get(row.get("id"));
            Object main = row.get(property.getName());
            if (!value.containsKey(currentLang) && main != null) {
                value.put(currentLang, main.toString());
            }
            row.put(property.getName(), localeValues ? value : (main == null && value.isEmpty() ? null : value.getLocaleValue()));
        }
    }

    public static String where(MainEntityType type, QFilter[] filters, List<Object> params) {
        List<String> conditions = new ArrayList<>();
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    conditions.add(filter.toSql(type, params));
                }
            }
        }
        return conditions.isEmpty() ? "" : " where " + String.join(" and ", conditions);
    }

    /** Inserts the object, or updates the values it holds when its id exists. */
    public static void save(DynamicObject object) {
        MainEntityType type = object.getDataEntityType();
        if (object.get("id") == null || object.getLong("id") == 0L) {
            object.set("id", DBServiceHelper.genGlobalLongId());
        }
        Object id = object.get("id");
        boolean exists = !DB.query("select fid from " + type.getTable() + " where fid = ?", id).isEmpty();
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        Map<EntityProperty, ILocaleString> localeValues = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            EntityProperty property = (EntityProperty) p;
            String name = property.getName();
            if (!object.getValues().containsKey(name) || (exists && "id".equals(name))) {
                continue;
            }
            Object value = object.getValues().get(name);
            if (property.isMultiLang() && value != null) {
                ILocaleString localeValue = value instanceof ILocaleString ? (ILocaleString) value : new LocaleString(value.toString());
                localeValues.put(property, localeValue);
                value = localeValue.getLocaleValue();
            }
            columns.add(property.getAlias());
            values.add(value);
        }
        if (exists) {
            values.add(id);
            DB.execute(DBRoute.workflow, "update " + type.getTable() + " set "
                    + columns.stream().map(c -> c + " = ?").collect(Collectors.joining(", ")) + " where fid = ?", values.toArray());
        } else {
            DB.execute(DBRoute.workflow, "insert into " + type.getTable() + " (" + String.join(", ", columns) + ") values ("
                    + columns.stream().map(c -> "?").collect(Collectors.joining(", ")) + ")", values.toArray());
        }
        String currentLang = RequestContext.get().getLang();
        for (Map.Entry<EntityProperty, ILocaleString> entry : localeValues.entrySet()) {
            Map<String, String> texts = new LinkedHashMap<>(entry.getValue());
            texts.putIfAbsent(currentLang, entry.getValue().getLocaleValue());
            for (Map.Entry<String, String> text : texts.entrySet()) {
                DB.execute(DBRoute.workflow, "merge into " + type.getTable() + "_l (fid, flocaleid, " + entry.getKey().getAlias()
                        + ") key (fid, flocaleid) values (?, ?, ?)", id, text.getKey(), text.getValue());
            }
        }
    }

    public static void delete(String entity, QFilter[] filters) {
        MainEntityType type = entityType(entity);
        List<Object> params = new ArrayList<>();
        String where = where(type, filters, params);
        if (type.hasMultiLang()) {
            DB.execute(DBRoute.workflow, "delete from " + type.getTable() + "_l where fid in (select fid from "
                    + type.getTable() + where + ")", params.toArray());
        }
        DB.execute(DBRoute.workflow, "delete from " + type.getTable() + where, params.toArray());
    }
}
