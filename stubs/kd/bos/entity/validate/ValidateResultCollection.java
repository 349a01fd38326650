// Stand-in for the host platform: the validation results of an operation, by validator key.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ValidateResultCollection {
    private final Map<String, List<ValidateResult>> results = new LinkedHashMap<>();

    public void addValidateError(String key, ValidateResult result) {
        results.computeIfAbsent(key, k -> new ArrayList<>()).add(result);
    }

    /** The validation results added under the key (e.g. "permission"); empty when none. */
    public List<ValidateResult> getValidateErrors(String key) {
        return results.getOrDefault(key, List.of());
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        List<ValidationErrorInfo> all = new ArrayList<>();
        results.values().forEach(list -> list.forEach(r -> all.addAll(r.getAllErrorInfo())));
        return all;
    }
}
