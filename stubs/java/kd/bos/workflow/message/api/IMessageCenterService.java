// Stand-in for the host platform's message centre service.
package kd.bos.workflow.message.api;

public interface IMessageCenterService {
    void clearMsgPersonalTopIdsCache(Long userId);
}
