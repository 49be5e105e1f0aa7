/*
 * Defines a notification search with one criterion: whether a notification was sent.
 */
package syrelor.data.search;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataField.Field;
import syrelor.data.TrackerDataObject.Type;
import syrelor.util.CommonString;

public class NotificationSearch extends RecordSearch
{
	public final static Type TYPE = Type
			.defineType( "NotificationSearch", NotificationSearch.class,
					CommonString.SEARCH_NOTIFICATION, null );

	public final static Field       NOTIFICATION_SEARCH_SENT    = Field.defineField( "notificationSearchSent", null,
			null, true, false, TrackerDataField.CONVERT_BOOLEAN, null);

	public NotificationSearch()
	{
		super( TYPE );
		initFields( new Field[] { NOTIFICATION_SEARCH_SENT} );
	}

	/**
	 * Returns the stored Boolean without unboxing, so null, true and false are three distinct
	 * states for callers to handle.
	 */
	public Boolean getSent()
	{
		return (Boolean) getField( NOTIFICATION_SEARCH_SENT );
	}

	public void setSent(Boolean sent)
	{
		// Null is passed through unchanged.
		setField( NOTIFICATION_SEARCH_SENT, sent );
	}
}
