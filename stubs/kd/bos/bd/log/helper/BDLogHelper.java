// Stand-in for the host platform: writes base-data log rows into the table of their kind (schema/ops.sql).
package kd.bos.bd.log.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class BDLogHelper {
    public static void addBDLog(BDLogInfo info) {
        String table = EnumBDLogType.of(info.getType()).getTable();
        for (Map<String, Object> row : info.getRows()) {
            List<String> cols = new ArrayList<>(List.of("fid"));
            List<Object> values = new ArrayList<>(List.of(DB.genLongId(table)));
            row.forEach((k, v) -> {
                cols.add("f" + k);
                values.add(v);
            });
            DB.execute(DBRoute.base, "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES ("
                    + String.join(", ", Collections.nCopies(cols.size(), "?")) + ")", values.toArray());
        }
    }
}
