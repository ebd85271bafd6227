/*
 * Builds two batched insert statements that move bill card item titles into the item table and its
 * localized table. The titles come from a card's JSON config and from its per-locale,
 * comma-separated custom names. Locale rows are grouped by card fid first. Each card's config
 * entries are then walked in map order: the i-th entry is paired with the i-th zh_CN title for its
 * item row, and with the i-th title of every locale for its language rows. A generated entry id
 * links the item row to its language rows. Cards that throw are counted and logged. The method
 * returns either no statements or both, with the item statement first.
 */
package kd.bos.portal.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.dto.CardItemSqlInfo;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.util.StringUtils;

public class BillCardDataUpgradeUtils {

  private static Log logger = LogFactory.getLog(BillCardDataUpgradeUtils.class);

  public static List<CardItemSqlInfo> buildCardItemSql(List<Map<String, String>> cardConfigDatas,
      List<Map<String, String>> cardConfigLangDatas) {

    // 第一个sql语句、参数集
    String itemSql = "insert into t_bas_carditemconfig(fid, fentryid, fseq, fnumtitle, fnumid) values(?, ?, 0, ?, ?)";
    List<Object[]> itemSqlParamsList = new ArrayList<>(10);

    // 第二个sql
    String itemLangSql =
        "insert into t_bas_carditemconfig_l(fpkid, fentryid, flocaleid, fnumtitle) values(?, ?, ?, ?)";
    List<Object[]> intemLangSqlParamsList = new ArrayList<>(10);
    // 根据id分组
    Map<String, List<Map<String, String>>> idGroupMap =
        cardConfigLangDatas.stream().collect(Collectors.groupingBy(map -> map.get("fid")));

    // 失败数
    int failSize = 0;
    // 组织两个sql的入参
    for (Map<String, String> cardConfig : cardConfigDatas) {
      if (cardConfig == null) {
        continue;
      }
      String configStr = cardConfig.get("fconfig");
      String cardfid = cardConfig.get("fid");

      try {
        configStr = CardUtils.convertToPureJson(configStr);
        Map<String, Object> configMap =
            (Map<String, Object>)SerializationUtils.fromJsonString(configStr, Map.class);
        Map<String, Object> configDetailMap = (Map<String, Object>)configMap.get("config");
        // Cards with no config section, no locale rows or no zh_CN row are skipped without being
        // counted as failures.
        if (configDetailMap == null) {
          continue;
        }

        // 根据cardfid获取语言包的数据
        List<Map<String, String>> langDatas = idGroupMap.get(cardfid);
        if (langDatas == null) {
          continue;
        }
        // 获取中文的数据
        Optional<Map<String, String>> optionMap =
            langDatas.stream().filter(map -> "zh_CN".equals(map.get("flocaleid"))).findFirst();
        if (!optionMap.isPresent()) {
          continue;
        }
        Map<String, String> cnData = optionMap.get();
        String customname = cnData.get("fcustomname");
        // 中文的明细拆分
        String[] splitStr_CN = customname.split(",");
        // split drops trailing empty strings, so this is reached only when the name is made of
        // commas alone, e.g. ",," gives an empty array.
        if (splitStr_CN.length == 0) {
          continue;
        }
        // One id is generated per config entry. It serves both as the item row's entry id and as
        // the link written into every language row for that entry.
        long[] entryids = ID.genLongIds(configDetailMap.size());
        int i = 0;
        for (java.util.Map.Entry<String, Object> entry : configDetailMap.entrySet()) {
          String numTitle;
          // Surplus config entries still get item rows, with an empty title; e.g. 3 entries and
          // "A,B" give the titles A, B and "".
          if (i >= splitStr_CN.length) {
            numTitle = "";
          } else {
            numTitle = splitStr_CN[i];
          }
          String numid = entry.getKey();
          // Card fid and config key must be numeric strings. A non-numeric value throws into the
          // catch and counts the card as failed, while rows already added for earlier entries of
          // that card stay in the lists.
          Object[] params = {Long.valueOf(cardfid), entryids[i], numTitle, Integer.valueOf(numid)};

          itemSqlParamsList.add(params);
          for (Map<String, String> langMap : langDatas) {
            // 各语言
            String localData = langMap.get("fcustomname");
            String localeid = langMap.get("flocaleid");
            String[] localSplitStr = localData.split(",");

            String numtitle;
            int length = localSplitStr.length;
            if (i >= length) {
              numtitle = "";
            } else {
              numtitle = localSplitStr[i];
            }
            // A locale with too few titles, or with an empty title at this position, gets no
            // language row for the entry, so the localized table only receives non-empty titles.
            if (StringUtils.isEmpty(numtitle)) {
              continue;
            }
            // 保存入参
            Object[] langparams = new Object[4];
            String pkId = ID.genStringId();
            langparams[0] = pkId;
            langparams[1] = entryids[i];
            langparams[2] = localeid;
            langparams[3] = numtitle;

            intemLangSqlParamsList.add(langparams);
          }
          i++;
        }

      } catch (Exception e) {
        // The raw config text is logged with the fid so the failing card can be found.
        failSize++;
        logger.info(String.format("buildCardItemSql error, cardfid:%s, config data:%s", cardfid,
            configStr), e);
      }

    }

    logger.info(String.format("current batch size: %s, fail size: %s", cardConfigDatas.size(),
        failSize));

    List<CardItemSqlInfo> sqlInfos = new ArrayList<>(0);

    // If no item row was built, nothing is returned; otherwise both statements are returned, even
    // when the language parameter list is empty.
    if (itemSqlParamsList.isEmpty()) {
      return sqlInfos;
    }

    // itemSql
    CardItemSqlInfo itemSqlInfo = new CardItemSqlInfo(itemSql, itemSqlParamsList);
    sqlInfos.add(itemSqlInfo);
    // itemlangsql
    CardItemSqlInfo itemLangSqlInfo = new CardItemSqlInfo(itemLangSql, intemLangSqlParamsList);
    sqlInfos.add(itemLangSqlInfo);
    return sqlInfos;
  }
}
