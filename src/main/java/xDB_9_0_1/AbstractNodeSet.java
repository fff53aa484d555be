package xDB_9_0_1;

/**
 * This base class is the common ancestor for all classes with a NodeSet value type.
 */
public abstract class AbstractNodeSet extends ValueBase {

	/**
     * Make a copy of this node set.
     */
    public abstract AbstractNodeSet copyNodeSet() throws QueryException;

    //
    // The following fields cache state between operations on the node set.
    //

    public transient XmlNode cachedNode = null;
    /**
     * setContext resets all these caches whenever the context changes.
     */
    public transient int cachedIndex = 0;
    /**
     * -1 means the size has not been computed yet.
     */
    public transient int size = -1;

    /*
     * Cached string value.
     */
    public transient String cachedStringValue = "";

    /*
     * Cached boolean value.
     */
    public transient boolean hasCachedBoolean = false;
    public transient boolean cachedBoolean = false;


    public transient XmlNode contextNode = null;
    public transient AbstractNodeSet contextNodeSet = null;
   	public transient XmlNode rootNode = null;
    public transient int contextPosition = -1;
    
    
	/** The context in which this node set is evaluated. */
    public transient NodeContext context = null;	
	
	/**
    * Indicates if this node set has a well defined ordering.
    * Default is true.
    */
   public boolean ordered = true;


   /**
    * All NodeSets are defined in the context of a particular Node. This function allows the
    * Node (and its position in global node list) to be set.
    * This function will automatically reset the cached state in the node set.
    */
   public void setContext(NodeContext context, XmlNode node, int contextPosition, AbstractNodeSet contextNodeSet, XmlNode rootNode) throws QueryException {
	   // Cached results depend on the context node, so every cache is cleared. Clearing
	   // hasCachedBoolean is enough to make cachedBoolean unused.
	   this.cachedNode = null;
	   this.cachedIndex = 0;
	   this.size = -1;
	   this.cachedStringValue = "";
	   this.hasCachedBoolean = false;
	   this.contextNode = node;
	   this.contextPosition = contextPosition;
	   this.contextNodeSet = contextNodeSet;
	   this.rootNode = rootNode;
	   this.context = context;
   }




    /**
     * Gets the first node in the set.
     */
    public abstract XmlNode getFirstNode() throws QueryException;


    /**
     * Gets a node to test for the boolean value of this node set; null if there is none.
     *
     * @throws QueryException
     */
    public abstract XmlNode getNodeForBoolean() throws QueryException;

   /**
    * Gets the last node in the set.
    */
   public abstract XmlNode getLastNode() throws QueryException;



   /**
    * Gets the current 'index' in the node set.
    */
   public int getIndex() throws QueryException {
       return cachedIndex;
   }


   /**
    * Gets the size of the nodeset.
    * @throws QueryException
    */
   public abstract int getSize() throws QueryException;


   /**
    * Gets the string value of this node set, which is the string value of its first node,
    * or the empty string if there is none. A non-empty result is cached.
    */
   public String getStringValue() throws QueryException {
	   // An empty string counts as "not cached". A set whose first node has an empty string value,
	   // or that has no first node, recomputes on every call.
	   if(cachedStringValue != null && !cachedStringValue.equals(""))
		   return cachedStringValue;

       XmlNode firstNode = getFirstNode();
       if (firstNode != null) {
           cachedStringValue = firstNode.getStringValue();
           return cachedStringValue;
       } else {
           cachedStringValue = "";
           return cachedStringValue;
       }
   }


   /**
    * Used to cache the result and make consecutive calls faster.
    */
   public boolean getBooleanValue() throws QueryException {
	   if(hasCachedBoolean)
		   return cachedBoolean;

       // Only the presence of a node decides the result; its value is not examined.
       XmlNode firstNode = getNodeForBoolean();
       if (firstNode != null) {
           hasCachedBoolean = true;
           cachedBoolean = true;
           return true;
       } else {
           hasCachedBoolean = true;
           cachedBoolean = false;
           return false;
       }
   }

   /** Indicates if is this node set has a well defined ordering. */
   public boolean isOrdered() {
       return ordered;
   }

	
}
