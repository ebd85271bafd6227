package kd.bos.portal;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 * 系统门户
 */
@SdkModule(name = "kd.bos.portal", desc = "系统门户", includePackages = {"kd.bos.portal"})
public class PortalModule implements Module {
}
