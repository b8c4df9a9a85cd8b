// Stand-in for the host platform's DBRoute: the name of a database route (all routes share the one H2 database).
package kd.bos.db;

public class DBRoute {

    public static DBRoute workflow = new DBRoute("workflow");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public String getRouteKey() {
        return routeKey;
    }
}
