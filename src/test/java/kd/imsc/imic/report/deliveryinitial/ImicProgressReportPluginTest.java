/*
 * Opens the progress report form imic_progressreport through Host and drives it as a user would:
 * setting filter values on the model, running query, clicking hyperlinks and items, and opening F7
 * fields. setUp stores the bos_org dimension type, org patterns 11 and 12, org 100 with pattern 11
 * and org 200 with pattern 12. It also stores scheme x of app1, which uses the bos_org dimension
 * and is shared by all orgs, with progress recorded at org 100. Assertions read rows from the
 * reportlistap control, error notices from the view, and child or shown forms for navigation.
 */
package kd.imsc.imic.report.deliveryinitial;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImicProgressReportPluginTest {
    /**
     * Scheme stored by setUp; tests compare pks against it.
     */
    private DynamicObject x;

    @BeforeEach
    void setUp() {
        Fixtures.reset();
        Fixtures.save("bos_dimensiontype", "id", "bos_org", "number", "bos_org");
        Fixtures.save("bos_org_pattern", "id", 11L, "number", "P1");
        Fixtures.save("bos_org_pattern", "id", 12L, "number", "P2");
        Fixtures.save("bos_org", "id", 100L, "name", "Org A", "orgpattern", 11L);
        Fixtures.save("bos_org", "id", 200L, "name", "Org B", "orgpattern", 12L);
        x = Fixtures.update(Fixtures.scheme("app1", "S1:*a,b,c"), "usedimension", true, "dimensiontype", "bos_org", "isalluse", true);
        Fixtures.done(x, "100", 1000, 0, 1);
    }

    private static FormView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("imic_progressreport");
        return Host.open(parameter);
    }

    /** Pks the F7 list would offer: its entity narrowed by the event's custom filters and the list filters. */
    private static List<Object> offered(BeforeF7SelectEvent event) {
        ListShowParameter list = (ListShowParameter) event.getFormShowParameter();
        // Copied into a new list so adding the list filters leaves the event's own filter list
        // untouched.
        List<QFilter> filters = new ArrayList<>(event.getCustomQFilters());
        filters.addAll(list.getListFilterParameter().getQFilters());
        // Ordered by id, so expected pk lists are compared in id order.
        return QueryServiceHelper.queryPrimaryKeys(list.getBillFormId(), filters.toArray(new QFilter[0]), "id", -1);
    }

    private static String errors(FormView view) {
        // Keeps only notices of kind "error" and joins them with "|" so one contains check sees
        // all of them.
        return view.getNotices().stream().filter(n -> n.kind().equals("error")).map(FormView.Notice::message).collect(Collectors.joining("|"));
    }

    @Test
    void queryShowsProgressRowsWithSchemeAndOrg() {
        FormView view = open();
        view.getModel().setValue("bizappfiltercolum", "app1");
        view.query();
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : view.<ReportList>getControl("reportlistap").getRows()) {
            rows.add(row.getDynamicObject("initialscheme").getString("name") + "/" + row.getDynamicObject("dimension").getString("name")
                    + ":" + row.get("completeditems") + "/" + row.get("allitem") + ":" + row.get("initprogress") + ":" + row.get("initmustprogress"));
        }
        rows.sort(null);
        // Org A has 2 of 3 items done, and 2/3 = 66.7 shows as 67. Org B has 0/0 items and shows 0
        // rather than failing. Both show 100 in the last column. Rows are sorted first so report
        // order does not matter.
        assertEquals(List.of("Scheme 1/Org A:2/3:67:100", "Scheme 1/Org B:0/0:0:100"), rows);

        view.getModel().setValue("orgfiltercolum", List.of(200L));
        // Choosing org 200 leaves one row, and it is that org's.
        assertEquals(1, view.query().size());
        assertEquals(200L, view.<ReportList>getControl("reportlistap").getRows().get(0).getDynamicObject("dimension").getPkValue());
    }

    @Test
    void sortAndFilterAreOffOnEveryColumn() {
        FormView view = open();
        view.getModel().setValue("bizappfiltercolum", "app1");
        view.query();
        ReportList list = view.getControl("reportlistap");
        assertEquals(8, list.getColumns().size());
        assertTrue(list.getColumns().stream().noneMatch(c -> c.isSort() || c.isFilter()));
    }

    @Test
    void queryWithoutAppOrWithCrossedProgressBoundsIsRefused() {
        FormView view = open();
        // Without an app the query returns null and posts an error notice instead of rows.
        assertNull(view.query());
        assertTrue(errors(view).contains("\"应用\"不能为空"), errors(view));

        // Cleared so the next check sees only the bounds error.
        view.getNotices().clear();
        view.getModel().setValue("bizappfiltercolum", "app1");
        view.getModel().setValue("rategtfiltercolumn", new BigDecimal(50));
        view.getModel().setValue("rateltfiltercolumn", new BigDecimal(30));
        assertNull(view.query());
        // A gt bound of 50 above an lt bound of 30 is refused, and the message names both values.
        assertTrue(errors(view).contains("50 大于") && errors(view).contains("30。"), errors(view));

        view.getModel().setValue("rateltfiltercolumn", new BigDecimal(50));
        // Equal bounds pass the check; the query runs and returns an empty list.
        assertEquals(List.of(), view.query());
    }

    @Test
    void clickingARowsSchemeOpensItInView() {
        FormView view = open();
        view.getModel().setValue("bizappfiltercolum", "app1");
        view.query();
        // Both rows belong to scheme x, so clicking the scheme cell of row 1 must open x in view
        // status.
        view.clickHyperLink("initialscheme", 1);
        FormView scheme = view.getChildren().get(0);
        assertEquals(OperationStatus.VIEW, scheme.getFormShowParameter().getStatus());
        assertEquals(x.getPkValue(), scheme.getModel().getDataEntity().getPkValue());
    }

    @Test
    void viewOpensTheSchemesGuideWithAppSchemeAndDimension() {
        FormView view = open();
        view.getModel().setValue("bizappfiltercolum", "app1");
        view.query();
        // The view item works on the current row, so row 0 is selected first and its org is read
        // for the expected params.
        view.getModel().setEntryCurrentRowIndex("reportlistap", 0);
        Object org = view.<ReportList>getControl("reportlistap").getRows().get(0).getDynamicObject("dimension").getPkValue();
        view.clickItem("view");
        FormShowParameter guide = view.getShownForms().get(0);
        assertEquals("imic_initguide", guide.getFormId());
        assertEquals(Map.of("initAppId", "app1", "initialscheme", x.getPkValue(), "dimension", org), guide.getCustomParams());

        // The scheme's own guide form id, stored with spaces, is trimmed and used instead of
        // imic_initguide. get(1) is the second form shown.
        Fixtures.update(x, "initguide", " my_guide ");
        view.clickItem("view");
        assertEquals("my_guide", view.getShownForms().get(1).getFormId());
    }

    @Test
    void appF7OffersOnlyTheUsersApps() {
        Fixtures.scheme("app2", "S:a");
        Fixtures.scheme("app3", "S:a");
        // User 1001 has view grants on app1 and app3, and user 1002 on app2. The expected list is
        // user 1001's apps only, though schemes exist for all three.
        Fixtures.save("perm_grant", "user", 1001L, "app", "app1", "entity", "imic_progressreport", "permitem", "view");
        Fixtures.save("perm_grant", "user", 1001L, "app", "app3", "entity", "imic_progressreport", "permitem", "view");
        Fixtures.save("perm_grant", "user", 1002L, "app", "app2", "entity", "imic_progressreport", "permitem", "view");
        assertEquals(List.of("app1", "app3"), offered(open().openF7("bizappfiltercolum")));
    }

    @Test
    void schemeF7ListsTheAppsEnabledSchemesAndNeedsAnApp() {
        // A second, disabled scheme of app1 and a scheme of app2 must not be offered; only x is.
        Fixtures.update(Fixtures.scheme("app1", "S:a"), "enable", "0");
        Fixtures.scheme("app2", "S:a");
        FormView view = open();
        BeforeF7SelectEvent none = view.openF7("schemefiltercolum");
        // With no app chosen, the F7 is cancelled and an error asks to choose one first.
        assertTrue(none.isCancel());
        assertTrue(errors(view).contains("请先选择"), errors(view));

        view.getModel().setValue("bizappfiltercolum", "app1");
        BeforeF7SelectEvent event = view.openF7("schemefiltercolum");
        assertFalse(event.isCancel());
        assertEquals(List.of(x.getPkValue()), offered(event));
    }

    @Test
    void orgF7IsNarrowedByTheChosenOrgPatterns() {
        FormView view = open();
        assertEquals(List.of(100L, 200L), offered(view.openF7("orgfiltercolum")));
        view.getModel().setValue("orgpatternfilterculomn", List.of(12L));
        // Pattern 12 leaves only org 200, the org stored with that pattern.
        assertEquals(List.of(200L), offered(view.openF7("orgfiltercolum")));
    }

    @Test
    void changingTheAppClearsSchemesAndChangingPatternsClearsOrgs() {
        FormView view = open();
        view.getModel().setValue("bizappfiltercolum", "app1");
        view.getModel().setValue("schemefiltercolum", List.of(x.getPkValue()));
        view.getModel().setValue("orgfiltercolum", List.of(100L));
        view.getModel().setValue("orgpatternfilterculomn", List.of(11L));
        // Changing the patterns clears the chosen orgs but leaves the chosen scheme.
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("orgfiltercolum")).isEmpty());
        assertEquals(1, ((DynamicObjectCollection) view.getModel().getValue("schemefiltercolum")).size());
        // app2 is stored as an app before the field is set to it; the change then clears the
        // chosen schemes.
        Fixtures.save("bos_devportal_bizapp", "id", "app2", "number", "app2");
        view.getModel().setValue("bizappfiltercolum", "app2");
        assertTrue(((DynamicObjectCollection) view.getModel().getValue("schemefiltercolum")).isEmpty());
    }
}
