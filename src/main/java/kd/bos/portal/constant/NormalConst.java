package kd.bos.portal.constant;

/**
 * 门户动态表单常量的公共父接口
 */
public interface NormalConst {
}
