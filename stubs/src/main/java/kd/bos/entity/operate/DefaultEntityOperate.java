// Stand-in for the kd.bos platform: a form operation bound to an entity operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {
}
