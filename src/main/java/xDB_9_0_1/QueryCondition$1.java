/*
 * Declares an empty public class with no fields or methods.
 */
package xDB_9_0_1;

public class QueryCondition$1{
}
