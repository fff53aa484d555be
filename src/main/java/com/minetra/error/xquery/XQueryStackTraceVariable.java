package com.minetra.error.xquery;

import javax.xml.namespace.QName;

/**
 * A variable in scope at a place of an XQuery stack trace, with its value as
 * text.
 */
public class XQueryStackTraceVariable {

    private final QName name;
    private final String value;

    public XQueryStackTraceVariable(QName name, String value) {
        this.name = name;
        this.value = value;
    }

    public QName getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "$" + name + " = " + value;
    }
}
