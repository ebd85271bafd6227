// Stand-in for the host platform's message centre service.
package kd.bos.workflow.message.api;

import java.util.List;
import java.util.Map;

/**
 * Message centre calls keyed by user id, message id or app numbers.
 */
public interface IMessageCenterService {
    void clearMsgPersonalTopIdsCache(Long userId);

    List<Map<String, Object>> getUnreadActivityMessageByAppNum(long userId, String[] appNums);

    void setMessagePopup(Long msgId, List<Long> userIds, boolean popup);

    List<Map<String, Object>> getMsgCenterCardType(String userId);

    List<Map<String, Object>> getToHandleTasksMessage(Long userId, int count);

    List<Map<String, Object>> getUnReadMessage(String userId, int count);
}
