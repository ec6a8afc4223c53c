// Stand-in for the persistence layer's query criteria, which no package registry serves. A criteria
// is one condition on a column, or two criteria joined with AND or OR; toString gives it as text.
package com.adventnet.ds.query;

public class Criteria {

    private static final String[] OPERATORS = {"=", "!=", ">", "<"};

    private final String text;

    public Criteria(Column column, Object value, int comparator) {
        String valueText = value instanceof String ? "'" + value + "'" : String.valueOf(value);
        this.text = column + " " + OPERATORS[comparator] + " " + valueText;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.text = "(" + left + ") " + operator + " (" + right + ")";
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    @Override
    public String toString() {
        return text;
    }
}
