// Stand-in for the host platform's knowledge centre (an outside service): it answers from the store's
// "kd_knowledge" rows ({"title", "entityurl", "entitytype", "module", "bizentity", "special": true|false}) of the
// module (and business entity, when one is asked for), as the knowledge centre's JSON.
package kd.bos.sysint.servicehelper;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.sysint.servicehelper.dto.KnowledgeSearchParams;

public class KnowledgeServiceHelper {
    private KnowledgeServiceHelper() {
    }

    private static List<DynamicObject> rows(KnowledgeSearchParams params, boolean special) {
        QFilter f = new QFilter("module", "=", params.getModule());
        if (params.getBizentity() != null && !params.getBizentity().isEmpty()) {
            f.and(new QFilter("bizentity", "=", params.getBizentity()));
        }
        if (special) {
            f.and(new QFilter("special", "=", true));
        }
        return Store.find("kd_knowledge", f);
    }

    /** One page of the articles: {"totalPages", "moreUrl", "content": [{"title", "entityUrl", "entity-type"}]}. */
    public static String knowledgeSearch(KnowledgeSearchParams params) {
        JSONArray content = new JSONArray();
        List<DynamicObject> found = rows(params, false);
        found.stream().limit(params.getPageSize()).forEach(r -> {
            JSONObject item = new JSONObject(true);
            item.put("title", r.getString("title"));
            item.put("entityUrl", r.getString("entityurl"));
            item.put("entity-type", r.getString("entitytype"));
            content.add(item);
        });
        JSONObject result = new JSONObject(true);
        int pages = (found.size() + params.getPageSize() - 1) / params.getPageSize();
        result.put("totalPages", pages);
        result.put("moreUrl", pages > 1 ? "http://localhost:8080/knowledge/search" : "");
        result.put("content", content);
        return result.toJSONString();
    }

    /** The special topics: {"errorCode": 0, "data": {"content": [{"entityUrl"}]}}. */
    public static String getKnowledgeSpecial(KnowledgeSearchParams params) {
        JSONArray content = new JSONArray();
        rows(params, true).forEach(r -> {
            JSONObject item = new JSONObject();
            item.put("entityUrl", r.getString("entityurl"));
            content.add(item);
        });
        JSONObject data = new JSONObject();
        data.put("content", content);
        JSONObject result = new JSONObject(true);
        result.put("errorCode", 0);
        result.put("data", data);
        return result.toJSONString();
    }

    /** The knowledge centre's product of a domain and module. */
    public static class KnowledgeProduct {
        private final String domain;
        private final String module;

        public KnowledgeProduct(String domain, String module) {
            this.domain = domain;
            this.module = module;
        }

        public String getProductId() {
            return domain + "_" + module;
        }

        public String getDomain() {
            return domain;
        }

        public String getModule() {
            return module;
        }
    }
}
