/*
 * Writes the database's user data to the file named by the file attribute, creating or overwriting
 * that file.
 */
package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.tools.ant.BuildException;

/**
 * Serialize user data
 */
public class SerializeUsers extends MinetraTask {
	
	private String file;

	/**
	 * Called from ant-task
	 * @param file file to write the serialized users to
	 */
	public void setFile(String file) {
		this.file = file;
	}
	
	public void minetraExecute(Database database) {
		require(file, "file");
		MinetraDatabaseIf db = getDatabase();
		// Try-with-resources flushes and closes the buffered stream after serializing; an
		// IOException, such as an unwritable path, is rethrown as a BuildException.
		try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			db.serializeUsers(out);
		} catch (IOException ioe) {
			throw new BuildException(ioe.getMessage(), ioe);
		}
	}
}
