package kd.imsc.imic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InitIalSchemeHelperTest {
    private DynamicObject scheme;

    @BeforeEach
    void setUp() {
        Fixtures.reset();
        scheme = Fixtures.scheme("app1", "S1:a,b");
    }

    @Test
    void existSchemeRecordSeesProgressOrAssignment() {
        long id = scheme.getLong("id");
        assertFalse(InitIalSchemeHelper.existSchemeRecord(id));
        Fixtures.save("imic_assignrecord", "initialscheme", id, "dimension", "100");
        assertTrue(InitIalSchemeHelper.existSchemeRecord(id));
        long other = Fixtures.scheme("app1", "S1:a").getLong("id");
        Fixtures.save("imic_progressunit", "initialscheme", other, "dimension", "100");
        assertTrue(InitIalSchemeHelper.existSchemeRecord(other));
    }

    @Test
    void recalculationPutsTheCountOnTheLatestRowOfEachDimension() {
        DynamicObject three = Fixtures.scheme("app1", "S1:a,b,c");
        Fixtures.done(three, "100", 3000, 1);
        Fixtures.done(three, "100", 1000, 0);
        Fixtures.done(three, "200", 2000, 2);
        assertEquals(2, InitIalSchemeHelper.reCalculateSchemeProgress(three.getLong("id")).size());
        assertEquals("a:2:true b:0:false|c:1:true", progress(three, "100") + "|" + progress(three, "200"));
    }

    private static String progress(DynamicObject scheme, String dimension) {
        return InitIalSchemeHelper.getProgressUnits(scheme.getLong("id"), dimension).stream()
                .map(p -> p.getString("initialschemeentryid.itemname") + ":" + p.getInt("completeditems") + ":" + p.getBoolean("lastcompleted"))
                .collect(Collectors.joining(" "));
    }
}
