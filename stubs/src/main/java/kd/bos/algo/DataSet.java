// Stand-in for the platform: the rows of a query, held in memory.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Does nothing here, while the platform's data set frees its resources on close.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
    }
}
