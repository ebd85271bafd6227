// Stand-in for the host platform's database routes: the stand-in has one database, so a route picks nothing.
package kd.bos.db;

public class DBRoute {
    public static final DBRoute base = new DBRoute();
    public static final DBRoute basedata = new DBRoute();
    public static final DBRoute meta = new DBRoute();
}
