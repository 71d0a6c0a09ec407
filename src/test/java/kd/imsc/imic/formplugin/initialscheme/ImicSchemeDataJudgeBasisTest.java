/*
 * Checks the form imic_data_judgebasis, opened for item number imic_demo with a saved basis as
 * JSON and a dimension number. The form restores the basis into its fields and filter grid, hides
 * the dimension fields when the dimension is blank, allows the control-strategy switch only with a
 * dimension and a controlled entity, and on OK returns the basis and closes.
 */
package kd.imsc.imic.formplugin.initialscheme;

import static kd.imsc.imic.formplugin.initialscheme.PageParamsPluginTest.columns;
import static kd.imsc.imic.formplugin.initialscheme.PageParamsPluginTest.condition;
import static kd.imsc.imic.formplugin.initialscheme.PageParamsPluginTest.items;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ImicSchemeDataJudgeBasisTest {

    @BeforeEach
    void reset() {
        SchemeForms.reset();
    }

    /**
     * Passes the three custom parameters the form reads on opening.
     */
    private static FormView open(String conditionJson, String dimension) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("imic_data_judgebasis");
        parameter.setCustomParam("initItemNumber", "imic_demo");
        parameter.setCustomParam("conditionJson", conditionJson);
        parameter.setCustomParam("dimensionNumber", dimension);
        return Host.open(parameter);
    }

    /**
     * Reduces reference values to primary keys so they compare with plain strings.
     */
    private static Object value(FormView view, String key) {
        Object value = view.getModel().getValue(key);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static int filterRows(FormView view) {
        return view.<FilterGrid>getControl("filtergridap").getFilterGridState().getFilterCondition().getFilterRow().size();
    }

    @Test
    void restoresTheSavedBasisAndReturnsItOnOk() {
        // The saved basis has no isbdctrlstrtgqueryhasdata; the form shows it as false.
        JSONObject saved = JSON.parseObject("{\"queryentity\":\"imic_demo\",\"queryboundfield\":\"org\",\"isqueryinititemhasdata\":false,"
                + "\"customizeconfig\":true,\"interfaceconfig\":\"msvc://a.b.c.d\"}");
        // The filter is stored as a JSON string inside the basis.
        saved.put("filtercondition", JSON.toJSONString(condition("name", "x")));
        FormView view = open(saved.toJSONString(), "bos_org");
        assertEquals(List.of(false, false, true, "msvc://a.b.c.d", "imic_demo", "org"), List.of(value(view, "isqueryinititemhasdata"),
                value(view, "isbdctrlstrtgqueryhasdata"), value(view, "customizeconfig"), value(view, "interfaceconfig"),
                value(view, "queryentity"), value(view, "queryboundfield")));
        assertTrue(columns(view).contains("org") && !columns(view).contains("pic"));
        assertEquals(List.of("org", "useorg"), items(view, "queryboundfield"));
        assertEquals(1, filterRows(view));

        view.click("btnok");
        JSONObject returned = (JSONObject) view.getReturnData();
        // The returned object equals the saved one plus the switch as false, so no saved key is
        // lost.
        saved.put("isbdctrlstrtgqueryhasdata", false);
        assertEquals(saved, returned);
        assertTrue(view.isClosed());
    }

    @Test
    void takesDefaultsHidesDimensionFieldsWithoutADimensionAndDropsAFilterOfAnotherEntity() {
        // A dimension of a single space counts as none.
        FormView view = open("{}", " ");
        assertEquals(List.of(true, false), List.of(value(view, "isqueryinititemhasdata"), value(view, "isbdctrlstrtgqueryhasdata")));
        // Without a dimension both dimension fields are hidden.
        assertFalse(view.isVisible("queryboundfield") || view.isVisible("isbdctrlstrtgqueryhasdata"));

        // Form meta F2 carries number imic_demo; a basis pointing its queryentity at F2 opens with
        // no filter rows.
        Fixtures.save("bos_formmeta", "id", "F2", "number", "imic_demo");
        JSONObject saved = new JSONObject();
        saved.put("queryentity", "F2");
        saved.put("filtercondition", JSON.toJSONString(condition("name", "x")));
        assertEquals(0, filterRows(open(saved.toJSONString(), "bos_org")));
    }

    @Test
    void theControlStrategySwitchNeedsADimensionAndAControlledEntity() {
        FormView view = open("{}", " ");
        // Without a dimension the switch is put back to false with one notice.
        view.getModel().setValue("isbdctrlstrtgqueryhasdata", true);
        assertEquals(List.of(false, 1), List.of(value(view, "isbdctrlstrtgqueryhasdata"), view.getNotices().size()));

        view = open("{}", "bos_org");
        // A dimension alone is not enough while imic_demo has no control record.
        view.getModel().setValue("isbdctrlstrtgqueryhasdata", true);
        assertEquals(List.of(false, 1), List.of(value(view, "isbdctrlstrtgqueryhasdata"), view.getNotices().size()));

        // Once imic_demo has a control strategy the switch is accepted.
        Fixtures.save("bos_basedatactrl", "entity", "imic_demo", "ctrlstrategy", "1");
        view.getModel().setValue("isbdctrlstrtgqueryhasdata", true);
        // While the switch is on, no bound field is offered.
        assertEquals(List.of(true, List.of()), List.of(value(view, "isbdctrlstrtgqueryhasdata"), items(view, "queryboundfield")));
        view.getModel().setValue("isbdctrlstrtgqueryhasdata", false);
        // Turning it off brings the two options back.
        assertEquals(List.of("org", "useorg"), items(view, "queryboundfield"));
    }

    @Test
    void okIsRefusedForACustomInterfaceNotShapedAsAMicroservice() {
        // A custom interface given as an http address stops OK with a tip, and the view stays
        // open.
        FormView view = open("{\"customizeconfig\":true,\"interfaceconfig\":\"http://host/a\"}", "bos_org");
        view.click("btnok");
        assertEquals("tip", view.getNotices().get(0).kind());
        assertFalse(view.isClosed());
        view.getModel().setValue("interfaceconfig", "msvc://imsc.imic.Service.call");
        view.click("btnok");
        assertTrue(view.isClosed());
    }
}
