/*
 * Carries one step of an initialization scheme and its progress as a mutable bean; every field has
 * a plain getter and setter with no checks, and implementing Serializable lets instances be
 * written out and read back whole.
 */
package kd.imsc.imic.business.workbench.model;

import java.io.Serializable;

/**
 * Serializable carrier for one step of an initialization scheme with its progress.
 */
public class InitStepModel implements Serializable {

    private int seq;

    private String stepName;

    private String stepStatus;

    /**
     * Kept as an int with no range check, so any scale the caller uses is stored as given.
     */
    private int stepInitProgress;

    /**
     * Independent of stepAllItemSize; nothing here ties the two, so whoever sets both must keep
     * the completed count within the total.
     */
    private int stepCompleteItemSize;

    private int stepAllItemSize;

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getStepName() {
        return stepName;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public String getStepStatus() {
        return stepStatus;
    }

    public void setStepStatus(String stepStatus) {
        this.stepStatus = stepStatus;
    }

    public int getStepInitProgress() {
        return stepInitProgress;
    }

    public void setStepInitProgress(int stepInitProgress) {
        this.stepInitProgress = stepInitProgress;
    }

    public int getStepCompleteItemSize() {
        return stepCompleteItemSize;
    }

    public void setStepCompleteItemSize(int stepCompleteItemSize) {
        this.stepCompleteItemSize = stepCompleteItemSize;
    }

    public int getStepAllItemSize() {
        return stepAllItemSize;
    }

    public void setStepAllItemSize(int stepAllItemSize) {
        this.stepAllItemSize = stepAllItemSize;
    }
}
