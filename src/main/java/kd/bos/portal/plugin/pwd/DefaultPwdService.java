/*
 * Runs the default-password form for a host form plugin, which passes its lifecycle and event
 * callbacks here. beforeBindData masks both fields and renderData decrypts the stored value into
 * them. changeValue flags a mismatch on the confirm field, and textClick either toggles a mask or
 * starts a save. Every save goes through confirmSave, which checks that the password is filled and
 * matches before it asks a yes/no question; only confirmCallBack, on Yes, encrypts and stores the
 * value for the current account.
 */
package kd.bos.portal.plugin.pwd;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.user.DefaultParameterService;

import org.apache.commons.lang3.StringUtils;

/**
 * 默认密码设置
 * The default password of new users, kept encrypted as the default parameter
 * user_default_password. The form edits it twice (defaultpwd, defaultpwd_confirm), each masked or plain as
 * its eye icons say.
 */
public class DefaultPwdService {

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String PARAM_KEY = "user_default_password";
    private static final String PWD = "defaultpwd";
    private static final String PWD_CONFIRM = "defaultpwd_confirm";
    /**
     * Callback id of the save confirmation; confirmCallBack ignores answers under any other id.
     */
    private static final String SAVE_CONFIRM = "defaultpwd_save";

    private final IFormView view;
    private final IDataModel model;
    private final IPageCache pageCache;
    /**
     * Set by addClickListener and used as the callback owner when OK is clicked.
     */
    private ClickListener listener;

    public DefaultPwdService(IFormView view, IDataModel model, IPageCache pageCache) {
        this.view = view;
        this.model = model;
        this.pageCache = pageCache;
    }

    /** The form's OK button reaches this listener, which also hears the save confirm. */
    public void addClickListener(ClickListener listener) {
        this.listener = listener;
        // Registers the listener on btnok; the btnok case in textClick passes this same listener
        // to confirmSave.
        view.getControl("btnok").addClickListener(listener);
    }

    /** Both fields start masked. */
    public void beforeBindData() {
        // The suffix picks the eye pair: empty for close_eye/open_eye, _confirm for
        // close_eye_confirm/open_eye_confirm.
        mask(PWD, "", true);
        mask(PWD_CONFIRM, "_confirm", true);
    }

    /** Shows the stored default password in both fields. */
    public void renderData() {
        String stored = DefaultParameterService.getDefaultValueByKey(PARAM_KEY);
        if (StringUtils.isNotBlank(stored)) {
            // The parameter is stored encrypted, so it is decoded before display; a blank or
            // missing value leaves both fields untouched.
            String pwd = Encrypters.decode(stored);
            // beginInit/endInit wrap the two setValue calls, so both fields are filled as initial
            // data rather than as edits.
            model.beginInit();
            model.setValue(PWD, pwd);
            model.setValue(PWD_CONFIRM, pwd);
            model.endInit();
        }
    }

    /** The eye icons switch their field between masked and plain; OK asks to save. */
    public void textClick(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        // A click on the closed eye unmasks its field and a click on the open eye masks it again.
        switch (key) {
            case "close_eye":
                mask(PWD, "", false);
                break;
            case "open_eye":
                mask(PWD, "", true);
                break;
            case "close_eye_confirm":
                mask(PWD_CONFIRM, "_confirm", false);
                break;
            case "open_eye_confirm":
                mask(PWD_CONFIRM, "_confirm", true);
                break;
            case "btnok":
                confirmSave(listener);
                break;
            default:
                break;
        }
    }

    /** A successful save operation asks to save too. */
    public void afterDoOperation(AfterDoOperationEventArgs args, AbstractFormPlugin plugin) {
        // Only a successful save counts; a failed save or one with no result shows nothing. Here
        // the plugin itself owns the confirm callback.
        if ("save".equals(args.getOperateKey()) && args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            confirmSave(plugin);
        }
    }

    /** Two different passwords show their tip on the second field. */
    public void changeValue(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changes to any other field leave the tip as it is.
        if (!PWD.equals(name) && !PWD_CONFIRM.equals(name)) {
            return;
        }
        Object pwd = model.getValue(PWD);
        Object confirm = model.getValue(PWD_CONFIRM);
        // A mismatch is flagged only once the confirm field has text. For example, pwd "abc" with
        // an empty confirm clears the tip, while pwd "abc" with confirm "abd" shows the mismatch
        // message.
        boolean differ = pwd != null && confirm != null && StringUtils.isNotEmpty(confirm.toString()) && !pwd.equals(confirm);
        FieldTip tip = new FieldTip();
        tip.setFieldKey(PWD_CONFIRM);
        // An empty tip marked as success clears an earlier mismatch message.
        tip.setTip(differ ? new LocaleString(mismatch()).getLocaleValue() : "");
        tip.setSuccess(!differ);
        view.showFieldTip(tip);
    }

    /** Yes stores the default password, encrypted. */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Both the callback id and a Yes answer are required; No, or the answer to another dialog,
        // stores nothing.
        if (SAVE_CONFIRM.equals(event.getCallBackId()) && event.getResult() == MessageBoxResult.Yes) {
            // Writes for the account of the current request; the encoded value is the one
            // renderData later decodes.
            DefaultParameterService.updateDefaultParamsConfig(AccountUtils.getAccountById(RequestContext.get().getAccountId()), PARAM_KEY,
                    Encrypters.encode(model.getValue(PWD).toString()));
            view.showSuccessNotification(ResManager.loadKDString("默认密码设置成功。", "DefaultPwdService_0", BOS_PORTAL_PLUGIN));
        }
    }

    private void confirmSave(Object plugin) {
        Object pwd = model.getValue(PWD);
        // A null or whitespace-only password stops here with an error, before the match check.
        if (pwd == null || StringUtils.isBlank(pwd.toString())) {
            view.showErrorNotification(ResManager.loadKDString("请输入默认密码。", "DefaultPwdService_1", BOS_PORTAL_PLUGIN));
            return;
        }
        // pwd is non-null here, so a null confirm value also counts as a mismatch.
        if (!pwd.equals(model.getValue(PWD_CONFIRM))) {
            view.showErrorNotification(mismatch());
            return;
        }
        // Nothing is stored yet; the answer is handled in confirmCallBack under SAVE_CONFIRM.
        view.showConfirm(ResManager.loadKDString("修改后，新用户的默认密码将使用新密码，确定修改吗？", "DefaultPwdService_2", BOS_PORTAL_PLUGIN),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(SAVE_CONFIRM, plugin));
    }

    private static String mismatch() {
        return ResManager.loadKDString("两次输入的密码不一致。", "DefaultPwdService_3", BOS_PORTAL_PLUGIN);
    }

    /** A field masked (the closed eye shows) or plain (the open eye shows); the state is kept in the page cache. */
    private void mask(String field, String suffix, boolean masked) {
        // The password flag in the control metadata switches the field between masked and plain
        // input.
        Map<String, Object> metadata = new HashMap<>(1);
        metadata.put("password", masked);
        view.updateControlMetadata(field, metadata);
        // Exactly one eye of the pair is visible: the closed eye while the field is masked, the
        // open eye while it is plain.
        view.setVisible(masked, "close_eye" + suffix);
        view.setVisible(!masked, "open_eye" + suffix);
        // Records the state under defaultpwd_masked or defaultpwd_confirm_masked, as "true" or
        // "false".
        pageCache.put(field + "_masked", String.valueOf(masked));
    }
}
