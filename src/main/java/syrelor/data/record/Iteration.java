/*
 * Describes an iteration record with start and end dates, a description, release and project
 * links, and started and finished flags. The no-argument constructor registers the fields and then
 * sets both dates to the current time. The ID constructor builds on it and then assigns the ID.
 * The getters cast stored values back; the two boolean getters unbox them to primitives.
 */
package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.util.Date;

public class Iteration extends Record
{
    /**
     * Registered once when the class loads and passed to super by every Iteration.
     */
    public static final TrackerDataObject.Type TYPE=TrackerDataObject.Type.defineType("Iteration",
            Iteration.class,CommonString.RECORD_ITERATION,
            CommonImage.RECORD_ITERATION);
    
    public static final TrackerDataField.Field ITERATION_START_DATE=TrackerDataField.Field.defineField("iterationStartDate",
            CommonString.FIELD_START_DATE,null,false,true,TrackerDataField.CONVERT_DATE,null);
    public static final TrackerDataField.Field ITERATION_END_DATE=TrackerDataField.Field.defineField("iterationEndDate",
            CommonString.FIELD_END_DATE,null,false,true,TrackerDataField.CONVERT_DATE,null);
    public static final TrackerDataField.Field ITERATION_DESCRIPTION=TrackerDataField.Field.defineField("iterationDescription",
            CommonString.FIELD_DESCRIPTION,null,true,false,TrackerDataField.CONVERT_STRING,null);
    public static final TrackerDataField.Field ITERATION_RELEASE_ID=TrackerDataField.Field.defineField("iterationReleaseID",
            CommonString.FIELD_RELEASE_ID,null,true,true,TrackerDataField.CONVERT_RECORDID,null);
    public static final TrackerDataField.Field ITERATION_PROJECT_ID=TrackerDataField.Field.defineField("iterationProjectID",
            CommonString.FIELD_PROJECT_ID,null,true,true,TrackerDataField.CONVERT_RECORDID,null);
    /**
     * The started and finished fields are the only ones here given Boolean.FALSE as their last
     * argument.
     */
    public static final TrackerDataField.Field ITERATION_STARTED=TrackerDataField.Field.defineField("iterationStarted",
            CommonString.FIELD_STARTED,null,false,true,TrackerDataField.CONVERT_BOOLEAN,Boolean.FALSE);
    public static final TrackerDataField.Field ITERATION_FINISHED=TrackerDataField.Field.defineField("iterationFinished",
            CommonString.FIELD_FINISHED,null,false,true,TrackerDataField.CONVERT_BOOLEAN,Boolean.FALSE);
    
    /**
     * initFields registers the fields before the date setters below write to them.
     */
    public Iteration()
    {
        super(TYPE);
        this.initFields(new TrackerDataField.Field[]{
                ITERATION_END_DATE,
                ITERATION_START_DATE,
                ITERATION_DESCRIPTION,
                ITERATION_RELEASE_ID,
                ITERATION_PROJECT_ID,
                ITERATION_STARTED,
                ITERATION_FINISHED,
                });    
        // The two dates come from separate new Date() calls, so the end can be a millisecond or so
        // later than the start. A new iteration therefore spans about zero time until its dates
        // are set.
        this.setStartDate(new Date());
        this.setEndDate(new Date());
    }
    
    /**
     * Calls this() first, so the fields and default dates exist before the ID is set.
     */
    public Iteration(RecordID id)
    {
        this();
        this.setID(id);
    }
    
    public Date getStartDate()
    {
        return((Date)this.getField(ITERATION_START_DATE));
    }
    
    public Date getEndDate()
    {
        return((Date)this.getField(ITERATION_END_DATE));
    }
    
    public String getDescription()
    {
        return((String)this.getField(ITERATION_DESCRIPTION));
    }
    
    public RecordID getReleaseID()
    {
        return((RecordID)this.getField(ITERATION_RELEASE_ID));
    }
    
    public RecordID getProjectID()
    {
        return((RecordID)this.getField(ITERATION_PROJECT_ID));
    }
    
    /**
     * The stored value is unboxed to boolean, so a null in this field throws NullPointerException
     * here.
     */
    public boolean isStarted()
    {
        return((Boolean)this.getField(ITERATION_STARTED));
    }
    
    public boolean isFinished()
    {
        return((Boolean)this.getField(ITERATION_FINISHED));
    }
    
    public void setStartDate(Date startDate)
    {
        this.setField(ITERATION_START_DATE,startDate);
    }
    
    public void setEndDate(Date endDate)
    {
        this.setField(ITERATION_END_DATE,endDate);
    }
    
    public void setDescription(String description)
    {
        this.setField(ITERATION_DESCRIPTION,description);
    }
    
    public void setReleaseID(RecordID releaseID)
    {
        this.setField(ITERATION_RELEASE_ID,releaseID);
    }
    
    /**
     * Writes the project ID field, despite the parameter name.
     */
    public void setProjectID(RecordID releaseID)
    {
        this.setField(ITERATION_PROJECT_ID,releaseID);
    }
    
    /**
     * The primitive argument is autoboxed to Boolean when stored, so these setters can never write
     * null.
     */
    public void setStarted(boolean started)
    {
        this.setField(ITERATION_STARTED,started);
    }
    
    public void setFinished(boolean finished)
    {
        this.setField(ITERATION_FINISHED,finished);
    }
}
