/*
 * Exposes a database driver to JMX as a dynamic MBean that also emits notifications. The open
 * types for the statistics table and the whole MBeanInfo are built once, in static initializers,
 * and shared by every instance. Each instance holds one driver, fixed at construction, and
 * registers an observer on it; the observer turns driver events of type 1 into notifications
 * through a broadcaster that also keeps the registered JMX listeners. Attribute reads and
 * operation calls arrive as plain strings, are matched against the names declared in the
 * MBeanInfo, and are forwarded to the driver. No attribute can be written.
 */
package com.minetra.jmx;

import com.minetra.MinetraDriverFactory;
import com.minetra.core.interfaces.MinetraDriverIf;
import com.minetra.error.MinetraException;
import com.minetra.util.interfaces.StringWriter;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenMBeanAttributeInfo;
import javax.management.openmbean.OpenMBeanAttributeInfoSupport;
import javax.management.openmbean.OpenMBeanConstructorInfo;
import javax.management.openmbean.OpenMBeanConstructorInfoSupport;
import javax.management.openmbean.OpenMBeanInfoSupport;
import javax.management.openmbean.OpenMBeanOperationInfo;
import javax.management.openmbean.OpenMBeanOperationInfoSupport;
import javax.management.openmbean.OpenMBeanParameterInfo;
import javax.management.openmbean.OpenMBeanParameterInfoSupport;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * A management interface for the xDB subsystem via JMX.
 * <p>
 * This class implements the {@link DynamicMBean} and
 * {@link javax.management.NotificationEmitter}
 * interface.
 * <p>
 * The MBean provides the following management operations:
 * <dl>
 * <dt>start()</dt>
 * <dd>Initialize the xDB subsystem. It has a single parameter for the number of cache pages.</dd>
 * <dt>stop()</dt>
 * <dd>Stop the xDB subsystem.</dd>
 * <dt>startListener()</dt>
 * <dd>Start a thread listening for remote connections.
 * Returns the port number of the started listener.
 * It has a single parameter of the port number to use, 0 or null will create a listener on a free port.</dd>
 * <dt>reset()</dt>
 * <dd>Reset all performance statistics</dd>
 * </dl>
 * <p>
 * The available attributes are:
 * <dl>
 * <dt><strong>bootstrapFileName</strong><br></dt>
 * <dd>the full path of bootstrap file or remote URL</dd>
 * <dt><strong>statistics</strong></dt>
 * <dd>a table containing the xDB performance statistics. The table has
 * three columns representing a row number, the counter's name and counter's value.</dd>
 * </dl>
 * 
 * @see javax.management.MBeanServer#registerMBean
 */

public class MinetraFederationMBean implements DynamicMBean, NotificationEmitter {
	
	private static final String CLASS_NAME = MinetraFederationMBean.class.getName();
	/**
	 * These names must match the item names of statsRowType, and they are reused when each row is
	 * built in getAttribute; "Index" is also the key column of the table.
	 */
	private static final String[]         statsColumnNames = { "Index", "Name", "Value" };
	/**
	 * Static initializers run in text order, so this must come before statsTableType:
	 * createStatsTableType reads statsRowType, and putting it first would give it a null row type.
	 */
	private static final CompositeType    statsRowType     = createStatsRowType();
	private static final TabularType      statsTableType   = createStatsTableType();

	/**
	 * Built after statsTableType because createMBeanInfo reads it for the statistics attribute.
	 */
	private static final MBeanInfo        mbeanInfo        = createMBeanInfo();

	/**
	 * Every attribute read and every operation goes through this driver.
	 */
	private final MinetraDriverIf			  driver;
	/**
	 * Holds the registered listeners; the driver observer, the listener methods and the static
	 * accessor all share it.
	 */
	private final NotificationBroadcasterSupport notificationSupport = new NotificationBroadcasterSupport();

	// Only emit driver error notifications.
	private final MinetraDriverIf.MinetraDriverObserverIf driverObserver = new MinetraDriverIf.MinetraDriverObserverIf()
	{
		// Starts at 0 and goes up by one for each notification this observer sends, so each
		// notification it emits gets its own number.
		private long sequenceNumber;
		
		// Only events of type 1 lead to a notification; any other type falls through the switch
		// and does nothing.
		public void notify(int type, MinetraDriverIf source, Object argument)
		{
			switch (type) {
			case 1:
				// For this event type the argument must be a Throwable; any other object makes the
				// cast throw ClassCastException.
				Throwable cause = (Throwable)argument;
				StringWriter stringWriter = new StringWriter();
				// The full stack trace is printed into the string buffer, and that text becomes
				// the notification message.
				cause.printStackTrace(new PrintWriter(stringWriter));
				// The source is the anonymous observer, not the MBean. The type string must match
				// the one declared in createMBeanInfo so that listeners and filters see a declared
				// type.
				notificationSupport.sendNotification(new Notification("com.minetra.kernel.fatalerror", this, sequenceNumber++, stringWriter.toString()));
				break;
			}
		}
	};
	
	private MinetraFederationMBean(MinetraDriverIf driver)
	{
		this.driver = driver;
		// Field initializers run before this body, so driverObserver is already set when it is
		// registered here.
		driver.addObserver(driverObserver);
	}

	/**
	 * Default constructor. Uses the driver returned by 
	 * {@link MinetraDriverFactory#getDriver()}.
	 */
	public MinetraFederationMBean()
	{
		this(MinetraDriverFactory.getDriver());
	}

	/**
	 * Constructs a managed bean for the database with a given bootstrap file. 
	 * 
	 * @param bootstrapFileName full path of bootstrap file or remote URL
	 * @see com.minetra.MinetraDriverFactory
	 */
	public MinetraFederationMBean(String bootstrapFileName)
	{
		this(MinetraDriverFactory.getDriver(bootstrapFileName));
	}

	/**
	 * Builds the row type with three items: an Integer index, a String name and a Long value.
	 * OpenDataException is rethrown as MinetraException.
	 */
	private static CompositeType createStatsRowType()
	{
		try {
			return new CompositeType("Statistics row", 
									 "Type of row of statistics table",
									 statsColumnNames,
									 new String[] {"Index of statistics counter", "Name of statistics counter", "Value of statistics counter"},
									 new OpenType[] {SimpleType.INTEGER, SimpleType.STRING, SimpleType.LONG});
		} catch (OpenDataException e) {
			throw new MinetraException(2, e, new Object[0]);
		}
	}

	/**
	 * The table is keyed on "Index", so every row needs a distinct index; getAttribute numbers the
	 * rows with a counter for this reason.
	 */
	private static TabularType createStatsTableType()
	{
		try {
			return new TabularType("Statistics",
								   "Type of statistics table",
					   		       statsRowType,
							       new String[] {"Index"});			   		    
		} catch (OpenDataException e) {
			throw new MinetraException(2, e, new Object[0]);
		}
	}

	/**
	 * Declares two read-only attributes, two constructors, four operations and one notification
	 * type. The names declared here must match the strings that getAttribute and invoke compare
	 * against.
	 */
	private static MBeanInfo createMBeanInfo()
	{
		// attributes
		String bootstrapDescription = "Full path of bootstrap file or remote URL";
		// Readable but not writable, which matches setAttribute rejecting every name.
		final OpenMBeanAttributeInfo attributeBootstrap = new OpenMBeanAttributeInfoSupport("bootstrapFileName", bootstrapDescription,
										SimpleType.STRING, true /*readable*/, false/*writable*/, false/*isIs*/);

		final OpenMBeanAttributeInfo attributeStats = new OpenMBeanAttributeInfoSupport("statistics",
										"Performance statistics", statsTableType,
										true /*readable*/, false/*writable*/, false/*isIs*/);

		final OpenMBeanAttributeInfo attributes[] = {attributeBootstrap, attributeStats};

		// constructors
		final OpenMBeanConstructorInfo constructorDefault = new OpenMBeanConstructorInfoSupport("Default constructor",
										"Uses default bootstrap file",
										null /*params*/);

		final OpenMBeanParameterInfo[] constructorParamsFilename =
		{ new OpenMBeanParameterInfoSupport("bootstrapFileName", bootstrapDescription, SimpleType.STRING) };

		final OpenMBeanConstructorInfo constructorFilename = new OpenMBeanConstructorInfoSupport("Constructor with bootstrap file",
										"Uses specified bootstrap file", constructorParamsFilename);

		final OpenMBeanConstructorInfo constructors[] = { constructorDefault, constructorFilename };

		// operations
		final OpenMBeanOperationInfo operationResetStats = new OpenMBeanOperationInfoSupport("reset",
										"Reset all performance statistics",
										null /*params*/, SimpleType.VOID, MBeanOperationInfo.ACTION);	

		final OpenMBeanOperationInfo operationInitDriver = new OpenMBeanOperationInfoSupport("start", "Initialize the xDB subsystem",
										new OpenMBeanParameterInfo[] { new OpenMBeanParameterInfoSupport("cachePages",
										"The number of cache pages of the server", SimpleType.INTEGER) },
										SimpleType.VOID, MBeanOperationInfo.ACTION);
		
		final OpenMBeanOperationInfo operationCloseDriver = new OpenMBeanOperationInfoSupport("stop", "Stop the xDB subsystem",
										null, SimpleType.VOID, MBeanOperationInfo.ACTION);

		// The Integer return type declared here matches the bound port that invoke returns for
		// this operation.
		final OpenMBeanOperationInfo operationStartListener = new OpenMBeanOperationInfoSupport("startListener", "Start a listener thread for remote connections, returns listen TCP port number",
				new OpenMBeanParameterInfo[] { new OpenMBeanParameterInfoSupport("port", "The TCP port to listen on", SimpleType.INTEGER)},
				SimpleType.INTEGER, MBeanOperationInfo.ACTION);
		
		final OpenMBeanOperationInfo[] operations = { operationResetStats, operationInitDriver, operationCloseDriver, operationStartListener };

		// notifications
		final MBeanNotificationInfo haltInfo = new MBeanNotificationInfo(new String[] { "com.minetra.kernel.fatalerror"}, Notification.class.getName(), "xDB server halt on fatal error");
		
		final MBeanNotificationInfo[] notifications = { haltInfo };

		return new OpenMBeanInfoSupport(CLASS_NAME, /* class name */
										"xDB JMX Management Interface", /* description */
										attributes,
										constructors, operations, notifications);

	}

	/**
	 * Compares the name against the two declared attributes; only "statistics" requires any work.
	 */
	public Object getAttribute(String attributeName) throws AttributeNotFoundException, MBeanException, ReflectionException
	{
		if (attributeName == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("Attribute name cannot be null"),
					"Cannot invoke a getter of " + CLASS_NAME + " with null attribute name");
		}

		if (attributeName.equals("bootstrapFileName")) {
			return driver.getFederationBootFileName();
		}

		if (attributeName.equals("statistics")) {
			final Map<String, Number> statsMap;
			// When the driver is not initialized, the table holds one placeholder row: index 0,
			// name "Server not running", value 0L.
			if (driver.isInitialized()) {
				statsMap = driver.getStatistics();
			} else {
				statsMap = Collections.singletonMap("Server not running", 0L);
			}

			final TabularData statsTable = new TabularDataSupport(statsTableType);
			int n = 0;
			// Rows are numbered from 0 in the order the map iterates them; for example {a=5L,
			// b=7L} gives the rows (0,a,5) and (1,b,7).
			for (Map.Entry<String, Number> entry : statsMap.entrySet()) {
				try {
					// The row type declares LONG, so each statistic value must be a Long; another
					// Number such as an Integer fails with OpenDataException, which is then
					// wrapped.
					CompositeData data = new CompositeDataSupport(statsRowType, statsColumnNames, new Object[] {n++, entry.getKey(), entry.getValue()});
					statsTable.put(data);
				} catch (OpenDataException e) {
					throw new MinetraException(2, e, new Object[0]);
				}
			}
			return statsTable;
		}

		throw new AttributeNotFoundException("Cannot find " + attributeName + " attribute in " + CLASS_NAME);
	}

	/**
	 * Since no attribute is writable, any call with a non-null name ends in
	 * AttributeNotFoundException.
	 */
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
	{
		if (attribute == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("Attribute cannot be null"),
					"Cannot invoke a setter of " + CLASS_NAME + " with null attribute");
		}

		final String name = attribute.getName();
		if (name == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("Attribute name cannot be null"),
					"Cannot invoke the setter of " + CLASS_NAME + " with null attribute name");
		}

		throw new AttributeNotFoundException("Attribute " + name + " not found in " + CLASS_NAME);		
	}

	/**
	 * A single unknown name aborts the whole call with an MinetraException instead of being left out
	 * of the result.
	 */
	public AttributeList getAttributes(String[] attributeNames)
	{
		if (attributeNames == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("attributeNames[] cannot be null"),
					"Cannot invoke a getter of " + CLASS_NAME);
		}

		final AttributeList resultList = new AttributeList();
		// A null entry in the array makes getAttribute throw RuntimeOperationsException, which is
		// not a JMException, so it passes through without being wrapped.
		for (String name : attributeNames) {
			try {
				final Object value = getAttribute(name);
				resultList.add(new Attribute(name, value));
			} catch (JMException jme) {
				throw new MinetraException(2, jme, new Object[0]);
			}
		}

		return resultList;
	}

	/**
	 * Because setAttribute always throws, any non-empty list ends in an MinetraException; only an
	 * empty list returns normally, giving an empty result.
	 */
	public AttributeList setAttributes(AttributeList attributes)
	{
		if (attributes == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("AttributeList attributes cannot be null"),
					"Cannot invoke a setter of " + CLASS_NAME);
		}

		final AttributeList resultList = new AttributeList();

		for (Object attrObj : attributes) {
			// Each element is cast to Attribute; any other kind of element throws
			// ClassCastException.
			final Attribute attr = (Attribute)attrObj;
			final String name = attr.getName();
			try {
				setAttribute(attr);
				final Object value = getAttribute(name);
				resultList.add(new  Attribute(name,value));
			} catch (JMException jme) {
				throw new MinetraException(2, jme, new Object[0]);
			}
		}

		return resultList;
	}

	/**
	 * Dispatches on actionName alone. Neither params nor signature is checked against the declared
	 * operations, and start and startListener read params[0] directly.
	 */
	public Object invoke(String actionName, Object[] params, String[] signature)
	throws MBeanException, ReflectionException
	{
		if (actionName == null) {
			throw new RuntimeOperationsException(new IllegalArgumentException("Operation name cannot be null"),
					"Cannot invoke a null operation in " + CLASS_NAME);
		}

		if (actionName.equals("reset")) {
			if (driver.isInitialized()) {
				// Clears the map the driver returns. When the driver is not initialized, nothing
				// happens and null is still returned.
				driver.getStatistics().clear();
			}
			return null;
		}
		
		if (actionName.equals("start")) {
			// The value is cast and unboxed, so a null or non-Integer first parameter throws at
			// this line rather than reaching the driver.
			final int cachePages = (Integer)params[0];
			driver.init(cachePages);
			return null;
		}
		if (actionName.equals("stop")) {
			driver.close();
			return null;
		}
		if (actionName.equals("startListener")) {
			Integer port = (Integer)params[0];
			try {
				// A null port means any free port
				ServerSocket socket = new ServerSocket(port == null ? 0 : port);
				// The socket is already bound when it is handed over, so the returned port is the
				// one actually in use; for a request of 0 this is the port the system chose.
				driver.startListenerThread(socket);
				return socket.getLocalPort();
			} catch (IOException ioe) {
				// A bind failure, such as a port already in use, reaches the caller wrapped in
				// MBeanException.
				throw new MBeanException(ioe);
			}
		}
		
		// Any name that matches none of the four operations ends here.
		throw new ReflectionException(new NoSuchMethodException(actionName), "Cannot find the operation " + actionName + " in " + CLASS_NAME);
	}

	public MBeanInfo getMBeanInfo()
	{
		// Every instance returns the same static description.
		return mbeanInfo;
	}
	
	@Override
	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
	{
		notificationSupport.addNotificationListener(listener, filter, handback);
	}

	@Override
	public void removeNotificationListener(NotificationListener listener) throws ListenerNotFoundException
	{
		notificationSupport.removeNotificationListener(listener);
	}

	@Override
	public void removeNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback) throws ListenerNotFoundException
	{
		notificationSupport.removeNotificationListener(listener, filter, handback);
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		// Taken from the MBeanInfo so that the notification types are declared in one place.
		return getMBeanInfo().getNotifications();
	}
	
	/**
	 * Gives other code access to the same broadcaster, so it can send notifications to this
	 * MBean's listeners.
	 */
	public static NotificationBroadcasterSupport getNotificationSupport(MinetraFederationMBean federation)
	{
		return federation.notificationSupport;
	}
}
