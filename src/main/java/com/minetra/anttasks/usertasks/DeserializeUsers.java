/*
 * Reads user data from the file named by the file attribute and hands the stream to the database
 * from getDatabase to load.
 */
package com.minetra.anttasks.usertasks;

import com.minetra.anttasks.MinetraTask;
import com.minetra.anttasks.types.Database;
import com.minetra.core.interfaces.MinetraDatabaseIf;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;

/**
 * Deserialize user data
 */
public class DeserializeUsers extends MinetraTask {
	
    private String file;
	
    /**
     * Called from ant-task
     */
	public String getFile() {
		return file;
	}
    /**
     * Called from ant-task
     */
	public void setFile(String file) {
		this.file = file;
	}

	public void minetraExecute(Database database) {
		// Try-with-resources closes the stream once loading ends; any IOException, including a
		// missing file, becomes a BuildException with the same message.
		try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
	        MinetraDatabaseIf db = getDatabase();
	        db.deserializeUsers(input);
		} catch(IOException ioe) {
			throw new BuildException(ioe.getMessage(), ioe);
		}
	}
}
