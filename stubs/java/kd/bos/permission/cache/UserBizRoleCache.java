// Stand-in for the host platform's cache of business roles: a user's roles are the "perm_busirole" rows whose
// "users" name him; the role he selected is kept in the "bizrole" cache region ("" when none).
package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.standin.MemoryCache;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class UserBizRoleCache {
    private UserBizRoleCache() {
    }

    public static List<Long> getUserBizRoles(Long userId) {
        List<Long> roles = new ArrayList<>();
        Store.find("perm_busirole").forEach(r -> {
            if (r.get("users") instanceof List && ((List<?>) r.get("users")).stream().anyMatch(u -> Values.same(u, userId))) {
                roles.add(r.getLong("id"));
            }
        });
        return roles;
    }

    public static String getSelBizRole(Long userId) {
        String role = MemoryCache.region("bizrole").get(String.valueOf(userId));
        return role == null ? "" : role;
    }

    public static void setSelBizRole(Long userId, String bizRoleId) {
        if (bizRoleId == null) {
            MemoryCache.region("bizrole").remove(String.valueOf(userId));
        } else {
            MemoryCache.region("bizrole").put(String.valueOf(userId), bizRoleId);
        }
    }
}
