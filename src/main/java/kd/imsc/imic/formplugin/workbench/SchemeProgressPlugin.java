/*
 * Reads the finishprogress custom parameter as an int, sets it as the percent of progressbarap,
 * and hides the bar from 100 upward, so a finished scheme shows only its text.
 */
package kd.imsc.imic.formplugin.workbench;

import java.util.EventObject;

import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imsc.imic.common.CommonUtil;

public class SchemeProgressPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ProgressBar barAp = this.getView().getControl("progressbarap");
        int percent = CommonUtil.getIntCustomParamValue(this.getView(), "finishprogress");
        barAp.setPercent(percent);
        //如果百分比是100，则不可见，只显示 文字
        this.getView().setVisible(percent < 100, "progressbarap");
    }
}
