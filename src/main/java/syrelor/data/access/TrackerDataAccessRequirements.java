/*
 * Describes what one access backend needs: a key and a label, plus an ordered list of parameters,
 * each carrying a key, group, label, tooltip and description. Parameters are appended in call
 * order and read back by position. The same index therefore selects the same entry in getParameter
 * and getLocalSettingsKey, and it must lie between zero and getParameterCount() minus one.
 */
package syrelor.data.access;

import syrelor.client.controller.LocalSettings;

import java.util.ArrayList;
import java.util.List;

public class TrackerDataAccessRequirements
{	
	public static class Parameter
	{
		private String		 			key;
		private String		 			group;
		private String		 			label;
		private String		 			tooltip;
		private String		 			description;
		
		public Parameter(String key, String group, String label, String tooltip, String description)
		{
			this.key			= key;
			this.group			= group;
			this.label			= label;
			this.tooltip		= tooltip;
			this.description	= description;
		}
		
		public String getKey()
		{
			return(key);
		}
		
		public String getGroup()
		{
			return(group);
		}
		
		public String getLabel()
		{
			return(label);
		}
		
		public String getTooltip()
		{
			return(tooltip);
		}
		
		public String getDescription()
		{
			return(description);
		}
	}
	
	/**
	 * An ArrayList keeps insertion order, which is what makes the indexes stable.
	 */
	private List<Parameter>				parameters = new ArrayList<Parameter>();
	private String 						key;
	private String 						label;
	
	public TrackerDataAccessRequirements(String key, String label)
	{
		this.key			= key;
		this.label			= label;
	}

	public void addParameter(String key, String group, String label, String tooltip, String description)
	{
		parameters.add(new Parameter(key, group, label, tooltip, description));
	}
	
	public String getKey()
	{
		return(key);
	}
	
	public String getLabel()
	{
		return(label);
	}
		
	public int getParameterCount()
	{
		return(parameters.size());
	}
	
	public Parameter getParameter(int index)
	{
		// An index outside the list throws IndexOutOfBoundsException, as ArrayList.get does.
		return(parameters.get(index));
	}
	
	public LocalSettings.Setting getLocalSettingsKey(int index)
	{
		// Joins the backend key and the parameter key with an underscore, so backend key "db" and
		// parameter key "path" give the setting "db_path".
		return(LocalSettings.Setting.getInstance(key + "_" + getParameter(index).getKey()));
	}
}
