/*
 * Holds an xs:anyURI as a string value that reports type code 331 and serves as its own anyURI
 * conversion.
 */
package xDB_9_0_1;

import org.w3c.dom.TypeInfo;

/**
 * An xs:anyURI value. It compares with strings as text.
 */
public class AnyUriValue extends StringAtomicValue {

	public AnyUriValue(String uri) {
		this(null, uri);
	}

	public AnyUriValue(TypeInfo typeInfo, String uri) {
		// Null becomes the empty string, and surrounding whitespace is trimmed.
		super(typeInfo, uri == null ? "" : uri.trim(), (short) 331);
	}

	@Override
	public short getTypeCode() {
		return 331;
	}

	@Override
	public AnyUriValue asAnyUri() {
		return this;
	}

	@Override
	public String getXQueryTypeName() {
		return "xs:anyURI";
	}
}
