// Stand-in for the kd.bos platform: base data control strategy helpers.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, long orgId) {
        throw new UnsupportedOperationException("stand-in: BaseDataServiceHelper.getBaseDataFilter");
    }

    public static Boolean checkBaseDataCtrl(String entityNumber) {
        throw new UnsupportedOperationException("stand-in: BaseDataServiceHelper.checkBaseDataCtrl");
    }
}
