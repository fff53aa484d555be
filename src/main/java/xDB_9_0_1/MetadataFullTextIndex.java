package xDB_9_0_1;

import com.minetra.plugin.interfaces.MinetraExternalIndexOptionsIf;
import com.minetra.plugin.interfaces.MinetraIndexPluginConfigurationIf;
import com.minetra.xquery.fts.MinetraStandardAnalyzer;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;

/**
 * Full text index for the values of a given metadata key.
 */
public class MetadataFullTextIndex extends MetadataIndex implements Index {

	private Analyzer analyzer;
	
	public MetadataFullTextIndex(Page page, int record) {
		super(page, record);
	}

	public static MetadataFullTextIndex createIndex(AbstractNode dn,
											String indexName,
											int options,
											String metadataKey,
	                                        String analyzerClassName,
	                                        MinetraIndexPluginConfigurationIf plugin) {
	    // all indexes are new vector indexes
        options |= 0x4000000;
		// Every index created here carries the 0x4000000 bit, so hasLegacyPositions is false for
		// it; only indexes created without this bit report legacy positions.
		MetadataFullTextIndex ix = MetadataIndex.newIndex(dn,
							10,
							indexName,
							options,
							metadataKey,
							analyzerClassName,
		                    serializeConfiguration(plugin));
		ix.initialize(dn, dn.getDocumentRef(), plugin);
		return ix;
	}

    /**
     * @param   plugin    the plugin configuration
     * 	@return 	new ExternalIndexOptions from given plugin
     */
	@Override
	public MinetraExternalIndexOptionsIf createExternalOptions(MinetraIndexPluginConfigurationIf plugin, int options) {
		// defaults
        return new ExternalIndexOptions(plugin, 3840);
	}

	@Override
    public int getKeyTypeFlags() {
    	return 0;
    }

	@Override
    public boolean hasPosition() {
        return (this.getOptions() & 0x400000) != 0;
    }

	@Override
    public boolean hasTextLength() {
        return (this.getOptions() & 0x2000000) != 0;
    }
	
    /**
     * Returns whether the index was created without the new vector option.
     *
     * @return    whether the index uses legacy positions
     */
    private boolean hasLegacyPositions() {
        return (this.getOptions() & 0x4000000) == 0;
    }

    private Analyzer createAnalyzer() {
        String analyzerClassName = this.getAnalyzerClassName();
        // Without an analyzer class name, the standard analyzer is configured from the index
        // options.
        if(analyzerClassName == null) {
            return new MinetraStandardAnalyzer(this.getOptions());
        } else {
            return FullTextIndex.newAnalyzer(this.getSession(), analyzerClassName);
        }
    }

    public Analyzer getAnalyzer() {
        // The analyzer is built once per instance and then reused.
        if (this.analyzer == null) {
            this.analyzer = this.createAnalyzer();
        }
        return this.analyzer;
    }

    @Override
    public FullTextIndexer getSpecProvider() {
		return new FullTextIndexer(this.getOptions(), this.getAnalyzerClassName());
	}

	public TokenStream tokenize(final String text) {
		final Reader reader = new StringReader(text);
		final Analyzer analyzer = this.getAnalyzer();
		// A null field name is passed to Lucene's tokenStream.
		return analyzer.tokenStream(null, reader);
	}

	private void indexEntry(MetadataEntry entry, 
				            String value,
				            CacheClient creator,
				            boolean add) {

        List<PositionedTerm> terms = null;
	    int position = 0;
		long nodeRef = entry.getNodeRef();

		final List<PositionedTerm> termSet;
		// Tokenizing is skipped only when removing and the index can remove by value; in that case
		// termSet is null and position stays 0.
		boolean needTokenization = !this.canRemoveByValue() || add;

		if (needTokenization) {
		    terms = new ArrayList<>();
			final boolean hasLegacyPositions = this.hasLegacyPositions();
			final TokenStream ts = this.tokenize(value);
			// position ends as the value returned by collect, counted from 0, and is passed along
			// with the postings.
			position = TokenPositions.addTokens(terms, ts, hasLegacyPositions, position);

			// split each term as needed, keeping its position
			final boolean allowLeadingWildcard = this.getAllowLeadingWildcard();
			termSet = new ArrayList<>();
			for(final PositionedTerm tp : terms) {
            	final int position0 = tp.getPosition();
            	// One token may expand into several terms, all keeping the token's position;
            	// termsOf also receives the leading-wildcard flag.
            	for (final String term : FullTextIndex.termsOf(tp.getToken(), allowLeadingWildcard)) {
            		termSet.add(new PositionedTerm(term, position0));
            	}
            }
		} else {
			termSet = null;
		}
					
		final PostingKeyNode posting = new PostingKeyNode(termSet);			

		// Without a creator, the postings are added or removed at once. With a creator they are
		// handed over, and only the add path reaches that branch.
		if (creator == null) {
			updateKey(posting, nodeRef, position, add);
		} else {
			creator.update(posting, nodeRef, position);
		}

    }

	@Override
	public void registerEntry(CacheClient creator,
						 String value,
						 MetadataEntry entry) {
		this.indexEntry(entry, value, creator, true);
	}
	
	@Override
	public void updateEntry(MetadataEntry entry, boolean add) {
		String value = entry.getValue();
		this.indexEntry(entry, value, null, add);
	}

	@Override
	public int getType() {
		return 9;
	}

	@Override
	public String toString() {
		return "Metadata full text index [" + this.getName()
				+ "]";
	}

	// Returns the result unchanged.
	public Iterator<Item> wrapResults(final Iterator<Item> result, final Query query) {
		return result;
	}

	// Whether the index allows leading wildcards to be used.
	public boolean getAllowLeadingWildcard() {
		return (this.getOptions() & 0x1000000) != 0;
	}
}
