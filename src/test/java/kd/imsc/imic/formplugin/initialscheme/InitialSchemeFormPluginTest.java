package kd.imsc.imic.formplugin.initialscheme;

import static kd.imsc.imic.formplugin.initialscheme.SchemeForms.count;
import static kd.imsc.imic.formplugin.initialscheme.SchemeForms.load;
import static kd.imsc.imic.formplugin.initialscheme.SchemeForms.newScheme;
import static kd.imsc.imic.formplugin.initialscheme.SchemeForms.open;
import static kd.imsc.imic.formplugin.initialscheme.SchemeForms.progress;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.stub.FormView;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InitialSchemeFormPluginTest {

    @BeforeEach
    void reset() {
        SchemeForms.reset();
    }

    /** Types a new scheme with one step holding the given items (false: disabled). */
    private static FormView typed(boolean... enabled) {
        FormView view = newScheme("app1");
        view.getModel().setValue("number", "NEW");
        view.getModel().setValue("name", "New");
        view.getModel().createNewEntryRow("itemgroup");
        view.getModel().setValue("stepname", "Step", 0);
        for (boolean on : enabled) {
            int row = view.getModel().createNewEntryRow("imic_initentry_items");
            view.getModel().setValue("itemname", "item" + row, row);
            view.getModel().setValue("itemenabled", on, row);
        }
        return view;
    }

    @Test
    void savesANewSchemeOfTheAppAndShowsItInViewStatus() {
        FormView view = typed(true, false);
        view.clickItem("bar_save");
        assertTrue(view.getNotices().isEmpty() && view.getConfirms().isEmpty());
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        DynamicObject stored = load(view.getModel().getDataEntity());
        assertEquals("app1", stored.getDynamicObject("bizapp").getPkValue());
        assertEquals(2, Fixtures.itemIds(stored).size());
    }

    @Test
    void newSchemeTakesTheFirstStepAndFieldChangesClearTheRow() {
        DynamicObject scheme = Fixtures.scheme("app1", "P:a", "Q:b");
        assertEquals(0, open(scheme).<CardEntry>getControl("itemgroup").getSelectRows()[0]);

        FormView view = typed(true);
        view.getModel().setValue("usedimension", true);
        assertEquals("bos_org", ((DynamicObject) view.getModel().getValue("dimensiontype")).getPkValue());
        String[] rowFields = {"pageparam", "datajudgebasis", "datajudgebasisdesc", "datajudgebasisdesc_tag"};
        for (String field : rowFields) {
            view.getModel().setValue(field, "{}", 0);
        }
        view.getModel().setValue("inititem", "imic_demo", 0);
        for (String field : rowFields) {
            assertNull(view.getModel().getValue(field, 0), field);
        }
        view.getModel().setValue("pageparam", "{}", 0);
        for (String field : List.of("datajudgebasis", "datajudgebasisdesc", "datajudgebasisdesc_tag")) {
            view.getModel().setValue(field, "{}", 0);
        }
        view.getModel().setValue("datajudgebasis", " ", 0);
        assertNull(view.getModel().getValue("datajudgebasisdesc", 0));
        assertNull(view.getModel().getValue("datajudgebasisdesc_tag", 0));
        assertEquals("{}", view.getModel().getValue("pageparam", 0));
    }

    @Test
    void saveIsRefusedWhenAllItemsAreDisabledOrAssignedOrgsLeaveTheView() {
        FormView view = typed(false, false);
        view.clickItem("bar_save");
        assertEquals("tip", view.getNotices().get(0).kind());
        assertEquals(List.of(), SchemeForms.pks("imic_initialscheme"));

        long view1 = Fixtures.save("bos_org_viewschema", "number", "V1", "treetype", "15").getLong("id");
        DynamicObject inView = Fixtures.save("bos_org", "name", "Org A");
        inView.getDynamicObjectCollection("structure").addNew().set("view", view1);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {inView});
        DynamicObject outside = Fixtures.save("bos_org", "name", "Org B");
        Object viewType = Fixtures.save("bos_org_viewtype", "fnumber", "15").getPkValue();
        DynamicObject scheme = Fixtures.scheme("app1", "P:a");
        scheme.set("usedimension", true);
        scheme.set("dimensiontype", "bos_org");
        scheme.set("orgviewtype", viewType);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {scheme});
        Fixtures.save("imic_assignrecord", "initialscheme", scheme.getPkValue(), "org", inView.getPkValue());
        Fixtures.save("imic_assignrecord", "initialscheme", scheme.getPkValue(), "org", outside.getPkValue());
        view = open(scheme);
        view.getModel().setValue("name", "Renamed");
        view.clickItem("bar_save");
        assertTrue(view.getNotices().get(0).message().contains("[Org B]"), view.getNotices().toString());
        assertEquals("Scheme 1", load(scheme).getString("name"));
    }

    @Test
    void newSchemeWithoutDimensionsAsksWhenTheAppHasAnEnabledOneAndYesSavesAndDisablesIt() {
        DynamicObject other = Fixtures.scheme("app1", "P:a");
        FormView view = typed(true);
        view.clickItem("bar_save");
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(1, SchemeForms.pks("imic_initialscheme").size());
        view.clickItem("bar_save");
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(2, SchemeForms.pks("imic_initialscheme").size());
        assertEquals("0", load(other).getString("enable"));
        assertEquals("1", load(view.getModel().getDataEntity()).getString("enable"));
    }

    @Test
    void changedDimensionSettingsOfASchemeWithRecordsAskAndYesSavesAndResetsThem() {
        DynamicObject scheme = Fixtures.scheme("app1", "P:a,b");
        progress(scheme, Fixtures.itemIds(scheme).get(0), "100");
        Fixtures.save("imic_assignrecord", "initialscheme", scheme.getPkValue(), "dimension", "100");
        FormView view = open(scheme);
        view.getModel().setValue("usedimension", true);
        view.clickItem("bar_save");
        assertEquals(1, view.getConfirms().size());
        assertTrue(!load(scheme).getBoolean("usedimension"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(load(scheme).getBoolean("usedimension"));
        assertEquals(0, count("imic_progressunit", scheme.getPkValue()) + count("imic_assignrecord", scheme.getPkValue()));

        DynamicObject plain = Fixtures.scheme("app2", "P:a");
        view = open(plain);
        view.getModel().setValue("isalluse", true);
        view.clickItem("bar_save");
        assertTrue(view.getConfirms().isEmpty() && load(plain).getBoolean("isalluse"));
    }

    @Test
    void enableTipsAnEnabledSchemeAndAsksBeforeDisablingTheAppsOthers() {
        DynamicObject enabled = Fixtures.scheme("app1", "P:a");
        FormView view = open(enabled);
        view.clickItem("bar_enable");
        assertEquals("tip", view.getNotices().get(0).kind());

        DynamicObject disabled = SchemeForms.scheme("Off", "enable", "0");
        view = open(disabled);
        view.clickItem("bar_enable");
        assertEquals("0", load(disabled).getString("enable"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("1", load(disabled).getString("enable"));
        assertEquals("0", load(enabled).getString("enable"));
    }

    @Test
    void deleteOfASchemeWithRecordsAsksAndYesDeletes() {
        DynamicObject plain = Fixtures.scheme("app1", "P:a");
        open(plain).clickItem("bar_del");
        assertNull(load(plain));

        DynamicObject scheme = Fixtures.scheme("app1", "P:a");
        Fixtures.save("imic_assignrecord", "initialscheme", scheme.getPkValue(), "dimension", "100");
        FormView view = open(scheme);
        view.clickItem("bar_del");
        view.answerConfirm(MessageBoxResult.No);
        view.clickItem("bar_del");
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(load(scheme));
    }
}
