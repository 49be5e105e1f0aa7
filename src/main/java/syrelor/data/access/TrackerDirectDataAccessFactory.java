/*
 * Registers one factory for each persistence key as soon as the class is initialised. Each factory
 * turns access parameters into persistence parameters and wraps them in a local access object.
 */
package syrelor.data.access;

import syrelor.server.controller.TrackerLocalAccess;
import syrelor.server.persistence.PersistenceVersionException;
import syrelor.server.persistence.TrackerPersistenceParameters;

import java.net.ConnectException;

public class TrackerDirectDataAccessFactory implements TrackerDataAccessFactory
{
	/**
	 * Runs once, when the class is first initialised, for example through Class.forName; each
	 * persistence key gets its own factory instance.
	 */
	static
	{
		for ( Class key : TrackerPersistenceParameters.getPersistenceKeys())
			TrackerDataAccessParameters.setTrackerAccessFactory(key, new TrackerDirectDataAccessFactory(key));
	}
	
	private Class							key;
	
	private TrackerDirectDataAccessFactory(Class key)
	{
		this.key = key;
	}
	public TrackerDataAccess getTrackerDataAccessInstance(TrackerDataAccessParameters	parameters) throws ConnectException, PersistenceVersionException
	{
		TrackerPersistenceParameters		persistenceParams = new TrackerPersistenceParameters();
		// The requirements are looked up by the key held in the parameters, not by this factory's
		// own key.
		TrackerDataAccessRequirements		requirements = TrackerDataAccessParameters.getAccessRequirements(parameters.getAccessKey());
		String								key;
		int									size;
		
		persistenceParams.setPersistenceKey(parameters.getAccessKey());
		
		size = requirements.getParameterCount();
		
		// Copies only the keys that the requirements list; any other access parameters are
		// dropped. A listed key that was never set is copied as null.
		for (int i=0; i<size; i++)
		{
			key = requirements.getParameter(i).getKey();
			
			persistenceParams.setPersistenceParameter(key, parameters.getAccessParameter(key));
		}

		// The update-persistence flag is passed through unchanged to the local access.
		return(new TrackerLocalAccess(parameters.getUpdatePersistence(), persistenceParams));
	}

	public TrackerDataAccessRequirements getTrackerAccessRequirements()
	{
		// The requirements come from the persistence layer for the key this factory was registered
		// under.
		return(TrackerPersistenceParameters.getAccessRequirements(key));
	}
}
