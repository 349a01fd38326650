// Stand-in for the host platform: the metadata of an entity (or entry) type.
package kd.bos.dataentity.metadata;

import java.util.Collection;

public interface IDataEntityType {
    String getName();

    String getAlias();

    IDataEntityProperty getPrimaryKey();

    IDataEntityProperty findProperty(String name);

    Collection<? extends IDataEntityProperty> getProperties();
}
