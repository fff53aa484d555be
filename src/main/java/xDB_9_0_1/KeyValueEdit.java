package xDB_9_0_1;

/**
 * Edit list for a key value.
 */
public class KeyValueEdit extends KeyEntry {

	/**
	 * Create a KeyValueEdit representing a value.
	 * @param page The page in which the KeyValueEdit lives.
	 * @param record The record in the page.
	 */
	public KeyValueEdit(Page page, int record) {
		super(page, record);
	}
	
	/**
	 * Create a key/value edit, followed by the given rest of the chain.
	 */
	public static KeyValueEdit create(LibraryNode library,
			String key, String value, boolean delete, KeyValueEdit rest) {
		// The new edit goes in front of rest, so it becomes the head of the chain.
		KeyValueEdit edit = createEdit(library, key, value, delete);
		if (rest != null) {
			edit.setNext(rest);
		}
		return edit;
	}
	
	/**
	 * Deep copy for a KeyValueEdit chain.
	 */
	public KeyValueEdit copyChain(LibraryNode library) {
		KeyValueEdit edit = 
			createEdit(library, this.getKeyString(), this.getValueString(), this.isDelete());
		// Recursion depth equals the chain length, and each copy is created in library.
		KeyValueEdit rest = this.getNext();
		if (rest != null) {
			edit.setNext(rest.copyChain(library));
		}
		return edit;
	}

}
