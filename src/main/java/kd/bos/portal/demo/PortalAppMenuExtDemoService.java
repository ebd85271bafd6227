/*
 * Implements the menu-hiding extension with fixed data. Whatever the user or input, it returns the
 * same map from two app ids to one menu id each.
 */
package kd.bos.portal.demo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.portal.service.IPortalAppMenuExtService;

public class PortalAppMenuExtDemoService implements IPortalAppMenuExtService {
	@Override
	public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appAndMenuMap) {
		// A new mutable map is built on every call, and both arguments are ignored.
		Map<String, Set<String>> map = new HashMap<>();
		Set<String> set1 = new HashSet<>();
		set1.add("1715116190663334912");
		map.put("3CB4=UTSOT52", set1);

		Set<String> set2 = new HashSet<>();
		set2.add("1720941393377112064");
		map.put("18XR3MJ0W0ET", set2);

		return map;
	}
}
