/*
 * Exercises the scheme detail form and the task item forms it hosts, one per step. Task cards show
 * their state; marking and cancelling write or delete progress records and refresh the step and
 * the parent's scheme card. Marking is refused without permission or when the scheme changed. The
 * tests also cover the unfinished filter, the has-data judgement and the pages a card click opens.
 * Before each test, data() rebuilds the fixtures in a fresh account. detail() opens the detail
 * form for org 100, and marks() counts stored progress records, which is how the tests check what
 * each action wrote.
 */
package kd.imsc.imic.formplugin.workbench;

import static kd.imsc.imic.formplugin.workbench.WorkbenchData.VIEW;
import static kd.imsc.imic.formplugin.workbench.WorkbenchData.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.ProgressBar;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Meta;
import kd.bos.stub.Services;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SchemeTaskItemPluginTest {
    /**
     * Permission items granted beside VIEW; here they serve only as grant keys for marking and
     * cancelling.
     */
    static final String MARK = "3FWRQ6W3J9=V";
    static final String CANCEL = "3FWRS3L87R36";
    private DynamicObject s1;

    /** S1 (A1): step Base (x marked, y must-set, with tip and document), step Stock (z); user may view, mark and cancel. */
    @BeforeEach
    void data() {
        WorkbenchData.reset();
        s1 = WorkbenchData.scheme("A1", new String[] {"Base:x,*y", "Stock:z"});
        // Index 1 in step and item order is y (x is 0, z is 2); it gets a tip and a document URL.
        WorkbenchData.item(s1, 1, "initconfigdescription", "Fill y", "initconfigurl", "https://doc/y");
        WorkbenchData.grant("A1", VIEW, null);
        WorkbenchData.grant("A1", MARK, null);
        WorkbenchData.grant("A1", CANCEL, null);
        // A progress record for x, so x starts marked.
        Fixtures.save("imic_progressunit", "initialscheme", s1.getPkValue(), "initialschemeentryid", Fixtures.itemIds(s1).get(0),
                "dimension", "A1");
    }

    private static FormView detail(DynamicObject scheme) {
        return WorkbenchData.open("imic_workbenchdetail", Map.of("orgId", 100L, "schemeId", scheme.getPkValue()));
    }

    /**
     * Visibility of the named controls in one card row of a step form.
     */
    private static Map<String, Boolean> shown(FormView step, int row) {
        return step.<CardEntry>getControl("inititementry_card").getChildVisible().get(row);
    }

    private static String notice(FormView view) {
        // Earlier actions may have left notices, so only the last one is read.
        FormView.Notice notice = view.getNotices().get(view.getNotices().size() - 1);
        return notice.kind() + ":" + notice.message();
    }

    /**
     * Counts every progress record in the account, whatever its scheme.
     */
    private static long marks() {
        return QueryServiceHelper.query("imic_progressunit", "id", null).size();
    }

    @Test
    void taskCardsShowNameTipMustSetDocumentStateAndColour() {
        FormView detail = detail(s1);
        // Step children are keyed from 1 in step order: imic_schemetaskitem1 is Base,
        // imic_schemetaskitem2 is Stock.
        FormView base = detail.getChild("imic_schemetaskitem1");
        @SuppressWarnings("unchecked")
        Map<String, Object> name = (Map<String, Object>) base.<CardEntry>getControl("inititementry_card").getCustomProperties().get(1).get("itemname_card");
        assertEquals("y|Fill y", name.get("text") + "|" + ((Map<?, ?>) name.get("tips")).get("content"));
        assertTrue(base.getModel().getEntryEntity("inititementry_card").get(1).getBoolean("mustset"));
        // Row 0 is x, already marked: the finished icon and the cancel action show, there is no
        // document icon, and no data is found.
        assertEquals(Map.of("finish_card", true, "unfinish_card", false, "markcompleted", false, "markuncompleted", true,
                "url_icon_card", false, "notdata_card", true, "hasdata_card", false), shown(base, 0));
        // y has a document, so its icon shows, and it is still open, so it can be marked.
        assertTrue(shown(base, 1).get("url_icon_card") && shown(base, 1).get("markcompleted"));
        // Base, half done, gets #F2F7FF; Stock, with nothing done, gets "#F9F9F9 " with its
        // trailing space, compared exactly.
        assertEquals("#F2F7FF", base.getControlMetadata("imic_schemetaskitem").get("bc"));
        assertEquals("#F9F9F9 ", detail.getChild("imic_schemetaskitem2").getControlMetadata("imic_schemetaskitem").get("bc"));
        // The cancel-all label stays hidden while y is open; the next test shows it once both
        // items are marked.
        assertTrue(base.isVisible("allfinish_label") && !base.isVisible("allcancel_label"));
        base.clickCell("inititementry_card", 1, "url_icon_card");
        assertEquals("https://doc/y", base.getUrl());

        // Stock's item z gets id 7 before Fixtures.done stores progress, and a freshly opened
        // detail shows z finished.
        s1.getDynamicObjectCollection("itemgroup").get(1).getDynamicObjectCollection("imic_initentry_items").get(0).set("id", 7L);
        Fixtures.update(s1);
        Fixtures.done(s1, "A1", 1000, 2);
        assertTrue(shown(detail(s1).getChild("imic_schemetaskitem2"), 0).get("finish_card"));
    }

    @Test
    void markingAndCancellingUpdateTheCardTheStepAndTheParent() {
        FormView detail = detail(s1);
        FormView base = detail.getChild("imic_schemetaskitem1");
        // Marking y completes Base.
        base.clickCell("inititementry_card", 1, "markcompleted");
        assertEquals("success:标记成功。", notice(base));
        // Two records: x's from setup and the new one for y.
        assertEquals(2, marks());
        assertEquals("(2/2)|#EFFBF8", text(base, "itemqty_label") + "|" + base.getControlMetadata("imic_schemetaskitem").get("bc"));
        assertTrue(shown(base, 1).get("finish_card") && base.isVisible("allcancel_label"));
        // On the scheme card, 2 of 3 items gives 66.7, shown as 67%, with 2 done and 1 open; the
        // bar in the first step panel also reads 67.
        assertEquals("67%|已完成 2|未完成 1|67", detail.getModel().getEntryEntity("homecardentry").get(0).getString("finishprogress")
                + "|" + text(detail, "finish_label") + "|" + text(detail, "unfinish_label") + "|"
                + detail.getChild("entryflexpanel0steppanel0").<ProgressBar>getControl("progressbarap").getPercent());
        // Cancelling x deletes its record, and Base falls back to 1 of 2.
        base.clickCell("inititementry_card", 0, "markuncompleted");
        assertEquals("success:取消标记成功。", notice(base));
        assertEquals("(1/2)", text(base, "itemqty_label"));
        assertEquals(1, marks());
        // Mark-all marks the open items of its own step: z on Stock, then x on Base, which makes 3
        // records.
        detail.getChild("imic_schemetaskitem2").click("allfinish_label");
        base.click("allfinish_label");
        assertEquals(3, marks());
        // At 100% the percent text is empty and the finish text shows the completed label.
        assertEquals("|已完成", detail.getModel().getEntryEntity("homecardentry").get(0).getString("finishprogress") + "|"
                + detail.getModel().getEntryEntity("homecardentry").get(0).getString("finishtext"));
        // Cancel-all on Base removes x and y, leaving only z's record.
        base.click("allcancel_label");
        assertEquals("(0/2)", text(base, "itemqty_label"));
        assertEquals(1, marks());
    }

    @Test
    void aMustSetOnlySchemesCardFollowsItsStoredMarksAfterEachMarkOrCancel() {
        Fixtures.update(s1, "enable", "0");
        // Only acc, open and bank carry the must-set star, so the progress tracks those three and
        // ignores "more".
        DynamicObject scheme = WorkbenchData.scheme("A1", new String[] {"Ledgers:*acc", "Openings:*open,*bank,more"}, "defaultcaliber", "B");
        Fixtures.done(scheme, "A1", 0L, 0, 1);
        FormView detail = detail(scheme);
        // The row is read once; the later asserts show it is updated in place after each action.
        DynamicObject card = detail.getModel().getEntryEntity("homecardentry").get(0);
        // Marking bank, the last must-set item still open, completes the scheme.
        detail.getChild("imic_schemetaskitem2").clickCell("inititementry_card", 1, "markcompleted");
        assertEquals("|已完成", card.getString("finishprogress") + "|" + card.getString("finishtext"));
        detail.getChild("imic_schemetaskitem1").clickCell("inititementry_card", 0, "markuncompleted");
        // Cancelling acc leaves 2 of the 3 must-set items, so 67%.
        assertEquals("67%", card.getString("finishprogress"));
        // Under the unfinished filter acc is back in row 0 of Ledgers.
        detail.click("unfinish_label");
        detail.getChild("imic_schemetaskitem1").clickCell("inititementry_card", 0, "markcompleted");
        assertEquals("|已完成", card.getString("finishprogress") + "|" + card.getString("finishtext"));
    }

    @Test
    void markingIsRefusedWithoutPermissionOrWhenTheSchemeChanged() {
        DynamicObject s2 = WorkbenchData.scheme("A2", new String[] {"Setup:p"}, "usedimension", true, "dimensiontype", "bos_org");
        WorkbenchData.assign(s2, 100L);
        WorkbenchData.grant("A2", VIEW, 100L);
        // Marking is granted only at org 200, while the detail is opened for org 100.
        WorkbenchData.grant("A2", MARK, 200L);
        FormView setup = detail(s2).getChild("imic_schemetaskitem1");
        setup.clickCell("inititementry_card", 0, "markcompleted");
        // The refusal says that the user has no permission to mark as completed.
        assertEquals("error:该用户无“标记完成”权限。", notice(setup));
        WorkbenchData.grant("A2", MARK, 100L);
        setup.clickCell("inititementry_card", 0, "markcompleted");
        // The stored mark carries the dimension "100", the org key as text, as in the assignment
        // record.
        assertEquals("100", QueryServiceHelper.queryOne("imic_progressunit", "dimension",
                new QFilter("initialscheme", "=", s2.getPkValue()).toArray()).getString("dimension"));

        FormView base = detail(s1).getChild("imic_schemetaskitem1");
        // Saving s1 again after base was opened leaves base holding an older copy of the scheme.
        Fixtures.update(kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(s1.getPkValue(), "imic_initialscheme"));
        base.clickCell("inititementry_card", 1, "markcompleted");
        // The mark is refused with a tip asking to exit and reload.
        assertEquals("tip:初始化方案已发生更改，请退出重新加载。", notice(base));
        // Still 2: x's record from setup and p's, so the refused mark wrote nothing.
        assertEquals(2, marks());
    }

    @Test
    void underTheUnfinishedFilterMarkedCardsLeaveTheList() {
        FormView detail = detail(s1);
        // The filter keeps only open items: y in Base and z in Stock.
        detail.click("unfinish_label");
        FormView stock = detail.getChild("imic_schemetaskitem2");
        stock.clickCell("inititementry_card", 0, "markcompleted");
        // A card leaves the list as soon as it is marked, and the step with no rows left is
        // hidden.
        assertEquals(0, stock.getModel().getEntryRowCount("inititementry_card"));
        assertFalse(detail.isVisible("imic_schemetaskitem2"));
        FormView base = detail.getChild("imic_schemetaskitem1");
        // Under the filter, row 0 of Base is y.
        base.clickCell("inititementry_card", 0, "markcompleted");
        assertEquals(0, base.getModel().getEntryRowCount("inititementry_card"));
        // With no open card left in any step, the anchor control hides too.
        assertFalse(detail.isVisible("anchorcontrolap"));
    }

    /** A base data entity t_material (with its form) created by an org, with a control strategy. */
    private static void material() {
        Meta.register("{\"number\": \"t_material\", \"alias\": \"t_bd_material\", \"fields\": {\"ctrlstrategy\": \"text\", "
                + "\"createorg\": {\"type\": \"basedata\", \"entity\": \"bos_org\"}}}");
        Fixtures.save("bos_formmeta", "id", "t_material", "number", "t_material", "modeltype", "BaseFormModel");
    }

    /**
     * Served through the msvc address "c1.a1.DataService.hasData"; it answers true only for
     * t_material at org 100.
     */
    public static class DataService {
        public boolean hasData(String entity, long orgId) {
            return "t_material".equals(entity) && orgId == 100L;
        }
    }

    @Test
    void hasDataComesFromTheEntityTheOrgFieldTheControlFilterOrAService() {
        material();
        // Two materials, each created by an org other than 100, with different control strategies.
        Fixtures.save("t_material", "createorg", 200L, "ctrlstrategy", "1");
        Fixtures.save("t_material", "createorg", 300L, "ctrlstrategy", "5");
        Services.register("c1", "a1", "DataService", new DataService());
        // One basis per item a to f: none, the createorg field, the control-strategy query, the
        // service, an unregistered service, and querying switched off.
        String[] bases = {"", "{\"queryboundfield\": \"createorg\"}", "{\"isbdctrlstrtgqueryhasdata\": true}",
            "{\"customizeconfig\": true, \"interfaceconfig\": \"msvc://c1.a1.DataService.hasData\"}",
            "{\"customizeconfig\": true, \"interfaceconfig\": \"msvc://c1.a1.NoService.hasData\"}",
            "{\"isqueryinititemhasdata\": false}"};
        DynamicObject scheme = WorkbenchData.scheme("A1", new String[] {"Data:a,b,c,d,e,f"});
        for (int i = 0; i < bases.length; i++) {
            WorkbenchData.item(scheme, i, "inititem", "t_material", "datajudgebasisdesc_tag", bases[i]);
        }
        FormView data = detail(scheme).getChild("imic_schemetaskitem1");
        StringBuilder hasData = new StringBuilder();
        for (int row = 0; row < bases.length; row++) {
            hasData.append(shown(data, row).get("hasdata_card") ? 1 : 0);
        }
        // a: the materials exist, so 1; b: none has createorg 100, so 0; c: the strategy query
        // counts one for org 100, so 1; d: the service says true; e: no service is found, so 0; f:
        // not queried, so 0.
        assertEquals("101100", hasData.toString());
    }

    @Test
    void aCardClickOpensTheTaskPageWithItsPageParameters() {
        // t_order is a bill with a billno field, and t_stock is a report form.
        Meta.register("{\"number\": \"t_order\", \"bill\": true, \"alias\": \"t_order\", \"fields\": {\"billno\": \"text\"}}");
        Fixtures.save("bos_formmeta", "id", "t_order", "number", "t_order", "modeltype", "BillFormModel");
        Meta.register("{\"number\": \"t_stock\", \"fields\": {}, \"form\": {\"model\": \"ReportFormModel\", \"plugins\": []}}");
        Fixtures.save("bos_formmeta", "id", "t_stock", "number", "t_stock", "modeltype", "ReportFormModel");
        // y opens t_order as a modal list with the caption Orders, filtered to billno B1.
        WorkbenchData.item(s1, 1, "inititem", "t_order", "pageparam", new JSONObject(Map.of("opentype", "Modal", "caption", "Orders",
                "filtercondition", "{\"filterRow\": [{\"fieldName\": \"billno\", \"compareType\": \"=\", \"value\": [\"B1\"]}]}")).toJSONString());
        // paramsentry holds JSON text inside the JSON and asks for a modal form.
        WorkbenchData.item(s1, 2, "inititem", "t_stock", "pageparam", "{\"paramsentry\": \"{\\\"isModal\\\": \\\"1\\\"}\"}");
        material();
        WorkbenchData.item(s1, 0, "inititem", "t_material");
        FormView detail = detail(s1);
        detail.getChild("imic_schemetaskitem1").clickCell("inititementry_card", 0, "itemname_card");
        // The last shown form is the one the click just opened.
        ListShowParameter list = (ListShowParameter) detail.getShownForms().get(detail.getShownForms().size() - 1);
        // x, base data, opens a list in a new tab of _submaintab_, and the list's bill form id
        // comes back null.
        assertEquals("null|NewTabPage|_submaintab_", list.getBillFormId() + "|" + list.getOpenStyle().getShowType() + "|"
                + list.getOpenStyle().getTargetKey());
        detail.getChild("imic_schemetaskitem1").clickCell("inititementry_card", 1, "itemname_card");
        FormShowParameter orders = detail.getShownForms().get(detail.getShownForms().size() - 1);
        // y's list also gets org 100 as imicdimension_bos_org and app imic.
        assertEquals("t_order|Orders|Modal|100|imic", ((ListShowParameter) orders).getBillFormId() + "|" + orders.getCaption() + "|"
                + orders.getOpenStyle().getShowType() + "|" + orders.getCustomParam("imicdimension_bos_org") + "|" + orders.getAppId());
        // The filter condition becomes the list filter on billno.
        assertEquals("billno", ((ListShowParameter) orders).getListFilterParameter().getFilter().getProperty());
        detail.getChild("imic_schemetaskitem2").clickCell("inititementry_card", 0, "itemname_card");
        FormShowParameter stock = detail.getShownForms().get(detail.getShownForms().size() - 1);
        // z opens the t_stock report as a modal without a title, and it is hosted as a child of
        // the detail.
        assertEquals("t_stock|Modal|false", stock.getFormId() + "|" + stock.getOpenStyle().getShowType() + "|" + stock.isShowTitle());
        assertTrue(detail.getChildren().stream().anyMatch(c -> c.getFormShowParameter() == stock));
    }
}
