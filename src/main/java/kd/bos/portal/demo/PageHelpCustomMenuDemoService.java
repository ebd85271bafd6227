/*
 * Implements the page-help custom menu extension with one fixed menu item, "意见反馈", which opens
 * the feedback form as a modal. It hides no built-in item and ignores clicks on keys it does not
 * own.
 */
package kd.bos.portal.demo;

import java.util.Collections;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.portal.service.IPageHelpCustomMenuService;
import kd.bos.portal.service.bo.PageHelpCustomMenu;

public class PageHelpCustomMenuDemoService implements IPageHelpCustomMenuService {

    private static final String FEEDBACK = "demo_feedback";

    @Override
    public List<PageHelpCustomMenu> getPageHelpCustomMenus() {
        return Collections.singletonList(new PageHelpCustomMenu(FEEDBACK, "意见反馈"));
    }

    @Override
    public void click(String key, IFormView view) {
        if (!FEEDBACK.equals(key)) {
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_portal_feedback");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(fsp);
    }
}
