package kd.bos.portal.service;

import java.util.List;
import java.util.Map;

/**
 * 门户参数服务
 * What the portal page loads at start for the current user.
 */
public interface IPortalParamService {

    Map<String, Object> getPortalUserInfo();

    List<Map<String, Object>> loadShortcutsBasedata();

    Map<String, Object> getSystemEnvInfo();

    String getSysModeType();
}
