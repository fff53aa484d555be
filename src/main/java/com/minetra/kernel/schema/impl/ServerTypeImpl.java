/*
 * Maps a server configuration XML element onto typed Java accessors on top of the XMLBeans store.
 * It covers one single-valued log child read at index 0 and three repeatable children: replicator,
 * database and index-plugin. It also covers four attributes: version, pagesize, license and
 * passwd. Each accessor takes the shared monitor() lock and calls check_orphaned() before reading
 * or editing the store from get_store(), keyed by one of the QName constants. Single-value setters
 * find the existing node and create it only when it is absent. The List views keep no data and
 * forward every call to the indexed accessors, so they follow the current XML.
 */
package com.minetra.kernel.schema.impl;

import com.minetra.kernel.schema.DatabaseType;
import com.minetra.kernel.schema.IndexPluginType;
import com.minetra.kernel.schema.LogType;
import com.minetra.kernel.schema.ReplicatorType;
import com.minetra.kernel.schema.ServerType;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.apache.xmlbeans.SchemaType;
import org.apache.xmlbeans.SimpleValue;
import org.apache.xmlbeans.XmlToken;
import org.apache.xmlbeans.XmlUnsignedShort;
import org.apache.xmlbeans.impl.values.XmlComplexContentImpl;

/**
 * Extends the XMLBeans complex-content base, which supplies the store, the lock and the orphan
 * check; this class only turns names into store calls.
 */
public class ServerTypeImpl extends XmlComplexContentImpl implements ServerType
{
	private static final long serialVersionUID = 1L;

	/**
	 * Hands the schema type straight to the base class; no field of this class is set, since all
	 * element and attribute data lives in the store.
	 */
	public ServerTypeImpl(SchemaType sType)
    {
        super(sType);
    }

    /**
     * Every QName here has an empty namespace URI, so lookups match by local name alone, and an
     * element written with a namespace is not found by these calls.
     */
    private static final javax.xml.namespace.QName LOG$0 = 
        new javax.xml.namespace.QName("", "log");
    private static final javax.xml.namespace.QName REPLICATOR$2 = 
        new javax.xml.namespace.QName("", "replicator");
    private static final javax.xml.namespace.QName DATABASE$4 = 
        new javax.xml.namespace.QName("", "database");
    /**
     * The XML local name keeps its hyphen while the Java accessors read IndexPlugin; the string
     * here is the one that must match the document.
     */
    private static final javax.xml.namespace.QName INDEXPLUGIN$6 = 
        new javax.xml.namespace.QName("", "index-plugin");
    /**
     * VERSION$8 through PASSWD$14 are used only with the attribute calls of the store, never with
     * the element calls.
     */
    private static final javax.xml.namespace.QName VERSION$8 = 
        new javax.xml.namespace.QName("", "version");
    private static final javax.xml.namespace.QName PAGESIZE$10 = 
        new javax.xml.namespace.QName("", "pagesize");
    private static final javax.xml.namespace.QName LICENSE$12 = 
        new javax.xml.namespace.QName("", "license");
    private static final javax.xml.namespace.QName PASSWD$14 = 
        new javax.xml.namespace.QName("", "passwd");
    
    
    /**
     * Gets the "log" element
     */
    public LogType getLog()
    {
        // The lookup asks for the log child at index 0, so only the first log element is ever
        // returned even if addNewLog has put more into the store.
        synchronized (monitor())
        {
            check_orphaned();
            LogType target = null;
            target = (LogType)get_store().find_element_user(LOG$0, 0);
            // Null passes through unchanged and means no log element exists; nothing is created by
            // reading.
            if (target == null)
            {
                return null;
            }
            return target;
        }
    }
    
    /**
     * Sets the "log" element
     */
    public void setLog(LogType log)
    {
        synchronized (monitor())
        {
            check_orphaned();
            LogType target = null;
            // Reusing the first log child when there is one keeps repeated calls from adding
            // elements; a new one is appended only when none exists.
            target = (LogType)get_store().find_element_user(LOG$0, 0);
            if (target == null)
            {
                target = (LogType)get_store().add_element_user(LOG$0);
            }
            // Writes the value of log into the store node found or created above, so the node the
            // store holds is target, not the argument.
            target.set(log);
        }
    }
    
    /**
     * Appends and returns a new empty "log" element
     */
    public LogType addNewLog()
    {
        synchronized (monitor())
        {
            check_orphaned();
            LogType target = null;
            // Appends without checking for an existing log; with one log present a call leaves
            // two, and getLog and setLog keep using the first.
            target = (LogType)get_store().add_element_user(LOG$0);
            return target;
        }
    }
    
    /**
     * Gets a List of "replicator" elements
     */
    public List<ReplicatorType> getReplicatorList()
    {
        // Declared inside the method so each instance is bound to this object; it stores nothing,
        // and every call goes back through the locked accessors, so a list obtained earlier
        // reflects later edits made by any path.
        final class ReplicatorList extends AbstractList<ReplicatorType>
        {
            public ReplicatorType get(int i)
                { return ServerTypeImpl.this.getReplicatorArray(i); }
            
            public ReplicatorType set(int i, ReplicatorType o)
            {
                // The old node is read before the write so it can be returned as the List contract
                // requires; get and set each take the lock on their own, so another thread could
                // change the element in between.
                ReplicatorType old = ServerTypeImpl.this.getReplicatorArray(i);
                ServerTypeImpl.this.setReplicatorArray(i, o);
                return old;
            }
            
            /**
             * Adding inserts an empty replicator at i and then writes o into it; with 2 elements,
             * add(2, o) appends and add(0, o) moves the existing ones to indexes 1 and 2.
             */
            public void add(int i, ReplicatorType o)
                { ServerTypeImpl.this.insertNewReplicator(i).set(o); }
            
            public ReplicatorType remove(int i)
            {
                // Fetching first makes a bad index throw IndexOutOfBoundsException before anything
                // is removed.
                ReplicatorType old = ServerTypeImpl.this.getReplicatorArray(i);
                ServerTypeImpl.this.removeReplicator(i);
                return old;
            }
            
            /**
             * AbstractList builds iteration, contains and equals from this count plus get(i), so
             * it must always match the store.
             */
            public int size()
                { return ServerTypeImpl.this.sizeOfReplicatorArray(); }
            
        }
        
        // Only the orphan check and construction run under the lock; no lock is held while the
        // caller uses the returned list.
        synchronized (monitor())
        {
            check_orphaned();
            return new ReplicatorList();
        }
    }
    
    /**
     * Gets array of all "replicator" elements
     */
    public ReplicatorType[] getReplicatorArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            List<ReplicatorType> targetList = new ArrayList<ReplicatorType>();
            // find_all_element_users fills targetList with every replicator child; the array built
            // from it is a fresh snapshot whose length does not follow later adds or removes, and
            // with no replicators it has length zero.
            get_store().find_all_element_users(REPLICATOR$2, targetList);
            ReplicatorType[] result = new ReplicatorType[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets ith "replicator" element
     */
    public ReplicatorType getReplicatorArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ReplicatorType target = null;
            // The store answers null when no replicator exists at i, which is turned into
            // IndexOutOfBoundsException; with 3 replicators, i = 3 throws.
            target = (ReplicatorType)get_store().find_element_user(REPLICATOR$2, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "replicator" element
     */
    public int sizeOfReplicatorArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Counts only children named replicator; log, database and index-plugin children do
            // not add to it.
            return get_store().count_elements(REPLICATOR$2);
        }
    }
    
    /**
     * Sets array of all "replicator" element
     */
    public void setReplicatorArray(ReplicatorType[] replicatorArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // arraySetterHelper makes the replicator children match replicatorArray as a whole, so
            // an empty array leaves no replicator children.
            arraySetterHelper(replicatorArray, REPLICATOR$2);
        }
    }
    
    /**
     * Sets ith "replicator" element
     */
    public void setReplicatorArray(int i, ReplicatorType replicator)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ReplicatorType target = null;
            // Writes into the element already at i instead of inserting, so the count never
            // changes; an index equal to the size throws rather than appending.
            target = (ReplicatorType)get_store().find_element_user(REPLICATOR$2, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(replicator);
        }
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "replicator" element
     */
    public ReplicatorType insertNewReplicator(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            ReplicatorType target = null;
            // The new element takes index i and those from i onward move up by one; with 2
            // replicators, inserting at 1 turns the old index 1 into index 2.
            target = (ReplicatorType)get_store().insert_element_user(REPLICATOR$2, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "replicator" element
     */
    public ReplicatorType addNewReplicator()
    {
        synchronized (monitor())
        {
            check_orphaned();
            ReplicatorType target = null;
            // The new replicator is empty and goes after every existing one; callers fill it
            // through the returned object, which stays attached to this element.
            target = (ReplicatorType)get_store().add_element_user(REPLICATOR$2);
            return target;
        }
    }
    
    /**
     * Removes the ith "replicator" element
     */
    public void removeReplicator(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Later replicators move down by one index, so removing in a forward loop skips
            // elements; with 3 present, removing 0 and then 1 deletes the original first and
            // third.
            get_store().remove_element(REPLICATOR$2, i);
        }
    }
    
    /**
     * Gets a List of "database" elements
     */
    public List<DatabaseType> getDatabaseList()
    {
        // Same live-view pattern as the replicator list: no data of its own, every operation
        // forwards to the locked database accessors below.
        final class DatabaseList extends AbstractList<DatabaseType>
        {
            public DatabaseType get(int i)
                { return ServerTypeImpl.this.getDatabaseArray(i); }
            
            public DatabaseType set(int i, DatabaseType o)
            {
                // Reading the old value first also validates i, so an out-of-range set fails
                // before any write.
                DatabaseType old = ServerTypeImpl.this.getDatabaseArray(i);
                ServerTypeImpl.this.setDatabaseArray(i, o);
                return old;
            }
            
            /**
             * Insert-then-write means a failure while writing o still leaves the new empty
             * database element in place.
             */
            public void add(int i, DatabaseType o)
                { ServerTypeImpl.this.insertNewDatabase(i).set(o); }
            
            public DatabaseType remove(int i)
            {
                // The old node is captured before removal because the index no longer points at it
                // afterwards.
                DatabaseType old = ServerTypeImpl.this.getDatabaseArray(i);
                ServerTypeImpl.this.removeDatabase(i);
                return old;
            }
            
            public int size()
                { return ServerTypeImpl.this.sizeOfDatabaseArray(); }
            
        }
        
        synchronized (monitor())
        {
            check_orphaned();
            return new DatabaseList();
        }
    }
    
    /**
     * Gets array of all "database" elements
     */
    public DatabaseType[] getDatabaseArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            List<DatabaseType> targetList = new ArrayList<DatabaseType>();
            // Collects every database child into a new list and copies it into an exactly sized
            // array; the array is not live.
            get_store().find_all_element_users(DATABASE$4, targetList);
            DatabaseType[] result = new DatabaseType[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets ith "database" element
     */
    public DatabaseType getDatabaseArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            DatabaseType target = null;
            // Null from the store for a missing index becomes IndexOutOfBoundsException; with no
            // databases, any i throws.
            target = (DatabaseType)get_store().find_element_user(DATABASE$4, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "database" element
     */
    public int sizeOfDatabaseArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(DATABASE$4);
        }
    }
    
    /**
     * Sets array of all "database" element
     */
    public void setDatabaseArray(DatabaseType[] databaseArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Replaces the whole set of database children with the given array in one locked step.
            arraySetterHelper(databaseArray, DATABASE$4);
        }
    }
    
    /**
     * Sets ith "database" element
     */
    public void setDatabaseArray(int i, DatabaseType database)
    {
        synchronized (monitor())
        {
            check_orphaned();
            DatabaseType target = null;
            // Only an existing element at i is overwritten; the count of database children stays
            // the same.
            target = (DatabaseType)get_store().find_element_user(DATABASE$4, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(database);
        }
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "database" element
     */
    public DatabaseType insertNewDatabase(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            DatabaseType target = null;
            // Placing the new database at i shifts the later ones up; with 3 present, inserting at
            // 0 moves them to 1, 2 and 3.
            target = (DatabaseType)get_store().insert_element_user(DATABASE$4, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "database" element
     */
    public DatabaseType addNewDatabase()
    {
        synchronized (monitor())
        {
            check_orphaned();
            DatabaseType target = null;
            // Appends an empty database after any existing ones and returns it for the caller to
            // fill.
            target = (DatabaseType)get_store().add_element_user(DATABASE$4);
            return target;
        }
    }
    
    /**
     * Removes the ith "database" element
     */
    public void removeDatabase(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Database children after i shift down by one index after the removal.
            get_store().remove_element(DATABASE$4, i);
        }
    }
    
    /**
     * Gets a List of "index-plugin" elements
     */
    public List<IndexPluginType> getIndexPluginList()
    {
        // Live view over index-plugin children, built like the other two list views and kept in
        // step with the XML through the indexed accessors.
        final class IndexPluginList extends AbstractList<IndexPluginType>
        {
            public IndexPluginType get(int i)
                { return ServerTypeImpl.this.getIndexPluginArray(i); }
            
            public IndexPluginType set(int i, IndexPluginType o)
            {
                // Old value first, so the returned element is the one that was at i before the
                // write.
                IndexPluginType old = ServerTypeImpl.this.getIndexPluginArray(i);
                ServerTypeImpl.this.setIndexPluginArray(i, o);
                return old;
            }
            
            /**
             * The new element is placed at i, then filled from o.
             */
            public void add(int i, IndexPluginType o)
                { ServerTypeImpl.this.insertNewIndexPlugin(i).set(o); }
            
            public IndexPluginType remove(int i)
            {
                // A bad index throws here, before removeIndexPlugin is reached.
                IndexPluginType old = ServerTypeImpl.this.getIndexPluginArray(i);
                ServerTypeImpl.this.removeIndexPlugin(i);
                return old;
            }
            
            public int size()
                { return ServerTypeImpl.this.sizeOfIndexPluginArray(); }
            
        }
        
        synchronized (monitor())
        {
            check_orphaned();
            return new IndexPluginList();
        }
    }
    
    /**
     * Gets array of all "index-plugin" elements
     */
    public IndexPluginType[] getIndexPluginArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            List<IndexPluginType> targetList = new ArrayList<IndexPluginType>();
            // Snapshot of all index-plugin children; a zero-length array means none exist.
            get_store().find_all_element_users(INDEXPLUGIN$6, targetList);
            IndexPluginType[] result = new IndexPluginType[targetList.size()];
            targetList.toArray(result);
            return result;
        }
    }
    
    /**
     * Gets ith "index-plugin" element
     */
    public IndexPluginType getIndexPluginArray(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            IndexPluginType target = null;
            // Maps a missing index to IndexOutOfBoundsException instead of returning null, unlike
            // getLog.
            target = (IndexPluginType)get_store().find_element_user(INDEXPLUGIN$6, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            return target;
        }
    }
    
    /**
     * Returns number of "index-plugin" element
     */
    public int sizeOfIndexPluginArray()
    {
        synchronized (monitor())
        {
            check_orphaned();
            return get_store().count_elements(INDEXPLUGIN$6);
        }
    }
    
    /**
     * Sets array of all "index-plugin" element
     */
    public void setIndexPluginArray(IndexPluginType[] indexPluginArray)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // The whole sequence of index-plugin children is replaced to match indexPluginArray.
            arraySetterHelper(indexPluginArray, INDEXPLUGIN$6);
        }
    }
    
    /**
     * Sets ith "index-plugin" element
     */
    public void setIndexPluginArray(int i, IndexPluginType indexPlugin)
    {
        synchronized (monitor())
        {
            check_orphaned();
            IndexPluginType target = null;
            // Overwrites the existing element at i; an index past the end throws rather than
            // growing the sequence.
            target = (IndexPluginType)get_store().find_element_user(INDEXPLUGIN$6, i);
            if (target == null)
            {
                throw new IndexOutOfBoundsException();
            }
            target.set(indexPlugin);
        }
    }
    
    /**
     * Inserts and returns a new empty value (as xml) as the ith "index-plugin" element
     */
    public IndexPluginType insertNewIndexPlugin(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            IndexPluginType target = null;
            // Existing index-plugin children from i onward move up by one to make room.
            target = (IndexPluginType)get_store().insert_element_user(INDEXPLUGIN$6, i);
            return target;
        }
    }
    
    /**
     * Appends and returns a new empty value (as xml) as the last "index-plugin" element
     */
    public IndexPluginType addNewIndexPlugin()
    {
        synchronized (monitor())
        {
            check_orphaned();
            IndexPluginType target = null;
            // Appends after the last index-plugin child and returns the empty new node.
            target = (IndexPluginType)get_store().add_element_user(INDEXPLUGIN$6);
            return target;
        }
    }
    
    /**
     * Removes the ith "index-plugin" element
     */
    public void removeIndexPlugin(int i)
    {
        synchronized (monitor())
        {
            check_orphaned();
            // Removing shifts every later index-plugin child down by one.
            get_store().remove_element(INDEXPLUGIN$6, i);
        }
    }
    
    /**
     * Gets the "version" attribute
     */
    public String getVersion()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Null here means only that the version attribute is absent; reading never creates it.
            target = (SimpleValue)get_store().find_attribute_user(VERSION$8);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "version" attribute
     */
    public XmlToken xgetVersion()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            // Returns the typed attribute node, or null when absent, without creating it.
            target = (XmlToken)get_store().find_attribute_user(VERSION$8);
            return target;
        }
    }
    
    /**
     * Sets the "version" attribute
     */
    public void setVersion(String version)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Creating the attribute only when it is absent keeps a single version attribute, and
            // setStringValue then replaces its text.
            target = (SimpleValue)get_store().find_attribute_user(VERSION$8);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(VERSION$8);
            }
            target.setStringValue(version);
        }
    }
    
    /**
     * Sets (as xml) the "version" attribute
     */
    public void xsetVersion(XmlToken version)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            // Same find-or-create order as setVersion, with the value taken from another XmlToken
            // through set.
            target = (XmlToken)get_store().find_attribute_user(VERSION$8);
            if (target == null)
            {
                target = (XmlToken)get_store().add_attribute_user(VERSION$8);
            }
            target.set(version);
        }
    }
    
    /**
     * Gets the "pagesize" attribute
     */
    public int getPagesize()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // An absent attribute yields 0, which cannot be told from an explicit pagesize of 0;
            // xgetPagesize returns null in that case instead.
            target = (SimpleValue)get_store().find_attribute_user(PAGESIZE$10);
            if (target == null)
            {
                return 0;
            }
            // The stored value is typed as an unsigned short, so its whole range 0 to 65535 fits
            // in an int.
            return target.getIntValue();
        }
    }
    
    /**
     * Gets (as xml) the "pagesize" attribute
     */
    public XmlUnsignedShort xgetPagesize()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlUnsignedShort target = null;
            // Returns null rather than 0 when pagesize is absent, which makes this the accessor
            // for checking presence.
            target = (XmlUnsignedShort)get_store().find_attribute_user(PAGESIZE$10);
            return target;
        }
    }
    
    /**
     * Sets the "pagesize" attribute
     */
    public void setPagesize(int pagesize)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // No range check is made in this method; the int goes to setIntValue on the attribute
            // node.
            target = (SimpleValue)get_store().find_attribute_user(PAGESIZE$10);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(PAGESIZE$10);
            }
            target.setIntValue(pagesize);
        }
    }
    
    /**
     * Sets (as xml) the "pagesize" attribute
     */
    public void xsetPagesize(XmlUnsignedShort pagesize)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlUnsignedShort target = null;
            // Finds or creates the pagesize attribute, then sets it from the given unsigned-short
            // node.
            target = (XmlUnsignedShort)get_store().find_attribute_user(PAGESIZE$10);
            if (target == null)
            {
                target = (XmlUnsignedShort)get_store().add_attribute_user(PAGESIZE$10);
            }
            target.set(pagesize);
        }
    }
    
    /**
     * Gets the "license" attribute
     */
    public String getLicense()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Null only when the license attribute is absent.
            target = (SimpleValue)get_store().find_attribute_user(LICENSE$12);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "license" attribute
     */
    public XmlToken xgetLicense()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            // Returns the typed license node or null, without creating it.
            target = (XmlToken)get_store().find_attribute_user(LICENSE$12);
            return target;
        }
    }
    
    /**
     * Sets the "license" attribute
     */
    public void setLicense(String license)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Finds or creates the license attribute, then replaces its text.
            target = (SimpleValue)get_store().find_attribute_user(LICENSE$12);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(LICENSE$12);
            }
            target.setStringValue(license);
        }
    }
    
    /**
     * Sets (as xml) the "license" attribute
     */
    public void xsetLicense(XmlToken license)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            // Same as setLicense, but the value comes from an XmlToken.
            target = (XmlToken)get_store().find_attribute_user(LICENSE$12);
            if (target == null)
            {
                target = (XmlToken)get_store().add_attribute_user(LICENSE$12);
            }
            target.set(license);
        }
    }
    
    /**
     * Gets the "passwd" attribute
     */
    public String getPasswd()
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Null only when the passwd attribute is absent; the stored text is returned as is.
            target = (SimpleValue)get_store().find_attribute_user(PASSWD$14);
            if (target == null)
            {
                return null;
            }
            return target.getStringValue();
        }
    }
    
    /**
     * Gets (as xml) the "passwd" attribute
     */
    public XmlToken xgetPasswd()
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            // Returns the typed passwd node or null, without creating it.
            target = (XmlToken)get_store().find_attribute_user(PASSWD$14);
            return target;
        }
    }
    
    /**
     * Sets the "passwd" attribute
     */
    public void setPasswd(String passwd)
    {
        synchronized (monitor())
        {
            check_orphaned();
            SimpleValue target = null;
            // Finds or creates the passwd attribute, then replaces its text.
            target = (SimpleValue)get_store().find_attribute_user(PASSWD$14);
            if (target == null)
            {
                target = (SimpleValue)get_store().add_attribute_user(PASSWD$14);
            }
            target.setStringValue(passwd);
        }
    }
    
    /**
     * Sets (as xml) the "passwd" attribute
     */
    public void xsetPasswd(XmlToken passwd)
    {
        synchronized (monitor())
        {
            check_orphaned();
            XmlToken target = null;
            // Same find-or-create steps as setPasswd, taking the value from an XmlToken.
            target = (XmlToken)get_store().find_attribute_user(PASSWD$14);
            if (target == null)
            {
                target = (XmlToken)get_store().add_attribute_user(PASSWD$14);
            }
            target.set(passwd);
        }
    }
}
