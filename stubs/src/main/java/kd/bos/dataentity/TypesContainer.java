// Stand-in for the platform: finds a deployed class by name.
package kd.bos.dataentity;

public class TypesContainer {

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException | RuntimeException e) {
            throw new IllegalStateException("class not deployed: " + className, e);
        }
    }
}
