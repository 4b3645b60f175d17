// Stand-in for the platform: names a database.
package kd.bos.db;

public class DBRoute {

    /**
     * Never read here, while the platform uses the route key to pick a database.
     */
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
