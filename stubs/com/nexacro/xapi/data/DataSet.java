// Stand-in for the Nexacro X-API, written for X-PUSH (not the vendor library).
package com.nexacro.xapi.data;

import com.nexacro.xapi.data.datatype.PlatformDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A named table: ordered columns, rows that each carry a row type
 * (normal / inserted / updated), and a separate list of removed rows.
 * Removed rows are not counted by getRowCount(). Cells are kept as text;
 * a missing cell is null.
 */
public class DataSet {
    public static final int ROW_TYPE_NORMAL = 0;
    public static final int ROW_TYPE_INSERTED = 1;
    public static final int ROW_TYPE_UPDATED = 2;

    String name;
    final List<String> columnNames = new ArrayList<String>();
    final List<PlatformDataType> columnTypes = new ArrayList<PlatformDataType>();
    final List<String[]> rows = new ArrayList<String[]>();
    final List<Integer> rowTypes = new ArrayList<Integer>();
    final List<String[]> removedRows = new ArrayList<String[]>();

    public void setName(String name) {
        this.name = name;
    }

    /** Adds a column at the end; rows that already exist get an empty (null) cell. */
    public void addColumn(String name, PlatformDataType type) {
        columnNames.add(name);
        columnTypes.add(type);
        widen(rows);
        widen(removedRows);
    }

    private void widen(List<String[]> list) {
        for (int i = 0; i < list.size(); i++) {
            list.set(i, Arrays.copyOf(list.get(i), columnNames.size()));
        }
    }

    /** Appends an empty normal row and returns its 0-based index. */
    public int newRow() {
        return addRow(ROW_TYPE_NORMAL);
    }

    int addRow(int rowType) {
        rows.add(new String[columnNames.size()]);
        rowTypes.add(rowType);
        return rows.size() - 1;
    }

    /** Sets a cell by column name; non-String values are stored as String.valueOf(value). */
    public void set(int row, String column, Object value) {
        int col = columnNames.indexOf(column);
        if (col < 0) {
            throw new IllegalArgumentException("DataSet " + name + " has no column " + column);
        }
        set(row, col, value);
    }

    /** Sets a cell by 0-based column index; non-String values are stored as String.valueOf(value). */
    public void set(int row, int column, Object value) {
        rows.get(row)[column] = value == null ? null : String.valueOf(value);
    }

    public int getRowCount() {
        return rows.size();
    }

    /** ROW_TYPE_NORMAL (0), ROW_TYPE_INSERTED (1) or ROW_TYPE_UPDATED (2). */
    public int getRowType(int row) {
        return rowTypes.get(row);
    }

    /** The cell, or null if it is empty or the column does not exist. */
    public String getString(int row, int column) {
        return cell(rows.get(row), column);
    }

    /** The cell, or null if it is empty or the column does not exist. */
    public String getString(int row, String column) {
        return cell(rows.get(row), columnNames.indexOf(column));
    }

    public int getRemovedRowCount() {
        return removedRows.size();
    }

    /** A cell of a removed row, or null if it is empty or the column does not exist. */
    public String getRemovedStringData(int row, int column) {
        return cell(removedRows.get(row), column);
    }

    private static String cell(String[] values, int column) {
        return column >= 0 && column < values.length ? values[column] : null;
    }
}
