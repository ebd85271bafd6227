/*
 * Adds no behaviour beyond AbstractListPlugin's defaults.
 */
package kd.bos.login.plugin;

import kd.bos.list.plugin.AbstractListPlugin;

public class TenantAuthConfigListPlugin extends AbstractListPlugin {
}
