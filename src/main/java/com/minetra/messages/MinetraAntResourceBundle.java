/*
 * Holds the message table for the Ant tasks as a ListResourceBundle. Each int constant is a
 * message id, and its decimal string, made by asString, is its key in contents. Each value is a
 * MessageFormat template whose {n} slots the caller fills. The String constants are keys that map
 * straight to lower-case nouns. HandleException loads this bundle by class name and looks up
 * IO_ERROR, FILE_NOT_FOUND and SAX_ERROR, while getContents hands the whole table to the
 * ResourceBundle lookup.
 */
package com.minetra.messages;

import java.util.ListResourceBundle;

/**
 * Resources for the Ant task messages.
 */
public class MinetraAntResourceBundle extends ListResourceBundle {

    /*
      * Federation creation message
      */
    public static final int CREATED_FEDERATION = 100;
    /**
     * BOOTSTRAP, PAGESIZE and LOGDIR templates start with spaces, so each prints indented relative
     * to the CREATED_FEDERATION line "Created federation:", with its one value in {0}.
     */
    public static final int BOOTSTRAP = 101;
    public static final int PAGESIZE = 102;
    public static final int LOGDIR = 103;

    /*
      * Federation creation error messages
      */
    public static final int SUPPLY_BOOTSTRAP = 200;
    /**
     * The 200 group templates have no placeholders, so MessageFormat returns them unchanged
     * whatever parameters are passed.
     */
    public static final int SUPPLY_LICENSEKEY = 201;
    public static final int SUPPLY_PASSWORD = 202;

    /*
      * General task messages and error messages
      */
    public static final int ATTRIBUTE_UNSET = 20000;
    public static final int CREATED = 20001;
    /**
     * CREATED_AT uses the same two-slot text as CREATED, and MessageFormat ignores arguments past
     * {1}, so a location passed in {2} or {3} is not shown.
     */
    public static final int CREATED_AT = 20002;
    public static final int DELETED = 20003;
    public static final int DELETED_FROM = 20004;
    public static final int DOESNT_EXIST = 20005;
    public static final int DOESNT_EXIST_AT = 20006;
    public static final int EXISTS = 20007;
    /**
     * The _AT variants take four slots, for example EXISTS_AT with {"library", "docs", "database",
     * "main"} formats to "The library docs exists at database main".
     */
    public static final int EXISTS_AT = 20008;
    public static final int WRITING_AT = 20009;
    /**
     * With {"mode", "fast"} this template gives "Attribute mode was set to an unsupported value
     * (fast)", with {1} inside the parentheses.
     */
    public static final int ATTRIBUTE_UNSUPPORTED_VALUE = 20010;

    /*
      * Generic components for error messages.
      */
    public static final String FEDERATION = "FEDERATION";
    /**
     * These keys are the constant names themselves rather than digit strings, so they can never
     * collide with the numeric message keys in the same table.
     */
    public static final String DATABASE = "DATABASE";
    public static final String LIBRARY = "LIBRARY";
    public static final String INDEX = "INDEX";
    public static final String DIRECTORY = "DIRECTORY";
    public static final String USER = "USER";
    public static final String GROUP = "GROUP";

    /*
      * Federation messages
      */
    public static final int DATABASE_FEDERATION_MIXED = 20150;
    public static final int FEDERATION_DATABASE_UNSET = 20151;
    /**
     * FEDERATION_UPDATED's template has no placeholder and only mentions the license key.
     */
    public static final int FEDERATION_UPDATED = 20152;
    public static final int FEDERATION_EXISTS = 20153;
    public static final int REPLICA_REGISTERED = 20154;
    /**
     * REPLICA_UNREGISTERED fills two slots, the replicator in {0} and the bootstrap file in {1},
     * while REPLICA_REGISTERED fills only {0}.
     */
    public static final int REPLICA_UNREGISTERED = 20155;
    public static final int CLOSING_THE_DRIVER = 20156;

    /*
      * Index messages
      */
    public static final int INDEX_ADDED_2ARGS = 20201;
    /**
     * The suffix counts the slots: INDEX_ADDED_2ARGS fills {0} and {1}, and INDEX_ADDED_3ARGS adds
     * the options in {2}.
     */
    public static final int INDEX_ADDED_3ARGS = 20202;

    /*
      * Library messages
      */
    public static final int LIBRARY_ADDED_PARENT = 20250;
    /**
     * In contents, 20251 is listed before 20250; entry order there does not matter because lookup
     * is by key.
     */
    public static final int LIBRARY_ADDED_NAME_PARENT = 20251;
    public static final int LIBRARY_EXISTS = 20252;
    public static final int LIBRARY_DOESNT_EXIST = 20253;
    public static final int LIBRARY_DELETED = 20254;
    public static final int LIBRARY_NOT_FOUND = 20255;
    public static final int LIBRARYCHILD_NOT_FOUND = 20256;

    /*
      * HandleException messages.
      */
    public static final int IO_ERROR = 20301;
    /**
     * HandleException.ant tests FileNotFoundException before IOException, so that subclass gets
     * FILE_NOT_FOUND (20302) and every other IOException gets IO_ERROR (20301).
     */
    public static final int FILE_NOT_FOUND = 20302;
    /**
     * For example, ant(new SAXException("bad"), "cfg") builds the argument "cfg: bad" and throws
     * "There is a SAX problem with the file: cfg: bad".
     */
    public static final int SAX_ERROR = 20303;

    /**
     * This text also appears in MinetraGeneralErrorResources, but under key 10003 in a separate
     * bundle.
     */
    public static final int FILE_EXISTS = 20400;

    public static final int CLOSING_SESSION = 20500;
    public static final int RESTORING_DATABASE = 20501;
    /**
     * BACKINUP_DATABASE fills three slots in order: what is backed up, the source and the
     * destination.
     */
    public static final int BACKINUP_DATABASE = 20502;
    public static final int FEDERATION_REPLICATED = 20503;
    public static final int DOCUMENT_IS_NEWER = 20504;
    /**
     * PARSING_DOCUMENT and UPLOADING_BLOB both take the file in {0} and the target library in {1}.
     */
    public static final int PARSING_DOCUMENT = 20505;
    public static final int UPLOADING_BLOB = 20506;
    public static final int SERIALIZING = 20507;
    public static final int DESERIALIZING_LIBRARY = 20508;
    public static final int DESERIALIZING_DATABASE_ROOT = 20509;

    /**
     * LI_TOTAL_PAGES is the only id in the 20600 range, and its template takes the total in {0}.
     */
    public static final int LI_TOTAL_PAGES = 20600;

    /**
     * Will convert an <b>int</b> value to a <b>String</b> object
     *
     * @param integer the <b>int</b> value to convert.
     * @return the generated String.
     */
    public static String asString(int integer) {
        // Both the keys in contents and the lookups in HandleException go through this method, so
        // 20301 becomes "20301" on both sides; the plain decimal form, with no grouping or
        // padding, is what makes the keys match.
        return String.valueOf(integer);
    }

    /**
     * Contents of this ResourceBundle.
     */
    public static final Object[][] contents = {

            {FEDERATION, "federation"},
            {DATABASE, "database"},
            {LIBRARY, "library"},
            {INDEX, "index"},
            {DIRECTORY, "directory"},
            {USER, "user"},
            {GROUP, "group"},
            // Federation messages
            {asString(CREATED_FEDERATION), "Created federation:"},
            {asString(BOOTSTRAP), "  bootstrap: {0}"},
            {asString(PAGESIZE), "  pagesize: {0}"},
            {asString(LOGDIR), "    logdir: {0}"},
            {asString(SUPPLY_BOOTSTRAP), "please supply a bootstrap file"},
            {asString(SUPPLY_LICENSEKEY), "please supply a licensekey"},
            {asString(SUPPLY_PASSWORD), "please supply a superuser password"},
            {asString(ATTRIBUTE_UNSET), "The attribute \"{0}\" is required, and cannot be empty!"},
            {asString(CREATED), "Created {0} with name {1}"},
            {asString(CREATED_AT), "Created {0} with name {1}"},
            {asString(DELETED), "Deleted {0} {1}"},
            {asString(DELETED_FROM), "Deleted {0} {1} from {2} {3}"},
            {asString(EXISTS), "The {0} {1} exists"},
            {asString(EXISTS_AT), "The {0} {1} exists at {2} {3}"},
            {asString(DOESNT_EXIST), "The {0} {1} does not exist"},
            {asString(DOESNT_EXIST_AT), "The {0} {1} does not exist at {2} {3}"},
            {asString(WRITING_AT), "Writing {0} at {1}"},
            {asString(ATTRIBUTE_UNSUPPORTED_VALUE), "Attribute {0} was set to an unsupported value ({1})"},
            {asString(DATABASE_FEDERATION_MIXED), "Database and Federation cannot be mixed as nested elements"},
            {asString(FEDERATION_DATABASE_UNSET), "You must set at least one federation or database"},
            {asString(FEDERATION_EXISTS), "Federation at {0} already exists, nothing to do."},
            {asString(FEDERATION_UPDATED), "Updated licensekey"},
            {asString(REPLICA_REGISTERED), "Registering replicator {0}"},
            {asString(REPLICA_UNREGISTERED), "Unregistering replicator {0} from federation with bootstrap file {1}"},
            {asString(CLOSING_THE_DRIVER), "Closing the Federation driver"},
            {asString(INDEX_ADDED_2ARGS), "Added {0} with name {1}"},
            {asString(INDEX_ADDED_3ARGS), "Added {0} with name {1}, and options {2}"},
            {asString(LIBRARY_ADDED_NAME_PARENT), "Created library with {0} under parent {1}"},
            {asString(LIBRARY_ADDED_PARENT), "Created library under parent {0}"},
            {asString(LIBRARY_EXISTS), "Library {0} under parent {1} already exists"},
            {asString(LIBRARY_DOESNT_EXIST), "Library {0} under parent {1} does not exist"},
            {asString(LIBRARY_DELETED), "Library {0} under parent {1} was deleted"},
            {asString(LIBRARY_NOT_FOUND), "No library was found at path \"{0}\""},
            {asString(LIBRARYCHILD_NOT_FOUND), "No librarychild found at the path {0}"},
            // HandleException messages.
            {asString(IO_ERROR), "Task execution has failed due to an IO Error: {0}"},
            {asString(FILE_NOT_FOUND), "Task execution has failed because it did not find file: {0}"},
            {asString(SAX_ERROR), "There is a SAX problem with the file: {0}"},
            {asString(FILE_EXISTS), "File {0} already exists"},
            {asString(CLOSING_SESSION), "Closing driver session"},
            {asString(RESTORING_DATABASE), "Restoring database to bootstrap file {0}"},
            {asString(BACKINUP_DATABASE), "Backing up {0} from {1} to {2}"},
            {asString(FEDERATION_REPLICATED), "Federation fully replicated into file {0}"},
            {asString(DOCUMENT_IS_NEWER), "Document with name {0} is newer or the same in library {1}"},
            {asString(PARSING_DOCUMENT), "Parsing file {0} into library {1}"},
            {asString(UPLOADING_BLOB), "Uploading file {0} into library {1} as BLOB"},
            {asString(SERIALIZING), "Serializing {0}"},
            {asString(DESERIALIZING_LIBRARY), "Deserializing library {0}"},
            {asString(DESERIALIZING_DATABASE_ROOT), "Deserializing root library of {0}"},
            {asString(LI_TOTAL_PAGES), "Total Pages: {0}"},
    };

    /**
     * Retrieves an Object array containing the contents of this ResourceBundle.
     *
     * @return an Object array with (key, message) pairs.
     */
    @Override
    public Object[][] getContents() {
        // Returns the static array itself, from which ListResourceBundle builds its key lookup.
        return contents;
    }
}
