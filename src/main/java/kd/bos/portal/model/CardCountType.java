package kd.bos.portal.model;

/**
 * 单据统计卡片的统计方式
 * Count the bills, or sum one of their fields.
 */
public enum CardCountType {
    COUNT, SUM
}
