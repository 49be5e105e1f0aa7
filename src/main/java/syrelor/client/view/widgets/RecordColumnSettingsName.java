/*
 * Holds string constants that name record column settings, grouped by the kind of record field
 * they describe.
 */
package syrelor.client.view.widgets;

final public class RecordColumnSettingsName {
	/**
	 * Each value spells its own constant name; new entries should keep that pattern, which every
	 * existing constant follows.
	 */
	public static final String PARENT_ISSUE_NUMBER = "PARENT_ISSUE_NUMBER";
	public static final String ISSUE_NUMBER = "ISSUE_NUMBER";
	public static final String RECORD_TYPE = "RECORD_TYPE";
	public static final String RECORD_MODIFIED_DATE = "RECORD_MODIFIED_DATE";
	public static final String RECORD_CREATED_DATE = "RECORD_CREATED_DATE";
	
	/**
	 * Several names here match RecordColumnSettings members that the tree-table models add, such
	 * as RECORD_TREE_NAME and ISSUE_NUMBER, though RECORD_TABLE_NAME has no such counterpart in
	 * those models.
	 */
	public static final String RECORD_TREE_NAME = "RECORD_TREE_NAME";
	public static final String RECORD_TABLE_NAME = "RECORD_TABLE_NAME";
	public static final String RECORD_CREATOR = "RECORD_CREATOR";
	
	/**
	 * Issue and defect fields; ISSUE_TESTED matches the setting that the tree tables add for their
	 * verified tag.
	 */
	public static final String ISSUE_CLOSED = "ISSUE_CLOSED";
	public static final String ISSUE_TESTED = "ISSUE_TESTED";
	public static final String ISSUE_IMPORTANCE = "ISSUE_IMPORTANCE";
	public static final String ISSUE_URGENCY = "ISSUE_URGENCY";
	public static final String DEFECT_SEVERITY = "DEFECT_SEVERITY";
	public static final String DEFECT_FREQUENCY = "DEFECT_FREQUENCY";
	public static final String TIME_ESTIMATE = "TIME_ESTIMATE";
	public static final String ISSUE_TIME_LOGGED = "ISSUE_TIME_LOGGED";
	public static final String ISSUE_COMMENT_COUNT = "ISSUE_COMMENT_COUNT";
	public static final String ISSUE_ATTACHMENTS = "ISSUE_ATTACHMENTS";
	public static final String STATE = "STATE";

	/**
	 * Ownership and placement of an issue, alongside ITERATION_RELEASE below, which the tree
	 * tables add for their release tag.
	 */
	public static final String ISSUE_PROJECT = "ISSUE_PROJECT";
	public static final String ISSUE_OWNER = "ISSUE_OWNER";
	public static final String ISSUE_ITERATION = "ISSUE_ITERATION";
	
	/**
	 * Iteration and release dates; none of these names is used by the tree-table models.
	 */
	public static final String ITERATION_RELEASE = "ITERATION_RELEASE";
	public static final String ITERATION_START_DATE = "ITERATION_START_DATE";
	public static final String ITERATION_END_DATE = "ITERATION_END_DATE";
	public static final String RELEASE_PLANNED_DATE = "RELEASE_PLANNED_DATE";
	public static final String RELEASE_RELEASED_DATE = "RELEASE_RELEASED_DATE";
	
	/**
	 * Project-only fields; the project tree table adds matching settings for its due-date and
	 * project-parent tags.
	 */
	public static final String PROJECT_DUE_DATE = "PROJECT_DUE_DATE";
	public static final String PROJECT_PARENT = "PROJECT_PARENT";
	
	/**
	 * Time-entry fields, all prefixed TIME_; TIME_ESTIMATE above is a separate name outside this
	 * group.
	 */
	public static final String TIME_RECORD_TYPE = "TIME_RECORD_TYPE";
	public static final String TIME_ISSUE_NUMBER = "TIME_ISSUE_NUMBER";
	public static final String TIME_USER = "TIME_USER";
	public static final String TIME_DATE = "TIME_DATE";
	public static final String TIME_START = "TIME_START";
	public static final String TIME_END = "TIME_END";
	public static final String TIME_TOTAL = "TIME_TOTAL";
	public static final String TIME_DETAILS = "TIME_DETAILS";
	public static final String TIME_TIME_PAIRED = "TIME_TIME_PAIRED";
}
