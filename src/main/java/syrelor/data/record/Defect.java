package syrelor.data.record;

import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

/**
 * Defect record data
 */
public class Defect extends Issue {
    /** the Defect data type */
    public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("Defect", Defect.class, 
            CommonString.RECORD_DEFECT, CommonImage.RECORD_DEFECT);

    /** The defect severity value */
    public static final TrackerDataField.Field ISSUE_SEVERITY =
            TrackerDataField.Field.defineField("issueSeverity", CommonString.FIELD_SEVERITY, null, true, true, TrackerDataField.CONVERT_SEVERITY, null);
    /** The defect frequency value */
    public static final TrackerDataField.Field ISSUE_FREQUENCY = 
            TrackerDataField.Field.defineField("issueFrequency", CommonString.FIELD_FREQUENCY, null, true, true, TrackerDataField.CONVERT_FREQUENCY, null); 
    
    /**
     * Constructor
     */
    public Defect() { 
        super(TYPE);
        // Adds severity and frequency on top of the fields that Issue declares.
        this.initFields(new TrackerDataField.Field[] {
            ISSUE_SEVERITY, ISSUE_FREQUENCY
        });
    }
    /**
     * Constructor
     * @param id the ID of the defect record
     */
    public Defect(RecordID id) {
        this();
        this.setID(id);
    }
    /**
     * Constructor
     * @param issue the issue to convert into a defect
     */
    public Defect(Issue issue) {
        // Keeps the source issue's ID, so the converted defect stands for the same record.
        this(issue.getID());
        // The issue number is copied through the field directly, so the converted record keeps the
        // same number.
        this.setField(ISSUE_ISSUE_NUMBER, issue.getIssueID());
        this.setDescription(issue.getDescription());
        this.setTimeEstimate(issue.getTimeEstimate());
        this.setUnitTested(issue.isUnitTested());
        this.setClosed(issue.isClosed());
        this.setState(issue.getState());
        this.setImportance(issue.getImportance());
        this.setUrgency(issue.getUrgency());
        this.setUserID(issue.getUserID());
        this.setIterationID(issue.getIterationID());
        this.setProjectID(issue.getProjectID());
        this.setName(issue.getName());
        this.setDeleted(issue.isDeleted());
        // Severity and frequency are copied only when the source is already a Defect. Converting a
        // plain Issue leaves both as initFields set them.
        if (issue instanceof Defect) {
            this.setSeverity(((Defect)issue).getSeverity());
            this.setFrequency(((Defect)issue).getFrequency());
        }
    }
	
    // Accessors
    
    /**
     * Get the defect severity
     * @return the severity of the defect
     */
    public Severity getSeverity() {
        return (Severity)this.getField(ISSUE_SEVERITY);
    }
    /**
     * Get the defect frequency
     * @return the frequency of the defect
     */
    public Frequency getFrequency() {
        return (Frequency)this.getField(ISSUE_FREQUENCY);
    }
    
    // Mutators
    
    /**
     * Set the defect severity
     * @param severity the severity of the defect
     */
    public void setSeverity(Severity severity) {
        this.setField(ISSUE_SEVERITY, severity);
    }
    /**
     * Set the defect frequency
     * @param frequency the frequency of the defect
     */
    public void setFrequency(Frequency frequency) {
        this.setField(ISSUE_FREQUENCY, frequency);
    }
    
}
