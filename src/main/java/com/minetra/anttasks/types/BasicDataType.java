package com.minetra.anttasks.types;

import com.minetra.messages.MinetraAntResourceBundle;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.DataType;

/**
 * A basic data type for XML iDatabase related Ant tasks
 */
public class BasicDataType extends DataType {
	
	/**
	 * The bundle is looked up once per instance, so every getResource call on this object reads
	 * the same messages.
	 */
	private ResourceBundle resourceBundle;
	
    public BasicDataType() {
    	resourceBundle = MinetraAntResourceBundle.getBundle(MinetraAntResourceBundle.class.getName());
    }
    
    /**
	 * Retrieve a resource from the properties file.
	 * @param key resource key
	 */
	public String getResource(String key) {
	   	return resourceBundle.getString(key); 
	}
	
	/**
	 * Numeric keys become bundle keys through MinetraAntResourceBundle.asString; a key absent from
	 * the bundle makes getString throw MissingResourceException.
	 */
	public String getResource(int key) {
	   	return resourceBundle.getString(MinetraAntResourceBundle.asString(key)); 
	}

	/**
	 * Replacements fill the MessageFormat placeholders in order; for example require(null, "user")
	 * formats message 20000 with "user" as {0}.
	 */
	public String getResource(int key, Object[] replacements) {
	   	String resource = getResource(key);
	   	return MessageFormat.format(resource, replacements); 
	}
	
	/**
	 * @param option
	 * @param optionName
	 * @throws BuildException if option <code>null</code>
	 */
	public void require(Object option, String optionName) {
		// Only null fails the build; an empty string passes.
		if (option == null) {
			String[] logArray = { optionName };
			throw new BuildException(getResource(20000, logArray));
		}
	}
}
