// Stand-in for the kd.bos platform: entity metadata lookup.
package kd.bos.entity;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        throw new UnsupportedOperationException("stand-in: EntityMetadataCache.getDataEntityType");
    }
}
