/*
 * Opens help pages 601 and 602 of custom-help.json as user 2 and checks the per-language content,
 * the rules that tie the link type to the fields, and the publish and withdraw operations.
 */
package kd.bos.portal.plugin.custom;

import static kd.bos.standin.Runs.has;
import static kd.bos.standin.Runs.hasNo;
import static kd.bos.standin.Runs.run;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CustomHelpTest {
    private static final String HELP = "[custom_help_page_list] ";

    /** Help page 601 (rich text, zh_CN and en_US content, withdrawn) or 602 (a URL, published) of examples/custom-help.json. */
    static List<String> page(String pk, String... steps) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("form", "custom_help_page_list", "--data", "examples/custom-help.json", "--user", "2", "--pk", pk));
        args.addAll(Arrays.asList(steps));
        return run(args.toArray(new String[0]));
    }

    @Test
    void eachLanguageKeepsItsTextAndSaveStoresThemOnceEveryTitleIsThere() throws Exception {
        // Saving with only the zh_CN title is cancelled with a tip for the English title. The
        // second save has both titles and writes one content row per language.
        List<String> lines = page("601", "set:inte_syslang=en_US", "event:richtexteditorap/setText=<p>Choose the voucher type first.</p>",
                "set:mulititle={\"zh_CN\":\"凭证录入指南\"}", "op:save", "set:mulititle={\"zh_CN\":\"凭证录入指南\",\"en_US\":\"Voucher guide\"}", "op:save");
        has(lines, HELP + "inte_syslang items: zh_CN 简体中文, en_US English");
        has(lines, HELP + "richtexteditorap text: <p>先选择凭证字，再录入分录。</p>");
        has(lines, HELP + "richtexteditorap text: <p>Pick the voucher type, then enter the lines.</p>");
        has(lines, HELP + "tip: 请填写English的“标题”。");
        has(lines, HELP + "operation save cancelled");
        // The en_US row gets id 100000 and the zh_CN row gets 100001.
        has(lines, "insert custom_help_content_lang 100000 {\"custom_help_id\":601,\"localeid\":\"en_US\",\"content_tag\":\"<p>Choose the voucher type first.</p>\",\"id\":100000}");
        has(lines, "insert custom_help_content_lang 100001 {\"custom_help_id\":601,\"localeid\":\"zh_CN\",\"content_tag\":\"<p>先选择凭证字，再录入分录。</p>\",\"id\":100001}");
    }

    @Test
    void aRefreshWritesNoContentRows() throws Exception {
        // Editing the en_US text, switching back to zh_CN and refreshing writes no content rows.
        List<String> lines = page("601", "set:inte_syslang=en_US", "event:richtexteditorap/setText=<p>Draft.</p>", "set:inte_syslang=zh_CN", "op:refresh");
        has(lines, HELP + "operation refresh done");
        hasNo(lines, "custom_help_content_lang");
    }

    @Test
    void theLinkTypeShowsTheEditorOrTheUrlAndAppAndObjectStayInStep() throws Exception {
        // Page 602 is published, so its fields are disabled. Link type 0 shows richtextflex.
        // Setting busobject ar_bill and then application app_gl leaves busobject null and
        // application app_gl.
        List<String> lines = page("602", "set:linktype=0", "set:busobject=ar_bill", "set:application=app_gl");
        has(lines, HELP + "disabled: mulititle, application, busobject, helptype, label, weight, linktype, urllink, richtexteditorap, urllink_l");
        has(lines, HELP + "shown: urllink_l");
        has(lines, HELP + "shown: richtextflex");
        String model = lines.stream().filter(l -> l.startsWith(HELP + "model ")).findFirst().orElseThrow();
        assertTrue(model.contains("\"urllink_l\":{\"zh_CN\":\"https://help.example.com/close\"}") && model.contains("\"busobject\":null")
                && model.contains("\"application\":{\"id\":\"app_gl\""), model);

        // Setting only busobject ar_bill sets application to app_ar.
        lines = page("602", "set:busobject=ar_bill");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(HELP + "model ") && l.contains("\"application\":{\"id\":\"app_ar\"")), String.join("\n", lines));

        // On page 601, setting application app_gl leaves busobject gl_voucher in the model.
        lines = page("601", "set:application=app_gl");
        assertTrue(lines.stream().anyMatch(l -> l.startsWith(HELP + "model ") && l.contains("\"busobject\":{\"id\":\"gl_voucher\"")), String.join("\n", lines));
    }

    @Test
    void publishingAndWithdrawingChangeTheStatusOnce() throws Exception {
        // The first publish succeeds and disables the fields. The second only gives the tip, and
        // no status C is written.
        List<String> lines = page("601", "op:donothingup", "op:donothingup");
        has(lines, HELP + "success: 启用成功。");
        has(lines, HELP + "disabled: mulititle, application, busobject, helptype, label, weight, linktype, urllink, richtexteditorap, urllink_l");
        has(lines, HELP + "tip: 数据已启用，无需重复启用。");
        hasNo(lines, "\"onstatus\":\"C\"}");

        // Withdrawing 602 enables the fields and writes status C in the update.
        lines = page("602", "op:donothingdown");
        has(lines, HELP + "success: 禁用成功。");
        has(lines, HELP + "enabled: mulititle, application, busobject, helptype, label, weight, linktype, urllink, richtexteditorap, urllink_l");
        has(lines, "update custom_help_page_list 602 {\"id\":602,\"number\":\"HP602\",\"mulititle\":{\"zh_CN\":\"结账常见问题\"},\"helptype\":\"1\",\"linktype\":\"1\","
                + "\"onstatus\":\"C\",\"application\":{\"id\":\"app_gl\"},\"urllink\":\"https://help.example.com/close\"}");
    }
}
