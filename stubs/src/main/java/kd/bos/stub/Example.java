// Stand-in for the kd.bos platform: a runnable start that does the host's part and opens the workbench home.
package kd.bos.stub;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Stores an app, an org, a user with grants and one enabled scheme of two steps, then shows the workbench home. */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        save("bos_devportal_bizcloud", "id", "SCM", "number", "SCM", "name", "Supply chain");
        save("bos_devportal_bizapp", "id", "im", "number", "im", "name", "Inventory", "bizcloud", "SCM");
        DynamicObject org = save("bos_org", "number", "HQ", "name", "Head office");
        DynamicObject user = save("bos_user", "number", "demo", "name", "Demo user");
        save("perm_grant", "user", user.getPkValue(), "app", "im", "entity", "im_initguide", "permitem", "47150e89000000ac");

        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("imic_initialscheme");
        scheme.set("number", "IM01");
        scheme.set("name", "Inventory start");
        scheme.set("bizapp", "im");
        scheme.set("initguide", "im_initguide");
        step(scheme, "Base data", "Materials", "Warehouses");
        step(scheme, "Opening balances", "Stock balance");
        SaveServiceHelper.save(new DynamicObject[] {scheme});

        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        RequestContext.get().setOrgId((Long) org.getPkValue());
        RequestContext.get().setAccountId("demo");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("imic_workbenckhome");
        parameter.setAppId("imic");
        FormView home = Host.open(parameter);
        if (!home.isOpened()) {
            System.out.println("Not opened: " + home.getCancelMessage());
            return;
        }
        System.out.println("Workbench home, org " + org.getString("name"));
        CardEntry cards = home.getControl("homecardentry");
        for (int row = 0; row < home.getModel().getEntryRowCount("homecardentry"); row++) {
            Map<String, Object> labels = cards.getCustomProperties().get(row);
            System.out.println("Card " + (row + 1) + ": " + text(labels, "schemename") + ", " + text(labels, "schemeprogress") + "%");
            for (int step = 0; home.getChild("entryflexpanel" + row + "steppanel" + step) != null; step++) {
                FormView card = home.getChild("entryflexpanel" + row + "steppanel" + step);
                System.out.println("  step " + label(card, "stepseq") + " " + label(card, "stepname") + ": "
                        + label(card, "completetasksize") + "/" + label(card, "alltasksize") + " done, "
                        + card.<ProgressBar>getControl("progressbarap").getPercent() + "%");
            }
        }
    }

    private static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    private static void step(DynamicObject scheme, String name, String... items) {
        DynamicObject step = scheme.getDynamicObjectCollection("itemgroup").addNew();
        step.set("stepname", name);
        for (String item : items) {
            step.getDynamicObjectCollection("imic_initentry_items").addNew().set("itemname", item);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object text(Map<String, Object> labels, String key) {
        return ((Map<String, Object>) labels.get(key)).get("text");
    }

    private static String label(FormView view, String key) {
        return view.<Label>getControl(key).getText();
    }
}
