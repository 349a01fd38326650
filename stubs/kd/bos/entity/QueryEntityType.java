// Stand-in for the host platform: the metadata of a query entity (metadata key "query": true).
package kd.bos.entity;

import java.util.Map;

public class QueryEntityType extends MainEntityType {
    public QueryEntityType(String name, String table, Map<String, Object> definition) {
        super(name, table, definition);
    }
}
