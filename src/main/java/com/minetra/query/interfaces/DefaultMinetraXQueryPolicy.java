package com.minetra.query.interfaces;

import java.util.List;

/**
 * Default security policy implementation.
 *
 */
public class DefaultMinetraXQueryPolicy implements MinetraXQueryPolicyIf {
    /**
     * This one flag answers every check; the URL, class name, namespace and location arguments are
     * never consulted, so a policy can't allow some imports and refuse others.
     */
    private final boolean allow;

    /**
     * Constructor
     * @param allow allow XUpdate and all extensions if true, otherwise allow none
     */
    public DefaultMinetraXQueryPolicy(boolean allow) {
        this.allow = allow;
    }

    /**
     * {@inheritDoc}
     */
    public boolean allowUpdates() {
        return allow;
    }

    /**
     * {@inheritDoc}
     */
    public boolean allowUrlParse(String url) {
        return allow;
    }

    /**
     * {@inheritDoc}
     */
    public boolean allowMinetraJava(String className) {
        return allow;
    }

    /**
     * {@inheritDoc}
     */
    public boolean allowModuleImport(String namespace, List<String> locations) {
        return allow;
    }

    /**
     * {@inheritDoc}
     */
    public boolean allowSchemaImport(String namespace, String location) {
        return allow;
    }
}
