/*
 * Holds a qualified name with its local name and namespace URI, plus a type of 2 for attributes
 * and 1 otherwise; nothing changes after construction.
 */
package xDB_9_0_1;

/**
* Holds a qualified name with its local name and namespace URI.
*/
public class QualifiedName {

	public QualifiedName( String qualifiedName, String localName, String nameSpace, boolean attribute ) {
		this.localName = localName;
		this.namespaceUri = nameSpace;
		this.qualifiedName = qualifiedName;
		if ( attribute ) {
			type = 2;
		} else {
			type = 1;
		}
	}

	public short getType() {
		return type;
	}

	public String getLocalName() {
		return localName;
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	private String  localName;
	private String  namespaceUri;
	private String  qualifiedName;
	private short   type;
}
