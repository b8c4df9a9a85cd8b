// Stand-in for the host platform's MainEntityType: an entity, its table and its properties, read from the schema.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType {

    private final String name;
    private final String table;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, EntityProperty> byName = new HashMap<>();

    public MainEntityType(String name, String table) {
        this.name = name;
        this.table = table;
    }

    public String getName() {
        return name;
    }

    public String getTable() {
        return table;
    }

    public String getBizAppNumber() {
        return name == null ? null : name.split("_")[0];
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public EntityProperty getProperty(String name) {
        return byName.get(name.trim().toLowerCase());
    }

    public void addProperty(EntityProperty property) {
        properties.add(property);
        byName.put(property.getName(), property);
    }

    public boolean hasMultiLang() {
        for (IDataEntityProperty property : properties) {
            if (((EntityProperty) property).isMultiLang()) {
                return true;
            }
        }
        return false;
    }
}
