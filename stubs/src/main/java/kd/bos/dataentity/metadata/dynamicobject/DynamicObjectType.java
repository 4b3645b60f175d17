// Stand-in for the platform: the type of a record, known by its entity name.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String propertyName) {
        // Any name gives a property here, while the platform gives null for a name the type lacks.
        return new DynamicProperty(propertyName);
    }
}
