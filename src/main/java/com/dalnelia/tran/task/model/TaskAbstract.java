/*
 * Empty base class that Task extends; it adds no fields or methods.
 */
package com.dalnelia.tran.task.model;

public class TaskAbstract {
}
