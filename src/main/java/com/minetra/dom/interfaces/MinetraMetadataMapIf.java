package com.minetra.dom.interfaces;

import java.util.Map;

/**
 * String map that iterates as MinetraMetadataEntryIf, exposing owner and versionability.
 */
public interface MinetraMetadataMapIf extends Map<String, String>, Iterable<MinetraMetadataEntryIf>
{
	public MinetraLibraryChildIf getOwnerLibraryChild();
	public boolean isVersionable();
	public boolean isVersionableKey(String key);

	public MinetraMetadataEntryIf getEntry(String key);

	public void putAllVersionable(MinetraMetadataMapIf map);
}
