// Stand-in for the host platform: a read-once result set of rows (the ORM's and DB's query results).
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    String[] getFieldNames();

    JoinDataSet join(DataSet other);

    default boolean isEmpty() {
        return !hasNext();
    }

    @Override
    default Iterator<Row> iterator() {
        return this;
    }

    @Override
    void close();
}
