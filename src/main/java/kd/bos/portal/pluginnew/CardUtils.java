/*
 * Shared helpers for portal card grid pages: the main page, an application home page, or a form
 * with a custom grid layout. Static methods classify the current view into a page type. They then
 * build QFilter lists from that type, the current user and the license mode value to find the
 * user's own, global, shared or default scheme. Layout JSON from the grid container lists cards by
 * id and position, which getLayoutForNewCard and getCardIdsFromLayout read. Instances built with a
 * view, page cache and data model save a scheme and its card configs in one transaction. On save,
 * multi-language titles are flattened into "[lang=value,...]" strings, which the load path
 * rebuilds.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.license.api.ILicenseService;
import kd.bos.log.api.OpLogAppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.AdminType;
import kd.bos.portal.constant.SchemeType;
import kd.bos.portal.constant.scheme.GroupSchemeRel;
import kd.bos.portal.constant.scheme.OrgSchemeRel;
import kd.bos.portal.constant.scheme.RoleSchemeRel;
import kd.bos.portal.constant.scheme.SchemeRel;
import kd.bos.portal.constant.scheme.UserSchemeRel;
import kd.bos.portal.constant.scheme.UserTypeSchemeRel;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountRst;
import kd.bos.portal.plugin.ICardCustomFilter;
import kd.bos.portal.service.enums.PortalSchemePageType;
import kd.bos.portal.util.BillCountCardUtils;
import kd.bos.portal.util.PortalLogUtils;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.servicehelper.portal.PortalMainFormServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 卡片工具类，供各个卡片Form表单引用
 * <p>
 * 包含一些卡片公共处理方法
 */
public class CardUtils {

    /**
     * 卡片caption修改对字段名
     */
    public static final String CARD_NAME = "groupname";
    /**
     * 添加卡片的回调标识
     */
    public static final String EVENT_RTN_ADDCARD = "event_rtn_addcard";

    /**
     * 配置项的编码值，快捷面板
     */
    public static final String CARDINDEX_QUICKLAUNCH = "1";
    /**
     * 配置项的编码值，单据统计卡片
     */
    public static final String CARDINDEX_BILLSTATSCONFIG = "2";
    /**
     * 配置项的编码值，单据情况卡片
     */
    public static final String CARDINDEX_BILLSTATS_LIST = "3";
    /**
     * 配置项的编码值，云之家订阅卡片
     */
    public static final String CARDINDEX_YZJ_SUBSCRIBE_CONFIG = "4";
    /**
     * 配置项的编码值，消息卡片
     */
    public static final String CARDINDEX_MSGCENTER = "5";
    /**
     * 配置项的编码值，轻分析卡片
     */
    public static final String CARDINDEX_QING_CONFIG = "6";
    /**
     * 配置项的编码值，自定义卡片
     */
    public static final String CARDINDEX_CUSTOM_CONFIG = "7";

    /**
     * 配置项的编码值，用户中心卡片
     */
    public static final String CARDINDEX_USERCENTER_CONFIG = "8";

    /**
     * 主页布局对应的页面类型值
     */
    public static final String PAGETYPE_MAINPAGE = PortalSchemePageType.MAIN.getType();
    /**
     * 应用首页对应的页面类型值
     */
    public static final String PAGETYPE_APP = PortalSchemePageType.APP.getType();
    /**
     * 自定义主页对应的页面类型值
     */
    public static final String PAGETYPE_CUSTOM_MAINPAGE = "main_";
    /**
     * 单据自定义栅格布局对应的页面类型值
     */
    public static final String PAGETYPE_CUSTOM = PortalSchemePageType.CUSTOM.getType();
    /**
     * 卡片要保存的属性名
     */
    public static final String CONFIG = "config";

    /**
     * 方案字段前缀
     */
    public static final String SCHEME = "scheme.";
    public static final String SCHEME1 = "scheme";

    /**
     * 栅格布局方案用户分组关系id
     */
    public static final String PROTAL_SCHEME_GROUP_REL = "protal_scheme_group_rel";

    /**
     * 降序排序
     */
    public static final String ID_DESC = "id desc";

    /**
     * 中文语大陆
     */
    public static final String ZH_CN = "zh_CN";
    /**
     * 美式英语
     */
    public static final String EN_US = "en_US";

    /**
     * Key of a statistics item's title inside a card config map, and also the name of the entry
     * row field that addNumTitleToEntryEntity fills from it.
     */
    public static final String NUMTITLE = "numtitle";

    public static final String CARD_UTILS_3 = "CardUtils_3";

    /**
     * Resource project name passed to ResManager.loadKDString and MultiLangEnumBridge together
     * with the message keys used in this class.
     */
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    /**
     * 卡片上使用的传入的schema的匹配标识
     */
    public static final String FILTERSCHEMA = "filterschema";
    /**
     * 卡片上使用的传入的单据实体的匹配标识
     */
    public static final String ENTITYID = "entityid";

    public static final String FORM_SERVICE = "FormService";

    /**
     * 保存当前已选方案id,主页打开时读取
     */
    public static final String PGCACHE_CURRENT_SCHEME = "pgCache_currentScheme";

    /**
     * 保存当前已选方案类型,主页打开时读取
     */
    public static final String PGCACHE_CURRENT_SCHEME_TYPE = "pgCache_currentSchemeType";

    /**
     * 保存主页布局的网格结构
     */
    public static final String PGCACHE_GRID_LAYOUT = "pgCache_grid_layout";

    /**
     * 保存被隐藏的卡片id
     */
    public static final String PGCACHE_HIDECARDIDS = "pgCache_hideCardIds";

    /**
     * 保存权限过滤后的卡片信息
     */
    public static final String PGCACHE_PERMFILTERCARDINFO = "pgCache_permFilterCardInfo";

    /**
     * Prefix that marks a config value as a placeholder for a field of the card config record;
     * "f:customname" is written on save and replaced by the customname value on load.
     */
    public static final String PREFIX_FIELD = "f:";

    /**
     * 保存可以展示的菜单信息列表
     */
    public static final String SHOWABLE_MENULIST = "childMenuList";

    /**
     * Default grid container key, used by showCardInGridContainer when the caller passes none.
     */
    public static final String CTRL_GRIDCONTAINER = "gridcontainerap";

    public static final String CARD_TITLE = "cardtitle";
    
    /**
     * Shared logger for the static helpers; getBillCountRst also hands it to BillCountCardUtils.
     */
    private static Log log = LogFactory.getLog(CardUtils.class);

    /**
     * Leaves the view, page cache and data model null, so the instance count methods return null
     * and the save methods have nothing to work on.
     */
    public CardUtils() {

    }

    /**
     * Stores the view, page cache and data model used by getBillCountRst and the scheme save
     * methods; all three must be non-null for the count methods to return a result.
     */
    public CardUtils(IFormView pFormView, IPageCache pPageCache,
            IDataModel pDataModel, Log plogger) {
        this.iFormView = pFormView;
        this.iPageCache = pPageCache;
        this.iDataModel = pDataModel;
    }

    /**
     * 当前用户是否为方案的创建人
     *
     * @param userId   当前用户id
     * @param schemeId 方案id
     * @return true为创建人
     */
    public static boolean checkCurSchemeOwner(Long userId, Long schemeId) {
        // A null id means there is no stored scheme, so nobody can own it.
        if (schemeId == null) {
            return false;
        }
        try {
            // Only id and creator are loaded; any exception from the load or from reading the
            // creator is logged and counts as "not owner".
            DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "portal_scheme", "id,creator");
            if (schemeObj == null) {
                return false;
            }
            DynamicObject userDynamicObject = schemeObj.getDynamicObject("creator");
            if (userDynamicObject == null) {
                return false;
            }
            Long creatorId = userDynamicObject.getLong("id");
            // creatorId is boxed from a primitive and never null, so a null userId simply yields
            // false here.
            if (!creatorId.equals(userId)) {
                return false;
            }
            return true;
        } catch (Exception e) {
            log.info("checkCurSchemeOwner error", e);
            return false;
        }
    }

    /**
     * 当前方案是否设置为可修改
     *
     * @param schemeId 方案id
     * @return 当前方案可修改，true为可修改
     */
    public static boolean checkCurSchemeIsEdit(Long schemeId) {
        if (schemeId == null) {
            return false;
        }
        // Unlike checkCurSchemeOwner there is no catch, so a load failure propagates to the
        // caller.
        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, "portal_scheme", "id,isedit");
        if (schemeObj == null) {
            return false;
        }
        // Only the isedit flag counts; the creator and enable state are not consulted here.
        return schemeObj.getBoolean("isedit");
    }

    /**
     * 判断当前方案是否可以自定义
     *
     * @param schemeId 方案主键id
     * @return true可自定义、false不可自定义
     */
    public static boolean checkCurSchemeCustomable(String schemeId) {
        return checkCurSchemeCustomable(schemeId, null);
    }

    /**
     * 判断当前方案是否可以自定义，传入视图时弹出提示
     *
     * @param schemeId 方案主键id
     * @param view     视图
     * @return true可自定义、false不可自定义
     */
    public static boolean checkCurSchemeCustomable(String schemeId, IFormView view) {
        // Passing a view turns tips on by default.
        return checkCurSchemeCustomable(schemeId, view, true);
    }

    /**
     * 判断当前方案是否可以自定义，传入视图且需要提示时弹出提示
     *
     * @param schemeId 方案主键id
     * @param view     视图
     * @param showTips 是否展示提示
     * @return true可自定义、false不可自定义
     */
    public static boolean checkCurSchemeCustomable(String schemeId, IFormView view, boolean showTips) {
        // The user id is read up front because the creator comparison below needs it.
        Long userId = RequestContext.get().getCurrUserId();
        // An empty id means the page has no stored scheme yet, which the else branch treats as
        // freely customisable.
        if (StringUtils.isNotEmpty(schemeId)) {
            try {
                // Long.parseLong throws NumberFormatException for a non-numeric id; that and any
                // load failure land in the catch below and are reported as a deleted scheme.
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(schemeId)), "portal_scheme", "id,isedit,creator,enable ");
                // A null result skips all checks and falls through to the "not supported" tip and
                // false.
                if (schemeObj != null) {
                    boolean enable = schemeObj.getBoolean("enable");
                    // Disabled schemes are refused before the edit flag or creator is looked at,
                    // so even the creator cannot customise one.
                    if (!enable) {
                        if (view != null && showTips) {
                            view.showTipNotification(ResManager.loadKDString("当前方案已被禁用，请刷新界面。", "CardUtils_17", BOS_PORTAL_PLUGIN));
                        }
                        return false;
                    }
                    // 处于可编辑，或者是当前用户自己创建的方案，可以编辑
                    boolean isedit = schemeObj.getBoolean("isedit");
                    if (isedit) {
                        return true;
                    }
                    DynamicObject creatorDy = schemeObj.getDynamicObject("creator");
                    // A scheme without a creator is treated as not owned; the creator's id is
                    // compared by value with the current user id.
                    boolean canEdit = creatorDy != null && userId.equals(creatorDy.getLong("id"));
                    if (canEdit) {
                        return true;
                    }
                }
            } catch (Exception e) {
                if (view != null && showTips) {
                    view.showErrorNotification(ResManager.loadKDString("当前方案可能已删除，请刷新界面。", "CardUtils_0", BOS_PORTAL_PLUGIN));
                }
                return false;
            }
            // Reached when the scheme exists, is enabled and not editable, and was created by
            // someone else, or when the load returned null.
            if (view != null && showTips) {
                view.showTipNotification(ResManager.loadKDString("当前方案不支持个性修改。", "CardUtils_1", "bos-portal-plugin"));
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * 判断当前方案是否可编辑（当前方案是否是预置方案，或当前用户是否有修改方案的权限）
     *
     * @param schemeId 方案id
     * @param view     当前视图
     * @return true为可编辑，false为不可编辑
     * @deprecated 使用checkCurSchemeCustomable
     */
    @Deprecated
    public static boolean checkCurSchemeEditable(String schemeId, IFormView view, boolean hasCheckPerm) {
        // Whenever schemeId is non-empty and the result is false, both notification calls
        // dereference view, so callers must pass one.
        Long userId = RequestContext.get().getCurrUserId();
        if (!StringUtils.isEmpty(schemeId)) {
            try {
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(Long.parseLong(schemeId)), "portal_scheme", "id,ispreset");
                boolean isPreset = schemeObj.getBoolean("ispreset");
                // Non-preset schemes pass when the caller says permission was already checked, or
                // when checkHasModifySchemeRight grants it; preset schemes fall through to false.
                if (!isPreset) {
                    if (hasCheckPerm) {
                        return true;
                    }
                    if (CardUtils.checkHasModifySchemeRight(userId)) {
                        return true;
                    }
                }
            } catch (Exception e) {
                view.showErrorNotification(ResManager.loadKDString("当前方案可能已删除，请刷新界面。", "CardUtils_0", BOS_PORTAL_PLUGIN));
            }
            view.showTipNotification(ResManager.loadKDString("当前方案为预置方案，不可修改。", "CardUtils_2", BOS_PORTAL_PLUGIN));
            return false;
        } else {
            // Unlike checkCurSchemeCustomable, an empty id yields false here.
            return false;
        }

    }

    /**
     * 加载主页下所有人员的卡片配置
     *
     * @param mainPageLayoutId 主页布局id
     * @return 各卡片有效的配置
     */
    public static DynamicObject[] loadAllMainPageCardConfig(Long mainPageLayoutId) {

        // The entry fields numid and numtitle are loaded so that replaceItemTitleFromBillData can
        // restore per-item titles from the entry rows.
        String selFields = "id,cardid,config,cardtype,cardtitle,customname, entryentity.numid, entryentity.numtitle";
        // 加载主页布局的所有卡片，不限制用户
        Map<Object, DynamicObject> mainPageCardConfigs = BusinessDataServiceHelper.loadFromCache("bos_mainpagecardconfig",
                selFields, new QFilter[]{new QFilter("mainpagelayout", "=", mainPageLayoutId)});
        if (mainPageCardConfigs == null || mainPageCardConfigs.size() == 0) {
            return new DynamicObject[0];
        }

        // 查找有效的卡片配置
        Map<String, DynamicObject> validCardConfigMap = new HashMap<>(16);
        // Several rows can share one cardid across users and saves; the loop keeps exactly one row
        // per card.
        for (DynamicObject curDObj : mainPageCardConfigs.values()) {
            if (curDObj == null) {
                continue;
            }

            String cardId = curDObj.getString("cardid");
            DynamicObject cardConfigDObj = validCardConfigMap.get(cardId);
            // 如果map表中没有该卡片配置，需要保存
            if (cardConfigDObj == null) {
                validCardConfigMap.put(cardId, curDObj);
                continue;
            }
            long inMapCardConfigId = cardConfigDObj.getLong("id");
            long curCardConfigId = curDObj.getLong("id");
            // 同一卡片保留主键值较大的配置
            if (inMapCardConfigId < curCardConfigId) {
                // Example: rows with ids 100 and 120 for the same card, met in either order, leave
                // the row with id 120 in the map.
                validCardConfigMap.put(cardId, curDObj);
            }
        }

        // 对有效的卡片配置，把其中的多语言项名称更新为正确的值
        Collection<DynamicObject> validCardConfigDObjs = validCardConfigMap.values();
        if (CollectionUtils.isEmpty(validCardConfigDObjs)) {
            return new DynamicObject[0];
        }
        // Each kept row's config string is rewritten in place so that its multi-language titles
        // hold real values instead of f: placeholders; the returned objects carry those edits.
        for (DynamicObject dObj : validCardConfigDObjs) {
            replaceSomeCardConfigForLangLoad(dObj);
        }

        return validCardConfigDObjs.toArray(new DynamicObject[0]);
    }

    /**
     * Reads the card ids of a grid layout JSON array from each element's "i" value, keeping array
     * order. Elements without an id, or with a non-numeric one, are skipped: for example
     * [{"i":"101"},{"i":"x"},{"i":"102"}] gives [101, 102]. An empty layout returns an empty list.
     * Input that is not a JSON array makes JSON.parseArray throw, and a non-object element fails
     * the JSONObject cast.
     */
    public static List<Long> getCardIdsFromLayout(String layout) {
        List<Long> cardIdList = new ArrayList<Long>();
        if (StringUtils.isEmpty(layout)) {
            return cardIdList;
        }
        JSONArray jsonArr = JSON.parseArray(layout);

        for (Object object : jsonArr) {
            JSONObject jsonObj = (JSONObject) object;
            String cardId = jsonObj.getString("i");
            if (StringUtils.isEmpty(cardId)) {
                continue;
            }
            long lCardId = 0;
            try {
                lCardId = Long.parseLong(cardId);
            } catch (Exception e) {
                continue;
            }

            cardIdList.add(lCardId);
        }

        return cardIdList;
    }

    /**
     * Returns the user of the first perm_admin row whose type is "10" and whose admintype equals
     * the numeric string form of AdminType.Administrator parsed with Long.valueOf, or -1 when no
     * row matches.
     */
    public static long getSuperAdmin() {
        QFilter[] filter = new QFilter[]{new QFilter("type", "=", "10"), new QFilter("admintype", "=", Long.valueOf(AdminType.Administrator.toString()))};
        DynamicObjectCollection userObjects = QueryServiceHelper.query("perm_admin", "user", filter);
        if (!CollectionUtils.isEmpty(userObjects)) {
            return ((DynamicObject) userObjects.get(0)).getLong("user");
        }
        return -1L;
    }

    /**
     * 获取存储方案的id，库里没有则返回null
     *
     * @param schemeType  方案类型
     * @param userId      当前登录用户
     * @param isMainPage  当前是否是主页
     * @param view        当前视图
     * @return 方案id
     */
    public static Long loadSchemeId(SchemeType schemeType, Long userId, boolean isMainPage, IFormView view) {

        // Loads only the id column; returns null when loadScheme finds no matching enabled scheme.
        String selFields = "id";
        DynamicObject schemeObj = loadScheme(schemeType, userId, selFields, isMainPage, view);
        if (schemeObj != null) {
            return schemeObj.getLong("id");
        } else {
            return null;
        }
    }


    /**
     * Resolves the view's app from the show parameter's appId, or else from the custom param
     * "appid". A value known to AppMetadataCache is replaced by that app's id, an unknown one is
     * returned as given, and no value at all gives null. The bizapp columns of schemes are
     * compared with this result.
     */
    public static String getAppIdFromView(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) {
            // 没有appId时从自定义参数中获取
            appId = (String) view.getFormShowParameter().getCustomParam("appid");
        }
        String bizAppId = null;
        if (StringUtils.isNotEmpty(appId)) {
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            if (app != null) {
                bizAppId = app.getId();
            } else {
                bizAppId = appId;
            }
        }
        return bizAppId;
    }


    /**
     * 加载对应的方案
     *
     * @param schemeType      方案类型
     * @param userId          用户id
     * @param selFields       需要查询的字段
     * @param isMainPage      是否是主页
     * @param view            当前视图
     * @return 方案对象
     */
    public static DynamicObject loadScheme(SchemeType schemeType, Long userId,
            String selFields, boolean isMainPage, IFormView view) {
        return loadScheme(schemeType, userId, selFields, null, isMainPage, view);
    }

    /**
     * 加载对应的方案
     *
     * @param schemeType      方案类型
     * @param userId          用户id
     * @param selFields       需要查询的字段
     * @param otherQFilters   其它QFilter
     * @param isMainPage      是否是主页
     * @param view            当前视图
     * @return 方案对象
     */
    public static DynamicObject loadScheme(SchemeType schemeType, Long userId, String selFields, List<QFilter> otherQFilters, boolean isMainPage, IFormView view) {
        // Every branch adds schemetype and pagetype, and the main page needs nothing more; for
        // personal schemes, creator narrows the match to the user's own.
        List<QFilter> qFilters = new ArrayList<>();
        // 主页
        if (isMainPage) {
            qFilters.add(new QFilter("schemetype", "=", schemeType.getValue()));
            qFilters.add(new QFilter("pagetype", "=", PAGETYPE_MAINPAGE));
            //查询用户方案时添加创建人
            if (schemeType == SchemeType.UserScheme) {
                qFilters.add(new QFilter("creator", "=", userId));
            }
        } else {
            // Off the main page, the view decides between an app home page, keyed by bizapp, and a
            // custom grid form, keyed by the view's entity id.
            String pageType = getPageType(view);
            // 应用首页
            if (PAGETYPE_APP.equals(pageType)) {
                String bizAppId = getAppIdFromView(view);
                qFilters.add(new QFilter("schemetype", "=", schemeType.getValue()));
                qFilters.add(new QFilter("bizapp", "=", bizAppId));
                qFilters.add(new QFilter("pagetype", "=", PAGETYPE_APP));
                //查询用户方案时添加创建人
                if (schemeType == SchemeType.UserScheme) {
                    qFilters.add(new QFilter("creator", "=", userId));
                }
            }
            // 单据自定义栅格布局
            else {
                qFilters.add(new QFilter("schemetype", "=", schemeType.getValue()));
                qFilters.add(new QFilter("pagetype", "=", PAGETYPE_CUSTOM));
                qFilters.add(new QFilter("formnum", "=", view.getEntityId()));
                //查询用户方案时添加创建人
                if (schemeType == SchemeType.UserScheme) {
                    qFilters.add(new QFilter("creator", "=", userId));
                }
            }
        }
        // Disabled schemes are never returned; the caller's extra filters are appended after the
        // built ones.
        qFilters.add(new QFilter("enable", "=", "1"));
        if (!CollectionUtils.isEmpty(otherQFilters)) {
            qFilters.addAll(otherQFilters);
        }
        // Every scheme type except the global one is loaded as a single row.
        if (schemeType != SchemeType.SysDefScheme) {
            // 查询用户布局信息
            return BusinessDataServiceHelper.loadSingleFromCache("portal_scheme", selFields, qFilters.toArray(new QFilter[0]));
        }
        // Global schemes can match several rows. Non-preset rows sort first, then rows are ordered
        // by sysscheme, whose direction flips when InitailVersionServiceHelper.isInitailVersion(8)
        // is true, then newest first.
        boolean isVersion8 = InitailVersionServiceHelper.isInitailVersion(8);
        String orderBy = "ispreset asc, sysscheme asc, createtime desc";
        if (isVersion8) {
            orderBy = "ispreset asc, sysscheme desc, createtime desc";
        }
        //查询全局方案，会查询到多个方案，排序后取第一个
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("portal_scheme", selFields, qFilters.toArray(new QFilter[0]), orderBy);
        if (CollectionUtils.isEmpty(dynamicObjectMap)) {
            return null;
        }
        // Returns the first entry in the map's iteration order, which the order clause above is
        // meant to decide.
        return dynamicObjectMap.entrySet().iterator().next().getValue();
    }

    /**
     * 加载当前用户的主页布局
     *
     * @return 主页布局对象
     */
    @Deprecated
    public static DynamicObject loadMainPageLayout(Long userId, boolean isMainPage, IFormView view) {
        // Matches on the layout's user field, with no enable or schemetype condition, unlike
        // loadScheme.
        QFilter[] arrQFilter = null;
        if (isMainPage) {
            arrQFilter = new QFilter[]{new QFilter("user", "=", userId), new QFilter("pagetype", "=", PAGETYPE_MAINPAGE)};
        } else {
            String pageType = getPageType(view);
            // 应用首页
            if (PAGETYPE_APP.equals(pageType)) {
                String bizAppId = getAppIdFromView(view);
                arrQFilter = new QFilter[]{new QFilter("user", "=", userId), new QFilter("bizapp", "=", bizAppId), new QFilter("pagetype", "=", PAGETYPE_APP)};
            }
            // 单据自定义栅格布局
            else {
                arrQFilter = new QFilter[]{new QFilter("user", "=", userId), new QFilter("pagetype", "=", PAGETYPE_CUSTOM),
                        new QFilter("formnum", "=", view.getEntityId())};
            }
        }

        String selFields = "id,layout,user,pagetype";
        DynamicObject userMainPageLayout = null;

        // 查询用户布局信息
        userMainPageLayout = BusinessDataServiceHelper.loadSingleFromCache("portal_scheme", selFields, arrQFilter);

        return userMainPageLayout;
    }

    /**
     * 新卡片布局坐标值
     *
     * @param layout 原布局
     * @param width  卡片宽度(1- 12)
     * @param height 卡片高度 (>=1 )
     * @return 新卡片的坐标及宽高
     */
    public static HashMap<String, Object> getLayoutForNewCard(String layout, int width, int height) {
        // Defaults to a 12-column grid.
        return getLayoutForNewCard(layout, width, height, 12);
    }

    /**
     * 新卡片布局坐标值
     *
     * @param layout   原布局
     * @param width    卡片宽度(1- 12)
     * @param height   卡片高度 (>=1 )
     * @param gridCols 网格列数
     * @return 新卡片的坐标及宽高
     */
    public static HashMap<String, Object> getLayoutForNewCard(String layout, int width, int height, int gridCols) {
        // No layout gives an empty map, so the caller gets no x or y keys at all.
        if (StringUtils.isEmpty(layout)) {
            return new HashMap<>(0);
        }
        // Each card map must hold int values for x, y, w and h; the casts below throw otherwise.
        List<Map<String, Object>> cardList = SerializationUtils.fromJsonString(layout, List.class);
        int maxRow = 0;
        Map<String, Object> cardMap = null;
        for (int i = 0; i < cardList.size(); i++) {
            cardMap = cardList.get(i);
            int y = (int) cardMap.get("y");
            int h = (int) cardMap.get("h");
            int x = (int) cardMap.get("x");
            int w = (int) cardMap.get("w");
            // 计算布局行数
            if (y > maxRow) {
                maxRow = y;
            }
            // y+h is the first row below the card, so maxRow ends at or past every card's bottom
            // edge; for example, a single card {x:0,y:0,w:6,h:2} makes maxRow 2, giving a grid of
            // 3 rows.
            if (y + h > maxRow + 1) {
                maxRow = y + h;
            }

            // 计算出每一行的最大列数
            if (gridCols < x + w) {
                // A card reaching past the requested column count widens the grid, so marking its
                // cells below stays inside the array.
                gridCols = x + w;
            }
        }

        // 创建网格数组
        int[][] gridValue = new int[maxRow + 1][gridCols];
        int x, y;
        // 初始化网格各维的值为0
        for (y = 0; y < maxRow; y++) {
            for (x = 0; x < gridCols; x++) {
                gridValue[y][x] = 0;
            }
        }

        // 遍历所有卡片的布局, 标记哪些网格已占用
        for (int i = 0; i < cardList.size(); i++) {
            cardMap = cardList.get(i);

            x = (int) cardMap.get("x");
            y = (int) cardMap.get("y");
            int ww = (int) cardMap.get("w");
            int hh = (int) cardMap.get("h");
            // Every cell a card covers becomes 1; overlapping cards just mark a cell again.
            for (int indexY = y; indexY < y + hh; indexY++) {
                for (int indexX = x; indexX < x + ww; indexX++) {
                    gridValue[indexY][indexX] = 1;
                }
            }
        }

        // 查找是否有合适位置放下新的卡片, 没有就放在最下面
        if (width > gridCols || width < 1) {
            width = 4;
        }
        if (height <= 0 || height > 5) {
            height = 1;
        }
        // The search scans rows top to bottom and, within a row, columns left to right, so the
        // first free spot found is the highest, then the leftmost. x stops at gridCols - width so
        // the card never sticks out on the right.
        int xx = -1, yy = -1;

        // 遍历行寻找
        for (y = 0; y < maxRow + 1; y++) {
            // 从第一列开始, x方向遍历
            for (x = 0; x < gridCols && x <= gridCols - width; x++) {
                int sum = 0;

                // 根据目标卡片的width和height, 判断该区域内的网格是否已被占用
                for (int wy = y; wy < y + height; wy++) {
                    // Rows past the grid's last row count as free, so a tall card can be placed
                    // near the bottom and extend below the current layout.
                    if (wy > maxRow) {
                        continue;
                    }

                    for (int wx = x; wx < x + width; wx++) {
                        if (gridValue[wy][wx] > 0) {
                            sum = 1;
                            break;
                        }
                    }

                    if (sum > 0) {
                        break;
                    }
                }

                // With the single {x:0,y:0,w:6,h:2} card and a new 4x1 card, row 0 fails for
                // x=0..5 because columns 0-5 are taken, and x=6 succeeds, giving
                // {x:6,y:0,w:4,h:1}.
                if (sum == 0) {
                    xx = x;
                    yy = y;
                    break;
                }
            }

            if (yy > -1) {
                break;
            }
        }

        // When nothing fits, the card goes to column 0 of the row after maxRow.
        if (xx == -1) {
            xx = 0;
        }
        if (yy == -1) {
            yy = maxRow + 1;
        }

        HashMap<String, Object> layoutMap = new HashMap<>(16);
        layoutMap.put("x", xx);
        layoutMap.put("y", yy);
        layoutMap.put("w", width);
        layoutMap.put("h", height);
        return layoutMap;
    }

    /**
     * 显示修改卡片标题对话框。
     *
     * @param fv                   IFormView
     * @param formPlugin           IFormPlugin
     * @param cardTitleMapEntryStr 卡片标题的映射字符串
     */
    public static void showModifyCaptionForm(IFormView fv,
            IFormPlugin formPlugin, String cardTitleMapEntryStr) {
        // Opens bos_card_modifycaption modally, with a close callback to formPlugin under the
        // action id "ModifyCardCaption"; the current title string travels in the "groupname"
        // custom param.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_card_modifycaption");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        fsp.setCloseCallBack(new CloseCallBack(formPlugin, "ModifyCardCaption"));
        fsp.setCustomParam(CARD_NAME, cardTitleMapEntryStr);
        fv.showForm(fsp);
    }

    /**
     * 获取自定义的过滤器
     *
     * @param iPageCache
     * @param formView
     * @param dataModel
     * @param filterClass
     * @param pSchemaFilter 方案传入的参数
     * @param pCardMap      传入的卡片map
     * @return 过滤条件
     */
    public static QFilter getCustomFilter(Log logger, IPageCache iPageCache, IFormView formView,
            IDataModel dataModel, String filterClass, List<QFilter> pSchemaFilter, Map<String, String> pCardMap) {
        // The class named by filterClass must have a public no-argument constructor, implement
        // ICardCustomFilter and expose a public getCustomFilter(); any failure is logged and leads
        // to the fallback below.
        QFilter customFilter = null;
        if (StringUtils.isNotEmpty(filterClass)) {
            try {
                Class<?> cls = Class.forName(filterClass);
                Method mtd = cls.getMethod("getCustomFilter");
                ICardCustomFilter cardCustomFilter = (ICardCustomFilter) cls.newInstance();
                // Whether to replace the schema filters is read from the fresh instance before any
                // setter runs.
                boolean isReplaceSchemaFilter = cardCustomFilter.isReplaceSchemaFilter();

                if (pSchemaFilter != null) {
                    cardCustomFilter.setSchemaFilter(pSchemaFilter);
                }

                if (pCardMap != null && pCardMap.size() > 0) {
                    cardCustomFilter.setConfigMap(pCardMap);
                }

                // The page cache, view and model are handed over before the filter is requested,
                // so the custom class can read page state.
                cardCustomFilter.setPageCache(iPageCache);
                cardCustomFilter.setFormView(formView);
                cardCustomFilter.setDataModel(dataModel);

                customFilter = (QFilter) mtd.invoke(cardCustomFilter);
                // When the class only adds conditions, its filter is ANDed with all non-null
                // schema filters; if the class returned null, this call throws and the method ends
                // in the fallback.
                if (!isReplaceSchemaFilter) {
                    customFilter = customFilter.and(getQFilterFromFilters(pSchemaFilter));
                }
            } catch (Exception e1) {
                logger.info("卡片自定义过滤类反射调用失败：" + e1.getLocalizedMessage(), e1);
            }
        }

        // Fallback: the schema filters combined on their own, which is null when the list holds no
        // non-null filter.
        if (customFilter == null) {
            return getQFilterFromFilters(pSchemaFilter);
        } else {
            return customFilter;
        }
    }

    /**
     * 获取自定义的过滤器
     *
     * @param iPageCache
     * @param formView
     * @param dataModel
     * @param filterClass
     * @param pSchemaFilter 方案传入的参数
     * @param pCardMap      传入的卡片map
     * @return 过滤条件列表
     */
    public static List<QFilter> getCustomQFilterList(Log logger, IPageCache iPageCache, IFormView formView,
            IDataModel dataModel, String filterClass, List<QFilter> pSchemaFilter, Map<String, String> pCardMap) {
        // Uses the same reflective contract as getCustomFilter but calls getCustomFilterList;
        // returns null when no class is named or the call fails, so callers must handle a null
        // list.
        List<QFilter> customFilters = null;
        if (StringUtils.isNotEmpty(filterClass)) {
            try {
                Class<?> cls = Class.forName(filterClass);
                Method mtd = cls.getMethod("getCustomFilterList");
                ICardCustomFilter cardCustomFilter = (ICardCustomFilter) cls.newInstance();
                boolean isReplaceSchemaFilter = cardCustomFilter.isReplaceSchemaFilter();

                if (pSchemaFilter != null) {
                    cardCustomFilter.setSchemaFilter(pSchemaFilter);
                }

                if (pCardMap != null && pCardMap.size() > 0) {
                    cardCustomFilter.setConfigMap(pCardMap);
                }

                cardCustomFilter.setPageCache(iPageCache);
                cardCustomFilter.setFormView(formView);
                cardCustomFilter.setDataModel(dataModel);

                customFilters = (List<QFilter>) mtd.invoke(cardCustomFilter);
                if (!isReplaceSchemaFilter) {
                    // A null list from the class is replaced so that the combined schema filter
                    // can still be added.
                    if (customFilters == null) {
                        customFilters = new ArrayList<>();
                    }
                    customFilters.add(getQFilterFromFilters(pSchemaFilter));
                }
            } catch (Exception e1) {
                logger.info("卡片自定义过滤类反射调用失败：" + e1.getLocalizedMessage(), e1);
            }
        }
        // An empty list that reaches this point, such as one returned in replace mode, gets the
        // combined schema filter as a fallback.
        if (customFilters != null && customFilters.isEmpty()) {
            customFilters.add(getQFilterFromFilters(pSchemaFilter));
        }

        return customFilters;
    }

    /**
     * 获取表单下方是否进行隔离
     *
     * @param appNum 应用编码
     * @param menuId 若有菜单，根据菜单参数判断是否需要进行隔离
     * @return true为隔离
     */
    public static boolean getIsolationOrg(String appNum, String menuId) {
        // Isolation is on unless a menu or an app turns it off.
        boolean isolationOrg = true;
        // A menu id takes precedence over the app: only the menu's JSON params are consulted, and
        // only the exact string "false" under IsolationOrg turns isolation off.
        if (StringUtils.isNotEmpty(menuId)) {
            AppMenuInfo menuInfo = AppMetadataCache.getAppMenuInfo(appNum, menuId);
            // An unknown menu keeps the default value, true.
            if (menuInfo == null) {
                return isolationOrg;
            }

            String params = menuInfo.getParams();
            if (StringUtils.isNotEmpty(params)) {
                JSONObject jsonObj = JSON.parseObject(params);
                String strIsolationOrg = jsonObj.getString("IsolationOrg");
                String falseStr = "false";
                if (falseStr.equals(strIsolationOrg)) {
                    isolationOrg = false;
                }
            }
        } else if (StringUtils.isNotEmpty(appNum)) {
            // Without a menu, an app open to all users turns isolation off; appInfo must exist
            // because it is used without a null check.
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
            boolean isAllUserApp = appInfo.isAllUserApp();
            if (isAllUserApp) {
                isolationOrg = false;
            }
        }

        return isolationOrg;
    }

    /**
     * 根据表单编码获取实体编码，没有实体时返回表单编码
     *
     * @param formNum 表单编码
     * @return 实体编码
     */
    public static String getEntityNumByFormNum(String formNum) {
        // FormMetadataCache.getFormConfig must return a config for formNum. An empty entity id, or
        // the literal "empty", means the form has no entity, and the form number is returned
        // instead.
        String entityNumber = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        String empty = "empty";
        if (StringUtils.isEmpty(entityNumber) || empty.equals(entityNumber)) {
            entityNumber = formNum;
        }

        return entityNumber;
    }

    /**
     * @param cardMap
     * @return
     * @deprecated 该方法用以兼容老代码，请使用 public CountRst getBillCountWithCache(Map<String, String>
     * cardMap, Boolean isRefresh 来进行单据总额的统计
     */
    @Deprecated
    public String getBillSum(Map<String, String> cardMap) {
        // Always refreshes, and returns null when the instance was built without the view, page
        // cache and model.
        CountRst countRst = getBillCountRst(cardMap, Boolean.TRUE, CardCountType.SUM);
        if (countRst != null) {
            return countRst.getCount();
        }
        return null;
    }


    /**
     * 单据总额的统计
     *
     * @param cardMap
     * @param isRefresh
     * @return
     * @deprecated 该方法用以兼容老代码，请使用getBillCountRst(cardInfoCache, true， CardCountType.SUM）
     */
    @Deprecated
    public CountRst getBillSumtWithCache(Map<String, String> cardMap, Boolean isRefresh) {
        CountRst countRst = getBillCountRst(cardMap, isRefresh, CardCountType.SUM);
        return countRst;
    }

    /**
     * Always refreshes and counts bills; returns null when the instance lacks the view, page cache
     * or data model.
     */
    @Deprecated
    public String getBillCount(Map<String, String> cardMap) {
        CountRst countRst = getBillCountRst(cardMap, Boolean.TRUE, CardCountType.COUNT);
        if (countRst != null) {
            return countRst.getCount();
        }
        return null;
    }

    /**
     * Builds a fresh BillCountCardUtils on every call from this instance's view, page cache and
     * model plus the shared logger. All deprecated count and sum methods funnel through here, and
     * they return null if any of the three is missing.
     */
    private CountRst getBillCountRst(Map<String, String> cardMap, Boolean isRefresh, CardCountType cardCountType) {
        if (iFormView != null && iPageCache != null && iDataModel != null) {
            BillCountCardUtils billCountCardUtils = new BillCountCardUtils(iFormView, iPageCache, iDataModel, log);
            CountRst countRst = billCountCardUtils.getBillCountWithCache(cardMap, isRefresh, cardCountType);
            return countRst;
        }
        return null;
    }

    /**
     * 单据总数的统计
     *
     * @param cardMap
     * @param isRefresh
     * @return
     * @deprecated 该方法用以兼容老代码，请使用getBillCountWithCache(cardInfoCache, true， CardCountType.COUNT）
     */
    @Deprecated
    public CountRst getBillCountWithCache(Map<String, String> cardMap, Boolean isRefresh) {
        return getBillCountRst(cardMap, isRefresh, CardCountType.COUNT);
    }

    /**
     * Returns true when T_BAS_FILTERSCHEME holds at least one row whose FSCHEMEID equals schemeId,
     * queried on the basedata route; the parameter type 12 is java.sql.Types.VARCHAR.
     */
    public static boolean isHaveSchemeRecord(String schemeId) {
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FSCHEMEID", 12, schemeId)};
        String sql = "SELECT COUNT(1) FROM T_BAS_FILTERSCHEME T1 WHERE T1.FSCHEMEID =?";
        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                // A COUNT query returns one row, so false here means a count of zero.
                if (rs.next()) {
                    if (rs.getInt(1) > 0) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        };
        boolean isHaveRecord = DB.query(DBRoute.basedata, sql, params, action);
        return isHaveRecord;
    }

    // 提供外部获取方案参数QFilter的方法
    public static QFilter getQFilterFromFilters(List<QFilter> pFilters) {
        // ANDs all non-null filters in list order: the first is taken through copy() and the rest
        // are chained onto it. The result is null when the list is empty or holds only nulls;
        // pFilters itself must not be null.
        QFilter resultFilter = null;
        for (QFilter qf : pFilters) {
            if (qf == null) {
                continue;
            }

            if (resultFilter == null) {
                resultFilter = qf.copy();
            } else {
                resultFilter = resultFilter.and(qf);
            }
        }
        return resultFilter;
    }

    /**
     * 获取当前主视图的formId,即当前所打开的页面是否是主页/应用首页/自定义主页
     *
     * @param fv IFormView
     * @return 主视图的formId
     */
    public static String getMainViewFormId(IFormView fv) {
        // A view without a main view, or whose main view has no entity id, falls back to
        // PortalMainFormServiceHelper.getOldPortalForm().
        IFormView mainView = fv.getMainView();
        String mainPageFormId = null;
        String oldPortalForm = PortalMainFormServiceHelper.getOldPortalForm();
        if (mainView == null) {
            mainPageFormId = oldPortalForm;
        } else {
            mainPageFormId = mainView.getEntityId();
            if (StringUtils.isEmpty(mainPageFormId)) {
                mainPageFormId = oldPortalForm;
            }
        }

        return mainPageFormId;
    }

    /**
     * 是否是主页页面
     *
     * @param mainFormView
     * @return true为主页
     */
    public static boolean isMainPage(IFormView mainFormView) {
        // True when the view's own entity id equals its main view's form id, or the old portal
        // form id when there is no main view.
        String entityId = mainFormView.getEntityId();
        String mainPageFormId = getMainViewFormId(mainFormView);
        return mainPageFormId.equals(entityId);
    }

    /**
     * 是否是应用首页页面
     *
     * @param formView IFormView
     * @return true为应用首页
     */
    public static boolean isAppPage(IFormView formView) {
        String entityNum = formView.getEntityId();
        String appNum = formView.getFormShowParameter().getAppId();
        // No app id means the view cannot be an app home page; a known app id must have app info,
        // which is used directly.
        if (appNum == null) {
            return false;
        }
        String homePageNum = AppMetadataCache.getAppInfo(appNum).getHomeNum();
        return entityNum.equals(homePageNum);
    }

    /**
     * 当前主页是否是自定义主页
     *
     * @param pPageCache
     * @return true为自定义主页
     */
    public static boolean isCustomMainPage(IPageCache pPageCache) {
        // Reads the pgCache_IsCustomMainPage entry; only "true", in any letter case, counts, and a
        // missing entry gives false.
        String isCustomMainPage = pPageCache.get("pgCache_IsCustomMainPage");
        String trueStr = "true";
        return trueStr.equalsIgnoreCase(isCustomMainPage);
    }

    /**
     * String form of getPageTypeEnum, which is what the pagetype columns are compared with.
     */
    public static String getPageType(IFormView curFormView) {
        PortalSchemePageType pageType = getPageTypeEnum(curFormView);
        return pageType.getType();
    }


    /**
     * The checks run in order: the main page is never classified as an app page, and anything that
     * is neither is treated as a custom grid layout.
     */
    public static PortalSchemePageType getPageTypeEnum(IFormView curFormView) {
        PortalSchemePageType pageType;
        if (isMainPage(curFormView)) {
            pageType = PortalSchemePageType.MAIN;
        } else if (isAppPage(curFormView)) {
            pageType = PortalSchemePageType.APP;
        } else {
            pageType = PortalSchemePageType.CUSTOM;
        }
        return pageType;
    }

    /**
     * 将映射字符串转换成LocaleString对象
     *
     * @param mapEntryStr 形如[key=value, key=value]的字符串
     * @return LocaleString对象
     */
    public static LocaleString getLocaleStrFromMapEntryStr(String mapEntryStr) {
        if (StringUtils.isEmpty(mapEntryStr)) {
            return null;
        }

        // Only the first '[' and the first ']' are used. Example: "[zh_CN=Sales, en_US=Sales
        // Report]" gives zh_CN -> Sales and en_US -> Sales Report after trimming.
        int leftStartIdx = mapEntryStr.indexOf("[");
        int rightStartIdx = mapEntryStr.indexOf("]");
        if (leftStartIdx == -1 || rightStartIdx == -1) {
            return null;
        }

        Map<String, String> map = new HashMap<>(16);
        String entryContentStr = mapEntryStr.substring((leftStartIdx + 1), (rightStartIdx));
        if (StringUtils.isEmpty(entryContentStr)) {
            return null;
        }

        // Entries are split on commas, so a value that itself contains a comma is cut there; empty
        // pieces are skipped.
        String[] entryMapArr = entryContentStr.split(",");
        for (int i = 0; i < entryMapArr.length; i++) {
            if (StringUtils.isEmpty(entryMapArr[i])) {
                continue;
            }

            String[] keyValueArr = entryMapArr[i].split("=");
            // A piece with no '=', or with nothing after it (split drops the trailing empty
            // string), is skipped.
            if (keyValueArr == null || keyValueArr.length == 1) {
                continue;
            }

            // The value is everything after the first '=', so "k=a=b" stores a=b under k.
            map.put(keyValueArr[0].trim(),
                    entryMapArr[i].substring(keyValueArr[0].length() + 1).trim());
        }
        LocaleString ls = LocaleString.fromMap(map);

        return ls;
    }

    /**
     * 将LocaleString对象转换成映射字符串[key=value,key=value]
     *
     * @param lstr
     * @return 映射字符串
     */
    public static String getMapEntryStrFromLocaleString(ILocaleString lstr) {
        // Inverse of getLocaleStrFromMapEntryStr: writes the entries in the LocaleString's
        // iteration order, comma-separated with no spaces, for example [zh_CN=Sales,en_US=Sales].
        // Null input gives null, and an empty one gives "[]".
        String result = null;
        if (lstr == null) {
            return result;
        }

        StringBuilder sb = new StringBuilder("[");
        int i = 0;
        int entryCount = lstr.entrySet().size();
        for (Map.Entry<String, String> entry : lstr.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key).append("=").append(value);
            // The counter keeps the comma off the last entry.
            if (i != entryCount - 1) {
                sb.append(",");
            }
            i++;
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * 将OrmLocaleValue对象转换成映射字符串
     *
     * @param olv
     * @return 映射字符串
     */
    public static String getMapEntryStrFromOrmLocaleValue(OrmLocaleValue olv) {
        // olv must not be null; the result is whatever the entry set's toString produces.
        String mapEntryStr = olv.entrySet().toString();
        return mapEntryStr;
    }

    /**
     * 查找到应用下的菜单
     *
     * @param appNum   应用编码
     * @param entityNum 实体编码
     * @return 对应的菜单
     */
    public static String findMenuId(String appNum, String entityNum) {
        // 菜单列表
        List<AppMenuInfo> appMenusInfoByAppId = AppMetadataCache.getAppMenusInfoByAppId(appNum);
        // Returns the id of the first menu of the app whose form id equals entityNum, or null if
        // none does; AppMetadataCache must return a list for appNum, and entityNum must not be
        // null.
        for (AppMenuInfo appMenuInfo : appMenusInfoByAppId) {
            if (entityNum.equals(appMenuInfo.getFormId())) {
                return appMenuInfo.getId();
            }
        }
        return null;
    }

    /**
     * 获取单据的信息，将json字符串转成对象
     *
     * @param cardInfo
     * @return 配置map
     */
    public static Map<String, Object> getDetailConfigMap(Map<String, String> cardInfo) {
        // The config value may already be a parsed map or may still be a JSON string.
        Object configObj = cardInfo.get(CONFIG);
        Map<String, Object> configMap = null;
        // A missing config key is not a String, so it reaches the cast and the method returns
        // null; an empty string also gives null.
        if (configObj instanceof String) {
            String config = (String) configObj;
            if (StringUtils.isEmpty(config)) {
                return null;
            }

            // Stored configs can hold nested JSON as escaped strings, so they are normalised
            // before being parsed into a map.
            config = CardUtils.convertToPureJson(config);
            configMap = SerializationUtils.fromJsonString(config, Map.class);

        } else {
            configMap = (Map<String, Object>) configObj;
        }
        return configMap;
    }

    /**
     * 根据传入的用户id，获取该用户可用的共享方案id
     *
     * @param userId 用户id
     * @return 共享方案id列表
     */
    public static List<Long> getShareSchemeIds(Long userId, IFormView view) {
        String pageType = getPageType(view);
        long start = System.currentTimeMillis();
        // The elapsed milliseconds are logged because the lookup runs several queries, one per
        // share source.
        List<Long> shareSchemeIds = getShareSchemeIds(userId, view, pageType);
        log.info("getShareSchemeIds cost:" + (System.currentTimeMillis() - start));
        return shareSchemeIds;
    }

    /**
     * share方案删除后清除所有该方案的缓存
     *
     * @param appId 当前的appid
     */
    @Deprecated
    public static void removeShareIdsCache(String appId) {


    }

    /**
     * Collects scheme ids shared with the user through five relations: groups (plus shared schemes
     * the user created), organisations, direct user links, roles and user types. Each source may
     * return null or an empty list. The union is de-duplicated and sorted by id in descending
     * order. For example, group [5, 9], org [9] and user [3] give [9, 5, 3].
     */
    public static List<Long> getShareSchemeIds(Long userId, IFormView view, String pageType) {
        //分组，组织，用户，角色，用户类型
        List<Long> groupSchemeIds = getGroupSchemeIds(userId, view);
        // The group and organisation lookups derive the page type from the view themselves; only
        // the user, role and user type lookups use the pageType argument.
        List<Long> orgSchemeIds = getOrgSchemeIds(userId, view);
        List<Long> userSchemeIds = getUserSchemeIds(userId, pageType, view);
        List<Long> roleSchemeIds = getRoleSchemeIds(userId, pageType, view);
        List<Long> usertypeSchemeIds = getUserTypeSchemeIds(userId, pageType, view);
        List<Long> allShareSchemeIds = new ArrayList<>(10);
        if (groupSchemeIds != null) {
            allShareSchemeIds.addAll(groupSchemeIds);
        }
        if (orgSchemeIds != null) {
            allShareSchemeIds.addAll(orgSchemeIds);
        }
        if (userSchemeIds != null) {
            allShareSchemeIds.addAll(userSchemeIds);
        }
        if (roleSchemeIds != null) {
            allShareSchemeIds.addAll(roleSchemeIds);
        }
        if (usertypeSchemeIds != null) {
            allShareSchemeIds.addAll(usertypeSchemeIds);
        }

        return allShareSchemeIds.stream().distinct().sorted(Comparator.comparing(Long::longValue).reversed()).collect(Collectors.toList());
    }

    /**
     * Finds group schemes linked to any of the user's user types through the UserTypeSchemeRel
     * relation entity, ordered by relation id descending and de-duplicated; a user with no types
     * returns an empty list immediately.
     */
    private static List<Long> getUserTypeSchemeIds(Long userId, String pageType, IFormView view) {
        List<QFilter> qFilters = initBaseFilter(pageType, view);
        List<Long> userTypes = getUserTypeByUserid(userId);
        if (userTypes == null || userTypes.isEmpty()) {
            return Collections.emptyList();
        }
        qFilters.add(new QFilter("usertypes", "in", userTypes));
        // Reads each relation row's scheme reference id through "scheme_id".
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache(UserTypeSchemeRel.MAIN_ENTITY_TYPE, "scheme", qFilters.toArray(new QFilter[0]), ID_DESC);
        List<Long> schemeId = schemes.values()
                .stream()
                .map(v -> v.getLong("scheme_id"))
                .distinct()
                .collect(Collectors.toList());
        return schemeId;
    }

    /**
     * Returns primary keys from the user's usertypes collection, where each row's fbasedataid
     * holds the referenced user type. A missing user or an empty collection gives an empty list,
     * and rows without a reference are dropped.
     */
    private static List<Long> getUserTypeByUserid(Long userId) {
        DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "usertypes");
        if (load == null) {
            return Collections.emptyList();
        }
        DynamicObjectCollection usertypes = (DynamicObjectCollection) load.get("usertypes");
        if (usertypes == null || usertypes.isEmpty()) {
            return Collections.emptyList();
        }

        return usertypes.stream()
                .map(CardUtils::getPkIdFromUserType)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private static Long getPkIdFromUserType(DynamicObject data) {
        if (data == null) {
            return null;
        }
        DynamicObject userTypeData = (DynamicObject) data.get("fbasedataid");
        if (userTypeData == null) {
            return null;
        }
        // The primary key is cast to Long, so user type keys must be Long values.
        return (Long) userTypeData.getPkValue();
    }

    /**
     * Follows the same pattern as the user type lookup, keyed by the role ids that
     * PermissionServiceHelper.getRolesByUser returns; no roles gives an empty list.
     */
    private static List<Long> getRoleSchemeIds(Long userId, String pageType, IFormView view) {
        List<QFilter> qFilters = initBaseFilter(pageType, view);
        Set<String> roleIds = PermissionServiceHelper.getRolesByUser(userId);
        if (roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }
        qFilters.add(new QFilter("roles", "in", roleIds));
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache(RoleSchemeRel.MAIN_ENTITY_TYPE, "scheme", qFilters.toArray(new QFilter[0]), ID_DESC);
        List<Long> schemeId = schemes.values()
                .stream()
                .map(v -> v.getLong("scheme_id"))
                .distinct()
                .collect(Collectors.toList());
        return schemeId;
    }

    /**
     * 查询共享给用户的方案
     *
     * @param userId
     * @param pageType
     * @param view
     * @return 方案id列表
     */
    private static List<Long> getUserSchemeIds(Long userId, String pageType, IFormView view) {
        // Direct user shares need no extra lookup: the relation's user property is matched against
        // userId.
        List<QFilter> qfList = initBaseFilter(pageType, view);
        qfList.add(new QFilter(UserSchemeRel.PROP_USER, "=", userId));
        Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache(UserSchemeRel.MAIN_ENTITY_TYPE, "scheme", qfList.toArray(new QFilter[0]), ID_DESC);
        List<Long> schemeId = schemes.values().stream().map(v -> v.getLong("scheme_id")).distinct().collect(Collectors.toList());
        return schemeId;
    }

    /**
     * 查询共享方案查询条件的 基础
     *
     * @param pageType
     * @param view
     * @return 基础过滤条件
     */
    private static List<QFilter> initBaseFilter(String pageType, IFormView view) {
        // The conditions apply to a relation entity, so each one is written on its scheme
        // reference with the "scheme." prefix: page type, the GroupScheme type, enabled only, and
        // the current license mode value.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter(SCHEME + "pagetype", "=", pageType));
        qfList.add(new QFilter(SCHEME + "schemetype", "=", SchemeType.GroupScheme.getValue()));
        qfList.add(new QFilter(SCHEME + "enable", "=", "1"));
        // App pages add the resolved app id, and custom grid pages add the form's entity id; the
        // main page needs neither.
        if (PAGETYPE_APP.equals(pageType)) {
            //应用id
            String bizAppId = getAppIdFromView(view);
            qfList.add(new QFilter(SCHEME + "bizapp", "=", bizAppId));
        } else if (PAGETYPE_CUSTOM.equals(pageType)) {
            //单据自定义栅格布局
            String formNum = view.getEntityId();
            qfList.add(new QFilter(SCHEME + "formnum", "=", formNum));
        }
        String modeType = convertModeType();
        QFilter isMultiOrgFilter = new QFilter(SCHEME + "ismultiorg", "=", modeType);
        qfList.add(isMultiOrgFilter);
        return qfList;
    }


    /**
     * 根据传入的用户id，获取该用户可用的分组方案id
     *
     * @param userId 用户id
     * @return 分组方案id列表
     */
    public static List<Long> getGroupSchemeIds(Long userId, IFormView view) {
        // The user's group memberships come from portal_group_user_rel.
        Map<Object, DynamicObject> groupUsers = BusinessDataServiceHelper.loadFromCache("portal_group_user_rel", "group", new QFilter[]{new QFilter("user", "=", userId)});

        // 应用页面还是自定义单据栅格布局，all or formnum
        String pageType = getPageType(view);

        List<QFilter> qfList = new ArrayList<>();
        // The base condition is shared schemes the user created; membership in any of the user's
        // groups is added to it with or().
        QFilter groupUserFilter = new QFilter(SCHEME + "creator", "=", userId);

        if (groupUsers != null && groupUsers.size() > 0) {
            List<Long> groupIds = new ArrayList<>(groupUsers.size());
            for (DynamicObject group : groupUsers.values()) {
                groupIds.add(group.getLong("group_id"));
            }

            // This condition is on the relation row's own group property, without the scheme
            // prefix.
            groupUserFilter.or(new QFilter("group", "in", groupIds));
        }

        qfList.add(groupUserFilter);
        qfList.add(new QFilter(SCHEME + "pagetype", "=", pageType));
        qfList.add(new QFilter(SCHEME + "schemetype", "=", SchemeType.GroupScheme.getValue()));
        qfList.add(new QFilter(SCHEME + "enable", "=", "1"));
        if (PAGETYPE_APP.equals(pageType)) {
            //应用id
            String bizAppId = getAppIdFromView(view);
            qfList.add(new QFilter(SCHEME + "bizapp", "=", bizAppId));
        }
        // 单据自定义栅格布局
        else if (PAGETYPE_CUSTOM.equals(pageType)) {
            String formNum = view.getEntityId();
            qfList.add(new QFilter(SCHEME + "formnum", "=", formNum));
        }

        String modeType = convertModeType();
        QFilter isMultiOrgFilter = new QFilter(SCHEME + "ismultiorg", "=", modeType);
        qfList.add(isMultiOrgFilter);
        Map<Object, DynamicObject> schemeGroups = BusinessDataServiceHelper.loadFromCache(PROTAL_SCHEME_GROUP_REL, "scheme", qfList.toArray(new QFilter[0]), ID_DESC);
        if (schemeGroups != null && schemeGroups.size() > 0) {
            List<Long> resultList = new ArrayList<>(schemeGroups.size());
            for (DynamicObject schemeGroup : schemeGroups.values()) {
                resultList.add(schemeGroup.getLong("scheme_id"));
            }

            return resultList;
        }
        // Returns null rather than an empty list when nothing matches; getShareSchemeIds checks
        // for null.
        return null;
    }

    /**
     * 根据传入的用户id，获取该用户所属组织可用的方案id
     *
     * @param userId 用户id
     * @return 组织方案id列表
     */
    public static List<Long> getOrgSchemeIds(Long userId, IFormView view) {
        // No departments means no organisation shares, reported as null.
        List<Long> orgIds = getOrgIds(userId);
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }

        // 应用页面还是自定义单据栅格布局，all or formnum
        String pageType = getPageType(view);

        List<QFilter> qfList = new ArrayList<>();
        // Relation rows in bos_orgmainpage_rel are matched when their org is one of the user's
        // department ids.
        qfList.add(new QFilter("org", "in", orgIds));

        qfList.add(new QFilter(SCHEME + "pagetype", "=", pageType));
        qfList.add(new QFilter(SCHEME + "schemetype", "=", SchemeType.GroupScheme.getValue()));
        qfList.add(new QFilter(SCHEME + "enable", "=", "1"));
        if (PAGETYPE_APP.equals(pageType)) {
            //应用id
            String bizAppId = getAppIdFromView(view);
            qfList.add(new QFilter(SCHEME + "bizapp", "=", bizAppId));
        }
        // 单据自定义栅格布局
        else if (PAGETYPE_CUSTOM.equals(pageType)) {
            String formNum = view.getEntityId();
            qfList.add(new QFilter(SCHEME + "formnum", "=", formNum));
        }

        String modeType = convertModeType();
        QFilter isMultiOrgFilter = new QFilter(SCHEME + "ismultiorg", "=", modeType);
        qfList.add(isMultiOrgFilter);

        Map<Object, DynamicObject> schemeGroups = BusinessDataServiceHelper.loadFromCache("bos_orgmainpage_rel", "scheme", qfList.toArray(new QFilter[0]), ID_DESC);
        List<Long> resultList = new ArrayList<>();
        if (schemeGroups != null && schemeGroups.size() > 0) {
            for (DynamicObject schemeGroup : schemeGroups.values()) {
                resultList.add(schemeGroup.getLong("scheme_id"));
            }

            return resultList;
        }
        return null;
    }

    /**
     * 根据传入的用户id，获取该用户所属部门的id列表
     *
     * @param userId 用户ID
     * @return List<Long>
     */
    public static List<Long> getOrgIds(Long userId) {
        // Only enabled users are looked up; a disabled or unknown user gives an empty list, while
        // an exception gives null.
        try {
            List<Long> orgIds = new ArrayList<>(5);
            String selectFields = "id, ispartjob, dpt, position," + "entryentity";
            // 查询用户信息
            QFilter idFilter = new QFilter("id", "=", userId);
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter[] filters = {idFilter, enableFilter};
            DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", selectFields, filters);
            if (userObj == null) {
                return orgIds;
            }
            // 人员身份
            DynamicObjectCollection entryCol = userObj.getDynamicObjectCollection("entryentity");
            // Each entry row is one of the user's positions, and its dpt department id is
            // collected; a user with two posts in one department yields that id twice.
            for (DynamicObject entry : entryCol) {
                DynamicObject dpt = (DynamicObject) entry.get("dpt");
                if (dpt == null) {
                    continue;
                }

                // 存储部门id列表
                orgIds.add(Long.parseLong(dpt.getPkValue().toString()));
            }

            return orgIds;
        } catch (Exception e) {
            log.info("获取人员组织异常：", e);
        }

        return null;
    }

    /**
     * 根据传入的用户id，获取该用户可用的第一个共享方案id
     *
     * @param userId 用户id
     * @return 方案id
     */
    public static Long getGroupSchemeId(Long userId, IFormView view) {
        // Takes the first of the descending ids, which is the largest shared scheme id; null when
        // nothing is shared.
        List<Long> groupSchemeIds = getShareSchemeIds(userId, view);
        if (groupSchemeIds != null && !groupSchemeIds.isEmpty()) {
            return groupSchemeIds.get(0);
        }

        return null;
    }

    /**
     * Strips JSON escaping level by level: each pass turns every backslash followed by a quote
     * into a plain quote, and the loop repeats until none is left. A quote preceded by three
     * backslashes loses one backslash per pass and needs three passes. layout must not be null.
     */
    public static String replaceBackSlach(String layout) {
        String splitStr = "\\\"";
        while (layout.contains(splitStr)) {
            layout = layout.replaceAll("\\\\\"", "\"");
        }
        return layout;
    }


    // ------------------------------------------成员变量------------------------------------------------------------------------

    private IFormView iFormView = null;
    /**
     * Instance state set only by the four-argument constructor and used by the count and save
     * methods, together with iFormView declared just above.
     */
    private IPageCache iPageCache = null;
    private IDataModel iDataModel = null;

    /**
     * Reads the menu id list that setCurShowableMenuList stored as JSON in the given page cache; a
     * missing entry gives an empty list.
     */
    public static List<String> getCurShowableMenuList(IPageCache mainPageCache) {
        List<String> result = new ArrayList<>();
        String menuJson = mainPageCache.get(SHOWABLE_MENULIST);
        if (StringUtils.isEmpty(menuJson)) {
            return result;
        }
        result = SerializationUtils.fromJsonString(menuJson, List.class);
        return result;
    }

    /**
     * Overwrites the whole list under the childMenuList key, serialised as JSON.
     */
    public static void setCurShowableMenuList(IPageCache mainPageCache, List<String> menuList) {
        mainPageCache.put(SHOWABLE_MENULIST, SerializationUtils.toJsonString(menuList));
    }

    /**
     * 在栅格容器中显示卡片
     */
    public static void showCardInGridContainer(IFormView fv, String formNum, String cardId, String gridContainerKey,
            boolean ifDesignMode) {
        // Opens formNum inside a grid container of fv.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formNum);
        fsp.getOpenStyle().setShowType(ShowType.InContainer);

        // A missing card id is replaced by a fresh id generated for bos_mainpagecardconfig, so a
        // newly added card already carries the id its config will later be saved under.
        if (StringUtils.isEmpty(cardId)) {
            long lNewCardId = ORM.create().genLongId("bos_mainpagecardconfig");
            cardId = String.valueOf(lNewCardId);
        }
        if (StringUtils.isEmpty(gridContainerKey)) {
            gridContainerKey = CTRL_GRIDCONTAINER;
        }
        fsp.getOpenStyle().setTargetKey(gridContainerKey);

        Map<String, String> map = fsp.getOpenStyle().getCustParam();
        if (map == null) {
            map = new HashMap<>();
        }

        map.put("cardId", cardId);
        // Custom params are strings, so the design mode flag travels as "true" or "false".
        map.put("ifDesignMode", String.valueOf(ifDesignMode));
        fsp.getOpenStyle().setCustParam(map);
        fv.showForm(fsp);
    }

    /**
     * Counts as multi-org when the org management mode is 2 or 3.
     */
    @Deprecated
    public static boolean isMultiOrgMode() {
        int orgmanageMode = OrgUnitServiceHelper.getOrgmanageMode();
        return orgmanageMode == 2 || orgmanageMode == 3;
    }

    /**
     * 将许可的模式类型转换为方案的ismultiorg值
     */
    public static String convertModeType() {
        // Maps the license mode type to the stored ismultiorg value: 1 gives "0", 2 gives "2", and
        // any other gives "1". The scheme queries and saves in this class filter or stamp
        // ismultiorg with this result, so a scheme saved under one mode value is not found under
        // another.
        ILicenseService licenseService = (ILicenseService) ServiceFactory.getService(ILicenseService.class);
        int modeType = licenseService.getModeType();
        if (modeType == 1) {
            return "0";
        }
        if (modeType == 2) {
            return "2";
        }
        return "1";
    }

    /**
     * Builds the list of menu ids to hide. The first three are hidden whenever the Yzj
     * configuration is not enabled. The last stays visible only when the org management mode is 1,
     * the current user is an admin, and RunModeServiceHelper reports galaxy mode; failing any of
     * these hides it.
     */
    public static List<String> getHideMenus() {
        List<String> hideMenus = new ArrayList<>();
        YzjConfig yzjConfig = YzjConfigServiceHelper.getParameterConfig();
        // 未启用云之家时隐藏相关菜单
        if (!yzjConfig.isEnable()) {
            hideMenus.add("18XQT0JJ0JMG");
            hideMenus.add("/90RRNI+R8G0");
            hideMenus.add("/Z3FWD66YIIB");
        }
        if (OrgUnitServiceHelper.getOrgmanageMode() != 1
                || !PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())
                || !RunModeServiceHelper.isGalaxyMode()) {
            hideMenus.add("06XYF4U+6QN1");
        }
        return hideMenus;
    }

    /**
     * Delegates to ProductSettingService for the app's menu blacklist.
     */
    public static List<String> getProductBlackMenus(String appid) {
        ProductSettingService service = (ProductSettingService) ServiceFactory.getService(ProductSettingService.class);
        return service.getAppMenuBlackList(appid);
    }


    /**
     * Turns a config whose nested objects were stored as quoted, escaped JSON into plain nested
     * JSON. Example: {"config":"{\"a\":1}"} first loses its escapes, giving {"config":"{"a":1}"};
     * then the quote before each { and after each } is dropped, giving {"config":{"a":1}}. Any
     * string value that starts with { or ends with } loses its quote the same way.
     */
    public static String convertToPureJson(String configStr) {
        configStr = CardUtils.replaceBackSlach(configStr);
        configStr = configStr.replaceAll("\"\\{", "\\{").replaceAll("\\}\"", "\\}");

        return configStr;
    }

    /**
     * 获取当前主页的布局信息，控件状态中没有时从缓存中取
     *
     * @return 布局
     */
    public static String getNewLayout(IFormView mainPageFormView, String gridContainerKey) {
        // Prefers the layout recorded in the page's control states for gridContainerKey and
        // mirrors it into pgCache_grid_layout; when it is absent, the last mirrored value is
        // returned. Any exception is logged, and the method returns whatever newLayout held, which
        // is the empty string if the failure came before the lookup.
        String newLayout = "";
        try {
            IPageCache mainPageCache = mainPageFormView.getService(IPageCache.class);
            String controlstates = mainPageCache.get("controlstates");
            JSONObject object = (JSONObject) JSONObject.parse(controlstates);
            newLayout = object != null && object.getJSONObject(gridContainerKey) != null
                    ? object.getJSONObject(gridContainerKey).getString("layout") : null;
            if (StringUtils.isEmpty(newLayout)) {
                newLayout = mainPageCache.get("pgCache_grid_layout");
            } else {
                mainPageCache.put("pgCache_grid_layout", newLayout);
            }
        } catch (Exception e) {
            log.info("getNewLayout: ", e);
        }

        return newLayout;
    }

    /**
     * Reads only the mirrored pgCache_grid_layout entry, without consulting control states.
     */
    public static String getNewLayoutInMainpageCache(IFormView mainPageFormView) {
        // 从主页缓存中获取最新的layout
        IPageCache mainPageCache = mainPageFormView.getService(IPageCache.class);
        String newLayout = mainPageCache.get("pgCache_grid_layout");
        return newLayout;
    }

    /**
     * Asks PermissionServiceHelper whether the user holds the given permission item on
     * bos_portal_setlayout for the given app, on the DIM_ORG dimension with org id 0; only a
     * result of 1 counts as granted.
     */
    public static boolean checkHasModifySchemeRight(Long userId) {
        String appIdPortal = "3CB4=UTSOT52";
        String setDefaultLayoutEnittyNum = "bos_portal_setlayout";
        int hasPerm = PermissionServiceHelper.checkPermission(userId.longValue(), "DIM_ORG", 0L, appIdPortal, setDefaultLayoutEnittyNum,
                "4715a0df000000ac");

        log.info(String.format("checkPermission:%s, userid:%s", hasPerm, userId));
        return hasPerm == 1 ? true : false;
    }

    /**
     * 将config中的多语字段取出合并为LocaleString，并在config中替换成f:customname占位
     *
     * @param cardType  卡片类型
     * @param configMap 卡片配置
     * @return 合并后的多语名称
     */
    private LocaleString replaceSomeCardConfigForLangSave(String cardType, Map<String, Object> configMap) {
        LocaleString result = null;
        // A bill statistics card has one title. It is parsed from its [lang=value] form, or stored
        // under zh_CN when it is plain text, and the config keeps only the placeholder.
        if ("bos_card_billstats".equals(cardType)) {
            String numtitle = (String) configMap.get("numtitle");
            result = getLocaleStrFromMapEntryStr(numtitle);

            if (result == null) {
                result = new LocaleString("zh_CN", numtitle);

            }
            configMap.put("numtitle", "f:customname"); // 字段加上f:为了后面保存的替换，就是一个占位符
        } else if ("bos_card_billstats_list".equals(cardType)) {
            // A bill list card holds its items under "config", either as a map or as a JSON
            // string; each item's numtitle is parsed and then replaced by the placeholder.
            Object detailConfigObj = configMap.get("config");
            Map<String, String> detailConfigMap = null;
            if (detailConfigObj instanceof Map) {
                detailConfigMap = (Map<String, String>) detailConfigObj;
            } else if (detailConfigObj instanceof String) {
                detailConfigMap = SerializationUtils.fromJsonString((String) detailConfigObj, Map.class);
            }

            if (detailConfigMap == null) {
                // No item map yields an empty LocaleString, so customname is still set.
                return new LocaleString();
            }

            List<LocaleString> list = new ArrayList<>(1);
            for (Map.Entry<String, String> entry : detailConfigMap.entrySet()) {
                Object oneItemObj = entry.getValue(); // 每一项的对象
                Map<String, String> oneItemMap = new HashMap<>(2);
                if (oneItemObj instanceof Map) {
                    oneItemMap = (Map<String, String>) oneItemObj;
                } else if (oneItemObj instanceof String) {
                    oneItemMap = SerializationUtils.fromJsonString((String) oneItemObj, Map.class);
                }
                String strNumTitle = oneItemMap.get("numtitle");

                LocaleString lsNumTitle = getLocaleStrFromMapEntryStr(strNumTitle);
                if (lsNumTitle == null) {
                    lsNumTitle = new LocaleString("zh_CN", strNumTitle);
                }

                list.add(lsNumTitle);
                oneItemMap.put("numtitle", "f:customname"); // 字段加上f:为了后面保存的替换，就是一个占位符
            }
            // The union of languages across all items becomes the key set, each with an empty
            // starting value.
            result = new LocaleString();
            for (LocaleString lStr : list) {
                for (Map.Entry<String, String> entry : lStr.entrySet()) {
                    String key = entry.getKey();
                    result.put(key, "");
                }
            }
            // 按照顺序依次放到一起存入result，各个项的同一语言以逗号分隔
            for (int i = 0; i < list.size(); i++) {
                LocaleString lStr = list.get(i);
                for (String key : result.keySet()) {
                    String value = (String) lStr.get(key);
                    String oldValue = (String) result.get(key);
                    if (StringUtils.isEmpty(value)) {
                        value = "";
                    }

                    // The first item sets the value, and later ones append after a comma, leaving
                    // an empty slot where an item lacks that language. Example: items
                    // [zh_CN=Sales,en_US=Sales] and [zh_CN=Cost] give zh_CN "Sales,Cost" and en_US
                    // "Sales,".
                    if (i == 0) {
                        result.put(key, value);
                    } else {
                        result.put(key, oldValue + "," + value);
                    }
                }
            }
        }

        // Other card types return null, leaving customname unset.
        return result;
    }

    /**
     * 将卡片配置中f:customname形式的多语字段替换为实际的多语值
     *
     * @param cardConfigObj
     */
    private static void replaceSomeCardConfigForLangLoad(DynamicObject cardConfigObj) {
        String cardType = cardConfigObj.getString("cardtype");
        String configStr = cardConfigObj.getString("config");
        // The config is normalised before the empty check, so configStr must not be null, because
        // replaceBackSlach calls contains on it.
        configStr = convertToPureJson(configStr);

        if (StringUtils.isEmpty(configStr)) {
            return;
        }
        Map<String, Object> configMap = SerializationUtils.fromJsonString(configStr, Map.class);
        if ("bos_card_billstats".equals(cardType)) {
            String numtitleValue = (String) configMap.get("numtitle");
            String numTitleFieldName = "";
            // Only a value carrying the f: placeholder is replaced; a title saved as literal text
            // stays as it is.
            if (numtitleValue.startsWith(PREFIX_FIELD)) {
                // 去掉f:前缀
                numTitleFieldName = numtitleValue.substring(PREFIX_FIELD.length());

                if (numTitleFieldName.equals("customname")) {
                    ILocaleString localeStr = cardConfigObj.getLocaleString("customname");

                    // The customname value is written back into config as its entry set string.
                    if (localeStr instanceof OrmLocaleValue) {

                        OrmLocaleValue olv = (OrmLocaleValue) localeStr;
                        String mapEntryStr = olv.entrySet().toString();
                        configMap.put("numtitle", mapEntryStr);

                        // 保存到config中
                        configStr = SerializationUtils.toJsonString(configMap);
                        cardConfigObj.set("config", configStr);
                    }
                }

            }
        } else if ("bos_card_billstats_list".equals(cardType)) {
            // Preferred path: match items to entry rows by numid. It returns false only when there
            // are no entry rows or an exception occurs, and then the positional fallback below
            // runs.
            boolean isSuccess = replaceItemTitleFromBillData(cardConfigObj, configMap);
            if (isSuccess) {
                return;
            }
            // 如果失败，按customname中各项与config里面的map按顺序一一对应的方式处理
            Object detailConfigObj = configMap.get("config");
            if (detailConfigObj == null) {
                return;
            }

            if (detailConfigObj instanceof Map) {
                Map<String, Object> detailConfigMap = (Map<String, Object>) detailConfigObj;

                // 有多少个统计项目，就有多少项名称
                int statsItemCount = detailConfigMap.size();
                if (statsItemCount == 0) {
                    return;
                }

                // 获取customname字段的值
                ILocaleString localeStr = cardConfigObj.getLocaleString("customname");
                // One LocaleString slot per item, filled language by language from customname.
                LocaleString[] lstrArr = new LocaleString[statsItemCount];

                if (localeStr instanceof OrmLocaleValue) {
                    OrmLocaleValue olv = (OrmLocaleValue) localeStr;
                    // 逐语言，取出各个语言的mapString
                    for (Map.Entry<String, String> entry : olv.entrySet()) {
                        // key是语言，值为以逗号分隔的多个项名称，现在将其还原回去
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (StringUtils.isEmpty(value)) {
                            continue;
                        }
                        // Splits the comma-joined titles; values beyond the item count are
                        // dropped. String.split also drops trailing empty values, so later items
                        // can end up with no value for that language: en_US "Sales," yields only
                        // Sales for the first item.
                        String[] valueArr = value.split(",");
                        if (lstrArr.length < valueArr.length) {
                            String[] valueArrNew = new String[lstrArr.length];
                            System.arraycopy(valueArr, 0, valueArrNew, 0, lstrArr.length);
                            valueArr = valueArrNew;
                        }

                        // lstrArr存放了各个项的多语对象
                        for (int i = 0; i < valueArr.length; i++) {
                            if (lstrArr[i] == null) {
                                lstrArr[i] = new LocaleString();
                                lstrArr[i].setItem(key, valueArr[i]);
                            } else {
                                lstrArr[i].setItem(key, valueArr[i]);
                            }
                        }
                    }
                }
                // Slots are assigned in the detail map's iteration order; an item whose slot
                // stayed null gets a null string and keeps its stored numtitle.
                int i = 0;
                // 接着，将lstrArr的值放到detailConfigMap中去
                for (Map.Entry<String, Object> entry : detailConfigMap.entrySet()) {
                    Object oneItemObj = entry.getValue();

                    // Each item must already be a map here; a string item fails the cast.
                    Map<String, String> oneItemMap = (Map<String, String>) oneItemObj;
                    String numberTitle = getMapEntryStrFromLocaleString(lstrArr[i++]);
                    if (!StringUtils.isNotEmpty(numberTitle)) {
                        continue;
                    }
                    oneItemMap.put("numtitle", numberTitle);
                }

                // 保存到config中
                configStr = SerializationUtils.toJsonString(configMap);
                cardConfigObj.set("config", configStr);
            }
        }
    }

    /**
     * 根据分录中numid对应的numtitle替换各统计项的名称
     *
     * @param cardConfigObj
     * @param configMap
     */
    private static boolean replaceItemTitleFromBillData(DynamicObject cardConfigObj,
            Map<String, Object> configMap) {
        // Returns true, meaning there is nothing more to do, when the item map is missing, not a
        // map, or empty, so the caller's fallback is skipped.
        Object detailConfigObj = configMap.get("config");
        if (detailConfigObj == null) {
            return true;
        }

        if (!(detailConfigObj instanceof Map)) {
            return true;
        }

        Map<String, Object> detailConfigMap = (Map<String, Object>) detailConfigObj;
        int statsItemCount = detailConfigMap.size();
        if (statsItemCount == 0) {
            return true;
        }
        try {
            // 获取entryentity中numid和numtitle的对应值
            DynamicObjectCollection entryentity = cardConfigObj.getDynamicObjectCollection("entryentity");

            // Collectors.toMap throws on a duplicate numid or a null title; the catch below turns
            // that into false, which leads to the positional fallback.
            Map<String, ILocaleString> collect = entryentity.stream()
                    .collect(Collectors.toMap(dyObj -> dyObj.getString("numid"), dyObj -> dyObj.getLocaleString("numtitle")));
            if (entryentity.isEmpty()) {
                return false;
            }

            // 再根据detailConfigMap与entryentity的numid，替换numtitle
            for (Map.Entry<String, Object> entry : detailConfigMap.entrySet()) {
                // Items are matched by their key in the detail map, which addNumTitleToEntryEntity
                // stored as numid; an item with no matching row keeps its numtitle.
                String numid = entry.getKey();
                ILocaleString iLocaleString = collect.get(numid);

                String numberTitle = getMapEntryStrFromLocaleString(iLocaleString);
                if (!StringUtils.isNotEmpty(numberTitle)) {
                    continue;
                }
                // The item value must be a map; a string item throws ClassCastException, which the
                // catch also turns into false.
                Map<String, String> oneItemMap = (Map<String, String>) entry.getValue();
                oneItemMap.put("numtitle", numberTitle);
            }
            // 保存到config中
            String configStr = SerializationUtils.toJsonString(configMap);
            cardConfigObj.set("config", configStr);
        } catch (Exception e) {
            log.info("replaceItemTitleFromBillData error", e);
            // 如果异常，则用原来的逻辑来
            return false;
        }
        return true;
    }

    /**
     * 取出卡片标题并转换为LocaleString
     *
     * @param configMap
     * @return 卡片标题
     */
    private LocaleString replaceCardTitleConfigForLangSave(Map<String, Object> configMap) {
        String cardTitleString = null;
        LocaleString lsCardTitle = null;
        Object cardTitle = configMap.get("cardtitle");
        // A string title is removed from the config, since it moves to the cardtitle field, and is
        // parsed from its [lang=value] form; a map title is converted directly and left in the
        // config.
        if (cardTitle instanceof String) {
            // 如果是字符串的方式存的，处理代码
            cardTitleString = (String) configMap.remove("cardtitle");
            lsCardTitle = getLocaleStrFromMapEntryStr(cardTitleString);
        } else {
            lsCardTitle = cardTitle == null ? null : LocaleString.fromMap((Map<String, String>) cardTitle);
        }
        // A title string that is not in [lang=value] form is kept as zh_CN text; with no title at
        // all, the zh_CN value is null.
        if (lsCardTitle == null) {
            lsCardTitle = new LocaleString("zh_CN", cardTitleString);
        }

        return lsCardTitle;
    }

    /**
     * 保存主页布局方案，库里没有时新建一个方案
     */
    private Long saveMainPageLayout(SchemeType schemeType, String layout, Long curSchemeId, DynamicObject saveAsSchemeObj) {
        DynamicObject queryScheme;
        ORM orm = ORM.create();
        Long userId = RequestContext.get().getCurrUserId();
        // appNum comes only from the show parameter, without the custom "appid" fallback of
        // getAppIdFromView, and AppMetadataCache must know it for appId to be resolved.
        String appNum = iFormView.getFormShowParameter().getAppId();
        String appId = appNum == null ? null : AppMetadataCache.getAppInfo(appNum).getId();
        String formNum = iFormView.getEntityId();

        String pageType = CardUtils.getPageType(iFormView);
        queryScheme = null;
        String modeType = convertModeType();
        // The same license mode value is applied through the card config's mainpagelayout
        // reference for deletes, and directly on portal_scheme for the lookup.
        QFilter isMultiOrgDelFilter = new QFilter("mainpagelayout.ismultiorg", "=", modeType);
        QFilter isMultiOrgQueryFilter = new QFilter("ismultiorg", "=", modeType);

        String selFields = "id,layout,user,modifier,modifytime,number,name,enable,isedit,ismultiorg,sysscheme";
        List<QFilter> delQfList = new ArrayList<>();
        List<QFilter> queryQfList = new ArrayList<>();
        List<QFilter> finalDelQfList_MultiOrg = new ArrayList<>();
        List<QFilter> finalQueryQfList_MultiOrg = new ArrayList<>();


        // 先删除
        if (curSchemeId == null) {
            // Without a current scheme id, global and personal saves look up this page's existing
            // scheme and wipe its card configs; shared schemes without an id skip this and always
            // create a new scheme.
            if (schemeType == SchemeType.SysDefScheme || schemeType == SchemeType.UserScheme) {
                delQfList.add(new QFilter("mainpagelayout.enable", "=", Boolean.TRUE));
                delQfList.add(new QFilter("mainpagelayout.pagetype", "=", pageType));
                queryQfList.add(new QFilter("enable", "=", Boolean.TRUE));
                queryQfList.add(new QFilter("pagetype", "=", pageType));
                if (PAGETYPE_APP.equals(pageType)) {
                    delQfList.add(new QFilter("mainpagelayout.bizapp", "=", appId));
                    queryQfList.add(new QFilter("bizapp", "=", appId));
                } else if (PAGETYPE_CUSTOM.equals(pageType)) {
                    delQfList.add(new QFilter("mainpagelayout.formnum", "=", formNum));
                    queryQfList.add(new QFilter("formnum", "=", formNum));
                }
                if (schemeType == SchemeType.SysDefScheme) {
                    delQfList.add(new QFilter("mainpagelayout.schemetype", "=", SchemeType.SysDefScheme.getValue()));
                    queryQfList.add(new QFilter("schemetype", "=", SchemeType.SysDefScheme.getValue()));
                } else if (schemeType == SchemeType.UserScheme) {
                    delQfList.add(new QFilter("mainpagelayout.schemetype", "=", SchemeType.UserScheme.getValue()));
                    // Personal schemes are also matched by creator, so another user's personal
                    // scheme is not touched.
                    delQfList.add(new QFilter("mainpagelayout.creator", "=", userId));
                    queryQfList.add(new QFilter("schemetype", "=", SchemeType.UserScheme.getValue()));
                    queryQfList.add(new QFilter("creator", "=", userId));
                }
                finalDelQfList_MultiOrg.addAll(delQfList);
                finalDelQfList_MultiOrg.add(isMultiOrgDelFilter);
                finalQueryQfList_MultiOrg.addAll(queryQfList);
                finalQueryQfList_MultiOrg.add(isMultiOrgQueryFilter);

                // 若存在方案，需要删除其卡片配置
                queryScheme = BusinessDataServiceHelper.loadSingleFromCache("portal_scheme", selFields, finalQueryQfList_MultiOrg.toArray(new QFilter[0]));
                if (queryScheme != null) {
                    // Deletes by the same conditions through the mainpagelayout reference rather
                    // than by the found id, so the card configs of every matching scheme are
                    // removed.
                    DeleteServiceHelper.delete("bos_mainpagecardconfig", finalDelQfList_MultiOrg.toArray(new QFilter[0]));
                }
            }
        } else {
            // With an id, the scheme must also match the current license mode value; its card
            // configs are removed only if it is found.
            delQfList.add(isMultiOrgDelFilter);
            queryQfList.add(isMultiOrgQueryFilter);
            queryQfList.add(new QFilter("id", "=", curSchemeId));
            queryScheme = BusinessDataServiceHelper.loadSingleFromCache("portal_scheme", selFields,
                    queryQfList.toArray(new QFilter[0]));
            if (queryScheme != null) {
                delQfList.add(new QFilter("mainpagelayout", "=", curSchemeId));
                DeleteServiceHelper.delete("bos_mainpagecardconfig", delQfList.toArray(new QFilter[0]));
            }
        }

        // 分组的保存，可能获取不到主键的主页布局，则抛出错误提示
        if (schemeType == SchemeType.GroupScheme && !(curSchemeId == null) && queryScheme == null) {
            // A shared scheme named by id must still exist; for global and personal schemes, a
            // missing one is simply created anew.
            throw new KDBizException(ResManager.loadKDString("数据库查找不到当前方案ID，可能缓存有问题，请尝试刷新页面。", "CardUtils_5", BOS_PORTAL_PLUGIN));
        }

        // 没有portal_scheme数据，则构建一个
        if (queryScheme == null) {
            // For a new scheme, creator, page type, creation time and license mode value are
            // stamped; for shared schemes saveAsSchemeObj must be non-null, because its isedit and
            // number are read.
            queryScheme = BusinessDataServiceHelper.newDynamicObject("portal_scheme");
            queryScheme.set("ismultiorg", modeType);
            queryScheme.set("creator", userId);
            queryScheme.set("pagetype", pageType);
            queryScheme.set("createtime", new Date());
            // 如果是全局保存，schemetype为全局
            if (schemeType == SchemeType.SysDefScheme) {
                queryScheme.set("schemetype", SchemeType.SysDefScheme.getValue());
                queryScheme.set("isedit", "1");
            } else if (schemeType == SchemeType.GroupScheme) {
                queryScheme.set("schemetype", SchemeType.GroupScheme.getValue());
                queryScheme.set("isedit", saveAsSchemeObj.getBoolean("isedit"));
                // 增加方案编码
                queryScheme.set("number", saveAsSchemeObj.getString("number"));
            } else {
                // 个性方案
                queryScheme.set("schemetype", SchemeType.UserScheme.getValue());
                queryScheme.set("isedit", "1"); // 个性方案默认可改
            }
            // 应用首页
            if (PAGETYPE_APP.equals(pageType)) {
                queryScheme.set("bizapp", appId);
            }
            // 自定义页面
            if (PAGETYPE_CUSTOM.equals(pageType)) {
                queryScheme.set("formnum", formNum);
            }
            // The scheme's user field is set to 0; the personal scheme lookups in this class go by
            // creator instead.
            queryScheme.set("user", 0L);
            // 没有编码时按编码规则生成，生成不了则使用新id
            if (StringUtils.isEmpty(queryScheme.getString("number"))) {
                // Only shared schemes arrive with a number; the others get one from the coding
                // rule, or a generated long id when the rule yields none.
                String schemeNum = CodeRuleServiceHelper.getNumber("portal_scheme", queryScheme, null);
                if (StringUtils.isEmpty(schemeNum)) {
                    Long lnum = orm.genLongId("portal_scheme");
                    schemeNum = Long.toString(lnum);
                }
                queryScheme.set("number", schemeNum);
            }
            String pageTypeName = "";
            if (PAGETYPE_APP.equals(pageType)) {
                pageTypeName = ResManager.loadKDString("应用首页", "CardUtils_6", BOS_PORTAL_PLUGIN);
            } else if (PAGETYPE_MAINPAGE.equals(pageType)) {
                pageTypeName = ResManager.loadKDString("系统首页", "CardUtils_7", BOS_PORTAL_PLUGIN);
            } else if (PAGETYPE_CUSTOM.equals(pageType)) {
                pageTypeName = ResManager.loadKDString("自定义栅格布局", "CardUtils_8", BOS_PORTAL_PLUGIN);
            }

            // Only personal scheme names include the user's name, read from the "name" key and cut
            // to 40 characters below.
            String userName = "";
            if (schemeType == SchemeType.UserScheme) {
                Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID(userId.longValue());
                userName = userInfoByID.get("name") + "";
            }

            String schemeName = null;
            String appName = "";
            // The display name is looked up by appNum, so the app must still be in
            // AppMetadataCache; on the main page appName stays empty.
            if (StringUtils.isNotEmpty(appId)) {
                appName = AppMetadataCache.getAppInfo(appNum).getName().getLocaleValue();
            }
            //根据页面类型加入不同的方案名称
            if (appName.length() > 40) {
                appName = appName.substring(0, 40);
            }
            if (schemeType == SchemeType.SysDefScheme) {
                // Global names combine the app name and the page type name, shared schemes take
                // the name from saveAsSchemeObj, and personal ones prefix the user's name.
                schemeName = String.format(ResManager.loadKDString("%1$s%2$s全局方案", "CardUtils_10", BOS_PORTAL_PLUGIN), appName, pageTypeName);
            } else if (schemeType == SchemeType.GroupScheme) {
                schemeName = saveAsSchemeObj.getString("name");
            } else {
                if (userName.length() > 40) {
                    userName = userName.substring(0, 40);
                }
                schemeName = String.format(ResManager.loadKDString("%1$s的%2$s%3$s个性方案", "CardUtils_11", BOS_PORTAL_PLUGIN), userName, appName, pageTypeName);
            }
            // The generated name is stored under the request language for zh_CN, zh_TW and en_US;
            // any other language stores it under en_US.
            String langName = RequestContext.get().getLang().name();
            LocaleString scheme = null;
            switch (langName) {
                case ZH_CN:
                    scheme = new LocaleString(ZH_CN, schemeName);
                    break;
                case "zh_TW":
                    scheme = new LocaleString("zh_TW", schemeName);
                    break;
                case EN_US:
                    scheme = new LocaleString(EN_US, schemeName);
                    break;
                default:
                    scheme = new LocaleString(EN_US, schemeName);
                    break;
            }

            queryScheme.set("name", scheme);
            queryScheme.set("enable", "1");
            queryScheme.set("ismultiorg", modeType);
        } else {
            // Existing schemes keep their name, number and type; only modifier and modify time
            // change.
            queryScheme.set("modifier", userId);
            queryScheme.set("modifytime", new Date());
        }
        // The layout is written in both cases before the single save call.
        queryScheme.set("layout", layout);

        SaveServiceHelper.save(new DynamicObject[]{queryScheme});

        // The primary key is assigned by the save and read back as a Long.
        Long schemeId = (Long) queryScheme.getPkValue();
        // Relation rows are created only for shared schemes saved with a saveAs object; each of
        // its five collections becomes rows of its own relation entity pointing at schemeId.
        if (schemeType == SchemeType.GroupScheme && saveAsSchemeObj != null) {
            // 保存方案与分组、组织、用户、角色、用户类型的关系
            saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("groupids"), schemeId, new GroupSchemeRel());
            saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("orgids"), schemeId, new OrgSchemeRel());
            saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("userids"), schemeId, new UserSchemeRel());
            saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("roleids"), schemeId, new RoleSchemeRel());
            saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("usertypeids"), schemeId, new UserTypeSchemeRel());
        }
        return schemeId;
    }

    /**
     * 将分类关系进行保存
     *
     * @param usertypeids
     * @param schemeId
     */
    private void saveMainPageRel(DynamicObjectCollection usertypeids, Long schemeId, SchemeRel type) {
        // 构建新增对象
        List<DynamicObject> relations = new ArrayList<>();
        // One relation row per entry: the entry's property at index 1 must be the referenced data
        // object, whose primary key fills the field named by type.getFieldName(). An empty
        // collection still calls save with an empty array.
        for (DynamicObject id : usertypeids) {
            // 基础资料对象
            DynamicObject groupBean = (DynamicObject) id.get(1);
            DynamicObject schemeGroupRel = BusinessDataServiceHelper.newDynamicObject(type.getEntityName());
            // 关系对象赋值
            schemeGroupRel.set(type.getFieldName(), groupBean.getPkValue());
            schemeGroupRel.set("scheme", schemeId);
            relations.add(schemeGroupRel);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    /**
     * 保存当前主页上所有卡片的配置
     *
     * @param schemeType
     * @param schemeId
     * @param layout
     * @param allCardConfigMap
     */
    private void saveMainPageAllCardConfig(SchemeType schemeType, Long schemeId, String layout, Map<String, String> allCardConfigMap) {
        // Card ids come from the layout, so configs whose card is no longer on the layout are
        // dropped, and the layout order sets the save order.
        List<Long> cardIds = CardUtils.getCardIdsFromLayout(layout);

        // 首先删除原来该主页下所有人所有卡片的配置
        DeleteServiceHelper.delete("bos_mainpagecardconfig", new QFilter[]{new QFilter("mainpagelayout", "=", schemeId)});

        List<DynamicObject> newDObjs = new ArrayList<>(1);
        for (Long cardId : cardIds) {
            String cardConfigStr = allCardConfigMap.get(String.valueOf(cardId));
            // A card with no config entry keyed by its id string is not saved.
            if (StringUtils.isEmpty(cardConfigStr)) {
                continue;
            }

            Map<String, String> oneCardConfigMap = SerializationUtils.fromJsonString(cardConfigStr, Map.class);
            // The card type is read from the "cardType" key before the config is normalised.
            String cardType = oneCardConfigMap.get("cardType");
            // Round-tripping through JSON and convertToPureJson turns nested escaped JSON strings
            // into real nested maps before the title fields are processed.
            String configStr = SerializationUtils.toJsonString(oneCardConfigMap);

            configStr = CardUtils.convertToPureJson(configStr);

            Map<String, Object> configMap = SerializationUtils.fromJsonString(configStr, Map.class);

            DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("bos_mainpagecardconfig");

            // Must run before replaceSomeCardConfigForLangSave, because that call overwrites each
            // item's numtitle with the f:customname placeholder; rows built afterwards would hold
            // the placeholder instead of the titles.
            addNumTitleToEntryEntity(cardType, configMap, newDObj);
            // Removes a string cardtitle from the config, so the saved config no longer carries
            // it; the title goes to the cardtitle field instead.
            LocaleString lsCardTitle = replaceCardTitleConfigForLangSave(configMap);
            LocaleString lsCustomName = replaceSomeCardConfigForLangSave(cardType, configMap);

            configStr = SerializationUtils.toJsonString(configMap);
            configStr = CardUtils.convertToPureJson(configStr);

            newDObj.set("cardid", cardId);
            // user is 0 for every row, so one set of configs serves every user of the scheme.
            newDObj.set("user", 0L);
            newDObj.set("cardtype", cardType);
            newDObj.set("config", configStr);
            newDObj.set("mainpagelayout", schemeId);
            newDObj.set("cardtitle", lsCardTitle);
            newDObj.set("customname", lsCustomName);

            newDObjs.add(newDObj);
        }

        // Saved in one call using the entity type of the first row; nothing is saved when no card
        // had a config.
        if (newDObjs != null && newDObjs.size() > 0) {
            DynamicObjectType dyObjType = newDObjs.get(0).getDataEntityType();
            SaveServiceHelper.save(dyObjType, newDObjs.toArray(new Object[0]));
        }
    }

    /**
     * 将单据情况卡片各统计项的多语名称numtitle分别存放到entryentity中
     *
     * @param cardType
     * @param configMap
     * @param newDObj
     */
    private static void addNumTitleToEntryEntity(String cardType, Map<String, Object> configMap, DynamicObject newDObj) {
        // Only bill list cards have per-item titles.
        if (!"bos_card_billstats_list".equals(cardType)) {
            // 只处理单据情况卡片
            return;
        }

        Object detailConfigObj = configMap.get("config");
        Map<String, String> detailConfigMap = null;
        if (detailConfigObj instanceof Map) {
            detailConfigMap = (Map<String, String>) detailConfigObj;
        } else if (detailConfigObj instanceof String) {
            detailConfigMap = SerializationUtils.fromJsonString((String) detailConfigObj, Map.class);
        }

        // One entry row per statistics item: numid is the item's key in the detail map, and
        // numtitle is its title parsed from [lang=value] form, or taken as zh_CN text when it is
        // not in that form.
        if (detailConfigMap != null) {
            DynamicObjectCollection entity = newDObj.getDynamicObjectCollection("entryentity");
            DynamicObjectType entityType = entity.getDynamicObjectType();
            for (Map.Entry<String, String> entry : detailConfigMap.entrySet()) {
                Object oneItemObj = entry.getValue(); // 每一项的对象
                Map<String, String> oneItemMap = new HashMap<>(2);
                if (oneItemObj instanceof Map) {
                    oneItemMap = (Map<String, String>) oneItemObj;
                } else if (oneItemObj instanceof String) {
                    oneItemMap = SerializationUtils.fromJsonString((String) oneItemObj, Map.class);
                }
                String strNumTitle = oneItemMap.get(NUMTITLE);

                LocaleString lsNumTitle = getLocaleStrFromMapEntryStr(strNumTitle);
                if (lsNumTitle == null) {
                    lsNumTitle = new LocaleString(ZH_CN, strNumTitle);
                }
                String numid = entry.getKey();
                DynamicObject entityObj = new DynamicObject(entityType);
                entityObj.set("numtitle", lsNumTitle);
                entityObj.set("numid", numid);
                entity.add(entityObj);
            }
        }
    }

    /**
     * 是否是预置的单据筛选方案
     *
     * @param entityId 单据id
     * @param schemeId 方案Id
     * @return true为预置方案
     */
    private static boolean isBillPreSchema(String entityId, String schemeId) {
        // True only when the entity has preset filter schemes and one of their ids equals schemeId
        // exactly.
        List<FilterScheme> schemeList = FilterServiceHelper.getPreSchemeList(entityId);
        List<String> schemeIdList = new ArrayList<>();
        if (schemeList != null && schemeList.size() > 0) {
            for (FilterScheme scheme : schemeList) {
                schemeIdList.add(scheme.getId());
            }
            return schemeIdList.contains(schemeId);
        } else {
            return false;
        }
    }

    /**
     * 在事务中保存主页布局方案及其卡片配置
     *
     * @return 保存成功返回true
     */
    public boolean saveMainPageInfo(SchemeType schemeType, String layout,
            Map<String, String> allCardConfigMap, Long curSchemeId, DynamicObject saveAsObj) {
        // Nothing is saved for an empty layout.
        if (StringUtils.isEmpty(layout)) {
            return false;
        }

        // The scheme and card config writes run under the TX.required handle, and markRollback
        // below undoes them together on failure.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 首先将主页的布局保存到保存主页布局的表中去
                Long schemeId = saveMainPageLayout(schemeType, layout, curSchemeId, saveAsObj);

                // Card configs are saved against the id returned for the scheme, which may be
                // newly created.
                saveMainPageAllCardConfig(schemeType, schemeId, layout, allCardConfigMap);

                // 当前方案id设置
                iPageCache.put(CardUtils.PGCACHE_CURRENT_SCHEME, String.valueOf(schemeId));
                // Along with the scheme id above, the page cache records the saved scheme's type
                // and layout for later reads on this page.
                iPageCache.put(CardUtils.PGCACHE_CURRENT_SCHEME_TYPE, schemeType.getValue());
                iPageCache.put(CardUtils.PGCACHE_GRID_LAYOUT, layout);
                // 保存日志

                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme");
                // The saved scheme is loaded again to get its name and number for the operation
                // log.
                String schemeName = schemeObj.getString("name");
                String schemeNum = schemeObj.getString("number");
                addLog(schemeName, schemeNum, schemeType);

            } catch (Exception e1) {
                // 出现异常，事务标记为rollback
                txHandle.markRollback();
                String errorInfo = ResManager.loadKDString("保存失败:", "CardUtils_16", BOS_PORTAL_PLUGIN);
                log.info(errorInfo, e1);
                // The exception message is shown to the user after the localized prefix.
                iFormView.showErrorNotification(errorInfo + e1.getMessage());
                return false;
            }
        }
        return true;
    }

    
    /**
     * Writes a "save" entry to the operation log for portal_scheme, with the scheme number as
     * keyword and a description naming the scheme type and name.
     */
    private void addLog(String schemeName, String schemeNum, SchemeType schemeType) {
        OpLogAppInfo opLog = new OpLogAppInfo();
        opLog.setBizObjID("portal_scheme");
        opLog.setBizAppID("2deb950100005dac");
        opLog.setKeyWord(schemeNum);
        opLog.setOpName("save", new MultiLangEnumBridge("保存", "CardUtils_9",
                BOS_PORTAL_PLUGIN));
        opLog.setOpDesc(new MultiLangEnumBridge("成功保存%1$s“%2$s”。", "CardUtils_14",
                        BOS_PORTAL_PLUGIN), schemeType.getName(), schemeName);
        PortalLogUtils.addLog(opLog);
    }

    /**
     * 将方案设为当前用户的默认方案
     */
    public static void setDefaultMainPageLayout(Long schemeId, String pageType, String bizappId, String entityId) {
        // The default choice is stored per user in portal_scheme_user_rel; the lookup matches on
        // the linked scheme's page type plus app or form, without enable or license mode
        // conditions.
        Long userId = RequestContext.get().getCurrUserId();

        String selectProperties = "id,scheme.id, scheme.schemetype, scheme.pagetype, scheme.enable,scheme.bizapp,scheme.formnum";
        List<QFilter> filterList = new ArrayList<>();
        QFilter userFilter = new QFilter("user", "=", userId);
        filterList.add(userFilter);
        if (PAGETYPE_MAINPAGE.equals(pageType)) {
            QFilter mainPageFilter = new QFilter("scheme.pagetype", "=", PAGETYPE_MAINPAGE);
            filterList.add(mainPageFilter);
        } else if (PAGETYPE_APP.equals(pageType)) {
            // An empty bizappId leaves the app unfiltered, so any app page relation of the user
            // matches.
            if (StringUtils.isNotEmpty(bizappId)) {
                QFilter bizAppFilter = new QFilter("scheme.bizapp", "=", bizappId);
                filterList.add(bizAppFilter);
            }

            QFilter appPageFilter = new QFilter("scheme.pagetype", "=", PAGETYPE_APP);
            filterList.add(appPageFilter);
        } else {
            QFilter formNumFilter = new QFilter("scheme.formnum", "=", entityId);
            filterList.add(formNumFilter);
            QFilter customPageFilter = new QFilter("scheme.pagetype", "=", PAGETYPE_CUSTOM);
            filterList.add(customPageFilter);
        }

        QFilter[] filters = filterList.toArray(new QFilter[0]);
        DynamicObjectCollection userScthemeCol = QueryServiceHelper.query("portal_scheme_user_rel", selectProperties, filters);
        // 已有默认方案关系则更新，否则新增
        if (userScthemeCol != null && userScthemeCol.size() != 0) {
            // Only the first matching relation is repointed to schemeId; other matches are left as
            // they are.
            DynamicObject dyobj = (DynamicObject) userScthemeCol.get(0);
            addOrUpdateSctheme(dyobj.getLong("id"), userId, schemeId, Boolean.FALSE);
        } else {
            addOrUpdateSctheme(null, userId, schemeId, Boolean.TRUE);
        }

        // schemeId must name an existing scheme, since its name is read for the log after the
        // relation is written.
        DynamicObject schemeObj = BusinessDataServiceHelper.loadSingle(schemeId, "portal_scheme");
        String schemeName = schemeObj.getString("name");
        PortalLogUtils.addLog("portal_scheme", "2deb950100005dac", "setDefault",
                new MultiLangEnumBridge("设为默认", "CardUtils_12", BOS_PORTAL_PLUGIN),
                new MultiLangEnumBridge("%s设置为默认。", "CardUtils_13", BOS_PORTAL_PLUGIN),
                schemeName);
    }

    /**
     * 获取当前用户设为默认的方案id，没有则返回null
     */
    public static Long getDefaultSchemeId(String pageType, String bizappId, String entityId) {
        // Without a view, shared schemes are returned without the share range check.
        return getDefaultSchemeId(pageType, bizappId, entityId, null);
    }

    /**
     * 获取当前用户设为默认的方案id，没有或共享方案已不可用时返回null
     */
    public static Long getDefaultSchemeId(String pageType, String bizappId, String entityId, IFormView formView) {
        //只查询当前用户关联的默认方案(包括个性化方案和共享方案)
        Long userId = RequestContext.get().getCurrUserId();

        String selectProperties = "id,scheme, scheme.schemetype, scheme.pagetype, scheme.enable,scheme.bizapp,scheme.formnum";
        List<QFilter> filterList = new ArrayList<>();
        QFilter userFilter = new QFilter("user", "=", userId);
        filterList.add(userFilter);
        // Unlike setDefaultMainPageLayout, disabled schemes and schemes saved under another
        // license mode value are excluded.
        QFilter enableFilter = new QFilter("scheme.enable", "=", Boolean.TRUE);
        filterList.add(enableFilter);
        if (PAGETYPE_MAINPAGE.equals(pageType)) {
            QFilter mainPageFilter = new QFilter("scheme.pagetype", "=", PAGETYPE_MAINPAGE);
            filterList.add(mainPageFilter);
        } else if (PAGETYPE_APP.equals(pageType)) {
            if (StringUtils.isNotEmpty(bizappId)) {
                QFilter bizAppFilter = new QFilter("scheme.bizapp", "=", bizappId);
                filterList.add(bizAppFilter);
            }

            QFilter appPageFilter = new QFilter("scheme.pagetype", "=", PAGETYPE_APP);
            filterList.add(appPageFilter);
        } else {
            QFilter formNumFilter = new QFilter("scheme.formnum", "=", entityId);
            filterList.add(formNumFilter);
            QFilter customPageFilter = new QFilter("scheme.pagetype", "=", PAGETYPE_CUSTOM);
            filterList.add(customPageFilter);
        }

        QFilter modelTypeFilter = new QFilter("scheme.ismultiorg", "=", convertModeType());
        filterList.add(modelTypeFilter);
        QFilter[] filters = filterList.toArray(new QFilter[filterList.size()]);
        DynamicObject dyobj = BusinessDataServiceHelper.loadSingleFromCache("portal_scheme_user_rel", selectProperties, filters);
        if (dyobj != null) {
            String schemeType = dyobj.getString("scheme.schemetype");
            DynamicObject schemeDyObj = dyobj.getDynamicObject("scheme");
            if (schemeDyObj == null) {
                return null;
            }
            Long schemeId = schemeDyObj.getLong("id");
            //共享方案，判断是否为创建人，否则判断是否有共享权限。
            if (SchemeType.GroupScheme.getValue().equals(schemeType) && formView != null) {
                // A shared default is accepted at once for its creator; for anyone else it counts
                // only while its id is among getShareSchemeIds, so a revoked share returns null.
                boolean isOwner = CardUtils.checkCurSchemeOwner(userId, schemeId);
                if (isOwner) {
                    return schemeId;
                }
                //判断共享范围
                List<Long> schemeIds = getShareSchemeIds(userId, formView);
                if (schemeIds != null && schemeIds.contains(schemeId)) {
                    return schemeId;
                }
                //不在共享范围内
                return null;
            }
            // Personal and global defaults need no further check.
            return schemeId;
        }
        return null;

    }

    /**
     * Builds a fresh relation object each time; for an update it carries the existing id, so
     * SaveServiceHelper.update rewrites that row's user and scheme.
     */
    private static void addOrUpdateSctheme(Long id, Long userId, Long schemeId, Boolean isAdd) {
        List<DynamicObject> newDObjs = new ArrayList<>(1);
        DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("portal_scheme_user_rel");
        newDObj.set("user", userId);
        newDObj.set("scheme", schemeId);
        if (isAdd) {
            newDObjs.add(newDObj);
            SaveServiceHelper.save(newDObjs.get(0).getDataEntityType(), newDObjs.toArray(new Object[0]));
        } else {
            newDObj.set("id", id);
            newDObjs.add(newDObj);
            SaveServiceHelper.update(newDObj);
        }
    }

    /**
     * True only for a user of base type 200 who is in charge of at least one business partner; any
     * other type, or no type, gives false.
     */
    public static boolean isOutAdmin() {
        Long userId = RequestContext.get().getCurrUserId();
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        Map<Long, Integer> types = UserServiceHelper.getUserBaseTypeByIds(userIds);
        if (types != null && types.size() > 0) {
            Integer type = types.get(userId);
            // 外部用户为200
            if ("200".equals(String.valueOf(type))) {
                List<Long> bizPartners = UserServiceHelper.getInChargeOfBizPartnerByUserId(userId);
                if (bizPartners != null && bizPartners.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * 判断当前方案是否可以自定义，否则弹出指定提示
     *
     * @param formView 视图
     * @param schemeId 方案id
     * @return true可自定义、false不可自定义
     */
    public static boolean checkCanEditAndShowTip(IFormView formView, String schemeId, boolean showTip) {
        // Holders of the scheme modify permission may edit any scheme; everyone else falls back to
        // the scheme's own edit flag, enable state and creator.
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = CardUtils.checkHasModifySchemeRight(userId);

        if (hasPerm) {
            return true;
        }

        return CardUtils.checkCurSchemeCustomable(schemeId, formView, showTip);
    }

    /**
     * 根据不同方案类型获取当前类型的的方案
     *
     * @param schemeType 方案类型
     * @param curFormView 当前视图
     * @return 方案对象结果集
     */
    public static List<DynamicObject> getCurrentUserScheme(SchemeType schemeType, IFormView curFormView) {
        // Builds this page's scheme filter, narrows personal schemes to those the current user
        // created, and returns id, enable and sysscheme for every match.
        QFilter filters = getCurrentPortalSchemeFilters(curFormView);
        QFilter customFilter = new QFilter("schemetype", "=", schemeType.getValue());
        if (SchemeType.UserScheme == schemeType) {
            long userId = RequestContext.get().getCurrUserId();
            QFilter curUserScheme = new QFilter("creator", "=", userId);
            filters.and(curUserScheme);
        }
        filters.and(customFilter);

        Map<Object, DynamicObject> schemeDatas = BusinessDataServiceHelper.loadFromCache("portal_scheme",
                "id, enable, sysscheme", new QFilter[]{ filters });
        return new ArrayList<>(schemeDatas.values());
    }

    /**
     * 获取当前用户可用方案过滤
     *
     * @param curFormView 当前视图
     * @return 过滤条件列表
     */
    public static List<QFilter> getCurrentUserSchemeFilters(IFormView curFormView) {
        // Returns a single filter: this page's enabled schemes under the current license mode
        // value, limited to the user's own, global, or shared-with-them schemes.
        List<QFilter> rangeFilterList = new ArrayList<>();
        QFilter currentPortalSchemeFilters = getCurrentPortalSchemeFilters(curFormView);
        QFilter userSchemeFilter = getUserSchemeFilter(curFormView);
        currentPortalSchemeFilters.and(userSchemeFilter);
        rangeFilterList.add(currentPortalSchemeFilters);
        return rangeFilterList;
    }

    /**
     * 获取当前页面的 portal方案过滤
     *
     * @param curFormView 视图对象
     * @return 过滤条件
     */
    private static QFilter getCurrentPortalSchemeFilters(IFormView curFormView) {
        // Shared base for scheme lists: enabled, current license mode value and current page type,
        // plus the app id on app pages or the form number on custom grid pages.
        QFilter baseFilter = new QFilter("enable", "=", Boolean.TRUE);

        String modeType = convertModeType();
        QFilter modeTypeFilter = new QFilter("ismultiorg", "=", modeType);
        baseFilter.and(modeTypeFilter);

        String pageType = CardUtils.getPageType(curFormView);
        QFilter pageTypeFilter = new QFilter("pagetype", "=",pageType);
        baseFilter.and(pageTypeFilter);
        // 应用首页
        if (CardUtils.PAGETYPE_APP.equals(pageType)) {
            String bizappId = CardUtils.getAppIdFromView(curFormView);
            QFilter appFilter = new QFilter("bizapp", "=", bizappId);
            baseFilter.and(appFilter);

        }
        // 单据自定义栅格布局
        else if (PAGETYPE_CUSTOM.equals(pageType)) {
            String formNum = curFormView.getEntityId();
            QFilter formFilter = new QFilter("formnum", "=", formNum);
            baseFilter.and(formFilter);
        }
        return baseFilter;
    }

    /**
     * A scheme is visible when the user created it, when it is global, or when its id is among
     * getShareSchemeIds; the share lookup runs its queries on every call.
     */
    private static QFilter getUserSchemeFilter(IFormView curFormView) {
        long userId = RequestContext.get().getCurrUserId();
        QFilter curUserScheme = new QFilter("creator", "=", userId);
        QFilter sysDefScheme = new QFilter("schemetype", "=", SchemeType.SysDefScheme.getValue());
        curUserScheme.or(sysDefScheme);

        List<Long> groupSchemeIds = CardUtils.getShareSchemeIds(userId, curFormView);
        if (!kd.bos.util.CollectionUtils.isEmpty(groupSchemeIds)) {
            QFilter groupSchemeFilter = new QFilter("id", "in", groupSchemeIds);
            curUserScheme.or(groupSchemeFilter);
        }

        return curUserScheme;

    }



}
