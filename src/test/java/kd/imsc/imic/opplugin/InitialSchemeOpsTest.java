/*
 * Runs the save and enable operations of imic_initialscheme through OperationServiceHelper and
 * checks which conflicts with another enabled scheme of the same app are refused. Each table case
 * rebuilds the fixtures and stores an enabled scheme Other and a disabled scheme Current with the
 * case's settings. It assigns both the dimension "100", runs the case's operation on Current and
 * expects failure with the case's message fragment. A last scheme with a different assigned
 * dimension must then enable.
 */
package kd.imsc.imic.opplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imsc.imic.Fixtures;
import org.junit.jupiter.api.Test;

/** The scheme's validator on save and enable, run as other code runs the operations. */
class InitialSchemeOpsTest {

    /** A stored scheme of app1: name, enable "1"/"0", usedimension, isalluse, dimension type (or null). */
    private static DynamicObject scheme(String name, String enable, boolean useDimension, boolean share, String dimensionType) {
        return Fixtures.save("imic_initialscheme", "name", name, "number", name, "bizapp", "app1", "enable", enable,
                "usedimension", useDimension, "isalluse", share, "dimensiontype", dimensionType);
    }

    private static OperationResult run(String operation, DynamicObject scheme) {
        // Only the pk is passed, so the operation works on the stored scheme rather than the
        // object in hand.
        return OperationServiceHelper.executeOperate(operation, "imic_initialscheme", new Object[] {scheme.getPkValue()}, OperateOption.create());
    }

    /**
     * All messages are joined with "|" so one contains check covers every error and validation
     * message.
     */
    private static String errors(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("|"));
    }

    /**
     * Called at the start of each case so the previous case's schemes are gone. It restores the
     * app and both dimension types the cases refer to.
     */
    private static void reset() {
        Fixtures.reset();
        Fixtures.save("bos_devportal_bizapp", "id", "app1", "number", "app1", "name", "App 1");
        Fixtures.save("bos_dimensiontype", "id", "bos_org", "number", "bos_org", "name", "Org");
        Fixtures.save("bos_dimensiontype", "id", "bd_app", "number", "bd_app", "name", "App");
    }

    @Test
    void theValidatorRefusesEachConflictWithAnotherEnabledSchemeOfTheApp() {
        // other scheme (use dimension, shared, type), current scheme (same), operation → message fragment
        Object[][] cases = {
            {true, false, "bos_org", false, false, null, "save", "已存在启用维度管理方案[Other]"},
            {false, false, null, true, true, "bos_org", "enable", "已存在未启用维度管理方案[Other]"},
            {true, false, "bos_org", true, true, "bos_org", "enable", "不允许启用全局共享方案"},
            {true, true, "bos_org", true, false, "bos_org", "enable", "已存在全局共享[Other]"},
            {true, false, "bd_app", true, false, "bos_org", "enable", "[Other]维度类型与当前方案不一致"},
            {true, false, "bos_org", true, false, "bos_org", "enable", "分配范围冲突的方案Other"},
        };
        // Example, the fifth row: both schemes use dimensions and neither is shared, but Other has
        // type bd_app and Current bos_org. Enabling Current is therefore refused with the
        // type-mismatch fragment.
        for (Object[] c : cases) {
            reset();
            DynamicObject other = scheme("Other", "1", (boolean) c[0], (boolean) c[1], (String) c[2]);
            DynamicObject current = scheme("Current", "0", (boolean) c[3], (boolean) c[4], (String) c[5]);
            Fixtures.save("imic_assignrecord", "initialscheme", other.getPkValue(), "dimension", "100");
            Fixtures.save("imic_assignrecord", "initialscheme", current.getPkValue(), "dimension", "100");
            OperationResult result = run((String) c[6], current);
            assertFalse(result.isSuccess());
            assertTrue(errors(result).contains((String) c[7]), errors(result));
        }
        // No reset precedes this, so the sixth case's enabled Other (bos_org, not shared,
        // dimension "100") is still stored. Apart matches it except for dimension "200", and its
        // enable must succeed.
        DynamicObject apart = scheme("Apart", "0", true, false, "bos_org");
        Fixtures.save("imic_assignrecord", "initialscheme", apart.getPkValue(), "dimension", "200");
        OperationResult result = run("enable", apart);
        assertTrue(result.isSuccess(), errors(result));
    }
}
