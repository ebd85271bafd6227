/*
 * Mobile form that asks the user to sign one or more pending privacy statements, one page at a
 * time. The statement list is cached on the page and the current 1-based page number is kept in
 * the page cache. Agreeing signs the current statement and moves to the next one; after the last
 * one it closes this form and its parent. Disagreeing asks for confirmation, records the refusal
 * and logs the user out.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.message.util.DelTagsUtil;
import kd.bos.portal.service.bo.PrivacyStatementInfo;
import kd.bos.portal.service.enums.PrivacySignStatus;
import kd.bos.portal.util.LoginConfigUtils;

public class PrivacyStatementMobilePlugin extends PrivacyStatementOpAbstract {
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String DISAGREE_CONFIRM = "disagree_comfirm";
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String HTMLAP = "htmlap";
    private static final String CURRENT_PAGE = "currentPage";

    public PrivacyStatementMobilePlugin() {
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btncancel", "btnok"});
    }

    /**
     * No statements leaves the form blank. With more than one, the pager and the total count are
     * shown. Only the first statement's HTML is checked here; if it fails, the agree button is
     * disabled so nothing can be signed.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<PrivacyStatementInfo> privacystmtDatas = this.getPrivacystmtData();
        if (privacystmtDatas.size() == 0) {
            return;
        }

        if (privacystmtDatas.size() > 1) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"pageflex"});
            Label totallabel = (Label) this.getControl("total");
            totallabel.setText("" + privacystmtDatas.size());
        }

        this.setPrivacyPageCache(privacystmtDatas);
        this.setCurrentPageNum(1);
        PrivacyStatementInfo mapData = privacystmtDatas.get(0);
        String content = mapData.getContent();

        if (!DelTagsUtil.validHtmlContent(content)) {
            this.getView().showErrorNotification(ResManager.loadKDString("非法攻击。", "PrivacyStatementOperationPlugin_6", "bos-portal-plugin", new Object[0]));
            this.getView().setEnable(Boolean.FALSE, new String[]{"btnok"});
            return;
        }

        Html html = (Html) this.getControl("htmlap");
        html.setConent(String.format("<div>%s</div>", content));
    }

    /**
     * Page numbers are 1-based strings in the page cache; a missing value means page 1.
     */
    private int getCurrentPageNum() {
        String currentPageStr = this.getPageCache().get("currentPage");
        int currentPage = 1;
        if (currentPageStr != null) {
            currentPage = Integer.parseInt(currentPageStr);
        }

        return currentPage;
    }

    private void setCurrentPageNum(int currentPage) {
        this.getPageCache().put("currentPage", currentPage + "");
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The cancel case is last, so it needs no break.
        switch (key) {
            case "btnok":
                this.saveUserPrivacy(PrivacySignStatus.AGREE.getType());
                break;
            case "btncancel":
                this.disagreeSign();
        }

    }

    private void disagreeSign() {
        this.getView().showConfirm(ResManager.loadKDString("确认不同意并退出账号？", "PrivacyStatementOperationPlugin_1", "bos-portal-plugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("disagree_comfirm", this));
    }

    /**
     * The refusal is recorded for the current page only, and the user is logged out right after
     * it.
     */
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if ("disagree_comfirm".equals(callBackId) && mbce.getResult().equals(MessageBoxResult.Yes)) {
            this.saveUserPrivacy(PrivacySignStatus.DISAGREE.getType());
            LoginConfigUtils.loginOut(this.getView());
        }

    }

    /**
     * Signs the statement at index currentPage - 1. For example, with 3 statements on page 2, it
     * signs index 1, shows the content of index 2, and stores page 3 in the cache and the index
     * label. On page 3 it signs index 2 and closes. A page beyond the list size signs nothing.
     */
    private void saveUserPrivacy(String isagree) {
        List<PrivacyStatementInfo> privacystmtData = this.getPrivacyDatasFromPageCache();
        if (privacystmtData != null && privacystmtData.size() != 0) {
            int currentPage = this.getCurrentPageNum();
            if (currentPage > privacystmtData.size()) {
                return;
            }

            PrivacyStatementInfo privacyData = privacystmtData.get(currentPage - 1);
            privacyData.setIsagree(isagree);
            this.privacyStatementService.signPrivacyStatement(privacyData);
            if (currentPage == privacystmtData.size()) {
                this.getView().close();
                // The parent view is closed, and then this view sends its pending actions to the
                // parent so the close takes effect there.
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.close();
                    this.getView().sendFormAction(parentView);
                }

            } else {
                PrivacyStatementInfo nextData = privacystmtData.get(currentPage);
                String content = nextData.getContent();
                if (!DelTagsUtil.validHtmlContent(content)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("非法攻击。", "PrivacyStatementOperationPlugin_6", "bos-portal-plugin", new Object[0]));
                    this.getView().setEnable(Boolean.FALSE, new String[]{"btnok"});
                    content = "";
                }

                Html html = (Html) this.getControl("htmlap");
                html.setConent(String.format("<div>%s</div>", content));
                ++currentPage;
                this.setCurrentPageNum(currentPage);
                Label currentIndex = (Label) this.getControl("current_index");
                currentIndex.setText(currentPage + "");
            }
        }
    }
}
