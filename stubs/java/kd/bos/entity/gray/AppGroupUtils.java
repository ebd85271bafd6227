// Stand-in for the host platform's gray-release app groups: the stand-in has no gray release, so a user is in
// no group.
package kd.bos.entity.gray;

import java.util.ArrayList;
import java.util.List;

public class AppGroupUtils {
    private AppGroupUtils() {
    }

    public static List<String> getAppGroups(Long userId) {
        return new ArrayList<>();
    }
}
