// Stand-in for the DOM Level 3 Abstract Schemas interface org.w3c.dom.as.ASDataType, which no
// served package holds under this name: only the members that the project calls.
package org.w3c.dom.as;

public interface ASDataType {
    short getDataType();
}
