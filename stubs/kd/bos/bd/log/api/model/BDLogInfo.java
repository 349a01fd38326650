// Stand-in for the host platform: a batch of base-data log rows of one kind (column name without its "f" -> value).
package kd.bos.bd.log.api.model;

import java.util.List;
import java.util.Map;

public class BDLogInfo {
    private final String type;
    private final List<Map<String, Object>> rows;

    /** async: the host may write the batch later; here it is written at once. */
    public BDLogInfo(String type, List<Map<String, Object>> rows, boolean async) {
        this.type = type;
        this.rows = rows;
    }

    public String getType() {
        return type;
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
