/*
 * Tests the workbench detail form opened for org 100 with a chosen scheme. data seeds two schemes
 * in apps A1 and A2 through WorkbenchData, assigns S2 to org 100, grants view rights and stores
 * one progress unit per scheme. The helpers read the step labels from the imic_schemetaskitem
 * child forms and, per card, the app name, the progress text and the progress-bar percent. Choices
 * made per user, such as the step filter and the collapsed navigation, are checked by opening the
 * form again.
 */
package kd.imsc.imic.formplugin.workbench;

import static kd.imsc.imic.formplugin.workbench.WorkbenchData.VIEW;
import static kd.imsc.imic.formplugin.workbench.WorkbenchData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.ProgressBar;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImicWorkBenchDetailPluginTest {
    private DynamicObject s1;
    private DynamicObject s2;

    /** S1 (A1, 3 items in 2 steps, the first marked), S2 (A2, caliber B, org dimension, assigned to 100). */
    @BeforeEach
    void data() {
        WorkbenchData.reset();
        // Scheme s1 has steps Base (x, *y) and Stock (z), three items in all.
        s1 = WorkbenchData.scheme("A1", new String[] {"Base:x,*y", "Stock:z"});
        s2 = WorkbenchData.scheme("A2", new String[] {"Setup:p,*q"}, "usedimension", true, "dimensiontype", "bos_org",
                "defaultcaliber", "B");
        WorkbenchData.assign(s2, 100L);
        WorkbenchData.grant("A1", VIEW, null);
        // A1 is granted with no org and A2 only for org 100, so switching to org 200 leaves just
        // A1's card.
        WorkbenchData.grant("A2", VIEW, 100L);
        // Progress exists only for the first item of each scheme; the unit for s2 also carries org
        // 100.
        Fixtures.save("imic_progressunit", "initialscheme", s1.getPkValue(), "initialschemeentryid", Fixtures.itemIds(s1).get(0),
                "dimension", "A1");
        Fixtures.save("imic_progressunit", "initialscheme", s2.getPkValue(), "initialschemeentryid", Fixtures.itemIds(s2).get(0),
                "dimension", "100", "org", 100L);
    }

    private FormView open(DynamicObject scheme) {
        // Every opening uses org 100; only the passed scheme changes.
        return WorkbenchData.open("imic_workbenchdetail", Map.of("orgId", 100L, "schemeId", scheme.getPkValue()));
    }

    private static List<String> steps(FormView detail) {
        // Only the step children are kept, and each one reads as step label plus "(done/total)".
        return detail.getChildren().stream().filter(c -> "imic_schemetaskitem".equals(c.getFormShowParameter().getFormId()))
                .map(c -> text(c, "step_label") + text(c, "itemqty_label")).collect(Collectors.toList());
    }

    private static String progress(FormView detail, int row) {
        DynamicObject card = detail.getModel().getEntryEntity("homecardentry").get(row);
        // The progress bar lives in the child panel named after the card row, for example
        // entryflexpanel0steppanel0 for row 0.
        return card.getString("appname") + " " + card.getString("finishprogress") + card.getString("finishtext") + " "
                + detail.getChild("entryflexpanel" + row + "steppanel" + row).<ProgressBar>getControl("progressbarap").getPercent();
    }

    @Test
    void detailShowsSchemeCardsAndTheStepsOfThePassedScheme() {
        FormView detail = open(s1);
        // S2 shows 0%: under caliber B only q counts, and q has no progress.
        assertEquals("App two 0% 0", progress(detail, 0));
        // S1 shows 1 of 3 items done, which is 33%, and its card is selected because it is the
        // passed scheme.
        assertEquals("App one 33% 33", progress(detail, 1));
        assertTrue(detail.getModel().getEntryEntity("homecardentry").get(1).getBoolean("select"));
        assertEquals(List.of("1.Base(1/2)", "2.Stock(0/1)"), steps(detail));
        assertEquals("未完成 2|已完成 1|App one", text(detail, "unfinish_label") + "|" + text(detail, "finish_label") + "|"
                + text(detail, "appnamelabel"));
        // The anchor control has one item per step of s1, so two.
        assertEquals(2, detail.<kd.bos.ext.form.control.AnchorControl>getControl("anchorcontrolap").getItems().size());
        // The all_label is highlighted at start, so no step filter is applied.
        assertEquals("#5582F3", detail.getControlMetadata("all_label").get("bc"));
        assertEquals("imic_workbenchorg", ((ListShowParameter) detail.openF7("orgid").getFormShowParameter()).getBillFormId());
    }

    @Test
    void caliberBCountsMustSetItemsAndAClickSelectsAnotherScheme() {
        FormView detail = open(s1);
        // Clicking card 0 selects S2, deselects S1, and shows S2's steps counting only the
        // must-set q.
        detail.clickRow("homecardentry", 0);
        assertFalse(detail.getModel().getEntryEntity("homecardentry").get(1).getBoolean("select"));
        assertEquals(List.of("1.Setup(0/1)"), steps(detail));
        FormView other = open(s2);
        assertEquals("App two 0% 0", progress(other, 0));
        WorkbenchData.item(s2, 0, "initconfigmustset", true);
        // Once p is marked must-set, both items count and p is done: 1 of 2, which is 50%.
        assertEquals("App two 50% 50", progress(open(s2), 0));
    }

    @Test
    void theFilterLabelsFilterTheStepsAndAreKeptPerUser() {
        FormView detail = open(s1);
        // The finish filter keeps only finished items, so just Base with x remains, and the
        // highlight moves from all_label to finish_label.
        detail.click("finish_label");
        assertEquals(List.of("1.Base(1/1)"), steps(detail));
        assertEquals("#5582F3|", detail.getControlMetadata("finish_label").get("bc") + "|" + detail.getControlMetadata("all_label").get("bc"));
        detail.click("unfinish_label");
        assertEquals(List.of("1.Base(0/1)", "2.Stock(0/1)"), steps(detail));
        FormView again = open(s1);
        // A new opening keeps the unfinished filter for the same user.
        assertEquals(List.of("1.Base(0/1)", "2.Stock(0/1)"), steps(again));
        again.click("unfinish_label");
        // Clicking the active filter again returns to showing every item, and user 1001's record
        // stores all_label.
        assertEquals(List.of("1.Base(1/2)", "2.Stock(0/1)"), steps(again));
        assertEquals("all_label", QueryServiceHelper.queryOne("imic_workbenchrecord", "completebtn",
                new QFilter("user", "=", 1001L).toArray()).getString("completebtn"));
    }

    @Test
    void theNavigationVectorsHideAndShowAndAreKeptPerUser() {
        FormView detail = open(s1);
        assertTrue(detail.isVisible("open_flexpanel") && !detail.isVisible("open_vectorap"));
        // Closing hides the navigation panel and shows the vector that reopens it.
        detail.click("close_vectorap");
        assertTrue(!detail.isVisible("open_flexpanel") && detail.isVisible("open_vectorap"));
        FormView again = open(s1);
        // The hidden state is kept for the next opening.
        assertFalse(again.isVisible("open_flexpanel"));
        again.click("open_vectorap");
        assertTrue(open(s1).isVisible("open_flexpanel"));
    }

    @Test
    void theGuideLabelOpensTheAppsInitGuide() {
        FormView detail = open(s1);
        detail.click("initguide_label");
        FormShowParameter guide = detail.getShownForms().get(detail.getShownForms().size() - 1);
        // For app A1 the guide form is the app number plus "_guide", with the app id and org 100
        // passed along.
        assertEquals("A1_guide|初始化向导_App one|A1|100", guide.getFormId() + "|" + guide.getCaption() + "|"
                + guide.getCustomParam("initAppId") + "|" + guide.getCustomParam("defaultOrgId"));
        Fixtures.save("bos_devportal_bizapp", "id", "P", "number", "pbd", "name", "Purchase", "bizcloud", "C");
        DynamicObject srm = WorkbenchData.scheme("P", new String[] {"Source:s"});
        WorkbenchData.grant("P", VIEW, null);
        FormView pbd = open(srm);
        pbd.click("initguide_label");
        guide = pbd.getShownForms().get(pbd.getShownForms().size() - 1);
        // The app with number pbd opens srm_init instead, marked as coming from imic.
        assertEquals("srm_init|imic", guide.getFormId() + "|" + guide.getCustomParam("isFrom"));
    }

    @Test
    void anEmptyOrgIsRefusedAndAnotherOrgRebuildsKeepingTheScheme() {
        FormView detail = open(s1);
        detail.getModel().setValue("orgid", null);
        // Clearing the org is refused with a tip, and org 100 comes back.
        assertEquals("tip:业务单元不能为空。", detail.getNotices().get(0).kind() + ":" + detail.getNotices().get(0).message());
        assertEquals(100L, ((DynamicObject) detail.getModel().getValue("orgid")).getPkValue());
        detail.getModel().setValue("orgid", 200L);
        // For org 200 only S1's card remains, since A2 is granted only for org 100.
        assertEquals(1, detail.getModel().getEntryRowCount("homecardentry"));
        assertEquals("App one 33% 33", progress(detail, 0));
        assertTrue(detail.getModel().getEntryEntity("homecardentry").get(0).getBoolean("select"));
        // S1 stays selected and its steps are rebuilt unchanged.
        assertEquals(List.of("1.Base(1/2)", "2.Stock(0/1)"), steps(detail));
    }
}
