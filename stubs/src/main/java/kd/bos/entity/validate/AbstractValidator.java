// Stand-in for the kd.bos platform: base class of operation validators.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ValidateContext validateContext;
    private String operateKey;
    private ExtendedDataEntity[] dataEntities;
    private final Map<ExtendedDataEntity, List<String>> errorMessages = new LinkedHashMap<>();

    public abstract void validate();

    public void initialize(String operateKey, String operateName, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.validateContext = new ValidateContext(operateName);
        this.dataEntities = dataEntities;
    }

    public Map<ExtendedDataEntity, List<String>> getErrorMessages() {
        return errorMessages;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errorMessages.computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }
}
