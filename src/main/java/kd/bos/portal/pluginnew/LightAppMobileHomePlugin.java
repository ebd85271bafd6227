/*
 * An empty, deprecated mobile form plugin that adds no behavior.
 */
package kd.bos.portal.pluginnew;

import kd.bos.form.plugin.AbstractMobFormPlugin;

@Deprecated
public class LightAppMobileHomePlugin extends AbstractMobFormPlugin {

}
