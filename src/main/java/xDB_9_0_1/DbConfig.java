package xDB_9_0_1;

import com.minetra.error.MinetraException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Database configuration. Singleton class holding properties like default
 * database name, administrator id, et cetera.
 * <p>
 *
 * All the property names are case sensitive.
 */

public final class DbConfig extends Properties {

    private static DbConfig instance;

    public static void resetInstance() {
        instance = null;
    }

    private static DbConfig getInstance() {
        if (instance == null) {
            // Created lazily with defaults; after a reset, the next call starts over from
            // defaults.
            instance = new DbConfig();
        }
        return instance;
    }

    private DbConfig() {
        // Defaults are set before any file is loaded, so file entries override them and keys
        // absent from the file keep their defaults.
        this.setDefaults();
    }

    /**
     * Sets the default properties.
     */
    public void setDefaults() {
        this.put("com.minetra.core.defaultdatabase", "MinetraDatabase.bootstrap");
        this.put("com.minetra.core.administrator", "Administrator");
        this.put("com.minetra.core.superusername", "superuser");
        this.put("com.minetra.core.defaultownerauthority", "7");
        this.put("com.minetra.core.defaultgroupauthority", "7");
        this.put("com.minetra.core.defaultotherauthority", "7");
        this.put("com.minetra.core.parser.storeEntities", "true");
        this.put("com.minetra.index.fti.xhiveftiengine", "com.minetra.index.fti.lucene.MinetraLuceneFTIEngine");
    }

    /**
     * Loads configuration properties from a file.
     *
     * @param bootStrapFileName
     *        The name of the file to load the properties from
     * @throws MinetraException if the file cannot be loaded
     */
    public static void load(String bootStrapFileName) {
        try {
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(bootStrapFileName))) {
                DbConfig.getInstance().load(in);
            }
        } catch (final Exception e) {
            // On failure the instance is dropped, so partly loaded values never survive; every
            // failure becomes error 2301.
            resetInstance();
            throw new MinetraException(2301, e, new Object[] {});
        }
    }

    // For strings only
    public static String requireString(String propertyName) {
        final String value = DbConfig.getInstance().getProperty(propertyName);
        if (value == null) {
            // A missing property is an error (2302), never a null return.
            throw new MinetraException(2302, propertyName);
        }
        return value;
    }
    
    public static String getString(String propertyName) {
    	return requireString(propertyName);
    }

    // For int values, parse from string
    public static int getInt(String propertyName) {
        final String value = requireString(propertyName);
        try {
            // A value with surrounding spaces or a non-numeric value fails here and becomes error
            // 2303.
            return Integer.parseInt(value);
        } catch (final NumberFormatException nfe) {
            final Object[] parameters = new Object[] { value, propertyName };
            throw new MinetraException(2303, nfe, parameters);
        }
    }

    // For boolean values, parse from string
    public static boolean getBoolean(String propertyName) {
        // Any value other than true, ignoring case, yields false.
        return Boolean.valueOf(requireString(propertyName)).booleanValue();
    }

    /**
     * @return the pathname of the default database.
     */
    public static String getDatabasePath() {
        // databasepath has no default, so it must come from the file or from setStringProperty.
        final String fdPrefix = getString("com.minetra.core.databasepath");
        final String defDB = getString("com.minetra.core.defaultdatabase");
        String sep = System.getProperty("file.separator");
        String os = System.getProperty("os.name");
        if (os == null) {
            os = "WINDOWS";
        }
        // The backslash is used only when file.separator is unset and os.name is unset or starts
        // with WINDOWS; otherwise the separator is '/'. Example: /data and the default name give
        // /data/MinetraDatabase.bootstrap.
        if (sep == null && os.toUpperCase(Locale.ENGLISH).startsWith("WINDOWS")) {
            sep = "\\";
        } else {
            sep = "/";
        }
        final StringBuilder result = new StringBuilder();
        result.append(fdPrefix);
        result.append(sep);
        result.append(defDB);
        return result.toString();
    }
    
    public static void setStringProperty(String propertyName, String value) {
    	getInstance().setProperty(propertyName, value);
    }
}
