/*
 * Checks InitIalSchemeHelper lookups and progress recalculation against schemes saved by Fixtures,
 * starting from a scheme with items a and b in app1.
 */
package kd.imsc.imic.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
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
        // A new scheme has neither assignment nor progress rows, so no record exists.
        assertFalse(InitIalSchemeHelper.existSchemeRecord(id));
        Fixtures.save("imic_assignrecord", "initialscheme", id, "dimension", "100");
        assertTrue(InitIalSchemeHelper.existSchemeRecord(id));
        long other = Fixtures.scheme("app1", "S1:a").getLong("id");
        Fixtures.save("imic_progressunit", "initialscheme", other, "dimension", "100");
        // A progress row alone is enough too.
        assertTrue(InitIalSchemeHelper.existSchemeRecord(other));
    }

    @Test
    void getInitialSchemeResolvesItsReferences() {
        Fixtures.save("bos_devportal_bizcloud", "id", "cloud1", "name", "Cloud");
        Fixtures.save("bos_devportal_bizapp", "id", "app9", "name", "App 9", "bizcloud", "cloud1");
        DynamicObject loaded = InitIalSchemeHelper.getInitialScheme(Fixtures.scheme("app9", "S1:a").getPkValue());
        // The loaded scheme resolves bizapp to its name and its cloud's name; a fixture scheme
        // reads enable "1" and usedimension false.
        assertEquals("app9|App 9|Cloud|1|false", String.join("|", loaded.getString("bizapp"), loaded.getString("bizapp.name"),
                loaded.getDynamicObject("bizapp").getDynamicObject("bizcloud").getString("name"),
                loaded.getString("enable"), loaded.getString("usedimension")));
        // An unknown id gives null.
        assertNull(InitIalSchemeHelper.getInitialScheme(1L));
    }

    @Test
    void schemeIdsOfAnApp() {
        DynamicObject off = Fixtures.scheme("app1", "S1:a");
        Fixtures.update(off, "enable", "0");
        Fixtures.save("imic_initialscheme", "number", "x", "bizapp", "app2");
        // By default only enabled schemes of the app come back, so off and the app2 scheme are
        // left out.
        assertEquals(List.of(scheme.getPkValue()), InitIalSchemeHelper.getSchemeIdsByBizAppId("app1"));
        // Passing false returns only the disabled scheme, not all of them.
        assertEquals(List.of(off.getPkValue()), InitIalSchemeHelper.getSchemeIdsByBizAppId("app1", false));
        // An empty app id gives null.
        assertNull(InitIalSchemeHelper.getSchemeIdsByBizAppId(""));
    }

    @Test
    void recalculationPutsTheCountOnTheLatestRowOfEachDimension() {
        DynamicObject three = Fixtures.scheme("app1", "S1:a,b,c");
        // b is saved first with the later time 3000, a second with time 1000.
        Fixtures.done(three, "100", 3000, 1);
        Fixtures.done(three, "100", 1000, 0);
        Fixtures.done(three, "200", 2000, 2);
        // Two elements come back, as many as the dimensions 100 and 200.
        assertEquals(2, InitIalSchemeHelper.reCalculateSchemeProgress(three.getLong("id")).size());
        // Rows list in completion order, a then b, yet the count 2 lands on a, the row saved last;
        // dimension 200 has one row, c, with count 1.
        assertEquals("a:2:true b:0:false|c:1:true", progress(three, "100") + "|" + progress(three, "200"));
    }

    private static String progress(DynamicObject scheme, String dimension) {
        return InitIalSchemeHelper.getProgressUnits(scheme.getLong("id"), dimension).stream()
                .map(p -> p.getString("initialschemeentryid.itemname") + ":" + p.getInt("completeditems") + ":" + p.getBoolean("lastcompleted"))
                .collect(Collectors.joining(" "));
    }
}
