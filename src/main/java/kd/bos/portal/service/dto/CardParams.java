/*
 * Describes one card handed to a card filter extension: its id, its type and the entities it
 * references.
 */
package kd.bos.portal.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 需要过滤的卡片：卡片id、卡片类型及其引用的实体
 */
public class CardParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cardId;
    private String cardType;
    private List<CardEntityInfo> cardEntityInfos;

    public CardParams(String cardId, String cardType, List<CardEntityInfo> cardEntityInfos) {
        this.cardId = cardId;
        this.cardType = cardType;
        this.cardEntityInfos = cardEntityInfos;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardType() {
        return cardType;
    }

    public List<CardEntityInfo> getCardEntityInfos() {
        return cardEntityInfos;
    }

    /**
     * The only mutable field. A filter can replace the list to keep just the entities it allows,
     * and return it in a CardResult; the extension contract hides a handled card whose entity info
     * is empty.
     */
    public void setCardEntityInfos(List<CardEntityInfo> cardEntityInfos) {
        this.cardEntityInfos = cardEntityInfos;
    }
}
