package com.minetra.index.interfaces;

import com.minetra.dom.interfaces.MinetraNodeIf;

import org.apache.lucene.analysis.TokenStream;

/**
 * This interface must be implemented by all classes to be used as analyzer in a full text index.
 */
public interface MinetraAnalyzer 
{
    
    /**
     * Passed to tokenStreamFromNode so the analyzer can tell whether the node's tokens are being
     * added or removed; changes to descendants each have a separate remove-phase and add-phase
     * value.
     */
    public enum Operation { ADD, REMOVE, ADD_DESCENDANT_REMOVE_PHASE, ADD_DESCENDANT_ADD_PHASE, REMOVE_DESCENDANT_REMOVE_PHASE, REMOVE_DESCENDANT_ADD_PHASE };
    
    /**
     * Creates the Lucene TokenStream with the text to index for a node.
     * 
     * @param fieldName
     *            name of the field to use with the index
     * @param node
     *            the node to analyze
     * @param rootNode
     *            the context node of the node to analyze
     * @param index
     *            the index that will be built
     * @param operation
     *            the operation type performed on the node
     * @return the token stream for the node
     */
    TokenStream tokenStreamFromNode( String fieldName, MinetraNodeIf node, MinetraNodeIf rootNode, MinetraIndexIf index, Operation operation );
}
