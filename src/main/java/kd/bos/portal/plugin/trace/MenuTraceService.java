/*
 * Declares a single call that records a menu access by cloud, app, form and menu ids.
 */
package kd.bos.portal.plugin.trace;

/**
 * 菜单访问轨迹服务（由智能服务提供实现）
 */
public interface MenuTraceService {

    void traceMenu(String cloudId, String appId, String formId, String menuId, boolean isOpen, String param1, String param2);
}
