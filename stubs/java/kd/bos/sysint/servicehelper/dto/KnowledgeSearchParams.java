// Stand-in for the host platform's knowledge search request.
package kd.bos.sysint.servicehelper.dto;

/**
 * Keeps domain, module, business entity, page and page size; other constructor arguments are
 * dropped and location starts null.
 */
public class KnowledgeSearchParams {
    private final String domain;
    private final String module;
    private final String bizentity;
    private final int page;
    private final int pageSize;
    private String location;

    public KnowledgeSearchParams(String type, String domain, String module, String bizentity, String label, String restrictIn,
            String keyword, String authcode, int page, int pageSize, boolean onlyTitle, String searchScope) {
        this.domain = domain;
        this.module = module;
        this.bizentity = bizentity;
        this.page = page;
        this.pageSize = pageSize;
    }

    public String getDomain() {
        return domain;
    }

    public String getModule() {
        return module;
    }

    public String getBizentity() {
        return bizentity;
    }

    public int getPage() {
        return page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
