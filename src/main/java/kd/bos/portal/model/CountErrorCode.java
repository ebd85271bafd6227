package kd.bos.portal.model;

/**
 * 单据统计错误码
 * Why a card shows no figure; SCHEMEDELETE: its list filter scheme was deleted.
 */
public enum CountErrorCode {
    SCHEMEDELETE
}
