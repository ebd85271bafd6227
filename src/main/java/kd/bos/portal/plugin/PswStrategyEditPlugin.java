/*
 * Backs the edit form for a password strategy record, keeping the account-lock, SMS-code and
 * graphic-code switches in line with their count fields and validating the record before it is
 * saved. On load, afterCreateNewData and afterBindData prepare the model. On edits,
 * beforePropertyChanged and propertyChanged react to each field. On save, beforeDoOperation checks
 * and packs the data. All of them read and write the same form model, and the page cache holds
 * short-lived guard keys so that a value written back from inside a change handler does not run
 * the same logic again. Three password parameters are edited as separate fields but stored
 * together as one JSON string in pswparam, unpacked on bind and repacked on save.
 */
package kd.bos.portal.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FieldTip;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.CacheLoginData;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.util.BeanUtils;

/**
 * Form plugin driven by framework callbacks; it keeps no instance state, so anything shared
 * between handlers lives in the model or the page cache.
 */
public class PswStrategyEditPlugin extends AbstractFormPlugin
{
  private static final String bos_portal_plugin = "bos-portal-plugin";
  private static Log logger = LogFactory.getLog(PswStrategyEditPlugin.class);
  private static final String VERCODECTRL = "vercodectrl";
  private static final String ENABLE_GRAPHIC_CODE = "enable_graphic_code";
  private static final String SMS_COUNT = "sms_count";
  private static final String ENABLE_LOCK = "enable_lock";
  private static final String LOGIN_OPTIONS_COMBOFIELD = "login_options_combofield";
  private static final String ENABLE_SMS_CODE = "enable_sms_code";
  private static final String FOREWARNDAY = "forewarnday";
  /**
   * Page cache key used as a re-entry guard while propertyChanged writes forewarnday itself.
   */
  private static final String PROP_CHANGE = "propChange";
  private static final String HCODE_VALIDITY = "validity";
  private static final String LOCKTERM = "lockterm";
  private static final String LOCK_COUNT = "lockcount";

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {
    super.preOpenForm(e);
    // Hands the non-admin check to the shared permission helper before the form opens.
    PermCommonUtil.showMesIfUserIsNotAdmin(e);
  }

  /**
   * For a new record, turns each feature off when its count field is zero or less, so lock, SMS
   * code or graphic code never start enabled without a usable count. For example, lockcount 0 sets
   * enable_lock to "0". The count text must parse as an integer.
   */
  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);
    Object lockCount = getModel().getValue(LOCK_COUNT);
    if ((lockCount != null) && (Integer.parseInt(lockCount.toString()) <= 0)) {
      getModel().setValue(ENABLE_LOCK, "0");
    }
    Object smsCountObj = getModel().getValue(SMS_COUNT);
    if ((smsCountObj != null) && (Integer.parseInt(smsCountObj.toString()) <= 0)) {
      getModel().setValue(ENABLE_SMS_CODE, "0");
    }
    Object vercodeCtrlObj = getModel().getValue(VERCODECTRL);
    if ((vercodeCtrlObj != null) && (Integer.parseInt(vercodeCtrlObj.toString()) <= 0)) {
      getModel().setValue(ENABLE_GRAPHIC_CODE, "0");
    }
  }

  public void afterBindData(EventObject e)
  {
    super.afterBindData(e);

    // The variable is named validityObj but holds the login option. Option "1" shows the
    // code-related fields and options "2" to "4" hide them; any other value leaves visibility as
    // the form defines it.
    Object validityObj = getModel().getValue("login_options_combofield");
    if ("1".equals(validityObj)) {
        updateFieldVisible(true);
    }else if("2".equals(validityObj) || "3".equals(validityObj) || "4".equals(validityObj)){
        updateFieldVisible(false);
    }
    
    // The three keys are copied out of the JSON into their own fields. setDataChanged(false)
    // follows so that these writes, made only for display, do not leave the form marked as
    // changed.
    String pswparam = (String) getModel().getValue("pswparam");
    if (StringUtils.isNotEmpty(pswparam)) {
      Map<String, String> pswParamMap = (Map<String, String>)SerializationUtils.fromJsonString(pswparam, Map.class);
      getModel().setValue("max_same_chars", pswParamMap.get("max_same_chars"));
      getModel().setValue("max_seq_chars", pswParamMap.get("max_seq_chars"));
      getModel().setValue("daily_changepsw_limit", pswParamMap.get("daily_changepsw_limit"));
      getModel().setDataChanged(false);
    }
  }

  /**
   * When lockterm is set to zero or cleared, writes null back and shows a tip asking for an
   * integer above zero. The "lockterm" cache entry is set around that write, so the nested change
   * event returns at the top check instead of running this again. Any other change clears the tip.
   */
  public void beforePropertyChanged(PropertyChangedArgs e)
  {
    super.beforePropertyChanged(e);
    if (getPageCache().get("lockterm") != null) {
      return;
    }
    String name = e.getProperty().getName();
    if ("lockterm".equals(name)) {
      // Only the first change row is read. A null value counts as 0, and decimal text is
      // truncated, so "0.5" becomes 0 and is rejected.
      Object newValueObj = e.getChangeSet()[0].getNewValue();
      long newValue = 0L;
      if (newValueObj != null) {
        if (newValueObj.toString().contains(".")) {
          newValue = (long)Float.parseFloat(newValueObj.toString());
        }
        else {
          newValue = Long.parseLong(newValueObj.toString());
        }
      }
      if (newValue == 0L) {
        getPageCache().put("lockterm", "true");
        getModel().setValue("lockterm", null);
        getPageCache().remove("lockterm");
        showFieldTips("lockterm", ResManager.loadKDString("请填大于0的整数。", "PswStrategyEditPlugin_11", "bos-portal-plugin", new Object[0]), false);
        return;
      }
    }
    showFieldTips("lockterm", "", true);
  }

  /**
   * Handles each edited field by name: validity and forewarnday keep the warning period
   * consistent, the login option toggles fields and checks tenant settings, the enable switches
   * are forced off when their counts are missing, and the letter flags keep each other consistent.
   */
  public void propertyChanged(PropertyChangedArgs e)
  {
    String name = e.getProperty().getName();
    // Checked before the guard: when validity becomes 0 or empty, forewarnday is forced to 0 and
    // the method returns. The guard key makes the nested forewarnday event stop at the next check.
    if ("validity".equals(name)) {
      Object validityObj = getModel().getValue("validity");
      int validity = validityObj == null ? 0 : Integer.parseInt(validityObj.toString());
      if (validity == 0) {
        getPageCache().put("propChange", "true");
        getModel().setValue("forewarnday", Integer.valueOf(0));
        getPageCache().remove("propChange");
        return;
      }
    }
    // Change events raised by this method's own forewarnday write stop here.
    if (getPageCache().get("propChange") != null) {
      return;
    }
    // A warning period is kept only while validity is set, so editing forewarnday while validity
    // is 0 writes it back to 0.
    if ("forewarnday".equals(name)) {
      Object validityObj = getModel().getValue("validity");
      int validity = validityObj == null ? 0 : Integer.parseInt(validityObj.toString());
      if (validity == 0) {
        getPageCache().put("propChange", "true");
        getModel().setValue("forewarnday", Integer.valueOf(0));
        getPageCache().remove("propChange");
      }
    }else if ("login_options_combofield".equals(name)) {
        Object validityObj = getModel().getValue("login_options_combofield");
        String msg = "";
        if ("1".equals(validityObj)) {
            msg = checkMcParam("1");
            updateFieldVisible(true);
        }else if("2".equals(validityObj)){
            updateFieldVisible(false);
        }
        else if("3".equals(validityObj)) {
            updateFieldVisible(false);
            msg = checkMcParam("3");
        }
        else if("4".equals(validityObj)) {
            updateFieldVisible(false);
            msg = checkMcParam("4");
        }
        if(kd.bos.util.StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg,Integer.valueOf(3000));
        }
    } else if (ENABLE_LOCK.equals(name)) {
      Object lockcountObj = getModel().getValue(LOCK_COUNT);
      Object enableLock = getModel().getValue(ENABLE_LOCK);
      int lockcount = lockcountObj == null ? 0 : Integer.parseInt(lockcountObj.toString());
      Object locktermObj = getModel().getValue(LOCKTERM);
      int lockterm = 0;
      if (locktermObj != null) {
        if (locktermObj.toString().contains(".")) {
          lockterm = (int)Float.parseFloat(locktermObj.toString());
        }
        else {
          lockterm = Integer.parseInt(locktermObj.toString());
        }
      }
      if ((lockcount <= 0) || (lockterm <= 0)) {
        if ((Boolean)enableLock) {
          getModel().setValue(ENABLE_LOCK, "0");
          getView().showErrorNotification(ResManager.loadKDString("启用账号锁定，密码输错次数和锁定时长不能为空。", "PswStrategyEditPlugin_3", "bos-portal-plugin", new Object[0]));
        }
      }
    } else if (ENABLE_SMS_CODE.equals(name)) {
      Object smsCountObj = getModel().getValue(SMS_COUNT);
      Object enableSmsCode = getModel().getValue(ENABLE_SMS_CODE);
      int smsCount = smsCountObj == null ? 0 : Integer.parseInt(smsCountObj.toString());
      // Only a count of exactly 0 (or empty) is rejected here.
      if (smsCount == 0) {
        if ((Boolean)enableSmsCode) {
          getModel().setValue(ENABLE_SMS_CODE, "0");
          getView().showErrorNotification(ResManager.loadKDString("启用短信验证码，密码输错次数不能为空。", "PswStrategyEditPlugin_29", "bos-portal-plugin", new Object[0]));
        }
      }
    } else if (ENABLE_GRAPHIC_CODE.equals(name)) {
      Object vercodeCtrlObj = getModel().getValue(VERCODECTRL);
      Object enableGraphicCode = getModel().getValue(ENABLE_GRAPHIC_CODE);
      int vercodeCtrl = vercodeCtrlObj == null ? 0 : Integer.parseInt(vercodeCtrlObj.toString());
      if (vercodeCtrl == 0) {
        if ((Boolean)enableGraphicCode) {
          getModel().setValue(ENABLE_GRAPHIC_CODE, "0");
          getView().showErrorNotification(ResManager.loadKDString("启用图形验证码，密码输错次数不能为空。", "PswStrategyEditPlugin_30", "bos-portal-plugin", new Object[0]));
        }
      }
    } else if ("hascaseletter".equals(name)) {
      Object hascaseletterObj = getModel().getValue("hascaseletter");
      if ((hascaseletterObj != null) && (Boolean.parseBoolean(hascaseletterObj.toString())))
        getModel().setValue("isletter", "1");
    }
    else if ("isletter".equals(name)) {
      Object isletterObj = getModel().getValue("isletter");
      if ((isletterObj != null) && (!Boolean.parseBoolean(isletterObj.toString())))
        getModel().setValue("hascaseletter", "0");
    }
  }

  /**
   * The save checks run only for the "save" key. Each failed check shows its own error and
   * cancels, and later checks still run, so several errors can appear at once. The custom-strategy
   * check and the cache removal run for every operation.
   */
  public void beforeDoOperation(BeforeDoOperationEventArgs args)
  {
    super.beforeDoOperation(args);
    FormOperate operate = (FormOperate)args.getSource();
    if ("save".equals(operate.getOperateKey())) {
      Object validityObj = getModel().getValue("validity");
      int validity = validityObj == null ? 0 : Integer.parseInt(validityObj.toString());
      Object forewarndayObj = getModel().getValue("forewarnday");
      int forewarnday = forewarndayObj == null ? 0 : Integer.parseInt(forewarndayObj.toString());
      // When forewarnday is set it must be below validity. For example, validity 30 with
      // forewarnday 30 cancels, while forewarnday 0 always passes.
      if ((forewarnday >= validity) && (forewarnday > 0)) {
        getView().showErrorNotification(ResManager.loadKDString("“密码有效期（天）”应大于“失效预警期（天）”。", "PswStrategyEditPlugin_19", "bos-portal-plugin", new Object[0]));
        args.setCancel(true);
      }
      if (!checkPwdLength()){
        getView().showErrorNotification(ResManager.loadKDString("“密码最小长度”字段需输入6-20的数字。", "PswStrategyEditPlugin_15", "bos-portal-plugin", new Object[0]));
        args.setCancel(true);
      }
      String number = getModel().getValue("number").toString();
      if (StringUtils.isBlank(number)) {
        getView().showErrorNotification(ResManager.loadKDString("编码不能为空。", "PswStrategyEditPlugin_16", "bos-portal-plugin", new Object[0]));
        args.setCancel(true);
      }
      String name = getModel().getValue("name").toString();
      if (StringUtils.isBlank(name)) {
        getView().showErrorNotification(ResManager.loadKDString("名称不能为空。", "PswStrategyEditPlugin_17", "bos-portal-plugin", new Object[0]));
        args.setCancel(true);
      }
      Object enableLock = getModel().getValue(ENABLE_LOCK);
      Object lockcountObj = getModel().getValue(LOCK_COUNT);
      int lockcount = lockcountObj == null ? 0 : Integer.parseInt(lockcountObj.toString());
      Object locktermObj = getModel().getValue(LOCKTERM);
      int lockterm = 0;
      if (locktermObj != null) {
        if (locktermObj.toString().contains(".")) {
          lockterm = (int)Float.parseFloat(locktermObj.toString());
        }
        else {
          lockterm = Integer.parseInt(locktermObj.toString());
        }
      }
      if ((lockcount <= 0) || (lockterm <= 0)) {
        if ((Boolean)enableLock) {
          getView().showErrorNotification(ResManager.loadKDString("启用账号锁定，密码输错次数和锁定时长不能为空。", "PswStrategyEditPlugin_3", "bos-portal-plugin", new Object[0]));
          args.setCancel(true);
        }
      }
      Object smsCountObj = getModel().getValue(SMS_COUNT);
      Object enableSmsCode = getModel().getValue(ENABLE_SMS_CODE);
      int smsCount = smsCountObj == null ? 0 : Integer.parseInt(smsCountObj.toString());
      if (smsCount == 0) {
        if ((Boolean)enableSmsCode) {
          getView().showErrorNotification(ResManager.loadKDString("启用短信验证码，密码输错次数不能为空。", "PswStrategyEditPlugin_29", "bos-portal-plugin", new Object[0]));
          args.setCancel(true);
        }
      }
      Object vercodeCtrlObj = getModel().getValue(VERCODECTRL);
      Object enableGraphicCode = getModel().getValue(ENABLE_GRAPHIC_CODE);
      int vercodeCtrl = vercodeCtrlObj == null ? 0 : Integer.parseInt(vercodeCtrlObj.toString());
      if (vercodeCtrl == 0) {
        if ((Boolean)enableGraphicCode) {
          getView().showErrorNotification(ResManager.loadKDString("启用图形验证码，密码输错次数不能为空。", "PswStrategyEditPlugin_30", "bos-portal-plugin", new Object[0]));
          args.setCancel(true);
        }
      }
      if ((enableLock != null) && (Boolean.parseBoolean(enableLock.toString())) && (lockcount > 0)) {
        if (locktermObj != null) {
          if (locktermObj.toString().contains(".")) {
            lockterm = (int)Float.parseFloat(locktermObj.toString());
          }
          else {
            lockterm = Integer.parseInt(locktermObj.toString());
          }
        }
        if (lockterm <= 0) {
          getView().showErrorNotification(ResManager.loadKDString("启用账号锁定，密码输错次数和锁定时长不能为空。", "PswStrategyEditPlugin_3", "bos-portal-plugin", new Object[0]));
          args.setCancel(true);
        }
      }
      // Packs the three fields into JSON for pswparam, the reverse of afterBindData. This happens
      // even when an earlier check has cancelled the save.
      Object maxSameChars = getModel().getValue("max_same_chars");
      Object maxSeqChars = getModel().getValue("max_seq_chars");
      Object dailyChangepswLimit = getModel().getValue("daily_changepsw_limit");
      Map<String, Object> pswParams = new HashMap(8);
      pswParams.put("max_same_chars", maxSameChars);
      pswParams.put("max_seq_chars", maxSeqChars);
      pswParams.put("daily_changepsw_limit", dailyChangepswLimit);
      getModel().setValue("pswparam", SerializationUtils.toJsonString(pswParams));
    }
    // A non-blank custompswstrategy must resolve through BeanUtils.getBean; any exception from the
    // lookup cancels the operation with an error.
    Object customPswStrategy = getModel().getValue("custompswstrategy");
    if ((customPswStrategy != null) && (StringUtils.isNotBlank(customPswStrategy.toString()))) {
      try {
        BeanUtils.getBean(customPswStrategy.toString());
      } catch (Exception e) {
        getView().showErrorNotification(ResManager.loadKDString("自定义密码规则插件配置不正确，请检查类路径或者插件实现接口是否正确。", "PswStrategyEditPlugin_35", "bos-portal-plugin", new Object[0]));
        args.setCancel(true);
      }
    }

    // Removes cached login data under the "psw" group, keyed by the record's primary key followed
    // by the current account id with no separator. It runs whether or not the operation was
    // cancelled.
    if ((getView().getModel() != null) && (getView().getModel().getDataEntity() != null))
    {
      CacheLoginData.remove("psw", getView().getModel().getDataEntity().getPkValue() + RequestContext.get().getAccountId());
    }
  }

  /**
   * Accepts a minlength from 6 to 20 inclusive. Empty counts as 0 and fails, and 5 or 21 also
   * return false.
   */
  public boolean checkPwdLength() {
    boolean flag=true;
    Object minlengthObj = getModel().getValue("minlength");
    int minlength = minlengthObj == null ? 0 : Integer.parseInt(minlengthObj.toString());
    if (minlength < 6 || minlength > 20){
      flag = false;
    }
    return flag;
  }

  private void showFieldTips(final String field, final String tips, final boolean isHidden)
  {
    // Builds a tip for one field, passes the text through LocaleString, and passes isHidden as the
    // tip's success flag.
    FieldTip fieldTip = new FieldTip();
    fieldTip.setFieldKey(field);
    LocaleString ls = new LocaleString(tips);
    fieldTip.setTip(ls.getLocaleValue());
    fieldTip.setSuccess(isHidden);
    getView().showFieldTip(fieldTip);
  }

  /**
   * Toggles the graphic-code and SMS-code fields and panels as one group. The same group is used
   * on bind and when the login option changes.
   */
  private void updateFieldVisible(boolean visible) {
      getView().setVisible(visible, VERCODECTRL);
      getView().setVisible(visible, "graphic_code_flexpanelap");
      getView().setVisible(visible, "graphic_code_duration");
      getView().setVisible(visible, "code_enable_flexpanelap");
      getView().setVisible(visible, SMS_COUNT);
      getView().setVisible(visible, "sms_code_flexpanelap");
      getView().setVisible(visible, "sms_code_duration");
      getView().setVisible(visible, "sms_code_enable");
  }
  
  /**
   * 检查租户级登录选项配置（新因子、强制图形验证码），冲突时返回提示信息
   */
  private String checkMcParam(String loginOptions) {
      String msg = null;
      boolean isNeed = false;
      // The new-factor switch is a JVM system property named from the tenant id plus
      // ".need.new.factor". After trimming and lower-casing, both "true" and "alluser" turn it on.
      String isNeedFactor = System.getProperty(RequestContext.get().getTenantId()+".need.new.factor");
      if (kd.bos.util.StringUtils.isNotEmpty(isNeedFactor))
      {
        if ("true".equals(isNeedFactor.toLowerCase().trim())) {
          isNeed = true;
        }
        else if ("alluser".equals(isNeedFactor.toLowerCase().trim())) {
          isNeed = true;
        }
      }
      
      boolean isForced = false;
  	  // The forced graphic-code switch reads the tenant-prefixed property first and falls back to
  	  // the global IsVerifycodeDisplay when that is empty. Only "true", in any case, turns it on.
  	  String isForceString = System.getProperty(RequestContext.get().getTenantId() +"_"+"IsVerifycodeDisplay");
  	  
  	  if (StringUtils.isEmpty(isForceString)) {
  	       isForceString = System.getProperty("IsVerifycodeDisplay");
  	  }
  	  
  	  if ("true".equalsIgnoreCase(isForceString)) {
  	        isForced = true;
  	  }
  	  
      // The new-factor switch takes precedence and gives the SMS-code message whether or not
      // graphic code is forced. Otherwise, forced graphic code gives its message for every option
      // except "3". When neither applies, null is returned, which the caller treats as nothing to
      // show.
      if (isNeed && isForced) {
          msg = ResManager.loadKDString("您已在租户管理中心开启了登录选项“账号+密码+短信验证码”，若需使用苍穹登录选项，请关闭租户管理中心配置项。", "PswStrategyEditPlugin_31", "bos-portal-plugin", new Object[0]);
      }else if(isNeed) {
          msg = ResManager.loadKDString("您已在租户管理中心开启了登录选项“账号+密码+短信验证码”，若需使用苍穹登录选项，请关闭租户管理中心配置项。", "PswStrategyEditPlugin_31", "bos-portal-plugin", new Object[0]);
      }else if(isForced && !"3".equals(loginOptions)) {
          msg = ResManager.loadKDString("您已在租户管理中心开启了登录选项“账号+密码+图形验证码”，若需使用苍穹登录选项，请关闭租户管理中心配置项。", "PswStrategyEditPlugin_32", "bos-portal-plugin", new Object[0]);
      }
      // Logs both raw property values, including null when unset.
      logger.info("checkMcParam:isNeedFactor"+isNeedFactor+",isForceString:"+isForceString);
      return msg;
  }
}
