/*
 * Declares a stored schema document with public, system and schema identifiers, which can be
 * serialized to a string or rendered as DTD text.
 */
package com.minetra.dom.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;

public interface MinetraSchemaDocIf extends MinetraObjectIf
{
	public String getPublicId();

	public String getSystemId();

	public void setPublicId(String value);

	public void setSystemId(String value);

	public void setSchemaId(String schemaId);

	public String getSchemaId();
	
	/**
	 * Tells whether this document holds an XML Schema.
	 */
	public boolean representsXMLSchema();

	public String serializeToString();
	
	public String toDtdString();
}
