package com.minetra.query.interfaces;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

/**
 * A class for describing a (global) variable for an XQuery.
 *
 * @deprecated
 * @see MinetraXQueryQueryIf#setVariable(String, Iterator)
 */
@Deprecated
public class MinetraXQueryParam {

    /**
     * A null uri means the variable name carries no namespace, as the constructors that take no
     * uri pass.
     */
    private final String uri;
    private final String localName;
    /**
     * Every constructor ends up storing an iterator here, so scalar and array values are held as
     * sequences too.
     */
    private final Iterator<?> sequence;

    /**
     * @param localname name of a variable in the XQuery
     * @param sequence  values to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, Iterator)
     */
    public MinetraXQueryParam(String localname, Iterator<?> sequence) {
        // The null is the uri, so the variable is in no namespace; the iterator is kept as given,
        // not copied.
        this(null, localname, sequence);
    }

    /**
     * @param uri       name space URI of a variable in the XQuery
     * @param localname name of a variable in the XQuery
     * @param sequence  values to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, String, Iterator)
     */
    public MinetraXQueryParam(String uri, String localname, Iterator<?> sequence) {
        this.uri = uri;
        this.localName = localname;
        // Stored as given, so whoever reads it through getSequence consumes it. A second pass over
        // the values finds it exhausted.
        this.sequence = sequence;
    }

    /**
     * @param localname name of a variable in the XQuery
     * @param sequence  values to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, Object[])
     */
    public MinetraXQueryParam(String localname, Object[] sequence) {
        this(null, localname, sequence);
    }

    /**
     * @param uri       name space URI of a variable in the XQuery
     * @param localname name of a variable in the XQuery
     * @param sequence  values to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, String, Object[])
     */
    public MinetraXQueryParam(String uri, String localname, Object[] sequence) {
        // Arrays.asList wraps the array without copying, so array changes made before the iterator
        // is read show up in the values. A null array throws NullPointerException here.
        this(uri, localname, Arrays.asList(sequence).iterator());
    }

    /**
     * @param localname name of a variable in the XQuery
     * @param value     value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, Object)
     */
    public MinetraXQueryParam(String localname, Object value) {
        this(null, localname, value);
    }

    /**
     * @param uri       name space URI of a variable in the XQuery
     * @param localname name of a variable in the XQuery
     * @param value     value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, String, Object)
     */
    public MinetraXQueryParam(String uri, String localname, Object value) {
        // An Iterator passed as a plain Object is kept as the sequence itself, not wrapped. Any
        // other value, null included, becomes a one-item sequence. For example, the value 5 yields
        // a sequence holding just 5.
        this(uri, localname, (value instanceof Iterator) ? (Iterator) value : Collections.singleton(value).iterator());
    }

    /**
     * @param localname name of a variable in the XQuery
     * @param value     boolean value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, boolean)
     */
    public MinetraXQueryParam(String localname, boolean value) {
        this(null, localname, value);
    }

    /**
     * @param uri       name space URI of a variable in the XQuery
     * @param localname name of a variable in the XQuery
     * @param value     boolean value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, String, boolean)
     */
    public MinetraXQueryParam(String uri, String localname, boolean value) {
        // Boxing is needed so the call resolves to the Object overload; without it the call would
        // resolve to this constructor itself.
        this(uri, localname, (Boolean) value);
    }

    /**
     * @param localname name of a variable in the XQuery
     * @param value     float value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, float)
     */
    public MinetraXQueryParam(String localname, float value) {
        this(null, localname, value);
    }

    /**
     * @param uri       name space URI of a variable in the XQuery
     * @param localname name of a variable in the XQuery
     * @param value     float value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, String, float)
     */
    public MinetraXQueryParam(String uri, String localname, float value) {
        // Boxed for the same reason, so the value goes through the Object constructor and becomes
        // a one-item sequence.
        this(uri, localname, new Float(value));
    }

    /**
     * @param localname name of a variable in the XQuery
     * @param value     double value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, double)
     */
    public MinetraXQueryParam(String localname, double value) {
        this(null, localname, value);
    }

    /**
     * @param uri       name space URI of a variable in the XQuery
     * @param localname name of a variable in the XQuery
     * @param value     double value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, String, double)
     */
    public MinetraXQueryParam(String uri, String localname, double value) {
        this(uri, localname, new Double(value));
    }

    /**
     * @param localname name of a variable in the XQuery
     * @param value     long value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, long)
     */
    public MinetraXQueryParam(String localname, long value) {
        this(null, localname, value);
    }

    /**
     * @param uri       name space URI of a variable in the XQuery
     * @param localname name of a variable in the XQuery
     * @param value     long value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, String, long)
     */
    public MinetraXQueryParam(String uri, String localname, long value) {
        this(uri, localname, (Long) value);
    }

    /**
     * @param localname name of a variable in the XQuery
     * @param value     int value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, int)
     */
    public MinetraXQueryParam(String localname, int value) {
        this(null, localname, value);
    }

    /**
     * @param uri       name space URI of a variable in the XQuery
     * @param localname name of a variable in the XQuery
     * @param value     int value to be bound to this variable
     * @see MinetraXQueryQueryIf#setVariable(String, String, int)
     */
    public MinetraXQueryParam(String uri, String localname, int value) {
        this(uri, localname, (Integer) value);
    }

    /**
     * Returns the name space URI of the variable
     *
     * @return the name space URI of the variable
     */
    public String getUri() {
        return uri;
    }

    /**
     * Returns the name of the variable
     *
     * @return the name of the variable
     */
    public String getLocalName() {
        return localName;
    }

    /**
     * Returns the value of the variable
     *
     * @return the value of the variable
     */
    public Iterator<?> getSequence() {
        return sequence;
    }
}
