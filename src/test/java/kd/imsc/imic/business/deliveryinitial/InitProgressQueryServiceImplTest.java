/*
 * Checks progress queries of InitProgressQueryServiceImpl. A row reports completed and total
 * enabled items per dimension with a four-place fraction; schemes shared to all list every stored
 * org, assigned schemes list their assignment records, and a dimension without progress still
 * appears with null counts and progress 0.
 */
package kd.imsc.imic.business.deliveryinitial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InitProgressQueryServiceImplTest {
    private final InitProgressQueryServiceImpl service = new InitProgressQueryServiceImpl();

    @BeforeEach
    void setUp() {
        Fixtures.reset();
        // Orgs 100 to 300 are stored because a shared bos_org scheme lists each of them.
        for (long org : new long[] {100, 200, 300}) {
            Fixtures.save("bos_org", "id", org, "number", "O" + org);
        }
        Fixtures.save("bos_dimensiontype", "id", "bos_org", "number", "bos_org");
        Fixtures.save("bos_dimensiontype", "id", "bos_user", "number", "bos_user");
    }

    /** A scheme with dimension type "bos_org" (or the given one), shared to all or assigned to the given dimensions. */
    static DynamicObject dimensionScheme(String type, boolean allUse, String steps, String... assigned) {
        // Turns the fixture scheme into a dimension scheme before any assignment record points at
        // it.
        DynamicObject scheme = Fixtures.update(Fixtures.scheme("app1", steps), "usedimension", true, "dimensiontype", type, "isalluse", allUse);
        for (String dimension : assigned) {
            Fixtures.save("imic_assignrecord", "initialscheme", scheme, "dimension", dimension);
        }
        return scheme;
    }

    /** "dimension:completed/all:fraction" per row. */
    private static String rows(JSONArray rows) {
        return rows.stream().map(JSONObject.class::cast)
                .map(r -> r.getString("dimension") + ":" + r.get("completeditems") + "/" + r.get("allitem") + ":" + r.get("initprogress"))
                .collect(Collectors.joining(" "));
    }

    @Test
    void singleSchemeWithoutDimension() {
        DynamicObject scheme = Fixtures.scheme("app1", "S1:a,*b", "S2:c,-d");
        Fixtures.done(scheme, "100", 1000, 0, 1);
        // d is disabled, so 3 items count and a and b are done: 2/3 = 0.6667; the dimension prints
        // empty because the scheme uses none.
        JSONObject progress = service.querySingleSchemeProgress(scheme.getLong("id"), "100", false);
        assertEquals(":2/3:0.6667", rows(new JSONArray(List.of(progress))));
        // With mustSet only b counts, giving 1/1.
        assertEquals(":1/1:1.0000", rows(new JSONArray(List.of(service.querySingleSchemeProgress(scheme.getLong("id"), "100", true)))));
        assertEquals(scheme.getLong("id"), progress.getLong("initialscheme"));
    }

    @Test
    void sharedAndAssignedSchemesKeepDimensionsWithoutProgress() {
        DynamicObject shared = dimensionScheme("bos_org", true, "S1:a,b,c");
        Fixtures.done(shared, "100", 1000, 0, 1);
        Fixtures.done(shared, "200", 2000, 2);
        DynamicObject assigned = dimensionScheme("bos_org", false, "S1:a,b", "200", "400");
        Fixtures.done(assigned, "200", 1000, 1);
        long sharedId = shared.getLong("id");
        // A null dimension set lists all three orgs; 300 has no rows, so its counts are null and
        // its progress 0.
        assertEquals("100:2/3:0.6667 200:1/3:0.3333 300:null/null:0",
                rows(service.batchQuerySchemeProgress(Set.of(sharedId), null, false)));
        // A dimension set narrows the rows to those dimensions.
        assertEquals("200:1/3:0.3333", rows(service.batchQuerySchemeProgress(Set.of(sharedId), Set.of("200"), false)));
        // Dimension 400 is listed though no org 400 is stored, because it comes from an assignment
        // record.
        assertEquals("200:1/2:0.5000 400:null/null:0", rows(service.batchQuerySchemeProgress(Set.of(assigned.getLong("id")), null, false)));
        // Three shared rows plus two assigned rows make 5.
        assertEquals(5, service.batchQuerySchemeProgress(Set.of(sharedId, assigned.getLong("id")), null, false).size());
        DynamicObject plain = Fixtures.scheme("app2", "S1:a,b");
        Fixtures.done(plain, "", 1000, 0);
        // A scheme without dimensions can join a bos_org batch and adds one row with an empty
        // dimension.
        assertEquals("100:2/3:0.6667 200:1/3:0.3333 300:null/null:0 :1/2:0.5000",
                rows(service.batchQuerySchemeProgress(Set.of(sharedId, plain.getLong("id")), null, false)));
    }

    @Test
    void emptySetAndMixedDimensionTypes() {
        // An empty id set gives null, not an empty array.
        assertNull(service.batchQuerySchemeProgress(Set.of(), null, false));
        // An unknown scheme gives an empty object.
        assertTrue(service.querySingleSchemeProgress(1L, "100", false).isEmpty());
        long org = dimensionScheme("bos_org", true, "S1:a").getLong("id");
        long user = dimensionScheme("bos_user", true, "S1:a").getLong("id");
        // Schemes whose dimension types differ cannot be queried together and raise a
        // KDBizException.
        KDBizException error = assertThrows(KDBizException.class, () -> service.batchQuerySchemeProgress(Set.of(org, user), null, false));
        assertEquals("批量查询中不支持查询分配维度不一样的方案。", error.getMessage());
    }
}
