package xDB_9_0_1;

import javax.xml.namespace.QName;

/**
 * Helpers for the names of steps and index specs. A wildcard part of a name is written "*", as
 * the query parser resolves an unprefixed '*' to the name {*}*.
 */
public final class NameUtil
{
    private static final String WILDCARD = "*";

    private NameUtil() {
    }

    /**
     * True when the namespace URI or the local part is a wildcard.
     */
    public static boolean isWildcard(final QName name) {
        return WILDCARD.equals(name.getNamespaceURI()) || WILDCARD.equals(name.getLocalPart());
    }

    /**
     * Whether an index step without a name covers nodes of the given name: it covers every name,
     * and a lookup through it is narrowed to the name afterwards where needed.
     */
    public static boolean matchesWildcard(final QName name) {
        return name != null;
    }

    /**
     * True for a name in no namespace.
     */
    public static boolean isNoNamespace(final QName name) {
        final String uri = name.getNamespaceURI();
        return uri == null || uri.length() == 0;
    }

    /**
     * True for a concrete name that can be looked up by key: present, with a local part, and
     * without wildcard parts.
     */
    public static boolean isValidName(final QName name) {
        return name != null && name.getLocalPart() != null && name.getLocalPart().length() > 0
                && !isWildcard(name);
    }

    /**
     * Compares two names part by part; a wildcard part on either side matches any value.
     */
    public static boolean matches(final QName name, final QName other) {
        if (name == null || other == null) {
            return name == other;
        }
        return partMatches(name.getNamespaceURI(), other.getNamespaceURI())
                && partMatches(name.getLocalPart(), other.getLocalPart());
    }

    private static boolean partMatches(final String part, final String other) {
        return WILDCARD.equals(part) || WILDCARD.equals(other) || part.equals(other);
    }
}
