/*
 * Checks enabling and disabling of items and steps through InitSchemeEnableServiceImpl on a scheme
 * with steps S1 a,b and S2 c,d, where a, b and c start with progress in dimension 100. Disabling
 * deletes the rows of disabled items and recalculates the count; enabling only flips the items
 * back.
 */
package kd.imsc.imic.business.initscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imsc.imic.Fixtures;
import kd.imsc.imic.common.InitIalSchemeHelper;
import kd.imsc.imic.common.deliveryinitial.ImicProgressunitConstant;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InitSchemeEnableServiceImplTest {
    private final InitSchemeEnableServiceImpl service = new InitSchemeEnableServiceImpl();
    private DynamicObject scheme;
    private List<Long> items;
    private long step2;

    @BeforeEach
    void setUp() {
        Fixtures.reset();
        scheme = Fixtures.scheme("app1", "S1:a,b", "S2:c,d");
        items = Fixtures.itemIds(scheme);
        // Id of group S2, used for the step calls.
        step2 = scheme.getDynamicObjectCollection("itemgroup").get(1).getLong("id");
        Fixtures.done(scheme, "100", 1000, 0, 1, 2);
    }

    /** "enabled items | item:count:last of the progress rows of dimension 100". */
    private String state() {
        // Reloads the scheme so the state reflects what was saved.
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "imic_initialscheme");
        String enabled = stored.getDynamicObjectCollection("itemgroup").stream()
                .flatMap(g -> g.getDynamicObjectCollection("imic_initentry_items").stream())
                .filter(i -> i.getBoolean("itemenabled")).map(i -> i.getString("itemname")).collect(Collectors.joining(","));
        return enabled + "|" + InitIalSchemeHelper.getProgressUnits(scheme.getLong("id"), "100").stream()
                .map(p -> p.getString("initialschemeentryid.itemname") + ":" + p.getInt("completeditems") + ":" + p.getBoolean("lastcompleted"))
                .collect(Collectors.joining(" "));
    }

    private static String outcome(Map<Object, Object> result) {
        return result.get("flag") + "|" + result.get("errorMessage");
    }

    @Test
    void disablingDeletesProgressAndRecalculatesEnablingRestores() {
        assertEquals("true|", outcome(service.itemsDisEnable(List.of(items.get(1)))));
        // b's row is gone and the count of the two remaining rows moves to c.
        assertEquals("a,c,d|a:0:false c:2:true", state());
        assertEquals("true|", outcome(service.stepsDisEnable(List.of(step2))));
        // Disabling S2 removes c's row, leaving a with count 1.
        assertEquals("a|a:1:true", state());
        assertEquals("true|", outcome(service.itemsEnable(List.of(items.get(1)))));
        assertEquals("true|", outcome(service.stepsEnable(List.of(step2))));
        // Rows deleted while disabled are not restored; a keeps count 1.
        assertEquals("a,b,c,d|a:1:true", state());
    }

    @Test
    void refusalsAndRollback() {
        // Disabling every item is refused; at least one must stay enabled.
        assertEquals("false|禁用失败，所有任务均已被禁用，请至少开启一个任务项", outcome(service.itemsDisEnable(items)));
        // A step id matching no scheme is refused.
        assertEquals("false|通过参数ids未找到对应的初始化方案，请确认参数是否正确", outcome(service.stepsEnable(List.of(1L))));
        String before = state();
        String time = ImicProgressunitConstant.completeTime;
        // Pointing this public static field at a missing imic_progressunit property makes the
        // disabling call fail.
        ImicProgressunitConstant.completeTime = "nope";
        Map<Object, Object> failed;
        try {
            failed = service.itemsDisEnable(List.of(items.get(0)));
        } finally {
            // Restored in finally, since the field is shared by every later call.
            ImicProgressunitConstant.completeTime = time;
        }
        assertEquals(Boolean.FALSE, failed.get("flag"));
        assertTrue(failed.get("errorMessage").toString().contains("No property nope in imic_progressunit"));
        // The failure is rolled back: a stays enabled and every row survives.
        assertEquals(before, state());
    }
}
