/*
 * Declares an inquiry search type that registers no search fields of its own, so it adds nothing
 * to RecordSearch beyond its Type.
 */
package syrelor.data.search;

import syrelor.data.TrackerDataField.Field;
import syrelor.data.TrackerDataObject.Type;
import syrelor.util.CommonString;

public class InquirySearch extends RecordSearch
{
	public final static Type TYPE = Type
			.defineType( "InquirySearch", InquirySearch.class, CommonString.SEARCH_INQUIRY,
					null );

	public InquirySearch()
	{
		super( TYPE );
		initFields( new Field[] {} );
	}
}
