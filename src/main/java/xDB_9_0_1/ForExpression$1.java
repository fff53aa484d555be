/*
 * An empty class with no fields or methods.
 */
package xDB_9_0_1;

public class ForExpression$1
{
}
