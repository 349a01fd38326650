// Stand-in for the host platform: the metadata of one property of an entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
