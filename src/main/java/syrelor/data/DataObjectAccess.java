package syrelor.data;

import syrelor.data.TrackerDataField.Field;

import java.util.List;

/**
 * Per-object field contract: the set of fields an object may use, with separate read and write
 * permission for each field.
 */
public interface DataObjectAccess
{
	//==============================================================================
	///
	/// Set the list of fields which may be used by this data object by key name
	///
	public void initFields(Field[] fieldArray);

	//==============================================================================
	///
	/// Sets access restrictions of a specified field to read and write
	/// 
	public void setFieldAccess(Field field, boolean read, boolean write);
	
	//==============================================================================
	///
	/// Gets read access restictions of a specified field 
	///   
	public boolean canReadField(Field field);
	
	//==============================================================================
	///
	/// Gets write access restictions of a specified field 
	/// 
	public boolean canWriteField(Field field);

	//==============================================================================
	///
	/// \brief Get the list of all available or loaded fields for this object
	///
	public List<Field> getFields();

	//==============================================================================
	///
	/// \brief Return true if field is among valid fields
	///
	public boolean hasField(Field field);
}
