/*
 * Holds constants for the online-user charts. The hour labels are built once in a static block and
 * wrapped read-only, so callers cannot change them.
 */
package kd.bos.smc.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 在线用户常量
 */
public final class OnlineUserConts {

    /** The 24 hour labels of a day's chart: 0:00 to 23:00. */
    public static final List<String> X_NUMBER;

    static {
        List<String> hours = new ArrayList<>(24);
        for (int i = 0; i < 24; i++) {
            hours.add(i + ":00");
        }
        X_NUMBER = Collections.unmodifiableList(hours);
    }

    private OnlineUserConts() {
    }
}
