// Stand-in for the kd.bos platform: a progress bar showing a percentage.
package kd.bos.form.control;

public class ProgressBar extends Control {
    private int percent;

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }
}
