/*
 * Drives an online-user monitoring form with four tabs: current connections, online time,
 * historical detail and peak counts. Field changes, tab selection, toolbar refresh and chart point
 * clicks all lead into per-tab redraw methods. Each redraw picks a ChartDataService and a
 * DateRangeDTO, builds a date axis, fills a point-line chart and rebuilds an entry grid. The page
 * cache is the shared state. It holds each tab's radio choice, the custom date range bounds, flags
 * that mark a custom range as active, and a map from chart axis labels to timestamps that point
 * clicks read back. Logging out sessions takes two steps: the logoutuser operation asks for
 * confirmation, and confirmCallBack removes the sessions and writes audit log entries.
 */
package kd.bos.smc.user.plugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.SessionComService;
import kd.bos.login.service.impl.SessionComServiceImpl;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.log.LogServiceHelper;
import kd.bos.session.SessionInfo;
import kd.bos.smc.user.DateRange;
import kd.bos.smc.user.OnlineUserConts;
import kd.bos.smc.user.service.ChartDataService;
import kd.bos.smc.user.service.DataZoom;
import kd.bos.smc.user.service.DateRangeDTO;
import kd.bos.smc.user.service.OnlineMaxChartDataService;
import kd.bos.smc.user.service.OnlineTimeChartDataService;
import kd.bos.smc.user.service.OnlineUserChartDataService;
import kd.bos.smc.user.service.OnlineUserService;
import kd.bos.smc.user.utils.DateUtil;
import kd.bos.util.DisCardUtil;
import kd.bos.util.StringUtils;

/**
 * Registered in registerListener as the tab, click and toolbar-item listener. Every chart, radio
 * and grid is addressed by its form key string, so renaming a control on the form means changing
 * the matching literal here.
 */
public class OnlineUserPluginNew extends AbstractFormPlugin implements TabSelectListener, ClickListener, ItemClickListener {

    /** 日志. */
    private static Log logger = LogFactory.getLog(OnlineUserPluginNew.class);

    /**
     * Operation key that afterDoOperation compares against; it only opens the confirmation dialog,
     * and the logout itself happens in confirmCallBack.
     */
    public static final String LOGOUTUSER = "logoutuser";

    /**
     * Resource project name passed to every ResManager.loadKDString call so that the localized
     * messages resolve.
     */
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    /** 在线用户服务类. */
    private OnlineUserService onlineUserService;

    /** 日期格式. */
    private final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 初始化.
     */
    @Override
    public void initialize() {
        // Created once per plugin instance, before any event handler runs; setUserDetailBill
        // depends on this field being set.
        onlineUserService = new OnlineUserService();
    }

    /**
     * 事件注册.
     */
    @Override
    public void registerListener(EventObject e) {
        // Tab selection drives changeTab and exportButton, which restore the state of the newly
        // shown tab.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

        // Toolbar item clicks reach itemClick; only the refresh item is handled there.
        Toolbar toolbar = this.getView().getControl("toolbarap");
        toolbar.addItemClickListener(this);

        // Only the online-time and detail charts get click listeners, because only they cache
        // label-to-timestamp entries through setDateStrMap; clicks on the peak and number charts
        // never reach click().
        Chart onlineTimeChart = this.getControl("chart_online_time");
        onlineTimeChart.addClickListener(this);

        Chart onlineDetailChart = this.getControl("chart_online_detail");
        onlineDetailChart.addClickListener(this);

        // Clicking this label opens the login log list in a new main tab.
        Label loginLog = this.getControl("gotologinlog");
        loginLog.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Routes field changes. radiogroupfield belongs to the detail tab and radiogroup_time to
        // the online-time tab. Each radio clears its own tab's date range before querying, so a
        // radio period and a custom range are never both in effect for one tab.
        IPageCache pageCache = this.getView().getPageCache();
        String fieldKey = e.getProperty().getName();
        // Only the first change set entry is read; the new value is null when a radio or date is
        // cleared.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if ("radiogroupfield".equals(fieldKey) || "radiogroup_time".equals(fieldKey)) {
            if (null != newValue) {
                String value = (String)newValue;
                // True for radiogroupfield. It selects the daterangefield1 keys and makes
                // radioChange show detail data instead of online-time data.
                boolean radiogroupTime = "radiogroupfield".equals(fieldKey);
                this.getModel().setValue(radiogroupTime ? "daterangefield1_startdate" : "daterangefield_startdate", null);
                this.getModel().setValue(radiogroupTime ? "daterangefield1_enddate" : "daterangefield_enddate", null);
                // Remembered so that changeTab can restore this choice when the user comes back to
                // the tab.
                pageCache.put(fieldKey, value.toString());
                this.radioChange(value, radiogroupTime);
            }

        } else if ("radiogroup_num".equals(fieldKey)) {
            // No null check here: a null value reaches showOnlineNum, and there filterData keeps
            // no rows because null matches none of any, web or mobile.
            String value = (String)newValue;
            pageCache.put(fieldKey, value);
            this.showOnlineNum(value);
        } else if("radiogroup_max".equals(fieldKey)) {
            if(null != newValue) {
                String value = (String)newValue;
                // Picking a peak period clears the peak tab's custom range before redrawing, the
                // same way the other radios do.
                this.getModel().setValue("daterangefield_startdate_m", null);
                this.getModel().setValue("daterangefield_enddate_m", null);
                pageCache.put(fieldKey, value.toString());
                this.showMaxNumByRadio(value);
            }
        } else {
            // Every other field, including all the date range ends, goes to dateValueChange, which
            // ignores keys it does not list.
            this.dateValueChange(pageCache, newValue, fieldKey);
        }
    }

    /**
     * 日期改变.
     * @param pageCache 缓存
     * @param newValue 值
     * @param fieldKey 字段
     */
    private void dateValueChange(IPageCache pageCache, Object newValue, String fieldKey) {
        // Detail tab bounds are cached as DEFAULT_DATE_FORMAT strings; bindBetweenDate parses them
        // back and only queries once both ends are present.
        if ("daterangefield1_startdate".equals(fieldKey)) {
            String startDateStr = this.getDateStr(newValue);
            pageCache.put("daterangefield1_startdate", startDateStr);
            this.bindBetweenDate();
        } else if ("daterangefield1_enddate".equals(fieldKey)) {
            String startDateStr = this.getDateStr(newValue);
            pageCache.put("daterangefield1_enddate", startDateStr);
            this.bindBetweenDate();
        }

        // Online-time and peak bounds are cached as the string form of OnlineUserUtil.getTime;
        // dateChangeQuery later parses them with TIME_DATE_FORMAT. A cleared field caches null, so
        // the check that both ends are present fails.
        if ("daterangefield_startdate".equals(fieldKey) || "daterangefield_startdate_m".equals(fieldKey)) {
            Long time = getchangeTime(newValue);
            pageCache.put(fieldKey, time == null ? null : time + "");
            this.dateChangeQuery(fieldKey);
        } else if ("daterangefield_enddate".equals(fieldKey) || "daterangefield_enddate_m".equals(fieldKey)) {
            Long time = getchangeTime(newValue);
            pageCache.put(fieldKey, time == null ? null : time + "");
            this.dateChangeQuery(fieldKey);
        }
    }

    /**
     * 获取日期改变.
     * @param newValue 新值
     * @return 时间戳
     */
    private Long getchangeTime(Object newValue) {
        // Stays null for a cleared date so that callers can cache an empty bound.
        Long time = null;
        if (null != newValue) {
            Date date = (Date)newValue;
            time = OnlineUserUtil.getTime(date);
        }
        return time;
    }

    /**
     * changeTab reads the same cached strings back with DATE_FORMAT, so that pattern and
     * DEFAULT_DATE_FORMAT have to read the same text.
     */
    private String getDateStr(Object newValue) {
        String str = null;
        if (null != newValue) {
            str = DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).format((Date)newValue);
        }
        return str;
    }

    /**
     * 根据切换展示峰值数据.
     * @param value 展示方式
     */
    private void showMaxNumByRadio(String value) {
        // Maps "2" to week, "3" to month and "4" to year. Any other value, including "1", falls
        // back to dateTypeDay, which showMaxChart ignores, so the peak chart is left as it was.
        if(null == value) {
            return;
        }
        String type = "dateTypeDay";
        switch(value) {
            case "2":
                type = "dateTypeWeek";
                break;
            case "3":
                type = "dateTypeMonth";
                break;
            case "4":
                type = "dateTypeYear";
                break;
            default:
                break;
        }
        showMaxChart(type);
    }

    /**
     * 日期查询.
     * @param fieldKey 字段
     */
    private void dateChangeQuery(String fieldKey) {
        // The query runs when the changed key's tab has both ends cached. The _m suffix on the
        // changed key decides whose range, service and chart are used: the online-time chart by
        // default, or the peak chart.
        IPageCache pageCache = this.getView().getPageCache();

        boolean f = pageCache.get("daterangefield_startdate") != null && pageCache.get("daterangefield_enddate") != null;
        boolean f1 = pageCache.get("daterangefield_startdate_m") != null && pageCache.get("daterangefield_enddate_m") != null;

        if (fieldKey.endsWith("_m") ? f1 : f) {
            try {
                String start = pageCache.get("daterangefield_startdate");
                String end = pageCache.get("daterangefield_enddate");

                ChartDataService chartDataService = new OnlineTimeChartDataService();
                String chart = "chart_online_time";
                // Peak bounds use their own cache keys and OnlineMaxChartDataService; the peak
                // radio is cleared so the custom range takes over.
                if(fieldKey.endsWith("_m")) {
                    // 如果是峰值图表
                    start = pageCache.get("daterangefield_startdate_m");
                    end = pageCache.get("daterangefield_enddate_m");
                    chartDataService = new OnlineMaxChartDataService();
                    chart = "chart_online_max";
                    // 清除单选状态
                    this.getModel().setValue("radiogroup_max", null);
                } else {
                    // For the online-time tab, its period radio is cleared instead.
                    this.getModel().setValue("radiogroup_time", null);
                }
                // Cached values are OnlineUserUtil.getTime numbers held as strings.
                // TIME_DATE_FORMAT must parse them, and a failure is rethrown as a KDBizException
                // carrying the parse message.
                Date startDate = DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).parse(start);
                Date endDate = DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).parse(end);
                String key = fieldKey.endsWith("_m") ? "daterangefield_startdate_m" : "daterangefield_startdate";
                // When the span is over a year, lessThenYear shows an error and clears both
                // bounds, so no query runs.
                if (lessThenYear(startDate, endDate, key, fieldKey.endsWith("_m") ? "daterangefield_enddate_m" : "daterangefield_enddate")) {
                    // Dropping the remembered radio and setting the flag to "Y" lets changeTab
                    // redraw the peak custom range, through KEY_STARTDATE_M, when the tab is
                    // selected again.
                    pageCache.remove(fieldKey.endsWith("_m") ? "radiogroup_max" : "radiogroup_time");
                    pageCache.put(fieldKey.endsWith("_m") ? "KEY_STARTDATE_M" : "KEY_STARTDATE", "Y");
                    // dateTypeCustom with an explicit range; setDateRange leaves a range that is
                    // already set untouched.
                    DateRangeDTO dateRangeDTO = new DateRangeDTO("dateTypeCustom");
                    dateRangeDTO.setDateRange(new DateRange(startDate, endDate));
                    this.setUserNumToChartInDeatil(dateRangeDTO, chartDataService, chart);
                    if (!fieldKey.endsWith("_m")) {
                        // The online-time tab also fills its label and table for the range, as on entry.
                        Map<String, Long> days = new HashMap<>(2);
                        days.put("start", Long.valueOf(start));
                        days.put("end", Long.valueOf(end));
                        getOnlineTime();
                        this.getOnlineData(days);
                    }
                }
            } catch (ParseException e) {
                throw new KDBizException(e.getMessage());
            }
        }

        //选中radion
        // 清除日期选择是要把之前选中的单选框清除。
        if(pageCache.get("daterangefield_startdate_m") == null && pageCache.get("daterangefield_enddate_m") == null && pageCache.get("radiogroup_max") == null) {
            // 默认选中
            this.setRadioValue("tabpage_online_max", "2");
        }
    }

    /**
     * Radio选择后查询.
     * @param value 展示方式
     * @param flag 是否展示详情
     */
    private void radioChange(String value, boolean flag) {
        // Maps "1" to day, "2" to week, "3" to month and "4" to year; other values do nothing.
        // flag true sends the period to the detail chart plus bill grid, and false sends it to the
        // online-time chart and table.
        if (value==null) {
            return;
        }
        switch (value) {
            case "1":
                userDailyData(flag);
                break;
            case "2":
                userWeekData(flag);
                break;
            case "3":
                userMonthData(flag);
                break;
            case "4":
                userYearData(flag);
                break;
            default: break;
        }
    }

    /**
     * 获取年的数据.
     * @param flag 是否展示账单
     */
    private void userYearData(boolean flag) {
        // The DTO carries only a type here. Its range is filled in later by setDateRange, from the
        // dates OnlineUserUtil generates for that type.
        if (flag) {
            this.bindUserDeatilData(new DateRangeDTO("dateTypeYear"), true);
        } else {
            this.showOnlineTime("dateTypeYear");
        }
    }

    /**
     * 获取当月数据.
     * @param flag 是否展示账单
     */
    private void userMonthData(boolean flag) {
        // Same split as userYearData, for the month period.
        if (flag) {
            this.bindUserDeatilData(new DateRangeDTO("dateTypeMonth"), true);
        } else {
            this.showOnlineTime("dateTypeMonth");
        }
    }

    /**
     * 获取当周数据.
     * @param flag 是否展示账单
     */
    private void userWeekData(boolean flag) {
        // Same split as userYearData, for the week period.
        if (flag) {
            this.bindUserDeatilData(new DateRangeDTO("dateTypeWeek"), true);
        } else {
            this.showOnlineTime("dateTypeWeek");
        }
    }

    /**
     * 获取当日数据.
     * @param flag 是否展示账单
     */
    private void userDailyData(boolean flag) {
        // Same split as userYearData, for the day period.
        if (flag) {
            this.bindUserDeatilData(new DateRangeDTO("dateTypeDay"), true);
        } else {
            this.showOnlineTime("dateTypeDay");
        }
    }

    /**
     * 日期范围绑定.
     */
    private void bindBetweenDate() {
        try {
            // Once both detail bounds are cached, the detail radio is cleared and the range is
            // queried. A parse failure is only logged here, unlike dateChangeQuery, which throws.
            IPageCache pageCache = this.getView().getPageCache();

            if (pageCache.get("daterangefield1_startdate") != null && pageCache.get("daterangefield1_enddate") != null) {
                this.getModel().setValue("radiogroupfield", null);
                Date startDate = DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).parse(pageCache.get("daterangefield1_startdate"));
                Date endDate = DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).parse(pageCache.get("daterangefield1_enddate"));

                // A span over a year clears both detail fields and their cache entries and skips
                // the query.
                if (lessThenYear(startDate, endDate, "daterangefield1_startdate", "daterangefield1_enddate")) {
                    pageCache.remove("radiogroupfield");
                    // The flag tells changeTab to redraw this custom range rather than restore a
                    // radio when the detail tab is reselected.
                    pageCache.put("KEY_STARTDATE1", "Y");
                    this.bindUserDeatilData(new DateRangeDTO("dateTypeCustom", new DateRange(startDate, endDate)), true);
                }
            }
            // 清除日期选择是要把之前选中的单选框清除。
            if (pageCache.get("daterangefield1_startdate") == null && pageCache.get("daterangefield1_enddate") == null) {
                // 默认选中
                setRadioValue("tabpage_online_detail", "3");
            }
        } catch (ParseException e) {
            logger.info("在线用户日期解析异常:", e.getMessage(), e);
        }
    }

    /**
     * 判断日期范围只否小于一年.
     * @param startDate 开始日期
     * @param endDate 结束日期
     * @return 是否
     */
    private boolean lessThenYear(Date startDate, Date endDate, String keyStart, String keyEnd) {
        // Adds one calendar year to the start's year, month and day, keeping its time of day, and
        // rejects an end later than that instant. Example: start 2023-03-15 00:00 gives a limit of
        // 2024-03-15 00:00; an end exactly at the limit passes, and one millisecond later fails. A
        // start of Feb 29 rolls over to Mar 1 of the next year because Calendar is lenient.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        calendar.set(year + 1, month, day);
        if (endDate.getTime() > calendar.getTimeInMillis()) {
            // On rejection the fields and cache entries are both cleared, so a half-kept range
            // cannot trigger a later query.
            this.getView().showErrorNotification(ResManager.loadKDString("时间跨度不能超过一年，请重新选择。", "OnlineUserPluginNew_3", BOS_PORTAL_PLUGIN, new Object[0]));
            // 清空日期数据
            this.getModel().setValue(keyStart, null);
            this.getModel().setValue(keyEnd, null);
            IPageCache pageCache = this.getPageCache();
            pageCache.remove(keyStart);
            pageCache.remove(keyEnd);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void click(EventObject evt) {
        // For chart clicks, getName returns the clicked x-axis label. setDateStrMap cached each
        // label against the epoch milliseconds of its day.
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof PointLineChart) {
            PointLineChart chart = (PointLineChart)source;
            ChartClickEvent e = (ChartClickEvent)evt;
            String key = chart.getKey();
            if ("chart_online_time".equals(key)) {
                // The timestamp is reformatted with TIME_DATE_FORMAT and parsed as a Long, so that
                // pattern must produce digits only. Only "end" is set, and getOnlineData uses it
                // as the start as well, so the table shows that single day.
                Long timeFromCache = getTimeFromCache(e.getName());
                if (timeFromCache != null) {
                    String format = DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).format(timeFromCache);
                    Map<String, Long> hashMap = new HashMap<>(1);
                    hashMap.put("end", Long.valueOf(format));
                    this.getOnlineData(hashMap);
                }
            }

            // Detail chart clicks narrow the bill grid to the clicked day and leave the chart as
            // it is.
            if ("chart_online_detail".equals(key)) {
                chartPonitClickEvent(evt);
            }
        }

        if (source instanceof Label) {
            Label loginLog = (Label)source;
            if ("gotologinlog".equals(loginLog.getKey())) {
                // Opens the bos_list form over the login log entity, not a single record.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setFormId("bos_list");
                // 登录日志
                showParameter.setBillFormId("bos_login_log_new");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * 折线图节点点击事件.
     * @param evt
     */
    private void chartPonitClickEvent(EventObject evt) {
        // Builds a whole-day range from the label's cached timestamp. Example: a cached instant on
        // 05-06 becomes 00:00:00 of that day through 86,399,999 ms later, the last millisecond
        // before the next midnight. A label with no cache entry does nothing.
        ChartClickEvent e = (ChartClickEvent)evt;
        String dateKey = e.getName();
        Long timeFromCache = getTimeFromCache(dateKey);
        if (timeFromCache != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(timeFromCache));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            long zero = calendar.getTimeInMillis();
            long twelve = zero + 3600 * 24 * 1000 - 1;
            DateRange dateRange = new DateRange(new Date(zero), new Date(twelve));

            // Only the bill grid is reloaded; delete=true also sends its paging back to page one.
            this.setUserDetailBill(dateRange, true);
        }
    }

    /**
     * 从缓存获取时间戳.
     * @param dateKey 键
     * @return 时间戳
     */
    private Long getTimeFromCache(String dateKey) {
        // Returns null when the label was never cached, which both click paths treat as nothing to
        // do. Both charts write the same MM-dd keys, so a label resolves to whichever chart cached
        // it last.
        IPageCache pageCache = this.getPageCache();
        String timestamp = pageCache.get(dateKey);
        if (timestamp == null) {
            return null;
        }
        Long timestampLong = Long.valueOf(timestamp);
        return timestampLong;
    }

    /**
     * 刷新事件.
     * @param evt 点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Refresh resets the current tab to its default radio and redraws it. The defaults are any
        // for the number tab, "1" (day) for time, "3" (month) for detail and "2" (week) for peak.
        super.itemClick(evt);
        Tab tab = this.getView().getControl("tabap");
        String tabKey = tab.getCurrentTab();
        if("baritemap_reflesh".equals(evt.getItemKey())) {
            switch(tabKey) {
                case "tabpage_online_num":
                    setRadioValue(tabKey, "any");
                    showOnlineNum("any");
                    break;
                case "tabpage_noline_time":
                    setRadioValue(tabKey, "1");
                    // Online time is recalculated before the day chart and table read it, as
                    // changeTab also does on entering this tab.
                    OnlineUserUtil.calculateOnlineTime();
                    showOnlineTime("dateTypeDay");
                    break;
                case "tabpage_online_detail":
                    setRadioValue(tabKey, "3");
                    showOnlineDetail();
                    break;
                case "tabpage_online_max":
                    setRadioValue(tabKey, "2");
                    showOnlineMax("dateTypeWeek");
                    break;
                default:
                    break;
            }
            // The success message is shown for any current tab, even one that matched no case.
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功。", "OnlineUserPluginNew_4", BOS_PORTAL_PLUGIN, new Object[0]));
        }
    }

    /**
     * 按钮点击后触发事件.
     * @param args 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if (LOGOUTUSER.equals(operateKey)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            // Counts the selected grid rows. With none selected a tip is shown and no dialog
            // opens; otherwise the count goes into the confirmation text, and the callback id
            // "logoutUser" routes the answer to confirmCallBack.
            int selectRows = entryGrid.getSelectRows().length;

            if (selectRows <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OnlineUserPluginNew_10", BOS_PORTAL_PLUGIN, new Object[0]));
                return;
            }
            this.getView().showConfirm(String.format(ResManager.loadKDString("注销选中的%s个会话，被注销会话的用户将自动退出登录，操作无法恢复，请谨慎操作。", "OnlineUserPluginNew_7", BOS_PORTAL_PLUGIN, new Object[0]), selectRows),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("logoutUser", this));

        }
    }

    /**
     * Radio赋值.
     * @param currentTab 页签
     * @param value 值
     */
    private void setRadioValue(String currentTab, String value) {
        // Maps a tab to its radio, and any unknown tab falls back to radiogroup_num. It writes
        // both the cache and the model, so changeTab's remembered value and the visible selection
        // stay in step.
        String radio = "radiogroup_num";
        switch(currentTab) {
            case "tabpage_online_num":
                break;
            case "tabpage_noline_time":
                radio = "radiogroup_time";
                break;
            case "tabpage_online_detail":
                radio = "radiogroupfield";
                break;
            case "tabpage_online_max":
                radio = "radiogroup_max";
                break;
            default:
                break;
        }
        this.getPageCache().put(radio, value);
        this.getModel().setValue(radio, value);
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Restores the tab's own state first, then switches which export and logout buttons are
        // visible.
        String tabKey = event.getTabKey();
        changeTab(tabKey);
        this.exportButton();
    }

    /**
     * 页签切换.
     * @param tabKey 页签
     */
    private void changeTab(String tabKey) {
        // For the detail and peak tabs, an active custom range is redrawn when its flag is "Y" and
        // no radio is remembered; otherwise the remembered radio, or the tab default, is
        // reapplied. The number and time tabs only reapply their radio.
        IPageCache pageCache = this.getPageCache();
        switch (tabKey) {
            case "tabpage_online_num":
                String value = pageCache.get("radiogroup_num");
                setRadioValue(tabKey, StringUtils.isNotEmpty(value) ? value : "any");
                break;
            case "tabpage_noline_time":
                // Online time is recalculated whenever this tab is entered, before the radio redraws it.
                OnlineUserUtil.calculateOnlineTime();
                String value1 = pageCache.get("radiogroup_time");
                setRadioValue(tabKey, StringUtils.isNotEmpty(value1) ? value1 : "1");
                break;
            case "tabpage_online_detail":
                try {
                    String value2 = pageCache.get("radiogroupfield");
                    String s = pageCache.get("KEY_STARTDATE1");
                    if (StringUtils.isEmpty(value2) && "Y".equals(s)) {
                        String start = pageCache.get("daterangefield1_startdate");
                        String end = pageCache.get("daterangefield1_enddate");

                        // Reads the strings written by getDateStr with DATE_FORMAT (yyyy-MM-dd).
                        Date parse = this.DATE_FORMAT.parse(start);
                        Date parse1 = this.DATE_FORMAT.parse(end);
                        this.bindUserDeatilData(new DateRangeDTO("dateTypeCustom", new DateRange(parse, parse1)), true);
                    } else {
                        setRadioValue(tabKey, StringUtils.isNotEmpty(value2) ? value2 : "3");
                    }
                } catch (Exception e) {
                    // Parse or query failures while switching tabs are only logged, so the tab
                    // keeps its previous content.
                    logger.info("bindUserDeatilData error", e);
                }
                break;
            case "tabpage_online_max":
                try {
                    String value3 = pageCache.get("radiogroup_max");
                    String s = pageCache.get("KEY_STARTDATE_M");
                    if(StringUtils.isEmpty(value3) && "Y".equals(s)) {
                        String start = pageCache.get("daterangefield_startdate_m");
                        String end = pageCache.get("daterangefield_enddate_m");
                        // Peak bounds were cached as getTime numbers, so they are parsed with
                        // TIME_DATE_FORMAT, as dateChangeQuery does.
                        Date parse = DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).parse(start);
                        Date parse1 = DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).parse(end);

                        this.setUserNumToChartInDeatil(new DateRangeDTO("dateTypeCustom", new DateRange(parse, parse1)), new OnlineMaxChartDataService(), "chart_online_max");
                    } else {
                        setRadioValue(tabKey, StringUtils.isNotEmpty(value3) ? value3 : "2");
                    }
                } catch (Exception e) {
                    logger.info("setUserNumToChartInDeatil error", e);
                }
                break;
        }
    }

    /**
     * 展示峰值.
     * @param dateType 日期类型
     */
    private void showOnlineMax(String dateType) {
        // Peak tab refresh entry; it only delegates to showMaxChart.
        showMaxChart(dateType);
    }

    /**
     * 展示峰值.
     * @param dateType 日期类型
     */
    private void showMaxChart(String dateType) {
        // Day peaks are drawn on the number tab by showMaxOfDay, so the peak chart only redraws
        // for week, month and year.
        if (!"dateTypeDay".equals(dateType)) {
            // 查看周或月或年的峰值在线用户数
            ChartDataService chartDataService = new OnlineMaxChartDataService();
            this.setUserNumToChartInDeatil(new DateRangeDTO(dateType), chartDataService, "chart_online_max");
        }
    }

    /**
     * 以天为维度展示.
     * @param dateType 类型
     * @param type 用户类型
     */
    private void showMaxOfDay(String dateType, String type) {
        // 查看当前日的峰值在线用户数
        Date now = new Date();
        // Queries today as a one-day range. type is the client filter (any, web or mobile) passed
        // from the number tab. The keys that come back are minute-of-day strings, which
        // changeMaxTimeType turns into clock labels.
        Map<String, Number> maxNumFromDate = OnlineUserUtil.getMaxNumFromDate(new DateRangeDTO(dateType, new DateRange(now, now)), type);
        List<ItemValue> value = new ArrayList<>();
        this.changeMaxTimeType(maxNumFromDate, value);
        this.showUserLineMaxChart(value, "chart_online_num", OnlineUserConts.X_NUMBER);
    }

    /**
     * 转换时间格式.
     * @param maxNumFromDate 最大值
     * @param value 值
     */
    private void changeMaxTimeType(Map<String, Number> maxNumFromDate, List<ItemValue> value) {
        // Keys are minutes since midnight: hour = key / 60 and minute = remainder, padded to two
        // digits. Example: "605" gives h=10, m=5 and the label "10:05"; "600" gives "10:00". Only
        // one entry per hour is kept, so two keys in the same hour overwrite each other.
        Map<Integer, String> date = new HashMap<>(24);
        Map<Integer, Number> data = new HashMap<>(24);
        for (Map.Entry<String, Number> entry : maxNumFromDate.entrySet()) {
            int h = Integer.parseInt(entry.getKey()) / 60;
            int m = Integer.parseInt(entry.getKey()) - h * 60;
            // 分钟为只有一位时，补0.例如1分转换为01分
            String mi = "00";
            if(m > 0 && m < 10) {
                mi = "0" + m;
            }
            if(m >= 10) {
                mi = m + "";
            }
            date.put(h, h + ":" + mi);
            data.put(h, entry.getValue());
        }

        int hour = 24;
        // Always fills 24 hourly slots. Hours without data are labelled "H:00"; past hours get 0,
        // while the current and later hours stay null so the line stops at now. Example: at 14:30,
        // empty hours 0 to 13 get 0, and 14 to 23 get null.
        for (int i = 0; i < hour; i++) {
            Number v = null;
            String dateStr = "";
            if (StringUtils.isEmpty(date.get(i))) {
                dateStr = i + ":00";
                // 已过去的整点无数据时记为0
                if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) > i) {
                    v = 0;
                }
            } else {
                dateStr = date.get(i);
                v = data.get(i);
            }
            value.add(new ItemValue(dateStr, v));
        }
    }

    /**
     * 新建时触发事件.
     * @param e 事件参数
     */
    public void createNewData(BizDataEventArgs e) {
        // 实体分录,排序
        this.getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    /**
     * 创建完新数据后执行.
     * @param e 事件参数
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The online-time tab starts hidden; the form opens on the number tab with all clients,
        // and the radio is set to match.
        super.afterCreateNewData(e);
        this.getView().setVisible(false, "tabpage_noline_time");
        // 连接用户数量
        this.showOnlineNum("any");
        this.setRadioValue("tabpage_online_num", "any");
        this.exportButton();
    }

    /**
     * 导出按钮展示.
     */
    private void exportButton() {
        // Shows the current tab's export button and hides the other two. The logout button is
        // visible only on the number tab, and the peak tab hides all three exports and returns
        // early.
        Tab tab = this.getView().getControl("tabap");
        String currentTab = tab.getCurrentTab();

        String button = null;
        String disableButton = null;
        String disableButton1 = null;

        switch (currentTab) {
            case "tabpage_online_num":
                button = "baritemap_exp_num";
                disableButton = "baritemap_exp_time";
                disableButton1 = "baritemap_exp_detail";
                this.getView().setVisible(true, "baritemap_logoutuser");
                break;
            case "tabpage_noline_time":
                button = "baritemap_exp_time";
                disableButton = "baritemap_exp_num";
                disableButton1 = "baritemap_exp_detail";
                this.getView().setVisible(false, "baritemap_logoutuser");
                break;
            case "tabpage_online_detail":
                disableButton = "baritemap_exp_num";
                disableButton1 = "baritemap_exp_time";
                button = "baritemap_exp_detail";
                this.getView().setVisible(false, "baritemap_logoutuser");
                break;
            case "tabpage_online_max":
                this.getView().setVisible(false,"baritemap_exp_num", "baritemap_exp_time", "baritemap_exp_detail");
                this.getView().setVisible(false, "baritemap_logoutuser");
                return;
            default:
                break;
        }
        if (null != button) {
            this.getView().setVisible(true, button);
        }
        this.getView().setVisible(false, disableButton, disableButton1);
    }

    /**
     * 展示详情.
     */
    private void showOnlineDetail() {
        // Month range, the same default that refresh selects with radio "3".
        DateRangeDTO dateRangeDTO = new DateRangeDTO("dateTypeMonth");
        this.bindUserDeatilData(dateRangeDTO, true);
    }

    /**
     * 绑定详情数据.
     * @param dateRangeDTO 日期类型
     * @param showBill 是否展示账单
     */
    private void bindUserDeatilData(DateRangeDTO dateRangeDTO, boolean showBill) {
        // 明细在线用户人数折线图
        ChartDataService chartDataService = new OnlineUserChartDataService();
        // The chart must be drawn first: when the DTO has no range, setDateRange fills it from the
        // generated date list, and the bill call below reads that range.
        this.setUserNumToChartInDeatil(dateRangeDTO, chartDataService, "chart_online_detail");

        if (showBill) {
            // 在线用户数详情
            this.setUserDetailBill(dateRangeDTO.getDateRange(), true);
        }
    }

    /**
     * 明细在线用户人数折线图
     * @param dateRangeDTO 日期类型
     * @param chartDataService 图标分类
     */
    private void setUserNumToChartInDeatil(DateRangeDTO dateRangeDTO, ChartDataService chartDataService, String chartName) {
        // Generates the period's dates, builds a zero-filled map keyed yyyy-MM-dd, overlays the
        // service's counts and keeps the values up to today. It then draws them against MM-dd
        // labels. A ParseException is only logged and leaves the date list empty.
        List<Date> dateList = new ArrayList<>();
        try {
            dateList = OnlineUserUtil.getDateListByType(dateRangeDTO.getDateType(), dateRangeDTO.getCrueentDay(), dateRangeDTO.getDateRange());
        } catch (ParseException e) {
            logger.info("在线用户日期解析异常:", e);
        }
        Map<String, Integer> dateRangMap = this.setDateRange(dateRangeDTO, dateList);

        // The service keys must match setDateRange's yyyy-MM-dd keys to land on an existing day;
        // bindDateNum casts every value to Integer.
        Map<String, Number> userNumMap = chartDataService.getYdata(dateRangeDTO);

        // 绑定日期数据
        List<Integer> dateNumList = this.bindDateNum(dateRangMap, userNumMap);
        // Labels run parallel to dateList and cover the whole period, while dateNumList stops at
        // today. The axis therefore shows future days with no points.
        List<String> dateStrList = OnlineUserUtil.getDateListForFormat(dateList, "MM-dd");
        // The peak chart gets label/value pairs and a custom tooltip. Other charts get plain
        // integers and cache their labels for point clicks.
        if("chart_online_max".equals(chartName)) {
            // 峰值特殊处理
            List<ItemValue> values = this.setValueToItem(dateNumList, dateStrList);
            this.showUserLineMaxChart(values, chartName, dateStrList);
        } else {
            this.setDateStrMap(dateStrList, dateList);
            // 展示数据
            this.showUserLineChart(dateNumList, chartName, dateStrList);
        }
    }

    /**
     * Pairs label i with count i, for as many counts as bindDateNum returned.
     */
    private List<ItemValue> setValueToItem(List<Integer> dateNumList, List<String> dateStrList) {
        List<ItemValue> itemValues = new ArrayList<>(32);
        for(int i = 0; i<dateNumList.size(); i++) {
            itemValues.add(new ItemValue(dateStrList.get(i), dateNumList.get(i)));
        }
        return itemValues;
    }

    /**
     * 在当前图表中放入峰值人数数据.
     * @param dateNumList 数据
     * @param echartsName 图表标识
     * @param propValue 维度值
     */
    private void showUserLineMaxChart(List<ItemValue> dateNumList, String echartsName,  Object propValue) {
        // Clears the chart, adds one default zoom slider, draws one unnamed line series and sets
        // the category axis labels from propValue. That is OnlineUserConts.X_NUMBER for the day
        // chart and the MM-dd list for the peak chart.
        PointLineChart control = getView().getControl(echartsName);
        control.clearData();
        List<DataZoom> dataZooms = new ArrayList<>();
        dataZooms.add(new DataZoom());
        control.addProperty("dataZoom", dataZooms);

        LineSeries series = control.createSeries("");
        ItemValue[] itemValues = dateNumList.toArray(new ItemValue[dateNumList.size()]);
        series.setData(itemValues);
        series.setPropValue("type", "line");
        series.setPropValue("showBackground", true);

        Axis xAxis = control.createXAxis("", AxisType.category);
        xAxis.setPropValue("data", propValue);
        control.createYAxis("", AxisType.value);
        this.setToolTipFormat(control);
        control.refresh();
    }

    /**
     * 格式化提示内容.
     * @param barchart
     */
    private void setToolTipFormat(PointLineChart barchart) {
        barchart.setShowTooltip(true);
        List<Object> toolTipFuncPath = new ArrayList<>();
        String maxNum = ResManager.loadKDString("峰值", "OnlineUserPluginNew_5", BOS_PORTAL_PLUGIN, new Object[0]);
        String time = ResManager.loadKDString("时间", "OnlineUserPluginNew_6", BOS_PORTAL_PLUGIN, new Object[0]);
        // JavaScript source for a template-literal tooltip showing the point's time and peak; a
        // null value, such as a future hour, shows as empty text.
        String formatter = "function(params){return `\n" +
                "\t\t\t" + time + "：${params[0].data.name} </br> \n" +
                "\t\t\t" + maxNum + "：${params[0].data.value!=null?params[0].data.value:''}\n" +
                "\t\t\t`;}";

        barchart.addTooltip("formatter", formatter);
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        // Marks tooltip.formatter as a function path, so the chart treats the formatter string as
        // code rather than literal text.
        barchart.addFuncPath(toolTipFuncPath);
    }

    /**
     * 明细在线用户人数折线图.
     * @param dateNumList 数据
     */
    private void showUserLineChart(List<Integer> dateNumList, String echartsName,  Object propValue) {
        // Same layout as showUserLineMaxChart, but the series takes a raw integer list and keeps
        // the default tooltip.
        PointLineChart control = getView().getControl(echartsName);
        control.clearData();
        List<DataZoom> dataZooms = new ArrayList<>();
        dataZooms.add(new DataZoom());
        control.addProperty("dataZoom", dataZooms);

        LineSeries series = control.createSeries("");
        series.setPropValue("data", dateNumList);
        series.setPropValue("type", "line");
        series.setPropValue("showBackground", true);

        Axis xAxis = control.createXAxis("", AxisType.category);
        xAxis.setPropValue("data", propValue);
        control.createYAxis("", AxisType.value);
        control.setShowTooltip(true);
        control.refresh();
    }

    /**
     * 将日期放入缓存.日期格式为：MM-dd
     * @param dateStrList 展示日期
     * @param dateList 日期
     */
    private void setDateStrMap(List<String> dateStrList, List<Date> dateList) {
        // Caches each MM-dd label against its day's epoch milliseconds as a string;
        // getTimeFromCache reads them back on point clicks. The same label in a later draw
        // overwrites the earlier entry.
        IPageCache pageCache = this.getView().getPageCache();
        int size = dateList.size();
        if (size != dateList.size()) {
            return;
        }
        for (int i = 0; i < size; i++) {
            pageCache.put(dateStrList.get(i), dateList.get(i).getTime() + "");
        }
    }

    /**
     * 绑定初始化日期数据.
     * @param dateRangMap 日期范围
     * @param userNumMap 用户数
     * @return 日期列表
     */
    private List<Integer> bindDateNum(Map<String, Integer> dateRangMap, Map<String, Number> userNumMap) {
        // Overlays service counts onto the zero-filled map. The LinkedHashMap keeps existing dates
        // in their order and appends unknown keys at the end. Values are collected up to and
        // including today's key. Example: a Monday-to-Sunday week viewed on Wednesday yields three
        // values. If today is not in the range, all values are kept. Counts must be Integer
        // instances because of the cast.
        List<Integer> list = new ArrayList<>();
        // 绑定用户数
        Iterator<Map.Entry<String, Number>> userNumMapIterator = userNumMap.entrySet().iterator();
        String now = DateUtil.getDateFormat(DateUtil.DEFAULT_DATE_FORMAT).format(new Date());
        while (userNumMapIterator.hasNext()) {
            Map.Entry<String, Number> entry = userNumMapIterator.next();
            dateRangMap.put(entry.getKey(), (Integer)entry.getValue());
        }
        boolean isLessThanNow = true;
        Iterator<Map.Entry<String, Integer>> dateRangMapIterator = dateRangMap.entrySet().iterator();
        while (dateRangMapIterator.hasNext()) {
            Map.Entry<String, Integer> entry = dateRangMapIterator.next();
            if (isLessThanNow) {
                list.add(entry.getValue());
            }
            if (now.equals(entry.getKey())) {
                isLessThanNow = false;
            }
        }
        return list;
    }

    /**
     * 计算记录range范围内的记录.
     * @param dateRangeDTO 日期类型
     * @param dateList 日期列表
     * @return 日期中日期开始到结束的所有日期
     */
    private Map<String,Integer> setDateRange(DateRangeDTO dateRangeDTO, List<Date> dateList) {
        // 日期集合
        Map<String, Integer> map = new LinkedHashMap<>(dateList.size());
        // Fills in a missing range from the first and last generated dates; bindUserDeatilData
        // then relies on this change to the DTO.
        if (dateRangeDTO.getDateRange() == null) {
            dateRangeDTO.setDateRange(new DateRange(dateList.get(0), dateList.get(dateList.size()-1)));
        }
        for (Date date : dateList) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            String dateStr = format.format(date);
            // Every day starts at 0, so days without records still plot a point.
            map.put(dateStr, 0);
        }
        return map;
    }

    /**
     * 展示在线时长图表数据.
     * @param type 日期类型
     */
    private void showOnlineTime(String type) {
        // Draws the online-time chart for the period, updates the total-time label, then fills the
        // per-user table for the same period.
        ChartDataService chartDataService = new OnlineTimeChartDataService();
        this.setUserNumToChartInDeatil(new DateRangeDTO(type), chartDataService, "chart_online_time");
        getOnlineTime();
        showOnlineTimeData(type);
    }

    /**
     * 展示在线时长.
     * @param type 类型
     */
    private void showOnlineTimeData(String type) {
        Map<String, Long> days = getOnlineDays(type);
        this.getOnlineData(days);
    }

    private void getOnlineData(Map<String, Long> days) {
        // Without a start, the end doubles as the start, so the query covers a single day. Both
        // bounds are numbers compared with datetime inclusively.
        Long start = days.get("start") == null ? days.get("end") : days.get("start");
        Long end = days.get("end");

        IDataModel model = this.getModel();
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_smc_onlinetime", "userid,logintimes,onlinetime,datetime", new QFilter[]{
                new QFilter("datetime", ">=", start), new QFilter("datetime", "<=", end)
        });

        // Groups records by user id; HashMap grouping leaves the row order unspecified.
        Map<String, List<DynamicObject>> userList = objectMap.keySet().stream().map(v -> objectMap.get(v)).collect(Collectors.groupingBy(v -> v.getString("userid.id")));
        model.deleteEntryData("entryentity1");
        int size = userList.size();
        // Rows are recreated each time, with one blank row kept when no user matched.
        model.batchCreateNewEntryRow("entryentity1", size>0 ? size : 1);
        int i = 0;
        for (Map.Entry<String, List<DynamicObject>> listEntry : userList.entrySet()) {
            List<DynamicObject> objects = listEntry.getValue();
            // Sums login counts and online time per user and averages over the number of records.
            // Example: three records of 1.5, 2 and 2.25 give a total of 5.75 and an average of
            // 5.75/3 = 1.9166…, rounded half-up to 1.92. online_day is the record count.
            Integer logintimes = objects.stream().map(v -> v.getInt("logintimes")).reduce(0, (x, y) -> x + y);
            BigDecimal onlinetime = objects.stream().map(v -> v.getBigDecimal("onlinetime")).reduce(BigDecimal.ZERO, (x, y) -> x.add(y)).setScale(2, BigDecimal.ROUND_HALF_UP);
            model.setValue("userid_time", listEntry.getKey(), i);
            model.setValue("username_time", objects.get(0).get("userid.name"), i);
            model.setValue("online_day", objects.size(), i);
            model.setValue("onlinetime_count", onlinetime, i);
            model.setValue("onlinetime_avg", onlinetime.divide(new BigDecimal(objects.size()), 2, BigDecimal.ROUND_HALF_UP), i);
            model.setValue("logintimes", logintimes, i);
            i++;
        }
    }

    /**
     * 获取在线时间、天数、次数.
     * @param type 类型
     * @return
     */
    private Map<String, Long> getOnlineDays(String type) {
        // end comes from OnlineUserUtil.getTime and is shared by every type except year. For a
        // week, get(7) is DAY_OF_WEEK and count is the number of days since Sunday, with Sunday
        // counted as 7. Example: Wednesday gives 3 and start is the day two days back, which may
        // fall in the previous month; Monday gives start = end. For a month, start is its first
        // day. A day has no start, so getOnlineData uses end alone.
        Map<String, Long> days = new HashMap<>(2);
        Calendar instance = Calendar.getInstance();
        Long time = OnlineUserUtil.getTime(6);
        days.put("end", time);
        switch (type) {
            case "dateTypeWeek":
                int count = (instance.get(7) - 1 == 0) ? 7 : (instance.get(7) - 1);
                instance.add(Calendar.DAY_OF_MONTH, 1 - count);
                days.put("start", OnlineUserUtil.getTime(instance.getTime()));
                break;
            case "dateTypeMonth":
                days.put("start", OnlineUserUtil.getTime(Calendar.MONTH));
                break;
            case "dateTypeYear":
                int year = instance.get(Calendar.YEAR);
                // Year start is built by appending 0101 to the year, and end is today in
                // TIME_DATE_FORMAT, so both bounds are numbers in that digit layout.
                Long startYear = Long.valueOf(year + "0101");
                days.put("start", startYear);
                days.put("end", Long.valueOf(DateUtil.getDateFormat(DateUtil.TIME_DATE_FORMAT).format(new Date())));
                break;
            default:
                break;
        }

        return days;
    }

    /**
     * 在线用户时长图表.
     */
    private void getOnlineTime() {
        // Shows the total online-time text produced by OnlineUserUtil.
        String count = OnlineUserUtil.getOnlineTime();
        Label label = this.getControl("online_time");
        label.setText(count);
    }

    /**
     * 展示在线用户数.
     * @param type 类型
     */
    private void showOnlineNum(String type) {
        // 查看近一天的峰值在线用户数
        this.showMaxOfDay("dateTypeDay", type);
        // Today's hourly peak chart, the peak count label and the session grid all use the same
        // client filter.
        this.getOnlineCount(type);
        this.getEntryData(type);
    }

    /**
     * 获取分录数据.
     * @param type 展示类型
     */
    private void getEntryData(String type) {
        // Loads sessions with no logout time, newest first, capped at 10,000 rows; filterData then
        // drops other client types and sorts again.
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_smc_onlinesession_his",
                "id,userid,username,loginip,client,logintime,sessionid",
                new QFilter[]{new QFilter("logouttime", "is null", null)},
                "logintime desc", 10000);

        List<DynamicObject> collect = this.filterData(load, type);

        IDataModel model = this.getModel();
        // Rows are rebuilt between beginInit and endInit, and updateView redraws the grid once at
        // the end.
        model.beginInit();
        model.deleteEntryData("entryentity");
        if (collect.size() > 0) {
            int[] index = model.batchCreateNewEntryRow("entryentity", collect.size() > 0 ? collect.size() : 1);
            Date currentTime = new Date();
            for (int i = 0; i < collect.size(); i++) {
                DynamicObject dynamicObject = collect.get(i);
                model.setValue("userid", dynamicObject.get("userid"), index[i]);
                model.setValue("username", dynamicObject.get("username"), index[i]);
                model.setValue("ip", dynamicObject.get("loginip"), index[i]);
                model.setValue("clienttype", dynamicObject.getString("client"), index[i]);

                Date logintime = dynamicObject.getDate("logintime");
                if (logintime != null) {
                    String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(logintime);
                    model.setValue("newlogintime", format, index[i]);
                    // 在线时长
                    BigDecimal time = new BigDecimal(currentTime.getTime() - logintime.getTime());
                    BigDecimal onlinetime = time.divide(new BigDecimal(3600 * 1000), 2, BigDecimal.ROUND_HALF_UP);
                    model.setValue("onlinetime", String.valueOf(onlinetime), index[i]);
                }

                // The session record id is kept so that logoutUser can map selected rows back to
                // bos_smc_onlinesession_his records.
                model.setValue("id", dynamicObject.get("id"), index[i]);
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 按客户端过滤数据.
     * @param load 数据
     * @param type 类型
     * @return collect
     */
    private List<DynamicObject> filterData(DynamicObject[] load, String type) {
        // "any" means web or mobile only, so sessions from other clients never show; an unknown
        // type keeps nothing. The result is ordered by login time, newest first.
        List<DynamicObject> collect = Arrays.stream(load).filter(v -> {
            if ("any".equals(type)) {
                return "web".equals(v.getString("client")) || "mobile".equals(v.getString("client"));
            } else if ("web".equals(type)) {
                return "web".equals(v.getString("client"));
            } else if ("mobile".equals(type)) {
                return "mobile".equals(v.getString("client"));
            }
            return false;
        }).sorted(Comparator.comparing(v -> v.getDate("logintime"), Comparator.reverseOrder())).collect(Collectors.toList());
        return collect;
    }

    /**
     * 获取峰值统计数.
     * @param type 类型
     */
    private void getOnlineCount(String type) {
        // Looks up the peak count for the client type; a missing or empty value shows as "0".
        Map<String, Integer> countFromDB = OnlineUserUtil.getMaxCountFromDB();
        Object count = countFromDB.get(type);
        Label label = this.getControl("online_num");
        label.setText(String.valueOf(ObjectUtils.isEmpty(count)? "0" : count));
    }

    /**
     * 不同日期类型的单据数量.
     * @param dateRange 日期范围
     * @param delete 删除已有数据
     */
    private void setUserDetailBill(DateRange dateRange, boolean delete) {
        // The service returns the session records for the range; delete is passed through to
        // decide the page reset.
        List<DynamicObject> dynamicObjects = onlineUserService.getUserDeatilByDaily(dateRange);

        this.setUserDetailHistoryData(dynamicObjects, delete);
    }

    /**
     * 数据填充至历史在线详情页.
     * @param detailHistoryData 查询结果
     * @param delete 删除已有数据
     */
    private void setUserDetailHistoryData(List<DynamicObject> detailHistoryData, boolean delete) {
        // Rebuilds the detail grid. Online time runs to the logout time, or to now for a session
        // still open. Example: logging in at 09:00 and out at 11:15 gives 2.25.
        IDataModel model = this.getModel();


        model.beginInit();
        model.deleteEntryData("entryentity11");
        if (detailHistoryData.size() > 0) {
            model.batchCreateNewEntryRow("entryentity11", detailHistoryData.size() > 0 ? detailHistoryData.size() : 1);

            for (int i = 0; i < detailHistoryData.size(); i++) {
                DynamicObject dynamicObject = detailHistoryData.get(i);
                model.setValue("userid_detail", dynamicObject.get("userid"), i);
                model.setValue("username_detail", dynamicObject.get("username"), i);
                model.setValue("ip_detail", dynamicObject.get("loginip"), i);
                model.setValue("clienttype_detail", dynamicObject.getString("client"), i);
                // 登录时间
                Date logintime = dynamicObject.getDate("logintime");
                // 注销时间
                Date logouttime = dynamicObject.getDate("logouttime");
                Date date = null == logouttime ? new Date() : logouttime;
                model.setValue("newlogintime_detail", logintime, i);
                model.setValue("newlogouttime_detail", logouttime, i);

                // 在线时长
                BigDecimal time = new BigDecimal(date.getTime() - logintime.getTime());
                BigDecimal onlinetime = time.divide(new BigDecimal(3600 * 1000), 2, BigDecimal.ROUND_HALF_UP);
                model.setValue("onlinetime_detail", String.valueOf(onlinetime), i);
            }
        }
        // Paging is reset to page one only when rows were loaded and delete was requested.
        if (delete && detailHistoryData.size() > 0) {
            EntryGrid control = getView().getControl("entryentity11");
            control.setPageIndex(1);
        }
        model.endInit();
        this.getView().updateView("entryentity11");
    }

    /**
     * 确认回调.
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer logs out. The number tab is then redrawn with all clients so the
        // removed sessions disappear from the grid.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("logoutUser".equals(callBackId)) {
            // 执行注销操作
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if(result == MessageBoxResult.Yes) {
                this.logoutUser();
                this.setRadioValue("tabpage_online_num", "any");
                this.showOnlineNum("any");
                this.getView().showSuccessNotification(ResManager.loadKDString("注销成功。", "OnlineUserPluginNew_9", BOS_PORTAL_PLUGIN, new Object[0]));
            }
        }
    }

    /**
     * 点击注销后调用的方法.
     */
    private void logoutUser() {
        // Maps the selected row indexes to entry ids, skipping blank ones. It queries the session
        // records again by those ids, removes the sessions with a localized notice that includes
        // the current time, and writes one audit entry per session.
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        // 注销会话
        if (selectRows != null && selectRows.length > 0) {
            List<Long> ids = new ArrayList<>(8);
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entity.get(selectRow);
                String id = dynamicObject.getString("id");
                if (StringUtils.isNotEmpty(id)) {
                    // Ids are parsed as longs to match the in filter on the id column.
                    ids.add(Long.parseLong(id));
                }
            }
            // 去bos_smc_onlinesession_his中查询
            DynamicObjectCollection data = QueryServiceHelper.query("bos_smc_onlinesession_his", "id,userId,sessionid", new QFilter[]{
                    new QFilter("id", "in", ids)
            });


            List<SessionInfo> sessionInfoList = new ArrayList<>(8);
            List<AppLogInfo> appLogInfoList = new ArrayList<>(8);
            for (DynamicObject dynamicObject : data) {
                String sessionId = dynamicObject.getString("sessionid");
                if (StringUtils.isNotEmpty(sessionId)) {
                    SessionInfo sessionInfo = new SessionInfo();
                    // The stored session id is decoded for the global session id, while
                    // wrapAppLogInfo looks the record up by the stored, still-encoded value.
                    sessionInfo.setGloableSessionId(Encrypters.decode(sessionId));
                    sessionInfo.setUserId(dynamicObject.getString("userId"));
                    sessionInfoList.add(sessionInfo);
                    // 记录注销日志
                    appLogInfoList.add(this.wrapAppLogInfo(sessionId));
                }
            }
            SessionComService sessionComService = new SessionComServiceImpl();
            sessionComService.removeSessionBySessionId(sessionInfoList, String.format(ResManager.loadKDString("您的账号已于%s被管理员注销会话，将自动退出登录。如需帮助，请联系管理员。", "OnlineUserPluginNew_8", BOS_PORTAL_PLUGIN, new Object[0]), DateUtils.getDateTime()));
            // Audit entries are written only when at least one record had a session id.
            if (appLogInfoList.size() > 0) {
                LogServiceHelper.addBatchLog(appLogInfoList);
            }
        }
    }

    /**
     * 获取用户日志信息.
     * @param sessionId Session
     * @return AppLogInfo
     */
    private AppLogInfo wrapAppLogInfo(String sessionId) {
        try {
            // Uses the first record matching the stored session id. It returns null when none is
            // found or when anything throws, so a lookup failure does not abort the logout.
            DynamicObject[] array = BusinessDataServiceHelper.load("bos_smc_onlinesession_his", "language,userid,loginip,orgid,client", new QFilter[]{
                    new QFilter("sessionid", "=", sessionId)
            });
            if (array == null || array.length <= 0) {
                return null;
            }
            DynamicObject data = array[0];

            AppLogInfo logInfo = new AppLogInfo();
            // The audit entry uses the logged-out session's user, organization, client and IP,
            // while the account and tenant come from the current request.
            logInfo.setUserID(data.getLong("userid"));
            logInfo.setOrgID(data.getLong("orgid"));
            // 业务应用
            logInfo.setBizAppID("83bfebc8000037ac");
            logInfo.setBizObjID("bos_user");
            logInfo.setOpTime(new Date());
            logInfo.setClientType(data.getString("client"));
            logInfo.setClientIP(data.getString("loginip"));
            logInfo.setOpName(ResManager.loadKDString("退出", "OnlineUserPluginNew_15", BOS_PORTAL_PLUGIN, new Object[0]));
            logInfo.setOpDescription(ResManager.loadKDString("注销退出成功。", "OnlineUserPluginNew_16", BOS_PORTAL_PLUGIN, new Object[0]));
            logInfo.setAccountId(RequestContext.get().getAccountId());
            logInfo.setTenantId(RequestContext.get().getTenantId());
            logInfo.setClientName(data.getString("client"));
            logInfo.setLogType(1);
            return logInfo;
        } catch (Exception e) {
            DisCardUtil.discard();
        }
        return null;
    }

}
