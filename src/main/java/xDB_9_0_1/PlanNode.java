/*
 * Marker type: declares no members beyond those of IndexValueSource.
 */
package xDB_9_0_1;

public interface PlanNode extends IndexValueSource {
}
