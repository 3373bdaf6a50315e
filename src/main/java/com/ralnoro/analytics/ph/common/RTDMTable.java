package com.ralnoro.analytics.ph.common;

import com.ralnoro.analytics.ph.RTDMException;
import com.ralnoro.analytics.ph.common.jaxb.DataTypes;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * A table of typed columns and rows of values. The Java value of each column type is Long (INT),
 * Double (FLOAT), String (STRING), Boolean (BOOLEAN) or Calendar (DATETIME); null is no value.
 */
public class RTDMTable implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Column> _columns = new ArrayList<Column>();
    private final List<Row> _rows = new ArrayList<Row>();

    /**
     * A column: its name, type and place in the table.
     */
    public static class Column implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String _name;
        private final DataTypes _type;
        private final int _ordinal;

        private Column(String name, DataTypes type, int ordinal) {
            _name = name;
            _type = type;
            _ordinal = ordinal;
        }

        /**
         * @return the column's name
         */
        public String getName() {
            return _name;
        }

        /**
         * @return the column's type
         */
        public DataTypes getType() {
            return _type;
        }

        /**
         * @return the column's place, 0 for the first
         */
        public int getOrdinal() {
            return _ordinal;
        }
    }

    /**
     * A row: one value for each column.
     */
    public class Row implements Serializable {

        private static final long serialVersionUID = 1L;

        private Object[] _data = new Object[_columns.size()];

        /**
         * Sets one value.
         *
         * @param index the column's place
         * @param value the value, or null
         * @param checkType true to refuse a value that is not of the column's Java type
         */
        public void columnDataSet(int index, Object value, boolean checkType) {
            if (checkType && value != null && !javaType(_columns.get(index).getType()).isInstance(value)) {
                throw new RTDMException("Column " + _columns.get(index).getName() + " of type "
                        + _columns.get(index).getType() + " cannot hold " + value.getClass().getSimpleName());
            }
            if (_data.length < _columns.size()) {
                _data = Arrays.copyOf(_data, _columns.size());
            }
            _data[index] = value;
        }

        /**
         * @return the row's values in column order
         */
        public List<Object> columnDataGet() {
            return Arrays.asList(Arrays.copyOf(_data, _columns.size()));
        }
    }

    /**
     * Walks the rows in order.
     */
    public class Cursor {

        private int _index = -1;

        /**
         * @return true where there is a first row, now current
         */
        public boolean first() {
            _index = 0;
            return _index < _rows.size();
        }

        /**
         * @return true where there is a next row, now current
         */
        public boolean next() {
            _index++;
            return _index < _rows.size();
        }

        /**
         * @return the current row
         */
        public Row current() {
            return _rows.get(_index);
        }
    }

    private static Class<?> javaType(DataTypes type) {
        switch (type) {
        case INT:
            return Long.class;
        case FLOAT:
            return Double.class;
        case BOOLEAN:
            return Boolean.class;
        case DATETIME:
            return Calendar.class;
        default:
            return String.class;
        }
    }

    /**
     * @return the columns in order
     */
    public List<Column> getColumns() {
        return Collections.unmodifiableList(_columns);
    }

    /**
     * @param name a column name, in any case
     * @return the column, or null where there is none of that name
     */
    public Column columnFind(String name) {
        for (Column column : _columns) {
            if (column.getName().equalsIgnoreCase(name)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Adds a column after the others; existing rows have no value in it.
     *
     * @return the new column
     */
    public Column columnAdd(String name, DataTypes type) {
        final Column column = new Column(name, type, _columns.size());
        _columns.add(column);
        return column;
    }

    /**
     * @param index a column's place, 0 for the first
     * @return the column
     */
    public Column columnGet(int index) {
        return _columns.get(index);
    }

    /**
     * Adds a row with no values.
     *
     * @return the new row
     */
    public Row rowAdd() {
        final Row row = new Row();
        _rows.add(row);
        return row;
    }

    /**
     * @return the number of rows
     */
    public int rowCount() {
        return _rows.size();
    }

    /**
     * @return a cursor before the first row
     */
    public Cursor cursor() {
        return new Cursor();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof RTDMTable)) {
            return false;
        }
        final RTDMTable table = (RTDMTable) other;
        if (table._columns.size() != _columns.size() || table._rows.size() != _rows.size()) {
            return false;
        }
        for (int i = 0; i < _columns.size(); i++) {
            if (!table._columns.get(i).getName().equals(_columns.get(i).getName())
                    || table._columns.get(i).getType() != _columns.get(i).getType()) {
                return false;
            }
        }
        for (int i = 0; i < _rows.size(); i++) {
            if (!table._rows.get(i).columnDataGet().equals(_rows.get(i).columnDataGet())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return _columns.size() * 31 + _rows.size();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        for (Column column : _columns) {
            sb.append(column.getOrdinal() == 0 ? "" : ", ").append(column.getName()).append(':').append(column.getType());
        }
        for (Row row : _rows) {
            sb.append("; ");
            final List<Object> data = row.columnDataGet();
            for (int i = 0; i < data.size(); i++) {
                final Object value = data.get(i);
                sb.append(i == 0 ? "" : ", ").append(value instanceof Calendar ? ((Calendar) value).toInstant() : value);
            }
        }
        return sb.append('}').toString();
    }
}
