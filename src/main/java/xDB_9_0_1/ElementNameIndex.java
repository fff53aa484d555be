/*
 * Maintains an index from each element's qualified name to the ids of the elements that carry it.
 * The key is the namespace URI and local name joined by a space, or the local name alone when the
 * URI code resolves to null. Both updaters resolve name codes through the document's name table,
 * which startDocument sets, so startDocument must run before any startElement. The subtree updater
 * adds or removes keys one at a time through updateKey and skips side-branch changes. The page
 * updater only adds, feeding keys to a cache client taken from getKeyRange.
 */
package xDB_9_0_1;

/**
 * Index of elements by their qualified name.
 */
public class ElementNameIndex extends AbstractNodeLookup {

  public ElementNameIndex(Page page,int slot) {
    super(page,slot);
  }

  public static ElementNameIndex create(AbstractNode context,String name,int options) {
    ElementNameIndex index = newIndex(context,5,name,options);
    index.initializeWithContext(context,null);
    return index;
  }

  public boolean matches(String elementURI,String elementLocalName) {
    return true;
  }

  @Override
  public String toString() {
    return "Element name index";
  }

  @Override
  public int getType() {
    return 5;
  }

  private abstract class Modifier extends Updater {

    /**
     * Name table of the document being processed; null until startDocument runs.
     */
    private NameBase table;

    public Modifier(boolean add) {
      super(add);
    }

    @Override
    public void startDocument(StoredDocument document) {
      table = document.getNamebase();
    }

    /**
     * Example: if uricode resolves to "urn:a" and localcode to "item", the key is "urn:a item"; if
     * the URI lookup gives null, the key is just "item".
     */
    public String qualifiedName(int uricode,int localcode) {
      String uri   = table.get(uricode);
      String local = table.get(localcode);
      return uri==null
        ? local
        : uri + ' ' + local;
    }
  }

  /**
   * Returns an updater object that ensures the correct indexing of a whole subtree.
   * @param top top of subtree to be indexed
   * @return the updater object
   */
  @Override
  public Updater createUpdater(final StoredNode top,boolean add) {
    return new Modifier(add) {
      @Override
      public void startElement(ElementNode elem,int uricode,int localcode,DirectionOfModification direction,boolean isLibraryChildUpdate) {
        // Side-branch modifications leave this index untouched; every other direction adds or
        // removes the key, depending on adding.
        if (direction!=DirectionOfModification.SIDEBRANCH)
          ElementNameIndex.this.updateKey(PostingKeyNode.of(qualifiedName(uricode,localcode)),nodeIdOf(elem),adding);
      }
    };
  }

  /**
   * Caching version.
   */
  @Override
  public Updater createPageUpdater(IndexBuildBudget cache) {
    return new Modifier(true) {

      private final CacheClient adder = ElementNameIndex.this.getKeyRange(cache);

      @Override
      public void startElement(ElementNode elem,int uricode,int localcode,DirectionOfModification direction,boolean isLibraryChildUpdate) {
        // This builder is only given elements outside side branches, and each one is added through
        // the shared cache client rather than through updateKey.
        assert direction!=DirectionOfModification.SIDEBRANCH;
        adder.update(
          PostingKeyNode.of(qualifiedName(uricode,localcode)),
          nodeIdOf(elem),0
        );
      }
    };
  }

}
