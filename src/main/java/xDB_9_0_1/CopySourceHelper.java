/*
 * Declares no members; CopySource's three-argument constructor takes one and never reads it.
 */
package xDB_9_0_1;

public class CopySourceHelper
{
}
