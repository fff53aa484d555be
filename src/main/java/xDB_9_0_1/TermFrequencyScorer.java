package xDB_9_0_1;

import com.minetra.error.MinetraException;

/**
 * Iterator over frequency relevancies
 */
public class TermFrequencyScorer implements PlanNode
{
    private final SizedText indexValueIterator;
    private final long numberOfIndexedValues;
    private int freq;
    private org.apache.lucene.search.Similarity similarity;
    private boolean positioned;
    private Integer cachedTextLength;
    private boolean normalize = true;
    private int lastPosition;
    private double score;
    
    /**
     * constructor for a term frequency scorer
     * @param indexValueIterator iterator over node that are to be scored
     * @param numberOfIndexedValues number of values in the index
     */
    public TermFrequencyScorer(final SizedText indexValueIterator, final long numberOfIndexedValues)
    {
        this.indexValueIterator = indexValueIterator;
        this.numberOfIndexedValues = numberOfIndexedValues;
    }

    /**
     * gets the frequency in the text to assign document relevance 
     * @return frequency
     */
    public int getFrequency()
    {
        // Reads and caches the text length before the iterator is advanced below.
        getTextLength();
        try
        {
            // The first advance probes whether positions are supported. If
            // UnsupportedOperationException is thrown, the frequency is taken as 1.
            indexValueIterator.hasNextPosition();
        }
        catch (final UnsupportedOperationException e)
        {
            return 1;
        }
        while(indexValueIterator.hasNextPosition())
        {
            // Each call adds one to freq. It throws unless nextId has set positioned and nothing
            // has cleared it since.
            nextPosition();
        }
        return freq;
    }

    /**
     * gets the sum of the squared weights
     * @return sum
     */
    public float sumOfSquaredWeights()
    {
        // similarity is null until setSimilarity is called, so it must be set first.
        final float idf = computeIdf();
        return idf * idf;
    }

    private float computeIdf()
    {
        // getSize also clears positioned. The indexed value count is narrowed to int here.
        return similarity.idf(getSize(), (int) getIndexedValueCount());
    }

    /**
     * gets the length of the text
     * @return length
     */
    public int getTextLength()
    {
        if (cachedTextLength == null)
        {
            cachedTextLength = indexValueIterator.getTextLength();
        }
        final int len = cachedTextLength.intValue();
        // An empty text reports length 1, never 0.
        return len != 0 ? len : 1;
    }

    /**
     * whether the current value has another token position
     * @return success
     */
    public boolean hasNextPosition()
    {
        // A null iterator gives false here, but the other methods dereference it directly.
        return indexValueIterator != null && indexValueIterator.hasNextPosition();
    }

    /**
     * gets next position
     * @return position
     */
    public int nextPosition()
    {
        if (positioned)
        {
            freq++;
            return lastPosition = indexValueIterator.nextPosition();
        }
        else
        {
            throw new MinetraException(2, "cannot get position at current state");
        }
    }

    /**
     * whether another value follows
     * @return success
     */
    public boolean hasNext()
    {
        positioned = false;
        return indexValueIterator != null && indexValueIterator.hasNext();
    }

    /**
     * moves to the next value and resets the per-value state
     * @return the id of the value
     */
    public long nextId()
    {
        // Clears the caches and sets score to -1 so that the next getScore recomputes it.
        freq = 0;
        cachedTextLength = null;
        positioned = true;
        score = -1;
        return indexValueIterator.nextId();
    }

    /**
     * gets the score of the current node
     * @return score
     */
    public double getScore()
    {
        // A negative score means it has not been computed yet. Once computed, it is kept until the
        // next nextId.
        if (score < 0)
        {
            // The length is read before the frequency because getFrequency advances the iterator
            // to its end.
            final int textlen = getTextLength();
            final int freq = getFrequency();
            score = ScoreCalculator.compute(textlen, freq, similarity, normalize, computeIdf());
        }
        return score;
    }

    /**
     * gets the size
     * @return size
     */
    public int getSize()
    {
        // After this call nextPosition throws until the next nextId.
        positioned = false;
        return indexValueIterator.getSize();
    }

    /**
     * gets the number of values in index
     * @return number
     */
    public long getIndexedValueCount()
    {
        return numberOfIndexedValues;
    }

    /**
     * sets whether the score is normalized
     * @param normalize whether to normalize
     */
    public void setTopLevel(final boolean normalize)
    {
        this.normalize = normalize;
    }

    /**
     * gets the starts
     * @param starts the starts to fill
     */
    public void setStarts(final int[] starts)
    {
        // Only slot 0 is filled. It holds the position last returned by nextPosition.
        starts[0] = lastPosition;
    }

    /**
     * get the ending
     * @param ends the end array to fill
     */
    public void setEnds(final int[] ends)
    {
        ends[0] = 1;
    }

    /**
     * gets the offset
     * @return the offset
     */
    public int getOffset()
    {
        return 1;
    }

    /**
     * gets the length of match, which is always one
     * @return the match length
     */
    public int getMatchLength()
    {
        return 1;
    }

    /**
     * sets the similarity to be used
     * @param similarity the similarity
     */
    public void setSimilarity(final org.apache.lucene.search.Similarity similarity)
    {
        this.similarity = similarity;
    }
    
    
}
