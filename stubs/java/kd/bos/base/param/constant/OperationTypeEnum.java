// Stand-in for the host platform's kinds of operation on a parameter row.
package kd.bos.base.param.constant;

public enum OperationTypeEnum {
    SAVE, ENABLE, DISABLE, DELETE
}
