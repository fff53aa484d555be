package com.minetra;

import java.io.File;

import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.core.interfaces.MinetraSessionIf;

/** A new federation in a test's folder, opened through the public API. */
public final class TestFederation {

    private TestFederation() {
    }

    /** Creates a federation in the folder with the superuser's password and opens its driver. */
    public static MinetraDriverIf open(File folder, String password) {
        String boot = new File(folder, "fed.boot").getPath();
        MinetraDriverFactory.getFederationFactory().createFederation(boot, new File(folder, "log").getPath(), 8192,
                password);
        MinetraDriverIf driver = MinetraDriverFactory.getDriver(boot);
        driver.init(100);
        return driver;
    }

    /** A new session of the driver, connected as the superuser. */
    public static MinetraSessionIf superuser(MinetraDriverIf driver, String password) {
        MinetraSessionIf session = driver.createSession();
        session.connect("superuser", password, null);
        return session;
    }
}
