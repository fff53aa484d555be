/*
 * Declares an empty public class with no members of its own.
 */
package xDB_9_0_1;

public class DtdCache$1
{
}
