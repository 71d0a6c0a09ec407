// Stand-in for the kd.bos platform: metadata lookup service.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entityName) {
        throw new UnsupportedOperationException("stand-in: MetadataServiceHelper.getDataEntityType");
    }
}
