// Stand-in for the host platform's bean lookup: a bean is a new instance of the named class.
package kd.bos.util;

public class BeanUtils {
    private BeanUtils() {
    }

    public static Object getBean(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}
