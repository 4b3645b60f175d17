// Stand-in for the platform: a property, whose display name is its name.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    public LocaleString getDisplayName() {
        // The display name is the property name here, not the caption set in metadata.
        return new LocaleString(name);
    }
}
