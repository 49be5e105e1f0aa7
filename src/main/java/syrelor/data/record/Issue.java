/*
 * Defines the fields shared by issue records: number, owner, description, estimate, state,
 * importance, urgency date, dependencies, links to iteration, release and project, two flags, and
 * four summary counters. The protected constructor takes its type from a subclass, registers every
 * field and starts the state at STATE_PREPARE. Each getter casts the stored field value to the
 * type its converter handles, and each setter writes one field through the inherited setField.
 */
package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.IssueNumber;
import syrelor.data.id.RecordID;
import syrelor.util.CommonString;

import java.util.Date;
import java.util.List;

/**
 * Declares no TYPE of its own, so instances exist only through subclasses that pass their type to
 * the protected constructor.
 */
public class Issue extends Record
{
    /**
     * The arguments pass the field key, its CommonString label, null, two flags, the converter and
     * a last value. The converter fixes which Java type the matching getter casts to; for example,
     * CONVERT_ISSUENUMBER pairs with getIssueID returning IssueNumber.
     */
    public static final TrackerDataField.Field ISSUE_ISSUE_NUMBER=TrackerDataField.Field.defineField("issueNumber",
            CommonString.FIELD_ISSUE_NUMBER,null,true,false,TrackerDataField.CONVERT_ISSUENUMBER,null);
    public static final TrackerDataField.Field ISSUE_USER_ID=TrackerDataField.Field.defineField("issueUserID",
            CommonString.FIELD_USER_ID,null,true,true,TrackerDataField.CONVERT_RECORDID,null);
    public static final TrackerDataField.Field ISSUE_DESCRIPTION=TrackerDataField.Field.defineField("issueDescription",
            CommonString.FIELD_DESCRIPTION,null,true,false,TrackerDataField.CONVERT_STRING,null);
    public static final TrackerDataField.Field ISSUE_TIME_ESTIMATE=TrackerDataField.Field.defineField("issueTimeEstimate",
            CommonString.FIELD_TIME_ESTIMATE,null,true,true,TrackerDataField.CONVERT_INTEGER,null);
    
    /**
     * State is stored as a plain string through CONVERT_STRING, so the field itself allows any
     * value and is not limited to the constants below.
     */
    public static final TrackerDataField.Field ISSUE_STATE=TrackerDataField.Field.defineField("issueState",
            CommonString.FIELD_STATE,null,false,true,TrackerDataField.CONVERT_STRING,null);
    
    /**
     * Urgency uses the date converter rather than a rank, which is why getUrgency returns a Date.
     */
    public static final TrackerDataField.Field ISSUE_IMPORTANCE=TrackerDataField.Field.defineField("issueImportance",
            CommonString.FIELD_IMPORTANCE,null,true,true,TrackerDataField.CONVERT_IMPORTANCE,null);
    public static final TrackerDataField.Field ISSUE_URGENCY=TrackerDataField.Field.defineField("issueUrgency",
            CommonString.FIELD_URGENCY,null,true,true,TrackerDataField.CONVERT_DATE,null);
    public static final TrackerDataField.Field ISSUE_DEPENDENCIES=TrackerDataField.Field.defineField("issueDependencies",
            CommonString.FIELD_DEPENDENCIES,null,true,false,TrackerDataField.CONVERT_LIST_RECORDID,null);
    public static final TrackerDataField.Field ISSUE_ITERATION_ID=TrackerDataField.Field.defineField("issueIterationID",
            CommonString.FIELD_ITERATION_ID,null,true,true,TrackerDataField.CONVERT_RECORDID,null);
    public static final TrackerDataField.Field ISSUE_RELEASE_ID=TrackerDataField.Field.defineField("issueReleaseID",
            CommonString.FIELD_RELEASE_ID,null,true,true,TrackerDataField.CONVERT_RECORDID,null);
    public static final TrackerDataField.Field ISSUE_PROJECT_ID=TrackerDataField.Field.defineField("issueProjectID",
            CommonString.FIELD_PROJECT_ID,null,true,true,TrackerDataField.CONVERT_RECORDID,null);

    /**
     * Unit tested and closed are the only Issue fields whose last argument is not null; both pass
     * Boolean.FALSE.
     */
    public static final TrackerDataField.Field ISSUE_UNIT_TESTED=TrackerDataField.Field.defineField("issueUnitTested",
            CommonString.FIELD_UNIT_TESTED,null,false,true,TrackerDataField.CONVERT_BOOLEAN,Boolean.FALSE);

    public static final TrackerDataField.Field ISSUE_CLOSED=TrackerDataField.Field.defineField("issueClosed",
            CommonString.FIELD_CLOSED,null,false,true,TrackerDataField.CONVERT_BOOLEAN,Boolean.FALSE);
    
    /**
     * Both actual-time fields use the same label, FIELD_TIME_ACTUAL, so on display they can only
     * be told apart by their field keys.
     */
    public static final TrackerDataField.Field ISSUE_SUMMARY_TIME_ACTUAL_ITERATION=TrackerDataField.Field.defineField("issueActualIterationTime",
            CommonString.FIELD_TIME_ACTUAL,null,true,false,TrackerDataField.CONVERT_INTEGER,null);
    public static final TrackerDataField.Field ISSUE_SUMMARY_TIME_ACTUAL_TOTAL=TrackerDataField.Field.defineField("issueActualTotalTime",
            CommonString.FIELD_TIME_ACTUAL,null,true,false,TrackerDataField.CONVERT_INTEGER,null);
    public static final TrackerDataField.Field ISSUE_SUMMARY_COMMENT_COUNT=TrackerDataField.Field.defineField("issueCommentCount",
            CommonString.FIELD_COMMENT_COUNT,null,true,false,TrackerDataField.CONVERT_INTEGER,null);
    public static final TrackerDataField.Field ISSUE_SUMMARY_ATTACHMENT_COUNT=TrackerDataField.Field.defineField("issueAttachmentCount",
            CommonString.FIELD_ATTACHMENT_COUNT,null,true,false,TrackerDataField.CONVERT_INTEGER,null);
    
    /**
     * State names that can be stored in ISSUE_STATE; the constructor uses STATE_PREPARE as the
     * initial state.
     */
    public static final String STATE_PREPARE="Prepare";
    public static final String STATE_OPEN="Open";
    
    /**
     * The fields must be registered by initFields before setState writes one of them, so these two
     * steps stay in this order.
     */
    protected Issue(TrackerDataObject.Type type)
    {
        super(type);
        this.initFields(new TrackerDataField.Field[]{
                ISSUE_IMPORTANCE,
                ISSUE_ISSUE_NUMBER,
                ISSUE_DESCRIPTION,
                ISSUE_TIME_ESTIMATE,
                ISSUE_ITERATION_ID,
                ISSUE_RELEASE_ID,
                ISSUE_PROJECT_ID,
                ISSUE_STATE,
                ISSUE_URGENCY,
                ISSUE_DEPENDENCIES,
                ISSUE_USER_ID,
                ISSUE_UNIT_TESTED,
                ISSUE_CLOSED,
                ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,
                ISSUE_SUMMARY_TIME_ACTUAL_TOTAL,
                ISSUE_SUMMARY_COMMENT_COUNT,
                ISSUE_SUMMARY_ATTACHMENT_COUNT,
                });
        // Every new issue therefore starts with the state "Prepare" until setState is called
        // again.
        this.setState(STATE_PREPARE);
    }
    
    /**
     * Reads the issue number field, which holds an IssueNumber rather than a RecordID.
     */
    public IssueNumber getIssueID()
    {
        return((IssueNumber)this.getField(ISSUE_ISSUE_NUMBER));
    }
    
    public String getState()
    {
        return((String)this.getField(ISSUE_STATE));
    }
    
    public Importance getImportance()
    {
        return((Importance)this.getField(ISSUE_IMPORTANCE));
    }
    
    public Date getUrgency()
    {
        return((Date)this.getField(ISSUE_URGENCY));
    }
    
    /**
     * The cast is unchecked, so an element that is not a RecordID fails only when it is read.
     */
    public List<RecordID> getDependencies()
    {
        return((List<RecordID>)this.getField(ISSUE_DEPENDENCIES));
    }
    
    public RecordID getUserID()
    {
        return((RecordID)this.getField(ISSUE_USER_ID));
    }
    
    public RecordID getIterationID()
    {
        return((RecordID)this.getField(ISSUE_ITERATION_ID));
    }
    
    public RecordID getReleaseID()
    {
        return((RecordID)this.getField(ISSUE_RELEASE_ID));
    }
    
    public RecordID getProjectID()
    {
        return((RecordID)this.getField(ISSUE_PROJECT_ID));
    }
    
    public String getDescription()
    {
        return((String)this.getField(ISSUE_DESCRIPTION));
    }
    
    public Integer getTimeEstimate()
    {
        return((Integer)this.getField(ISSUE_TIME_ESTIMATE));
    }
    
    /**
     * Returns a boxed Boolean, so a null stored value reaches the caller as null instead of
     * throwing, unlike Iteration.isStarted.
     */
    public Boolean isUnitTested()
    {
        return((Boolean)this.getField(ISSUE_UNIT_TESTED));
    }
    
    public Boolean isClosed()
    {
        return((Boolean)this.getField(ISSUE_CLOSED));
    }
    
    /**
     * Iteration and total actual times are separate Integer fields, and nothing in this class
     * keeps them consistent with each other.
     */
    public Integer getTimeActualIteration()
    {
        return((Integer)this.getField(ISSUE_SUMMARY_TIME_ACTUAL_ITERATION));
    }
    
    public Integer getTimeActualTotal()
    {
        return((Integer)this.getField(ISSUE_SUMMARY_TIME_ACTUAL_TOTAL));
    }
    
    public Integer getCommentCount()
    {
        return((Integer)this.getField(ISSUE_SUMMARY_COMMENT_COUNT));
    }
    
    public Integer getAttachmentCount()
    {
        return((Integer)this.getField(ISSUE_SUMMARY_ATTACHMENT_COUNT));
    }
    
    public void setIssueID(IssueNumber issueID)
    {
        this.setField(ISSUE_ISSUE_NUMBER,issueID);
    }
    
    /**
     * Stores any string, including null, without checking it against STATE_PREPARE or STATE_OPEN.
     */
    public void setState(String state)
    {
        this.setField(ISSUE_STATE,state);
    }
    
    public void setImportance(Importance importance)
    {
        this.setField(ISSUE_IMPORTANCE,importance);
    }
    
    public void setUrgency(Date date)
    {
        this.setField(ISSUE_URGENCY,date);
    }
    
    /**
     * Replaces the dependency list with the given list as a whole.
     */
    public void setDependencies(List<RecordID> dependencies)
    {
        this.setField(ISSUE_DEPENDENCIES,dependencies);
    }
    
    public void setUserID(RecordID userID)
    {
        this.setField(ISSUE_USER_ID,userID);
    }
    
    public void setIterationID(RecordID iterationID)
    {
        this.setField(ISSUE_ITERATION_ID,iterationID);
    }
    
    public void setReleaseID(RecordID releaseID)
    {
        this.setField(ISSUE_RELEASE_ID,releaseID);
    }
    
    public void setProjectID(RecordID projectID)
    {
        this.setField(ISSUE_PROJECT_ID,projectID);
    }
    
    public void setDescription(String description)
    {
        this.setField(ISSUE_DESCRIPTION,description);
    }
    
    public void setTimeEstimate(Integer timeEstimate)
    {
        this.setField(ISSUE_TIME_ESTIMATE,timeEstimate);
    }
    
    public void setUnitTested(Boolean unitTested)
    {
        this.setField(ISSUE_UNIT_TESTED,unitTested);
    }
    
    public void setClosed(Boolean closed)
    {
        this.setField(ISSUE_CLOSED,closed);
    }
    
    /**
     * Writes only the per-iteration figure; the total is set separately through
     * setTimeActualTotal.
     */
    public void setTimeActualIteration(Integer timeActual)
    {
        this.setField(ISSUE_SUMMARY_TIME_ACTUAL_ITERATION,timeActual);
    }
    
    public void setTimeActualTotal(Integer timeActual)
    {
        this.setField(ISSUE_SUMMARY_TIME_ACTUAL_TOTAL,timeActual);
    }
    
    public void setCommentCount(Integer count)
    {
        this.setField(ISSUE_SUMMARY_COMMENT_COUNT,count);
    }
    
    public void setAttachmentCount(Integer count)
    {
        this.setField(ISSUE_SUMMARY_ATTACHMENT_COUNT,count);
    }
}
