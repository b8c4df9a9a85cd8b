// Stand-in for the host platform's DataSet: the rows of a query, read whole.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            this.rows.add(new Row(row));
        }
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public List<Map<String, Object>> rows() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Row row : rows) {
            list.add(row.values());
        }
        return list;
    }

    public void close() {
        rows.clear();
    }
}
