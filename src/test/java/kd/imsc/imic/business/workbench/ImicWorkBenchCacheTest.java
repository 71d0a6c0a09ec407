/*
 * Checks ImicWorkBenchCache: updateRecord writes fields of one imic_workbenchrecord per user, and
 * queryRecord returns a field as a string, served from a cache after the first read.
 */
package kd.imsc.imic.business.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.Test;

class ImicWorkBenchCacheTest {
    @Test
    void updateWritesTheUsersRecordAndQueryReadsThroughTheCache() {
        Fixtures.reset();
        ImicWorkBenchCache.updateRecord("org", 100L, 51L);
        ImicWorkBenchCache.updateRecord("completebtn", "finish_label", 51L);
        // A null value leaves the stored org 100 in place.
        ImicWorkBenchCache.updateRecord("org", null, 51L);
        DynamicObjectCollection records = QueryServiceHelper.query("imic_workbenchrecord", "user, org, completebtn",
                new QFilter("user", "=", 51L).toArray());
        // The three updates touched a single record.
        assertEquals(1, records.size());
        assertEquals("100|finish_label", records.get(0).getString("org") + "|" + records.get(0).getString("completebtn"));
        assertEquals("100", ImicWorkBenchCache.queryRecord("org", 51L));

        Fixtures.save("imic_workbenchrecord", "user", 52L, "schemeorders", "[\"S1\"]");
        assertEquals("[\"S1\"]", ImicWorkBenchCache.queryRecord("schemeorders", 52L));
        // A field never set reads as an empty string.
        assertEquals("", ImicWorkBenchCache.queryRecord("completebtn", 52L));
        Fixtures.update(BusinessDataServiceHelper.loadSingle("imic_workbenchrecord", new QFilter("user", "=", 52L).toArray()),
                "schemeorders", "[]", "completebtn", "x");
        // The store now holds "[]" and "x", yet both reads return the cached earlier values.
        assertEquals("[\"S1\"]|", ImicWorkBenchCache.queryRecord("schemeorders", 52L) + "|" + ImicWorkBenchCache.queryRecord("completebtn", 52L));
    }
}
