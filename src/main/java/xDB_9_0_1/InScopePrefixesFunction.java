/*
 * Implements a one-argument function that lists the namespace prefixes in scope for an element.
 * The result sequence does all the work in its constructor. It walks from the element up through
 * its element ancestors and collects each namespace node's name into an insertion-ordered set that
 * starts with "xml". nextItem then drains that set one string per call and returns null at the
 * end.
 */
package xDB_9_0_1;

import org.w3c.dom.Node;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Function that returns all namespace prefixes in scope for an element.
 */
public class InScopePrefixesFunction extends TypedFunction {

    private static final SequenceType[] argTypes = {
        SequenceType.ofNodeType((short) 1, (short) 0) };

    public boolean acceptsArgCount(int argc) {
        return argc == 1;
    }

    public SequenceType getSignature() {
        return SequenceType.ofSchemaTypeCardinality((short) 318,
                (short) 1);
    }

    /**
     * Returns a {@link ResultSequence} that contains the in scope Namespace Prefixes
     * of the element node passed in as argument.
     */
    class InScopePrefixesResult extends ResultSequence {
        
        private Iterator<String> prefixIterator;

        public InScopePrefixesResult(XQueryStackTraceElementImpl info,
                XQueryContext context, ResultSequence[] args) {
            super(info, context);
            Item paramVal = args[0].computeItem();
            ElementNode currElement = (ElementNode) paramVal.getNode();
            
            Iterator<NamespaceNode> iterator = currElement.getNamespaceNodes();
            
            // The LinkedHashSet drops a prefix declared on several levels but keeps its first
            // position, so "xml" comes first and nearer declarations come before outer ones.
            Set<String> prefixes = new LinkedHashSet<String>();
            prefixes.add("xml");
            
            // collect the prefixes of this element and all element ancestors
            while (true) {
                while (iterator.hasNext()) {
                    NamespaceNode node = iterator.next();
                    String prefix = node.getNodeName();
                    prefixes.add(prefix);
                }

                Item val = currElement.parentItem();
                // The walk stops at the first parent that is null or not an element, such as a
                // document node.
                if (val != null && val.getNodeKind() == Node.ELEMENT_NODE) {
                    currElement = (ElementNode) val;
                    iterator = currElement.getNamespaceNodes();
                } else {
                    prefixIterator = prefixes.iterator();
                    return;
                }
            }
        }

        @Override
        public Item nextItem() {
            if (prefixIterator.hasNext()) {
                String prefix = prefixIterator.next();
                // A namespace node named xmlns is returned as an empty string of the default type,
                // and every other prefix is returned with type code 323.
                if (prefix.equals("xmlns")) {
                    return new StringAtomicValue("");
                } else {
                    return new StringAtomicValue(prefix, (short) 323);
                }
            } else {
                return null;
            }
        }

        @Override
        public int getProperties() {
            return 0;
        }
        
    }

    @Override
    public ResultSequence evaluate(XQueryStackTraceElementImpl info,
            XQueryContext context, boolean ordered, ResultSequence[] args) {
        return new InScopePrefixesResult(info, context, args);
    }

    /**
     * The same one-entry array is returned for any argc, because acceptsArgCount admits only one
     * argument.
     */
    @Override
    public SequenceType[] getArgumentTypes(int argc) {
        return argTypes;
    }

}
