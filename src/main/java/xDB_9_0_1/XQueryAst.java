package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryInternalException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.namespace.QName;

import org.antlr.runtime.CommonToken;
import org.antlr.runtime.Token;
import org.antlr.runtime.tree.CommonTree;
import org.antlr.runtime.tree.Tree;

/**
 * The abstract syntax tree structure used in the xquery compiler.
 * 
 * @see org.antlr.runtime.tree.CommonTree
 */
public class XQueryAst extends CommonTree implements Cloneable, Iterable<XQueryAst> {
    /**
     * fn:true()
     */
    private static final QName TRUE_NAME = new QName("http://www.w3.org/2005/xpath-functions", "true");
    /**
     * fn:false()
     */
    private static final QName FALSE_NAME = new QName("http://www.w3.org/2005/xpath-functions", "false");
    public boolean isNew = true;
    public boolean isStatic = false;
    /**
     * The slot index of this node, {@code -1} when unset.
     */
    public int slotIndex = -1;
    /**
     * The QName of this node, if it has one.
     */
    public QName qname;
    public NameEntry leftOperand;
    public NameEntry rightOperand;
    public NameEntry thirdOperand;
    public NameEntry fourthOperand;
    public NameEntry fifthOperand;
    public short sixthOperandType;
    public NamespaceBindings.Scope scope;
    public boolean isDescending;
    /*
     * The member fields below keep track of type information of the node.
     */
    /**
     * The node kind that evaluation of this node will produce.
     */
    public short nodeKind;
    /**
     * The type name of the item that evaluation of this node will produce.
     */
    public QName typeName;
    /**
     * The cardinality of the result sequence that evaluation of this node will
     * produce.
     */
    public short cardinality;
    public boolean isOptional;

    private OptionRegistry.Setting settings;
    /**
     * Creates a new node from a Antlr {@link Token}
     * 
     * @param token
     *            the Antlr token
     */
    public XQueryAst(Token token,OptionRegistry.Setting settings) {
        super(token);
        this.settings = settings;
    }

    /**
     * Constructs a new XQueryAst node using a given token type, and some other
     * node's settings.
     * 
     * @param other
     *            the node whose token and settings are copied.
     * @param type
     *            the type of the token of the new node.
     */
    public XQueryAst(XQueryAst other, int type, String text) {
        // The token is copied, so setType and setText below change only the new node; settings are
        // shared with other.
        this(new CommonToken(other.token), other.settings);
        token.setType(type);
        token.setText(text);
    }
    /**
     * Like {@link CommonTree#dupNode()}, but with a suitable return type.
     * 
     * @return a shallow copy of this node
     */
    public XQueryAst dupAstNode() {
        return cloneNode();
    }

    /* OVERRIDE VIEW METHODS */

    public CommonToken getCommonToken() {
        return (CommonToken) super.getToken();
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<XQueryAst> getChildren() {
        // CommonTree keeps an untyped child list, so this cast is unchecked; it holds only while
        // every child added is an XQueryAst. The live list is returned, not a copy.
        return (List<XQueryAst>) (List<?>) super.getChildren();
    }

    /* CUSTOM METHODS */

    public void setType(int type) {
        // This writes through to the token. Because cloneNode, copyFrom and the copying
        // constructor each take their own token, changing a copy leaves the source node alone.
        this.token.setType(type);
    }

    public void setText(String text) {
        this.token.setText(text);
    }
    /**
     * Marks this node as having lost its type information.
     */
    public void markAsUntyped() {
        // Resets only nodeKind and cardinality to fixed codes; qname and typeName stay as they
        // are.
        this.nodeKind = 507;
        this.cardinality = 1;
    }
    /**
     * Copies all information from another node to this node.
     * 
     * @param p
     *            the node to copy attributes from.
     */
    public void copyFrom(XQueryAst p) {
        // The token and the child list are new, but the child nodes are shared with p and their
        // parent links are not changed. binderVars, slotIndex and the boolean flags are not
        // copied.
        token = new CommonToken(p.token);
        List<XQueryAst> pChildren = p.getChildren();
        children = pChildren == null ? null : new ArrayList<XQueryAst>(pChildren);
        leftOperand = p.leftOperand;
        rightOperand = p.rightOperand;
        thirdOperand = p.thirdOperand;
        scope = p.scope;
        fourthOperand = p.fourthOperand;
        fifthOperand = p.fifthOperand;
        sixthOperandType = p.sixthOperandType;
        // Copies only qname, nodeKind, typeName and cardinality.
        copyNodeInfo(p);
        this.settings = p.settings;
    }
    /**
     * Copies meta-information about nodes.
     * 
     * @param p
     *            the node to copy attributes from.
     */
    public void copyNodeInfo(XQueryAst p) {
        this.qname = p.qname;
        this.nodeKind = p.nodeKind;
        this.typeName = p.typeName;
        this.cardinality = p.cardinality;
    }
    /**
     * Simulates a shallow "copy constructor"
     * 
     * @return the cloned ast node
     */
    public XQueryAst cloneNode() {
        try {
            // Object.clone copies every field shallowly, including parent. Token and child list
            // are replaced so the two nodes do not share them; the child nodes themselves stay
            // shared.
            XQueryAst clone = (XQueryAst) clone();
            clone.token = new CommonToken(this.token);
            List<XQueryAst> c = getChildren();
            if(c != null) {
                clone.children = new ArrayList<XQueryAst>(c);
            }
            return clone;
        } catch (CloneNotSupportedException e) {
            // Object.clone throws this only for classes that are not Cloneable, and this class
            // implements Cloneable.
            throw new MinetraXQueryInternalException("Failed to clone an XQueryAST node.");
        }
    }
    /**
     * Returns the AST of this node's n'th child node.
     * 
     * @param n
     *            the index of the required child node (zero-based).
     * @return the nth child node.
     */
    public XQueryAst childAt(int n) {
        return (XQueryAst) super.getChild(n);
    }
    /**
     * Adds a new child to the beginning of the list of children of this node.
     * 
     * @param child the child to add
     */
    public void prependChild(XQueryAst child) {
        // getChildren returns the tree's own list, so adding to it changes this node directly.
        // That path does not set the child's parent or child index.
        List<XQueryAst> c =  this.getChildren();
        if (c == null) {
            // With no child list yet, addChild creates the list.
            addChild(child);
        } else {
            c.add(0, child);
        }
    }
    
    
    /**
     * Adds a new child to end of the list of children of this node.
     * 
     * @param child
     *            the child to append.
     */
    public void appendChild(XQueryAst child) {
        List<XQueryAst> c =  this.getChildren();
        if (c == null) {
            addChild(child);
        } else {
            c.add(child);
        }
    }
    /**
     * Returns the parent node of this node.
     * 
     * @return this node's parent, a XQueryAst.
     */
    public XQueryAst getParentNode() {
        return (XQueryAst) super.getParent();
    }
    /**
     * Gets the settings (configuration) of the expression that this node is part
     * of.
     * 
     * @return the expression settings.
     */
    public OptionRegistry.Setting getSettings() {
        return this.settings;
    }

    /**
     * The variables bound by this node.
     */
    private List<NameEntry> binderVars;

    /**
     * Returns the binder vars of this node.
     *
     * @return the binder vars.
     */
    public List<NameEntry> getBinderVars() {
        return this.binderVars;
    }
    /**
     * Sets a list of binder vars to this node.
     * 
     * @param binderVars
     *            the binder vars.
     */
    public void setBinderVars(List<NameEntry> binderVars) {
        this.binderVars = binderVars;
    }

    /* BOOLEAN METHODS */
    /**
     * Returns whether the node is a node constructor
     * 
     * @return true when creating a node
     */
    public boolean isConstructor() {
        // Decides by token type alone; children are not inspected.
        switch (getType()) {
        case 188:
        case 191:
        case 194:
        case 197:
        case 198:
        case 199:
        case 200:
        case 201:
        case 202:
        case 203:
        case 204:
        case 205:
            return true;
        }
        return false;
    }

    public Iterator<XQueryAst> iterator() {
        return new ASTIterator(this);
    }
    /**
     * Returns true iff the current node is a literal expression.
     * 
     * @return true when this node represents a literal expression
     */
    public boolean isLiteral() {
        switch (getType()) {
        case 35:
        case 179:
        case 180:
        case 186:
        case 206:
        case 207:
        case 208:
            return true;
        // fn:true and fn:false count as constant values
        case 210:
            // Nodes of this type must have qname set, or this throws NullPointerException.
            if (qname.equals(TRUE_NAME) || qname.equals(FALSE_NAME)) {
                return true;
            }
            break;
        }
        return false;
    }
    /**
     * Removes all children of this node by resetting the <code>children</code>
     * field of the underlying tree.
     * 
     * @see org.antlr.runtime.tree.BaseTree
     * @see org.antlr.runtime.tree.CommonTree
     */
    public void clearChildren() {
        // Dropping the list leaves the former children's parent links unchanged. Afterwards
        // getChildren returns null, so appendChild and prependChild go through addChild.
        children = null;
    }

    /**
     * A string representation of this ast node. This is useful for debugging.
     * 
     * @return a string containing the token text and the token type
     */
    @Override
    public String toString() {
        // tokenNames is indexed by token type, so a null token or type -1 falls back to the plain
        // CommonTree text.
        if (token == null || getType() == -1) {
            return super.toString();
        }
        return ((this.token.getText()) + "<" + XQueryParser.tokenNames[getType()] + ">");
    }
    
    
    /**
     * These overrides narrow the ANTLR accessors to XQueryAst. getParent and getChild cast, so a
     * non-XQueryAst parent or child throws ClassCastException.
     */
    @Override
    public Tree getParent() {
        return getParentNode();
    }

    public Tree dupNode() {
        return dupAstNode();
    }
    
    @Override
    public Token getToken() {
        return getCommonToken();
    }

    @Override
    public Tree getChild(int index) {
        return childAt(index);
    }
    
    /**
     * Walks direct children only, by index on the live list. getChildCount is read on each call,
     * so children added during iteration are also visited.
     */
    private static final class ASTIterator extends IterableIteratorBase<XQueryAst> {

        private XQueryAst source;

        private int index;

        private ASTIterator(XQueryAst source) {
            this.source = source;
        }

        public boolean hasNext() {
            return index < source.getChildCount();
        }

        public XQueryAst next() {
            if (!hasNext()) throw new NoSuchElementException();
            return source.childAt(index++);
        }
    }
}
