/*
 * Fills one workbench step card from an InitStepModel passed as the JSON custom param "stepmodel".
 * The model's sequence, name, progress and completed/total item counts go into labels and a
 * progress bar. The step status picks the card background and the status icon, and a finished step
 * hides its progress bar and counts.
 */
package kd.imsc.imic.formplugin.workbench;

import java.util.EventObject;

import kd.bos.form.container.Container;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.SerializationUtils;
import kd.imsc.imic.business.workbench.model.InitStepModel;
import kd.imsc.imic.common.CommonUtil;
import kd.imsc.imic.common.StringUtils;

public class ImicStepCardPlugin extends AbstractFormPlugin {

	/**
	 * After create new data.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		final String stepModelStr = CommonUtil.getStringCustomParamValue(this.getView(), "stepmodel");
		// Without a step model the card keeps the form's default content and no controls are
		// touched.
		if(StringUtils.isEmpty(stepModelStr)){
			return;
		}
		final InitStepModel stepModel = SerializationUtils.fromJsonString(stepModelStr, InitStepModel.class);

		final int seq = stepModel.getSeq();
		final String stepName = stepModel.getStepName();
		final String stepStatus = stepModel.getStepStatus();
		final int stepInitProgress = stepModel.getStepInitProgress();
		final int stepCompleteItemSize = stepModel.getStepCompleteItemSize();
		final int stepAllItemSize = stepModel.getStepAllItemSize();

		Label seqLabel = this.getControl("stepseq");
		seqLabel.setText(String.valueOf(seq));
		Label nameLabel = this.getControl("stepname");
		nameLabel.setText(stepName);
		ProgressBar progressBar = this.getControl("progressbarap");
		// The progress value is passed unchanged, with no clamping to a percentage range here.
		progressBar.setPercent(stepInitProgress);
		Label completeTaskLabel = this.getControl("completetasksize");
		completeTaskLabel.setText(String.valueOf(stepCompleteItemSize));
		Label allTaskLabel = this.getControl("alltasksize");
		allTaskLabel.setText(String.valueOf(stepAllItemSize));

		Container flexPanel = this.getControl("flexpanelap");
		Image imageStatus = this.getControl("statusimage");
		// A status other than process, wait or finish leaves both paths empty, and the empty
		// strings are still applied below.
		String backgroundImgUrl = "";
		String imageUrl = "";

		if ("process".equals(stepStatus)) {
			backgroundImgUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_step_process.png";
			imageUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_image_process.png";
		} else if ("wait".equals(stepStatus)) {
			backgroundImgUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_step_wait.png";
			imageUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_image_wait.png";
		} else if ("finish".equals(stepStatus)) {
			backgroundImgUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_step_finish.png";
			imageUrl = "/kingdee/imsc/images/pc/cardbackground/imsc_image_finish.png";
			// A finished card shows only its sequence, name and finish images; the progress bar,
			// both counts and their separator are hidden.
			getView().setVisible(false, "progressbarap","completetasksize", "alltasksize", "slash");
		}

		flexPanel.setBackgroundImg(backgroundImgUrl);
		imageStatus.setUrl(imageUrl);
	}

}
