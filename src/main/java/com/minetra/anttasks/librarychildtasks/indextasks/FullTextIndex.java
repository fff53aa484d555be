package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

/**
 *
 * This class contains the information needed to add a full text index
 */
public class FullTextIndex extends ValueIndex {
	/**
	 * Phrases, lowercase, stopwords and scoring are on by default; all text, prefix wildcard and
	 * attributes are off. With nothing set, getOptions gives 0x400000 | 0x2000000 | 0x20000000 |
	 * 0x40000000 = 0x62400000.
	 */
	private String analyzer;
	private boolean alltext;
	// By default enable phrases
	private boolean supportphrases = true;
	private boolean supportprefixwildcard;    
	// By default enable lowercase and stopwords 
	private boolean lowercase = true;
	private boolean stopwords = true;
    private boolean supportscoring = true;  
    private boolean includeattributes;    

	public FullTextIndex() {    	
	}

	public String getAnalyzer() {
		// A null or empty analyzer is passed on as null. A whitespace-only value is not trimmed
		// here and is returned as is.
		if (this.analyzer == null || analyzer.equalsIgnoreCase("")) {
			return null;
		}
		return this.analyzer;
	}

    /**
     * The value type is ignored for fulltext indexes.
     */
    @Override
	public void setValueType(String valueType) {     
	}

	/**
	 * Set the value of the analyzer that will be used
	 * when this fulltext index is being used.
	 *
	 * @param analyzer String
	 */
	public void setAnalyzer(String analyzer) {
		this.analyzer = analyzer;
	}

	/**
	 * Should the index be built to get all text?
	 *
	 * @return boolean
	 */
	public boolean isAlltext() {
		return this.alltext;
	}

	/**
	 * Set this option to true if you want the index to be built to get all text.
	 *
	 * @param alltext boolean
	 */
	public void setAlltext(boolean alltext) {
		this.alltext = alltext;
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

	/**
	 * Returns true if the index is to be built to support
	 * search terms prefixed with a wildcard.
	 *
	 * @return boolean
	 */
	public boolean isSupportprefixwildcard() {
		return this.supportprefixwildcard;
	}

    /**
     * 
     * @param includeattributes
     */
    public void setIncludeattributes(boolean includeattributes) {
        this.includeattributes = includeattributes;
    }
    
    /**
     * 
     * @return true/false
     */
    public boolean getIncludeattributes() {
        return this.includeattributes;
    }

	/**
	 * Set this option to true if the index should be built to support
	 * search terms prefixed with a wildcard.
	 *
	 * @param supportprefixwildcard boolean
	 */
	public void setSupportprefixwildcard(boolean supportprefixwildcard) {
		this.supportprefixwildcard = supportprefixwildcard;
	}

	/**
	 * Are all words that are to be included in the index converted to lowercase?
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
	 * Set this option to true if you want the index to convert all words to lowercase.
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
    
    public void setSupportscoring(boolean supScore) {
    	this.supportscoring = supScore;
    }
    
    /**
     * isSupportscoring
     * @return boolean
     */
    public boolean isSupportscoring() {
    	return this.supportscoring;
    }

    /**
     * addIndexMinetraExecute
     *
     * @param indexListIf MinetraIndexListIf
     */
    @Override
	public void addIndexMinetraExecute(MinetraIndexListIf indexListIf) {        
		// The element and attribute URIs and names come from ValueIndex; unset ones are passed as
		// null.
		MinetraIndexIf index = indexListIf.addFullTextIndex(this.getName(), this.getElementURI(), this.getElementName(), this.getAttributeURI(), this.getAttributeName(), this.getAnalyzer(), this.getOptions());
        logIndexAddition("fulltext index", index);
    }   

    /**
     * addIndexToIndexAdder
     *
     * @param indexAdderIf MinetraIndexAdderIf
     */
    @Override
	public void addIndexToIndexAdder(MinetraIndexAdderIf indexAdderIf) {
        // The name is checked before the definition is registered with the adder.
        require(this.getName(), "name");
    	indexAdderIf.addFullTextIndex(this.getName(), this.getElementURI(), this.getElementName(), this.getAttributeURI(), this.getAttributeName(), this.getAnalyzer(), this.getOptions());                    
    }
    
    /**
     * Get the options from all checkboxes.
     *	 
     *
     * @return int
     */
    @Override
	public int getOptions() {
        // This starts from the ValueIndex options (the base flags plus a value type that stays 0
        // here) and ORs in the full-text bits. They are the bits getOptionsString labels; 0x400000
        // is 4194304, FTI_SUPPORT_PHRASES.
        int superOptions = super.getOptions();

        
        if (this.isAlltext()) {
            superOptions = superOptions | 0x100000;
        }
        if (this.isSupportphrases()) {
            superOptions = superOptions | 0x400000;
        }
        if (this.isSupportprefixwildcard()) {
            superOptions = superOptions | 0x1000000;
        }
        if (this.isLowercase()) {
            superOptions = superOptions | 0x20000000;
        }
        if (this.isStopwords()) {
            superOptions = superOptions | 0x40000000;
        }        
        if(this.isSupportscoring()) {
			superOptions |= 0x2000000;
        }
        if (this.getIncludeattributes()){
            superOptions |= 0x200000;
        }
        return superOptions;
    }
}
