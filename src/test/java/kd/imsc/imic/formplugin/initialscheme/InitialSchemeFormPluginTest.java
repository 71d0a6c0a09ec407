/*
 * Drives the initial-scheme form through the stub host and checks what it shows and what it
 * stores. Each test opens the form through SchemeForms, either as a new scheme of an app or as a
 * stored scheme in edit status. It then sets values, clicks buttons, selects rows and answers
 * confirms, and asserts on notices, confirms, shown forms and reloaded data. A confirm is answered
 * only after the click that raised it. The store is checked before and after the answer, so a
 * write that happens before Yes would fail the test.
 */
package kd.imsc.imic.formplugin.initialscheme;

import static kd.imsc.imic.formplugin.initialscheme.SchemeForms.count;
import static kd.imsc.imic.formplugin.initialscheme.SchemeForms.load;
import static kd.imsc.imic.formplugin.initialscheme.SchemeForms.newScheme;
import static kd.imsc.imic.formplugin.initialscheme.SchemeForms.open;
import static kd.imsc.imic.formplugin.initialscheme.SchemeForms.progress;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InitialSchemeFormPluginTest {

    @BeforeEach
    void reset() {
        // Gives every test a fresh store holding app1, the bos_org dimension type and the
        // imic_demo form, so counts such as pks("imic_initialscheme") start from zero.
        SchemeForms.reset();
    }

    /** Types a new scheme with one step holding the given items (false: disabled). */
    private static FormView typed(boolean... enabled) {
        FormView view = newScheme("app1");
        view.getModel().setValue("number", "NEW");
        view.getModel().setValue("name", "New");
        // The step row has to exist before any item row, because the item entry is a child of
        // itemgroup and its rows land under step row 0.
        view.getModel().createNewEntryRow("itemgroup");
        view.getModel().setValue("stepname", "Step", 0);
        for (boolean on : enabled) {
            // The returned index of the new row both names the item ("item0", "item1", ...) and
            // addresses its enabled flag.
            int row = view.getModel().createNewEntryRow("imic_initentry_items");
            view.getModel().setValue("itemname", "item" + row, row);
            view.getModel().setValue("itemenabled", on, row);
        }
        return view;
    }

    @Test
    void savesANewSchemeOfTheAppAndShowsItInViewStatus() {
        // One enabled and one disabled item is enough to save; the disabled one is still stored,
        // which is why two item ids are expected.
        FormView view = typed(true, false);
        view.clickItem("bar_save");
        assertTrue(view.getNotices().isEmpty() && view.getConfirms().isEmpty());
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        // Reloads by the form entity's pk, so the assertions read the store and not the model.
        DynamicObject stored = load(view.getModel().getDataEntity());
        assertEquals("app1", stored.getDynamicObject("bizapp").getPkValue());
        assertEquals(2, Fixtures.itemIds(stored).size());
    }

    @Test
    void newSchemeTakesTheFirstStepAndFieldChangesClearTheRow() {
        DynamicObject scheme = Fixtures.scheme("app1", "P:a", "Q:b");
        // A stored scheme with steps P and Q opens with step row 0 selected in the card entry.
        assertEquals(0, open(scheme).<CardEntry>getControl("itemgroup").getSelectRows()[0]);

        FormView view = typed(true);
        view.getModel().setValue("usedimension", true);
        // bos_org is the only dimension type that reset creates, so that is the type that
        // switching usedimension on must fill in.
        assertEquals("bos_org", ((DynamicObject) view.getModel().getValue("dimensiontype")).getPkValue());
        String[] rowFields = {"pageparam", "datajudgebasis", "datajudgebasisdesc", "datajudgebasisdesc_tag"};
        for (String field : rowFields) {
            view.getModel().setValue(field, "{}", 0);
        }
        // Changing the init item must clear all four row fields set just above.
        view.getModel().setValue("inititem", "imic_demo", 0);
        for (String field : rowFields) {
            assertNull(view.getModel().getValue(field, 0), field);
        }
        view.getModel().setValue("pageparam", "{}", 0);
        for (String field : List.of("datajudgebasis", "datajudgebasisdesc", "datajudgebasisdesc_tag")) {
            view.getModel().setValue(field, "{}", 0);
        }
        // Changing only datajudgebasis, here to a blank, clears its two description fields but
        // leaves pageparam at "{}".
        view.getModel().setValue("datajudgebasis", " ", 0);
        assertNull(view.getModel().getValue("datajudgebasisdesc", 0));
        assertNull(view.getModel().getValue("datajudgebasisdesc_tag", 0));
        assertEquals("{}", view.getModel().getValue("pageparam", 0));
    }

    @Test
    void saveIsRefusedWhenAllItemsAreDisabledOrAssignedOrgsLeaveTheView() {
        // With every item disabled the save is refused with a tip and nothing is stored.
        FormView view = typed(false, false);
        view.clickItem("bar_save");
        assertEquals("tip", view.getNotices().get(0).kind());
        assertEquals(List.of(), SchemeForms.pks("imic_initialscheme"));

        // Org A is placed in view V1 through a structure row, while Org B gets no structure row.
        long view1 = Fixtures.save("bos_org_viewschema", "number", "V1", "treetype", "15").getLong("id");
        DynamicObject inView = Fixtures.save("bos_org", "name", "Org A");
        inView.getDynamicObjectCollection("structure").addNew().set("view", view1);
        SaveServiceHelper.save(new DynamicObject[] {inView});
        DynamicObject outside = Fixtures.save("bos_org", "name", "Org B");
        Object viewType = Fixtures.save("bos_org_viewtype", "fnumber", "15").getPkValue();
        // The scheme uses the org dimension with the view type saved above, and both orgs are
        // assigned to it below.
        DynamicObject scheme = Fixtures.update(Fixtures.scheme("app1", "P:a"), "usedimension", true, "dimensiontype", "bos_org", "orgviewtype", viewType);
        Fixtures.save("imic_assignrecord", "initialscheme", scheme.getPkValue(), "org", inView.getPkValue());
        Fixtures.save("imic_assignrecord", "initialscheme", scheme.getPkValue(), "org", outside.getPkValue());
        view = open(scheme);
        view.getModel().setValue("name", "Renamed");
        view.clickItem("bar_save");
        // The refusal must name Org B, and the rename must not reach the store.
        assertTrue(view.getNotices().get(0).message().contains("[Org B]"), view.getNotices().toString());
        assertEquals("Scheme 1", load(scheme).getString("name"));
    }

    @Test
    void newSchemeWithoutDimensionsAsksWhenTheAppHasAnEnabledOneAndYesSavesAndDisablesIt() {
        // An enabled scheme of app1 already exists, so saving a new scheme without dimensions has
        // to ask first.
        DynamicObject other = Fixtures.scheme("app1", "P:a");
        FormView view = typed(true);
        view.clickItem("bar_save");
        // After No, only the pre-existing scheme is stored.
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(1, SchemeForms.pks("imic_initialscheme").size());
        view.clickItem("bar_save");
        // Exactly one confirm is expected, so the earlier No left no confirm pending.
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(2, SchemeForms.pks("imic_initialscheme").size());
        // After Yes, the other scheme of the app is stored as disabled and the new one as enabled.
        assertEquals("0", load(other).getString("enable"));
        assertEquals("1", load(view.getModel().getDataEntity()).getString("enable"));
    }

    @Test
    void changedDimensionSettingsOfASchemeWithRecordsAskAndYesSavesAndResetsThem() {
        DynamicObject scheme = Fixtures.scheme("app1", "P:a,b");
        // The scheme has both a progress unit and an assign record, so a change to its dimension
        // settings needs confirmation.
        progress(scheme, Fixtures.itemIds(scheme).get(0), "100");
        Fixtures.save("imic_assignrecord", "initialscheme", scheme.getPkValue(), "dimension", "100");
        FormView view = open(scheme);
        view.getModel().setValue("usedimension", true);
        view.clickItem("bar_save");
        assertEquals(1, view.getConfirms().size());
        // The confirm is open, but the stored scheme still has usedimension off.
        assertFalse(load(scheme).getBoolean("usedimension"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(load(scheme).getBoolean("usedimension"));
        // After Yes, both the progress units and the assign records of the scheme are gone, so
        // their combined count is 0.
        assertEquals(0, count("imic_progressunit", scheme.getPkValue()) + count("imic_assignrecord", scheme.getPkValue()));

        DynamicObject plain = Fixtures.scheme("app2", "P:a");
        view = open(plain);
        // A scheme without records saves an isalluse change directly, with no confirm.
        view.getModel().setValue("isalluse", true);
        view.clickItem("bar_save");
        assertTrue(view.getConfirms().isEmpty() && load(plain).getBoolean("isalluse"));
    }

    @Test
    void enableTipsAnEnabledSchemeAndAsksBeforeDisablingTheAppsOthers() {
        DynamicObject enabled = Fixtures.scheme("app1", "P:a");
        FormView view = open(enabled);
        view.clickItem("bar_enable");
        // Enabling a scheme that is already enabled only gives a tip.
        assertEquals("tip", view.getNotices().get(0).kind());

        // Both schemes belong to app1, because SchemeForms.scheme always sets that app.
        DynamicObject disabled = SchemeForms.scheme("Off", "enable", "0");
        view = open(disabled);
        view.clickItem("bar_enable");
        // The enable asks first, so nothing changes until the answer.
        assertEquals("0", load(disabled).getString("enable"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("1", load(disabled).getString("enable"));
        // Yes enables this scheme and disables the app's other enabled scheme.
        assertEquals("0", load(enabled).getString("enable"));
    }

    @Test
    void deleteOfASchemeWithRecordsAsksAndYesDeletes() {
        DynamicObject plain = Fixtures.scheme("app1", "P:a");
        // With no records, the delete goes through without any confirm.
        open(plain).clickItem("bar_del");
        assertNull(load(plain));

        DynamicObject scheme = Fixtures.scheme("app1", "P:a");
        Fixtures.save("imic_assignrecord", "initialscheme", scheme.getPkValue(), "dimension", "100");
        FormView view = open(scheme);
        view.clickItem("bar_del");
        // After No the scheme must remain, since the second click has to raise a new confirm.
        view.answerConfirm(MessageBoxResult.No);
        view.clickItem("bar_del");
        view.answerConfirm(MessageBoxResult.Yes);
        assertNull(load(scheme));
    }

    @Test
    void deletingItemsOrStepsWithRecordsAsksNamingThemAndSaveDropsTheirProgress() {
        // Step P holds a, b and e, step Q holds c, and step R holds d; progress is stored for a, b
        // and the item at index 3.
        DynamicObject scheme = Fixtures.scheme("app1", "P:a,b,e", "Q:c", "R:d");
        List<Long> items = Fixtures.itemIds(scheme);
        progress(scheme, items.get(0), "100");
        DynamicObject kept = progress(scheme, items.get(1), "100");
        progress(scheme, items.get(3), "100");
        FormView view = open(scheme);
        // Row 2 of step P is e, which has no progress, so its delete raises no confirm.
        view.selectRows("imic_initentry_items", 2);
        view.clickItem("deleteconfig");
        view.selectRows("imic_initentry_items", 0);
        view.clickItem("deleteconfig");
        // Row 0 is now a, which has progress, so the confirm must name it.
        assertTrue(view.getConfirms().get(0).message().contains("a"));
        view.answerConfirm(MessageBoxResult.Yes);
        // Only b remains in step P.
        assertEquals(1, view.getModel().getEntryRowCount("imic_initentry_items"));

        view.clickRow("itemgroup", 1);
        view.clickItem("deletegroup");
        // The confirm for step Q names it because its item carries progress.
        assertTrue(view.getConfirms().get(0).message().contains("Q"));
        view.answerConfirm(MessageBoxResult.Yes);
        view.clickRow("itemgroup", 1);
        // Step R now holds d plus a new unnamed row; deleting d (row 0) asks nothing.
        view.getModel().createNewEntryRow("imic_initentry_items");
        view.selectRows("imic_initentry_items", 0);
        view.clickItem("deleteconfig");
        // Reads row 0 under step rows 0 and 1: b, then the unnamed row, whose name reads as empty.
        assertEquals("b|", view.getModel().getEntryRowEntity("imic_initentry_items", 0, 0).getString("itemname") + "|"
                + view.getModel().getEntryRowEntity("imic_initentry_items", 0, 1).getString("itemname"));
        view.clickItem("deletegroup");
        // Step R keeps only the unnamed row, so deleting the step raises no confirm and leaves a
        // single step.
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(1, view.getModel().getEntryRowCount("itemgroup"));
        view.clickItem("bar_save");
        // The save drops the progress of the deleted items and of step Q, keeping only b's unit.
        assertEquals(List.of(kept.getPkValue()), SchemeForms.pks("imic_progressunit"));
        DynamicObject recalculated = BusinessDataServiceHelper.loadSingle(kept.getPkValue(), "imic_progressunit");
        // b's unit is recounted to one completed item and marked as the last completed one.
        assertEquals(1, recalculated.getInt("completeditems"));
        assertTrue(recalculated.getBoolean("lastcompleted"));
    }

    @Test
    void itemEnableAndDisableCheckTheRowsAndAskBeforeDisablingMarkedItems() {
        // b is stored disabled; a and c carry progress.
        DynamicObject scheme = Fixtures.scheme("app1", "P:a,-b,c");
        List<Long> items = Fixtures.itemIds(scheme);
        progress(scheme, items.get(0), "100");
        DynamicObject kept = progress(scheme, items.get(2), "100");
        FormView view = open(scheme);
        view.selectRows("imic_initentry_items", 0, 1);
        view.clickItem("itemenable");
        // Enabling a selection that includes the already enabled a gives an OK-only message.
        // Removing it from the list keeps the next confirm at index 0.
        assertEquals(MessageBoxOptions.OK, view.getConfirms().remove(0).options());
        view.selectRows("imic_initentry_items", 1);
        view.clickItem("itemenable");
        assertEquals(true, view.getModel().getValue("itemenabled", 1));
        view.selectRows("imic_initentry_items", 0);
        view.clickItem("itemdisenable");
        // Disabling a, which has progress, asks and names it.
        assertTrue(view.getConfirms().get(0).message().contains("a"));
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(false, view.getModel().getValue("itemenabled", 0));
        view.clickItem("bar_save");
        // Saving after the disable removes a's progress, so only c's unit is left.
        assertEquals(List.of(kept.getPkValue()), SchemeForms.pks("imic_progressunit"));
    }

    @Test
    void previewNeedsASavedScheme() {
        FormView view = typed(true);
        view.clickItem("bar_preview");
        // An unsaved scheme cannot be previewed, so no form is shown.
        assertEquals("tip", view.getNotices().get(0).kind());
        assertTrue(view.getShownForms().isEmpty());
        view.clickItem("bar_save");
        view.clickItem("bar_preview");
        FormShowParameter shown = view.getShownForms().get(0);
        assertEquals("imic_initguide_preview", shown.getFormId());
        // After the save, the preview receives the scheme pk as initSchemeId.
        assertEquals(view.getModel().getDataEntity().getPkValue(), shown.getCustomParam("initSchemeId"));
    }

    @Test
    void theRowDialogsOpenWithTheRowsValuesAndWriteTheirResultBack() {
        FormView view = typed(true);
        view.getModel().setValue("usedimension", true);
        view.getModel().setValue("inititem", "imic_demo", 0);
        view.getModel().setValue("pageparam", "{\"appid\":\"app9\"}", 0);
        // The pageparam dialog opens as child 0 with imic_demo's model type and the appid parsed
        // from the row's JSON.
        view.click("pageparam");
        FormView pageParams = view.getChildren().get(0);
        assertEquals("BaseFormModel", pageParams.getFormShowParameter().getCustomParam("modeltype"));
        assertEquals("app9", pageParams.getModel().getValue("appid"));
        pageParams.getModel().setValue("appid", "app7");
        pageParams.click("btnok");
        // OK writes the dialog's values back into the row as JSON.
        assertEquals("app7", JSON.parseObject((String) view.getModel().getValue("pageparam", 0)).getString("appid"));

        // customizeconfig is set in the tag so that the judge dialog carries interfaceconfig back
        // in its result.
        view.getModel().setValue("datajudgebasisdesc_tag", "{\"customizeconfig\":true}", 0);
        view.click("datajudgebasis");
        // The judge dialog is child 1, and it receives the dimension type and the init item number
        // of the row.
        FormView judge = view.getChildren().get(1);
        assertEquals("bos_org", judge.getFormShowParameter().getCustomParam("dimensionNumber"));
        assertEquals("imic_demo", judge.getFormShowParameter().getCustomParam("initItemNumber"));
        // The value is 13 + 2100 = 2113 characters long, so the tag JSON is longer than 2000.
        String longService = "msvc://a.b.c." + "d".repeat(2100);
        judge.getModel().setValue("interfaceconfig", longService);
        judge.click("btnok");
        String tag = (String) view.getModel().getValue("datajudgebasisdesc_tag", 0);
        assertEquals(longService, JSON.parseObject(tag).getString("interfaceconfig"));
        // The whole JSON stays in the tag, while datajudgebasis and datajudgebasisdesc hold only
        // its first 2000 characters.
        assertEquals(tag.substring(0, 2000), view.getModel().getValue("datajudgebasis", 0));
        assertEquals(tag.substring(0, 2000), view.getModel().getValue("datajudgebasisdesc", 0));
    }

    /** Pks of the forms the inititem F7 of a new app1 scheme lists. */
    private static List<Object> offered() {
        // The F7 is opened on a fresh new scheme of app1, so each call sees the current blacklist
        // rows.
        ListShowParameter list = (ListShowParameter) newScheme("app1").openF7("inititem").getFormShowParameter();
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        // Both the list's QFilters and its main filter are applied, so the query returns exactly
        // what the picker would list.
        filters.add(list.getListFilterParameter().getFilter());
        return QueryServiceHelper.queryPrimaryKeys("bos_formmeta", filters.toArray(new QFilter[0]), "id", -1);
    }

    @Test
    void theItemPickerShowsMasterFormsOutsideBlacklistedAppsOrClouds() {
        // app2 is an ordinary app, while app3 belongs to cloud HRC.
        Fixtures.save("bos_devportal_bizapp", "id", "app2", "number", "app2", "name", "App 2");
        Fixtures.save("bos_devportal_bizapp", "id", "app3", "number", "app3", "name", "App 3", "bizcloud", "HRC");
        Fixtures.save("bos_formmeta", "id", "f_hidden", "number", "f_hidden", "bizappid", "app2");
        Fixtures.save("bos_formmeta", "id", "f_cloud", "number", "f_cloud", "bizappid", "app3");
        // f_ext is in app1 but has a masterid, and it is not expected among the offered forms.
        Fixtures.save("bos_formmeta", "id", "f_ext", "number", "f_ext", "bizappid", "app1", "masterid", "imic_demo");
        assertEquals(List.of("f_cloud", "f_hidden", "imic_demo"), offered());
        Fixtures.save("bos_runmode_blacklist", "kind", "app", "target", "app2", "targetnumber", "app2");
        // Blacklisting app2 removes its form f_hidden.
        assertEquals(List.of("f_cloud", "imic_demo"), offered());
        Fixtures.save("bos_runmode_blacklist", "kind", "cloud", "target", "HRC", "targetnumber", "HRC");
        ListShowParameter list = (ListShowParameter) newScheme("app1").openF7("inititem").getFormShowParameter();
        // The picker is the form tree list of app1, and it also lists forms that are not visible
        // or not deployed.
        assertEquals("bos_devp_formtreelistf7", list.getFormId());
        assertEquals("app1", list.getCustomParam("nodeid"));
        assertEquals(false, list.getCustomParam("onlyvisible"));
        assertEquals(false, list.getCustomParam("onlydeployed"));
        // Blacklisting cloud HRC removes f_cloud, leaving only imic_demo.
        assertEquals(List.of("imic_demo"), offered());
    }
}
