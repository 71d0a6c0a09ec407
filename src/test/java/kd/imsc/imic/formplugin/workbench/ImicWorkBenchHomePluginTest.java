/*
 * Drives the workbench home form through the stub host and checks which scheme cards it shows, in
 * what order, with which step cards, and what it saves for the user. Before each test, data()
 * rebuilds every fixture in a fresh account, so no test sees another's records. The cards helper
 * reads the scheme numbers of the card entry, and savedOrder reads the order stored in user 1001's
 * workbench record. The tests cover the first open, refusal when no scheme is enabled, choosing
 * and switching the org, moving rows, and opening the detail page from a row.
 */
package kd.imsc.imic.formplugin.workbench;

import static kd.imsc.imic.formplugin.workbench.WorkbenchData.VIEW;
import static kd.imsc.imic.formplugin.workbench.WorkbenchData.label;
import static kd.imsc.imic.formplugin.workbench.WorkbenchData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.imsc.imic.Fixtures;
import kd.imsc.imic.business.workbench.model.InitSchemeModel;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImicWorkBenchHomePluginTest {
    /**
     * Kept so that tests can compare the detail page's schemeId parameters with these keys.
     */
    private DynamicObject s1;
    private DynamicObject s2;

    /** S1 (A1, no dimension, 3 items of 2 steps, one marked), S2 (A2, org dimension, assigned to 100), and hidden ones. */
    @BeforeEach
    void data() {
        WorkbenchData.reset();
        s1 = WorkbenchData.scheme("A1", new String[] {"Base:x,*y", "Stock:z"});
        s2 = WorkbenchData.scheme("A2", new String[] {"Setup:p"}, "usedimension", true, "dimensiontype", "bos_org");
        WorkbenchData.assign(s2, 100L);
        // An org-dimension scheme of A1 with no assignment record; it shows as no card in any test
        // here.
        WorkbenchData.scheme("A1", new String[] {"Unassigned:q"}, "usedimension", true, "dimensiontype", "bos_org");
        WorkbenchData.scheme("A3", new String[] {"No grant:r"});
        // Tied to view type 12 (number "02"), while both orgs hang in view schema 1 (number "01");
        // it shows as no card.
        DynamicObject otherView = WorkbenchData.scheme("A1", new String[] {"Other view:v"});
        DynamicObject row = otherView.getDynamicObjectCollection("mulorgviewtype").addNew();
        row.set("fbasedataid", BusinessDataServiceHelper.loadSingle(12L, "bos_org_viewtype"));
        row.set("fbasedataid_id", 12L);
        SaveServiceHelper.save(new DynamicObject[] {otherView});
        // A null org grants A1 for every org, but A2 is granted only at org 100, which is why
        // switching to 200 drops S2.
        WorkbenchData.grant("A1", VIEW, null);
        WorkbenchData.grant("A2", VIEW, 100L);
        // One progress record on s1's first item (x), so S1 starts with 1 of its 3 items marked.
        Fixtures.save("imic_progressunit", "initialscheme", s1.getPkValue(), "initialschemeentryid", Fixtures.itemIds(s1).get(0),
                "dimension", "A1");
    }

    /**
     * Scheme numbers in row order, read from the model rather than from the control.
     */
    private static List<String> cards(FormView home) {
        return home.getModel().getEntryEntity("homecardentry").stream().map(r -> r.getString("schemenum")).collect(Collectors.toList());
    }

    /**
     * Assumes the home form has already written a record for user 1001; it reads the JSON array it
     * stored.
     */
    private static String savedOrder() {
        return QueryServiceHelper.queryOne("imic_workbenchrecord", "schemeorders", new QFilter("user", "=", 1001L).toArray())
                .getString("schemeorders");
    }

    private static FormView open() {
        return WorkbenchData.open("imic_workbenckhome", Map.of());
    }

    @Test
    void homeShowsACardPerPermittedSchemeInThePortalOrderWithItsStepCards() {
        FormView home = open();
        assertEquals(100L, ((DynamicObject) home.getModel().getValue("org")).getPkValue());
        // S2 comes first because the portal app scheme orders A2 (seq 1) before A1 (seq 2), and
        // that order is saved as JSON.
        assertEquals(List.of("S2", "S1"), cards(home));
        assertEquals("[\"S2\",\"S1\"]", savedOrder());
        // Row 1 is S1: its name is app A1's name, and 1 marked item of 3 gives 33.
        assertEquals("App one|33", label(home, "homecardentry", 1, "schemename") + "|" + label(home, "homecardentry", 1, "schemeprogress"));
        // Child keys join the row index and the step index: row 1, step 1 is Stock, shown with seq
        // 2 and 0 of its 1 task done.
        FormView step = home.getChild("entryflexpanel1steppanel1");
        assertEquals("2|Stock|0|1", text(step, "stepseq") + "|" + text(step, "stepname") + "|"
                + text(step, "completetasksize") + "|" + text(step, "alltasksize"));
        assertEquals("1/2", text(home.getChild("entryflexpanel1steppanel0"), "completetasksize") + "/"
                + text(home.getChild("entryflexpanel1steppanel0"), "alltasksize"));
        // Row 0's visibility map only hides the panel keyed entryflexpanel1.
        assertEquals(Map.of("entryflexpanel1", false), home.<kd.bos.form.cardentry.CardEntry>getControl("homecardentry").getChildVisible().get(0));
        assertEquals("imic_workbenchorg", ((ListShowParameter) home.openF7("org").getFormShowParameter()).getBillFormId());
    }

    @Test
    void openingIsRefusedWithoutAnEnabledScheme() {
        // Disables every enabled scheme, the hidden ones included, so none is left to show.
        for (DynamicObject scheme : BusinessDataServiceHelper.load("imic_initialscheme", "enable", null)) {
            Fixtures.update(scheme, "enable", "0");
        }
        FormView home = open();
        assertFalse(home.isOpened());
        // The open is cancelled, and the cancel message says that no enabled initialization scheme
        // was found.
        assertEquals("未找到启用的初始化方案。", home.getCancelMessage());
    }

    @Test
    void theOrgComesFromTheUsersRecordAndTheSavedOrderIsKept() {
        // The request's org is 200, but the org stored in the user's record (100) is the one
        // chosen.
        RequestContext.get().setOrgId(200L);
        Fixtures.save("imic_workbenchrecord", "user", 1001L, "org", 100L, "schemeorders", "[\"S9\",\"S1\"]");
        FormView home = open();
        assertEquals(100L, ((DynamicObject) home.getModel().getValue("org")).getPkValue());
        // Unknown S9 is dropped, S1 keeps its saved first place, and S2, missing from the saved
        // order, follows it.
        assertEquals(List.of("S1", "S2"), cards(home));
    }

    @Test
    void switchingTheOrgRebuildsTheCardsAndAnEmptyOrgIsRefused() {
        FormView home = open();
        // Opens the detail page for row 1 before the org is cleared.
        home.doubleClickRow("homecardentry", 1);
        home.getModel().setValue("org", null);
        // Clearing the org is refused with a tip saying that the business unit cannot be empty,
        // and the old value 100 comes back.
        assertEquals("tip:业务单元不能为空。", home.getNotices().get(0).kind() + ":" + home.getNotices().get(0).message());
        assertEquals(100L, ((DynamicObject) home.getModel().getValue("org")).getPkValue());
        home.getModel().setValue("org", 200L);
        // At org 200 only S1 is left, since S2 is assigned and granted at 100 only; row 1's step
        // panel is gone.
        assertEquals(List.of("S1"), cards(home));
        assertNull(home.getChild("entryflexpanel1steppanel0"));
        assertEquals("App one", label(home, "homecardentry", 0, "schemename"));
        // Switching also stores the new org in the user's record.
        assertEquals("200", QueryServiceHelper.queryOne("imic_workbenchrecord", "org", new QFilter("user", "=", 1001L).toArray()).getString("org"));
    }

    @Test
    void movesSaveTheUsersOrderAndReshowTheMovedRowsStepCards() {
        // Granting A3 brings in S4, which has no portal app scheme entry and so comes last.
        WorkbenchData.grant("A3", VIEW, null);
        FormView home = open();
        assertEquals(List.of("S2", "S1", "S4"), cards(home));
        home.selectRows("homecardentry", 1);
        int shown = home.getShownForms().size();
        // Row 1 (S1) moves up, and the new order is saved at once.
        home.click("moveup");
        assertEquals(List.of("S1", "S2", "S4"), cards(home));
        assertEquals("[\"S1\",\"S2\",\"S4\"]", savedOrder());
        assertEquals("App one", label(home, "homecardentry", 0, "schemename"));
        // The move shows three more forms through the host.
        assertEquals(shown + 3, home.getShownForms().size());
        // The selection stays on row 0 (S1), so moving down restores S2, S1, S4.
        home.click("movedown");
        assertEquals("[\"S2\",\"S1\",\"S4\"]", savedOrder());
        home.selectRows("homecardentry", 2);
        // Row 2 (S4) goes to the top.
        home.click("movetop");
        assertEquals(List.of("S4", "S2", "S1"), cards(home));
        assertEquals("[\"S4\",\"S2\",\"S1\"]", savedOrder());
        // The panel keyed with row index 2 shows S4's only step.
        assertEquals("No grant", text(home.getChild("entryflexpanel2steppanel0"), "stepname"));
    }

    @Test
    void theDetailButtonAndADoubleClickOpenTheDetailPageOfTheRow() {
        FormView home = open();
        home.selectRows("homecardentry", 1);
        // The detail button acts on the selected row 1 (S1), and the double-click on row 0 (S2).
        home.click("movedetail");
        home.doubleClickRow("homecardentry", 0);
        List<FormShowParameter> details = home.getShownForms().stream()
                .filter(p -> "imic_workbenchdetail".equals(p.getFormId())).collect(Collectors.toList());
        assertEquals(2, details.size());
        FormShowParameter first = details.get(0);
        // The first detail page gets the row index, the org and S1's key as custom parameters.
        assertEquals("[1, 100, " + s1.getPkValue() + "]", List.of(first.getCustomParam("rowindex"), first.getCustomParam("orgId"),
                first.getCustomParam("schemeId")).toString());
        assertEquals(s2.getPkValue(), details.get(1).getCustomParam("schemeId"));
        // Both detail pages are opened as children of the home view.
        assertEquals(2, home.getChildren().stream().filter(c -> c.getFormShowParameter() == first || c.getFormShowParameter() == details.get(1)).count());
        // Every card's scheme model goes along as JSON, in card order.
        assertEquals(List.of("S2", "S1"), SerializationUtils.fromJsonString((String) first.getCustomParam("schemeinfos"), List.class).stream()
                .map(o -> ((InitSchemeModel) o).getSchemeNum()).collect(Collectors.toList()));
    }
}
