/*
 * Checks InitMarkServiceImpl on one scheme with step 1 items a, b and step 2 item c. Each marked
 * item gets a progress row, but the running count of completed items sits only on the newest row
 * of a dimension, the one with lastcompleted true.
 */
package kd.imsc.imic.business.deliveryinitial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.imsc.imic.Fixtures;
import kd.imsc.imic.common.InitIalSchemeHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InitMarkServiceImplTest {
    private final InitMarkServiceImpl service = new InitMarkServiceImpl();
    private long schemeId;
    private List<Long> items;

    @BeforeEach
    void setUp() {
        Fixtures.reset();
        DynamicObject scheme = Fixtures.scheme("app1", "Step 1:a,b", "Step 2:c");
        schemeId = scheme.getLong("id");
        items = Fixtures.itemIds(scheme);
    }

    /** "itemId:completeditems:lastcompleted" per progress row of a dimension, in completion order. */
    private String progress(String dimension) {
        // Maps item ids back to indexes 0 to 2, so the expected strings do not depend on generated
        // ids.
        return InitIalSchemeHelper.getProgressUnits(schemeId, dimension).stream()
                .map(p -> items.indexOf(p.getDynamicObject("initialschemeentryid").getLong("id")) + ":"
                        + p.getInt("completeditems") + ":" + p.getBoolean("lastcompleted"))
                .collect(Collectors.joining(" "));
    }

    @Test
    void markAndUnmarkKeepTheCountOnTheLastRow() {
        // Marking a and b together gives two rows; only b's row carries the count 2.
        assertTrue(service.markComplete(schemeId, items.subList(0, 2), true, "100", 7L, new Date(1000)).getBoolean("flag"));
        assertEquals("0:0:false 1:2:true", progress("100"));
        // Marking c later moves the count, now 3, to c's row; rows store org 100, the current org
        // set by Fixtures.reset.
        service.markComplete(schemeId, items.subList(2, 3), null, "100", 7L, new Date(2000));
        assertEquals("0:0:false 1:0:false 2:3:true", progress("100"));
        assertEquals(100L, InitIalSchemeHelper.getProgressUnits(schemeId, "100").get(0).getLong("org"));

        // b and c are both marked already, so the whole call fails and lists both names in
        // brackets.
        JSONObject again = service.markComplete(schemeId, items.subList(1, 3), false, "100", 7L, new Date());
        assertFalse(again.getBoolean("flag"));
        assertEquals("[b,c]任务已经被标记，", again.getString("errorMsg"));

        // Unmarking c deletes its row and hands the count 2 back to b.
        assertTrue(service.markUnComplete(schemeId, items.subList(2, 3), "100").getBoolean("flag"));
        assertEquals("0:0:false 1:2:true", progress("100"));
        JSONObject unmarked = service.markUnComplete(schemeId, items.subList(2, 3), "100");
        assertEquals("[c]任务已经被取消标记，", unmarked.getString("errorMsg"));
    }

    @Test
    void resetClearsOneDimensionOnly() {
        service.markComplete(schemeId, items, false, "100", 7L, new Date());
        service.markComplete(schemeId, items.subList(0, 1), false, "200", 7L, new Date());
        // Only dimension 100 is cleared; dimension 200 keeps its row.
        assertTrue(service.resetAction(schemeId, "100").getBoolean("flag"));
        assertEquals("", progress("100"));
        assertEquals("0:1:true", progress("200"));
    }

    @Test
    void batchSkipsMarkedItemsAndUnmarkedOnes() {
        service.markComplete(schemeId, items.subList(0, 1), true, "100", 7L, new Date(1000));
        // Results come per org id, and org 100 is stored as dimension "100"; a, already marked
        // there, is skipped rather than failing the call.
        Map<Long, JSONObject> marked = service.batchMarkComplete(schemeId, items.subList(0, 2), true, List.of(100L, 200L), 7L, new Date(2000));
        assertTrue(marked.get(100L).getBoolean("flag") && marked.get(200L).getBoolean("flag"));
        assertEquals("0:0:false 1:2:true", progress("100"));
        assertEquals("0:0:false 1:2:true", progress("200"));
        assertTrue(service.batchMarkComplete(schemeId, items.subList(0, 2), true, List.of(100L), 7L, new Date(3000)).get(100L).getBoolean("flag"));
        assertEquals("0:0:false 1:2:true", progress("100"));

        // Unmarking c, never marked, and org 300, without progress, still succeeds; only b's row
        // goes.
        Map<Long, JSONObject> unmarked = service.batchMarkUnComplete(schemeId, items.subList(1, 3), List.of(100L, 300L));
        assertTrue(unmarked.get(100L).getBoolean("flag") && unmarked.get(300L).getBoolean("flag"));
        assertEquals("0:1:true", progress("100"));
    }

    @Test
    void heldLockFailsTheCall() {
        // Holds the same lock the service takes for this scheme and dimension 100.
        String key = InitMarkServiceImpl.class.getName() + "#" + schemeId + "$100";
        DLock held = DLock.create(key);
        assertTrue(held.tryLock());
        try {
            // The service does not wait for the lock: it fails, names the key and writes nothing.
            JSONObject result = service.markComplete(schemeId, items, false, "100", 7L, new Date());
            assertFalse(result.getBoolean("flag"));
            assertEquals("锁申请失败：" + key + "。", result.getString("errorMsg"));
            assertEquals("", progress("100"));
        } finally {
            held.unlock();
        }
        assertTrue(service.markComplete(schemeId, items, false, "100", 7L, new Date()).getBoolean("flag"));
    }
}
