// Stand-in for the host platform's bean lookup: a bean is a new instance of the class its name names.
package kd.bos.login.utils;

public class BeanUtils {
    private BeanUtils() {
    }

    public static Object getBean(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no bean " + className, e);
        }
    }
}
