/*
 * Computes the figure shown on a portal bill-count card, either a record count or a field sum, and
 * caches it per user and card settings. getBillCountWithCache reads the public cache switch and
 * returns a cached result unless refreshing. Otherwise it calls getBillCount, which first runs
 * checkBillCount for app, menu, filter-scheme and field permissions, then builds a
 * ListQueryParameter and invokes ListService in the entity's own app. The instance holds the view,
 * page cache, model and logger given to the constructor. Two static helpers check in the database
 * that a filter scheme exists and turn a timestamp into a label relative to today.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONArray;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.list.SummaryResult;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.list.ListQueryParameter;
import kd.bos.mservice.list.ListServiceResult;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.portal.model.CardCountType;
import kd.bos.portal.model.CountErrorCode;
import kd.bos.portal.model.CountRst;
import kd.bos.portal.model.CountStatusEnum;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class BillCountCardUtils {

  private static Log log = LogFactory.getLog(BillCountCardUtils.class);

  public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
  public static final String FILTERSCHEMA = "filterschema";
  public static final String ENTITYID = "entityid";
  public static final String FORM_SERVICE = "FormService";
  /**
   * Supplied by the calling form; the view also supplies the fallback app id and the no-permission
   * menu map used by the checks below.
   */
  private IFormView iFormView = null;
  private IPageCache iPageCache = null;
  private IDataModel iDataModel = null;
  private Log logger = null;
  /**
   * Used only in the same-day case of formateRelativeTime, where the label is followed by the
   * clock time, e.g. 14:05:09.
   */
  private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

  public BillCountCardUtils(IFormView pFormView, IPageCache pPageCache, IDataModel pDataModel,
      Log plogger) {
    this.iFormView = pFormView;
    this.iPageCache = pPageCache;
    this.iDataModel = pDataModel;
    this.logger = plogger;
  }

  public CountRst getBillCountWithCache(Map<String, String> cardMap, Boolean isRefresh,
      CardCountType cardCountType) {
    // Returns null, not a result, when any collaborator is missing, so callers must handle that
    // case.
    if (iFormView == null || iPageCache == null || iDataModel == null || logger == null) {
      return null;
    }
    // Caching defaults to on. A missing switch value, or a failure reading it, leaves caching
    // enabled, and any value other than "true" (case-insensitive) turns it off.
    Boolean isUseCache = true;
    try {
      Object object = SystemParamServiceHelper.loadPublicParameterFromCache("card_use_cache_enable");
      if (object != null) {
        isUseCache = Boolean.parseBoolean(object.toString());
      }
    } catch (Exception e) {
      logger.info("获取首页卡片使用缓存开关时间异常：", e);
    }
    // The key is built once because both the cache read and the later cache write use it.
    String key = getKey(cardMap, cardCountType);
    // 如果是刷新或者关闭缓存，就重新进行统计
    if (!isRefresh && isUseCache) {
      // cache
      CountRst countRst = getCountRstFromCache(key);
      // A miss, or an entry lacking either value or timestamp, yields null and falls through to a
      // fresh count.
      if (countRst != null) {
        return countRst;
      }
    }

    CountRst countRst;
    try {
      countRst = getBillCount(cardMap, cardCountType);
    } catch (Exception e) {
      logger.info("card count error: ", e);
      // A count that throws becomes an ERROR result with count "ERR" and the current epoch
      // milliseconds as its timestamp.
      countRst = new CountRst("ERR", Instant.now().toEpochMilli() + "",
          CountStatusEnum.ERROR.name());
    }

    // 缓存统计结果
    if (isUseCache && CountStatusEnum.SUCCESS.name().equals(countRst.getStatus())) {
      // Only successful results are stored, for 30 days, so getCountRstFromCache restores them with
      // SUCCESS status; an error is counted afresh at the next render.
      CacheUtil.putCardCountCache(key, countRst.getCount(), countRst.getTimeStamp(), 30,
          TimeUnit.DAYS);
    }
    return countRst;
  }

  /**
   * Returns a finished result when the card must not show a real figure, or null to let
   * getBillCount go on. The checks run in order: disabled app, menu without permission, deleted
   * scheme, scheme without permission, then unreadable sum field. The first hit wins.
   */
  private CountRst checkBillCount(Map<String, String> cardMap) {
    CountRst countRst = new CountRst();
    countRst.setTimeStamp(Instant.now().toEpochMilli() + "");
    Long userId = RequestContext.get().getCurrUserId();
    String appNum = cardMap.get("appnum");
    if (appNum != null) {
      // 获取菜单的权限
      AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
      String appId = appInfo.getId();
      Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
      if (disabledAppIds != null && disabledAppIds.contains(appId)) {
        countRst.setStatus(CountStatusEnum.ERROR.name());
        countRst.setCount("0");
        return countRst;
      }
      // The no-permission menus come from the noPermMenuMap custom parameter, keyed by app id. If
      // the parameter or the app's entry is missing, or the cast fails, the exception is only
      // logged and the menu check counts as passed.
      try {
        Map<String, Object> noPermMenuMap = (Map<String, Object>)this.iFormView
            .getFormShowParameter().getCustomParam("noPermMenuMap");
        Object noPermMenuIdsObj = noPermMenuMap.get(appId);
        JSONArray noPermMenuIds = (JSONArray)noPermMenuIdsObj;
        String menuid = cardMap.get("menuid");
        if (noPermMenuIds.contains(menuid)) {
          countRst.setStatus(CountStatusEnum.ERROR.name());
          countRst.setCount("0");
          return countRst;
        }
      } catch (Exception e) {
        this.logger.info("checkBillCount permission error", e);
      }
    }

    // 判断是否列表过滤方案是否被删除
    String filterSchemeId = cardMap.get("filterschema");
    if (StringUtils.isNotEmpty(filterSchemeId)) {
      if (!isHaveSchemeRecord(filterSchemeId)) {
        this.logger.debug(filterSchemeId + "列表过滤方案已经被删除");
        countRst.setStatus(CountStatusEnum.ERROR.name());
        // A deleted scheme shows a localized text in place of a number, and this is the only
        // branch here that also sets an error code.
        countRst.setCount(ResManager.loadKDString("方案已删除", "CardUtils_3", BOS_PORTAL_PLUGIN, new Object[0]));
        countRst.setErrorCode(CountErrorCode.SCHEMEDELETE.name());
        return countRst;
      }
      if (!OpenPageUtils.isHaveSchemeAuth(filterSchemeId, userId)) {
        this.logger.debug(filterSchemeId + "没有列表过滤方案权限");
        countRst.setStatus(CountStatusEnum.ERROR.name());
        countRst.setCount("0");
        return countRst;
      }
    }
    try {
      String formNum = cardMap.get(ENTITYID);
      String entityNum = CardUtils.getEntityNumByFormNum(formNum);
      String sumField = cardMap.get("sumfield");
      boolean hasFieldPerm = checkFieldPerm(appNum, entityNum, sumField);
      // An unreadable sum field is masked as "***". If resolving the entity or the rules throws,
      // the check is skipped and counting goes on.
      if (hasFieldPerm) {
        return null;
      }
      countRst.setStatus(CountStatusEnum.ERROR.name());
      countRst.setCount("***");
      return countRst;
    } catch (Exception e) {
      this.logger.info("checkFieldPerm fail", e);
    }
    return null;
  }

  /**
   * Only the last dot-separated segment of the field is compared, e.g. "entry.amount" is checked
   * as "amount". An empty field or an empty rule list means readable; any rule that lists the
   * column as unreadable denies it.
   */
  private boolean checkFieldPerm(String appNum, String entityNum, String field) {
    if (StringUtils.isEmpty(field)) {
      return true;
    }
    FieldControlRules fieldControlRules = PermissionServiceHelper.getFieldControlRules(
        RequestContext.get().getCurrUserId(), appNum, entityNum);
    List<FieldControlRuleDto> fieldControlRuleDtos = fieldControlRules.getFieldControlRuleDtos();
    if (CollectionUtils.isEmpty(fieldControlRuleDtos)) {
      return true;
    }
    String column = field;
    String[] split = field.split("\\.");
    int length = split.length;
    if (length > 0) {
      column = split[length - 1];
    }
    for (FieldControlRuleDto data : fieldControlRuleDtos) {
      FieldControlRule fieldControlRule = data.getFieldControlRule();
      Set<String> canNotReadFields = fieldControlRule.getCanNotReadFields();
      if (CollectionUtils.isEmpty(canNotReadFields)) {
        continue;
      }
      boolean contains = canNotReadFields.contains(column);
      if (contains) {
        return false;
      }
    }
    return true;
  }

  private CountRst getBillCount(Map<String, String> cardMap, CardCountType cardCountType) {
    CountRst countRst = checkBillCount(cardMap);
    if (countRst != null) {
      return countRst;
    }
    String formNum = cardMap.get(ENTITYID);
    String entityNum = CardUtils.getEntityNumByFormNum(formNum);
    String appNum = cardMap.get("appnum");
    // The same fallback is used in getKey, so the cache key and the query refer to the same app.
    if (StringUtils.isEmpty(appNum)) {
      // 如果没有 就应该获取当前的 应用id
      appNum = this.iFormView.getFormShowParameter().getAppId();
      this.logger.debug("未获取到单据统计卡片表单所在的应用，表单：" + entityNum);
    }
    String menuId = cardMap.get("menuid");
    // 获取 合计字段
    String sumField = cardMap.get("sumfield");
    boolean isolationOrg = CardUtils.getIsolationOrg(appNum, menuId);
    String params = null;
    // The menu's params string is parsed from JSON and passed to the query as custom params; a
    // menu id with no menu info leaves them unset.
    if (StringUtils.isNotEmpty(menuId)) {
      AppMenuInfo ami = AppMetadataCache.getAppMenuInfo(appNum, menuId);
      if (ami != null) {
        params = ami.getParams();
      }
    }

    // 获取列表表单配置
    FormConfig formConfig = FormMetadataCache.getListFormConfig(formNum);
    ListQueryParameter lqp = new ListQueryParameter();
    // A failure resolving the app's home form is only logged, and the query then goes out without
    // a parent form id.
    try {
      String appHomeFormId = AppMetadataCache.getAppInfo(appNum).getHomeNum();
      lqp.setParentFormId(appHomeFormId);
    } catch (Exception e) {
      this.logger.info(String.format("getAppInfo error, appNum:%s", appNum), e);
    }
    lqp.setBillFormId(formNum);
    lqp.setFormId(formConfig.getListFormId());
    lqp.setHasRight(true);
    lqp.setIsolationOrg(isolationOrg);
    if (!StringUtils.isEmpty(params)) {
      Map map = (Map)kd.bos.dataentity.serialization.SerializationUtils.fromJsonString(params, Map.class);
      lqp.setCustomParams(map);
    }

    String filterSchemeId = cardMap.get(FILTERSCHEMA);
    if (StringUtils.isNotEmpty(filterSchemeId)) {
      lqp.setFilterSchemeId(filterSchemeId);
    }

    lqp.setAppId(appNum);
    // 远程的服务可能不是appNum
    String serviceAppId = FormMetadataCache.getFormConfig(entityNum).getAppId();

    ListServiceResult result;
    // SUM asks getListSummaryResult for the single configured sum field; any other count type asks
    // getBillDataCount.
    if (CardCountType.SUM.name().equals(cardCountType.name())) {
      String[] sumFields = {sumField};
      result = (ListServiceResult)DispatchServiceHelper.invokeBOSService(serviceAppId,
          "ListService", "getListSummaryResult", new Object[] {lqp, sumFields});
    } else {
      result = (ListServiceResult)DispatchServiceHelper.invokeBOSService(serviceAppId,
          "ListService", "getBillDataCount", new Object[] {lqp});
    }
    this.logger.debug("getBillCount result:"
        + kd.bos.dataentity.serialization.SerializationUtils.toJsonString(result));

    String time = Instant.now().toEpochMilli() + "";
    // A missing, unsuccessful or empty result becomes count "0" with ERROR status, which is not
    // the same as a successful zero.
    if (result == null || !result.getSuccess() || result.getData() == null) {
      return new CountRst("0", time, CountStatusEnum.ERROR.name());
    }
    Object data = result.getData();
    String countStr;
    // List data is reduced by parseData to its first element; any other data is shown through
    // toString.
    if (data instanceof List) {
      countStr = parseData((List)data);
    } else {
      countStr = result.getData().toString();
    }
    return new CountRst(countStr, time, CountStatusEnum.SUCCESS.name());
  }

  /**
   * 解析合计数据返回数值
   */
  private String parseData(List list) {
    // Only the first element is read. A SummaryResult yields its precision-adjusted result,
    // anything else its toString; an empty list or an exception gives "0".
    if (list == null || list.size() == 0) {
      this.logger.debug("data is empty");
      return "0";
    }
    Object data = list.get(0);
    try {
      if (data instanceof SummaryResult) {
        SummaryResult sumData = (SummaryResult)data;
        return sumData.getNumberPrecision().getResult().toString();
      }
      this.logger.debug("BillCountCardUtils--parseData:"
          + kd.bos.dataentity.serialization.SerializationUtils.toJsonString(data));
      return data.toString();
    } catch (Exception e) {
      this.logger.info("BillCountCardUtils--parseData error", e);
    }
    return "0";
  }

  private CountRst getCountRstFromCache(String key) {
    Map<String, String> rstCache = CacheUtil.getCardCountCacheVal(key);
    if (rstCache != null && rstCache.size() > 0) {
      String value = rstCache.get("value");
      String timeStamp = rstCache.get("timeStamp");
      if (StringUtils.isNotEmpty(value) && StringUtils.isNotEmpty(timeStamp)) {
        CountRst countRst = new CountRst();
        countRst.setStatus(CountStatusEnum.SUCCESS.name());
        countRst.setCount(value);
        countRst.setTimeStamp(timeStamp);
        return countRst;
      }
    }
    return null;
  }

  private String getKey(Map<String, String> cardMap, CardCountType cardCountType) {
    String formNum = cardMap.get(ENTITYID);
    String appNum = cardMap.get("appnum");
    if (StringUtils.isEmpty(appNum)) {
      appNum = this.iFormView.getFormShowParameter().getAppId();
    }
    String menuId = cardMap.get("menuid");
    String filterSchemeId = cardMap.get("filterschema");
    String sumField = cardMap.get("sumfield");
    // The user id, app, menu, form, filter scheme, sum field and count type are all passed into
    // the key, so a change to any of them reads a different cache entry.
    return CacheUtil.getCardCountKey(RequestContext.get().getUserId(), appNum, menuId, formNum,
        filterSchemeId, sumField, cardCountType);
  }

  /**
   * 判断列表过滤方案是否存在
   */
  public static boolean isHaveSchemeRecord(String schemeId) {
    SqlParameter[] params = new SqlParameter[1];
    params[0] = new SqlParameter(":FSCHEMEID", 12, schemeId);
    String sql = "SELECT COUNT(1) FROM T_BAS_FILTERSCHEME T1 WHERE T1.FSCHEMEID =?";
    // True only when a row comes back and its count is above zero, i.e. at least one scheme with
    // this id exists.
    ResultSetHandler<Boolean> action = rs -> {
      if (rs.next() && rs.getInt(1) > 0) {
        return Boolean.TRUE;
      }
      return Boolean.FALSE;
    };
    return (Boolean)DB.query(DBRoute.basedata, sql, params, action);
  }

  /**
   * 格式化之前timeStamp 获取差异格式化结果
   */
  public static String formateRelativeTime(long timeStamp) {
    LocalDateTime localDateTime =
        Instant.ofEpochMilli(timeStamp).atZone(ZoneId.systemDefault()).toLocalDateTime();
    // Counts calendar days between the timestamp's local date and today in the system zone. For
    // example, 23:59 yesterday and 00:01 today differ by one day even though they are two minutes
    // apart.
    long between = ChronoUnit.DAYS.between(localDateTime.toLocalDate(), LocalDate.now());
    if (between == 0L) {
      String msg = ResManager.loadKDString("今天", "BillCountCardUtils_0", BOS_PORTAL_PLUGIN, new Object[0]);
      return msg + localDateTime.format(TIME_FORMATTER);
    }
    if (between == 1L) {
      return ResManager.loadKDString("昨天", "BillCountCardUtils_1", BOS_PORTAL_PLUGIN, new Object[0]);
    }
    if (between == 2L) {
      return ResManager.loadKDString("前天", "BillCountCardUtils_2", BOS_PORTAL_PLUGIN, new Object[0]);
    }
    // Days 3 to 6 share one label. Seven days or more, and also a timestamp in the future (a
    // negative difference), fall through to the last label.
    if (between >= 3L && between < 7L) {
      return ResManager.loadKDString("3天前", "BillCountCardUtils_3", BOS_PORTAL_PLUGIN, new Object[0]);
    }
    return ResManager.loadKDString("7天前", "BillCountCardUtils_4", BOS_PORTAL_PLUGIN, new Object[0]);
  }
}
