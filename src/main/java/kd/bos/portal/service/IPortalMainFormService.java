package kd.bos.portal.service;

/**
 * 门户主页面表单（ServiceFactory服务）
 */
public interface IPortalMainFormService {

    /**
     * 旧门户主页面表单
     */
    String getOldPortalForm();

    /**
     * 新门户主页面表单
     */
    String getNewPortalForm();
}
