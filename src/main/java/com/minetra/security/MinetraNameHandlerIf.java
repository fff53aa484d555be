package com.minetra.security;

import java.util.Set;

import javax.security.auth.Subject;

/**
 * Tells, after a Java Authentication login, which database user and which
 * groups the authenticated subject stands for. The server creates or updates
 * that user and its group memberships in the database (see
 * {@link MinetraSecurityConfigIf#enableJavaAuthentication}).
 */
public interface MinetraNameHandlerIf {

    /**
     * @param subject the authenticated subject
     * @return the name of the database user
     */
    String getUserName(Subject subject);

    /**
     * @param subject the authenticated subject
     * @return the names of the groups the user belongs to
     */
    Set<String> getGroupNames(Subject subject);
}
