package xDB_9_0_1;

import org.apache.xerces.util.XML11Char;
import org.apache.xerces.util.XMLChar;

/**
 * Tests of the XML name productions, by the character classes of XML 1.1 or of XML 1.0.
 */
public final class XmlNames {

	private XmlNames() {
	}

	public static boolean isValidName(String s, boolean xml11) {
		return s != null && (xml11 ? XML11Char.isXML11ValidName(s) : XMLChar.isValidName(s));
	}

	/**
	 * By the rules of the XML version named as in a document's version ("1.0" or "1.1"); any
	 * other version counts as XML 1.0.
	 */
	public static boolean isValidName(String s, String xmlVersion) {
		return isValidName(s, "1.1".equals(xmlVersion));
	}

	public static boolean isValidNCName(String s, boolean xml11) {
		return s != null && (xml11 ? XML11Char.isXML11ValidNCName(s) : XMLChar.isValidNCName(s));
	}

	public static boolean isValidNmtoken(String s, boolean xml11) {
		return s != null && (xml11 ? XML11Char.isXML11ValidNmtoken(s) : XMLChar.isValidNmtoken(s));
	}

	/**
	 * A name with at most one colon, whose prefix and local part are both NCNames.
	 */
	public static boolean isValidQName(String s, boolean xml11) {
		if (s == null) {
			return false;
		}
		int colon = s.indexOf(':');
		if (colon == -1) {
			return isValidNCName(s, xml11);
		}
		return isValidNCName(s.substring(0, colon), xml11) && isValidNCName(s.substring(colon + 1), xml11);
	}
}
