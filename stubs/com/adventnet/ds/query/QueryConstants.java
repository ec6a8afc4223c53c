// Stand-in for the persistence layer's query constants, which no package registry serves. It keeps
// only the comparators this project uses.
package com.adventnet.ds.query;

public interface QueryConstants {

    int EQUAL = 0;

    int NOT_EQUAL = 1;

    int GREATER_THAN = 2;

    int LESS_THAN = 3;
}
