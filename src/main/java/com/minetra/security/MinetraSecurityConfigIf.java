package com.minetra.security;

import javax.security.auth.login.Configuration;

/**
 * A security configuration specific for a database. It is effective only when
 * java authentication is enabled: {@link #usesJavaAuthentication()}.
 * An out-of-the-box login module for Java authentication is {@link MinetraLoginModule}.
 *
 */
public interface MinetraSecurityConfigIf {

    /**
     * Enables Java authentication.
     *
     * @param name               the name of the authentication configuration,
     * @param minetraNameHandlerIf the handler which is permitted to handle name callbacks.
     */
    public void enableJavaAuthentication(String name, MinetraNameHandlerIf minetraNameHandlerIf);

    /**
     * Enables Java authentication with the specified configuration.
     *
     * @param name               the name of the authentication configuration,
     * @param minetraNameHandlerIf the handler which is permitted to handle name callbacks.
     * @param config             the login configuration to use
     */
    public void enableJavaAuthentication(String name, MinetraNameHandlerIf minetraNameHandlerIf, Configuration config);

    /**
     * Disables authentication by java authentication.
     */
    public void disableJavaAuthentication();

    /**
     * Determines whether the current database uses java authentication.
     *
     * @return true if authentication is based on java authentication, otherwise false.
     */
    public boolean usesJavaAuthentication();
}
