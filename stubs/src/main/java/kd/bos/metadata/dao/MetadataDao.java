// Stand-in for the kd.bos platform: reads design metadata.
package kd.bos.metadata.dao;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: MetadataDao.getIdByNumber");
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: MetadataDao.readRuntimeMeta");
    }
}
