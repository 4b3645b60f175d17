// Stand-in for the platform: makes new records.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
