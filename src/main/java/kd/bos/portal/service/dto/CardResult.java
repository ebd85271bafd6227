/*
 * Pairs a card's parameters with the needHandle flag. Under the filter extension's contract, a
 * card with needHandle true and no entity info left is hidden. The no-argument constructor leaves
 * needHandle false and cardParams null.
 */
package kd.bos.portal.service.dto;

import java.io.Serializable;

/**
 * 卡片过滤结果：是否需要处理，及保留的卡片实体
 */
public class CardResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean needHandle;
    private CardParams cardParams;

    public CardResult() {
    }

    public CardResult(boolean needHandle, CardParams cardParams) {
        this.needHandle = needHandle;
        this.cardParams = cardParams;
    }

    public boolean isNeedHandle() {
        return needHandle;
    }

    public void setNeedHandle(boolean needHandle) {
        this.needHandle = needHandle;
    }

    public CardParams getCardParams() {
        return cardParams;
    }

    public void setCardParams(CardParams cardParams) {
        this.cardParams = cardParams;
    }
}
