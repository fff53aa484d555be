package xDB_9_0_1;

/**
 * Implementation of the Boyer Moore algorithm for searching for a given pattern in a string.
 * Optionally supports ignoring case when searching for the pattern.
 * 
 */
public class BoyerMooreMatcher {

    /**
     * The pattern to search for
     */
    public char[] pattern;
    
    /**
     * The skip table constructed by this matcher during construction.
     * It is used by the algorithm while searching for the pattern, 
     */
    public int[] skipTable;
    
    /**
     * Stores whether this matcher ignores case when searching for the pattern
     */
    public boolean ignoreCase;
    
    /**
     * Creates a new matcher that can be used to search repeatedly for the specified pattern
     * @param pat             The pattern to seach for
     * @param tableSize       The size to use for the skip table
     * @param ignoreCase      Whether to ignore case when searching
     */
    public BoyerMooreMatcher(final String pat, final int tableSize, final boolean ignoreCase) {
        pattern = pat.toCharArray();
        skipTable = new int[tableSize];
        this.ignoreCase = ignoreCase;
        int length = pattern.length;
        // Characters absent from the pattern shift the window by the full pattern length.
        for(int i = 0; i < skipTable.length; i++) {
            skipTable[i] = length;
        }
        // Each entry holds the distance from the last occurrence of the character to the pattern
        // end. For "abcab" with table size 256: 'a' gets 1, 'b' gets 0, 'c' gets 2. Characters
        // that share a slot through ch % size keep the smallest distance, which can only shorten
        // shifts and never skips a match. tableSize must be positive for any non-empty pattern.
        for (int i = 0; i < length; i++) {
            char ch = pattern[i];
            int diff = length - i - 1;
            int index = ch%skipTable.length; 
            if (diff < skipTable[index]) {
                skipTable[index] = diff;
            }
            // Both case forms get the entry, so a shift taken on either case of a pattern
            // character stays safe.
            if (this.ignoreCase) {
                ch = Character.toUpperCase(ch);
                index = ch%skipTable.length;
                if (diff < skipTable[index]) {
                    skipTable[index] = diff;
                }
                ch = Character.toLowerCase(ch);
                index = ch%skipTable.length;
                if (diff < skipTable[index]) {
                    skipTable[index] = diff;
                }                
            }
        }
    }
    
    /**
     * Check whether this matcher's pattern can be found in the specified text.
     * 
     * @param text   The string to search into
     * @param start  The index to start searching at
     * @param limit  The maximum length of the string to search into.
     * @return The index in the text at which the start of the pattern is found, or -1 if the pattern cannot be found.
     */
    public int matches(final String text, final int start, final int limit) {
        if (ignoreCase) {
            return matchesIgnoreCase(text, start, limit);
        }
        
        int index, plength, pindex, nindex;
        char ch;
        plength = pattern.length;
        // An empty pattern matches at start.
        if (plength == 0) return start;
        // index is one past the end of the candidate window and limit is an exclusive end, so the
        // window must end at or before limit. Characters are compared right to left.
        index = start + plength;
        while (index <= limit) {
            pindex = plength;
            nindex = index + 1;
            do {
                index--;
                if ((ch = text.charAt(index)) != pattern[--pindex]) {
                    break;
                } else if (pindex == 0) {
                    return index;
                }
            } while (pindex > 0);
            // Shifts from the mismatching text character. For pattern "abc", window end 3 and a
            // mismatch on text char 'x' at 2, the new end is 2 + 3 + 1 = 6. The next line forces
            // at least one step past the old window end.
            index += skipTable[ch%skipTable.length] + 1;
            if (index < nindex) index = nindex;
        }
        return -1;
    }
    
    /**
     * Characters match if equal, equal after upper-casing, or equal after lower-casing the
     * upper-cased forms. The last test catches pairs that upper-casing alone misses.
     */
    public int matchesIgnoreCase(final String text, final int start, final int limit) {
        int index, plength, pindex, nindex;
        char ch;
        plength = pattern.length;
        if (plength == 0) return start;
        index = start + plength;
        while (index <= limit) {
            pindex = plength;
            nindex = index + 1;
            do {
                index--;
                ch = text.charAt(index);
                char ch1 = ch;
                char ch2 = pattern[--pindex];
                if (ch1 == ch2) {
                    // Keep going...
                } else {
                    ch1 = Character.toUpperCase(ch1);
                    ch2 = Character.toUpperCase(ch2);
                    if (ch1 == ch2) {
                        // Keep going...
                    } else {
                        ch1 = Character.toLowerCase(ch1);
                        ch2 = Character.toLowerCase(ch2);
                        if (ch1 == ch2) {
                            // Keep going...
                        } else {
                            break;
                        }
                    }
                }
                if (pindex == 0) {
                    return index;
                }
            } while (pindex > 0);
            index += skipTable[ch%skipTable.length] + 1;
            if (index < nindex) index = nindex;
        }
        return -1;
    }
}
