package com.minetra.query.interfaces;

import java.util.List;

/**
 * Security policy object that determines what sort of statements are allowed to be
 * performed in a query, and whether module and schema imports are allowed.
 *
 */
public interface MinetraXQueryPolicyIf {

    /**
     * Returns true if XUpdate statements are allowed.
     *
     * @return true if XUpdate statements are allowed, false otherwise.
     */
    boolean allowUpdates();

    /**
     * Returns true if fn:parse-xml-document or fn:parse-html-document
     * may be called with the specified URL.
     *
     * @param url url from which to read an XML document
     * @return true if fn:parse-xml-document and fn:parse-html-document are allowed
     * to perform that operation, false otherwise
     */
    boolean allowUrlParse(String url);

    /**
     * Returns true if creation of function through the MinetraJavaFunction api is allowed
     * for the specified class.
     *
     * @param classname name of the class the function is in
     * @return true if functions from this class can be created through the MinetraJavaFunction api
     */
    boolean allowMinetraJava(String classname);

    /**
     * Returns true if the specified module may be imported.
     *
     * @param namespace namespace of the module that is imported
     * @param locations list of locations at which the module may be located
     * @return true if the module may be imported
     */
    boolean allowModuleImport(String namespace, List<String> locations);

    /**
     * Returns true if the specified schema may be imported.
     *
     * @param namespace namespace of the schema that is imported
     * @param location  location the schema must be read from
     * @return true if the schema may be imported
     */
    boolean allowSchemaImport(String namespace, String location);

}
