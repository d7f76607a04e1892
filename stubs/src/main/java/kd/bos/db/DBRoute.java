/*
 * Stand-in for the host platform's database route (kd.bos): names the database a statement runs
 * on. The stand-in has one database (see DB), so every route leads to it.
 */
package kd.bos.db;

public class DBRoute {

    private final String routeKey;

    private DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    @Override
    public String toString() {
        return routeKey;
    }
}
