/*
 * Describes a search for attachments that can be tied to one record. The class registers its own
 * Type, declares a single record ID field, and exposes a typed getter and setter over the field
 * storage it inherits from RecordSearch.
 */
package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataField.Field;
import syrelor.data.TrackerDataObject.Type;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

public class AttachmentSearch extends RecordSearch
{
	public final static Type TYPE = Type
			.defineType( "AttachmentSearch", AttachmentSearch.class, CommonString.SEARCH_ATTACHMENT,
					null );

	public final static Field	ATTACHMENT_SEARCH_RECORD_ID	= Field.defineField( "attachmentSearchRecordID", null, null, true,
			false, TrackerDataField.CONVERT_RECORDID, null	);

	public AttachmentSearch()
	{
		super( TYPE );
		// TYPE goes to the superclass first, then initFields receives the one field that
		// getRecordID and setRecordID read and write.
		initFields( new Field[] { ATTACHMENT_SEARCH_RECORD_ID } );
	}

	public RecordID getRecordID()
	{
		return (RecordID) getField( ATTACHMENT_SEARCH_RECORD_ID );
	}

	public void setRecordID( RecordID recordID )
	{
		setField( ATTACHMENT_SEARCH_RECORD_ID, recordID );
	}
}
