package mc.monacotelecom.inventory.common;

public class GenericsHelper {

    /**
     * The name that an event carries for a class: its simple name.
     */
    public static String getClassName(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    private GenericsHelper() {
    }
}
