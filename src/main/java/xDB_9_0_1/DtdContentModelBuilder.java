/*
 * Builds DTD contentspec text by appending to one buffer as handler events arrive: startDecl and
 * endDecl open and close the declaration, startSequence and endSequence push and pop the innermost
 * group kind that decides separators, and getContentModel returns what has been appended. The
 * buffer is never cleared, so each content model needs its own builder.
 */
package xDB_9_0_1;

import java.util.LinkedList;

/**
 * Represents a DTD content model as a contentspec like:
 * <ul>
 *   <li><code>ANY</code>
 *   <li><code>EMPTY</code>
 *   <li><code>(#PCDATA)*</code>
 *   <li><code>(#PCDATA | a | b | c)*</code>
 *   <li><code>(normal, content*)</code>
 *   <li><code>(normal, content*, moumoum?)</code>
 *   <li><code>(lala | moumoum)</code>
 *   <li><code>(lala | moumoum)+</code>
 * </ul>
 */
public final class DtdContentModelBuilder implements ContentModelHandler {

	private final StringBuilder buffer = new StringBuilder();

	private DeclType declType; // what does the spec we are working on define?

	private final LinkedList<SeqType> seqStack = new LinkedList<SeqType>(); // what have we done lately?

	public void startDecl(DeclType type) {
		declType = type;
		switch (declType) {
		case EMPTY:
			buffer.append("EMPTY");
			break;
		case ANY:
			buffer.append("ANY");
			break;
		case MIXED:
			buffer.append("(#PCDATA");
			break;
		case ELEMENT_CONTENT:
			buffer.append("(");
			break;
		}
	}

	/**
	 * EMPTY and ANY need no closing text, so only the two bracketed kinds append anything here.
	 */
	public void endDecl(DeclType type) {
		assert type == declType;
		switch (type) {
		case MIXED:
			buffer.append(")*");
			break;
		case ELEMENT_CONTENT:
			buffer.append(')');
			break;
		}
	}

	public void startSequence(SeqType type, MultType multiplicity, boolean first) {
		appendSeparator(first);
		seqStack.addFirst(type);
		buffer.append('(');
	}

	public void endSequence(SeqType type, MultType multiplicity) {
		buffer.append(')');
		buffer.append(multSuffix(multiplicity));
		seqStack.removeFirst();
	}

	public void startElementDecl(String name, MultType multiplicity, boolean first) {
		appendSeparator(first);
		buffer.append(name);
		buffer.append(multSuffix(multiplicity));
	}

	/**
	 * In mixed content every name gets " | " whatever first says, so names a and b give "(#PCDATA
	 * | a | b)*". In element content a separator comes only for a non-first item inside an open
	 * group and follows the innermost group: "| " for a choice, ", " for a sequence; items
	 * directly under the declaration get none.
	 */
	private void appendSeparator(boolean first) {
		switch (declType) {
		case MIXED:
			buffer.append(" | ");
			break;
		case ELEMENT_CONTENT:
			if (!first && !seqStack.isEmpty()) {
				switch (seqStack.peek()) {
				case CHOICE:
					buffer.append("| ");
					break;
				case SEQUENCE:
					buffer.append(", ");
					break;
				}
			}
			break;
		}
	}

	/**
	 * Maps each multiplicity to its DTD suffix, for example ZERO_OR_ONE gives "?", so name x
	 * becomes "x?".
	 */
	private static String multSuffix(MultType multiplicity) {
		switch (multiplicity) {
		case ONE:
			return "";
		case ONE_OR_MORE:
			return "+";
		case ZERO_OR_MORE:
			return "*";
		case ZERO_OR_ONE:
			return "?";
		}
		return null;
	}

	public String getContentModel() {
		return buffer.toString();
	}
}
