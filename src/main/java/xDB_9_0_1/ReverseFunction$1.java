/*
 * An empty class; ReverseFunction's StackElt takes it as an extra constructor parameter and
 * ignores it.
 */
package xDB_9_0_1;

public class ReverseFunction$1
{
}
