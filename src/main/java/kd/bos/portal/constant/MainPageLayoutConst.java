/*
 * Gives the entity name `portal_scheme` and its field keys (user, page type, app, form, layout,
 * edit and preset flags, scheme type, multi-org, system scheme) as shared constants.
 */
package kd.bos.portal.constant;

/**
 * 原子标准应用门户动态表单类型常量定义
 */

public interface MainPageLayoutConst extends NormalConst {
	
	String MAIN_ENTITY_TYPE ="portal_scheme";
	
	String PROP_USER ="user";
	
	String PROP_PAGETYPE ="pagetype";
	
	String PROP_BIZAPP ="bizapp";
	
	String PROP_FORMNUM ="formnum";
	
	String PROP_LAYOUT ="layout";
	
	String PROP_ISEDIT ="isedit";
	
	String PROP_ISPRESET ="ispreset";
	
	String PROP_SCHEMETYPE ="schemetype";
	
	String PROP_ISMULTIORG ="ismultiorg";
	
	String PROP_SYSSCHEME="sysscheme";

}
