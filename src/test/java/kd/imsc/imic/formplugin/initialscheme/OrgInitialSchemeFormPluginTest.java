/*
 * Checks the per-org progress form shown as a child of a scheme form. open shows the scheme form
 * in view status with initSchemeId, defaultcaliber and usedimension as custom params, then shows
 * imic_orginitialFsscheme from it with the org in pkId, so the child works from its parent's
 * settings. rows turns each entryentity row into "step|value|value" for whole-row comparison. The
 * single test stores two progress units, one for org 100 and one for org 200, and compares the
 * rows and the visible columns for three calibers and for org 200 with dimensions on.
 */
package kd.imsc.imic.formplugin.initialscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.Test;

class OrgInitialSchemeFormPluginTest {

    /** Opens the per-org progress from the scheme form of schemeId, as the scheme form would show it. */
    private static FormView open(DynamicObject scheme, String caliber, boolean useDimension, long orgId) {
        BaseShowParameter schemeForm = new BaseShowParameter();
        schemeForm.setFormId("imic_initialscheme");
        schemeForm.setPkId(scheme.getPkValue());
        schemeForm.setStatus(OperationStatus.VIEW);
        // Map.of rejects null values, so the caliber passed in must not be null.
        schemeForm.setCustomParams(Map.of("initSchemeId", scheme.getPkValue(), "defaultcaliber", caliber, "usedimension", useDimension));
        FormView parent = Host.open(schemeForm);
        FormShowParameter progress = new FormShowParameter();
        progress.setFormId("imic_orginitialFsscheme");
        progress.setCustomParam("pkId", orgId);
        parent.showForm(progress);
        // The progress form is the first child that the parent shows.
        return parent.getChildren().get(0);
    }

    private static List<String> rows(FormView view, String... keys) {
        return view.getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("stepname") + "|" + List.of(keys).stream().map(row::getString).collect(Collectors.joining("|")))
                .collect(Collectors.toList());
    }

    @Test
    void showsStepProgressPerCaliberAndPerOrg() {
        Fixtures.reset();
        // The expected rows treat a and d as the only items caliber B counts, and x never appears
        // in any count.
        DynamicObject scheme = Fixtures.scheme("app1", "Prepare:*a,b,-x", "Go:c,*d");
        List<Long> items = Fixtures.itemIds(scheme);
        Fixtures.save("imic_progressunit", "initialscheme", scheme.getPkValue(), "initialschemeentryid", items.get(0), "org", 100L);
        Fixtures.save("imic_progressunit", "initialscheme", scheme.getPkValue(), "initialschemeentryid", items.get(3), "org", 200L);

        FormView all = open(scheme, "A", false, 0L);
        // Caliber A counts every item shown: a of a and b is done, giving 50%; c of c and d is
        // done, giving 50%.
        assertEquals(List.of("Prepare|50%|a|b", "Go|50%|c|d"), rows(all, "stepprogress", "stepfinish", "stepunfinish"));
        assertTrue(all.isVisible("stepprogress") && all.isVisible("stepunfinish"));
        // Caliber A shows only the single set of progress columns.
        assertFalse(all.isVisible("stepallprogress") || all.isVisible("mustsetunfinish"));

        FormView must = open(scheme, "B", false, 0L);
        // Caliber B counts only a and d: Prepare 1 of 1 is 100%, Go 0 of 1 is 0%.
        assertEquals(List.of("Prepare|100%|a|", "Go|0%||d"), rows(must, "stepprogress", "stepfinish", "stepunfinish"));

        FormView both = open(scheme, "C", false, 0L);
        // Caliber C fills both column sets, the all-items values first and then the must-set
        // values.
        assertEquals(List.of("Prepare|50%|a|b|100%|a|", "Go|50%|c|d|0%||d"), rows(both, "stepallprogress", "allfinish",
                "allunfinish", "stepmustsetprogress", "mustsetfinish", "mustsetunfinish"));
        assertTrue(both.isVisible("stepallprogress") && both.isVisible("mustsetunfinish"));
        assertFalse(both.isVisible("stepprogress") || both.isVisible("stepfinish"));

        FormView org200 = open(scheme, "A", true, 200L);
        // With dimensions on and org 200, only the unit saved with org 200 counts, so Prepare is
        // at 0% and Go at 50%.
        assertEquals(List.of("Prepare|0%||a,b", "Go|50%|c|d"), rows(org200, "stepprogress", "stepfinish", "stepunfinish"));
    }
}
