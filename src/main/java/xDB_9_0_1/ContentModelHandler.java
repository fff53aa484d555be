/*
 * Callback interface for the parts of a content model declaration: the declaration's kind, nested
 * choice or sequence groups with their repetition, and element references, each with a repetition
 * and a mixed flag.
 */
package xDB_9_0_1;

public interface ContentModelHandler {

	public static enum DeclType {
		ANY, EMPTY, MIXED, ELEMENT_CONTENT
	};

	public static enum SeqType {
		CHOICE, SEQUENCE
	};

	public static enum MultType {
		ONE, ZERO_OR_ONE, ONE_OR_MORE, ZERO_OR_MORE
	};

	public void startDecl(DeclType type);

	public void endDecl(DeclType type);

	public void startSequence(SeqType seqType, MultType multType, final boolean mixed);

	public void endSequence(SeqType seqType, MultType multType);

	public void startElementDecl(String name, MultType multType, final boolean mixed);

}
