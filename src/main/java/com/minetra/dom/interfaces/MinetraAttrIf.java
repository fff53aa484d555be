package com.minetra.dom.interfaces;

import org.apache.xerces.xs.AttributePSVI;
import org.w3c.dom.Attr;

/**
 * Attribute node that also carries schema validation info through AttributePSVI, next to the DOM
 * attribute API.
 */
public interface MinetraAttrIf extends Attr, MinetraNodeIf, AttributePSVI
{
	public MinetraElementIf getOwnerElement();

	/**
	 * Raw attribute value accessors
	 * 
	 * A variant of Attr's usual getValue()/setValue() methods that doesn't apply
	 * alterations to the attribute's value (such as applying default values or normalization).
	 * Entity references are not expanded.
	 */
	public String getRawValue();
	public void setRawValue(String value);
}
