// Stand-in for the host platform's EntityMetadataCache: entities come from the schema itself (each table names its
// entity in its comment; a property is a column without its leading f, multi-language when the <table>_l table has
// the column), and the entities of forms from the host's form table.
package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.db.DB;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = CACHE.get(name);
        if (type == null) {
            type = load(name);
            if (type != null) {
                CACHE.put(name, type);
            }
        }
        return type;
    }

    private static MainEntityType load(String name) {
        List<Map<String, Object>> tables = DB.query("select table_name from information_schema.tables"
                + " where table_schema = 'PUBLIC' and remarks = ?", name);
        if (tables.isEmpty()) {
            List<Map<String, Object>> forms = DB.query("select fbill from t_meta_form where fentityid = ?", name);
            if (forms.isEmpty()) {
                return null;
            }
            return "1".equals(forms.get(0).get("fbill")) ? new BillEntityType(name) : new MainEntityType(name, null);
        }
        String table = (String) tables.get(0).get("table_name");
        Set<Object> langColumns = columns(table + "_L").stream().map(c -> c.get("column_name")).collect(Collectors.toSet());
        MainEntityType type = new MainEntityType(name, table.toLowerCase());
        for (Map<String, Object> column : columns(table)) {
            String columnName = ((String) column.get("column_name")).toLowerCase();
            String sqlType = (String) column.get("data_type");
            boolean flag = "CHARACTER".equals(sqlType) && Long.valueOf(1).equals(((Number) column.get("character_maximum_length")).longValue());
            type.addProperty(new EntityProperty(columnName.substring(1), columnName, sqlType, flag,
                    !"fid".equals(columnName) && langColumns.contains(column.get("column_name"))));
        }
        return type;
    }

    private static List<Map<String, Object>> columns(String table) {
        return DB.query("select column_name, data_type, character_maximum_length from information_schema.columns"
                + " where table_schema = 'PUBLIC' and table_name = ? order by ordinal_position", table);
    }
}
