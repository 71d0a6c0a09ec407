package kd.imsc.imic;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** Test data stored through the platform API. */
public final class Fixtures {
    private static int counter;

    private Fixtures() {
    }

    /** Empty store; current user 1001, org 100, account "acct". */
    public static void reset() {
        Store.reset();
        counter = 0;
        RequestContext.get().setCurrUserId(1001L);
        RequestContext.get().setOrgId(100L);
        RequestContext.get().setAccountId("acct");
    }

    /** Saves a record: save("bos_org", "id", 100L, "name", "Org A"). */
    public static DynamicObject save(String entity, Object... keyValues) {
        return update(BusinessDataServiceHelper.newDynamicObject(entity), keyValues);
    }

    /** Sets the values on the object and saves it: update(scheme, "enable", "0"). */
    public static DynamicObject update(DynamicObject object, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {object});
        return object;
    }

    /**
     * Saves an enabled scheme of an app (the app is stored too when missing). Step specs:
     * "Step name:item1,item2"; an item "-x" is disabled, "*x" must be set.
     */
    public static DynamicObject scheme(String appId, String... steps) {
        if (BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp") == null) {
            save("bos_devportal_bizapp", "id", appId, "number", appId, "name", "App " + appId);
        }
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("imic_initialscheme");
        scheme.set("number", "S" + ++counter);
        scheme.set("name", "Scheme " + counter);
        scheme.set("bizapp", appId);
        for (String step : steps) {
            String[] parts = step.split(":", 2);
            DynamicObject group = scheme.getDynamicObjectCollection("itemgroup").addNew();
            group.set("stepname", parts[0]);
            for (String item : parts.length > 1 && !parts[1].isEmpty() ? parts[1].split(",") : new String[0]) {
                DynamicObject row = group.getDynamicObjectCollection("imic_initentry_items").addNew();
                row.set("itemenabled", !item.startsWith("-"));
                row.set("initconfigmustset", item.startsWith("*"));
                row.set("itemname", item.replaceFirst("^[-*]", ""));
            }
        }
        SaveServiceHelper.save(new DynamicObject[] {scheme});
        return scheme;
    }

    /** Saves a progress row of a dimension for each given item index, completed at the given time. */
    public static void done(DynamicObject scheme, String dimension, long time, int... items) {
        for (int item : items) {
            save("imic_progressunit", "initialscheme", scheme, "dimension", dimension,
                    "initialschemeentryid", itemIds(scheme).get(item), "completedtime", new java.util.Date(time));
        }
    }

    /** Ids of the scheme's task items in step and item order. */
    public static List<Long> itemIds(DynamicObject scheme) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject group : scheme.getDynamicObjectCollection("itemgroup")) {
            DynamicObjectCollection items = group.getDynamicObjectCollection("imic_initentry_items");
            items.forEach(item -> ids.add(item.getLong("id")));
        }
        return ids;
    }
}
