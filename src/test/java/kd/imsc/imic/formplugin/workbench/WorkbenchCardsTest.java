/*
 * Opens the two small card forms on their own through ShowFormHelper and the stub host, handing
 * each its data as one custom parameter. The step card gets an InitStepModel serialised to JSON
 * and is checked in the process, wait and finish states. The scheme progress form gets a plain
 * percent, and its bar is checked at 67 and at 100.
 */
package kd.imsc.imic.formplugin.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.imsc.imic.business.ShowFormHelper;
import kd.imsc.imic.business.workbench.model.InitStepModel;
import org.junit.jupiter.api.Test;

class WorkbenchCardsTest {

    private static FormView open(String formId, String key, Object value) {
        // The form is shown in container panel0 with a single custom parameter.
        FormShowParameter parameter = ShowFormHelper.showFrom(formId, "panel0", null, ShowType.InContainer, null, Map.of(key, value));
        return Host.open(parameter);
    }

    private static FormView stepCard(String status) {
        InitStepModel step = new InitStepModel();
        step.setSeq(2);
        step.setStepName("Base data");
        step.setStepStatus(status);
        step.setStepInitProgress(40);
        step.setStepCompleteItemSize(2);
        step.setStepAllItemSize(5);
        // The card reads the model back from the JSON under "stepmodel", so every shown value
        // comes from these setters.
        return open("imic_homestepcard", "stepmodel", SerializationUtils.toJsonString(step));
    }

    private static String text(FormView view, String key) {
        return view.<Label>getControl(key).getText();
    }

    @Test
    void stepCardShowsTheStepAndItsStatus() {
        FormView card = stepCard("process");
        assertEquals("2", text(card, "stepseq"));
        assertEquals("Base data", text(card, "stepname"));
        assertEquals(40, card.<ProgressBar>getControl("progressbarap").getPercent());
        assertEquals("2", text(card, "completetasksize"));
        assertEquals("5", text(card, "alltasksize"));
        // The status picks the images: "process" gives imsc_step_process.png and
        // imsc_image_process.png, and the other statuses follow the same pattern.
        assertTrue(card.<Container>getControl("flexpanelap").getBackgroundImg().endsWith("imsc_step_process.png"));
        assertTrue(card.<Image>getControl("statusimage").getUrl().endsWith("imsc_image_process.png"));
        assertTrue(card.isVisible("progressbarap") && card.isVisible("alltasksize"));

        FormView waiting = stepCard("wait");
        assertTrue(waiting.<Image>getControl("statusimage").getUrl().endsWith("imsc_image_wait.png"));

        FormView finished = stepCard("finish");
        assertTrue(finished.<Container>getControl("flexpanelap").getBackgroundImg().endsWith("imsc_step_finish.png"));
        assertTrue(finished.<Image>getControl("statusimage").getUrl().endsWith("imsc_image_finish.png"));
        // A finished step hides its bar, both counts and the slash; the key doubles as the failure
        // message.
        for (String key : new String[]{"progressbarap", "completetasksize", "alltasksize", "slash"}) {
            assertFalse(finished.isVisible(key), key);
        }
    }

    @Test
    void schemeProgressBarShowsPercentAndHidesAtHundred() {
        FormView half = open("imic_schemeprogress", "finishprogress", 67);
        assertEquals(67, half.<ProgressBar>getControl("progressbarap").getPercent());
        assertTrue(half.isVisible("progressbarap"));
        // At 100 the bar is hidden, while at 67 it shows that percent.
        assertFalse(open("imic_schemeprogress", "finishprogress", 100).isVisible("progressbarap"));
    }
}
