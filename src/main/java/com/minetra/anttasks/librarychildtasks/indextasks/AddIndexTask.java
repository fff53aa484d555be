package com.minetra.anttasks.librarychildtasks.indextasks;

import com.minetra.index.interfaces.MinetraIndexAdderIf;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.index.interfaces.MinetraIndexListIf;

import java.util.ArrayList;

import org.apache.tools.ant.BuildException;

/**
 *
 * This class is the generic class for tasks that add indexes.
 */
public abstract class AddIndexTask extends IndexTask {
    /**
     * All three flags default to false, so getOptions returns 0 unless a setter was called.
     */
    private boolean concurrent;
    private boolean unique;
    private boolean compressed;
    
    /**
     * The value is ignored; this setter only lets Ant accept a keysorted attribute on the element.
     */
    @Deprecated
    public void setKeysorted(boolean keysorted) {            
    }

    public boolean isConcurrent() {
        return this.concurrent;
    }

    /**
     * Set the concurrent option
     *
     * @param concurrent boolean
     */
    public void setConcurrent(boolean concurrent) {
        this.concurrent = concurrent;
    }

    /**
     * Is the index to be compressed?
     *
     * @return boolean
     */
    public boolean isCompressed() {
        return this.compressed;
    }

    /**
     * set the compressed option
     *
     * @param compressed boolean
     */
    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    /**
     * Should the index have unique keys?
     *
     * @return boolean
     */
    public boolean isUnique() {
        return this.unique;
    }

    /**
     * Determines if the index should have unique keys.
     *
     * @param unique boolean
     */
    public void setUnique(boolean unique) {
        this.unique = unique;
    }

    /**
     * indexMinetraExecute
     *
     * @param indexListIf MinetraIndexListIf
     */
    public void indexMinetraExecute(MinetraIndexListIf indexListIf) {
        // An index whose name already exists is left untouched and only logged, so running the
        // build again does not add or replace it.
        if (indexListIf.getIndex(this.getName()) == null) {
            addIndexMinetraExecute(indexListIf);
        } else {
            log(20007, new String[]{getResource("INDEX"), this.getName()});
        }
    }

    /**
     * Determine the index type based on the name of the type
     *
     * @param typeName String
     * @return int
     */
    public int determineType(String typeName) {        
        // Each value type lives in bits 0xff00 of the options word, the same bits getOptionsString
        // reads back. "string" maps to 0, so no value bits means string. Names are matched
        // case-sensitively, and a null or unknown name fails the build.
        if ("double".equals(typeName)) {
            return 1024;            
        } else if ("float".equals(typeName)) {
        	return 768;    		
        } else if ("int".equals(typeName)) { 
            return 256;            
        } else if ("date".equals(typeName)) {
        	return 1536;            
        } else if ("date_time".equals(typeName)) {
            return 1280;            
        } else if ("time".equals(typeName)) {
            return 1792;    		
        } else if ("long".equals(typeName)) {
            return 512;
        } else if ("day_time_duration".equals(typeName)) {
            return 3584;
        } else if ("year_month_duration".equals(typeName)) {
            return 3328;
        } else if ("string".equals(typeName)) {
            return 0;
        }
        throw new BuildException(getResource(20010, new String[] {"valuetype",typeName}));
    }

    /**
     * This method is overrided in AddIndexTasks. 
     * Adds index to MinetraIndexListIf.
     *
     * @param indexListIf MinetraIndexListIf
     */
    public abstract void addIndexMinetraExecute(MinetraIndexListIf indexListIf);

    /**
     * This method is overrided in AddIndexTasks. 
     * Adds index to MinetraIndexAdderIf.
     *
     * @param indexAdderIf MinetraIndexAdderIf
     */
    public abstract void addIndexToIndexAdder(MinetraIndexAdderIf indexAdderIf);

    /**
     * Get the options from all checkboxes.
     *
     * @return int
     */
    public int getOptions() {
        // Flags combine by OR. Concurrent and unique together give 0x10 | 4 = 0x14 (20).
        // Subclasses add their own bits on top of this value.
        int i = 0;
        if (this.isConcurrent()) {
            i |= 0x10;
        }
        if (this.isCompressed()) {
            i |= 0x20;
        }
        if (this.isUnique()) {
            i |= 4;
        }
        return i;
    }
    
    private boolean hasOption(int options, int optionToCheck) {
        // True only when every bit of optionToCheck is set; for the single-bit masks used here it
        // is a plain bit test.
        return (options & optionToCheck) == optionToCheck;      
    }
    
    /**
     * Get the string describing the index options.
     * 
     * @param indexIf
     * @return string describing index options
     */
    public final String getOptionsString(MinetraIndexIf indexIf) {
        ArrayList<String> optionsSet = new ArrayList<String>();

        // The flags come from the stored index, not from this task's settings, so the string
        // reflects what the database holds.
        int options = indexIf.getOptions();
        if(hasOption(options, 16)) {
            optionsSet.add("CONCURRENT");
        }
        if(hasOption(options, 32)) {
            optionsSet.add("COMPRESSED");
        }
        if(hasOption(options, 4)) {
            optionsSet.add("UNIQUE_KEYS");
        }
        if(hasOption(options, 1048576)) {
            optionsSet.add("FTI_GET_ALL_TEXT");
        }
        if(hasOption(options, 4194304)) {
            optionsSet.add("FTI_SUPPORT_PHRASES");
        }
        if(hasOption(options, 16777216)) {
            optionsSet.add("FTI_LEADING_WILDCARD_SEARCH");
        }
        if(hasOption(options, 536870912)) {
            optionsSet.add("FTI_SA_ADJUST_TO_LOWERCASE");
        }
        if(hasOption(options, 1073741824)) {
            optionsSet.add("FTI_SA_FILTER_ENGLISH_STOP_WORDS");
        }
        if(hasOption(options, 33554432)) {
            optionsSet.add("FTI_SUPPORT_SCORING");
        }
        
        // value type is only reported for value and metadata value indexes
        if ((indexIf.getType() == 4) ||
        		(indexIf.getType() == 8)) {
            // Options 260 (int type 256 plus unique 4) mask to 256 and yield TYPE_INT. At most one
            // of the checks below can match.
            int indexvalueType = (options&0xff00);
            if (indexvalueType == 0) {
                optionsSet.add("TYPE_STRING");
            }
            if (indexvalueType == 256) {
                optionsSet.add("TYPE_INT");
            }
            if (indexvalueType == 512) {
                optionsSet.add("TYPE_LONG");
            }
            if (indexvalueType == 768) {
                optionsSet.add("TYPE_FLOAT");
            }
            if (indexvalueType == 1024) {
                optionsSet.add("TYPE_DOUBLE");
            }
            if (indexvalueType == 1280) {
                optionsSet.add("TYPE_DATE_TIME");
            }
            if (indexvalueType == 1536) {
                optionsSet.add("TYPE_DATE");
            }
            if (indexvalueType == 1792) {
                optionsSet.add("TYPE_TIME");
            }
            if (indexvalueType == 3584) {
                optionsSet.add("TYPE_DAY_TIME_DURATION");
            }
            if (indexvalueType == 3328) {
                optionsSet.add("TYPE_YEAR_MONTH_DURATION");
            }
        }
                
        // ArrayList.toString gives the form "[CONCURRENT, UNIQUE_KEYS]", or "[]" when nothing
        // matched.
        return optionsSet.toString();
    }
    
    /**
     * Log index addition.
     * 
     * @param indexTypeDescription
     * @param indexIf
     */
    public void logIndexAddition(String indexTypeDescription, MinetraIndexIf indexIf) {
        String optionsString = getOptionsString(indexIf);
        // "[]" is the empty list's toString, so an index without options gets the shorter message.
        if (optionsString.equals("[]")) {
            log(20201, new String[]{indexTypeDescription, indexIf.getName()});
        } else {
            log(20202, new String[]{indexTypeDescription, indexIf.getName(), optionsString});
        }            
    }
}
