/*
 * Serializable holder for one initialization scheme: its id, name, number, a progress value and
 * the list of its step models, each read and written through a plain getter and setter pair with
 * no checks.
 */
package kd.imsc.imic.business.workbench.model;

import java.io.Serializable;
import java.util.List;

public class InitSchemeModel implements Serializable {

    private long schemeId;

    private String  schemeName;

    private String  schemeNum;

    /**
     * Stored exactly as given; no range is enforced on the progress value here.
     */
    private int initProgress;

    /**
     * The setter keeps the caller's list reference, so later changes to that list show through
     * this object.
     */
    private List<InitStepModel> initStepModels;

    public long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getSchemeNum() {
        return schemeNum;
    }

    public void setSchemeNum(String schemeNum) {
        this.schemeNum = schemeNum;
    }

    public int getInitProgress() {
        return initProgress;
    }

    public void setInitProgress(int initProgress) {
        this.initProgress = initProgress;
    }

    public List<InitStepModel> getInitStepModels() {
        return initStepModels;
    }

    public void setInitStepModels(List<InitStepModel> initStepModels) {
        this.initStepModels = initStepModels;
    }
}
