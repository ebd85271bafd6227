/*
 * Lets a user pick user-center cards from a grid and hands the choice back to the parent view. On
 * a new form, afterCreateNewData loads card info through UserCenterCardUtil and keeps only the
 * activity, courses and knowledge card types. It adds one grid row per remaining card, holding its
 * id, name and type, and gives each row a photo URL that depends on the type. Clicking btn_ok
 * returns one map per selected row and closes the view. Clicking btn_pre returns a single marker
 * map and closes the view.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.UserCenterCardUtil;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;

public class UserCenterConfigPlugin extends AbstractFormPlugin {
	public static final String ENTRYENTITY = "entryentity";
	public static final String PUBID = "pubid";
	public static final String PUBNAME = "pubname";
	public static final String PUCARDTYPE = "pucardtype";
	public static final String CARD_TYPE = "card_type";
	private static Log logger = LogFactory.getLog(UserCenterConfigPlugin.class);
	public static final String BTN_OK = "btn_ok";
	public static final String BTN_PRE = "btn_pre";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { UserCenterConfigPlugin.BTN_OK, UserCenterConfigPlugin.BTN_PRE });
	}

	@Override
	public void click(final EventObject e) {
		super.click(e);
		final Control ctrl = (Control) e.getSource();
		final String ctrlKey = ctrl.getKey();
		switch (ctrlKey) {
		case UserCenterConfigPlugin.BTN_OK:
			final EntryGrid eg = (EntryGrid) this.getControl(UserCenterConfigPlugin.ENTRYENTITY);
			final int[] selRows = eg.getSelectRows();
			// With no selection the form stays open and only a tip is shown.
			if (selRows == null || selRows.length == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择订阅号。", "UserCenterConfigPlugin_0", "bos-portal-plugin", new Object[0]));
				return;
			}
			
			// The list starts with capacity 1 and grows when more rows are selected.
			List<Map<String,Object>> returnList = new ArrayList<>(1);
			// The variable is declared at switch scope, so the BTN_PRE case below reuses it.
			Map<String,Object> returnMap;
			for (final int idx : selRows) {
				String pubId = (String) this.getModel().getValue(UserCenterConfigPlugin.PUBID, idx);
				String pubName = (String) this.getModel().getValue(UserCenterConfigPlugin.PUBNAME, idx);
				String puCardType = (String) this.getModel().getValue(UserCenterConfigPlugin.PUCARDTYPE, idx);
				returnMap = new HashMap<>();
				returnMap.put("cardType", "bos_card_usercenter");
				returnMap.put("pubid", pubId);
				returnMap.put("pubname", pubName);
				returnMap.put("pucardtype", puCardType);
				
				// The title is kept in a locale-map text form; a pubName of "Courses" gives
				// "[zh_CN=Courses]".
				String cardTitleMapEntryStr = "[zh_CN=" + pubName+ "]";
				returnMap.put("cardtitle", cardTitleMapEntryStr);
				returnList.add(returnMap);
			}
			this.getView().returnDataToParent(returnList);
			this.getView().close();
			
			break;
		case UserCenterConfigPlugin.BTN_PRE:
			returnMap = new HashMap<>();
			// The parent gets a map instead of a list here, so it can tell this back action apart
			// from a card selection by its type and key.
			returnMap.put("event_rtn_addcard","8");
			this.getView().returnDataToParent(returnMap);
			this.getView().close();
			break;
		}
	}

	@Override
	public void afterCreateNewData(final EventObject e) {
		super.afterCreateNewData(e);

		Map<String, Object> userCenterCardInfo=null;
		// Any failure while loading is logged at info level, and the form is left with no rows.
		try {
			 userCenterCardInfo = UserCenterCardUtil.getUserCenterCardInfo();
		} catch (Exception ex) {
			logger.info("获取用户中心卡片出错！", ex);
			return;
		}
		if (userCenterCardInfo == null || userCenterCardInfo.size()==0) {
			return;
		}
		// The "data" entry is cast to a list of card maps without checking.
		List<Map<String,Object>> data = (List<Map<String, Object>>) userCenterCardInfo.get("data");
		
		// getNeededCard filters the same list in place, so data and the list stored in
		// userCenterCardInfo become the same shortened list.
		data = getNeededCard(data);
		if (null==data ||data.size()==0) {
			return;
		}
		// All rows are created first, so grid row i matches list entry i in the loop below.
		this.getModel().batchCreateNewEntryRow(UserCenterConfigPlugin.ENTRYENTITY, data.size());
		IClientViewProxy cvProxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
		String photourl="";
		
		for (int i = 0; i < data.size(); i++) {
			// Reset for each row; after getNeededCard every row matches one of the three types, so
			// each row gets an image.
			photourl = "";
			Map<String,Object> cardInfoMap = data.get(i);
			if ("index_activity".equals(cardInfoMap.get("card_type"))) {
				photourl = RevProxyUtil.addSlash(UrlService.getDomainContextUrl())+"private/rmhd_100_100.png";
			}else if("index_courses".equals(cardInfoMap.get("card_type"))){
				photourl = RevProxyUtil.addSlash(UrlService.getDomainContextUrl())+"private/wdkc_100_100.png";
			}else if("index_knowledge".equals(cardInfoMap.get("card_type"))){
				photourl = RevProxyUtil.addSlash(UrlService.getDomainContextUrl())+"private/sqzs_100_100.png";
			}
			String pubname = (String) cardInfoMap.get("name");
			Integer pubid = (Integer) cardInfoMap.get("id");
			String pubCardType = (String) cardInfoMap.get("card_type");
			
			// The Integer id is stored as text, so 42 becomes "42".
			this.getModel().setValue(UserCenterConfigPlugin.PUBID, pubid+"", i);
			this.getModel().setValue(UserCenterConfigPlugin.PUBNAME, pubname, i);
			this.getModel().setValue(UserCenterConfigPlugin.PUCARDTYPE, pubCardType, i);
			
			Map<String, Object> propertiesMap = new HashMap<>();
			Map<String, Object> pmap = new HashMap<>();
			propertiesMap.put("src", photourl);
			pmap.put("photourl", propertiesMap);
			// The image goes to the client grid control rather than the model, as {photourl: {src:
			// url}} for row i.
			cvProxy.invokeControlMethod(ENTRYENTITY,"setCustomProperties",new Object[]{i,pmap});
		}
	}

	/**
	 * Returns null for a null or empty list; otherwise it removes every card whose card_type is
	 * not one of the three kept types and returns the same list.
	 */
	private List<Map<String, Object>> getNeededCard(List<Map<String, Object>> data) {
		if (null==data || data.size()==0) {
			return null;
		}
		Iterator<Map<String, Object>> iterator = data.iterator();
		while (iterator.hasNext()) {
			Map<String,Object> cardInfoMap = iterator.next();
			if (!"index_activity".equals(cardInfoMap.get("card_type")) 
					&& !"index_courses".equals(cardInfoMap.get("card_type"))
					&& !"index_knowledge".equals(cardInfoMap.get("card_type"))
					) {
				iterator.remove();
			}
		}
		return data;
	}
}
