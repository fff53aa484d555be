/*
 * Adds a metadata value index on a required key, with options that join the base flags to the
 * value-type code; the direct path logs the result, while the batch path also requires a name.
 */
package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * 
 * This class contains the information needed to add a metadata value
 * index on the given metadata key.
 */
public class MetadataValueIndex extends AddIndexTask {
	
	private String key;
	
	/**
	 * Code from determineType; zero until set, which is the string type.
	 */
	private int valueType;
	
	public String getKey() {
		return key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public int getValueType() {
		return valueType;
	}
	
	/**
	 * An unknown type name makes determineType throw a BuildException.
	 */
	public void setValueType(String valueType) {
		this.valueType = determineType(valueType);
	}
	
    /**
     * Determines the options of the index.
     *
     * @return int
     */
    @Override
	public int getOptions() {

    	int superOptions = super.getOptions();
    	// Example: unique with type int gives 4 | 256 = 260.
    	return superOptions | getValueType();
    }
	
	@Override
	public void addIndexMinetraExecute(MinetraIndexListIf indexListIf) {
		require(getKey(), "key");
		MinetraIndexIf index = indexListIf.addMetadataValueIndex(this.getName(), this.getKey(), this.getOptions());
		logIndexAddition("Metadata value index", index);
	}

	@Override
	public void addIndexToIndexAdder(MinetraIndexAdderIf indexAdderIf) {
		require(getKey(), "key");
		require(this.getName(), "name");
		indexAdderIf.addMetadataValueIndex(this.getName(), this.getKey(), this.getOptions());    
	}

}
