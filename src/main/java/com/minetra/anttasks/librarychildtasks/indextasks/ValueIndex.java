package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * This class contains the information needed to add a value index
 */
public class ValueIndex extends AddIndexTask {       
    /**
     * All four default to null and are passed to addValueIndex exactly as set.
     */
    private String elementURI;    
    private String elementName;    
	private String attributeURI;    
	private String attributeName;
    
	/**
	 * Get the uri of the element that is to be indexed.
	 * 
	 * @return String
	 */
	public String getElementURI() {
		return this.elementURI;
	}
	
	/**
     * Set the uri of the element that is to be indexed.
	 * @param elementURI String
	 */
	public void setElementURI(String elementURI) {
		this.elementURI = elementURI;
	}
    
	/**
	 * Get the name of the element that is to be indexed.
	 * @return String
	 */
	public String getElementName() {
		return this.elementName;
	}
	
	/**
	 * Set the name of the element that is to be indexed.
	 * @param elementName
	 */
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}    
	
	/**
     * Get the uri of the attribute that is to be indexed.
	 * @return String
	 */
	public String getAttributeURI() {
		return this.attributeURI;
	}
    
	/**
	 * Set the uri of the attribute that is to be indexed.
	 * @param attributeURI
	 */
	public void setAttributeURI(String attributeURI) {
		this.attributeURI = attributeURI;
	}    
	
	/**
	 * Get the name of the attribute that is to be indexed.
	 * @return String
	 */
	public String getAttributeName() {
		return this.attributeName;
	}
    
	/**
	 * Set the name of the attribute that is to be indexed.
	 * @param attributeName
	 */
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}          
    
    /**
     * 0 is the string type from determineType, so an unset value type indexes strings.
     */
    private int valueType = 0;

    /**
     * Get the value type
     * @return the type of the value in this index
     */
    public int getValueType() {
        return this.valueType;
    }
    
    /**
     * Set the type of the value in the index
     * @param valueType
     */
	public void setValueType(String valueType) {
        // An unknown or null type name fails the build as soon as the attribute is set, not when
        // the index is added.
        this.valueType = determineType(valueType);
    }

    /**
     * Determines the options of the index.
     *
     * @return int
     */
    @Override
	public int getOptions() {
        // The value type occupies bits 0xff00 and the base flags sit below 0x100, so OR combines
        // them without overlap. Concurrent with "double" gives 0x10 | 1024 = 1040.
        int superOptions = super.getOptions();
        int valueOptions = this.getValueType();
        return superOptions | valueOptions;
    }

    /**
     * addIndexMinetraExecute
     *
     * @param indexListIf MinetraIndexListIf
     */
    @Override
	public void addIndexMinetraExecute(MinetraIndexListIf indexListIf) {
        MinetraIndexIf index = indexListIf.addValueIndex(this.getName(), this.getElementURI(), this.getElementName(), this.getAttributeURI(), this.getAttributeName(), this.getOptions());
        logIndexAddition("value index", index);
    }

    @Override
	public void addIndexToIndexAdder(MinetraIndexAdderIf indexAdderIf) {
        // Checked before registering, so a definition without a name never reaches the adder.
        require(this.getName(), "name");
        indexAdderIf.addValueIndex(this.getName(), this.getElementURI(), this.getElementName(), this.getAttributeURI(), this.getAttributeName(), this.getOptions());
    }
}
