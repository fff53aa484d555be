/*
 * Value object that pairs a slop value with a list of terms and reports itself as query type
 * PHRASE.
 */
package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraFullTextQueryIf;

import java.io.Serializable;
import java.util.List;

public class PhraseQuery implements MinetraFullTextQueryIf.Phrase, Serializable {

    private final int slop;
    
    /** 
     * the list of terms of this PhraseQuery.
     */
    private final List<MinetraFullTextQueryIf.Term> terms;

    public PhraseQuery(int slop, List<MinetraFullTextQueryIf.Term> terms) {
        this.slop = slop;
        // The list is stored as given, and getTerms returns that same list, so later changes made
        // by the caller are visible through it.
        this.terms = terms;
    }

    public List<MinetraFullTextQueryIf.Term> getTerms() {
        return terms;
    }

    public MinetraFullTextQueryIf.QueryType getType() {
        return MinetraFullTextQueryIf.QueryType.PHRASE;
    }

    public int getSlop() {
        return slop;
    }

}
