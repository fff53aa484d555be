package com.minetra.adminclient.resources;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

/**
 * Loads the images of the admin client, which lie in this package beside this class. Each image
 * is loaded once and then shared.
 */
public final class MinetraResourceFactory {
	/**
	 * Icons loaded so far, by file name. An image that could not be found is kept as null so it
	 * is looked up only once.
	 */
	private static final Map<String, ImageIcon> ICONS = new HashMap<String, ImageIcon>();

	/**
	 * Only static methods are offered.
	 */
	private MinetraResourceFactory() {
	}

	/**
	 * Returns the icon of the image with the given file name, such as "Document.gif".
	 *
	 * @param name the file name of the image in this package
	 * @return the icon, or null if no image of that name exists
	 */
	public static synchronized ImageIcon getImageIcon(String name) {
		if (name == null) {
			return null;
		}
		if (ICONS.containsKey(name)) {
			return ICONS.get(name);
		}
		URL url = getResource(name);
		ImageIcon icon = (url == null)? null: new ImageIcon(url, name);
		ICONS.put(name, icon);
		return icon;
	}

	/**
	 * Returns the location of a resource file of this package.
	 *
	 * @param name the file name of the resource
	 * @return its location, or null if there is no such resource
	 */
	public static URL getResource(String name) {
		return MinetraResourceFactory.class.getResource(name);
	}
}
