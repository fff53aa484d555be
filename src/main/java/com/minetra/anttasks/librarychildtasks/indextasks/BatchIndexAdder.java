package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.anttasks.librarychildtasks.LibraryChildTask;
import com.minetra.dom.interfaces.MinetraLibraryChildIf;
import com.minetra.index.interfaces.MinetraIndexAdderIf;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.BuildException;

/**
 * 
 * This task collects index definitions and adds them together
 * through an index adder.
 */
public class BatchIndexAdder extends LibraryChildTask {
    
	/**
	 * Ant fills this through the addConfigured methods in the order the nested elements appear,
	 * and the adder receives them in that order.
	 */
	public List<AddIndexTask> tasks = new ArrayList<AddIndexTask>();
		
	public void addConfiguredPathValueIndex(PathValueIndex pvi) {
		tasks.add(pvi);
	}
	
	/**
	 * Add an element name index to the batchindexadder
	 * 
	 * @param elementIndex ElementIndex
	 */
	public void addConfiguredElementIndex(ElementIndex elementIndex) {
		tasks.add(elementIndex);
	}
	
	/**
	 * Add an fulltext  index to the batchindexadder
	 * 
	 * @param fullTextIndex FullTextIndex
	 */
	public void addConfiguredFullTextIndex(FullTextIndex fullTextIndex) {
		tasks.add(fullTextIndex);
	}

	/**
	 * Add an idattributeindex  to the batchindexadder
	 * 
	 * @param idAttributeIndex IdAttributeIndex
	 */
	public void addConfiguredIdAttributeIndex(IdAttributeIndex idAttributeIndex) {
		tasks.add(idAttributeIndex);
	}
	
	/**
	 * Add an libraryidindex to the batchindexadder
	 * 
	 * @param libraryIdIndex LibraryIdIndex
	 */
	public void addConfiguredLibraryIdIndex(LibraryIdIndex libraryIdIndex) {
		tasks.add(libraryIdIndex);
	}

	/**
	 * Add an metadatafulltextindex to the batchindexadder
	 * 
	 * @param metadataFulltextIndex MetadataFulltextIndex
	 */
	public void addConfiguredMetadataFulltextIndex(MetadataFulltextIndex metadataFulltextIndex) {
		tasks.add(metadataFulltextIndex);
	}

	/**
	 * Add an metadatavalueindex to the batchindexadder
	 * 
	 * @param metadataValueIndex MetadataValueIndex
	 */
	public void addConfiguredMetadataValueIndex(MetadataValueIndex metadataValueIndex) {
		tasks.add(metadataValueIndex);
	}
	
	/**
	 * Add an valueindex to the batchindexadder
	 * 
	 * @param valueIndex ValueIndex
	 */
	public void addConfiguredValueIndex(ValueIndex valueIndex) {
		tasks.add(valueIndex);
	}
	
    @Override
	public void libraryChildExecute(MinetraLibraryChildIf libraryChildIf) {		
        // Each definition is registered with the adder first, and doAddIndexes then creates them
        // all together for this library or document. A definition without a name fails in
        // addIndexToIndexAdder before doAddIndexes runs. Unlike AddIndexTask.indexMinetraExecute, no
        // check for an existing index of the same name is made.
        MinetraIndexAdderIf indexAdderIf = libraryChildIf.getIndexAdder();     
        try {
        	for(int i = 0; i < tasks.size(); i++){
    			AddIndexTask index = tasks.get(i);
    			index.addIndexToIndexAdder(indexAdderIf);
    		}
            indexAdderIf.doAddIndexes(); 
        } catch(UnsupportedOperationException e) {
            throw new BuildException(e);
        }        
    }
}
