// Stand-in for the kd.bos platform: entity metadata lookup.
package kd.bos.entity;

import kd.bos.stub.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Meta.type(entityName);
    }
}
