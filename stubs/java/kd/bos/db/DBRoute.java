// Stand-in for the host platform's database route: the stand-in has one database, so a route picks nothing.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();
}
