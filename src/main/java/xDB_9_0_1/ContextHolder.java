/*
 * A result cursor that also hands out a SizedText through getCursor.
 */
package xDB_9_0_1;

public interface ContextHolder extends ResultCursor
{
    SizedText getCursor();
}
