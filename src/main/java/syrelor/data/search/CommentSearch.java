/*
 * Describes a search for comments that can be tied to one record. Its own Type and a single record
 * ID field are declared here, and the getter and setter pass that field through the inherited
 * getField and setField.
 */
package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataField.Field;
import syrelor.data.TrackerDataObject.Type;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

public class CommentSearch extends RecordSearch
{
	public final static Type TYPE = Type
			.defineType( "CommentSearch", CommentSearch.class, CommonString.SEARCH_COMMENT, null );

	public final static Field	COMMENT_SEARCH_RECORD_ID	= Field.defineField( "commentSearchRecordID", null, null, true, false,
	        TrackerDataField.CONVERT_RECORDID, null	);

	public CommentSearch()
	{
		super( TYPE );
		// Only the comment record ID field is registered, matching the single getter and setter
		// below.
		initFields( new Field[] { COMMENT_SEARCH_RECORD_ID } );
	}

	public RecordID getRecordID()
	{
		return (RecordID) getField( COMMENT_SEARCH_RECORD_ID );
	}

	public void setRecordID( RecordID recordID )
	{
		setField( COMMENT_SEARCH_RECORD_ID, recordID );
	}
}
