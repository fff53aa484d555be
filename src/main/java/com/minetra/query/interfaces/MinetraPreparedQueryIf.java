package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.dom.interfaces.MinetraNodeIf;
import com.minetra.util.interfaces.IterableIterator;

import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Object that represents an xquery that has been optimized.
 */

public interface MinetraPreparedQueryIf {

    /**
     * URI used for declaring local functions in XQuery.
     */
    public final static String XQUERY_LOCAL = "http://www.w3.org/2005/xquery-local-functions";

    /**
     * Creates an MinetraXQueryQueryIf for the specified session.
     * @param session the session in which the query runs
     * @return the query object
     */
    MinetraXQueryQueryIf createQuery(MinetraSessionIf session);

    /**
     * Creates an MinetraXQueryQueryIf, using contextNode as context item.
     * @param contextNode the context node
     * @return the query object
     */
    MinetraXQueryQueryIf createQuery(MinetraNodeIf contextNode);

    /**
     * Executes the query in the specified session.
     * @param session the session in which the query runs
     * @return the query results
     */
    IterableIterator<? extends MinetraXQueryValueIf> execute(MinetraSessionIf session);

    /**
     * Executes the query in the specified session with the default document.
     * @param session the session in which the query runs
     * @param defaultDocument the default document
     * @return the query results
     */
    IterableIterator<? extends MinetraXQueryValueIf> execute(MinetraSessionIf session, MinetraDocumentIf defaultDocument);

    /**
     * Executes the query while using the specified node as the context node.
     * @param contextNode the context node
     * @return the query results
     */
    IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf contextNode);

    /**
         * Executes the query while using the specified node as the context node with the specified document used for
         * fn:doc(())
         *
         * @param contextNode     the context node
         * @param defaultDocument the default document
         * @return the query results
         */
        IterableIterator<? extends MinetraXQueryValueIf> executeOn(MinetraNodeIf contextNode, MinetraDocumentIf defaultDocument);

    /**
     * Returns a list with the QNames of all external variables that are declared by this query.
     * @return the names of the external variables
     */
    List<QName> getExternalVariableNames();

    /**
     * Returns a list with the QNames of all external functions that are declared by this query.
     * @return the names of the external functions
     */
    List<QName> getExternalFunctionNames();

    /**
     * Returns a map containing the options assigned through {@link MinetraXQueryQueryIf#setOption(javax.xml.namespace.QName, String)}.
     * @return the options of this query
     */
    Map<QName, String> getOptions();

    /**
     * Sets the security policy for this query.
     *
     * @param policy the new security policy
     */
    void setSecurityPolicy(MinetraXQueryPolicyIf policy);
}
