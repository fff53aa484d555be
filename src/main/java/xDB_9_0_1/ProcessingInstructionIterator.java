/*
 * Matches processing instructions whose target equals the normalized name text, looking at the
 * context node and then at each ancestor reached through getParentWithinRoot until that returns
 * null. getNodeForBoolean collects the matches, outermost first, into processingInstructions and
 * starts instructionIterator over them. getLastNode then hands out the remaining matches, so it
 * depends on that earlier call. getSize repeats the same walk but only counts, caching the total
 * in size.
 */
package xDB_9_0_1;

import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.ProcessingInstruction;

/**
 * ProcessingInstructionIterator is the node iterator type for
 * processing-instruction()
 */

public class ProcessingInstructionIterator extends NameReference {

    /**
     * processingInstructions is a vector of the possible matching
     * XmlNodes
     */
    private transient Vector processingInstructions;

    /**
     * iterator over the matching processing-instructions
     */
    private transient Iterator instructionIterator;

    /**
     * constructor
     *
     * @param name String
     * @throws QueryException
     */
    public ProcessingInstructionIterator( String name ) throws QueryException {
        super( name );
    }

    /**
     * firstMatch
     *
     * @return XmlNode
     * @throws QueryException
     */
    @Override
    public XmlNode getFirstNode() throws QueryException {
        return getNodeForBoolean();
    }

    /**
     * first matching node
     *
     * @return XmlNode
     * @throws QueryException
     */
    @Override
    public XmlNode getNodeForBoolean() throws QueryException {
        processingInstructions = new Vector();
        XmlNode cNode = null;
        // For node types 301 and 302 the walk starts from the owner node, or from the owner of the
        // start location, instead of from the context node itself.
        if (contextNode.getNodeType() == 301)
            cNode = contextNode.getOwnerNode();
        else if (contextNode.getNodeType() == 302)
            cNode = contextNode.getStartLocation().getOwnerNode();
        else
            cNode = contextNode;

        while( cNode != null ) {
            if( cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
                    NodeUtils.normalizeName( text ).equals( ( ( ProcessingInstruction )cNode).getTarget() ) ) {
                // Inserting at the front reverses the upward walk: if context c and grandparent g
                // both match, the vector becomes [g, c].
                processingInstructions.insertElementAt( cNode, 0 );
            }
            cNode = cNode.getParentWithinRoot( rootNode );
        }
        cachedIndex = 0;
        cachedNode = null;
        instructionIterator = processingInstructions.iterator();
        if( instructionIterator.hasNext() ) {
            cachedNode = ( XmlNode )instructionIterator.next();
        }
        if( cachedNode != null ) {
            // cachedIndex counts down from the number of matches, so with [g, c] g is returned at
            // 2 and c at 1.
            cachedIndex = processingInstructions.size();
        }
        return cachedNode;
    }

    /**
     * next matching node
     *
     * @return XmlNode
     * @throws QueryException
     */
    @Override
    public XmlNode getLastNode() throws QueryException {
        // Returns the next collected match and lowers cachedIndex; once the vector is used up it
        // clears cachedNode and returns null.
        if( instructionIterator.hasNext() ) {
            cachedNode = ( XmlNode )instructionIterator.next();
            cachedIndex--;
            return cachedNode;
        }
        cachedNode = null;
        return cachedNode;
    }

    /**
     * size of matches
     *
     * @return int
     * @throws QueryException
     */
    @Override
    public int getSize() throws QueryException {
        if( size != -1 ) {
            return size;
        }

        size = 0;
        XmlNode cNode = null;
        if (contextNode.getNodeType() == 301)
            cNode = contextNode.getOwnerNode();
        else if (contextNode.getNodeType() == 302)
            cNode = contextNode.getStartLocation().getOwnerNode();
        else
            cNode = contextNode;
        
        while( cNode != null ) {
            if( cNode.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE &&
                    NodeUtils.normalizeName( text ).equals( ( ( ProcessingInstruction ) cNode).getTarget() ) ) {
                size++;
            }
            cNode = cNode.getParentWithinRoot( rootNode );
        }
        return size;
    }

    /**
     * Cloning
     *
     * @return Produces a fresh copy with no cached values
     * @throws QueryException
     */
    @Override
    public AbstractNodeSet copyNodeSet() throws QueryException {
        // Only the name is copied, so the copy has no cached matches or size.
        return new ProcessingInstructionIterator( text );
    }
}
