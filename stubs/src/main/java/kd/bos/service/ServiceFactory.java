// Stand-in for the platform: gives a service by its type.
package kd.bos.service;

public class ServiceFactory {

    public static <T> T getService(Class<T> type) {
        try {
            // Instantiates the class itself, so interfaces fail.
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no service " + type.getName(), e);
        }
    }
}
