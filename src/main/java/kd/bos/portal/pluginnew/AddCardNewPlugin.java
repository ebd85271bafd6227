/*
 * Dialog that lists the card types a user can add to the portal and returns the chosen one to the
 * parent form. afterBindData rebuilds the "cardtypeentity" card entry from buildCardTypes. That
 * method combines seven built-in cards with custom card types read from bos_portal_cardtype, and
 * uses right-to-left images when AttachmentKit reports RTL. Clicking OK reads the first selected
 * entry row and returns either the built-in type or the generic custom card with its form number.
 * The entry rows are the only state the two steps share.
 */
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

public class AddCardNewPlugin extends AbstractFormPlugin {

    private static final String CARDTYPEENTITY = "cardtypeentity";

    private static final String BTNOK = "btnok";

    /**
     * Resource project name passed to every loadKDString call here.
     */
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTNOK);
    }

    /**
     * The entry is emptied first so that a repeated bind does not add a second set of card rows.
     */
    @Override
    public void afterBindData(EventObject e) {
        this.getModel().deleteEntryData(CARDTYPEENTITY);
        List<CardTypeInfo> cardTypeInfos = buildCardTypes();

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // The four fields set the column order that each addRow array must follow: type, name,
        // image URL, preset flag.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("cardtype");
        vs.addField("cardname");
        vs.addField("cardimg");
        vs.addField("preset");
        RequestContext context = RequestContext.get();
        String url = RevProxyUtil.removeSlash(context.getClientFullContextPath());
        // Each image path is joined onto the client context path. A non-null path without a
        // leading slash gets one, so "images/x.png" becomes "/images/x.png"; a path that already
        // starts with "/" is used unchanged.
        for (CardTypeInfo cardTypeInfo : cardTypeInfos) {
            String cardUrl = cardTypeInfo.getCardImg();
            if (cardUrl != null && !cardUrl.startsWith("/")) {
                cardUrl = "/" + cardUrl;
            }
            vs.addRow(new Object[]{cardTypeInfo.getCardTypeNum(), cardTypeInfo.getCardName(),  url + cardUrl, cardTypeInfo.isPreset()});
        }
        model.batchCreateNewEntryRow(CARDTYPEENTITY, vs);
        model.endInit();
        this.getView().updateView(CARDTYPEENTITY);
    }

    /**
     * Returns the built-in cards first in a fixed order, then the custom card types in query
     * order. Built-in cards use the three-argument constructor and so count as preset; custom ones
     * do not.
     */
    private List<CardTypeInfo> buildCardTypes() {
        List<CardTypeInfo> cardTypes = new ArrayList<>(10);

        boolean isRtl = AttachmentKit.isRTL();
        // url 用相对路径，可以换域名
        String quickCardImg = "/images/pc/other/ksfq_250_160.png";
        String billCardImg = "/images/pc/other/tj_250_160.png";
        String billListCardImg = "/images/pc/other/dxtj_250_160.png";
        String msgCardImg = "/images/pc/other/xxzx_250_160.png";
        String qingCardImg = "/images/pc/other/qfx_250_160.png";
        String customCardImg = "/images/pc/other/zdy_250_160.png";
        String yzjCardImg = "/images/pc/other/yzjdy_250_160.png";
        // In RTL layout each built-in card switches to its _rtl image; names and type numbers stay
        // the same.
        if (isRtl) {
            quickCardImg = "/images/pc/other/ksfq_250_160_rtl.png";
            billCardImg = "/images/pc/other/tj_250_160_rtl.png";
            billListCardImg = "/images/pc/other/dxtj_250_160_rtl.png";
            msgCardImg = "/images/pc/other/xxzx_250_160_rtl.png";
            qingCardImg = "/images/pc/other/qfx_250_160_rtl.png";
            customCardImg = "/images/pc/other/zdy_250_160_rtl.png";
            yzjCardImg = "/images/pc/other/yzjdy_250_160_rtl.png";
        }

        cardTypes.add(new CardTypeInfo("bos_card_quicklaunch", quickCardImg,
                ResManager.loadKDString("快速发起卡片","AddCardNewPlugin_0",BOS_PORTAL_PLUGIN)));
        cardTypes.add(new CardTypeInfo("bos_card_billstatsconfig", billCardImg,
                ResManager.loadKDString("单据统计卡片","AddCardNewPlugin_1",BOS_PORTAL_PLUGIN)));
        cardTypes.add(new CardTypeInfo("bos_card_billstats_list", billListCardImg,
                ResManager.loadKDString("多项单据统计卡片","AddCardNewPlugin_2",BOS_PORTAL_PLUGIN)));
        cardTypes.add(new CardTypeInfo("bos_card_msgcenter", msgCardImg,
                ResManager.loadKDString("消息中心卡片","AddCardNewPlugin_4",BOS_PORTAL_PLUGIN)));
        cardTypes.add(new CardTypeInfo("bos_card_qingconfig", qingCardImg,
                ResManager.loadKDString("轻分析卡片","AddCardNewPlugin_5",BOS_PORTAL_PLUGIN)));
        cardTypes.add(new CardTypeInfo("bos_card_custom_config", customCardImg,
                ResManager.loadKDString("自定义卡片","AddCardNewPlugin_6",BOS_PORTAL_PLUGIN)));
        cardTypes.add(new CardTypeInfo("bos_card_yzjconifg", yzjCardImg,
                ResManager.loadKDString("云之家订阅卡片","AddCardNewPlugin_3",BOS_PORTAL_PLUGIN)));

        ORM orm = ORM.create();
        // set loadmultilang to true
        orm.hint().setLoadMultiLang(true);
        // The empty filter array selects every card type row, sorted by cardseq and then by
        // creation time to break ties.
        DynamicObjectCollection cardTypeDatas = orm.query("bos_portal_cardtype",
                "id, name, url, urlrtl, form.number", new QFilter[]{}, "cardseq asc, createtime asc");

        // For each custom row, the form number becomes the card type and the url or urlrtl column
        // the image, chosen by the same RTL flag. An empty result leaves only the seven built-in
        // cards.
        if (!cardTypeDatas.isEmpty()) {
            if (isRtl) {
                List<CardTypeInfo> customCards = cardTypeDatas.stream()
                        .map(dy -> new CardTypeInfo(dy.getString("form.number"), dy.getString("urlrtl"),
                                dy.getString("name"), false))
                        .collect(Collectors.toList());
                cardTypes.addAll(customCards);
            } else {
                List<CardTypeInfo> customCards = cardTypeDatas.stream()
                        .map(dy -> new CardTypeInfo(dy.getString("form.number"), dy.getString("url"),
                                dy.getString("name"), false))
                        .collect(Collectors.toList());
                cardTypes.addAll(customCards);
            }
        }

        return cardTypes;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTNOK.equals(key)) {
            CardEntry cardEntry = this.getView().getControl(CARDTYPEENTITY);
            // Only the first selected row is used; with none selected a tip is shown and the
            // dialog stays open.
            int[] row = cardEntry.getSelectRows();
            if (row.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一种卡片类型。","AddCardNewPlugin_7",BOS_PORTAL_PLUGIN));
                return;
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(CARDTYPEENTITY);
            DynamicObject dynamicObject = entryentity.get(row[0]);
            String selectRow = dynamicObject.getString("cardtype");
            // A blank card type returns nothing and leaves the dialog open.
            if(StringUtils.isNotBlank(selectRow)) {
                Map<String, Object> returnMap = new HashMap<>(2);
                boolean preset = dynamicObject.getBoolean("preset");
                // A preset card returns its own type number. Any other card returns the fixed type
                // "bos_card_custom" with its form number under "cardformnum"; for example, a
                // custom row with form number F yields cardType bos_card_custom and cardformnum F.
                if (preset) {
                    returnMap.put("cardType", selectRow);
                } else {
                    returnMap.put("cardType", "bos_card_custom");
                    returnMap.put("cardformnum", selectRow);
                }
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
            }
        }
    }

    /**
     * Holds one card row's values: the type number, an image path relative to the context path,
     * the display name and the preset flag.
     */
    static class CardTypeInfo {
        private String cardTypeNum;
        private String cardImg;
        private String cardName;
        /** 是否系统预设卡片 */
        private boolean preset;

        /**
         * Used only for built-in cards, so preset is always true.
         */
        CardTypeInfo(String cardTypeNum, String cardImg, String cardName) {
            this.cardTypeNum = cardTypeNum;
            this.cardImg = cardImg;
            this.cardName = cardName;
            this.preset = true;
        }

        /**
         * Used for bos_portal_cardtype rows, always with preset false in this class.
         */
        CardTypeInfo(String cardTypeNum, String cardImg, String cardName, boolean preset) {
            this.cardTypeNum = cardTypeNum;
            this.cardImg = cardImg;
            this.cardName = cardName;
            this.preset = preset;
        }

        String getCardTypeNum() {
            return cardTypeNum;
        }

        String getCardImg() {
            return cardImg;
        }

        String getCardName() {
            return cardName;
        }

        boolean isPreset() {
            return preset;
        }
    }
}
