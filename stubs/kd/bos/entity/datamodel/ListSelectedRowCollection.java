// Stand-in for the host platform: the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }
}
