package kd.imsc.imic.formplugin.workbench;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.imsc.imic.Fixtures;

/** Workbench data: orgs 100 and 200 (view type "01"), apps A1 and A2 of cloud C, user 1001 ordering A2 before A1. */
final class WorkbenchData {
    static final String VIEW = "47150e89000000ac";
    private static int tenant;

    private WorkbenchData() {
    }

    static void reset() {
        Fixtures.reset();
        RequestContext.get().setAccountId("wb" + ++tenant);
        Fixtures.save("bos_org_viewschema", "id", 1L, "number", "01", "treetype", "01");
        Fixtures.save("bos_org_viewtype", "id", 11L, "fnumber", "01");
        Fixtures.save("bos_org_viewtype", "id", 12L, "fnumber", "02");
        for (long id : new long[] {100L, 200L}) {
            DynamicObject org = Fixtures.save("bos_org", "id", id, "number", "O" + id, "name", "Org " + id);
            org.getDynamicObjectCollection("structure").addNew().set("view", 1L);
            SaveServiceHelper.save(new DynamicObject[] {org});
        }
        Fixtures.save("bos_dimensiontype", "id", "bos_org", "number", "bos_org");
        Fixtures.save("bos_devportal_bizcloud", "id", "C", "number", "C", "name", "Cloud");
        Fixtures.save("bos_devportal_bizapp", "id", "A1", "number", "A1", "name", "App one", "bizcloud", "C");
        Fixtures.save("bos_devportal_bizapp", "id", "A2", "number", "A2", "name", "App two", "bizcloud", "C");
        Fixtures.save("bos_portal_appscheme", "user", 1001L, "app", "A2", "seq", 1);
        Fixtures.save("bos_portal_appscheme", "user", 1001L, "app", "A1", "seq", 2);
    }

    /** An enabled scheme of the app with guide form "<app>_guide"; values set after the steps, e.g. "usedimension", true. */
    static DynamicObject scheme(String app, String[] steps, Object... keyValues) {
        DynamicObject scheme = Fixtures.scheme(app, steps);
        scheme.set("initguide", app + "_guide");
        return Fixtures.update(scheme, keyValues);
    }

    /** Sets values of the scheme's n-th task item (in step and item order) and saves the scheme. */
    static void item(DynamicObject scheme, int index, Object... keyValues) {
        DynamicObject item = null;
        for (DynamicObject group : scheme.getDynamicObjectCollection("itemgroup")) {
            for (DynamicObject row : group.getDynamicObjectCollection("imic_initentry_items")) {
                item = index-- == 0 ? row : item;
            }
        }
        for (int i = 0; i < keyValues.length; i += 2) {
            item.set((String) keyValues[i], keyValues[i + 1]);
        }
        Fixtures.update(scheme);
    }

    /** A grant of user 1001 on the app's guide form; org null grants every org. */
    static void grant(String app, String permItem, Long org) {
        Fixtures.save("perm_grant", "user", 1001L, "app", app, "entity", app + "_guide", "permitem", permItem, "org", org);
    }

    static void assign(DynamicObject scheme, long org) {
        Fixtures.save("imic_assignrecord", "initialscheme", scheme.getPkValue(), "dimension", String.valueOf(org), "org", org);
    }

    static FormView open(String formId, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId("imic");
        parameter.setCustomParams(params);
        return Host.open(parameter);
    }

    /** The text a card entry row shows in its label. */
    @SuppressWarnings("unchecked")
    static String label(FormView view, String entry, int row, String key) {
        Map<String, Object> props = view.<CardEntry>getControl(entry).getCustomProperties().get(row);
        return props == null || props.get(key) == null ? null : String.valueOf(((Map<String, Object>) props.get(key)).get("text"));
    }

    static String text(FormView view, String key) {
        return view.<Label>getControl(key).getText();
    }
}
