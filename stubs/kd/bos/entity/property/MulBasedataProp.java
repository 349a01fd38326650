// Stand-in for the host platform: a multi-reference; its rows (child table) hold fbasedataid, the referenced object.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {
    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType.getAlias(), "entry", null, itemType);
    }
}
