package com.minetra.query.interfaces;

import com.minetra.core.interfaces.MinetraObjectIf;
import com.minetra.dom.interfaces.MinetraDocumentIf;
import com.minetra.util.interfaces.IterableIterator;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.xml.namespace.QName;

/**
 * Object that represents an xquery that has been optimized, and provides an interface
 * for executing and introspecting the query.
 *
 */
public interface MinetraXQueryQueryIf extends MinetraPreparedQueryIf, MinetraObjectIf {

    /**
     * QName of the option for optimizer debugging
     */
    public static final QName MINETRA_OPTIMIZER_DEBUG = new QName("http://www.x-hive.com/2001/08/xquery-functions", "optimizer-debug", "minetra");

    /**
     * QName of the option for query plan debugging
     */
    public static final QName MINETRA_QUERYPLAN_DEBUG = new QName("http://www.x-hive.com/2001/08/xquery-functions", "queryplan-debug", "minetra");

    /**
     * QName of the option for path expression debugging
     */
    public static final QName MINETRA_PATHEXPR_DEBUG = new QName("http://www.x-hive.com/2001/08/xquery-functions", "pathexpr-debug", "minetra");

    /**
     * QName of the option for index debugging
     */
    public static final QName MINETRA_INDEX_DEBUG = new QName("http://www.x-hive.com/2001/08/xquery-functions", "index-debug", "minetra");

    /**
     * QName of the option for ignoring indexes
     */
    public static final QName MINETRA_IGNORE_INDEXES = new QName("http://www.x-hive.com/2001/08/xquery-functions", "ignore-indexes", "minetra");

    /**
     * QName of the option for setting the analyzer class used by full text search
     */
    public static final QName MINETRA_FTS_ANALYZER_CLASS = new QName("http://www.x-hive.com/2001/08/xquery-functions", "fts-analyzer-class", "minetra");
    /**
     * QName of the option for the implicit time zone.
     */
    public static final QName IMPLICIT_TIMEZONE = new QName("http://www.x-hive.com/2001/08/xquery-functions", "implicit-timezone");

    /**
     * QName of the option for the maximum tail recursion depth
     */
    public static final QName MINETRA_MAX_TAIL_RECURSION_DEPTH = new QName("http://www.x-hive.com/2001/08/xquery-functions", "max-tail-recursion-depth", "minetra");

    /**
     * QName of the option for implicit conjunction in full text search.
     */
    public static final QName MINETRA_FTS_IMPLICIT_CONJUNCTION = new QName("http://www.x-hive.com/2001/08/xquery-functions", "fts-implicit-conjunction", "minetra");
    /**
     * QName of the option for the full text search similarity class
     */
    public static final QName MINETRA_FTS_SIMILARITY_CLASS = new QName("http://www.x-hive.com/2001/08/xquery-functions", "fts-similarity-class", "minetra");

    /**
     * QName of the option for parallel execution.
     */
    public static final QName MINETRA_PARALLEL = new QName("http://www.x-hive.com/2001/08/xquery-functions", "parallel", "minetra");

    /**
     * Executes the query in the current context.
     *
     * @return the query results
     */
    IterableIterator<? extends MinetraXQueryValueIf> execute();


    /**
     * Sets an extension function.
     * @param name the function name
     * @param function the function implementation
     */
    void setFunction(String name, MinetraXQueryExtensionFunctionIf function);

    /**
     * Sets an extension function.
     * @param namespaceUri the function namespace
     * @param localName the function local name
     * @param function the function implementation
     */
    void setFunction(String namespaceUri, String localName,
                     MinetraXQueryExtensionFunctionIf function);

    /** Sets an external variable value.
     * @param name the variable name
     * @param values the values
     */
    void setVariable(String name, Iterator<?> values);

    /**
     * Sets an external variable value.
     * @param namespaceUri the variable namespace
     * @param localName the variable local name
     * @param values the values
     */
    void setVariable(String namespaceUri, String localName,
                     Iterator<?> values);

    /**
     * Sets an external variable value.
     * @param name the variable name
     * @param value the value
     */
    void setVariable(String name, Object value);

    /**
     * Sets an external variable value.
     * @param namespaceUri the variable namespace
     * @param localName the variable local name
     * @param value the value
     */
    void setVariable(String namespaceUri, String localName, Object value);

    /**
     * Sets an external variable value.
     * @param name the variable name
     * @param values the values
     */
    void setVariable(String name, Object[] values);

    /**
     * Sets an external variable value.
     * @param namespaceUri the variable namespace
     * @param localName the variable local name
     * @param values the values
     */
    void setVariable(String namespaceUri, String localName,
                     Object[] values);

    /**
     * Sets an external variable value.
     * @param name the variable name
     * @param value the value
     */
    void setVariable(String name, int value);

    /**
     * Sets an external variable value.
     * @param namespaceUri the variable namespace
     * @param localName the variable local name
     * @param value the value
     */
    void setVariable(String namespaceUri, String localName, int value);

    /**
     * Sets an external variable value.
     * @param name the variable name
     * @param value the value
     */
    void setVariable(String name, boolean value);

    /**
     * Sets an external variable value.
     * @param namespaceUri the variable namespace
     * @param localName the variable local name
     * @param value the value
     */
    void setVariable(String namespaceUri, String localName, boolean value);

    /**
     * Sets an external variable value.
     * @param name the variable name
     * @param value the value
     */
    void setVariable(String name, double value);

    /**
     * Sets an external variable value.
     * @param namespaceUri the variable namespace
     * @param localName the variable local name
     * @param value the value
     */
    void setVariable(String namespaceUri, String localName,
                     double value);

    /**
     * Sets an external variable value.
     * @param name the variable name
     * @param value the value
     */
    void setVariable(String name, float value);

    /**
     * Sets an external variable value.
     * @param namespaceUri the variable namespace
     * @param localName the variable local name
     * @param value the value
     */
    void setVariable(String namespaceUri, String localName,
                     float value);

    /**
     * Sets an external variable value.
     * @param name the variable name
     * @param value the value
     */
    void setVariable(String name, long value);

    /**
     * Sets an external variable value.
     * @param namespaceUri the variable namespace
     * @param localName the variable local name
     * @param value the value
     */
    void setVariable(String namespaceUri, String localName, long value);

    /**
     * Returns true if an external variable has been set
     * @param name the variable name
     * @return true if the variable has been set
     */
    boolean isVariableSet(String name);

    /**
     * Returns true if an external variable has been set
     * @param namespaceUri the variable namespace
     * @param localName the variable local name
     * @return true if the variable has been set
     */
    boolean isVariableSet(String namespaceUri, String localName);

    /**
     * Returns true if an external function has been set
     * @param name the function name
     * @return true if the function has been set
     */
    boolean isFunctionSet(String name);
    /**
     * Returns true if an external function has been set
     * @param namespaceURI the function namespace
     * @param localName the function local name
     * @return true if the function has been set
     */
    boolean isFunctionSet(String namespaceURI, String localName);

    /**
     * Sets the creation document of this query.
     *
     * @param doc the creation document
     */
    void setCreationDocument(MinetraDocumentIf doc);

    /**
     * Sets the executor used for parallel execution.
     *
     * @param executor the executor
     */
    void setParallelExecution(Executor executor);

    /**
     * Applies a filter
     *
     * @param filter The filter
     * @param fts the full text search mode
     */
    void setDocumentFilter(MinetraXQueryFilterIf filter, int fts);

    /**
     * Sets a highlighter to this query.
     * @param highlighter The highlighter
     */
    void setHighlighter(MinetraXQueryExtensionFunctionIf highlighter);

    /**
     * Timings of the specific steps.
     * @return the timings
     */
    Map<String, Long> getTimings();

    /**
     * Set the stream for debug purposes.
     *
     * @param debugStream the debug stream
     */
    @Deprecated
    void setDebugStream(PrintStream debugStream);

    /**
     * Set the writer for debug purposes.
     *
     * @param debugStream the debug writer
     */
    void setDebugStream(PrintWriter debugStream);


    /**
     * Set writer for debugging.
     * @param option One of
     *               MinetraXQueryQueryIf.MINETRA_OPTIMIZER_DEBUG,
     *               MinetraXQueryQueryIf.MINETRA_QUERYPLAN_DEBUG,
     *               MinetraXQueryQueryIf.MINETRA_PATHEXPR_DEBUG.
     * @param stream the debug writer
     */
    void setDebugStream(QName option, PrintWriter stream);

    /**
     * Sets the pragma.
     * @param qname The pragma.
     * @param value The pragma value.
     */
    void setOption(QName qname, String value);

}
