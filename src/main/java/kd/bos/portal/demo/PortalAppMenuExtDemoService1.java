/*
 * Implements the menu-hiding extension with one fixed entry. It uses the same app id key as
 * `PortalAppMenuExtDemoService` but lists a different menu id, and it ignores both arguments.
 */
package kd.bos.portal.demo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.portal.service.IPortalAppMenuExtService;

public class PortalAppMenuExtDemoService1 implements IPortalAppMenuExtService{
	@Override
	public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Map<String, Set<String>> appAndMenuMap) {
		Map<String, Set<String>> map = new HashMap<>();
		Set<String> set1 = new HashSet<>();
		set1.add("1715114359279212544");
		map.put("3CB4=UTSOT52",set1);
		return map;
	}
}
