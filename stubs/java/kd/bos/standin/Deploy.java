// The host stand-in's deploy service: runs a script's statements on the H2 database and remembers, for this
// run, which script of which app it ran; a script run before is not run again and its check says so. A
// failing statement stops the script: the answer fails with the database's message.
package kd.bos.standin;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.service.upgrade.DeployService;

public class Deploy implements DeployService {
    @Override
    public Map<String, Object> deploySql(Map<String, Object> params, List<String> sqlList) {
        String script = params.get("appname") + "/" + params.get("ksqlname");
        Map<String, Object> deployed = Store.settings("deployed");
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("errorinfo", "");
        result.put("checkinfo", deployed.containsKey(script) ? params.get("ksqlname") + "已被执行过" : "");
        if (deployed.containsKey(script)) {
            Out.print("deploy " + script + ": run before");
            return result;
        }
        try (Statement st = Sql.connection().createStatement()) {
            for (String sql : sqlList) {
                st.execute(sql);
            }
        } catch (SQLException e) {
            result.put("success", false);
            result.put("errorinfo", e.getMessage());
            Out.print("deploy " + script + " failed: " + e.getMessage());
            return result;
        }
        deployed.put(script, params.get("version"));
        Out.print("deploy " + script + " version " + params.get("version") + ": " + sqlList.size() + " statements");
        return result;
    }
}
