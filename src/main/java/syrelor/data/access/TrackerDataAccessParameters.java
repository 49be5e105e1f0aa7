package syrelor.data.access;

import syrelor.server.persistence.PersistenceVersionException;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

public class TrackerDataAccessParameters
{
	/**
	 * Shared by all instances; registering again under the same key replaces the earlier factory.
	 */
	private static Map<Class, TrackerDataAccessFactory> typeFactoryMap = new HashMap<Class, TrackerDataAccessFactory>();
	
	public static void setTrackerAccessFactory(Class key, TrackerDataAccessFactory factory)
	{
		System.out.println("Registered data access provider: " + key.getName());
		
		typeFactoryMap.put(key, factory);
	}

	public static List<Class> getAccessKeys()
	{
		// Returns a copy, so callers cannot alter the registry through it.
		return(new ArrayList<Class>(typeFactoryMap.keySet()));
	}

	public static TrackerDataAccessRequirements getAccessRequirements(Class key)
	{
		// Throws NullPointerException when no factory is registered for the key.
		return(typeFactoryMap.get(key).getTrackerAccessRequirements());
	}
	/**
	 * Loading each factory class runs its static block, which registers it; modules that are
	 * absent are skipped.
	 */
	static
	{
		try
		{
			// Attempt to load the local direct access
			Class.forName(TrackerDirectDataAccessFactory.class.getName());
		}
		catch ( ClassNotFoundException e )
		{
			// We can accept Class Not Found
		}

		try
		{
			// Attempt to load the XML-RPC over HTTP access
			Class.forName("syrelor.access.xmlrpc.http.TrackerXMLRPCDataAccessFactory");
		}
		catch ( ClassNotFoundException e )
		{
			// We can accept Class Not Found
		}
		
		try
		{
			// Attempt to load the JSON-RPC over HTTP access
			Class.forName("syrelor.access.jsonrpc.http.TrackerJSONRPCHttpDataAccessFactory");
		}
		catch ( ClassNotFoundException e )
		{
			// We can accept Class Not Found
		}
		
		try
		{
			// Attempt to load the JSON-RPC stream access
			Class.forName("syrelor.access.jsonrpc.direct.TrackerJSONRPCStreamDataAccessFactory");
		}
		catch ( ClassNotFoundException e )
		{
			// We can accept Class Not Found
		}

		Iterator<TrackerDataAccessFactory>				ps;
		
		TrackerDataAccessFactory						provider;
		
		// ServiceLoader instantiates a provider only when next() is called, so the loop must run
		// even though the result is unused.
		ps = ServiceLoader.load(TrackerDataAccessFactory.class).iterator();
		
		// Walking the service providers loads each of them
		while ( ps.hasNext())
		{
			provider = ps.next();
		}
		
	}
	
	private Class							key;
	private boolean							updatePersistence = false;
	private Map<String, String>				accessParams = new HashMap<String, String>();
	
	public TrackerDataAccessParameters()
	{
	}
	
	public TrackerDataAccess instantiateAccess() throws ConnectException, PersistenceVersionException
	{
		TrackerDataAccessFactory 			factory;
		
		// No factory is ever registered under null, so an unset key also ends in a null return
		// rather than an exception.
		factory = typeFactoryMap.get(getAccessKey());
		
		if ( factory != null )
			return(factory.getTrackerDataAccessInstance(this));
		
		return(null);
	}
	
	public void setAccessKey(Class key)
	{
		this.key = key;
	}
	
	public void setUpdatePersistence(boolean updatePersistence)
	{
		this.updatePersistence = updatePersistence;
	}
	
	public void setAccessParameter(String parameter, String value)
	{
		accessParams.put(parameter, value);
	}
	
	public Class getAccessKey()
	{
		return(key);
	}
	
	public boolean getUpdatePersistence()
	{
		return(updatePersistence);
	}

	public String getAccessParameter(String parameter)
	{
		return(accessParams.get(parameter));
	}
}
