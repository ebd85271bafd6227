/*
 * Marked deprecated and adds nothing to the base form plugin.
 */
package kd.bos.login.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class TenantAuthConfigDetailListPlugin extends AbstractFormPlugin {
}
