// Stand-in for the host platform's mobile form plug-in base: a form plug-in of a mobile form.
package kd.bos.form.plugin;

public class AbstractMobFormPlugin extends AbstractFormPlugin {
}
