/*
 * Test helpers for the scheme forms. reset empties the store and seeds app1, the bos_org dimension
 * type and the imic_demo form, with its metadata registered through Meta. Form helpers open a new
 * scheme for an app or a stored scheme in edit status. The data helpers save schemes and progress
 * units, and read back a scheme, the rows that point at a scheme, or every pk of an entity. Tests
 * call reset before the other helpers so that their counts and pk lists see only their own data.
 */
package kd.imsc.imic.formplugin.initialscheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.FormView;
import kd.bos.stub.Host;
import kd.bos.stub.Meta;
import kd.imsc.imic.Fixtures;

/** Scheme form openings and the platform data the scheme jobs read. */
final class SchemeForms {
    private SchemeForms() {
    }

    /** Fresh store with the org dimension type and a form imic_demo (org fields, a picture) in app1. */
    static void reset() {
        // Runs first, so all the saves below land in an empty store.
        Fixtures.reset();
        Fixtures.save("bos_devportal_bizapp", "id", "app1", "number", "app1", "name", "App 1");
        Fixtures.save("bos_dimensiontype", "id", "bos_org", "number", "bos_org", "name", "Org");
        Fixtures.save("bos_formmeta", "id", "imic_demo", "number", "imic_demo", "modeltype", "BaseFormModel", "bizappid", "app1");
        // The metadata gives the page-param tests text, org and user basedata fields, a picture
        // field, and an entry field useorg inside rows.
        Meta.register("{\"number\": \"imic_demo\", \"fields\": {\"name\": {\"type\": \"text\", \"name\": \"Name\"},"
                + "\"org\": {\"type\": \"basedata\", \"entity\": \"bos_org\", \"name\": \"Org\"}, \"pic\": \"picture\","
                + "\"user\": {\"type\": \"basedata\", \"entity\": \"bos_user\", \"name\": \"User\"},"
                + "\"rows\": {\"type\": \"entry\", \"fields\": {\"useorg\": {\"type\": \"basedata\", \"entity\": \"bos_org\", \"name\": \"Use org\"}}}}}");
    }

    static FormView newScheme(String appId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("imic_initialscheme");
        // No pk is set, so the form opens a new scheme, with the app taken from the bizapp custom
        // param.
        parameter.setCustomParam("bizapp", appId);
        return Host.open(parameter);
    }

    static FormView open(DynamicObject scheme) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("imic_initialscheme");
        parameter.setPkId(scheme.getPkValue());
        // Edit status lets the tests change and save a stored scheme directly.
        parameter.setStatus(OperationStatus.EDIT);
        return Host.open(parameter);
    }

    /** A stored scheme of app1 with the given header values ("enable", "0", "usedimension", true ...). */
    static DynamicObject scheme(String name, Object... keyValues) {
        // The name also serves as the number, and the app is always app1; the given pairs are
        // appended after these defaults.
        List<Object> all = new ArrayList<>(List.of("name", name, "number", name, "bizapp", "app1"));
        all.addAll(Arrays.asList(keyValues));
        return Fixtures.save("imic_initialscheme", all.toArray());
    }

    static DynamicObject progress(DynamicObject scheme, long itemId, String dimension) {
        // The unit gets only a dimension value and no org.
        return Fixtures.save("imic_progressunit", "initialscheme", scheme.getPkValue(), "initialschemeentryid", itemId,
                "dimension", dimension);
    }

    static DynamicObject load(DynamicObject scheme) {
        // After a delete this returns null, which the delete tests assert.
        return BusinessDataServiceHelper.loadSingle(scheme.getPkValue(), "imic_initialscheme");
    }

    static int count(String entity, Object schemeId) {
        // Counts the rows of the entity whose initialscheme field equals schemeId.
        return QueryServiceHelper.query(entity, "id", new QFilter("initialscheme", "=", schemeId).toArray()).size();
    }

    static List<Object> pks(String entity) {
        // With no filter this returns every pk of the entity, which is how the tests prove what a
        // save kept or dropped.
        return QueryServiceHelper.queryPrimaryKeys(entity, null, "id", -1);
    }
}
