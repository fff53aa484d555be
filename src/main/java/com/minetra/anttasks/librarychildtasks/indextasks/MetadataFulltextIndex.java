package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 * Add a Metadata Fulltext Index.
 * This class contains information for adding the index.
 * 
 */
public class MetadataFulltextIndex extends MetadataValueIndex {

	/**
	 * Phrases, lowercase and stopwords are on by default. The value type inherited from
	 * MetadataValueIndex can still be set and is ORed into the options.
	 */
	private String analyzer;
	
	private boolean supportphrases = true;
	private boolean lowercase = true;
	private boolean stopwords = true;
		
	/**
	 * Get the analyzer that will be used when this index
	 * is being used.
	 * @return some string represting an analyzer
	 */
	public String getAnalyzer() {
		// A null, empty or whitespace-only analyzer becomes null; any other value is returned
		// untrimmed.
		return (analyzer == null || "".equals(analyzer.trim()))
			? null
			: analyzer;

	}
	
	/**
	 * Set the analyzer that will be used when this index
	 * is created.
	 * @param analyzer String
	 */
	public void setAnalyzer(String analyzer) {
		this.analyzer = analyzer;
	}
	
	@Override
	public void addIndexMinetraExecute(MinetraIndexListIf indexListIf) {
        // This override replaces the parent's addition, so the key is checked here.
        require(this.getKey(), "key");
        MinetraIndexIf index = indexListIf.addMetadataFullTextIndex(this.getName(), this.getKey(), 
        			this.getAnalyzer(), this.getOptions());
        logIndexAddition("Metadata Fulltext Index",index);
	}
	
	@Override
	public void addIndexToIndexAdder(MinetraIndexAdderIf indexAdderIf) {
        // The name and key are checked here, since this override replaces the parent's checks.
        require(this.getName(), "name");
        require(this.getKey(), "key");
        indexAdderIf.addMetadataFullTextIndex(this.getName(), this.getKey(), 
        		this.getAnalyzer(), this.getOptions());
    }
	
    /**
     * Get the options in the checkboxes.
     * @return int
     */
	public int getOptions() {
		// This starts from the MetadataValueIndex options (base flags plus value type) and adds
		// the full-text bits. With the defaults and the string type the result is 0x400000 |
		// 0x20000000 | 0x40000000 = 0x60400000.
		int superOptions = super.getOptions();
		
		if (this.isSupportphrases()) {
			superOptions |= 0x400000;
        }
		
        if (this.isLowercase()) {
            superOptions |= 0x20000000;
        }
        
        if (this.isStopwords()) {
            superOptions |= 0x40000000;
        }       
        return superOptions;
	}

	/**
	 * Are all words converted to lowercase?
	 *
	 * NOTE: by default this is turned on. If it is turned
	 * off, then queries will also have to contain the exact capitalization of the words
	 * they want to search.
	 *
	 * @return boolean
	 */
	public boolean isLowercase() {
		return this.lowercase;
	}

	/**
	 * Set this option to true if you want all words converted to be lowercase.
	 *
	 * NOTE: by default this is turned on. If it is turned
	 * off, then queries will also have to contain the exact capitalization of the words
	 * they want to search.
	 *
	 * @param lowercase boolean
	 */
	public void setLowercase(boolean lowercase) {
		this.lowercase = lowercase;
	}      
	
	/**
	 * If this property is true, then English stopwords are filtered.
	 *
	 * @return boolean
	 */
	public boolean isStopwords() {
		return this.stopwords;
	}       
	
	/**
	 * If this property is set to true, then English stopwords will be filtered.
	 *
	 * @param stopwords boolean
	 */
	public void setStopwords(boolean stopwords) {
		this.stopwords = stopwords;
	}
	
	/**
	 * Returns true if the index is to be built to support phrase
	 * searches.
	 *
	 * @return boolean
	 */
	public boolean isSupportphrases() {
		return this.supportphrases;
	}    
	
	/**
	 * Set this option to true if the index is to be built to support phrase
	 * searches.
	 *
	 * @param supportphrases boolean
	 */
	public void setSupportphrases(boolean supportphrases) {
		this.supportphrases = supportphrases;
	}
}
