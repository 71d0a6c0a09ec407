/*
 * Checks the success, message and data entries of InitQueryServiceImpl results; progress is a
 * whole percentage of enabled items, built from rows written by InitMarkServiceImpl.
 */
package kd.imsc.imic.business.deliveryinitial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InitQueryServiceImplTest {
    private final InitQueryServiceImpl service = new InitQueryServiceImpl();
    private final InitMarkServiceImpl marks = new InitMarkServiceImpl();

    @BeforeEach
    void setUp() {
        Fixtures.reset();
    }

    private void mark(DynamicObject scheme, String dimension, int... indexes) {
        List<Long> ids = Fixtures.itemIds(scheme);
        for (int index : indexes) {
            marks.markComplete(scheme.getLong("id"), List.of(ids.get(index)), false, dimension, 7L, new Date());
        }
    }

    private static String outcome(Map<String, Object> result) {
        return result.get("success") + "|" + result.get("message") + "|" + result.get("data");
    }

    @Test
    void appProgressOfOneOrOfTheAssignedScheme() {
        DynamicObject single = Fixtures.scheme("app1", "S1:a,b", "S2:c,d,-e");
        mark(single, "100", 0);
        // e is disabled, leaving 4 items with a done: 1/4 = 25; app1 has only this scheme.
        assertEquals("true||25", outcome(service.queryBizAppProgress("app1", "100")));

        Fixtures.scheme("app2", "S1:a,b");
        DynamicObject assigned = Fixtures.scheme("app2", "S1:a,b,c");
        Fixtures.save("imic_assignrecord", "initialscheme", assigned, "dimension", "200");
        mark(assigned, "200", 0);
        // app2 has two schemes, and the one with an assignment record for 200 is used: 1 of its 3
        // items gives 33.
        assertEquals("true||33", outcome(service.queryBizAppProgress("app2", "200")));
        // No scheme of app2 is assigned to 300, so the call fails.
        assertEquals("false", outcome(service.queryBizAppProgress("app2", "300")).split("\\|")[0]);
        assertEquals("在该应用下未找到分配给维度[300]的方案", service.queryBizAppProgress("app2", "300").get("message"));
    }

    @Test
    void singleSchemeProgressAndItsMessages() {
        DynamicObject scheme = Fixtures.scheme("app1", "S1:a,-b", "S2:*c,d");
        long id = scheme.getLong("id");
        assertEquals("true||0", outcome(service.querySingleSchemeProgress(id, "100")));
        mark(scheme, "100", 0);
        mark(scheme, "200", 2, 3);
        // b is disabled, so a, c and d count; a done in 100 gives 33.
        assertEquals("true||33", outcome(service.querySingleSchemeProgress(id, "100")));
        // With a null dimension the result is 100; across 100 and 200 each enabled item a, c, d
        // has a row.
        assertEquals("true||100", outcome(service.querySingleSchemeProgress(id, null)));

        // Id 0 is refused and the message echoes it.
        assertEquals("false|参数有误，请检查。方案id：0|null", outcome(service.querySingleSchemeProgress(0, "100")));
        long none = Fixtures.scheme("app1", "S1:-a").getLong("id");
        // A scheme whose only item is disabled is refused with its id in the message.
        assertEquals("false|通过方案id【" + none + "】未找到该方案下启用的初始化任务项|null", outcome(service.querySingleSchemeProgress(none, "100")));
    }

    @Test
    void schemesOfAnApp() {
        long id = Fixtures.scheme("app1", "S1:a").getLong("id");
        Fixtures.save("imic_initialscheme", "number", "off", "bizapp", "app1", "enable", "0");
        // The scheme saved with enable "0" is left out, so data holds one id.
        assertEquals("true||[" + id + "]", outcome(service.querySchemesByBizAppId("app1")));
        // A blank app id is refused as a parameter error.
        assertEquals("false|参数错误|null", outcome(service.querySchemesByBizAppId(" ")));
        assertEquals("false|未通过应用id[nope]找到初始化方案|null", outcome(service.querySchemesByBizAppId("nope")));
        assertNull(service.querySchemesByBizAppId("nope").get("data"));
    }
}
