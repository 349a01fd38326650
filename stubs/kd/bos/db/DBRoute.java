// Stand-in for the host platform: the database route (all routes share one H2 database here).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute("sys");
    public static final DBRoute basedata = new DBRoute("sys");
    public static final DBRoute permission = new DBRoute("sys");
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
