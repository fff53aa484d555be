/*
 * Collects the static XQuery settings of a session in one StaticXQuerySettings object and compiles
 * queries with a snapshot of them. Each setter writes straight into that object, with null for the
 * security policy or XML version falling back to the initial default. Both prepareQuery methods
 * pass a copy, so calls made after preparing do not reach an already prepared query. The copy gets
 * new maps and lists but shares their elements, such as the policy, the function triples and the
 * location arrays. Module imports are keyed by a QName whose local part is a declared prefix for
 * the namespace, or else a generated name.
 */
package xDB_9_0_1;

import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.query.interfaces.DefaultMinetraXQueryPolicy;
import com.minetra.query.interfaces.MinetraPreparedQueryIf;
import com.minetra.query.interfaces.MinetraXQueryCompilerIf;
import com.minetra.query.interfaces.MinetraXQueryExtensionFunctionIf;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * The XQuery compiler of a session: it collects the static settings (namespaces, variables,
 * functions, modules, options and the prolog defaults) and prepares queries with them.
 */
public class QueryConfig implements MinetraXQueryCompilerIf {

    /**
     * The owning session, passed as the session of queries compiled against the database root.
     */
    private final AbstractSession session;
    /**
     * The live settings that every setter changes; both prepareQuery methods hand out copies of
     * it, not the object itself.
     */
    private final StaticXQuerySettings settings = new StaticXQuerySettings();

    public QueryConfig(AbstractSession session) {
        this.session = session;
    }

    public MinetraSessionIf getSession() {
        return session;
    }

    /**
     * Compiles the query against the database root; later changes to this compiler do not affect
     * the prepared query.
     */
    public MinetraPreparedQueryIf prepareQuery(String query) {
        // The cast to the session interface selects the constructor overload that takes a session
        // rather than a context node.
        return new PreparedQuery(query, (MinetraSessionIf) session, settings.copy());
    }

    /** Compiles the query against the given node, as the queries that a node runs. */
    public PreparedQuery prepareQuery(String query, StoredNode contextNode) {
        // Same snapshot rule as above: the query keeps its own copy, so namespaces or options set
        // afterwards do not reach it.
        return new PreparedQuery(query, contextNode, settings.copy());
    }

    public void setSecurityPolicy(MinetraXQueryPolicyIf policy) {
        // A null policy is replaced by the default policy built with true, the same one a new
        // settings object starts with.
        settings.securityPolicy = policy != null ? policy : new DefaultMinetraXQueryPolicy(true);
    }

    public XMLVersion getXMLVersion() {
        return settings.xmlVersion;
    }

    public void setXMLVersion(XMLVersion version) {
        // Null falls back to XML 1.0, the initial value.
        settings.xmlVersion = version != null ? version : XMLVersion.XML10;
    }

    public void setNamespace(String prefix, String uri) {
        // A second call with the same prefix replaces its URI but keeps the prefix's original
        // position in the LinkedHashMap, which addModuleImport iterates.
        settings.namespaces.put(prefix, uri);
    }

    public void setFunction(QName name, int arity, MinetraXQueryExtensionFunctionIf function) {
        // Appended with no duplicate check, so registering the same name and arity twice keeps
        // both entries; the arity is boxed to fit the Triple.
        settings.extensionFunctions.add(new Triple<QName, Integer, MinetraXQueryExtensionFunctionIf>(name,
                Integer.valueOf(arity), function));
    }

    public void addVariable(QName name) {
        // Each name is added once, in order of first declaration; the contains check is linear in
        // the number of variables.
        if (!settings.declaredVariables.contains(name)) {
            settings.declaredVariables.add(name);
        }
    }

    /**
     * The module is bound under a prefix equal to nothing but its namespace: its functions are
     * called with a prefix that the query or {@link #setNamespace} declares.
     */
    public void addModuleImport(String namespaceURI, String location, String... moreLocations) {
        // Joins the required first location and the optional rest, first location at index 0;
        // "a.xq" with {"b.xq"} gives {"a.xq", "b.xq"}.
        String[] locations = new String[moreLocations.length + 1];
        locations[0] = location;
        System.arraycopy(moreLocations, 0, locations, 1, moreLocations.length);
        // The search does not stop at the first match, so when several prefixes are bound to the
        // namespace, the last one in insertion order wins.
        String prefix = null;
        for (Map.Entry<String, String> ns : settings.namespaces.entrySet()) {
            if (ns.getValue().equals(namespaceURI)) {
                prefix = ns.getKey();
            }
        }
        // Without a declared prefix, the local part is "module" plus the current number of
        // modules, e.g. "module0" for the first import. QName equality compares namespace and
        // local part only, so importing the same namespace under the same name again replaces its
        // locations.
        settings.modules.put(new QName(namespaceURI, prefix != null ? prefix : "module" + settings.modules.size()),
                locations);
    }

    public void setOption(QName name, String value) {
        // Setting an option again under the same name replaces the earlier value.
        settings.options.put(name, value);
    }

    public String getDefaultCollation() {
        return settings.defaultCollation;
    }

    public void setDefaultCollation(String defaultCollation) {
        // Stored as given, null included; the URI is not checked against known collations here.
        settings.defaultCollation = defaultCollation;
    }

    public boolean isConstructionModePreserve() {
        return settings.constructionModePreserve;
    }

    public void setConstructionModePreserve(boolean preserve) {
        // True, the initial value, means preserve.
        settings.constructionModePreserve = preserve;
    }

    public boolean isOrdered() {
        return settings.ordered;
    }

    public void setOrdered(boolean ordered) {
        // True, the initial value, means ordered.
        settings.ordered = ordered;
    }

    public boolean isEmptyOrdersLeast() {
        return settings.emptyLeast;
    }

    public void setEmptyOrdersLeast(boolean emptyOrderLeast) {
        // False, the initial value, means empty sequences order greatest.
        settings.emptyLeast = emptyOrderLeast;
    }

    public boolean isBoundarySpacePolicyStrip() {
        return settings.boundarySpaceStrip;
    }

    public void setBoundarySpacePolicyStrip(boolean strip) {
        // True, the initial value, means boundary whitespace is stripped.
        settings.boundarySpaceStrip = strip;
    }

    public String getBaseURI() {
        return settings.baseURI;
    }

    public void setBaseURI(String baseURI) {
        // Stored without validation; null means no base URI is set.
        settings.baseURI = baseURI;
    }

    public void setRevalidationMode(RevalidationMode mode) {
        // Stored as given; null is not turned back into the lax default here.
        settings.revalidationMode = mode;
    }

    public RevalidationMode getRevalidationMode() {
        return settings.revalidationMode;
    }

    public void addImportLocation(URI importLocation) {
        // Locations accumulate in call order, duplicates included.
        settings.importLocations.add(importLocation);
    }

    /**
     * The static settings that a query is compiled with. The defaults are those of the XQuery
     * specification: ordered, empty greatest, boundary-space strip, construction preserve and lax
     * revalidation.
     */
    public static final class StaticXQuerySettings {
        /**
         * Not null after construction: both constructors and QueryConfig.setSecurityPolicy
         * substitute a default for null.
         */
        private MinetraXQueryPolicyIf securityPolicy;
        private XMLVersion xmlVersion = XMLVersion.XML10;
        /**
         * Prefix-to-URI bindings, iterated in insertion order.
         */
        private final Map<String, String> namespaces = new LinkedHashMap<String, String>();
        /**
         * Each entry is the function name, its arity and the implementation; one name may appear
         * with several arities.
         */
        private final List<Triple<QName, Integer, MinetraXQueryExtensionFunctionIf>> extensionFunctions =
                new ArrayList<Triple<QName, Integer, MinetraXQueryExtensionFunctionIf>>();
        private final List<QName> declaredVariables = new ArrayList<QName>();
        /**
         * Keyed by a QName of module namespace and prefix, with the location array given at import
         * time.
         */
        private final Map<QName, String[]> modules = new LinkedHashMap<QName, String[]>();
        private final Map<QName, String> options = new LinkedHashMap<QName, String>();
        private final List<URI> importLocations = new ArrayList<URI>();
        private String defaultCollation;
        private boolean constructionModePreserve = true;
        private boolean ordered = true;
        private boolean emptyLeast;
        private boolean boundarySpaceStrip = true;
        private String baseURI;
        /**
         * Lax revalidation until a setter changes it.
         */
        private RevalidationMode revalidationMode = RevalidationMode.REVALIDATE_LAX;

        /**
         * Delegates so that a fresh settings object starts with the default policy built with
         * true.
         */
        public StaticXQuerySettings() {
            this(new DefaultMinetraXQueryPolicy(true));
        }

        public StaticXQuerySettings(MinetraXQueryPolicyIf securityPolicy) {
            this.securityPolicy = securityPolicy != null ? securityPolicy : new DefaultMinetraXQueryPolicy(true);
        }

        /**
         * New containers are created for the copy, so adding to either side later leaves the other
         * unchanged; the objects inside the containers are shared.
         */
        StaticXQuerySettings copy() {
            // The current policy is never null here, so the constructor substitutes no default.
            StaticXQuerySettings copy = new StaticXQuerySettings(securityPolicy);
            copy.xmlVersion = xmlVersion;
            copy.namespaces.putAll(namespaces);
            copy.extensionFunctions.addAll(extensionFunctions);
            copy.declaredVariables.addAll(declaredVariables);
            copy.modules.putAll(modules);
            copy.options.putAll(options);
            copy.importLocations.addAll(importLocations);
            copy.defaultCollation = defaultCollation;
            copy.constructionModePreserve = constructionModePreserve;
            copy.ordered = ordered;
            copy.emptyLeast = emptyLeast;
            copy.boundarySpaceStrip = boundarySpaceStrip;
            copy.baseURI = baseURI;
            copy.revalidationMode = revalidationMode;
            return copy;
        }

        public MinetraXQueryPolicyIf getSecurityPolicy() {
            return securityPolicy;
        }

        public XMLVersion getXQueryVersion() {
            return xmlVersion;
        }

        /**
         * Returns the live map rather than a copy, so a caller that changes it changes these
         * settings.
         */
        public Map<String, String> getNamespaces() {
            return namespaces;
        }

        public Collection<Triple<QName, Integer, MinetraXQueryExtensionFunctionIf>> getExtensionFunctions() {
            return extensionFunctions;
        }

        public List<QName> getDeclaredVariables() {
            return declaredVariables;
        }

        /**
         * The modules to import, by a name whose namespace is the module's and whose local part is
         * the prefix to bind it to, with their locations.
         */
        public Map<QName, String[]> getModules() {
            return modules;
        }

        public Map<QName, String> getOptions() {
            return options;
        }

        /**
         * The locations where imported schemas and modules are looked for.
         */
        public List<URI> getSchemaLocations() {
            return importLocations;
        }

        public String getDefaultCollation() {
            return defaultCollation;
        }

        public boolean isConstructionModePreserve() {
            return constructionModePreserve;
        }

        public boolean isOrdered() {
            return ordered;
        }

        public boolean isEmptyLeast() {
            return emptyLeast;
        }

        public boolean isBoundarySpacePolicyStrip() {
            return boundarySpaceStrip;
        }

        public String getBaseURI() {
            return baseURI;
        }

        public RevalidationMode getRevalidationMode() {
            return revalidationMode;
        }
    }
}
