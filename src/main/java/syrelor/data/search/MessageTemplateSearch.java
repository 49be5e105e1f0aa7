/*
 * Defines a message template search type with no criteria of its own.
 */
package syrelor.data.search;

import syrelor.data.TrackerDataField.Field;
import syrelor.data.TrackerDataObject.Type;
import syrelor.util.CommonString;

public class MessageTemplateSearch extends RecordSearch
{
	public final static Type TYPE = Type
			.defineType( "MessageTemplateSearch", MessageTemplateSearch.class,
					CommonString.SEARCH_MESSAGE_TEMPLATE, null );

	public MessageTemplateSearch()
	{
		super( TYPE );
		// The empty array registers no fields for this type.
		initFields( new Field[] { } );
	}
}
