package com.minetra.adminclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The saved settings of the admin client. They are read from a properties file in the user's
 * home directory the first time one is asked for, and the file is written again on every change,
 * so a setting holds for the next start as well. The system property
 * "com.minetra.adminclient.properties" names another file.
 */
public final class AdminProperties {
	/**
	 * Key of the maximum number of children of a library that the tree shows at once.
	 */
	public static final String LC_SHOWN = "com.minetra.adminclient.lcShown";

	/**
	 * System property that names the settings file instead of the default one.
	 */
	public static final String FILE_PROPERTY = "com.minetra.adminclient.properties";

	/**
	 * Name of the settings file in the user's home directory.
	 */
	private static final String DEFAULT_FILE_NAME = ".minetra-adminclient.properties";

	/**
	 * The settings before anything is saved.
	 */
	private static final Properties DEFAULTS = new Properties();
	static {
		DEFAULTS.setProperty(LC_SHOWN, "100");
	}

	/**
	 * Null until the file is first read.
	 */
	private static Properties properties;

	/**
	 * Only static methods are offered.
	 */
	private AdminProperties() {
	}

	/**
	 * The file the settings are read from and saved to.
	 *
	 * @return the settings file
	 */
	public static File getFile() {
		String name = System.getProperty(FILE_PROPERTY);
		if (name == null) {
			name = System.getProperty("user.home") + File.separator + DEFAULT_FILE_NAME;
		}
		return new File(name);
	}

	private static synchronized Properties getProperties() {
		if (properties == null) {
			properties = new Properties(DEFAULTS);
			File file = getFile();
			if (file.isFile()) {
				try {
					InputStream in = new FileInputStream(file);
					try {
						properties.load(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// An unreadable file leaves the defaults in force.
					System.err.println("Cannot read the admin client settings from " + file + ": " + e);
				}
			}
		}
		return properties;
	}

	/**
	 * Reads the settings file again at the next request, dropping the settings held in memory.
	 */
	public static synchronized void reload() {
		properties = null;
	}

	/**
	 * Returns a setting.
	 *
	 * @param key the name of the setting
	 * @return its value, or null if it is neither set nor has a default
	 */
	public static String getProperty(String key) {
		return getProperties().getProperty(key);
	}

	/**
	 * Returns a setting that holds a number. A value that is not a number counts as its default.
	 *
	 * @param key the name of the setting
	 * @return its value as a number
	 */
	public static int getIntProperty(String key) {
		String value = getProperty(key);
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return Integer.parseInt(DEFAULTS.getProperty(key));
		}
	}

	/**
	 * Changes a setting and saves all settings.
	 *
	 * @param key the name of the setting
	 * @param value the new value
	 */
	public static synchronized void setProperty(String key, String value) {
		getProperties().setProperty(key, value);
		save();
	}

	/**
	 * Changes a setting that holds a number and saves all settings.
	 *
	 * @param key the name of the setting
	 * @param value the new value
	 */
	public static void setProperty(String key, int value) {
		setProperty(key, String.valueOf(value));
	}

	/**
	 * Writes the settings to the settings file.
	 */
	private static void save() {
		File file = getFile();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				properties.store(out, "Admin client settings");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// The changed setting still holds for this run.
			System.err.println("Cannot save the admin client settings to " + file + ": " + e);
		}
	}
}
