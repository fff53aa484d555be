package com.minetra.util;

/**
 * Checks a licence key before a user other than the super user logs in.
 * No rule for valid keys is available, so no key is accepted: every key is
 * refused with a message.
 */
public final class LicenseKeyCheck {

    private LicenseKeyCheck() {
    }

    /**
     * Checks a licence key.
     *
     * @param key the licence key
     * @return null if the key is valid, otherwise the reason why it is refused;
     *         this check refuses every key
     */
    public static String checkLicense(String key) {
        return "The license key is not valid";
    }
}
