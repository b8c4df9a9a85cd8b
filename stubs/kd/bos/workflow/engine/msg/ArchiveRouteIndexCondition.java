// Stand-in for the host platform's ArchiveRouteIndexCondition: the key and value an archive route is looked up by.
package kd.bos.workflow.engine.msg;

public class ArchiveRouteIndexCondition {

    private final String key;
    private final String value;

    public ArchiveRouteIndexCondition(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
