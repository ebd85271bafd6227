/*
 * Base plugin of the demo cards in this package. A demo card is a portal card like any other: it
 * reads its config from the parent page cache, shows its title and, in design mode, lets the title
 * be edited, all through GridCardPlugin. Subclasses call super.afterCreateNewData first and then
 * fill their chart or tiles with fixed sample data, so a new card has something to show before any
 * real data source is wired to it.
 */
package kd.bos.card.plugin;

import kd.bos.portal.pluginnew.GridCardPlugin;

/**
 * 演示卡片基础类。
 */
public class DemoCardPlugin extends GridCardPlugin {
}
