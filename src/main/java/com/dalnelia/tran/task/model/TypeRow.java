/*
 * Row-count constants 1, 2 and 3, plus getType, which reports one of them.
 */
package com.dalnelia.tran.task.model;

public interface TypeRow {
    public static final int ONE_ROW  = 1;
    public static final int TWO_ROW  = ONE_ROW + 1;
    public static final int THREE_ROW  = TWO_ROW + 1;

    public int getType();
}
