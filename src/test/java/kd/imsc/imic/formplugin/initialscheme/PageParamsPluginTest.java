/*
 * Tests the page-parameter dialog that the scheme form opens for a row. open passes the model
 * type, the form number and the saved parameters JSON as custom params. The helpers read back the
 * filter grid columns and the values of a combo. condition builds a one-row "=" filter used as
 * saved input. The tests cover how saved values are restored and returned on OK, how each model
 * type decides the open types and filter columns, and how a duplicate parameter name is refused.
 */
package kd.imsc.imic.formplugin.initialscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PageParamsPluginTest {

    @BeforeEach
    void reset() {
        SchemeForms.reset();
    }

    static FormView open(String modelType, String formNumber, String params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("imic_pageparam");
        parameter.setCustomParam("modeltype", modelType);
        parameter.setCustomParam("formnumber", formNumber);
        // May be null; the second and third tests open the dialog with no saved parameters.
        parameter.setCustomParam("entrypageparams", params);
        return Host.open(parameter);
    }

    static List<Object> columns(FormView view) {
        // Reads only the fieldName key of each filter column that the dialog set up from the
        // form's metadata.
        return view.<FilterGrid>getControl("filtergridap").getFilterColumns().stream().map(c -> c.get("fieldName")).collect(Collectors.toList());
    }

    static List<String> items(FormView view, String combo) {
        return view.<ComboEdit>getControl(combo).getComboItems().stream().map(ComboItem::getValue).collect(Collectors.toList());
    }

    static FilterCondition condition(String field, String value) {
        // The value is a one-element list with compare type "=", and the result is serialized with
        // JSON.toJSONString as saved input.
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName(field);
        row.setCompareType("=");
        row.setValue(List.of(value));
        FilterCondition condition = new FilterCondition();
        condition.setFilterRow(List.of(row));
        return condition;
    }

    @Test
    void restoresTheSavedParamsAndReturnsThemOnOk() {
        JSONObject saved = new JSONObject(Map.of("appid", "app1", "parametertype", "ListShowParameter", "caption", "Cap",
                "paramsentry", "{\"a\":\"1\",\"b\":\"2\"}", "filtercondition", JSON.toJSONString(condition("name", "x"))));
        FormView view = open("BillFormModel", "imic_demo", saved.toJSONString());
        // A bill model offers two open types, and the saved one is selected.
        assertEquals(List.of("BillShowParameter", "ListShowParameter"), items(view, "parametertype"));
        assertEquals("ListShowParameter", view.getModel().getValue("parametertype"));
        assertEquals(List.of("a=1", "b=2"), view.getModel().getEntryEntity("params").stream()
                .map(r -> r.getString("name") + "=" + r.getString("value")).collect(Collectors.toList()));
        // Columns come from imic_demo's registered fields, including useorg from its entry; the
        // picture field pic is left out.
        assertTrue(columns(view).containsAll(List.of("name", "org", "useorg")) && !columns(view).contains("pic"));
        assertEquals("name", view.<FilterGrid>getControl("filtergridap").getFilterGridState().getFilterCondition().getFilterRow().get(0).getFieldName());

        view.getModel().setValue("opentype", "1");
        view.click("btnok");
        JSONObject returned = (JSONObject) view.getReturnData();
        assertEquals("1", returned.getString("opentype"));
        assertEquals("Cap", returned.getString("caption"));
        // The returned paramsentry is a JSON object equal to the parsed saved string.
        assertEquals(JSON.parseObject(saved.getString("paramsentry")), returned.getJSONObject("paramsentry"));
        // The filter condition is returned as the same string that was saved.
        assertEquals(saved.getString("filtercondition"), returned.getString("filtercondition"));
        assertTrue(view.isClosed());
    }

    @Test
    void otherModelTypesGetNoFilterColumnsAndTheirOwnOpenTypes() {
        Map<String, List<String>> openTypes = Map.of("DynamicFormModel", List.of("FormShowParameter"),
                "ReportFormModel", List.of("ReportShowParameter"), "BaseFormModel", List.of("BaseShowParameter", "ListShowParameter"));
        // Each of these model types gets its own list of open types.
        openTypes.forEach((modelType, expected) -> assertEquals(expected, items(open(modelType, "imic_demo", null), "parametertype")));
        FormView other = open(" ", null, null);
        // A blank or null model type still gets exactly one open type.
        assertEquals(1, items(other, "parametertype").size());
        assertEquals(1, items(open(null, null, null), "parametertype").size());
        assertEquals(List.of(), columns(other));
        // Neither a blank model type nor a dynamic form gets filter columns, even when a form
        // number is given.
        assertEquals(List.of(), columns(open("DynamicFormModel", "imic_demo", null)));
    }

    @Test
    void aDuplicateParameterNameIsRefusedAndTheOldNameComesBack() {
        FormView view = open("BillFormModel", "imic_demo", "{\"paramsentry\":{\"a\":\"1\",\"b\":\"2\"}}");
        // Row 0 already holds "a", so naming row 1 "a" is refused with a tip and row 1 goes back
        // to "b".
        view.getModel().setValue("name", "a", 1);
        assertEquals("tip", view.getNotices().get(0).kind());
        assertEquals("b", view.getModel().getValue("name", 1));
    }
}
