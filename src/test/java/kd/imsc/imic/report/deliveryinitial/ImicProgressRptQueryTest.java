/*
 * Calls ImicProgressRptQuery.query directly with filter items in a ReportQueryParam and compares
 * the flattened, sorted rows. setUp stores orgs 100 and 300 with pattern 11 and org 200 with
 * pattern 12, and puts only org 100 into view schema V1. It also stores scheme x of app1, shared
 * by all orgs with progress at 100 and 200. Scheme y of app2 is not shared and is assigned to org
 * 100 only.
 */
package kd.imsc.imic.report.deliveryinitial;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImicProgressRptQueryTest {
    private DynamicObject x;
    private DynamicObject y;

    @BeforeEach
    void setUp() {
        Fixtures.reset();
        Fixtures.save("bos_dimensiontype", "id", "bos_org", "number", "bos_org");
        long v1 = Fixtures.save("bos_org_viewschema", "number", "V1").getLong("id");
        Fixtures.save("bos_org_viewtype", "id", 1L, "fnumber", "V1");
        Fixtures.save("bos_org_pattern", "id", 11L, "number", "P1");
        Fixtures.save("bos_org_pattern", "id", 12L, "number", "P2");
        DynamicObject org = Fixtures.save("bos_org", "id", 100L, "orgpattern", 11L);
        // Org 100 alone gets a structure row pointing at V1 and is saved again. This is why the
        // view type filter keeps only dimension 100.
        org.getDynamicObjectCollection("structure").addNew().set("view", v1);
        SaveServiceHelper.save(new DynamicObject[] {org});
        Fixtures.save("bos_org", "id", 200L, "orgpattern", 12L);
        Fixtures.save("bos_org", "id", 300L, "orgpattern", 11L);
        x = scheme("app1", true, "S1:*a,b,c");
        y = scheme("app2", false, "S1:a");
        // y is not shared, so this assignment gives its only row. x is shared and gets a row for
        // each of the three orgs.
        Fixtures.save("imic_assignrecord", "initialscheme", y, "dimension", "100");
        Fixtures.done(x, "100", 1000, 0, 1);
        Fixtures.done(x, "200", 1000, 2);
    }

    private static DynamicObject scheme(String app, boolean allUse, String steps) {
        return Fixtures.update(Fixtures.scheme(app, steps), "usedimension", true, "dimensiontype", "bos_org", "isalluse", allUse);
    }

    private static DynamicObjectCollection refs(String entity, Object... pks) {
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (Object pk : pks) {
            objects.add(BusinessDataServiceHelper.loadSingle(pk, entity));
        }
        return objects;
    }

    /** Sorted "scheme/dimension:initprogress:initmustprogress" rows for the given filter values. */
    private String query(Object... filterValues) {
        ReportQueryParam param = new ReportQueryParam();
        // Filter values come as name, value pairs.
        for (int i = 0; i < filterValues.length; i += 2) {
            param.getFilter().addFilterItem((String) filterValues[i], filterValues[i + 1]);
        }
        List<String> rows = new ArrayList<>();
        for (Row row : new ImicProgressRptQuery().query(param, null)) {
            // Only two schemes exist, so any id other than x's is labelled Y.
            String number = row.getLong("initialscheme") == x.getLong("id") ? "X" : "Y";
            rows.add(number + "/" + row.getString("dimension") + ":" + row.get("initprogress") + ":" + row.get("initmustprogress"));
        }
        rows.sort(null);
        return String.join(" ", rows);
    }

    @Test
    void rowsCarryProgressAndMustSetProgress() {
        // x at org 300 has no progress recorded, so it shows progress 0 with 100 in the last
        // column. x at 200 shows 33 and 0.
        assertEquals("X/100:67:100 X/200:33:0 X/300:0:100 Y/100:0:100", query());
    }

    @Test
    void filtersNarrowTheRows() {
        assertEquals("X/100:67:100 X/200:33:0 X/300:0:100", query("bizappfiltercolum", BusinessDataServiceHelper.loadSingle("app1", "bos_devportal_bizapp")));
        assertEquals("Y/100:0:100", query("schemefiltercolum", refs("imic_initialscheme", y.getPkValue())));
        assertEquals("X/200:33:0", query("orgfiltercolum", refs("bos_org", 200L, 300L),
                "rategtfiltercolumn", new BigDecimal("33.9"), "rateltfiltercolumn", new BigDecimal(33)));
        assertEquals("X/100:67:100 Y/100:0:100", query("mulorgviewtypeculomn", refs("bos_org_viewtype", 1L)));
        // Pattern 11 and orgs 200 and 300 together leave only 300, since 200 has pattern 12.
        assertEquals("X/300:0:100", query("orgpatternfilterculomn", refs("bos_org_pattern", 11L), "orgfiltercolum", refs("bos_org", 200L, 300L)));
        // A gt bound of 34 drops the rows at 33 and 0 and keeps the one at 67.
        assertEquals("X/100:67:100", query("rategtfiltercolumn", new BigDecimal(34)));
    }
}
