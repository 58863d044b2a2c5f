package win.dailypickle.report.model;

import java.util.List;

/** A step's data table, row by row; the first row is the header. */
public record DataTable(List<List<String>> rows) {

    public DataTable {
        rows = rows.stream().<List<String>>map(List::copyOf).toList();
    }
}
