/*
 * A single metadata key and value pair that reports its owning library child and whether it is
 * versionable.
 */
package com.minetra.dom.interfaces;

import java.util.Map;

public interface MinetraMetadataEntryIf extends Map.Entry<String, String>
{
	public MinetraLibraryChildIf getOwnerLibraryChild();

	public boolean isVersionable();
}
