package kd.bos.devportal.plugin;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Checks the donothing operation of the bos_link_setting form on a list of links. A link missing
 * its url is refused with a tip, and the operation is cancelled. Once all links are complete, they
 * are returned and the form closes. A url without http or https only warns, and the form still
 * closes.
 */
class LinkSettingTest {
    /**
     * Two links: the first has a url and a multilingual name, the second has an empty url.
     */
    private static final String LINKS = "linkData=[{\"linkname\":\"帮助\",\"mulilanglinkname\":{\"zh_CN\":\"帮助中心\"},"
            + "\"linkurl\":\"https://help.example.com\"},{\"linkname\":\"社区\",\"linkurl\":\"\"}]";

    @Test
    void incompleteLinkIsRefusedThenCompleteLinksReturn() throws Exception {
        // The empty url of row 1 blocks the return.
        List<String> lines = run("form", "bos_link_setting", "--param", LINKS, "op:donothing");
        has(lines, "[bos_link_setting] tip: 请填写链接名称和链接地址。");
        has(lines, "[bos_link_setting] operation donothing cancelled");
        hasNo(lines, "returns");

        // Filling in row 1's url completes both links. The returned second link gains a
        // multilingual name copied from its linkname 社区.
        lines = run("form", "bos_link_setting", "--param", LINKS, "set:linkurl[1]=https://community.example.com", "op:donothing");
        has(lines, "[bos_link_setting] returns {\"value\":{\"linkData\":[{\"linkname\":\"帮助\",\"mulilanglinkname\":{\"zh_CN\":\"帮助中心\"},"
                + "\"linkurl\":\"https://help.example.com\"},{\"linkname\":\"社区\",\"mulilanglinkname\":{\"zh_CN\":\"社区\"},"
                + "\"linkurl\":\"https://community.example.com\"}]}}");
        has(lines, "[bos_link_setting] closed");
    }

    @Test
    void urlWithoutHttpOnlyWarns() throws Exception {
        // The url lacks a scheme, so the tip appears, yet the form still closes.
        List<String> lines = run("form", "bos_link_setting", "--param", LINKS, "set:linkurl[1]=community.example.com", "op:donothing");
        has(lines, "[bos_link_setting] tip: 请填写包含http或https的完整链接，例：https://www.sample.example");
        has(lines, "[bos_link_setting] closed");
    }
}
