/*
 * Carries the labels, two page-cache keys and a URL key that describe a form or list page, so they
 * can be passed as one argument. The constructor sets all five fields, and only the URL key can be
 * changed afterwards.
 */
package kd.bos.portal.pluginnew.lightMobile.pojo;

/**
 * 该类封装 表单/列表 页面元素数据,用于参数传递
 */
public class PageFormInfo {

    /**
     * 表单标签
     */
    private String formLabel;
    /**
     * 选择提示信息标签（选择表单/列表）
     */
    private String selectTipLabel;

    private String modifyPageCacheKey;

    private String bindPageCacheKey;



    private String urlKey;

    public PageFormInfo(String formLabel, String selectTipLabel, String modifyPageCacheKey,String bindPageCacheKey,String urlKey){
        this.formLabel = formLabel;
        this.selectTipLabel = selectTipLabel;
        this.modifyPageCacheKey = modifyPageCacheKey;
        this.bindPageCacheKey = bindPageCacheKey;
        this.urlKey = urlKey;
    }

    public String getFormLabel() {
        return formLabel;
    }

    public String getSelectTipLabel() {
        return selectTipLabel;
    }

    public String getModifyPageCacheKey() {
        return modifyPageCacheKey;
    }

    public String getBindPageCacheKey() {
        return bindPageCacheKey;
    }

    public String getUrlKey() {
        return urlKey;
    }

    /**
     * This is the only setter, so a caller can reuse one instance with a different URL key while
     * the labels and cache keys stay fixed.
     */
    public void setUrlKey(String urlKey) {
        this.urlKey = urlKey;
    }

}
