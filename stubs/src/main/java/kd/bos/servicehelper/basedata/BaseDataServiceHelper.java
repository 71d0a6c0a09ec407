// Stand-in for the kd.bos platform: base data control strategy helpers.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {

    /** Base data an org may use: created by it, or shared with all (control strategy "5") where the entity has one. */
    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        QFilter filter = new QFilter("createorg", "=", orgId);
        return kd.bos.stub.Meta.type(entityNumber).getProperty("ctrlstrategy") == null ? filter : filter.or("ctrlstrategy", "=", "5");
    }

    /** Whether the entity is controlled base data: a control-strategy row is stored for it. */
    public static Boolean checkBaseDataCtrl(String entityNumber) {
        return QueryServiceHelper.exists("bos_basedatactrl", new QFilter("entity", "=", entityNumber).toArray());
    }
}
