/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalnelia.tran.task.repeat;

public class RepeatUti {
}
