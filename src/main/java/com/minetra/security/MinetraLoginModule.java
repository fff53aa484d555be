package com.minetra.security;

import com.minetra.core.interfaces.MinetraGroupIf;
import com.minetra.core.interfaces.MinetraSessionIf;
import com.minetra.core.interfaces.MinetraUserIf;
import com.minetra.error.MinetraException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Default implementation of a Java Authentication based login module. Instances of this clas are
 * not created directly but through a {@link javax.security.auth.login.LoginContext}. The session
 * and database name are taken from the Java {@link Subject} on which it operates.
 * <pre>
 * Sample usage:
 *     import javax.security.auth.login.LoginContext;
 *     import com.minetra.security.MinetraDatabasePrincipal;
 *     import com.minetra.security.MinetraLoginModule;
 *     ...
 *     MinetraSessionIf session = ...;
 *     subject.getPublicCredentials().add(session);
 *     subject.getPrincipals().add(new MinetraDatabasePrincipal(databaseName));
 *     LoginContext context = new LoginContext("Minetra", subject);
 *     context.login();
 * </pre>
 * This module places an {@link MinetraUsernamePrincipal} and {@link MinetraGroupnamePrincipal}s of the
 * authenticated user in the subject on which it operates.
 *
 */
public class MinetraLoginModule implements LoginModule {
    /**
     * login moves INITIALIZED to AUTHENTICATED and commit moves it to COMMITTED. reset returns to
     * INITIALIZED from any state.
     */
    private static enum State {UNINITIALIZED, INITIALIZED, AUTHENTICATED, COMMITTED}

    private State loginState = State.UNINITIALIZED;

    private Subject subject;
    private CallbackHandler callbackHandler;
    private Map<String, ?> sharedState;
    private boolean tryFirstPass;
    private boolean useFirstPass;
    private MinetraSessionIf session;
    private MinetraUsernamePrincipal userPrincipal;
    private Collection<MinetraGroupnamePrincipal> groupPrincipals;

    /**
     * Constructor for the MinetraLoginModule.
     */
    public MinetraLoginModule() {

    }

    /**
     * Initialize this <code>LoginModule</code>.
     *
     * @param subject       {@inheritDoc}
     * @param callbackHandler    {@inheritDoc}
     * @param sharedState   {@inheritDoc}
     * @param options       {@inheritDoc}
     * @see javax.security.auth.spi.LoginModule#initialize(Subject,
     *      CallbackHandler, Map, Map)
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        this.sharedState = sharedState;

        // A missing option or any value other than "true", ignoring case, gives false. A value
        // that is not a String throws ClassCastException.
        tryFirstPass = "true".equalsIgnoreCase((String) options.get("tryFirstPass"));
        useFirstPass = "true".equalsIgnoreCase((String) options.get("useFirstPass"));

        loginState = State.INITIALIZED;
    }

    /**
     * Perform authentication. This method reads the session from the
     * public credentials and the database name from the principals of the subject.
     * Mismatches between the subject's principal and the session's database are not detected.
     *
     * @see javax.security.auth.spi.LoginModule#login()
     */
    public boolean login() throws LoginException {
        Set<MinetraSessionIf> sessionSet = subject.getPublicCredentials(MinetraSessionIf.class);
        // Exactly one session is required; zero or several make login fail before any callback is
        // made.
        if (sessionSet.size() != 1) {
            throw new LoginException("Could not find session in subject");
        }
        session = sessionSet.iterator().next();

        Set<MinetraDatabasePrincipal> dbPrincipalSet = subject.getPrincipals(MinetraDatabasePrincipal.class);
        // The same rule applies to the database principal: exactly one, or login fails.
        if (dbPrincipalSet.size() != 1) {
            throw new LoginException("Could not find database name in subject");
        }
        String database = dbPrincipalSet.iterator().next().getName();

        NameCallback nameCallback = new NameCallback("User name: ");
        PasswordCallback passwordCallback = new PasswordCallback("Password: ", false);
        try {
            // Name and password are requested in a single handler call, so one prompt round
            // collects both.
            callbackHandler.handle(new Callback[]{nameCallback, passwordCallback});
        } catch (UnsupportedCallbackException uce) {
            LoginException le = new LoginException("Unsupported callback " + uce.getCallback());
            le.initCause(uce);
            throw le;
        } catch (IOException ioe) {
            LoginException le = new LoginException(ioe.getMessage());
            le.initCause(ioe);
            throw le;
        }
        String username = nameCallback.getName();
        char[] password = passwordCallback.getPassword();
        try {
            // A failed connect is rethrown as LoginException with the original cause kept, which
            // is what LoginContext expects from a failed login.
            session.connect(username, new String(password), database);
        } catch (MinetraException xe) {
            LoginException le = new LoginException(xe.getMessage());
            le.initCause(xe);
            throw le;
        }

        // Retrieve and store user and group information for later use
        // inside a transaction
        session.begin();
        MinetraUserIf user = session.getUser();
        userPrincipal = new MinetraUsernamePrincipal(user.getName());
        groupPrincipals = new ArrayList<MinetraGroupnamePrincipal>();
        Iterator<? extends MinetraGroupIf> groups = user.groups();
        while (groups.hasNext()) {
            groupPrincipals.add(new MinetraGroupnamePrincipal(groups.next().getName()));
        }
        session.commit();

        // done working with the session, it only served to check the credentials
        session.disconnect();

        // Reached only when every step above succeeded. Any exception leaves the state unchanged,
        // so commit then returns false and adds nothing.
        loginState = State.AUTHENTICATED;
        return true;
    }

    /**
     * Add the principals from this authentication to the subject
     *
     * @see javax.security.auth.spi.LoginModule#commit()
     */
    public boolean commit() throws LoginException {
        // Without a successful login, commit adds no principals and reports false.
        if (loginState != State.AUTHENTICATED) {
            return false;
        }
        // The user principal is added first, then one principal per group the user belonged to at
        // login time.
        subject.getPrincipals().add(userPrincipal);
        subject.getPrincipals().addAll(groupPrincipals);
        loginState = State.COMMITTED;
        return true;
    }

    /**
     * Removes only the principals this module added, then allows login to run again on the same
     * instance.
     */
    private void reset() {
        // A subject's principal set refuses null, and before a successful login there is none.
        if (userPrincipal != null) {
            subject.getPrincipals().remove(userPrincipal);
            subject.getPrincipals().removeAll(groupPrincipals);
        }
        userPrincipal = null;
        groupPrincipals = null;
        loginState = State.INITIALIZED;
    }

    /**
     * Abort authentication, removes principals resulting from {@link #login()}
     * from the subject.
     *
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    public boolean abort() throws LoginException {
        // True only if login had succeeded, but the principals are removed regardless.
        boolean result = loginState == State.AUTHENTICATED
                || loginState == State.COMMITTED;
        reset();
        return result;
    }

    /**
     * Signal log out, removes principals resulting from {@link #login()}
     * from the subject.
     *
     * @see javax.security.auth.spi.LoginModule#logout()
     */
    public boolean logout() throws LoginException {
        // Logout always reports success after removing this module's principals.
        reset();
        return true;
    }
}
