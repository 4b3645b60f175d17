// Stand-in for the platform: the rows of an entry, each pointing at its parent record.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final String entityName;
    private final DynamicObject parent;

    public DynamicObjectCollection(String entityName, DynamicObject parent) {
        this.entityName = entityName;
        this.parent = parent;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(entityName);
        row.setParent(parent);
        add(row);
        return row;
    }
}
