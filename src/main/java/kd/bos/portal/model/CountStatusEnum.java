package kd.bos.portal.model;

/**
 * 单据统计结果状态
 * Whether a card's figure is a real count or stands for a failure.
 */
public enum CountStatusEnum {
    SUCCESS, ERROR
}
