package xDB_9_0_1;

/**
 * attribute::prefix:* (and attribute::name where the name is matched by its text): the
 * attributes of the context element that pass the name test.
 */
public class AttributeAxis extends StepNodeSet {

    public AttributeAxis(String namespaceUri, String localName) throws QueryException {
        super(ATTRIBUTE, PRINCIPAL, namespaceUri, localName);
    }
}
