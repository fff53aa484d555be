package xDB_9_0_1;

import com.minetra.error.xquery.MinetraXQueryParseException;
import com.minetra.error.xquery.MinetraXQuerySecurityException;
import com.minetra.query.interfaces.DefaultMinetraXQueryPolicy;
import com.minetra.query.interfaces.MinetraXQueryPolicyIf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xerces.xs.XSModel;

/**
 * What the compiler knows of the environment of a query: the context node it is compiled
 * against, its settings, the modules imported so far, the schemas loaded and where Java module
 * classes are looked up. A library module is compiled in a module context, which shares the
 * imported modules of the query that imports it.
 */
public class StaticContext {

    private final StoredNode contextNode;
    private final QueryConfig.StaticXQuerySettings settings;
    private final boolean moduleContext;
    private final Map<String, QueryText> modules;
    private final Map<String, XSModel> schemaRegistry;
    /** The modules being compiled, to detect a module that imports itself. */
    private final java.util.Set<String> importing;
    /** The location that relative module locations are resolved against. */
    private String importBase;

    public StaticContext(StoredNode contextNode, QueryConfig.StaticXQuerySettings settings, boolean moduleContext) {
        this(contextNode, settings, moduleContext, new HashMap<String, QueryText>(), new HashMap<String, XSModel>(),
                new java.util.HashSet<String>());
    }

    private StaticContext(StoredNode contextNode, QueryConfig.StaticXQuerySettings settings, boolean moduleContext,
            Map<String, QueryText> modules, Map<String, XSModel> schemaRegistry, java.util.Set<String> importing) {
        this.contextNode = contextNode;
        this.settings = settings;
        this.moduleContext = moduleContext;
        this.modules = modules;
        this.schemaRegistry = schemaRegistry;
        this.importing = importing;
        this.importBase = settings.getBaseURI();
    }

    public StoredNode getContextNode() {
        return contextNode;
    }

    public QueryConfig.StaticXQuerySettings getSettings() {
        return settings;
    }

    public boolean isModuleContext() {
        return moduleContext;
    }

    public MinetraXQueryPolicyIf getAccessPolicy() {
        MinetraXQueryPolicyIf policy = settings.getSecurityPolicy();
        return policy != null ? policy : new DefaultMinetraXQueryPolicy(true);
    }

    /**
     * The class loader that Java modules are loaded with.
     */
    public ClassLoader getJavaContext() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : StaticContext.class.getClassLoader();
    }

    /**
     * The schemas loaded for the query, by target namespace.
     */
    public Map<String, XSModel> getSchemaRegistry() {
        return schemaRegistry;
    }

    /**
     * Loads the class of a Java module (import module namespace x = "java:a.b.C").
     */
    public static ItemFactory loadJavaModule(XQueryStackTraceElementImpl info, String namespace, String className,
            ClassLoader loader) {
        try {
            return new ItemFactory(namespace, Class.forName(className, true, loader));
        } catch (ClassNotFoundException e) {
            throw new MinetraXQueryParseException(info, "XQST0059", "Java module class not found: " + className);
        } catch (LinkageError e) {
            throw new MinetraXQueryParseException(info, "XQST0059", "Java module class cannot be loaded: " + className);
        }
    }

    /**
     * The state of an import in progress, saved while a nested import runs.
     */
    public static final class ModuleImport {
        private final String importBase;

        private ModuleImport(String importBase) {
            this.importBase = importBase;
        }
    }

    public ModuleImport saveModuleImport() {
        return new ModuleImport(importBase);
    }

    public void restoreModuleImport(ModuleImport saved) {
        importBase = saved.importBase;
    }

    /**
     * Finds and compiles the library module with the namespace, from the first of its locations
     * that can be read. A module imported before is not compiled again.
     */
    public QueryText resolveModule(String namespace, List<String> locations, XQueryStackTraceElementImpl info) {
        QueryText module = modules.get(namespace);
        if (module != null) {
            return module;
        }
        if (!getAccessPolicy().allowModuleImport(namespace, locations)) {
            throw new MinetraXQuerySecurityException(info, "XQST0059", "Query not allowed to import module " + namespace);
        }
        String lastError = "no location given";
        for (String location : locations) {
            URL url = resolveLocation(location);
            if (url == null) {
                lastError = "cannot resolve location " + location;
                continue;
            }
            String text;
            try {
                text = read(url);
            } catch (IOException e) {
                lastError = "cannot read " + url + ": " + e.getMessage();
                continue;
            }
            if (!importing.add(namespace)) {
                throw new MinetraXQueryParseException(info, "XQST0073", "Module " + namespace + " imports itself");
            }
            importBase = url.toString();
            StaticContext moduleContext = new StaticContext(contextNode, settings, true, modules, schemaRegistry,
                    importing);
            moduleContext.importBase = importBase;
            try {
                module = XQueryCompiler.compileNamed(text, moduleContext, location, settings);
            } finally {
                importing.remove(namespace);
            }
            modules.put(namespace, module);
            return module;
        }
        throw new MinetraXQueryParseException(info, "XQST0059", "Cannot load module " + namespace + ": " + lastError);
    }

    private URL resolveLocation(String location) {
        try {
            URI uri = new URI(location);
            if (!uri.isAbsolute()) {
                if (importBase != null && new URI(importBase).isAbsolute()) {
                    uri = new URI(importBase).resolve(uri);
                } else {
                    for (URI base : settings.getSchemaLocations()) {
                        URI candidate = base.resolve(uri);
                        if (candidate.isAbsolute()) {
                            return candidate.toURL();
                        }
                    }
                    return new java.io.File(location).toURI().toURL();
                }
            }
            return uri.toURL();
        } catch (URISyntaxException e) {
            return null;
        } catch (IOException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String read(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
