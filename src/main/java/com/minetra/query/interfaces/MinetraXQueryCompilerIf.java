package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;

import java.net.URI;

import javax.xml.namespace.QName;

/**
 * The XQuery compiler object.
 *
 */
public interface MinetraXQueryCompilerIf extends MinetraObjectIf {

    /**
     * The constants select skip, lax or strict revalidation for expressions in 'insert', 'replace'
     * and 'transform with' statements, as set by setRevalidationMode and read back by
     * getRevalidationMode.
     */
    public enum RevalidationMode {
        REVALIDATE_SKIP,
        REVALIDATE_LAX,
        REVALIDATE_STRICT
    }

    /**
     * The XML version the query is compiled against, as set by setXMLVersion and read back by
     * getXMLVersion. Only 1.0 and 1.1 can be expressed.
     */
    public enum XMLVersion {
        XML10,
        XML11
    }

    /**
     * Compiles a query.
     * @param query the query text
     * @return the prepared query
     */
    MinetraPreparedQueryIf prepareQuery(String query);

    /**
     * Sets the security policy for this compilation.
     *
     * @param policy the new security policy
     */
    void setSecurityPolicy(MinetraXQueryPolicyIf policy);


    /**
     * Returns the XML version this query is compiled against.
     * @return the XML version this query is compiled against
     */
    XMLVersion getXMLVersion();

    /**
     * Sets the XML version this query is compiled against.
     * @param XMLVersion the XML version this query is compiled against: XML 1.0 or XML 1.1
     */
    void setXMLVersion(XMLVersion XMLVersion);

    /** Sets a namespace mapping
     *
     * @param prefix the namespace prefix
     * @param uri    the namespace URI
     */
    void setNamespace(String prefix, String uri);

    /**
     * Sets an extension function that overrides default function.
     * @param name the function name
     * @param arity the number of arguments
     * @param function the function implementation
     */
    void setFunction(QName name, int arity,
                     MinetraXQueryExtensionFunctionIf function);

    /**
     * Declares an external variable.
     * @param name the variable name
     */
    void addVariable(QName name);

    /**
     * Declares an imported module.
     * @param namespaceURI the module namespace
     * @param location the module location
     * @param moreLocations further module locations
     */
    void addModuleImport(String namespaceURI, String location, String... moreLocations);

    /**
     * Sets an option, as a 'declare option' statement would.
     * @param name the option name
     * @param value the option value
     */
    void setOption(QName name, String value);

    /**
     * Gets the default collation.
     *
     * @return default collation
     */
    String getDefaultCollation();

    /**
     * Sets the default collation.
     *
     * @param defaultCollation default collation
     */
    void setDefaultCollation(String defaultCollation);


    /**
     * Checks the construction mode.
     *
     * @return true if the construction mode is preserve, false if the construction mode is strip
     */
    boolean isConstructionModePreserve();

    /**
     * Sets the construction mode.
     *
     * @param constructionModePreserve true if the construction mode is preserve, false if the construction mode is strip
     */
    void setConstructionModePreserve(boolean constructionModePreserve);

    /**
     * Checks the ordering mode.
     *
     * @return true if the ordering mode is ordered, false if the ordering mode is unordered
     */
    boolean isOrdered();

    /**
     * Sets the ordering mode.
     *
     * @param ordered true if the ordering mode is ordered, false if the ordering mode is unordered
     */
    void setOrdered(boolean ordered);

    /**
     * Checks the empty order decleration.
     *
     * @return true if the empty order mode is least, false if the empty order mode is greatest
     */
    boolean isEmptyOrdersLeast();

    /**
     * Sets the empty order decleration.
     *
     * @param emptyOrderLeast true if the empty order mode is least, false if the empty order mode is greatest
     */
    void setEmptyOrdersLeast(boolean emptyOrderLeast);

    /**
     * Checks the boundary-space decleration.
     *
     * @return true if the boundary-space decleration is strip, false if the boundary-space decleration is preserve
     */
    boolean isBoundarySpacePolicyStrip();

    /**
     * Sets the boundary space policy
     *
     * @param boundarySpacePolicyStrip true if the boundary-space decleration is strip, false if the boundary-space decleration is preserve
     */
    void setBoundarySpacePolicyStrip(boolean boundarySpacePolicyStrip);

    /**
     * Gets the base URI
     *
     * @return base URI
     */
    String getBaseURI();

    /**
     * Sets the base URI
     * @param baseURI base URI
     */
    void setBaseURI(String baseURI);

    /**
     * Sets the revalidation mode, i.e. whether the expressions in an 'insert', 'replace' or 'transform with' statement have to be (re)validated.
     * @param mode the revalidation mode
     */
    void setRevalidationMode(RevalidationMode mode);

    /**
     * Returns the revalidation mode.
     * @return the revalidation mode to be used
     */
    RevalidationMode getRevalidationMode();

    /**
     * Adds a location to use for looking up modules that have been imported without specifying any URIs to use.
     * @param importLocation A URI from which to load modules
     */
    void addImportLocation(URI importLocation);

}
