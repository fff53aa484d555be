/*
 * Holds the fields of a DOM error report: severity, message, type, related exception and data, and
 * location. An error can be built with one constructor call, or filled in through setters on an
 * empty instance and cleared by reset for reuse. The frozen flag is only set and read here, and no
 * setter checks it.
 */
package xDB_9_0_1;

import org.w3c.dom.DOMError;
import org.w3c.dom.DOMLocator;
import org.w3c.dom.Node;

public class DomErrorImpl implements DOMError
{
    /**
     * Starts as a warning, so an instance built with the no-argument constructor, or one that has
     * been reset, reports SEVERITY_WARNING until setSeverity is called.
     */
    private short severity = SEVERITY_WARNING;
    private String message;
    private String type;
    private Object relatedException;
    private Object relatedData;
    private DOMLocator location;
    /**
     * Once freeze sets it, nothing here clears it, and reset leaves it as it is.
     */
    private boolean frozen = false;

    public DomErrorImpl()
    {
    }

    /**
     * The location is typed DOMLocatorImpl here, so setLocationNode can cast it for errors built this
     * way.
     */
    public DomErrorImpl(short severity, String message, String type,
            Exception relatedException, Object relatedData, DOMLocatorImpl location)
    {
        this.severity = severity;
        this.type = type;
        this.message = message;
        this.relatedException = relatedException;
        this.relatedData = relatedData;
        this.location = location;
    }

    /**
     * Sets the node of the error location, which must be a {@link DOMLocatorImpl}.
     */
    public void setLocationNode(Node node)
    {
        ((DOMLocatorImpl)location).setNode(node);
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.DOMError#getSeverity()
     */
    public short getSeverity()
    {
        return severity;
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.DOMError#getType()
     */
    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.DOMError#getMessage()
     */
    public String getMessage()
    {
        return message;
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.DOMError#getRelatedException()
     */
    public Object getRelatedException()
    {
        return relatedException;
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.DOMError#getLocation()
     */
    public DOMLocator getLocation()
    {
        return location;
    }

    /**
     * Puts every field except frozen back to its starting value. After this the location is null,
     * so setLocationNode needs setLocation with a DOMLocatorImpl first.
     */
    public void reset()
    {
        severity = SEVERITY_WARNING;
        message = null;
        type = null;
        relatedException = null;
        relatedData = null;
        location = null;
    }

    public void setSeverity(short severity)
    {
        this.severity = severity;
    }

    public void setLocation(DOMLocator location)
    {
        this.location = location;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    /**
     * Accepts any Object, while the full constructor only takes an Exception.
     */
    public void setRelatedException(Object exception)
    {
        this.relatedException = exception;
    }

    public void freeze()
    {
        this.frozen = true;
    }

    public boolean isFrozen()
    {
        return frozen;
    }

    /* (non-Javadoc)
     * @see org.w3c.dom.DOMError#getRelatedData()
     */
    public Object getRelatedData()
    {
        return relatedData;
    }
}
