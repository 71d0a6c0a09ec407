// Stand-in for the kd.bos platform: org structure look-ups.
package kd.bos.servicehelper.org;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** Ids of the stored orgs placed in a view whose tree type is the view type number. */
    public static List<Long> getAllOrg(String viewNumber) {
        return QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter("structure.view.treetype", "=", viewNumber).toArray(), null, -1)
                .stream().map(id -> ((Number) id).longValue()).collect(Collectors.toList());
    }
}
