/*
 * Fills a card control with five fixed image-and-caption items by sending a client action instead
 * of binding model data. After the parent's afterCreateNewData, it pairs each image path with the
 * caption at the same index. It builds one map per item, keyed by the child control keys "labelap"
 * for the text and "imageap2" for the image, and wraps the list with the target control key
 * "lbtap". The result is sent to the client through IClientViewProxy.addAction under the action
 * name "u".
 */
package kd.bos.card.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;

public class YzjCardDemoPlugin extends DemoCardPlugin {
    private static final String SYSTERM_TYPE = "bos-portal-plugin";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(1);
        Map<String, Object> labelPropMap = null;
        Map<String, Object> imagePropMap = null;
        Map<String, Object> controlMap =  null;

        //手动构造假数据
        //图片id
        String[] urls = new String[]{"/private/subscribe_pic1.png", "/private/subscribe_pic2.png", "/private/wuxiankeneng.png", "/private/kingdee_dasha.png", "/private/player.png"};
        //文字
        String[] captions = new String[]{ResManager.loadKDString("客户至上，用心服务，金蝶AI总经理张明给您的亲笔信","YzjCardDemoPlugin_0", SYSTERM_TYPE, new Object[0]), ResManager.loadKDString("致敬每一位勇敢拥抱数字化浪潮的人","YzjCardDemoPlugin_1", SYSTERM_TYPE, new Object[0]), ResManager.loadKDString("金蝶无限可能企业数字化转型高峰论坛","YzjCardDemoPlugin_2", SYSTERM_TYPE, new Object[0]), ResManager.loadKDString("金蝶国际涨逾12%，独角兽再发力","YzjCardDemoPlugin_3", SYSTERM_TYPE, new Object[0]), ResManager.loadKDString("千万财务人共建财务新世界，金蝶AI社区成就头号玩家","YzjCardDemoPlugin_4", SYSTERM_TYPE, new Object[0])};
        // The loop length comes from urls, so captions needs at least as many entries; an extra
        // url without a caption would throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < urls.length; i++) {

            // A new map is made for every item, so each list entry holds its own label and image
            // values.
            controlMap = new HashMap<String, Object>(4);
            // 文本
            labelPropMap = new HashMap<>(2);
            labelPropMap.put("text", captions[i]);
            controlMap.put("labelap", labelPropMap);
            //图标
            imagePropMap = new HashMap<>(2);
            imagePropMap.put("imageKey", urls[i]);
            controlMap.put("imageap2", imagePropMap);
            list.add(controlMap);
        }
        // Holds the item list under "data" and the target control key under "k".
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("data", list);
        dataMap.put("k", "lbtap"); //控件key值
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Sends the map to the client as action "u"; here nothing is written to the form model.
        proxy.addAction("u", dataMap);
    }

}
