/*
 * Declares a library child that holds binary contents, which are written from or read back as
 * streams and report their size.
 */
package com.minetra.dom.interfaces;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface MinetraBlobNodeIf extends MinetraLibraryChildIf
{
	public void setContents(InputStream in) throws IOException;
	/**
	 * Unlike the overload above, this returns a stream that the caller writes the new contents
	 * into.
	 */
	public OutputStream setContents();
	public InputStream getContents();
	public long getSize();
	public void writeTo(OutputStream out) throws IOException;

}
