/*
 * Shows a portal card with the count or sum of a bill entity, formats and colours that number, and
 * opens the bound bill list when the card is clicked. refreshCard saves the card configuration as
 * JSON under the page cache key "cardMap", resets the display and asks the client for an async
 * callback named "reFresh_true" or "reFresh_false". clientCallBack reads that flag and runs
 * reFreshCount, which reads "cardMap" back, queries through BillCountCardUtils and renders the
 * result. Clicks and refreshes need "cardMap" to be cached first and return quietly without it. In
 * design mode a click opens the config dialog, whose result comes back through closedCallBack to
 * be saved and re-rendered.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Vector;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountErrorCode;
import kd.bos.portal.model.CountRst;
import kd.bos.portal.model.UnitEnum;
import kd.bos.portal.util.BillCountCardUtils;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.operation.RecordSaveFormServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 单据统计卡片
 */
public class BillStatsPlugin extends GridCardPlugin {

	/**
	 * Passed into BillCountCardUtils so the count helper logs through this class's logger.
	 */
	private static Log logger = LogFactory.getLog(BillStatsPlugin.class);

	/**
	 * Control keys used with getControl and updateControlMetadata; they must match the keys on the
	 * card form.
	 */
	public static final String LBL_TITLE = "title";
	public static final String LBL_NUM = "label_num";
	public static final String LBL_UNIT = "label_unit";
	public static final String LBL_FIELDNAME = "label_fieldname";
	public static final String FLEX_PANEL = "flexpanelap";
	public static final String KEY_REFRESHCOUNT = "refreshcount";
	public static final String LBL_UPDATETIME = "label_updatetime";
	public static final String IMAGE_IMAGEAP = "imageap";
	/**
	 * Loading GIF URL, set on the loading image every time setloadingImage shows it.
	 */
	public static final String IMAGE_URL = "/images/pc/other/xtfw_loading_32_32.gif";
	public static final String IMAGE_IMAGELOADING="loadingimg";

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		super.initialize();
	}

	/**
	 * 监听事件处理
	 * 
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		// Each label and the refresh vector is null-checked so a card layout can leave any of them
		// out; FLEX_PANEL goes through the base class helper.
		super.registerListener(e);
		Label lab_num = (Label) this.getControl(LBL_NUM);
		if (lab_num != null) {
			lab_num.addClickListener(this);
		}

		Label lab_unit = (Label) this.getControl(LBL_UNIT);
		if (lab_unit != null) {
			lab_unit.addClickListener(this);
		}

		Label lab_fieldName = (Label) this.getControl(LBL_FIELDNAME);
		if (lab_fieldName != null) {
			lab_fieldName.addClickListener(this);
		}

		Vector freshControl = (Vector) this.getControl(KEY_REFRESHCOUNT);
		if (freshControl != null) {
			freshControl.addClickListener(this);
		}
		addClickListeners(FLEX_PANEL);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		// A refresh from the grid container shows the loading image and requests a recount that is
		// not forced.
		if ("refreshFromGridContainer".equals(e.getKey())) {
			setloadingImage(Boolean.TRUE);
			sendActionReFresh(Boolean.FALSE);
		}
	}

	/**
	 * 客户端回调
	 * 
	 * @param e
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		super.clientCallBack(e);
		// Callbacks with no name are ignored.
		if (e == null || StringUtils.isEmpty(e.getName())) {
			return;
		}

		// The name is built by sendActionReFresh as "reFresh_" plus the flag, so names[1] is
		// "true" or "false"; any other text parses as false.
		if (e.getName().startsWith("reFresh")) {
			String[] names = e.getName().split("_");
			Boolean isReFresh = Boolean.parseBoolean(names[1]);
			reFreshCount(isReFresh);
		}
	}

	/**
	 * 点击事件处理
	 * 
	 * @param e
	 */
	@Override
	public void click(EventObject e) {
		super.click(e);
		// key starts empty so the equals checks below stay null-free when the source is not a
		// Control.
		String key = "";
		Object source = e.getSource();
		if (source instanceof Control) {
			key = ((Control) source).getKey();
		}
		// 点击当前数字 进入卡片绑定的视图
		if (key.equals(LBL_FIELDNAME) || key.equals(LBL_NUM) || key.equals(FLEX_PANEL) || key.equals(LBL_UNIT)) {
			if (this.isDesignMode()) {
				showConfigForm();
			} else {
				// Nothing can be opened until refreshCard has cached "cardMap".
				String cardStr = this.getPageCache().get("cardMap");
				if (StringUtils.isEmpty(cardStr)) {
					return;
				}
				Map<String, String> cardMap = (Map<String, String>) SerializationUtils.fromJsonString(cardStr,
						Map.class);
				String entityNumber = cardMap.get("entityid");
				String schemaId = cardMap.get("filterschema");
				String appNum = getAppNum(cardMap);
				if (StringUtils.isEmpty(appNum)) {
					getView().showErrorNotification(ResManager.loadKDString("当前卡片的应用ID为空，建议重新配置。",
							"BillStatsPlugin_0", "bos-portal-plugin", new Object[0]));
					return;
				}
				openBillListPage(appNum, entityNumber, schemaId, cardMap);
			}
		}
		// The refresh icon always asks for a forced recount.
		if (key.equals(KEY_REFRESHCOUNT)) {
			sendActionReFresh(Boolean.TRUE);
		}
	}

	/**
	 * Resolves the app number in order: the configured "appnum", then the number looked up from
	 * "appid", then the app id of the current view's show parameter. When "appid" is set, its
	 * lookup result is returned even if empty, with no fallback to the view.
	 */
	private String getAppNum(Map<String, String> cardMap) {
		String appNum = cardMap.get("appnum");
		if (StringUtils.isNotEmpty(appNum)) {
			return appNum;
		}
		String appId = cardMap.get("appid");
		if (StringUtils.isNotEmpty(appId)) {
			appNum = AppMetadataCache.getAppNumberById(appId);
			return appNum;
		}
		// 未配置应用时取当前页面的应用
		appNum = getView().getFormShowParameter().getAppId();
		return appNum;
	}

	/**
	 * 刷新当前显示的数字
	 */
	private void reFreshCount(Boolean isRefresh) {
		// 关闭加载图片
		setloadingImage(Boolean.FALSE);
		// Runs only from clientCallBack, so the count is queried when the client calls back, not
		// in the request that asked for it.
		String cardStr = this.getPageCache().get("cardMap");
		if (StringUtils.isEmpty(cardStr)) {
			return;
		}
		Map<String, String> cardMap = (Map<String, String>) SerializationUtils.fromJsonString(cardStr, Map.class);
		String numColor = cardMap.get("numcolor");
		String dataType = cardMap.get("datatype");
		String unit = cardMap.get("unit");
		String scale = cardMap.get("scale");
		// 获取数目
		BillCountCardUtils billCountCardUtils = new BillCountCardUtils(getView(), this.getPageCache(), this.getModel(),
				this.logger);
		CountRst countRst;
		// An empty or "count" datatype counts records and any other value sums them; isRefresh is
		// passed through unchanged.
		if (StringUtils.isEmpty(dataType) || "count".equals(dataType)) {
			countRst = billCountCardUtils.getBillCountWithCache(cardMap, isRefresh, CardCountType.COUNT);
		} else {
			countRst = billCountCardUtils.getBillCountWithCache(cardMap, isRefresh, CardCountType.SUM);
		}
		String billCount = countRst.getCount();
		String updatetime = countRst.getTimeStamp();
		BigDecimal billCountBigDecimal = null;
		// The result may be text that is not a number. A failed conversion is logged and leaves
		// billCountBigDecimal null, so the unit is hidden and the raw text is shown.
		try {
			billCountBigDecimal = new BigDecimal(billCount);
		} catch (Exception exception) {
			this.logger.info("单据统计返回错误，转换失败，结果：" + billCount);
		}
		boolean isEnd = false;
		// 数目无法转换为数字时隐藏单位
		if (billCountBigDecimal == null) {
			this.getView().setVisible(Boolean.FALSE, LBL_UNIT);
			isEnd = true;
		}
		String errorCode = countRst.getErrorCode();
		// 数目为0或者方案被删除时置灰显示
		if ((billCountBigDecimal != null && BigDecimal.ZERO.compareTo(billCountBigDecimal) == 0)
				|| CountErrorCode.SCHEMEDELETE.name().equals(errorCode)) {
			numColor = "#bbbbbb";
			if (CountErrorCode.SCHEMEDELETE.name().equals(errorCode)) {
				billCount = countRst.getCount();
			} else {
				billCount = "0";
			}
			this.getView().setVisible(Boolean.FALSE, LBL_UNIT);
			isEnd = true;
		}

		// Only non-zero numeric results get here, and only sums ever show a unit.
		if (!isEnd && billCountBigDecimal != null && billCountBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
			// 设置显示unit
			if (StringUtils.isEmpty(dataType) || "count".equals(dataType)) {
				this.getView().setVisible(Boolean.FALSE, LBL_UNIT);
			} else {
				if (StringUtils.isEmpty(unit) || "1".equals(unit)) {
					this.getView().setVisible(Boolean.FALSE, LBL_UNIT);
				} else {
					// The sum is divided by the configured unit, which is also the integer key for
					// UnitEnum.getName. For example, unit "10000" turns 123456 into 12.3456.
					billCountBigDecimal = billCountBigDecimal.divide(new BigDecimal(unit));
					billCount = billCountBigDecimal.toPlainString();
					// 单位设置
					String unitName = UnitEnum.getName(Integer.valueOf(unit));
					this.getView().setVisible(Boolean.TRUE, LBL_UNIT);
					// 设置unit的名称
					Label unitLabel = (Label) this.getControl(LBL_UNIT);
					unitLabel.setText(unitName);
				}
				if (StringUtils.isNotEmpty(scale)) {
					// 说明用户已经设置过小数点位数
					DecimalFormat df = new DecimalFormat(",##" + scale);
					billCount = df.format(billCountBigDecimal);
				}
			}
		}
		// 设置显示个数
		Label numLabel = (Label) this.getControl(LBL_NUM);
		numLabel.setText(billCount);
		// 修改显示个数的样式
		Map<String, Object> prop = new HashMap<>(1);
		prop.put("fc", numColor);
		if (CountErrorCode.SCHEMEDELETE.name().equals(errorCode)) {
			prop.put("fs", "18px");
		} else {
			prop.put("fs", "60px");
		}
		this.getView().updateControlMetadata(LBL_NUM, prop);
		// 查询后，关闭加载图片
		setloadingImage(Boolean.FALSE);

		// 过期时间更新
		this.expireTimeUpdate(updatetime, cardMap);
		// updatetime is parsed as epoch milliseconds and shown as relative time in the "time"
		// label, whose "timeflex" container is made visible.
		String relativeTime = BillCountCardUtils.formateRelativeTime(Long.parseLong(updatetime));
		Label timeLabel = this.getControl("time");
		timeLabel.setText(relativeTime);
		this.getView().setVisible(true, "timeflex");

	}

	/**
	 * 打开卡片绑定的单据列表
	 *
	 * @param appNum
	 * @param entityNumber
	 * @param schemaId
	 * @param cardMap
	 */
	public void openBillListPage(String appNum, String entityNumber, String schemaId,
			Map<String, String> cardMap) {
		AppInfo appInfo;
		try {
			// If the app has no runtime info, an error naming the app number is shown and nothing
			// opens.
			appInfo = AppMetadataCache.getAppInfo(appNum);
		} catch (Exception e) {
			getView()
					.showErrorNotification(String.format(ResManager.loadKDString(
							"%s应用获取不到运行期信息，请检查应用是否启用或可见。", "BillStatsPlugin_1", "bos-portal-plugin",
							new Object[0]), appNum));
			return;
		}
		// Parameter bag handed to OpenPageUtils.openAppForCardCount. It holds the same parameter
		// object that is edited below, so later puts on parameter still reach it.
		Map<String, Object> map = new HashMap<>(16);
		// 读取卡片配置的菜单信息
		String menuId = cardMap.get("menuid");
		JSONObject parameter = new JSONObject();
		// A configured menu supplies the menu name, open type, permission item and its JSON
		// params. filterSchemeId is put afterwards, so it overrides a same-named menu param.
		if (StringUtils.isNotEmpty(menuId)) {
			AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appNum, menuId);
			if (Objects.nonNull(menu)) {
				map.put("menuname", menu.getName());
				map.put("openType", menu.getOpenType());
				map.put("permItem", menu.getPermission());
				if (Objects.nonNull(menu.getParams())) {
					JSONObject menuParamJson = JSONObject.parseObject(menu.getParams());
					parameter.putAll(menuParamJson);
				}
			}
		}

		map.put("view", getView());
		map.put("appname", appInfo.getName().getLocaleValue());
		String formNum = appInfo.getHomeNum();
		map.put("appmainnumber", formNum);
		map.put("formnumber", entityNumber);
		map.put("parametertype", "ListShowParameter");

		parameter.put("filterSchemeId", schemaId);
		map.put("parameter", parameter);

		// 没有配置menuid时，按实体查找菜单
		if (StringUtils.isEmpty(menuId)) {
			menuId = CardUtils.findMenuId(appNum, entityNumber);
			if (StringUtils.isEmpty(menuId)) {
				getView().showTipNotification(ResManager.loadKDString("当前卡片找不到菜单ID的信息，建议重新配置卡片。",
						"BillStatsPlugin_2", "bos-portal-plugin", new Object[0]));
				return;
			}
			// 公共应用跳转实体
			boolean isAllUserApp = appInfo.isAllUserApp();
			if (isAllUserApp) {
				// 公共应用不按组织隔离
				parameter.put("IsolationOrg", "false");
			}
		} else {
			// 按菜单配置决定是否组织隔离
			boolean isolationOrg = CardUtils.getIsolationOrg(appNum, menuId);
			if (!isolationOrg) {
				parameter.put("IsolationOrg", "false");
			}
		}
		// menuId is never empty here, because the lookup branch returns early when it finds
		// nothing.
		OpenPageUtils.openAppForCardCount(appNum, menuId, map, getView());
	}

	/**
	 * Card模式刷新逻辑
	 *
	 * @param e
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Only the config dialog opened by showConfigForm, with action id "Card_Config", is
		// handled. Empty or null return data is ignored, and changes apply only when "edit" is
		// "true".
		if ("Card_Config".equals(e.getActionId())) {
			Map<String, String> retData = (Map<String, String>) e.getReturnData();
			Map<String, String> cardInfo = getAllConfigMap();
			if (retData == null || retData.size() == 0) {
				return;
			}
			if ("true".equals(retData.get("edit"))) {
				// 删除编辑开关
				retData.remove("edit");
				// A blank appnum or menuid from the dialog keeps the card's previous value instead
				// of clearing it.
				if (StringUtils.isEmpty(retData.get("appnum"))) {
					//当前卡片的应用标识 设置空 或者没传过来 保持不变
					String appnum = cardInfo.get("appnum");
					retData.put("appnum", appnum);
				}
				if (StringUtils.isEmpty(retData.get("menuid"))) {
					//当前卡片的菜单标识 设置空 或者没传过来 保持不变
					String menuid = cardInfo.get("menuid");
					retData.put("menuid", menuid);
				}
				// The returned map replaces the whole configuration, is saved first, and is then
				// re-rendered and recounted.
				cardInfo = retData;
				// 保存配置修改
				updateAllConfigMap(cardInfo);
				// 更新视图显示
				refreshCard(cardInfo);
			}
		}
	}

	/**
	 * 更新视图，卡片刷新逻辑
	 *
	 * @param cardMap
	 */
	@Override
	protected void refreshCard(Map<String, String> cardMap) {
		// Resets the number to a grey "--" placeholder, sets both titles, caches the configuration
		// and requests a recount.
		super.refreshCard(cardMap);
		boolean isDesignMode = this.isDesignMode();

		String cardTitleMapEntryStr = cardMap.get("cardtitle");
		String numTitleMapEntryStr = cardMap.get("numtitle");
		// 为了效果，添加loading动画
		setloadingImage(true);

		// 默认不显示当前数值 显示占位符--
		String billCount = "--";
		String numColor = "#bbbbbb";
		// 设置显示个数
		Map<String, Object> prop = new HashMap<>(1);
		prop.put("fc", numColor);
		this.getView().updateControlMetadata(LBL_NUM, prop);
		// Design mode turns off panel clicks on the display.
		if (isDesignMode) {
			// 设计模式下不允许点击
			Map<String, Object> clickable = new HashMap<>(1);
			clickable.put("clickable", false);
			this.getView().updateControlMetadata(FLEX_PANEL, clickable);
		}

		Label titleLabel = this.getControl(LBL_TITLE);
		Label numLabel = this.getControl(LBL_NUM);
		Label nameLabel = this.getControl(LBL_FIELDNAME);

		// When the stored title is not a LocaleString entry, the raw string is shown as the title.
		LocaleString lsCardTitle = CardUtils.getLocaleStrFromMapEntryStr(cardTitleMapEntryStr);
		if (lsCardTitle == null) {
			titleLabel.setText(cardTitleMapEntryStr);
		} else {
			titleLabel.setText(lsCardTitle.getLocaleValue());
		}
		numLabel.setText(billCount);

		LocaleString lsNumTitle = CardUtils.getLocaleStrFromMapEntryStr(numTitleMapEntryStr);
		if (lsNumTitle == null) {
			nameLabel.setText(numTitleMapEntryStr);
		} else {
			nameLabel.setText(lsNumTitle.getLocaleValue());
		}
		// This must be done before the recount request, because reFreshCount and click both read
		// "cardMap" from the page cache.
		this.getPageCache().put("cardMap", SerializationUtils.toJsonString(cardMap));
		// 进行刷新和查询的判断
		setloadingImage(Boolean.TRUE);
		// The "isFreshClick" show parameter, when "true", forces the recount.
		Object isFreshClick = this.getView().getFormShowParameter().getCustomParam("isFreshClick");
		if (isFreshClick == null || !Boolean.parseBoolean(isFreshClick.toString())) {
			// 使用缓存查询
			sendActionReFresh(Boolean.FALSE);
		} else {
			// 刷新缓存
			sendActionReFresh(Boolean.TRUE);
		}
		RecordSaveFormServiceHelper.recordForm(cardMap.get("entityid"));
	}

	/**
	 * 当实体数据更新时，实时刷新数目
	 *
	 * @param updateTime
	 * @param cardMap
	 */
	private void expireTimeUpdate(String updateTime, Map<String, String> cardMap) {
		// Tracking is on unless the tenant property parses as false. An empty or missing value
		// keeps it on, while "false" or any other non-"true" text turns it off.
		String useCache = RecordSaveFormServiceHelper
				.getProptyByTenant("portal.card.use.cache.enable");
		if (StringUtils.isNotEmpty(useCache) && !Boolean.parseBoolean(useCache)) {
			// 未开启缓存时不处理
			return;
		}
		String entityId = cardMap.get("entityid");
		String updateTimeRedisCache = RecordSaveFormServiceHelper.getFormUpdateTimeCache(entityId);
		// Forces a recount when the cached entity update time has already passed and the count is
		// older. For example, count time 1000, update time 2000 and now 3000 trigger a refresh.
		if (StringUtils.isNotEmpty(updateTime) && StringUtils.isNotEmpty(updateTimeRedisCache)) {
			long formOpTime = Long.parseLong(updateTimeRedisCache);
			if (System.currentTimeMillis() >= formOpTime && Long.parseLong(updateTime) < formOpTime) {
				// 更新时间不新于数据更新时间 刷新对应结果
				sendActionReFresh(Boolean.TRUE);
			}
		}
	}

	/**
	 * 打开配置页面 可以对当前的卡片内容进行修改
	 */
	private void showConfigForm() {
		// Opens a modal dialog with the full config JSON, edit "true" and source "billstats". Its
		// close callback "Card_Config" returns to closedCallBack.
		FormShowParameter fsp = new FormShowParameter();
		Map<String, String> allConfigMap = getAllConfigMap();
		String configJson = SerializationUtils.toJsonString(allConfigMap);
		fsp.setCustomParam("configJson", configJson);
		fsp.setCustomParam("edit", "true");
		// 区分单据统计卡片源头
		fsp.setCustomParam("source", "billstats");
		fsp.setFormId("bos_card_billstatsconfig");

		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setShowTitle(true);
		fsp.setCloseCallBack(new CloseCallBack(this, "Card_Config"));
		this.getView().showForm(fsp);
	}

	/**
	 * 配置加载的图片
	 */
	private void setloadingImage(Boolean isVisible) {
		// "vi" shows or hides the loading image, and the number always gets the opposite, so the
		// spinner and the value never show together. The unit is hidden with the spinner shown and
		// otherwise left to updateCard, which shows it only for a divided sum.
		Map<String, Object> prop = new HashMap<>(1);
		// 是否显示
		prop.put("vi", isVisible);
		this.getView().updateControlMetadata(IMAGE_IMAGELOADING, prop);
		if (isVisible) {
			Image icon = (Image) this.getControl(IMAGE_IMAGELOADING);
			icon.setUrl(IMAGE_URL);
		}
		// 设置一下数字可见度
		Map<String, Object> propNum = new HashMap<>(1);
		propNum.put("vi", !isVisible);
		this.getView().updateControlMetadata(LBL_NUM, propNum);
		if (isVisible) {
			Map<String, Object> propUnit = new HashMap<>(1);
			propUnit.put("vi", !isVisible);
			this.getView().updateControlMetadata(LBL_UNIT, propUnit);
		}
	}

	/**
	 * 发送刷新请求
	 */
	private void sendActionReFresh(Boolean isFresh) {
		// Only forced refreshes show the loading image here; other callers show it themselves
		// before calling. The "addClientCallBack" action with duration 0 and async true brings the
		// client back into clientCallBack with the "reFresh_" name.
		if (isFresh) {
			setloadingImage(isFresh);
		}
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> param = new HashMap<>(4);
		param.put("name", "reFresh_" + isFresh.toString());
		param.put("duration", 0);
		param.put("async", true);
		proxy.addAction("addClientCallBack", param);
	}
}
