// The host stand-in's message centre: a user's top messages are a cache entry; the activity messages are the
// store's "msg_activity" rows ({"id", "appnum", "users": [ids], "showType", "title", "content", "url",
// "duration"}), unread for a user not yet in their "popped" list; the message types its home-page card can show are
// the store's "msg_type" rows ({"id", "name", "users": [ids]}, in store order; without "users": every user's);
// the personal centre's tasks and unread messages are "wf_task" and "msg_message" rows (newest first).
package kd.bos.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.message.api.IMessageCenterService;

final class MessageCentre implements IMessageCenterService {
    @Override
    public void clearMsgPersonalTopIdsCache(Long userId) {
        MemoryCache.region("msg_personaltopids").remove(String.valueOf(userId));
    }

    private static boolean in(DynamicObject row, String list, long userId) {
        return row.get(list) instanceof List && ((List<?>) row.get(list)).stream().anyMatch(u -> Values.same(u, userId));
    }

    @Override
    public List<Map<String, Object>> getUnreadActivityMessageByAppNum(long userId, String[] appNums) {
        List<Map<String, Object>> messages = new ArrayList<>();
        for (DynamicObject row : Store.find("msg_activity")) {
            if (java.util.Arrays.asList(appNums).contains(row.getString("appnum")) && in(row, "users", userId) && !in(row, "popped", userId)) {
                Map<String, Object> msg = new LinkedHashMap<>();
                for (String key : new String[] { "id", "showType", "title", "content", "url", "duration" }) {
                    msg.put(key, row.get(key) == null ? null : row.getString(key));
                }
                messages.add(msg);
            }
        }
        return messages;
    }

    /** popup false: the message no longer pops up for these users. */
    @Override
    public void setMessagePopup(Long msgId, List<Long> userIds, boolean popup) {
        DynamicObject row = Store.byId("msg_activity", msgId);
        if (row != null && !popup) {
            List<Object> popped = row.get("popped") instanceof List ? new ArrayList<>((List<?>) row.get("popped")) : new ArrayList<>();
            popped.addAll(userIds);
            DynamicObject change = new DynamicObject("msg_activity");
            change.set("id", row.getPkValue());
            change.set("popped", popped);
            Store.save(change);
        }
    }

    /** A user's newest tasks to handle: his "toHandle" "wf_task" rows ({"id", "title", "content", "handlestate", "time"}). */
    @Override
    public List<Map<String, Object>> getToHandleTasksMessage(Long userId, int count) {
        return newest(Store.find("wf_task", new kd.bos.orm.query.QFilter("user", "=", userId),
                new kd.bos.orm.query.QFilter("type", "=", "toHandle")), "time", count, "id", "title", "content", "handlestate", "time");
    }

    /** A user's newest unread messages: his "msg_message" rows ({"id", "user", "title", "content", "createdate", "read"}) not read. */
    @Override
    public List<Map<String, Object>> getUnReadMessage(String userId, int count) {
        return newest(Store.find("msg_message", new kd.bos.orm.query.QFilter("user", "=", userId),
                new kd.bos.orm.query.QFilter("read", "!=", true)), "createdate", count, "id", "title", "content", "createdate");
    }

    private static List<Map<String, Object>> newest(List<DynamicObject> rows, String time, int count, String... keys) {
        rows.sort((a, b) -> Values.compare(b.get(time), a.get(time)));
        List<Map<String, Object>> messages = new ArrayList<>();
        for (DynamicObject row : rows.subList(0, Math.min(count, rows.size()))) {
            Map<String, Object> msg = new LinkedHashMap<>();
            for (String key : keys) {
                msg.put(key, row.get(key));
            }
            messages.add(msg);
        }
        return messages;
    }

    /** The message types a user's message-centre card may show: {"id", "name"} (the name in the current language). */
    @Override
    public List<Map<String, Object>> getMsgCenterCardType(String userId) {
        List<Map<String, Object>> types = new ArrayList<>();
        for (DynamicObject row : Store.find("msg_type")) {
            if (row.get("users") == null || in(row, "users", Long.parseLong(userId))) {
                Map<String, Object> type = new LinkedHashMap<>();
                type.put("id", row.getString("id"));
                type.put("name", row.getString("name"));
                types.add(type);
            }
        }
        return types;
    }
}
