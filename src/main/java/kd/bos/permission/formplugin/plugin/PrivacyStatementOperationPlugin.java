/*
 * Drives the form where a user reads, signs, refuses, revokes or downloads privacy statements. On
 * new data it loads the statements into the page cache, and then either sets up the buttons for a
 * single statement or fills a list box with one item per statement, where choosing an item opens
 * that statement in its own tab page. The OK, cancel and backout clicks go through confirm dialogs
 * into the privacy statement service. After a signature the statement is dropped from the cache,
 * and the tabs are rebuilt or the form closes. The download controls print every cached statement
 * to PDF.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.print.PrintOperationHelper;
import kd.bos.login.utils.LoginUtils;
import kd.bos.message.util.DelTagsUtil;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.portal.service.bo.PrivacyStatementInfo;
import kd.bos.portal.service.enums.PrivacySignStatus;
import kd.bos.portal.service.impl.PrivacyStatementServiceImpl;
import kd.bos.portal.util.LoginConfigUtils;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.url.UrlService;

/**
 * List box items and child tab pages are keyed by PRIVACY_ID followed by the statement pkid, e.g.
 * "privacyId_42"; several methods strip or split that prefix to get the pkid back.
 */
public class PrivacyStatementOperationPlugin extends PrivacyStatementOpAbstract implements ListboxClickListener {
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_BACKOUT = "btnbkout";
    private static final String BTN_ISEE = "btnisee";
    private static final String VECTORAP_DOWNLOAD = "vectorap_download";
    private static final String LABELAP_DOWNLOAD = "labelap_download";
    private static final String LOCATION = "location";
    private static final String DISAGREE_CONFIRM = "disagree_comfirm";
    private static final String BACKOUT_CONFIRM = "backout_comfirm";
    private static final String BIZ_BACKOUT_CONFIRM = "biz_backout_comfirm";
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    private static final String PRIVACY_ID = "privacyId_";
    private static final String LISTBOXAP = "listboxap";
    private static final String TABPAGEAP = "tabpageap";
    private static final String BUTTONAP_DOWNLOAD = "buttonap_download";
    private static final String HTMLAP = "htmlap";
    private static final String TABAP = "tabap";
    private static final String IS_MAIN = "isMain";
    private static final String SEARCH_PAGE = "searchPage";

    /**
     * One service instance per plugin, used both to sign statements and to cancel them.
     */
    private PrivacyStatementServiceImpl privacyStatementService = new PrivacyStatementServiceImpl();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three download controls are registered so that click routes them to the same
        // download.
        this.addClickListeners(new String[] { BTN_CANCEL, BTN_OK, BTN_BACKOUT, VECTORAP_DOWNLOAD, LABELAP_DOWNLOAD
                , BUTTONAP_DOWNLOAD});
        Listbox listbox = this.getControl(LISTBOXAP);
        // listboxClick only fires when this registration happens, so a form without the list box
        // never reaches it.
        if (listbox != null) {
            listbox.addListboxClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // When the list is empty the form shows no content, no cache is written and the buttons
        // keep their designed state.
        List<PrivacyStatementInfo> privacystmtDatas = this.getPrivacystmtData();
        if (privacystmtDatas.size() == 0) {
            return;
        }
        //设置页面缓存
        this.setPrivacyPageCache(privacystmtDatas);
        //设置按钮是否显示
        if (privacystmtDatas.size() == 1) {
            // Button modes are only tuned for a single statement; with several, the list box
            // drives which statement is acted on.
            this.setButtonVisible(privacystmtDatas.get(0));
        }
        if (privacystmtDatas.size() > 1) {
            Map<String, Object> map = new HashMap<>(1);
            map.put("text", new LocaleString(ResManager.loadKDString("批量下载PDF",
                    "PrivacyStatementOperationPlugin_5", BOS_PORTAL_PLUGIN, new Object[0])));
            // With several statements the download button is relabelled as a batch download, since
            // downloadPrivacy prints every cached statement.
            this.getView().updateControlMetadata(BUTTONAP_DOWNLOAD, map);
            this.getView().setVisible(Boolean.TRUE, new String[]{"listboxflex"});
            this.initListBox(privacystmtDatas);

            Long pkid = privacystmtDatas.get(0).getPkid();
            // Remembers which statement the built-in tab page TABPAGEAP shows, e.g.
            // "privacyId_42"; listboxClick and saveUserPrivacy compare against this entry.
            this.getPageCache().put(TABPAGEAP, PRIVACY_ID + pkid);
        }
        PrivacyStatementInfo privacyData = privacystmtDatas.get(0);
        String content = privacyData.getContent();
        // The first statement's HTML is checked before it is injected into the Html control; on
        // failure nothing is rendered and OK is disabled, so that statement cannot be signed from
        // this page.
        if (!DelTagsUtil.validHtmlContent(content)) {
            this.getView().showErrorNotification(ResManager.loadKDString("非法攻击。",
                    "PrivacyStatementOperationPlugin_6", BOS_PORTAL_PLUGIN, new Object[0]));
            this.getView().setEnable(Boolean.FALSE, BTN_OK);
            return;
        }
        Html html = this.getControl(HTMLAP);
        html.setConent(String.format("<div>%s</div>", content));
    }

    /**
     * Builds one list item per statement, with the prefixed pkid as id and the organisation name
     * as label; closePrivacyTab calls it again with the shortened list.
     */
    private void initListBox(List<PrivacyStatementInfo> privacystmtDatas) {
        Listbox listbox = this.getControl(LISTBOXAP);
        List<ListboxItem> listboxItems = new ArrayList<>(10);
        for (PrivacyStatementInfo privacystmtData : privacystmtDatas) {
            Long pkid = privacystmtData.getPkid();
            String orgName = privacystmtData.getOrgName();
            ListboxItem listboxItem = new ListboxItem(PRIVACY_ID + pkid, orgName);
            listboxItems.add(listboxItem);
        }
        listbox.addItems(listboxItems);
    }

    @Override
    public void listboxClick(ListboxEvent event) {
        String itemId = event.getItemId();
        //选中我的隐私政策
        String listBoxPrivacyId = this.getPageCache().get(TABPAGEAP);
        // Clicking the statement already shown on the built-in tab just switches to that tab
        // instead of opening a child form.
        if (itemId.equals(listBoxPrivacyId)) {
            this.showTab(TABPAGEAP);
            return;
        }
        if (itemId.startsWith(PRIVACY_ID)) {
            this.showPrivacyForm(itemId);
        }
    }

    /**
     * The child page id joins the item id with this view's page id, e.g. "privacyId_42_" plus the
     * current page id, so a second click on the same item finds and reuses the existing child
     * view.
     */
    private void showPrivacyForm(String pageId) {
        String curPageId = this.getView().getPageId();
        String finalPageId = pageId + "_" + curPageId;
        IFormView view = this.getView().getView(finalPageId);
        if (view != null) {
            //激活该远程视图
            view.activate();
            //刷新并显示
            this.getView().sendFormAction(view);
        } else {
            // Stripping the prefix turns "privacyId_42" into "42"; Long.valueOf throws
            // NumberFormatException if the remainder is not numeric.
            String privacyId = pageId.replace(PRIVACY_ID, "");
            PrivacyStatementInfo privacyData = this.getPrivacyByPkId(Long.valueOf(privacyId));
            //不存在,打开新的远程view
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("bos_privacy_content");
            // The child opens as a new tab page inside TABAP, so that tab's key becomes the
            // current tab that saveUserPrivacy later parses.
            fsp.getOpenStyle().setTargetKey(TABAP);
            fsp.getOpenStyle().setShowType(ShowType.NewTabPage);
            fsp.setPageId(finalPageId);
            // If the pkid is not in the cache, the child form still opens, just without a content
            // parameter.
            if (privacyData != null) {
                fsp.setCustomParam("content", privacyData.getContent());
            }
            this.getView().showForm(fsp);
        }
    }

    private void showTab(String key) {
        Tab tab = this.getControl(TABAP);
        tab.activeTab(key);
    }

    /**
     * Returns null for a null id; otherwise returns the first cached statement whose pkid is equal
     * by value (Long.equals), or null when none matches.
     */
    private PrivacyStatementInfo getPrivacyByPkId(Long pkId) {
        if (StringUtils.isBlank(pkId)) {
            return null;
        }
        List<PrivacyStatementInfo> privacystmtDatas = this.getPrivacyDatasFromPageCache();

        Optional<PrivacyStatementInfo> privacyData = privacystmtDatas.stream().filter(privacy -> pkId.equals(privacy.getPkid())).findFirst();
        return privacyData.orElse(null);
    }

    /**
     * First statement in the cache, or null when the cache is empty.
     */
    private PrivacyStatementInfo getFirstPrivacy(){
        List<PrivacyStatementInfo> privacystmtDatas = this.getPrivacyDatasFromPageCache();
        Optional<PrivacyStatementInfo> privacyData = privacystmtDatas.stream().findFirst();
        return privacyData.orElse(null);
    }
    /**
     * 设置按钮是否显示
     *
     * @param privacyInfo
     */
    private void setButtonVisible(PrivacyStatementInfo privacyInfo) {
        if (!ObjectUtils.isEmpty(privacyInfo)) {
            //设置按钮的显示
            String viewprivacy = (String) this.getView().getFormShowParameter().getCustomParam("viewprivacy");
            if ("true".equals(viewprivacy)) {
                /*
                * 主数据页面展示的按钮逻辑：
                * 1、检查该用户是否签过该隐私协议,如果已经签过，则只显示撤销按钮
                * 2、如果没有签，则显示知道了按钮
                * */
                String isagree = (String) this.getView().getFormShowParameter().getCustomParam("isagree");
                getView().setVisible(false, new String[] { BTN_OK,BTN_CANCEL});
                // Any isagree value other than the AGREE type, including null, counts as unsigned
                // and shows the I-see button.
                if(!PrivacySignStatus.AGREE.getType().equals(isagree)){
                    getView().setVisible(true, new String[] {BTN_ISEE});
                } else {
                    getView().setVisible(true, new String[] {BTN_BACKOUT});
                }
                // Cached as "true" or "false"; backoutSign reads it to choose between the business
                // revoke and the revoke that logs the user out.
                getPageCache().put(IS_MAIN, privacyInfo.isMain()+"");
            } else {
                String location = privacyInfo.getLocation();
                this.getPageCache().put(LOCATION, location);
                if (SEARCH_PAGE.equals(location)) {
                    this.getView().setVisible(Boolean.FALSE, BTN_OK, BTN_CANCEL);
                    String userid = privacyInfo.getUserid();
                    // The current user id is turned into a string so that it can be compared with
                    // the statement's string user id.
                    String useridCtx = RequestContext.get().getCurrUserId() + "";
                    if(!useridCtx.equals(userid)){
                        getView().setVisible(false,new String[]{BTN_BACKOUT});
                        getView().setVisible(true,new String[]{BTN_ISEE});
                    }else{
                        getView().setVisible(false,new String[]{BTN_ISEE});
                        getView().setVisible(true,new String[]{BTN_BACKOUT});
                    }
                    //如果未签署，则显示知道了按钮
                    String isagree = privacyInfo.getIsagree();
                    // An unsigned statement overrides the owner check above: even its own user
                    // then sees only the I-see button.
                    if(!PrivacySignStatus.AGREE.getType().equals(isagree)){
                        getView().setVisible(false,new String[]{BTN_BACKOUT});
                        getView().setVisible(true,new String[]{BTN_ISEE});
                    }
                }
            }
            //关闭按钮,不显示
            Map<String, Object> controlMetadata = new HashMap<>(1);
            controlMetadata.put("isShowClose", Boolean.FALSE);
            // The metadata is applied to the root control, which hides the close button of the
            // form itself.
            this.getView().updateControlMetadata(this.getView().getRootControl().getKey(), controlMetadata);
            getView().updateView(HTMLAP);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                this.saveUserPrivacy(PrivacySignStatus.AGREE.getType());
                break;
            case BTN_CANCEL:
                this.disagreeSign();
                break;
            case BTN_BACKOUT:
                this.backoutSign();
                break;
            case VECTORAP_DOWNLOAD:
            case LABELAP_DOWNLOAD:
            case BUTTONAP_DOWNLOAD:
                this.downloadPrivacy();
            default:
                break;
        }
    }

    /**
     * Prints each cached statement as its own print job with a one-element pk list, so several
     * statements yield several downloads; the loop returns at the first statement whose pkid is
     * null.
     */
    private void downloadPrivacy() {
        List<PrivacyStatementInfo> privacyDatas = this.getPrivacyDatasFromPageCache();
        for (PrivacyStatementInfo privacyData : privacyDatas) {
            Long pkid = privacyData.getPkid();
            if (pkid == null) {
                return;
            }
            List<Object> pkList = new ArrayList<>(2);
            pkList.add(pkid);
            this.printPrivacy(pkList);
        }
    }

    /**
     * Builds a PDF print work in the request's language with one task that uses the template
     * looked up by number; only the first attachment detail of the result is used, and an empty
     * result does nothing.
     */
    private void printPrivacy(List<Object> pks) {
        PrintWork printWork = new PrintWork();
        printWork.setPrintLang(RequestContext.get().getLang().name());
        printWork.setExpType("pdf");
        PrintTask printTask = new PrintTask();
        printTask.setPkIds(pks);
        printTask.setTplId(BosPrintServiceHelper.getTplIdByNum("kdprint_privacystatement_prtpl"));
        List<PrintTask> printTasks = new ArrayList<>(2);
        printTasks.add(printTask);
        printWork.setTaskList(printTasks);
        PrtAttach prtAttach = BosPrintServiceHelper.execPrint(printWork);
        List<PrtAttach.AttachDetail> attachDetails = prtAttach.getAttachDetail();
        if (attachDetails == null || attachDetails.isEmpty()) {
            return;
        }
        PrtAttach.AttachDetail attachDetail = attachDetails.get(0);
        String filePath = attachDetail.getFilePath();
        IFormView view = this.getView();
        // Mobile views preview the attachment by its id; other views download it by URL, but only
        // when the attachment has a file path.
        if (view instanceof MobileFormView) {
            PrtTaskResult.Attach attach = new PrtTaskResult.Attach();
            attach.setAttachId(attachDetail.getAttachId());
            List<PrtTaskResult.Attach> attachList = new ArrayList<>(2);
            attachList.add(attach);
            PrintOperationHelper.mobilePreview(view, view,
                    prtAttach.getTaskId(), attachList);
        } else if (filePath != null) {
            String url = LoginUtils.getPathString(UrlService.getDomainContextUrl()) +
                    "api/print/download.do?taskId=%1s&attachId=%2s&downloadAttach=true";
            this.getView().download(String.format(url,
                    prtAttach.getTaskId(), attachDetail.getAttachId()));
        }
    }

    private void backoutSign() {
        //如果是主隐私政策主页面，业务直接调用
        String isMain = this.getPageCache().get(IS_MAIN);

        // IS_MAIN is only cached in viewing mode; any cached value other than "true" shows the
        // business confirm, whose Yes revokes without logging out, while a missing value or "true"
        // shows the warning whose Yes also logs out.
        if(isMain!=null && !"true".equals(isMain)){
            this.getView().showConfirm(ResManager.loadKDString("确认要撤销“隐私政策”吗？", "PrivacyStatementOperationPlugin_4",
                            BOS_PORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(BIZ_BACKOUT_CONFIRM, this));

        } else {
            this.getView().showConfirm(ResManager.loadKDString("撤销“隐私政策”的同意后，将无法使用系统并自动退出，确认要撤销吗？", "PrivacyStatementOperationPlugin_0",
                    BOS_PORTAL_PLUGIN, new Object[0]), MessageBoxOptions.YesNo,
                    new ConfirmCallBackListener(BACKOUT_CONFIRM, this));
        }
    }

    /**
     * 对此隐私政策不同意，目前是退出登录
     */
    private void disagreeSign() {
        this.getView().showConfirm(ResManager.loadKDString("确认不同意并退出账号？",
                "PrivacyStatementOperationPlugin_1", BOS_PORTAL_PLUGIN, new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener(DISAGREE_CONFIRM, this));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        //选择确认,再执行以下代码
        if (!mbce.getResult().equals(MessageBoxResult.Yes)) {
            return;
        }

        String callBackId = mbce.getCallBackId();
        if (DISAGREE_CONFIRM.equals(callBackId)) {
            //更新为不同意
            this.saveUserPrivacy(PrivacySignStatus.DISAGREE.getType());
            LoginConfigUtils.loginOut(this.getView());
        } else if (BACKOUT_CONFIRM.equals(callBackId) || BIZ_BACKOUT_CONFIRM.equals(callBackId)) {
            //更新为已撤销
            PrivacyStatementInfo privacyData = this.getFirstPrivacy();
            String privacyId = privacyData.getPkid() + "";
            privacyStatementService.cancelPrivacyStatement(privacyId, PrivacySignStatus.BACKOUT.getType());
            // Only the main revoke, BACKOUT_CONFIRM, logs the user out; the business revoke keeps
            // the session.
            if(BACKOUT_CONFIRM.equals(callBackId)){
                LoginConfigUtils.loginOut(this.getView());
            }
        }
    }

    /**
     * Chooses the statement from the current tab. The built-in tab uses the id cached in
     * TABPAGEAP, or the first statement when no id is cached (single-statement case). A child tab
     * key is split on "_", so "privacyId_42_..." gives "42" at index 1. The status is then set on
     * the cached object and sent to the service.
     */
    private void saveUserPrivacy(String isagree) {
        Tab tab = this.getControl(TABAP);
        String currentTab = tab.getCurrentTab();
        PrivacyStatementInfo privacyData = null;
        if (TABPAGEAP.equals(currentTab)) {
            String listBoxPrivacyId = this.getPageCache().get(TABPAGEAP);
            if (listBoxPrivacyId == null) {
                //获取第一条数据
                privacyData = this.getFirstPrivacy();
            } else {
                //从原生列表中获取
                String privacyId = listBoxPrivacyId.replace(PRIVACY_ID, "");
                privacyData = this.getPrivacyByPkId(Long.valueOf(privacyId));
            }
        } else if (currentTab.startsWith(PRIVACY_ID)) {
            String[] tabParam = currentTab.split("_");
            privacyData = this.getPrivacyByPkId(Long.valueOf(tabParam[1]));
        }
        // When no statement matches, nothing is signed and the tabs stay as they are.
        if (privacyData == null) {
            return;
        }
        Long signPkid = privacyData.getPkid();
        privacyData.setIsagree(isagree);
        privacyStatementService.signPrivacyStatement(privacyData);
        //签订成功后,控制冗余页面
        this.closePrivacyTab(currentTab, signPkid);
    }

    /**
     * 控制页面的节点
     *
     * @param currentTab
     * @param signPkid
     */
    private void closePrivacyTab(String currentTab, Long signPkid) {
        List<PrivacyStatementInfo> privacystmtDatas = this.getPrivacyDatasFromPageCache();
        if (privacystmtDatas.isEmpty()) {
            return;
        }
        //只剩下一条，直接关闭标签页
        int privacySize = privacystmtDatas.size();
        privacystmtDatas = privacystmtDatas.stream().filter(privacystmtData -> !signPkid.equals(privacystmtData.getPkid())).collect(Collectors.toList());
        this.setPrivacyPageCache(privacystmtDatas);
        IFormView showTipsView = null;
        if (privacySize == 1) {
            this.getView().close();
            // This view has just been closed, so the notification is shown on the parent instead.
            showTipsView = this.getView().getParentView();
        } else if (!privacystmtDatas.isEmpty()) {
            if (TABPAGEAP.equals(currentTab)) {
                getView().setVisible(false, TABPAGEAP);
            } else if (currentTab.startsWith(PRIVACY_ID)) {
                // The child view is looked up by the tab key, the same page id that
                // showPrivacyForm assigned when it opened it.
                IFormView view = this.getView().getView(currentTab);
                view.close();
                this.getView().sendFormAction(view);
            }
            this.initListBox(privacystmtDatas);
            Long pkid = privacystmtDatas.get(0).getPkid();
            String pageId = PRIVACY_ID + pkid;
            this.showPrivacyForm(pageId);
            Listbox listbox = this.getControl(LISTBOXAP);
            listbox.activeItem(pageId);
            showTipsView = this.getView();
        }
        if (showTipsView != null) {
            showTipsView.showSuccessNotification(ResManager.loadKDString("签署成功。",
                    "PrivacyStatementOperationPlugin_7", BOS_PORTAL_PLUGIN, new Object[0]));
            // sendFormAction pushes the pending notification to that view's client.
            this.getView().sendFormAction(showTipsView);
        }
    }
}
