// Stand-in for the host platform's transactions: a required transaction joins the open one.
package kd.bos.db.tx;

public class TX {
    private static int depth;

    private TX() {
    }

    public static TXHandle required(String name) {
        return new TXHandle(depth++ == 0);
    }

    static void closed(TXHandle handle) {
        depth--;
    }

    public static TXHandle required() {
        return required(null);
    }

    public static TXHandle beginRequired() {
        return required(null);
    }
}
