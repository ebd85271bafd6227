// Stand-in for the host platform's HTML check: hands on to jsoup, allowing the formatting a rich text
// editor writes (tags of jsoup's relaxed list, with style and class) and nothing that runs script.
package kd.bos.message.util;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class DelTagsUtil {
    private static final Safelist ALLOWED = Safelist.relaxed().addAttributes(":all", "style", "class");

    private DelTagsUtil() {
    }

    public static boolean validHtmlContent(String html) {
        return html == null || Jsoup.isValid(html, ALLOWED);
    }

    /** The text of an HTML fragment, without its tags. */
    public static String getTextFromHtml(String html) {
        return html == null ? null : Jsoup.parse(html).text();
    }
}
