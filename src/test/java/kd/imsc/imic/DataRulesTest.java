package kd.imsc.imic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The data rules the services rest on, through the platform API. */
class DataRulesTest {
    private DynamicObject first;
    private DynamicObject second;

    @BeforeEach
    void setUp() {
        Fixtures.reset();
        first = Fixtures.scheme("app1", "A:a,-b", "B:");
        second = Fixtures.scheme("app2", "C:c");
        second.set("usedimension", true);
        SaveServiceHelper.save(new DynamicObject[] {second});
        Fixtures.save("imic_assignrecord", "initialscheme", second, "dimension", "100");
    }

    private static String numbers(QFilter... filters) {
        return QueryServiceHelper.query("imic_initialscheme", "number", filters, "number").stream()
                .map(row -> row.getString("number")).collect(Collectors.joining(","));
    }

    @Test
    void filtersCompareLoosely() {
        assertEquals("S2", numbers(new QFilter("usedimension", "=", "1")));
        assertEquals("S1", numbers(new QFilter("usedimension", "=", Boolean.FALSE), new QFilter("enable", "=", '1')));
        assertEquals("S2", numbers(new QFilter("id", "=", second.getPkValue().toString())));
        assertEquals("S2", numbers(QFilter.join("id", "imic_assignrecord.initialscheme", new QFilter("dimension", "=", 100L))));
        assertEquals(1, QueryServiceHelper.query("imic_assignrecord", "id", new QFilter("initialscheme", "=", second).toArray()).size());
        assertEquals("", numbers(new QFilter("1", "!=", 1)));
        assertEquals("S1,S2", numbers(null, new QFilter("number", "like", "S%")));
        assertEquals("S1", numbers(new QFilter("id", "not in", second.getPkValue())));
        assertEquals("S1,S2", numbers(new QFilter("number", "=", "S2").and("enable", "=", "0").or("bizapp_id", "in", List.of("app1", "app2"))));
        assertEquals("S2", numbers(QFilter.fromSerializedString(
                "{\"property\":\"number\",\"cp\":\"in\",\"value\":[\"S1\",\"S2\"],\"nests\":[{\"op\":\"and\",\"filter\":{\"property\":\"bizapp.name\",\"cp\":\"=\",\"value\":\"App app2\"}}]}")));
        KDBizException error = assertThrows(KDBizException.class, () -> numbers(new QFilter("itemgroup.nope", "=", 1)));
        assertEquals("No property nope in itemgroup (path itemgroup.nope)", error.getMessage());
    }

    @Test
    void queriesGiveOneRowPerEntryRowAlongThePathsUsed() {
        QFilter ofFirst = new QFilter("id", "=", first.getPkValue());
        String rows = QueryServiceHelper.query("imic_initialscheme", "itemgroup.stepname as step, itemgroup.imic_initentry_items.itemname, bizapp",
                ofFirst.toArray(), "itemgroup.seq desc, itemgroup.imic_initentry_items.seq").stream()
                .map(row -> row.getString("step") + ":" + row.getString("itemgroup.imic_initentry_items.itemname") + ":" + row.getString("bizapp"))
                .collect(Collectors.joining(" "));
        assertEquals("B:null:app1 A:a:app1 A:b:app1", rows);
        assertEquals(1, QueryServiceHelper.query("imic_initialscheme", "id",
                new QFilter[] {ofFirst, new QFilter("itemgroup.imic_initentry_items.itemenabled", "=", true)}).size());

        List<Long> items = Fixtures.itemIds(first);
        Fixtures.save("imic_progressunit", "initialscheme", first, "initialschemeentryid", items.get(1));
        assertEquals("true:false,false:true,false:false", QueryServiceHelper.query("imic_progressunit",
                "initialschemeentryid.detailid, initialscheme.itemgroup.imic_initentry_items.id, initialscheme.itemgroup.imic_initentry_items.itemenabled", null).stream()
                .map(row -> row.getBoolean("initialscheme.itemgroup.imic_initentry_items.itemenabled") + ":"
                        + (row.getLong("initialschemeentryid.detailid") == row.getLong("initialscheme.itemgroup.imic_initentry_items.id")))
                .collect(Collectors.joining(",")));

        DynamicObject[] loaded = BusinessDataServiceHelper.load("imic_initialscheme", "id",
                new QFilter("itemgroup.imic_initentry_items.itemname", "=", "b").toArray());
        assertEquals(1, loaded.length);
        assertEquals(2, loaded[0].getDynamicObjectCollection("itemgroup").get(0).getDynamicObjectCollection("imic_initentry_items").size());
    }

    @Test
    void savingAssignsLargeIdsStampsTimesAndKeepsCopies() {
        DynamicObject step = first.getDynamicObjectCollection("itemgroup").get(1);
        assertTrue(first.getLong("id") > Integer.MAX_VALUE && step.getLong("id") > Integer.MAX_VALUE);
        assertEquals(2, step.getInt("seq"));
        assertNotNull(first.getDate("modifytime"));

        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(first.getPkValue(), "imic_initialscheme");
        assertTrue(loaded.getDataEntityState().getFromDatabase());
        assertFalse(BusinessDataServiceHelper.newDynamicObject("imic_initialscheme").getDataEntityState().getFromDatabase());
        loaded.getDynamicObjectCollection("itemgroup").remove(0);
        assertEquals(2, BusinessDataServiceHelper.loadSingle(first.getPkValue(), "imic_initialscheme").getDynamicObjectCollection("itemgroup").size());
        SaveServiceHelper.save(new DynamicObject[] {loaded});
        DynamicObject kept = BusinessDataServiceHelper.loadSingle(first.getPkValue(), "imic_initialscheme").getDynamicObjectCollection("itemgroup").get(0);
        assertEquals("B:1", kept.getString("stepname") + ":" + kept.getInt("seq"));
    }

    @Test
    void markedTransactionRollsTheStoreBack() {
        try (TXHandle tx = TX.required()) {
            Fixtures.scheme("app1", "A:a");
            try (TXHandle inner = TX.required()) {
                inner.markRollback();
            }
        }
        try (TXHandle tx = TX.required()) {
            Fixtures.scheme("app1", "A:a");
        }
        assertEquals("S1,S2,S4", numbers());
    }
}
