// Stand-in for the kd.bos platform: base data control strategy helpers.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        throw new UnsupportedOperationException("stand-in: BaseDataServiceHelper.getBaseDataFilter");
    }

    /** Whether the entity is controlled base data: a control-strategy row is stored for it. */
    public static Boolean checkBaseDataCtrl(String entityNumber) {
        return QueryServiceHelper.exists("bos_basedatactrl", new QFilter("entity", "=", entityNumber).toArray());
    }
}
