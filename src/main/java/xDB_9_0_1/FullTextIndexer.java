/*
 * Turns node content or strings into lists of positioned terms for a full-text index, once for the
 * whole node and once with a skip node left out. A bit mask of options chooses which content is
 * read and how positions are counted, and the analyzer is built once from a class name. A
 * MinetraAnalyzer reads the nodes itself; with any other analyzer, node values are tokenized here.
 * Running positions kept in fields carry on across calls for the same indexValue, with a gap of
 * one after a call that produced tokens, so one index value's nodes must be passed in sequence.
 */
package xDB_9_0_1;

import com.minetra.error.MinetraException;
import com.minetra.index.interfaces.MinetraAnalyzer;
import com.minetra.index.interfaces.MinetraIndexIf;
import com.minetra.xquery.fts.MinetraStandardAnalyzer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;

public final class FullTextIndexer
{
	private final int fullTextOptions;

	private final String analyzerClassName;

	/**
	 * Created on first use by getAnalyzer and reused for every later call on this indexer.
	 */
	private Analyzer analyzer;
	
	// Positions of the next term for the current indexValue, with and without skip.
	private int skipPosition; 
	private int position; 
	/**
	 * Compared by identity in updatePositions; a different object restarts both positions at 0.
	 */
	private ElementNode lastIndexValue;
	/**
	 * Marks hold each position as updatePositions last left it; a position that has moved past its
	 * mark means the previous call emitted tokens.
	 */
	private int skipPositionMark;
	private int positionMark;
	
	
	public FullTextIndexer(final int fullTextOptions, final String analyzerClassName)
	{
		this.fullTextOptions = fullTextOptions;
		this.analyzerClassName = analyzerClassName;
	}

	public boolean isIncludeElementNames()
	{
		return (fullTextOptions & 0x100000) != 0;
	}

	public boolean isIncludeAttributes()
	{
		return (fullTextOptions & 0x200000) != 0;
	}

	public boolean isIndexTextNodes()
	{
		return (fullTextOptions & 0x400000) != 0;
	}

	public boolean allowsLeadingWildcards()
	{
		return (fullTextOptions & 0x1000000) != 0;
	}

	public boolean isIndexPrefixes()
	{
		return (fullTextOptions & 0x2000000) != 0;
	}

	/**
	 * Legacy mode is on while bit 0x4000000 is clear: tokenizeInto then gives each token the
	 * running position and adds one, ignoring position increments, buildWithoutAnalyzer picks
	 * buildFromNodes, and buildFromString restarts at 0.
	 */
	private boolean hasLegacyPositions()
	{
		return (fullTextOptions & 0x4000000) == 0;
	}
	
	public int getFullTextOptions()
	{
		return fullTextOptions;
	}

	public String getAnalyzerClassName()
	{
		return analyzerClassName;
	}

	public Analyzer getAnalyzer(final AbstractSession session)
	{
		if (analyzer == null)
			analyzer = createAnalyzer(session, analyzerClassName, fullTextOptions);
		return analyzer;
	}
	
	private static Analyzer createAnalyzer(AbstractSession session, final String analyzerClassName, 
			final int fullTextOptions)
	{
		// With no class name, the built-in standard analyzer is given the raw option bits.
		if (analyzerClassName == null)
			return new MinetraStandardAnalyzer(fullTextOptions);
		try
		{
			Class<?> clazz = session.classForName(analyzerClassName);
			// Needs an accessible no-argument constructor; a missing class or an access failure
			// becomes error 1201, and a failed instantiation becomes 1202.
			return (Analyzer) clazz.newInstance();
		} catch (ClassNotFoundException e)
		{
			throw new MinetraException(1201, e, new Object[0]);
		} catch (InstantiationException e)
		{
			throw new MinetraException(1202, e, new Object[0]);
		} catch (IllegalAccessException e)
		{
			throw new MinetraException(1201, e, new Object[0]);
		}
	}
	
	/**
	 * Result of one build: the terms with their positions and the position reached, once for the
	 * whole node and once with the skip node left out.
	 */
	static class Modifications
	{
		public final List<PositionedTerm> includedTerms = new ArrayList<PositionedTerm>();
		public int includedPositionCount;
		
		public final List<PositionedTerm> skippedTerms = new ArrayList<PositionedTerm>();
		public int skippedPositionCount;
		
		public Modifications()
		{
		}
		
		enum FullTextInclusion
		{
			INCLUDE,
			SKIP
		}
		
		/**
		 * Returns null only for a null argument.
		 */
		public List<PositionedTerm> getTerms(final FullTextInclusion include)
		{
			if (include == FullTextInclusion.INCLUDE)
				return includedTerms;
			else if (include == FullTextInclusion.SKIP)
				return skippedTerms;
			else
				return null;
		}
		
		@Override
		public String toString()
		{
			return "NoSkip - " + includedPositionCount + " " + includedTerms + "\n" + "Skip - " 
				+ skippedPositionCount + " " + skippedTerms;
		}
	}

	public Modifications buildModifications(final StoredNode node, final StoredNode skip, final MinetraIndexIf index,
			boolean add, ElementNode indexValue, boolean tokenize, boolean tokenizeWithSkip)
	{
		AbstractSession session = node.getSession();
		// Must run before the build, since it restarts or advances the running positions for this
		// indexValue.
		updatePositions(indexValue, skip != null);
		if (getAnalyzer(session) instanceof MinetraAnalyzer)
			return buildWithAnalyzer(node, skip, index, add, tokenize, tokenizeWithSkip);
		else
			return buildWithoutAnalyzer(node, skip, tokenize, tokenizeWithSkip);
	}
	
	private void updatePositions(ElementNode indexValue, boolean withSkip)
	{
		if (lastIndexValue != indexValue)
		{
			// new index value: restart both positions
			position = 0;
			positionMark = position;
			skipPosition = 0;			
			skipPositionMark = skipPosition;
			lastIndexValue = indexValue;
		}
		// Example: a first call for value V starts at 0 and tokenizes up to position 3; the next
		// call for V finds mark 0 differing from 3 and starts at 4, leaving a gap. If that call
		// adds nothing, position stays equal to its mark and no further gap is added.
		if (positionMark != position)
		{
			position++;
			positionMark = position;
		}
		// The skip position moves only when a skip node is given, so it can lag behind the main
		// position.
		if (withSkip)
		{
			if (skipPositionMark != skipPosition)
			{
				skipPosition++;
				skipPositionMark = skipPosition;
			}
		}		
	}
	
	private Modifications buildWithAnalyzer(StoredNode node, StoredNode skip, MinetraIndexIf index, 
			boolean add, boolean tokenize, boolean tokenizeWithSkip)
	{
		MinetraAnalyzer minetraAnalyzer = (MinetraAnalyzer) getAnalyzer(node.getSession());
		Modifications mods = new Modifications();
		MinetraAnalyzer.Operation operation1;
		if (skip == null)
		{
			operation1 = add ? MinetraAnalyzer.Operation.ADD : MinetraAnalyzer.Operation.REMOVE;
		}
		else
		{
			// The operation tells the analyzer which phase of a descendant change this stream
			// serves; the second stream below uses the opposite phase.
			operation1 = add ? MinetraAnalyzer.Operation.ADD_DESCENDANT_ADD_PHASE
					: MinetraAnalyzer.Operation.REMOVE_DESCENDANT_REMOVE_PHASE;
		}
		boolean hasLegacyPositions = hasLegacyPositions();
		if (tokenize)
		{
			TokenStream ts1 = minetraAnalyzer.tokenStreamFromNode(null, node, skip, index, operation1);
			position = TokenPositions.addTokens(mods.includedTerms, ts1, hasLegacyPositions, position);
		}
		// Set even when tokenize is false, in which case it reports the position left by
		// updatePositions.
		mods.includedPositionCount = position;
		if (skip != null && tokenizeWithSkip)
		{
			MinetraAnalyzer.Operation operation2 = add ? 
				MinetraAnalyzer.Operation.ADD_DESCENDANT_REMOVE_PHASE : MinetraAnalyzer.Operation.REMOVE_DESCENDANT_ADD_PHASE;
			TokenStream ts2 = minetraAnalyzer.tokenStreamFromNode(null, node, skip, index, operation2);
			skipPosition = TokenPositions.addTokens(mods.skippedTerms, ts2, hasLegacyPositions, skipPosition);
			mods.skippedPositionCount += skipPosition;
		}
		return mods;
	}

	public Modifications buildWithoutAnalyzer(StoredNode node, StoredNode skip, boolean tokenize, boolean tokenizeWithSkip)
	{
		if (hasLegacyPositions())
			return buildFromNodes(node, skip);
		else
			return buildFromTextNodes(node, skip, tokenize, tokenizeWithSkip);
	}

	/**
	 * Counts from a local 0 on each call and ignores the tokenize flags and the running positions,
	 * so successive calls for one index value reuse the same positions.
	 */
	public Modifications buildFromNodes(final StoredNode node, final StoredNode skip)
	{
		Modifications mods = new Modifications();
		FullTextIndex.NodeRef ref = new FullTextIndex.NodeRef(node);
		boolean includeAttributes = isIncludeAttributes();
		String value;
		int position = 0;
		AbstractSession session = node.getSession();
		while ((value = FullTextIndex.nextValue(node, null, ref, includeAttributes)) != null)
			position = tokenizeInto(mods.includedTerms, value, session, position);
		mods.includedPositionCount = position;		
		// A second walk over the same node, with a fresh NodeRef and the skip node excluded, fills
		// the skipped list.
		if (skip != null)
		{
			ref = new FullTextIndex.NodeRef(node);
			int position2 = 0;
			while ((value = FullTextIndex.nextValue(node, skip, ref, includeAttributes)) != null)
				position2 = tokenizeInto(mods.skippedTerms, value, session, position2);
			mods.skippedPositionCount = position2;
		}
		return mods;
	}
	
	public Modifications buildFromTextNodes(final StoredNode node, final StoredNode skip, boolean tokenize, boolean tokenizeWithSkip)
	{
		Modifications mods = new Modifications();
		if (tokenize)
		{
			// Continues from the running position, so the terms of several nodes for one index
			// value stay in sequence.
			this.position = tokenizeNodes(node, null, mods.includedTerms, this.position);
		}
		mods.includedPositionCount = this.position;
		if (skip != null && tokenizeWithSkip)
		{
			this.skipPosition = tokenizeNodes(node, skip, mods.skippedTerms, this.skipPosition);
			mods.skippedPositionCount = this.skipPosition;
		}
		return mods;
	}
	
	private int tokenizeNodes(StoredNode node, StoredNode skip, List<PositionedTerm> mods, int position)
	{
		AbstractSession session = node.getSession();
		FullTextIndex.NodeRef ref = new FullTextIndex.NodeRef(node);
		String value;
		while ((value = FullTextIndex.nextValue(node, skip, ref, false)) != null)
			position = tokenizeInto(mods, value, session, position);		
		// Attribute values come in a second walk, after all text values.
		if (isIncludeAttributes())
		{
			ref = new FullTextIndex.NodeRef(node);
			while ((value = FullTextIndex.nextTextValue(node, skip, ref)) != null)
			{
				// leave a gap in the positions before each attribute value
				position++;
				position = tokenizeInto(mods, value, session, position);
			}
		}
		return position;
	}

	public Modifications buildFromString(final String value, boolean withSkip,
			AbstractSession session, ElementNode indexValue, boolean tokenize, boolean tokenizeWithSkip)
	{
		Modifications mods = new Modifications();
		updatePositions(indexValue, withSkip);		
		// Legacy mode restarts every string at 0; otherwise positions continue from earlier calls
		// for the same index value.
		int start = hasLegacyPositions() ? 0 : this.position;
		if (tokenize)
		{
			this.position = tokenizeInto(mods.includedTerms, value, session, start);
			// Unlike buildFromTextNodes, the count is left at 0 when tokenize is false.
			mods.includedPositionCount = this.position;
		}
		if (withSkip && tokenizeWithSkip)
		{
			int start2 = hasLegacyPositions() ? 0 : this.skipPosition;
			this.skipPosition = tokenizeInto(mods.skippedTerms, value, session, start2);
			mods.skippedPositionCount = this.skipPosition;
		}		
		return mods;
	}

	private int tokenizeInto(final List<PositionedTerm> list, final String value,
			final AbstractSession session, int position)
	{
		boolean allowLeadingWildcards = allowsLeadingWildcards();
		boolean hasLegacyPositions = hasLegacyPositions();
		try
		{

			TokenStream ts = createTokenStream(value, session);
			Token t = ts.next();
			while (t != null)
			{
				String term = t.termText();
				// termsOf may return several terms for one token, depending on the
				// leading-wildcard option; all of them get the same position.
				List<String> termList = FullTextIndex.termsOf(term, allowLeadingWildcards);

				// Example with start 0 and tokens a and b, each with increment 1: normal mode
				// places them at 1 and 2, and legacy mode places them at 0 and 1; both return 2.
				if (!hasLegacyPositions)
					position += t.getPositionIncrement();

				for (String rotatedTerm : termList)
					list.add(new PositionedTerm(rotatedTerm, position));

				if (hasLegacyPositions)
				{
					position++;
				}
				
				t = ts.next();
			}
			return position;
		} catch (IOException ioe)
		{
			throw new MinetraException(2, ioe, new Object[0]);
		}
	}

	private TokenStream createTokenStream(String text, AbstractSession session)
	{
		Reader reader = new StringReader(text);
		return getAnalyzer(session).tokenStream(null, reader);
	}
}
