package kd.imsc.imic.formplugin.initialscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import org.junit.jupiter.api.Test;

/** The runtime's event order and a cancelled operation, seen through the scheme form's plug-in. */
class FormRuntimeTest {
    static final List<String> EVENTS = new ArrayList<>();

    public static class Probe extends InitialSchemeFormPlugin {
        @Override
        public void registerListener(EventObject e) {
            EVENTS.add("registerListener");
            super.registerListener(e);
        }

        @Override
        public void preOpenForm(PreOpenFormEventArgs e) {
            EVENTS.add("preOpenForm");
        }

        @Override
        public void afterCreateNewData(EventObject e) {
            EVENTS.add("afterCreateNewData");
            super.afterCreateNewData(e);
        }

        @Override
        public void beforeBindData(EventObject e) {
            EVENTS.add("beforeBindData");
        }

        @Override
        public void afterBindData(EventObject e) {
            EVENTS.add("afterBindData");
            super.afterBindData(e);
        }

        @Override
        public void beforeDoOperation(BeforeDoOperationEventArgs args) {
            EVENTS.add("beforeDoOperation");
            super.beforeDoOperation(args);
        }

        @Override
        public void afterDoOperation(AfterDoOperationEventArgs event) {
            EVENTS.add("afterDoOperation " + event.getOperateKey());
            super.afterDoOperation(event);
        }
    }

    @Test
    void eventsRunInOrderAndACancelledOperationStops() {
        Meta.register("{\"number\": \"imic_probe\", \"form\": {\"model\": \"BaseFormModel\", \"entity\": \"imic_initialscheme\","
                + "\"plugins\": [\"" + Probe.class.getName() + "\"], \"controls\": {\"itemgroup\": \"CardEntry\","
                + "\"imic_initentry_items\": \"EntryGrid\", \"inititem\": \"BasedataEdit\", \"pageparam\": \"Control\","
                + "\"datajudgebasis\": \"Control\", \"bar\": {\"kind\": \"Toolbar\", \"items\": {\"itemdisenable\": \"itemdisenable\"}}},"
                + "\"operations\": {\"itemdisenable\": {\"type\": \"donothing\"}}}}");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("imic_probe");
        FormView view = Host.open(parameter);
        assertEquals(List.of("registerListener", "preOpenForm", "afterCreateNewData", "beforeBindData", "afterBindData"), EVENTS);

        view.getModel().createNewEntryRow("itemgroup");
        view.getModel().createNewEntryRow("imic_initentry_items");
        view.selectRows("imic_initentry_items", 0);
        EVENTS.clear();
        view.clickItem("itemdisenable");
        assertEquals(List.of("beforeDoOperation", "afterDoOperation itemdisenable"), EVENTS);
        assertEquals(false, view.getModel().getValue("itemenabled", 0, 0));

        // disabling a disabled item: beforeDoOperation cancels it with a message box naming row 1
        EVENTS.clear();
        view.clickItem("itemdisenable");
        assertEquals(List.of("beforeDoOperation"), EVENTS);
        assertEquals(MessageBoxOptions.OK, view.getConfirms().get(0).options());
        assertTrue(view.getConfirms().get(0).message().contains("[1]"));
    }
}
