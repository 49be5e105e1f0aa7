/*
 * Describes an inquiry record that holds three lists: the groupings to break results down by, the
 * measures to report, and the events to take into account. Each nested enum pairs a fixed key
 * string with a CommonString. The lookup methods turn a key back into its constant, and toString
 * gives the display text. Inquiry registers its type and the three list fields once, when the
 * class loads. Each instance stores its lists through the inherited field mechanism, and the
 * getters cast them back to the matching enum lists.
 */
package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.List;

public class Inquiry extends Record
{
    /**
     * Each measure holds two values: a key string, which lookupInquiryData matches against, and a
     * CommonString, which supplies the text a user sees.
     */
    public static enum InquiryData
    {
        TIME_SPENT("Time Spent",CommonString.INQUIRY_DATA_TIME_SPENT),
        TIME_SPENT_CUMULATIVE("Cumulative Time Spent",
                CommonString.INQUIRY_DATA_TIME_SPENT_CUMULATIVE),
        TIME_ESTIMATE("Estimated Time",CommonString.INQUIRY_DATA_TIME_ESTIMATE),
        TIME_COMPLETE("Complete Time",CommonString.INQUIRY_DATA_TIME_COMPLETE),
        ISSUE_COUNT("Issue Count",CommonString.INQUIRY_DATA_ISSUE_COUNT),
        NOT_PREPARE_COUNT("Not Prepare Count",
                CommonString.INQUIRY_DATA_NOT_PREPARE_COUNT),
        NOT_RESOLVED_COUNT("Not Resolved Count",
                CommonString.INQUIRY_DATA_NOT_RESOLVED_COUNT),
        NOT_OPEN_COUNT("Not Open Count",CommonString.INQUIRY_DATA_NOT_OPEN_COUNT),
        PREPARE_COUNT("Prepare Count",CommonString.INQUIRY_DATA_PREPARE_COUNT),
        RESOLVED_COUNT("Resolved Count",CommonString.INQUIRY_DATA_RESOLVED_COUNT),
        OPEN_COUNT("Open Count",CommonString.INQUIRY_DATA_OPEN_COUNT),
        VERIFIED_COUNT("Verified Count",CommonString.INQUIRY_DATA_VERIFIED_COUNT),
        UNVERIFIED_COUNT("Unverified Count",
                CommonString.INQUIRY_DATA_UNVERIFIED_COUNT),
        UNIT_TESTED_COUNT("Unit Tested Count",
                CommonString.INQUIRY_DATA_UNIT_TESTED_COUNT),
        RESOLVED_PERCENTAGE("Resolved Percentage",
                CommonString.INQUIRY_DATA_RESOLVED_PERCENTAGE),
        ;
        
        /**
         * Key string compared by lookupInquiryData; it is not the value toString returns.
         */
        private String inquiryData;
        private CommonString string;
        
        private InquiryData(String inquiryData,CommonString string)
        {
            this.inquiryData=inquiryData;
            this.string=string;
        }
        
        public String inquiryData()
        {
            return(inquiryData);
        }
        
        public CommonString string()
        {
            return(string);
        }
        
        /**
         * Returns the CommonString text, not the key, so passing toString output to
         * lookupInquiryData only finds a match if the two happen to be equal; use inquiryData()
         * for the key.
         */
        public String toString()
        {
            return(string.text());
        }
        
        /**
         * Scans the constants in declaration order with a case-sensitive equals and returns the
         * first match. An unknown key or a null argument yields null, because String.equals(null)
         * is false. For example, "Open Count" gives OPEN_COUNT, while "open count" gives null.
         */
        public static InquiryData lookupInquiryData(String inquiryData)
        {
            for(InquiryData data:InquiryData.values())
                if (data.inquiryData.equals(inquiryData))
                    return(data);
            return(null);
        }
    }

    /**
     * Ways to group results, built the same way as InquiryData: the key is used for lookup and the
     * CommonString for display.
     */
    public static enum Grouping
    {
        USER("User",CommonString.GROUPING_USER),
        PROJECT("Project",CommonString.GROUPING_PROJECT),
        ROOT_PROJECTS("Root Projects",CommonString.GROUPING_ROOT_PROJECTS),
        ITERATION("Iteration",CommonString.GROUPING_ITERATION),
        RELEASE("Release",CommonString.GROUPING_RELEASE),
        ISSUE("Issue",CommonString.GROUPING_ISSUE),
        TIME("Time",CommonString.GROUPING_TIME),
        COMMENT("Comment",CommonString.GROUPING_COMMENT),        
        ATTACHMENT("Attachment",CommonString.GROUPING_ATTACHMENT),        
        DAY("Day",CommonString.GROUPING_DAY),
        WEEK("Week",CommonString.GROUPING_WEEK),
        MONTH("Month",CommonString.GROUPING_MONTH),
        YEAR("Year",CommonString.GROUPING_YEAR),
        URGENCY("Urgency",CommonString.GROUPING_URGENCY),
        IMPORTANCE("Importance",CommonString.GROUPING_IMPORTANCE),
        SEVERITY("Severity",CommonString.GROUPING_SEVERITY),
        FREQUENCY("Frequency",CommonString.GROUPING_FREQUENCY),
        COMPLETION("Completion",CommonString.GROUPING_COMPLETION),
        UNIT_TESTED("Unit Tested",CommonString.GROUPING_UNIT_TESTED),
        TYPE("Type",CommonString.GROUPING_TYPE),
        STATE("State",CommonString.GROUPING_STATE),
        STATE_PURPOSE("State Purpose",CommonString.GROUPING_STATE_PURPOSE),
        ;
        
        private String grouping;
        private CommonString string;
        
        private Grouping(String grouping,CommonString string)
        {
            this.grouping=grouping;
            this.string=string;
        }
        
        public String grouping()
        {
            return(grouping);
        }
        
        public CommonString string()
        {
            return(string);
        }
        
        public String toString()
        {
            return(string.text());
        }
        
        /**
         * Linear, case-sensitive scan that returns null on no match or on null input. For example,
         * "Week" gives WEEK and "Weekly" gives null.
         */
        public static Grouping lookupGrouping(String grouping)
        {
            for(Grouping groupingItem:Grouping.values())
            	if (groupingItem.grouping.equals(grouping))
            		return(groupingItem);
            return(null);
        }
    }
    
    /**
     * Event kinds, built with the same key and display pairing as the other two enums.
     */
    public static enum Event
    {
    	CREATED("Created",CommonString.EVENT_CREATED),
    	COMPLETED("Completed",CommonString.EVENT_COMPLETED),
    	TESTED("Tested",CommonString.EVENT_TESTED),
    	MODIFIED("Modified",CommonString.EVENT_MODIFIED),
    	;
    	
    	private String event;
    	private CommonString string;

    	private Event(String event,CommonString string)
    	{
    		this.event=event;
    		this.string=string;
    	}
    	
    	public String event()
    	{
    		return(event);
    	}
    	
    	public CommonString string()
    	{
    		return(string);
    	}
    	
    	public String toString()
    	{
    		return(string.text());
    	}
    	
    	/**
    	 * Same scan as the other lookups. For example, "Tested" gives TESTED, and anything
    	 * unmatched gives null.
    	 */
    	public static Event lookupEvent(String event)
    	{
    		for(Event eventItem:Event.values())
                if (eventItem.event.equals(event))
                    return(eventItem);
            return(null);
    	}
    }
    
    /**
     * Defined once when the class is initialised. Every Inquiry passes this type to its superclass
     * constructor.
     */
    public static final TrackerDataObject.Type TYPE=TrackerDataObject.Type.defineType("Inquiry",
            Inquiry.class,CommonString.RECORD_INQUIRY,CommonImage.RECORD_INQUIRY);
    
    /**
     * Each list field names the converter for its own element enum. The getters below cast to that
     * enum's list, so the converter and the cast must stay matched. These three fields pass null
     * where Issue fields pass a CommonString label.
     */
    public static final TrackerDataField.Field INQUIRY_GROUPING=TrackerDataField.Field.defineField("inquiryGrouping",
            null,null,true,false,TrackerDataField.CONVERT_LIST_GROUPING,null);
    public static final TrackerDataField.Field INQUIRY_DATA=TrackerDataField.Field.defineField("inquiryData",
            null,null,true,false,TrackerDataField.CONVERT_LIST_INQUIRY_DATA,null);
    public static final TrackerDataField.Field INQUIRY_EVENTS=TrackerDataField.Field.defineField("inquiryEvents",
            null,null,true,false,TrackerDataField.CONVERT_LIST_EVENT,null);
    
    /**
     * The type goes to super first, then initFields registers the three list fields for this
     * instance.
     */
    public Inquiry()
    {
        super(TYPE);
        this.initFields(new TrackerDataField.Field[]{
                INQUIRY_GROUPING,
                INQUIRY_DATA,
                INQUIRY_EVENTS,
                });
    }
    
    /**
     * Calls this() first, so the type and fields are set up before the ID is assigned.
     */
    public Inquiry(RecordID id)
    {
        this();
        this.setID(id);
    }
    
    /**
     * The cast is unchecked: element types are not verified here, so a list holding other objects
     * fails with ClassCastException only when an element is read as a Grouping.
     */
    public List<Grouping> getGrouping()
    {
        return((List<Grouping>)this.getField(INQUIRY_GROUPING));
    }
    
    public List<InquiryData> getReportData()
    {
        return((List<InquiryData>)this.getField(INQUIRY_DATA));
    }
    
    public List<Event> getEvents()
    {
    	return((List<Event>)this.getField(INQUIRY_EVENTS));
    }
    
    public void setGrouping(List<Grouping> grouping)
    {
        this.setField(INQUIRY_GROUPING,grouping);
    }
    
    public void setReportData(List<InquiryData> reportData)
    {
        this.setField(INQUIRY_DATA,reportData);
    }
    
    /**
     * Replaces the events field with the whole given list; it is the setter paired with getEvents.
     */
    public void setEvent(List<Event> events)
    {
    	this.setField(INQUIRY_EVENTS,events);
    }
}
