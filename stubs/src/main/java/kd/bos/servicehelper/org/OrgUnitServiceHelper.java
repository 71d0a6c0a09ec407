// Stand-in for the kd.bos platform: org structure look-ups.
package kd.bos.servicehelper.org;

import java.util.List;

public class OrgUnitServiceHelper {

    public static List<Long> getAllOrg(String viewNumber) {
        throw new UnsupportedOperationException("stand-in: OrgUnitServiceHelper.getAllOrg");
    }
}
