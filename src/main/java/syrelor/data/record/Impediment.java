/*
 * Impediment records are SubTask records under their own data type, and this class adds no fields
 * of its own. The converting constructor builds an impediment from any Issue by keeping its record
 * ID and issue number, copying the shared issue fields, and then clearing the parent issue link.
 */
package syrelor.data.record;

import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

/**
 * Impediment record data
 */
public class Impediment extends SubTask {
    /** the Impediment data type */
    public static final TrackerDataObject.Type TYPE = TrackerDataObject.Type.defineType("Impediment", Impediment.class,
        CommonString.RECORD_IMPEDIMENT, CommonImage.RECORD_IMPEDIMENT);
	
    /**
     * Constructor
     */
    public Impediment() {
        super(TYPE);
    }
    /**
     * Constructor
     * @param id the Impediment record ID
     */
    public Impediment(RecordID id) {
        this();
        this.setID(id);
    }
    /**
     * Constructor
     * @param issue the issue to convert to an Impediment
     */
    public Impediment(Issue issue) {
        // The source issue's record ID is reused, so the impediment stands for the same record
        // rather than a new one.
        this(issue.getID());
        // The issue number is written straight into ISSUE_ISSUE_NUMBER so the converted record
        // keeps the source's number.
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
        // The parent issue is cleared rather than copied, so the impediment never inherits a
        // parent from the source issue.
        this.setParentIssueID(null);
    }
}
