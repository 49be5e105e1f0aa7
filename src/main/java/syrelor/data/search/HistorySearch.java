/*
 * Holds the criteria for a search over history entries: a list of record IDs or a single record
 * ID, a field and a value for that field, a list of data types, and an end date. Each criterion is
 * a Field constant registered with initFields in the constructor, and every accessor reads or
 * writes it through the inherited getField and setField. The field value is the one criterion not
 * stored as given: the setter encodes it to a String with History.encodeHistoryValue, and the
 * getter decodes it back.
 */
package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataField.Field;
import syrelor.data.TrackerDataObject.Type;
import syrelor.data.id.RecordID;
import syrelor.data.record.History;
import syrelor.util.CommonString;

import java.util.Date;
import java.util.List;

public class HistorySearch extends RecordSearch
{
	public final static Type TYPE = Type
			.defineType( "HistorySearch", HistorySearch.class, CommonString.SEARCH_HISTORY,
					null );

	public final static Field	HISTORY_SEARCH_RECORD_IDS	= Field.defineField( "historySearchRecordIDs", null, null,	true,
	        false, TrackerDataField.CONVERT_LIST_RECORDID, null	);		// we want to limit the search to specific records?

	public final static Field	HISTORY_SEARCH_RECORD_ID	= Field.defineField( "historySearchRecordID", null, null, true,
	        false, TrackerDataField.CONVERT_RECORDID, null				);	// or to a single record?

	public final static Field	HISTORY_SEARCH_FIELD		= Field.defineField( "historySearchField", null, null, true,
			false, TrackerDataField.CONVERT_FIELD, null					);	// we want to limit the search to a specific field?

	public final static Field	HISTORY_SEARCH_FIELD_VALUE	= Field.defineField( "historySearchFieldValue", null, null, true,
			false, TrackerDataField.CONVERT_STRING, null				);	// and with a specific value?

	public final static Field	HISTORY_SEARCH_TYPES		= Field.defineField( "historySearchTypes", null, null, true,
			false, TrackerDataField.CONVERT_LIST_TYPE, null				);	// histories from specific types of data?

	public final static Field	HISTORY_SEARCH_END_DATE		= Field.defineField( "historySearchEndDate", null, null, true,
			false, TrackerDataField.CONVERT_TIMESTAMP, null				);

	public HistorySearch()
	{
		super( TYPE );
		// All six fields are registered here, and each getter below casts the stored object to the
		// Java type that matches its converter constant.
		initFields( new Field[] {	HISTORY_SEARCH_RECORD_IDS,
									HISTORY_SEARCH_RECORD_ID,
									HISTORY_SEARCH_FIELD,
									HISTORY_SEARCH_FIELD_VALUE,
									HISTORY_SEARCH_TYPES,
									HISTORY_SEARCH_END_DATE } );
	}

	@SuppressWarnings( "unchecked" )
	public List<RecordID> getRecordIDs()
	{
		return (List<RecordID>) getField( HISTORY_SEARCH_RECORD_IDS );
	}

	public RecordID getRecordID()
	{
		return (RecordID) getField( HISTORY_SEARCH_RECORD_ID );
	}

	public Field getHistoryField()
	{
		return (Field) getField( HISTORY_SEARCH_FIELD );
	}

	public Object getHistoryFieldValue()
	{
		// setHistoryFieldValue stores an encoded String, so the raw value is decoded before it is
		// returned, and callers get back an Object rather than the stored String.
		return History.decodeHistoryValue( (String) getField( HISTORY_SEARCH_FIELD_VALUE ) );
	}

	@SuppressWarnings( "unchecked" )
	public List<Type> getTypes()
	{
		return (List<Type>) getField( HISTORY_SEARCH_TYPES );
	}

	public Date getEndDate()
	{
		return (Date) getField( HISTORY_SEARCH_END_DATE );
	}

	public void setRecordIDs( List<RecordID> recordIDs )
	{
		setField( HISTORY_SEARCH_RECORD_IDS, recordIDs );
	}

	/**
	 * The parameter is named issueID, but the value goes into the single-record field that
	 * getRecordID reads.
	 */
	public void setRecordID( RecordID issueID )
	{
		setField( HISTORY_SEARCH_RECORD_ID, issueID );
	}

	public void setHistoryField( Field field )
	{
		setField( HISTORY_SEARCH_FIELD, field );
	}

	public void setHistoryFieldValue( Object value )
	{
		// Encoding here keeps the stored value a String, which matches the CONVERT_STRING
		// converter of HISTORY_SEARCH_FIELD_VALUE.
		setField( HISTORY_SEARCH_FIELD_VALUE, History.encodeHistoryValue( value ) );
	}

	public void setTypes( List<Type> types )
	{
		setField( HISTORY_SEARCH_TYPES, types );
	}

	public void setEndDate( Date endDate )
	{
		setField( HISTORY_SEARCH_END_DATE, endDate );
	}
}
