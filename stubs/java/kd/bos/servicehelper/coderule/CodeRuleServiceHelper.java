// Stand-in for the host platform's coding rules: an entity's rule is the store's "bos_coderule" row whose
// "bizobject" is the entity ({"bizobject": "<entity>", "prefix": "<text>", "length": <digits>, "current": <last
// serial>}); a number is the prefix and the next serial, padded to the length, and the rule keeps that serial.
// An entity without a rule gets no number (null).
package kd.bos.servicehelper.coderule;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class CodeRuleServiceHelper {
    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        List<DynamicObject> rules = Store.find("bos_coderule", new QFilter("bizobject", "=", entityNumber));
        if (rules.isEmpty()) {
            return null;
        }
        DynamicObject rule = rules.get(0);
        long serial = rule.getLong("current") + 1;
        rule.set("current", serial);
        Store.save(rule);
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        int length = rule.getInt("length");
        return prefix + (length > 0 ? String.format("%0" + length + "d", serial) : String.valueOf(serial));
    }
}
