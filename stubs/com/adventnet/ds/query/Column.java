// Stand-in for the persistence layer's query column, which no package registry serves. It keeps
// only what this project calls.
package com.adventnet.ds.query;

public class Column {

    private final String tableName;

    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    @Override
    public String toString() {
        return tableName + "." + columnName;
    }
}
