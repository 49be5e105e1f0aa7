/*
 * Builds a tree table of project records whose columns are picked from a list of column tags plus
 * any custom issue fields. getAllColumnsInstance turns configuration flags into that tag list. The
 * constructor passes the list to a nested model, which maps each tag to a column setting. It then
 * hides the grid lines and sets a white background. Column order comes from the model's fixed
 * sequence, not from the list, and a project-parent column and a due-date column are added.
 */
package syrelor.client.view.widgets;

import syrelor.client.controller.TrackerSession;
import syrelor.data.SystemConfiguration;
import syrelor.data.search.RecordSearch;
import syrelor.util.ColorTableManager;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class ProjectTreeTable extends RecordTreeTable {
	/**
	 * Tags a caller may request; enum order does not affect the table, because the model only
	 * checks whether each tag is present.
	 */
	private static enum Column {
		PARENT_ID,
		ID,
		ATTACHMENTS,
		VERIFIED,
		CLOSED,
		TYPE,
		IMPORTANCE,
		URGENCY,
		SEVERITY,
		FREQUENCY,
		TIME_ESTIMATE,
		TIME_ACTUAL,
		TITLE,
		STATE,
		PROJECT,
		PROJECT_PARENT,
		OWNER,
		ITERATION,
		RELEASE,
		DUE_DATE,
		COMMENTS,
		MODIFIED_DATE,
		CREATED_DATE,
		CREATOR
	}
	
	/**
	 * Model whose column set is fixed once, at construction, and whose rows all share one color.
	 */
	public static class ProjectTreeTableModel extends RecordTreeTableModel {
		/**
		 * Adds columns in one fixed sequence by testing membership, so duplicate tags add one
		 * column and an empty list leaves only custom columns. Example: tags DUE_DATE then
		 * PARENT_ID give the parent-number column first and the due date last.
		 */
		public ProjectTreeTableModel(List<Column> columns, Collection<SystemConfiguration.CustomDataField> customColumns) {
			// The model starts with no search object, and unlike the iteration model it does not
			// turn on the iteration-issue relationship.
			super((RecordSearch)null);
			
			if (columns.contains(Column.PARENT_ID))
				addColumn(RecordColumnSettings.PARENT_ISSUE_NUMBER);
			if (columns.contains(Column.ID))
				addColumn(RecordColumnSettings.ISSUE_NUMBER);
			if (columns.contains(Column.ATTACHMENTS))
				addColumn(RecordColumnSettings.ISSUE_ATTACHMENTS);
			if (columns.contains(Column.TYPE))
				addColumn(RecordColumnSettings.RECORD_TYPE);
			if (columns.contains(Column.TITLE))
				addColumn(RecordColumnSettings.RECORD_TREE_NAME);
			if (columns.contains(Column.CLOSED))
				addColumn(RecordColumnSettings.ISSUE_CLOSED);
			if (columns.contains(Column.VERIFIED))
				addColumn(RecordColumnSettings.ISSUE_TESTED);
			if (columns.contains(Column.IMPORTANCE))
				addColumn(RecordColumnSettings.ISSUE_IMPORTANCE);
			if (columns.contains(Column.URGENCY))
				addColumn(RecordColumnSettings.ISSUE_URGENCY);
			if (columns.contains(Column.SEVERITY))
				addColumn(RecordColumnSettings.DEFECT_SEVERITY);
			if (columns.contains(Column.FREQUENCY))
				addColumn(RecordColumnSettings.DEFECT_FREQUENCY);
			if (columns.contains(Column.TIME_ESTIMATE))
				addColumn(RecordColumnSettings.TIME_ESTIMATE);
			if (columns.contains(Column.TIME_ESTIMATE))
				addColumn(RecordColumnSettings.ISSUE_TIME_LOGGED);
			if (columns.contains(Column.STATE))
				addColumn(RecordColumnSettings.STATE);
			// The project parent column comes right after state and before owner.
			if (columns.contains(Column.PROJECT_PARENT))
				addColumn(RecordColumnSettings.PROJECT_PARENT);
			if (columns.contains(Column.OWNER))
				addColumn(RecordColumnSettings.ISSUE_OWNER);
			if (columns.contains(Column.ITERATION))
				addColumn(RecordColumnSettings.ISSUE_ITERATION);
			if (columns.contains(Column.RELEASE))
				addColumn(RecordColumnSettings.ITERATION_RELEASE);
			// Custom issue fields go after the release column and before the due date, one column
			// per field in iteration order; a null collection adds none.
			if (customColumns != null) {
				for (SystemConfiguration.CustomDataField field : customColumns)
					addColumn(RecordColumnSettings.getCustomColumn(RecordColumnSettings.CustomColumnType.ISSUE, field));
			}			
			if (columns.contains(Column.DUE_DATE))
				addColumn(RecordColumnSettings.PROJECT_DUE_DATE);
			if (columns.contains(Column.COMMENTS))
				addColumn(RecordColumnSettings.ISSUE_COMMENT_COUNT);
			if (columns.contains(Column.MODIFIED_DATE))
				addColumn(RecordColumnSettings.RECORD_MODIFIED_DATE);
			if (columns.contains(Column.CREATED_DATE))
				addColumn(RecordColumnSettings.RECORD_CREATED_DATE);
			if (columns.contains(Column.CREATOR))
				addColumn(RecordColumnSettings.RECORD_CREATOR);
		}
		
		/**
		 * Ignores the row index and returns the same field color for every row.
		 */
		public Color calculateRowColor(int row) {
			return ColorTableManager.Colors.FIELD_COLOR.color();
		}
	}
	
	/**
	 * Flags come from the given configuration, but custom fields come from the session's
	 * configuration. Project parent and due date are listed every time. Unlike the iteration
	 * variant, no verified or release tag is added whatever the flags say.
	 */
	public static ProjectTreeTable getAllColumnsInstance(SystemConfiguration config) {
		List<Column> columns = new ArrayList<Column>();
		columns.add(Column.PARENT_ID);
		columns.add(Column.ID);
		columns.add(Column.CLOSED);
		columns.add(Column.TYPE);
		if (config.useIssueImportance())
			columns.add(Column.IMPORTANCE);
		if (config.useIssueUrgency())
			columns.add(Column.URGENCY);
		if (config.useFeatureTimeTracking())
			columns.add(Column.TIME_ESTIMATE);
		if (config.useFeatureTimeTracking())
			columns.add(Column.TIME_ACTUAL);
		columns.add(Column.TITLE);
		columns.add(Column.STATE);
		columns.add(Column.PROJECT_PARENT);
		columns.add(Column.OWNER);
		if (config.useFeatureIterations())
			columns.add(Column.ITERATION);
		columns.add(Column.DUE_DATE);
		
		if (config.useComments())
			columns.add(Column.COMMENTS);
		if (config.useAttachments())
			columns.add(Column.ATTACHMENTS);
		columns.add(Column.MODIFIED_DATE);
		columns.add(Column.CREATED_DATE);
		columns.add(Column.CREATOR);
		return new ProjectTreeTable(columns, 
				TrackerSession.getInstance().getConfiguration().getIssueCustomDataFields(), 
				"ProjectTreeTable");
	}

	/**
	 * The model is built inline in the super call, because Java allows no statements before it;
	 * grid lines and background are set on the finished table.
	 */
	protected ProjectTreeTable(List<Column> columns, Collection<SystemConfiguration.CustomDataField> customColumns, String tableName) {
		super(new ProjectTreeTableModel(columns, customColumns), tableName);

		setShowVerticalLines(false);
		setShowHorizontalLines(false);
		setBackground(Color.WHITE);
	}	

	@Override
	protected boolean handleEnterKey() {
		return true;
	}
	
	/**
	 * Returns null instead of throwing when the current model is of a different type.
	 */
	protected ProjectTreeTableModel getProjectTreeTableModel() {
		TableModel model = getModel();
		return model instanceof ProjectTreeTableModel ? (ProjectTreeTableModel)model : null;
	}

	@Override
	public TableCellRenderer getDefaultRenderer(Class<?> columnClass) {
		if (columnClass == null)
			return null;
		
		TableCellRenderer renderer = super.getDefaultRenderer(columnClass);

		return renderer;
	} 
}
