// Stand-in for the platform: the base of a validator, which the host hands the records (or, with
// an entity key, their entry rows) and whose error messages it collects.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private final List<Map.Entry<ExtendedDataEntity, String>> errors = new ArrayList<>();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public abstract void validate();

    public String getEntityKey() {
        return null;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<Map.Entry<ExtendedDataEntity, String>> getErrors() {
        return errors;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(Map.entry(dataEntity, message));
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        // Stored like an ordinary error here, while the platform records it at fatal level.
        addErrorMessage(dataEntity, message);
    }
}
