package xDB_9_0_1;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A part of a query plan that can describe itself as XML, for the plan traces.
 */
public interface DomExportable
{
    /**
     * Appends an element describing this object, and the parts it holds, to parent.
     */
    void writeTo(Document document, Element parent);
}
