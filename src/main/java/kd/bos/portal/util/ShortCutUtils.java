/*
 * Opens the shortcut-key settings form as a modal dialog over the given view.
 */
package kd.bos.portal.util;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

/**
 * 快捷键
 */
public class ShortCutUtils {

    private static final String SHORTCUT_SETTING_FORM = "bos_shortcut_setting";

    private ShortCutUtils() {
    }

    /**
     * 打开快捷键设置
     */
    public static void showAdvancesetting(IFormView view) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(SHORTCUT_SETTING_FORM);
        // The modal show type keeps the user on the settings form until it is closed.
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(fsp);
    }
}
