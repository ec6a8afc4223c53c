// Stand-in for the persistence layer's table join, which no package registry serves. It keeps the
// tables, the column pairs and the join type, and toString names them.
package com.adventnet.ds.query;

public class Join {

    private final String baseTable;

    private final String referencedTable;

    private final String[] baseTableColumns;

    private final String[] referencedTableColumns;

    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.joinType = joinType;
    }

    @Override
    public String toString() {
        StringBuilder pairs = new StringBuilder();
        for (int i = 0; i < baseTableColumns.length; i++) {
            pairs.append(i == 0 ? "" : ", ").append(baseTable).append('.').append(baseTableColumns[i])
                    .append('=').append(referencedTable).append('.').append(referencedTableColumns[i]);
        }
        return "Join " + baseTable + " -> " + referencedTable + " on " + pairs + " (type " + joinType + ")";
    }
}
