/*
 * Holds the criteria for a search over modified records: a timestamp, a revision number and a
 * limit. Each is registered in the constructor and read or written through getField and setField.
 * All three are object-typed, so passing null to a setter stores null for that criterion.
 */
package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataField.Field;
import syrelor.data.TrackerDataObject.Type;
import syrelor.data.id.RevisionNumber;
import syrelor.util.CommonString;

import java.util.Date;

public class ModifiedRecordSearch extends RecordSearch
{
	public final static Type TYPE = Type
			.defineType( "ModifiedRecordSearch", ModifiedRecordSearch.class,
					CommonString.SEARCH_MODIFIED_RECORDS, null );

	public final static Field	MODIFIED_RECORD_SEARCH_TIMESTAMP	= Field.defineField( "modifiedRecordSearchTimestamp", null, null,
			true, false, TrackerDataField.CONVERT_TIMESTAMP, null		);

	/**
	 * Uses the revision converter and is read back as a RevisionNumber.
	 */
	public final static Field	MODIFIED_RECORD_SEARCH_REVISION		= Field.defineField( "modifiedRecordSearchRevision", null, null, true,
			false, TrackerDataField.CONVERT_REVISION, null				);

	public final static Field	MODIFIED_RECORD_SEARCH_LIMIT		= Field.defineField( "modifiedRecordSearchLimit", null, null, true,
			false, TrackerDataField.CONVERT_INTEGER, null				);

	public ModifiedRecordSearch()
	{
		super( TYPE );
		initFields( new Field[] { MODIFIED_RECORD_SEARCH_TIMESTAMP, MODIFIED_RECORD_SEARCH_REVISION,
								MODIFIED_RECORD_SEARCH_LIMIT } );
	}

	/**
	 * Typed as java.util.Date, which matches the timestamp converter.
	 */
	public Date getTimestamp()
	{
		return (Date) getField( MODIFIED_RECORD_SEARCH_TIMESTAMP );
	}

	public RevisionNumber getRevision()
	{
		return (RevisionNumber) getField( MODIFIED_RECORD_SEARCH_REVISION );
	}

	/**
	 * Returns Integer rather than int, so a caller must handle null before unboxing the limit.
	 */
	public Integer getLimit()
	{
		return (Integer) getField( MODIFIED_RECORD_SEARCH_LIMIT );
	}

	public void setTimestamp( Date timestamp )
	{
		setField( MODIFIED_RECORD_SEARCH_TIMESTAMP, timestamp );
	}

	public void setRevision( RevisionNumber revision )
	{
		setField( MODIFIED_RECORD_SEARCH_REVISION, revision );
	}

	public void setLimit( Integer limit )
	{
		setField( MODIFIED_RECORD_SEARCH_LIMIT, limit );
	}
}
