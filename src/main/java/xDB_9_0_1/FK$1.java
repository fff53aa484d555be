/*
 * Declares an empty public class with no members.
 */
package xDB_9_0_1;

public class FK$1 {}
