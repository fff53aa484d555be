package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.StringTokenizer;

/**
 *
 * This class contains the information needed to add an Element index
 */
public class ElementIndex extends AddIndexTask {            
	private String elements;
	
	/**
	 * Get the elements for which the index will be used.
	 * @return the elements for which the index will be used, or null if
	 * the index will be used for all elements
	 */
	public String getElements() {
		return this.elements;
	}	
	
	/**
	 * Set the elements for which the index is used.
	 * @param elements the elements for which the index will be used. A comma seperated
	 * list is used, such as: chapter, para
	 */
	public void setElements(String elements) {
		this.elements = elements;
	}		
	
    /**
     * addIndexMinetraExecute
     *
     * @param indexListIf MinetraIndexListIf
     */
    @Override
	public void addIndexMinetraExecute(MinetraIndexListIf indexListIf) {
        this.executeElementIndex(indexListIf);
    }

    /**
	 * @param indexListIf
     */
    private void executeElementIndex(MinetraIndexListIf indexListIf) {
      	require(this.getName(), "name");	
      	
      	// Without an elements attribute the index covers all element names; otherwise only the
      	// listed names are indexed.
      	if (getElements() == null) {
      		MinetraIndexIf index = indexListIf.addElementNameIndex(getName(), getOptions());
      		logIndexAddition("element name index", index);
      	} else {
      		// The list is split on commas and each token is trimmed, so "chapter, para" gives
      		// {"chapter", "para"}. StringTokenizer skips empty tokens between consecutive commas.
      		StringTokenizer stringTokenizer = new StringTokenizer(getElements(), ",");
      		String[] elements = new String[stringTokenizer.countTokens()];
      		for(int i = 0; stringTokenizer.hasMoreTokens(); i++) {
      			elements[i] = stringTokenizer.nextToken().trim();
      		}
      		MinetraIndexIf index = indexListIf.addElementNameIndex(getName(), elements, getOptions());
      		logIndexAddition("selected element name index (" + getElements()+")", index);      		
      	}
	}

	/**
     * addIndexToIndexAdder
     *
     * @param indexAdderIf MinetraIndexAdderIf
     */
    @Override
	public void addIndexToIndexAdder(MinetraIndexAdderIf indexAdderIf) {
    	// The adder is passed as an index list, so the batch and direct paths share the same name
    	// check and addition log.
    	executeElementIndex(indexAdderIf);
    }

}
