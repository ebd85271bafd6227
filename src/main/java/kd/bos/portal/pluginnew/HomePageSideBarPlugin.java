/*
 * Drives the portal home page side bar: it decides which side bar items are shown and handles
 * clicks on them by opening forms or sending client actions. afterBindData works out the help,
 * team work and insight flags from cached and account parameters and pushes them to the side bar
 * control. homePageSideBarclick dispatches on the event's controlKey. Most handlers first find the
 * page the user is looking at through getCurrentView, then send that page's id and data to the
 * client through IClientViewProxy. A "system_menu_click" custom event opens a form in a slide
 * panel on the right.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.common.BaseAppParameterServiceHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.ParametersUtils;
import kd.bos.mvc.list.ListView;
import kd.bos.portal.pluginnew.common.BizAppHomeAbstract;
import kd.bos.portal.service.enums.PageHelpMenuEnum;
import kd.bos.portal.util.ModeTypeUtils;
import kd.bos.portal.util.ShortCutUtils;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.util.StringUtils;
import kd.svc.control.HomePageSideBar;
import kd.svc.control.events.HomePageSideBarEvent;
import kd.svc.control.events.HomePageSideBarListener;

public class HomePageSideBarPlugin extends BizAppHomeAbstract implements HomePageSideBarListener {
	/**
	 * Key of the side bar control, used to find it, update its metadata and address the hidden
	 * item action.
	 */
	private static final String HOMEPAGESIDEBARAP = "homepagesidebarap";
    /**
     * Key of an inner tab that an opened view may hold; when it is present, the target page is the
     * one selected in it.
     */
    private static final String SUBMAINTAB = "_submaintab_";
	private static Log logger = LogFactory.getLog(HomePageSideBarPlugin.class);
	/**分享表单id*/
    public final static String SHARE_FORM_ID = "shareFormId";
    /***分享表单数据id*/
    public final static String SHARE_PK_ID = "sharePkId";
    /***分享表单名称*/
    public final static String SHARE_BILL_NAME = "shareBillName";
    /**分享参数*/
    public final static String TO_SHARE_FORM = "toShareForm";
    public final static String USERNAME = "username";
    public final static String PICTUREFIELD = "picturefield";
    public final static String SHOW_TEAM_WORK = "showTeamWork";  
    public final static String PAGE_ID = "pageId";
    /**
     * Key of the inner tab's main page. When it is selected, getCurrentView keeps the outer view
     * and getBillFormId returns an empty string.
     */
    public final static String APPMIANTAB = "appmiantab";
    public final static String BILL_FORM_ID = "billFormId";   
	
	public final static String TITLE = "title";
	public final static String TYPE_NAME = "typeName";
	public final static String SHOW_INSIGHT = "showInsight";
	
	public final static String IS_ENABLE_AI_INSIGHT = "is_enable_ai_insight";
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /**
	 * 默认的系统切换页面
	 */
	public static final String PORTAL_COLUMNS[] = {"yzjportal","tabpageap","gpt_home_page"};
	
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);  
		// getControl may give null when the form has no side bar, so the listener is only added
		// when there is one; without it homePageSideBarclick is never called.
		HomePageSideBar homePageSideBar = this.getControl(HOMEPAGESIDEBARAP);   
		if(homePageSideBar!=null){
			homePageSideBar.addHomePageSideBarListener(this);
		}
    }
	
	@Override
	public void afterBindData(EventObject e) {
		Map<String, Object> map = new HashMap<String, Object>(8);   
		// A missing knowledge_search parameter counts as enabled; otherwise help shows only when
		// the value's string parses as true, e.g. "TRUE" but not "1".
		Object isSearch = BaseAppParameterServiceHelper.getParameterFromCache("knowledge_search");
		if(isSearch == null || Boolean.parseBoolean(isSearch.toString())){
			map.put("showHelp",Boolean.TRUE); 
		}
 		// 判断是否显示协作
		
		Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId()); 
		Map<String, Object> params = ParametersUtils.getCommonParameters(currentCenter);
		// Both flags default to false so the client always gets them, even when the account
		// parameters are null.
		map.put(SHOW_TEAM_WORK, Boolean.FALSE);
		map.put(SHOW_INSIGHT, Boolean.FALSE);
		if(params != null){
			// Only a real Boolean true enables team work; a String "true" would not.
			if(params.get("is_enable_team_work") instanceof Boolean && 
					(Boolean)params.get("is_enable_team_work")){
				map.put(SHOW_TEAM_WORK, Boolean.TRUE);
			}
			boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
			// Insight is on by default: an absent parameter enables it, a present one must be
			// Boolean true, and it is never enabled in an OEM environment.
			if(!oemEnv && (params.get(IS_ENABLE_AI_INSIGHT) == null || 
					(params.get(IS_ENABLE_AI_INSIGHT) instanceof Boolean && 
							(Boolean)params.get(IS_ENABLE_AI_INSIGHT)))){
				map.put(SHOW_INSIGHT, Boolean.TRUE);
			}
		}
		// ssc应用下不显示洞察
		try {
			if (null != this.getView().getFormShowParameter()) {
				if(StringUtils.isNotEmpty(this.getView().getFormShowParameter().getAppId())
						&&"ssc".equals(this.getView().getFormShowParameter().getAppId())){
					map.put(SHOW_INSIGHT, Boolean.FALSE);
				}
			}
		} catch (Exception e1) {
			logger.info("getFormShowParameter",e1);
		}
		
		
		getView().updateControlMetadata(HOMEPAGESIDEBARAP, map);
	}

	/**
	 * After its branch, every key also goes to pageHelpCustomMenuClick, except on the early
	 * returns: a null key, team work while the message center view is shown, and the new guide in
	 * galaxy mode.
	 */
	public void homePageSideBarclick(HomePageSideBarEvent e) {
		Map<String, Object> paramsMap = e.getArgs();  
		if (null != paramsMap) {
			Object controlKey = paramsMap.get("controlKey");
			if (controlKey == null) {
				return;
			}
			if ("pageHelp".equals(controlKey)) {
				getHelpInfo("knowledge");
                getPageHelpCustomMenu(HOMEPAGESIDEBARAP);
                hideOemGuide();
			} else if("pageTeamWork".equals(controlKey)){
				Tab appTab =this.getView().getControl("tabap");
				String currentTab = appTab.getCurrentTab();
				IFormView view = this.getView().getViewNoPlugin(currentTab);
				if (view != null) {
					logger.info("pageTeamWork"+view.getEntityId());
				}else{
					logger.info("pageTeamWorkis null");
				}  
				// With the wf_msg_center view in front, team work is not opened and the custom
				// help menu handling below is skipped too.
				if(view != null && "wf_msg_center".equals(view.getEntityId())){
					return;
				}
				showTeamWork();
			}else if("pageInsight".equals(controlKey)){
				showInsight();
			}else if("clickShare".equals(controlKey)){
				showShareForm();
			}else if ("newGuide".equals(controlKey)) {
				if(ModeTypeUtils.isGalaxyMode()){
					return;
				}
				showGuideForm(
						ResManager.loadKDString("新门户使用指引", "MainPageNewPlugin_2", BOS_PORTAL_PLUGIN, new Object[0]), 
						ResManager.loadKDString("本次改版对整体框架进行了全新设计，为了帮助您更快适应新版本，请跟随我开始本次体验之旅。", "MainPageNewPlugin_3", BOS_PORTAL_PLUGIN, new Object[0]), 
						"/images/pc/other/xsyd_ks_368_96.png", Boolean.TRUE
				);
			}else if("shortcutsSetting".equals(controlKey)){
			    ShortCutUtils.showAdvancesetting(this.getView());
            }else if("helpArticle".equals(controlKey)){
				// 点击了某一条自定义帮助文档
				doCustomHelpClick((String) paramsMap.get("number"));
			}
			// Also reached for keys no branch matched, so custom help menu items are handled here.
			pageHelpCustomMenuClick(controlKey.toString());
        }
    }
	
	/**
	 * 隐藏指引菜单
	 */
	private void hideOemGuide() {
		// Sends a pageHelpCustomMenus action only in OEM environments; it marks the new guide item
		// as hidden right after the help menu has been built.
		boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
		//如果不是OEM，直接返回
		if (!oemEnv){
			return;
		}
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String, Object> map = new HashMap<>();
		map.put("key", HOMEPAGESIDEBARAP);
		Set<String> hiddenItem = new HashSet<>();
		hiddenItem.add(PageHelpMenuEnum.NEWGUIDE.getNumber());
		map.put("hiddenitem", hiddenItem);

		proxy.addAction("pageHelpCustomMenus", map);
	}
	
	/** 显示提示弹窗 */
	private void showGuideForm(String title, String content, String imageUrl, Boolean isStart) {
		// Opens bos_newportal_guide as a modal with no title or close button; the four values go
		// in as custom params.
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_newportal_guide");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setShowTitle(false);
		fsp.setShowClose(false);
		Map<String, Object> customMap = new HashMap<>();
		customMap.put("title", title);
		customMap.put("content", content);
		customMap.put("imageUrl", imageUrl);
		customMap.put("isStart", isStart);
		fsp.setCustomParams(customMap);
		this.getView().showForm(fsp);
	}
    private void showShareForm() {
		// A blank or absent cache entry shows an invalid bill tip and opens nothing; otherwise the
		// parsed JSON map becomes the custom params of bos_share_form as a whole.
		String shareFormStr = this.getPageCache().get(TO_SHARE_FORM);
		if (StringUtils.isBlank(shareFormStr)) {
			this.getView().showTipNotification(ResManager.loadKDString("无效的单据", "BizAppHomePlugin_14", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		Map<String,Object> shareForm = (Map<String,Object>)SerializationUtils.fromJsonString(shareFormStr,Map.class);
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("bos_share_form");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParams(shareForm);
		this.getView().showForm(fsp);
	}

	/**
	 * Collects entityNumber, bizDataId and pageId from the current view; all stay null when there
	 * is none. A KDException while reading the primary key is logged and leaves bizDataId null.
	 */
	private void showInsight() {
		IFormView view=getCurrentView();
		String billFormId = null;
		String bizDataId = null;
		String bizPageId = null;
		if(view!=null) {
			billFormId = getBillFormId(view);
			bizPageId = view.getPageId();
			Object pkId = null;
			try {
				pkId = view.getModel().getDataEntity().getPkValue();
			} catch (KDException e) {
				logger.info("BizAppHomePlugin--showInsight getpkid error");
			}
			if(null != pkId) {
				bizDataId = pkId.toString();
			}
		}
		Map<String,Object> result = new HashMap<>(8);
		result.put("entityNumber", billFormId);
		result.put("bizDataId", bizDataId);
		result.put("pageId", bizPageId);
		
		Map<String,Object> params = new HashMap<>(8);
		// Targets the inner view's page when there is one, otherwise the home page itself.
		params.put("pageId",view == null ? getView().getPageId() : view.getPageId());
		params.put("data",result);
		
		Account currentCenter = AccountUtils.getAccountById(RequestContext.get().getAccountId());
		Map<String, Object> sysParams = ParametersUtils.getCommonParameters(currentCenter);
		// Uses idi_float_layer unless the account parameter ai_insight_form is set; then its
		// string form is used.
		String aiInsightForm = "idi_float_layer";
		if (sysParams != null && sysParams.get("ai_insight_form") != null) {
			aiInsightForm = sysParams.get("ai_insight_form").toString();
		}
		
		params.put("formId", aiInsightForm);
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		proxy.addAction("showInsight",params);
		
	}
	private void getHelpInfo(String title) {
		knowledgeSearch();
	}
	@Override
	protected String getBillFormId(){
		// If the resolved view has no inner tab, the id comes from getBillFormId(view). If its
		// inner tab is on the main page, an empty string is returned. With no view the result is
		// null.
		IFormView view=getCurrentView();
		String billFormId = null;		
		if(view!=null) {
			Tab submaintab = view.getControl(SUBMAINTAB);
			if(submaintab!=null) {
				String currentTab = submaintab.getCurrentTab();
				if(APPMIANTAB.equals(currentTab)) {
					billFormId = "";
				}
				
			}else {
				billFormId = getBillFormId(view);
			}
		}		
		return billFormId;
	}
	
    @Override
	protected void showHotQuestion(Object result,String entityUrl) {
    	IFormView view=getCurrentView();
    	IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String,Object> o = new HashMap<>();
		o.put("pageId",view == null ? getView().getPageId() : view.getPageId());
		o.put("data",result);
		o.put("entityUrl", entityUrl);
		// hideGuide is true in galaxy mode, where the newGuide click is ignored as well.
		o.put("hideGuide", ModeTypeUtils.isGalaxyMode());
		
		proxy.addAction("showHotQuestion",o);
	}

    @Override
    protected IFormView getCurrentView(){
    	// Resolves the view behind the selected outer tab. Example: the outer view's inner tab is
    	// on "appmiantab", so the outer view is returned; on page "p1", getViewNoPlugin("p1") is
    	// returned, which may be null. With no view for the tab, a PORTAL_COLUMNS key gives the
    	// home view itself and any other key gives null.
    	Tab appTab =this.getView().getControl("tabap");
		String currentTab = appTab.getCurrentTab();
		IFormView view = this.getView().getViewNoPlugin(currentTab);
		if(view!=null) {
			Tab submaintab = view.getControl(SUBMAINTAB);
			if(submaintab==null) {
				return view;
			}
			
			String pageId = submaintab.getCurrentTab();
			if(!APPMIANTAB.equals(pageId)) {
				view = view.getViewNoPlugin(pageId);
			}			
		}else {
			for(String portalColumn:PORTAL_COLUMNS){
				if(portalColumn.equals(currentTab)){
					// 门户栏目页签直接使用当前视图
					return this.getView();
				}
			}
		}
		return view;
	}
    
	/**
	 * List views give their bill form id; other views use the billFormId custom param. When either
	 * is null, the show parameter's form id is used, e.g. a card opened without billFormId yields
	 * its own form id.
	 */
	private String getBillFormId(IFormView view) {
		String billFormId = null;
		if (view instanceof ListView) {
			billFormId = ((ListView) view).getBillFormId();
		} else {
			// 卡片界面自增参数
			billFormId = (String) view.getFormShowParameter().getCustomParams().get(BILL_FORM_ID);
		}
		if (billFormId == null) {
			billFormId = view.getFormShowParameter().getFormId();
		}
		return billFormId;
	}
    /**
     * With no current view, the action still goes out with an empty data map.
     */
    private void showTeamWork() {
		IFormView view=getCurrentView();
		Map<String, Object> parseResult = new HashMap<>(8);
		if(view!=null) {
			String billFormId = getBillFormId(view);
			parseResult = getTeamWorkData(view,billFormId);
		}
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		Map<String,Object> params = new HashMap<>();
		params.put("pageId",view == null ? getView().getPageId() : view.getPageId());
		params.put("data",parseResult);
		
	    proxy.addAction("showTeamWork",params);
	}
    /**
     * For list views the passed billFormId is replaced by the list's own and no bill data is
     * added. For other views the primary key (null after a KDException) goes into
     * fillBillInfoData. Both paths then go through fillUserInfo.
     */
    private Map<String, Object> getTeamWorkData(IFormView view, String billFormId) {
		Map<String, Object> parseResult = new HashMap<>(8);
		String bizDataId = null;
		String appId =System.getProperty("YZJAppID");
		StringBuilder authCode = new StringBuilder();
		if (view instanceof ListView) {
			billFormId = ((ListView) view).getBillFormId();
		} else {
			Object pkId = null;
			try {
				pkId = view.getModel().getDataEntity().getPkValue();
			} catch (KDException e) {
				logger.info("BizAppHomePlugin--showTeamWork getpkid error");
			}
			parseResult = fillBillInfoData(pkId, billFormId, parseResult, bizDataId, appId, authCode);
		}
		parseResult = fillUserInfo(billFormId, parseResult, bizDataId);
		return parseResult;
	}
	
	/**
	 * Only the system_menu_click key is handled; other custom events are ignored.
	 */
	public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        if("system_menu_click".equals(key)){
            this.systemMenuClick(e);
        }
    }

     private void systemMenuClick(CustomEventArgs e){
		try{
            String args = e.getEventArgs();
            // The args must be a JSON array of maps, and only the first entry's eventKey is used;
            // parse or cast failures are logged, not thrown.
            List<Map<String,String>> data =(List<Map<String,String>>)SerializationUtils.fromJsonString(args,List.class);
            if(data!=null && data.size()>0){
                String formId = data.get(0).get("eventKey"); 
                showSlideForm(formId);
            }
		}catch(Exception ex){
			logger.info("showSlideForm error",ex);
		}
	 }


	private void showSlideForm(String formId){
		if(StringUtils.isEmpty(formId)){
			this.getView().showTipNotification((ResManager.loadKDString("事件标识为空。",  "HomePageSideBarPlugin_0", "bos-portal-plugin", new Object[0])));
			return;
		}
		// Sends two actions: setSlideBillFormId with the panel settings (right side, 49 px from
		// the top, 28 px from the right, a shadow), then showSlideBill for the same formId.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String,Object> o1 = new HashMap<String,Object>(1);
        // 设置弹出位置
        o1.put("direction", "right");
		//业务表单标识
		o1.put("formId",formId);	
		o1.put("visualStyle","newDesign");
		Map<String,Object> offset = new HashMap<>();
		offset.put("top",49);
		offset.put("right",28);
		o1.put("offsetInAllDC",offset);
		// 设置弹出框阴影
		Map<String,Object> borderRadius = new HashMap<>();
		borderRadius.put("boxShadow","0px 9px 24px 6px rgb(0 0 0 / 10%)");
		o1.put("style",borderRadius);
       
		proxy.addAction("setSlideBillFormId", o1);
		Map<String,Object> o9 = new HashMap<String, Object>(1); 
		o9.put("formId", formId);
		proxy.addAction("showSlideBill", o9);
	}
}
