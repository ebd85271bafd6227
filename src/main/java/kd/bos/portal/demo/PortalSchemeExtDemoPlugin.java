/*
 * Implements the portal scheme extension with two hooks, each driven by a custom system parameter
 * read from cache as JSON. Card filtering loads the hidden app ids once per call, asks
 * `shouldHideCard` for each card, and returns one result per input in the same order. A hidden
 * card comes back with `needHandle` true and an empty entity list; every other card is copied with
 * `needHandle` false. Scheme selection reads another parameter for the scheme id, app id and
 * `showSetDefault`. Without that parameter it falls back to the given app id and a fixed scheme
 * id.
 */
package kd.bos.portal.demo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.param.CustomParam;
import kd.bos.portal.service.IPortalSchemeExtService;
import kd.bos.portal.service.dto.CardEntityInfo;
import kd.bos.portal.service.dto.CardParams;
import kd.bos.portal.service.dto.CardResult;
import kd.bos.portal.service.dto.PortalSchemeInfo;
import kd.bos.portal.service.enums.PortalSchemePageType;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 门户方案扩展示例
 * 需要实现扩展接口，具体详情查看 {@link IPortalSchemeExtService}
 **/
public class PortalSchemeExtDemoPlugin implements IPortalSchemeExtService {

    /**
     * 单组门户卡片过滤
     *
     * @param cardFormMap 过滤参数
     * @return 与参数行数一致的过滤结果
     **/
    @Override
    public List<CardResult> filterPortalSchemeCard(List<CardParams> cardFormMap) throws Exception {
        // Null or empty input returns an immutable empty list.
        if (CollectionUtils.isEmpty(cardFormMap)) {
            return Collections.emptyList();
        }
        // 结果集大小与输入参数大小一致
        List<CardResult> cardResults = new ArrayList<>(cardFormMap.size());
        // 加载需要隐藏的应用id
        Set<String> hideAppIds = loadHideAppIds();
        for (CardParams cardParam : cardFormMap) {
            String cardId = cardParam.getCardId();
            String cardType = cardParam.getCardType();
            CardResult cardResult = new CardResult();
            // With hidden ids {A, B}, a card whose entities belong to A and B is hidden, a card
            // with entities in A and C is kept, and a card with no entities is kept.
            if (shouldHideCard(cardParam, hideAppIds)) {
                // 需要隐藏卡片
                cardResult.setNeedHandle(true);
                // A new `CardParams` is built, so the caller's input object is not changed.
                cardResult.setCardParams(new CardParams(cardId, cardType, new ArrayList<>()));
            } else {
                cardResult.setNeedHandle(false);
                cardResult.setCardParams(new CardParams(cardId, cardType, cardParam.getCardEntityInfos()));
            }
            cardResults.add(cardResult);
        }
        return cardResults;
    }

    /**
     * 是否需要隐藏卡片
     * 若卡片所属的应用都在hideAppIds中时隐藏卡片
     *
     * @param cardParam  卡片参数
     * @param hideAppIds 需要隐藏的应用id
     * @return 卡片是否需要隐藏
     **/
    private boolean shouldHideCard(CardParams cardParam, Set<String> hideAppIds) {
        if (hideAppIds.isEmpty()) {
            // 需要隐藏的应用为空，则不隐藏卡片
            return false;
        }
        List<CardEntityInfo> cardEntityInfos = cardParam.getCardEntityInfos();
        if (cardEntityInfos == null || cardEntityInfos.isEmpty()) {
            // 卡片没有对应实体，则不隐藏卡片
            return false;
        }
        // 实体都在需要隐藏的应用中的卡片才进行隐藏
        for (CardEntityInfo entityInfo : cardEntityInfos) {
            String appId = entityInfo.getAppId();
            // A single entity with a blank app id is enough to keep the card visible.
            if (StringUtils.isBlank(appId) || !hideAppIds.contains(appId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 加载需要隐藏的应用id
     *
     * @return 需要隐藏的应用列表
     **/
    private Set<String> loadHideAppIds() {
        // 用户自定义参数，包含需要隐藏的应用列表
        String key = "portal_filter_scheme_params";
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(key);
        Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        // A missing parameter, a blank value, or JSON that parses to null gives an empty set,
        // which means no card is hidden.
        if (MapUtils.isEmpty(map)) {
            return Collections.emptySet();
        }
        // 参数格式：{"hideAppIds":["appId1","appId2"]}
        String value = map.get(key);
        if (StringUtils.isBlank(value)) {
            return Collections.emptySet();
        }
        Map<String, Object> params = SerializationUtils.fromJsonString(value, Map.class);
        if (params == null) {
            return Collections.emptySet();
        }
        Object hideAppIdsObj = params.get("hideAppIds");
        // Only a JSON array under "hideAppIds" is used; any other type hides nothing.
        if (hideAppIdsObj instanceof List) {
            return new HashSet<>((List<String>) hideAppIdsObj);
        }
        return Collections.emptySet();
    }

	/**
	 * 获取固定方案id
	 * 
	 * 可以判断不同的用户返回不同的方案id
	 * 
	 * @param userId 用户id
	 * @param appId 应用id
	 * @param pageType 页面类型
	 * @return 方案信息
	 */
	@Override
	public PortalSchemeInfo getPortalSchemeInfo(Long userId, String appId, PortalSchemePageType pageType) {
		String str="portal_scheme_params";
		CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(str);
        
		Map<String, String> map = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
		PortalSchemeInfo p = new PortalSchemeInfo();

		//参数的值是一个json格式
		String params = map != null ? map.get(str) : null;
		Map paramMap = StringUtils.isBlank(params) ? null : SerializationUtils.fromJsonString(params, Map.class);

		// A parameter value that parses to a map takes this branch, and here the `appId` argument is
		// not used, so the returned app id comes only from the JSON.
		if (paramMap != null) {
			//如果存在自定义系统参数，根据参数内容指定方案
			
			
			Object o=paramMap.get("schemeId");
			if(o!=null) {
				//方案id如果不为空，则赋值
				if(StringUtils.isNumeric(o.toString())) {
					p.setSchemeId(Long.parseLong(o.toString()));
				}
			}
			
			//方案所在的应用id如果不为空，则赋值
			Object o2=paramMap.get("appId");
			if(o2!=null) {
				p.setAppId(o2.toString());
			}
			
			Object o3=paramMap.get("showSetDefault");
			if(o3!=null) {
				// `parseBoolean` gives true only for "true" in any letter case; any other value
				// gives false.
				p.setShowSetDefault(Boolean.parseBoolean(o3.toString()));
			}
		}else {
			// 如果不存在自定义系统参数，则直接返回方案id
			p.setAppId(appId);
			p.setSchemeId(1858784574096917504L);
		}
		return p;
	}

}
