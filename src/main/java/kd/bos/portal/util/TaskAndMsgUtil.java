package kd.bos.portal.util;

import java.util.Date;

/**
 * 个人中心任务、消息工具类
 */
public class TaskAndMsgUtil {

    private TaskAndMsgUtil() {
    }

    /**
     * A task's or message's time as the personal centre shows it: relative to today (今天 with the time,
     * 昨天, 前天, ...), as the portal's cards show theirs.
     */
    public static String caculateTime(Date date) {
        return BillCountCardUtils.formateRelativeTime(date.getTime());
    }
}
