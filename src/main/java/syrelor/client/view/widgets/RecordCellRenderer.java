/*
 * Renders tracker records in Swing table cells, picking the text, icon, alignment, font and
 * foreground color from the data fields each renderer was built for. getTableCellRendererComponent
 * lets DefaultTableCellRenderer set up the label first. It then computes a font style and a cached
 * foreground color, and runs type-specific branches in a fixed order: any Record, then Issue and
 * Defect, Project, Iteration, User rows inside a RecordTreeTable, and Time. A later branch can
 * overwrite text or an icon set by an earlier one. Related records are looked up through the
 * TrackerSession singleton, getComparableValue supplies sort keys for some of the same fields, and
 * the static helpers for font style and foreground and background colors can be called from
 * outside.
 */
package syrelor.client.view.widgets;

import syrelor.client.ClientImage;
import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.data.TrackerDataField;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.data.record.Defect;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.IterationStats;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.State;
import syrelor.data.record.SubTask;
import syrelor.data.record.Task;
import syrelor.data.record.Time;
import syrelor.data.record.Urgency;
import syrelor.data.record.User;
import syrelor.data.search.IssueSearch;
import syrelor.data.search.IterationStatsSearch;
import syrelor.data.search.StateSearch;
import syrelor.util.AdvancedDateParser;
import syrelor.util.AdvancedTimeParser;
import syrelor.util.ColorTableManager;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;
import syrelor.util.TimeFormat;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Each instance serves the columns for its field list. Fields are tested with contains inside
 * if/else chains, so when a list holds several fields, the first matching branch in each chain
 * decides the cell.
 */
public class RecordCellRenderer extends DefaultTableCellRenderer {

   /**
    * Static, so one cache is shared by every renderer instance and every column. It holds the ID
    * of the record whose foreground color was computed most recently.
    */
   private static RecordID lastRecordID = null;

   /**
    * Foreground color computed for lastRecordID. Reset to null whenever a different record is
    * rendered.
    */
   private static Color lastRecordColor = null;

   /**
    * Selection state used when lastRecordColor was computed. A change forces the color to be
    * computed again even for the same record.
    */
   private static boolean lastSelected = false;

   private DecimalFormat estimateTimeFormat = new DecimalFormat("0.0");

   /**
    * Pattern "0.0" keeps one decimal place. For example 95 minutes becomes 1.5833 hours and is
    * shown as "1.6". It is used only for values under 10; larger ones are rounded to whole
    * numbers.
    */
   private DecimalFormat totalTimeFormat = new DecimalFormat("0.0");

   /**
    * Built from the DATE_FORMAT local setting, falling back to the table default. It is read only
    * at construction, so existing renderers keep their format if the setting changes later.
    */
   private AdvancedDateParser dateFormat;

   /**
    * Built the same way from the TIME_FORMAT setting. Used for the start and end time columns of
    * Time records.
    */
   private AdvancedTimeParser timeFormat;

   private List<TrackerDataField.Field> fields;

   /**
    * Renderer for a single field. The field is stored in a one-element list so every branch can
    * use the same contains test.
    */
   public RecordCellRenderer(TrackerDataField.Field field) {
      super();
      this.dateFormat = AdvancedDateParser.getInstance(LocalSettings.get(LocalSettings.Setting.DATE_FORMAT, CommonString.TIME_TABLE_DATE_FORMAT.text()));
      this.timeFormat = AdvancedTimeParser.getInstance(LocalSettings.get(LocalSettings.Setting.TIME_FORMAT, CommonString.TIME_TABLE_TIME_FORMAT.text()));
      this.fields = new ArrayList<TrackerDataField.Field>();
      this.fields.add(field);
   }

   /**
    * Copies the given fields in array order. A null array throws NullPointerException in the
    * for-each loop.
    */
   public RecordCellRenderer(TrackerDataField.Field[] fields) {
      super();
      this.dateFormat = AdvancedDateParser.getInstance(LocalSettings.get(LocalSettings.Setting.DATE_FORMAT, CommonString.TIME_TABLE_DATE_FORMAT.text()));
      this.timeFormat = AdvancedTimeParser.getInstance(LocalSettings.get(LocalSettings.Setting.TIME_FORMAT, CommonString.TIME_TABLE_TIME_FORMAT.text()));
      this.fields = new ArrayList<TrackerDataField.Field>();
      for (TrackerDataField.Field field : fields) {
         this.fields.add(field);
      }
   }

   /**
    * Exposes the date parser so the urgency branch and outside code format dates the same way this
    * renderer does.
    */
   public AdvancedDateParser getAdvancedDateParser() {
      return this.dateFormat;
   }

   public AdvancedTimeParser getAdvancedTimeParser() {
      return this.timeFormat;
   }

   /**
    * Returns the configured label for one cell. For a non-Record value, text is cleared and no
    * icon is set, but the default colors from the superclass are kept. For a Record, the value
    * shown depends on the record type and the field list, and whatever no branch fills stays
    * blank.
    */
   public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // The superclass sets the selection and focus colors and a text from the value. That text is
      // always replaced further down.
      Component renderer = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      int alignment = SwingConstants.LEFT;
      Float fontSize = null;
      Integer fontStyle = null;
      Color color = null;
      ImageIcon icon = null;
      // Starting with empty text and a null icon means any branch that finds nothing, such as a
      // missing related record, leaves a blank cell.
      String text = "";
      if (value instanceof Record) {

         Record record = (Record) value;

         // Font style depends only on the record type, so it is not cached.
         fontStyle = calculateRecordFontStyle(record, isSelected);

         // The foreground color is cached for the last rendered record and selection state.
         if (!record.getID().equals(lastRecordID)) {
            // Switching records drops the cached color. Consecutive cells of the same row then
            // reuse one color instead of repeating the state lookups.
            lastRecordColor = null;
            lastRecordID = record.getID();
         }

         // The color is recalculated only when the record ID or the selection flag differs from
         // the previous call. Otherwise the color computed earlier is reused as is.
         if ((lastRecordColor == null) || (RecordCellRenderer.lastSelected != isSelected)) {
            lastRecordColor = calculateRecordForegroundColor(record, isSelected);
            RecordCellRenderer.lastSelected = isSelected;
         }
         color = lastRecordColor;

         // First generic chain. The Issue, Project, Iteration, User and Time branches below may
         // still replace the text or icon chosen here.
         if (this.fields.contains(Record.RECORD_NAME)) {

            text = record.getNameString();
         }
         else if (this.fields.contains(Record.RECORD_CREATED_BY)) {
            if (((Record) record).getCreatedBy() != null) {
               // Only the creator ID is stored on the record, so the user is resolved through the
               // session. A null result leaves the cell blank.
               User user = (User) TrackerSession.getInstance().getDisplayableRecord(((Record) record).getCreatedBy());
               if (user != null) {
                  text = user.getNameString();
               }
            }
         }
         else if (this.fields.contains(TrackerDataObject.DATA_TYPE)) {
            // A Task that has a parent issue gets the subtask icon instead of its type icon.
            if ((record instanceof Task) && (((Task) record).getParentIssueID() != null)) {
               icon = CommonImage.RECORD_SUBTASK.imageIcon();
            }
            else {
               icon = record.getType().image().imageIcon();
            }
         }
         else if (this.fields.contains(Record.RECORD_MODIFIED_DATE) || this.fields.contains(Record.RECORD_CREATED_DATE)) {

            // If both the modified and created fields are in the list, the modified date wins.
            Date date = null;
            if (this.fields.contains(Record.RECORD_MODIFIED_DATE)) {
               date = ((Record) record).getModifiedDate();
            }
            else if (this.fields.contains(Record.RECORD_CREATED_DATE)) {
               date = ((Record) record).getCreatedDate();
            }

            if (date != null) {
               long elapsed = System.currentTimeMillis() - date.getTime();
               // Dates in the future are clamped to zero elapsed time and shown as 0 minutes.
               if (elapsed < 0) {
                  elapsed = 0;
               }
               // Every unit is a whole quotient of the same elapsed milliseconds, with a year
               // counted as 365 days and a month as 30. The longer constants use long literals;
               // the shorter products fit in an int before they are widened.
               long years = elapsed / (365L * 24 * 60 * 60 * 1000);
               long months = elapsed / (30L * 24 * 60 * 60 * 1000);
               long weeks = elapsed / (7 * 24 * 60 * 60 * 1000);
               long days = elapsed / (24 * 60 * 60 * 1000);
               long hours = elapsed / (60 * 60 * 1000);
               long minutes = elapsed / (60 * 1000);

               // Each unit has an entry threshold of its own. Years start at 18 months (540 days),
               // months at 16 weeks, weeks at 30 days, days at 24 hours and hours at 60 minutes.
               // For example 400 days gives 13 months, and 100 days gives 14 weeks.
               if (years >= 1 && months >= 18) {
                  text = Long.toString(years) + CommonString.TIME_YEARS_SHORT.text();
               }
               else if (weeks >= 16 && months >= 1) {
                  text = Long.toString(months) + CommonString.TIME_MONTHS_SHORT.text();
               }
               else if (days >= 30 && weeks >= 1) {
                  text = Long.toString(weeks) + CommonString.TIME_WEEKS_SHORT.text();
               }
               else if (hours >= 24 && days >= 1) {
                  text = Long.toString(days) + CommonString.TIME_DAYS_SHORT.text();
               }
               else if (minutes >= 60 && hours >= 1) {
                  text = Long.toString(hours) + CommonString.TIME_HOURS_SHORT.text();
               }
               else {
                  text = Long.toString(minutes) + CommonString.TIME_MINUTES_SHORT.text();
               }
               // Right alignment applies only when a date was found. A null date leaves the cell
               // blank and left aligned.
               alignment = SwingConstants.RIGHT;
            }
         }

         if (record instanceof Issue) {
            Issue issue = (Issue) record;

            // In the name column, only the Defect icons below can still change an Issue cell.
            // Every other issue field is skipped.
            if (!this.fields.contains(Record.RECORD_NAME)) {
               if (this.fields.contains(Issue.ISSUE_CLOSED)) {
                  // A null icon for open issues also clears any icon set earlier in this call.
                  icon = ((Issue) issue).isClosed() ? ClientImage.ISSUE_CLOSED.imageIcon() : null;
               }
               else if (this.fields.contains(Issue.ISSUE_DESCRIPTION)) {
                  text = ((Issue) issue).getDescription();
               }
               else if (this.fields.contains(Issue.ISSUE_IMPORTANCE)) {
                  if (((Issue) issue).getImportance() != null) {
                     icon = ((Issue) issue).getImportance().image().imageIcon();
                  }
               }
               else if (this.fields.contains(Issue.ISSUE_ISSUE_NUMBER)) {
                  // Numeric issue IDs are right aligned like the other number columns.
                  text = Integer.toString(((Issue) issue).getIssueID().getNumber());
                  alignment = SwingConstants.RIGHT;
               }
               else if (this.fields.contains(SubTask.ISSUE_PARENT_ISSUE_ID)) {
                  // Only a SubTask shows its parent number. Other issue types get a blank cell
                  // that is still right aligned.
                  if (issue instanceof SubTask) {
                     Issue parent = TrackerSession.getInstance().getIssue(((SubTask) record).getParentIssueID());
                     if (parent != null) {
                        text = Integer.toString(parent.getIssueID().getNumber());
                     }
                  }
                  alignment = SwingConstants.RIGHT;
               }
               else if (this.fields.contains(Issue.ISSUE_ITERATION_ID)) {
                  if (((Issue) issue).getIterationID() != null) {
                     Iteration iteration = (Iteration) TrackerSession.getInstance().getDisplayableRecord(((Issue) issue).getIterationID());
                     if (iteration != null) {
                        text = iteration.getNameString();
                     }
                  }
               }
               else if (this.fields.contains(Issue.ISSUE_PROJECT_ID)) {
                  if (((Issue) issue).getProjectID() != null) {
                     Project project = (Project) TrackerSession.getInstance().getDisplayableRecord(((Issue) issue).getProjectID());
                     if (project != null) {
                        text = project.getNameString();
                     }
                  }
               }
               else if (this.fields.contains(Issue.ISSUE_STATE)) {
                  text = ((Issue) issue).getState();
               }
               else if (this.fields.contains(Issue.ISSUE_TIME_ESTIMATE)) {
                  // The estimate is divided by 60 before display. Below 10 it keeps one decimal,
                  // so 90 gives "1.5". From 10 up it is rounded, so 630 gives 10.5 and "11".
                  if (((Issue) issue).getTimeEstimate() != null) {
                     double time = (double) ((Issue) issue).getTimeEstimate();
                     if (issue instanceof SubTask) {
                        if (((SubTask) issue).getParentIssueID() != null) {
                           // Subtasks with a parent are drawn at 0.8 times the current font size.
                           // The scaling is applied to the label at the end.
                           fontSize = 0.8f;
                           if (!isSelected) {
                              color = ColorTableManager.Colors.ISSUE_TIME_SUB_TASK.color();
                           }
                        }
                     }
                     // Set after the subtask color, so an open issue in the current iteration gets
                     // the iteration color even when it is a subtask. Selected rows keep the
                     // selection color.
                     if (!((Issue) issue).isClosed()) {
                        if (TrackerSession.getInstance().getCurrentIterationID() != null) {
                           if (TrackerSession.getInstance().getCurrentIterationID().equals(((Issue) issue).getIterationID())) {
                              if (!isSelected) {
                                 color = ColorTableManager.Colors.ISSUE_TIME_ITERATION.color();
                              }
                           }
                        }
                     }

                     time = time / 60;
                     if (time >= 10.0) {
                        text = Integer.toString((int) Math.round(time));
                     }
                     else {
                        text = totalTimeFormat.format(time);
                     }
                  }
               }
               else if (this.fields.contains(Issue.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL) || this.fields.contains(Issue.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION)) {

                  Double time = null;
                  if (issue instanceof SubTask) {
                     if (((SubTask) issue).getParentIssueID() != null) {
                        fontSize = 0.8f;
                        if (!isSelected) {
                           color = ColorTableManager.Colors.ISSUE_TIME_SUB_TASK.color();
                        }
                     }
                  }

                  // Only an open issue in the current iteration shows getTimeActualIteration. A
                  // closed issue, an issue in another iteration, or no current iteration falls
                  // back to getTimeActualTotal.
                  if (!((Issue) issue).isClosed()) {
                     if (TrackerSession.getInstance().getCurrentIterationID() != null) {
                        if (TrackerSession.getInstance().getCurrentIterationID().equals(((Issue) issue).getIterationID())) {
                           time = ((Issue) issue).getTimeActualIteration() != null ? new Double(((Issue) issue).getTimeActualIteration()) : null;
                           if (!isSelected) {
                              color = ColorTableManager.Colors.ISSUE_TIME_ITERATION.color();
                           }
                        }
                        else {
                           time = ((Issue) issue).getTimeActualTotal() != null ? new Double(((Issue) issue).getTimeActualTotal()) : null;
                        }
                     }
                     else {
                        time = ((Issue) issue).getTimeActualTotal() != null ? new Double(((Issue) issue).getTimeActualTotal()) : null;
                     }
                  }
                  else {
                     time = ((Issue) issue).getTimeActualTotal() != null ? new Double(((Issue) issue).getTimeActualTotal()) : null;
                  }

                  // A null time leaves the cell blank. Otherwise the same hours formatting as the
                  // estimate is used: one decimal below 10, rounded from 10 up.
                  if (time != null) {
                     time = time / 60;
                  }

                  if (time != null && time >= 10.0) {
                     text = Integer.toString((int) Math.round(time));
                  }
                  else if (time != null) {
                     text = totalTimeFormat.format(time);
                  }
               }
               else if (this.fields.contains(Issue.ISSUE_SUMMARY_COMMENT_COUNT)) {
                  // Zero and null counts both give a blank cell, so only issues that have comments
                  // show a number.
                  if (((Issue) issue).getCommentCount() != null && ((Issue) issue).getCommentCount() > 0) {
                     text = Integer.toString(((Issue) issue).getCommentCount());
                  }
                  alignment = SwingConstants.RIGHT;
               }
               else if (this.fields.contains(Issue.ISSUE_SUMMARY_ATTACHMENT_COUNT)) {
                  // Only presence matters here. Any positive attachment count shows the same icon,
                  // without the number.
                  if (((Issue) issue).getAttachmentCount() != null && ((Issue) issue).getAttachmentCount() > 0) {
                     icon = CommonImage.RECORD_ATTACHMENT.imageIcon();
                  }
               }
               else if (this.fields.contains(Issue.ISSUE_UNIT_TESTED)) {
                  icon = ((Issue) issue).isUnitTested() ? ClientImage.ISSUE_TESTED.imageIcon() : null;
               }
               else if (this.fields.contains(Issue.ISSUE_URGENCY)) {
                  if (((Issue) issue).getUrgency() != null) {

                     // The configuration decides how urgency is shown. With due dates on, it is
                     // formatted as a date with this renderer's date parser. Otherwise it is shown
                     // as an icon tinted with the urgency color.
                     if (TrackerSession.getInstance().getConfiguration().useIssueUrgencyDueDate()) {
                        text = this.getAdvancedDateParser().format(((Issue) issue).getUrgency());
                     }
                     else {
                        // calculateColor can return null, and in that case the cell shows no icon.
                        Color urgencyColor = Urgency.calculateColor(((Issue) issue).getUrgency());
                        if (urgencyColor != null) {
                           icon = new ImageIcon(CommonImage.colorizeImage(CommonImage.URGENCY.image(), urgencyColor));
                        }
                     }
                  }
               }
               else if (this.fields.contains(Issue.ISSUE_USER_ID)) {
                  if (((Issue) issue).getUserID() != null) {
                     User user = (User) TrackerSession.getInstance().getDisplayableRecord(((Issue) issue).getUserID());
                     if (user != null) {
                        text = user.getNameString();
                     }
                  }
               }
               else if (this.fields.contains(Issue.ISSUE_RELEASE_ID)) {
                  // The release ID is passed to the session without a null check. Only the
                  // looked-up record is tested before its name is used.
                  Release release = (Release) TrackerSession.getInstance().getDisplayableRecord(((Issue) issue).getReleaseID());
                  if (release != null) {
                     text = release.getName();
                  }
               }
            }
            // Outside the name-column guard, so a severity or frequency field still sets the icon
            // even when the list also holds the name field.
            if (issue instanceof Defect) {
               Defect defect = (Defect) issue;
               if (this.fields.contains(Defect.ISSUE_SEVERITY)) {
                  if (((Defect) defect).getSeverity() != null) {
                     icon = ((Defect) defect).getSeverity().image().imageIcon();
                  }
               }
               else if (this.fields.contains(Defect.ISSUE_FREQUENCY)) {
                  if (((Defect) defect).getFrequency() != null) {
                     icon = ((Defect) defect).getFrequency().image().imageIcon();
                  }
               }
            }
         }

         // Project fields are checked in their own chain. It runs after the generic chain, so it
         // can overwrite what that chain set.
         if (record instanceof Project) {
            Project project = (Project) record;
            if (this.fields.contains(Project.PROJECT_PRIORITY)) {
               if (project.getPriority() != null) {
                  icon = project.getPriority().image().imageIcon();
               }
            }
            else if (this.fields.contains(Project.PROJECT_CLOSED)) {
               // Open projects get a null icon, which clears any icon set earlier.
               icon = project.isClosed() ? ClientImage.PROJECT_COMPLETE.imageIcon() : null;
            }
            else if (this.fields.contains(Project.PROJECT_USER_ID)) {
               if (project.getUserID() != null) {
                  User user = (User) TrackerSession.getInstance().getDisplayableRecord(project.getUserID());
                  if (user != null) {
                     text = user.getNameString();
                  }
               }
            }
            else if (this.fields.contains(Project.PROJECT_STATE)) {
               text = project.getState();
            }
            else if (this.fields.contains(Project.PROJECT_TIME_ESTIMATE)) {
               if (project.getTimeEstimate() != null) {
                  // Integer division truncates at each step. With 8 hours in a day, an estimate of
                  // 1000 gives 1000/60 = 16 and 16/8 = 2, shown as "2d".
                  text = Integer.toString(project.getTimeEstimate() / 60 / TrackerSession.getInstance().getConfiguration().getHoursInDay()) + "d";
               }
            }
            else if (this.fields.contains(Project.PROJECT_PARENT_PROJECT_ID)) {
               if (project.getParentProjectID() != null) {
                  Project parentProject = (Project) TrackerSession.getInstance().getDisplayableRecord(project.getParentProjectID());
                  if (parentProject != null) {
                     text = parentProject.getNameString();
                  }
               }
            }
         }

         if (record instanceof Iteration) {
            Iteration iteration = (Iteration) record;
            // Iterations can show the name of their release. A missing release leaves the cell
            // blank.
            if (this.fields.contains(Iteration.ITERATION_RELEASE_ID)) {
               Release release = (Release) TrackerSession.getInstance().getDisplayableRecord(iteration.getReleaseID());
               if (release != null) {
                  text = release.getName();
               }
            }
         }

         // User rows show totals only inside a RecordTreeTable, because the sums are built from
         // the user's child nodes in the tree model.
         if (record instanceof User && table instanceof RecordTreeTable) {
            User user = (User) record;
            RecordTreeTable treeTable = (RecordTreeTable) table;
            Integer estimate;
            if (this.fields.contains(Issue.ISSUE_TIME_ESTIMATE)) {

               // If the user has no node in the tree model, the cell stays blank.
               Object userNode = treeTable.getRecordTreeTableModel().findRecordIDNode(user.getID());
               if (userNode != null) {
                  estimate = null;

                  // Returns every descendant record ID under the user node, which can include
                  // subtasks together with their parents.
                  List<RecordID> childRecords = treeTable.getRecordTreeTableModel().getAllChildRecordIDs(userNode);
                  for (RecordID recordID : childRecords) {
                     Record childRecord = TrackerSession.getInstance().getRecord(recordID);
                     if (childRecord instanceof Issue) {
                        Issue childIssue = (Issue) childRecord;
                        // A subtask with a parent adds its own estimate only when the parent is
                        // not also under this user, which avoids counting it twice. The continue
                        // then skips the own-estimate step and the subtraction below.
                        if (childIssue instanceof SubTask) {
                           if (((SubTask) childIssue).getParentIssueID() != null) {
                              SubTask subTask = (SubTask) childIssue;
                              if (!childRecords.contains(subTask.getParentIssueID())) {
                                 Integer childEstimate = childIssue.getTimeEstimate();
                                 if (childEstimate != null) {
                                    if (estimate == null) {
                                       estimate = childEstimate;
                                    }
                                    else {
                                       estimate = estimate + childEstimate;
                                    }
                                 }
                              }
                              continue;
                           }
                        }

                        {
                           // Top-level issues add their full estimate. A null estimate adds
                           // nothing, and estimate stays null until the first non-null value
                           // arrives.
                           Integer childEstimate = childIssue.getTimeEstimate();
                           if (childEstimate != null) {
                              if (estimate == null) {
                                 estimate = childEstimate;
                              }
                              else {
                                 estimate = estimate + childEstimate;
                              }
                           }
                        }

                        // Sub tasks assigned to other users are not counted for this user.
                        IssueSearch issueSearch = new IssueSearch();
                        // Finds every subtask of this issue. Old verified records are not
                        // excluded, so the subtraction covers all of them.
                        issueSearch.setParentIssueID(((Record) childIssue).getID());
                        issueSearch.setExcludeOldVerified(false);
                        List<RecordID> subTasks = TrackerSession.getInstance().getIssueList(issueSearch);
                        {
                           for (Record subTaskRecord : TrackerSession.getInstance().loadRecords(subTasks)) {
                              if (subTaskRecord instanceof SubTask) {
                                 SubTask subTask = (SubTask) subTaskRecord;
                                 // A subtask assigned to another user has its estimate removed
                                 // from this user's total. For example, an issue of 600 with a
                                 // subtask of 120 owned by someone else gives 480.
                                 if (!childIssue.getUserID().equals(subTask.getUserID())) {
                                    // Nothing is subtracted while estimate is still null, so a
                                    // subtask estimate never starts the sum.
                                    if (subTask.getTimeEstimate() != null && estimate != null) {
                                       estimate = estimate - subTask.getTimeEstimate();
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
                  // Same hours formatting as the issue columns: one decimal below 10, rounded from
                  // 10 up.
                  if (estimate != null) {

                     double time = (double) estimate;

                     time = time / 60;
                     if (time >= 10.0) {
                        text = Integer.toString((int) Math.round(time));
                     }
                     else {
                        text = totalTimeFormat.format(time);
                     }
                  }
               }

            }
            else if (this.fields.contains(Issue.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL) || this.fields.contains(Issue.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION)) {

               Object userNode = treeTable.getRecordTreeTableModel().findRecordIDNode(user.getID());
               if (userNode != null) {
                  Integer total;
                  total = null;

                  List<RecordID> childRecords = treeTable.getRecordTreeTableModel().getAllChildRecordIDs(userNode);
                  for (RecordID recordID : childRecords) {
                     Record childRecord = TrackerSession.getInstance().getRecord(recordID);
                     if (childRecord instanceof Issue) {
                        Issue childIssue = (Issue) childRecord;
                        if (childIssue instanceof SubTask) {
                           if (((SubTask) childIssue).getParentIssueID() != null) {
                              // Subtasks with a parent never add their actual time, whether or not
                              // their parent is under this user.
                              continue;
                           }
                        }
                        {
                           Integer childTotal = childIssue.getTimeActualTotal();
                           if (childTotal != null) {
                              if (total == null) {
                                 total = childTotal;
                              }
                              else {
                                 total = total + childTotal;
                              }
                           }
                        }
                     }
                  }
                  if (total != null) {

                     double time = (double) total;

                     time = time / 60;
                     if (time >= 10.0) {
                        text = Integer.toString((int) Math.round(time));
                     }
                     else {
                        text = totalTimeFormat.format(time);
                     }
                  }
               }
            }
         }

         if (record instanceof Time) {

            Time time = (Time) record;
            // The generic chain has already set getNameString. That text is replaced only when the
            // Time has a non-empty name of its own.
            if (this.fields.contains(Record.RECORD_NAME)) {
               if (time.getName() != null && time.getName().length() > 0) {
                  text = time.getName();
               }
            }
            else if (this.fields.contains(Time.TIME_DATE)) {
               // Time records with no date show an empty string.
               text = (time.getDate() != null) ? this.dateFormat.format(time.getDate()) : "";
            }
            else if (this.fields.contains(Time.TIME_START_TIME)) {
               if (time.getStartTime() != null) {
                  // The start time is minutes since midnight, so 570 gives hour 9 and minute 30.
                  // The calendar keeps today's date and the current seconds, and only the time
                  // pattern decides what is shown.
                  Calendar calendar = Calendar.getInstance();
                  calendar.set(Calendar.HOUR_OF_DAY, time.getStartTime() / 60);
                  calendar.set(Calendar.MINUTE, time.getStartTime() % 60);
                  text = this.timeFormat.format(calendar.getTime());
               }
            }
            else if (this.fields.contains(Time.TIME_END_TIME)) {
               if (time.getEndTime() != null) {
                  Calendar calendar = Calendar.getInstance();
                  calendar.set(Calendar.HOUR_OF_DAY, time.getEndTime() / 60);
                  calendar.set(Calendar.MINUTE, time.getEndTime() % 60);
                  text = this.timeFormat.format(calendar.getTime());
               }
            }
            else if (this.fields.contains(Time.TIME_ELAPSED)) {

               // The local TimeFormat hides the field of the same name. The hours-in-day setting
               // lets it express long durations in days.
               int timed = time.getElapsed();
               TimeFormat timeFormat = new TimeFormat();
               timeFormat.setHoursInDay(TrackerSession.getInstance().getConfiguration().getHoursInDay());
               String timeString = timeFormat.format(timed);
               text = timeString;

            }
            else if (this.fields.contains(Time.TIME_PAIRED)) {
               icon = time.getPaired() ? ClientImage.TIME_PAIRED.imageIcon() : null;
            }
         }
      }
      // Styling is applied only when the superclass returns a JLabel.
      if (renderer instanceof JLabel) {
         JLabel label = (JLabel) renderer;
         // A null color keeps the foreground set by the superclass, which is what non-Record
         // values get.
         if (color != null) {
            label.setForeground(color);
         }
         if (fontSize != null) {
            // The size is scaled before the style is set. For example 12pt times 0.8 gives 9.6pt.
            label.setFont(label.getFont().deriveFont(label.getFont().getSize2D() * fontSize));
         }
         if (fontStyle != null) {
            // fontStyle is unboxed to int, so deriveFont(int) changes the style and not the size.
            label.setFont(label.getFont().deriveFont(fontStyle));
         }
         // Text and icon are always assigned, even when null or empty, because the same label is
         // reused for every cell and a value left over from another row would otherwise show.
         label.setText(text);
         label.setIcon(icon);

      }
      // Alignment is reset on every call for the same reason: the component is shared between
      // cells.
      setHorizontalAlignment(alignment);
      return (renderer);
   }

   /**
    * Gives a sort key for the fields it handles, or null for any other field or for a non-Record
    * value.
    */
   public Object getComparableValue(Object value) {
      if (value instanceof Record) {

         Record record = (Record) value;
         if (record instanceof Issue) {
            Issue issue = (Issue) record;
            if (this.fields.contains(Issue.ISSUE_SUMMARY_TIME_ACTUAL_TOTAL) || this.fields.contains(Issue.ISSUE_SUMMARY_TIME_ACTUAL_ITERATION)) {

               Double time = null;
               if (!((Issue) issue).isClosed()) {
                  if (TrackerSession.getInstance().getCurrentIterationID() != null) {
                     if (TrackerSession.getInstance().getCurrentIterationID().equals(((Issue) issue).getIterationID())) {
                        // The value is negated here and negated back on return. The two negations
                        // cancel, so the key is the raw positive actual time in the same units,
                        // not divided by 60. For example 90 gives -90.0 and then 90.0.
                        time = ((Issue) issue).getTimeActualIteration() != null ? new Double(-((Issue) issue).getTimeActualIteration()) : null;
                     }
                     else {
                        time = ((Issue) issue).getTimeActualTotal() != null ? new Double(-((Issue) issue).getTimeActualTotal()) : null;
                     }
                  }
                  else {
                     time = ((Issue) issue).getTimeActualTotal() != null ? new Double(-((Issue) issue).getTimeActualTotal()) : null;
                  }
               }
               else {
                  time = ((Issue) issue).getTimeActualTotal() != null ? new Double(-((Issue) issue).getTimeActualTotal()) : null;
               }
               // Issues without a value for the chosen actual time return null.
               return time != null ? -time : null;
            }
            else if (this.fields.contains(Issue.ISSUE_SUMMARY_COMMENT_COUNT)) {
               if (((Issue) issue).getCommentCount() != null && ((Issue) issue).getCommentCount() > 0) {
                  // Counts are returned negated, and null or zero counts return 0. An ascending
                  // sort therefore puts the highest count first: -5, then -3, then 0.
                  return (-((Issue) issue).getCommentCount());
               }
               else {
                  return (0);
               }
            }
            else if (this.fields.contains(Issue.ISSUE_SUMMARY_ATTACHMENT_COUNT)) {
               if (((Issue) issue).getAttachmentCount() != null && ((Issue) issue).getAttachmentCount() > 0) {
                  return (-((Issue) issue).getAttachmentCount());
               }
               else {
                  return (0);
               }
            }
         }

         if (record instanceof Time) {

            Time time = (Time) record;
            if (this.fields.contains(Time.TIME_DATE)) {
               return time.getDate();
            }
            else if (this.fields.contains(Time.TIME_START_TIME)) {
               return time.getStartTime();
            }
            else if (this.fields.contains(Time.TIME_END_TIME)) {
               return time.getEndTime();
            }
            else if (this.fields.contains(Time.TIME_ELAPSED)) {
               // Elapsed time is widened to long before it is boxed, so the key is a Long rather
               // than an Integer.
               long timed = time.getElapsed();
               return timed;
            }
            else if (this.fields.contains(Time.TIME_PAIRED)) {
               return time.getPaired();
            }
         }
      }
      return (null);
   }

   /**
    * Projects, iterations, releases and users are bold. Every other type, and a null record
    * (instanceof is false), is plain.
    */
   public static Integer calculateRecordFontStyle(Record record, boolean isSelected) {
      if (record instanceof Project) {
         return (Font.BOLD);
      }
      else if (record instanceof Iteration) {
         return (Font.BOLD);
      }
      else if (record instanceof Release) {
         return (Font.BOLD);
      }
      else if (record instanceof User) {
         return (Font.BOLD);
      }
      else {
         return (Font.PLAIN);
      }
   }

   /**
    * Picks the foreground color from the record's type and status. A selected row always gets the
    * selection foreground.
    */
   public static Color calculateRecordForegroundColor(Record record, boolean isSelected) {
      // BLACK remains when no branch sets a color. That happens for record types not listed below,
      // and for issues or projects whose state lookup finds nothing or has a purpose not tested
      // here.
      Color color = Color.BLACK;
      if (!isSelected) {
         if (record == null) {
            color = ColorTableManager.Colors.RECORD_EMPTY.color();
         }
         else if (record instanceof Issue) {
            Issue issue = (Issue) record;
            TrackerTraySession traySession = TrackerTraySession.getInstance();
            // An issue whose timer is running in the tray session gets the timer color, ahead of
            // any state or closed check.
            if (issue.getID().equals(traySession.getTimerIssue())) {
               color = ColorTableManager.Colors.ISSUE_TIMER_ACTIVE.color();
            }
            else {
               if (!issue.isClosed()) {
                  if (TrackerSession.getInstance().getConfiguration().useIssueStates()) {
                     StateSearch search = new StateSearch();
                     search.setState(issue.getState());
                     search.setStateType(issue.getType());
                     // States are looked up by state name and record type. When several match,
                     // only the first returned ID is used.
                     List<RecordID> states = TrackerSession.getInstance().getStateList(search);
                     if (states.size() > 0) {
                        State state = (State) TrackerSession.getInstance().getDisplayableRecord(states.get(0));
                        if (state.getPurpose() == State.Purpose.OPEN) {
                           color = ColorTableManager.Colors.ISSUE_NAME_OPEN.color();
                        }
                        else if (state.getPurpose() == State.Purpose.PREPARE) {
                           color = ColorTableManager.Colors.ISSUE_NAME_PREPARE.color();
                        }
                        else if (state.getPurpose() == State.Purpose.RESOLVED) {
                           color = ColorTableManager.Colors.ISSUE_NAME_RESOLVED.color();
                        }
                     }
                  }
                  else {
                     // With issue states turned off, every open issue gets the open color.
                     color = ColorTableManager.Colors.ISSUE_NAME_OPEN.color();
                  }
               }
               else {
                  // A closed issue uses the resolved color whatever its state.
                  color = ColorTableManager.Colors.ISSUE_NAME_RESOLVED.color();
               }
            }
         }
         else if (record instanceof Iteration) {
            Iteration iteration = (Iteration) record;
            // Finished is tested before started, so an iteration that is both gets the finished
            // color.
            if (iteration.isFinished()) {
               color = ColorTableManager.Colors.ITERATION_NAME_FINISHED.color();
            }
            else if (iteration.isStarted()) {
               color = ColorTableManager.Colors.ITERATION_NAME_ACTIVE.color();
            }
            else {
               color = ColorTableManager.Colors.ITERATION_NAME_NORMAL.color();
            }
         }
         else if (record instanceof Release) {
            Release release = (Release) record;
            // A release date takes precedence over a planned date, and a release with neither uses
            // the normal color.
            if (release.getReleaseDate() != null) {
               color = ColorTableManager.Colors.RELEASE_NAME_RELEASED.color();
            }
            else if (release.getPlannedDate() != null) {
               color = ColorTableManager.Colors.RELEASE_NAME_PLANNED.color();
            }
            else {
               color = ColorTableManager.Colors.RELEASE_NAME_NORMAL.color();
            }
         }
         else if (record instanceof User) {
            User user = (User) record;
            if (user.isEnabled()) {
               color = ColorTableManager.Colors.USER_NAME_ENABLED.color();
            }
            else {
               color = ColorTableManager.Colors.USER_NAME_DISABLED.color();
            }
         }
         else if (record instanceof State) {
            State state = (State) record;
            // Any purpose other than PREPARE or RESOLVED, including null, falls to the open color.
            if (state.getPurpose() == State.Purpose.PREPARE) {
               color = ColorTableManager.Colors.STATE_NAME_PREPARE.color();
            }
            else if (state.getPurpose() == State.Purpose.RESOLVED) {
               color = ColorTableManager.Colors.STATE_NAME_RESOLVED.color();
            }
            else {
               color = ColorTableManager.Colors.STATE_NAME_OPEN.color();
            }
         }
         else if (record instanceof Project) {
            Project project = (Project) record;
            // A project's state is always looked up, even when issue states are turned off. A
            // project with no matching state keeps BLACK.
            StateSearch search = new StateSearch();
            search.setState(project.getState());
            search.setStateType(project.getType());
            List<RecordID> states = TrackerSession.getInstance().getStateList(search);
            if (states.size() > 0) {
               State state = (State) TrackerSession.getInstance().getDisplayableRecord(states.get(0));
               if (state.getPurpose() == State.Purpose.OPEN) {
                  color = ColorTableManager.Colors.PROJECT_NAME_OPEN.color();
               }
               else if (state.getPurpose() == State.Purpose.PREPARE) {
                  color = ColorTableManager.Colors.PROJECT_NAME_PREPARE.color();
               }
               else if (state.getPurpose() == State.Purpose.RESOLVED) {
                  color = ColorTableManager.Colors.PROJECT_NAME_RESOLVED.color();
               }
            }
         }
      }
      else {
         color = ColorTableManager.Colors.FOREGROUND_SELECTION.color();
      }
      return (color);
   }

   /**
    * Returns the given background, tinted by blending when a tint applies. Unlike the foreground,
    * a null tint means the background is returned unchanged.
    */
   public static Color calculateRecordBackgroundColor(Color backgroundColor, Record record, boolean isSelected) {
      Color color = null;
      if (!isSelected) {
         if (record instanceof Issue) {
            Issue issue = (Issue) record;
            TrackerTraySession traySession = TrackerTraySession.getInstance();
            // A running timer tints the background with the same color the foreground uses for
            // timed issues.
            if (issue.getID().equals(traySession.getTimerIssue())) {
               color = ColorTableManager.Colors.ISSUE_TIMER_ACTIVE.color();
            }
            else {
               if (!issue.isClosed()) {
                  if (TrackerSession.getInstance().getConfiguration().useFeatureIterations()) {
                     if (issue.getIterationID() != null) {
                        Iteration iteration = (Iteration) TrackerSession.getInstance().getDisplayableRecord(issue.getIterationID());
                        if (iteration.isStarted()) {
                           IterationStatsSearch search = new IterationStatsSearch();
                           search.setDate(iteration.getStartDate());
                           search.setIterationID(iteration.getID());
                           List<RecordID> statsIDs = TrackerSession.getInstance().findRecords(search);
                           if (statsIDs != null && statsIDs.size() > 0) {
                              IterationStats startingStats = (IterationStats) TrackerSession.getInstance().getDisplayableRecord(statsIDs.get(0));
                              List<RecordID> statsIssues = startingStats != null ? startingStats.getIssues() : null;
                              if (statsIssues != null) {
                                 if (statsIssues.contains(issue.getID())) {
                                    //Do nothing.
                                 }
                              }
                           }
                        }
                     }
                  }
                  if (color == null) {
                     // With states on, PREPARE and RESOLVED states tint the background. OPEN, or
                     // no matching state, leaves it untinted.
                     if (TrackerSession.getInstance().getConfiguration().useIssueStates()) {
                        StateSearch search = new StateSearch();
                        search.setState(issue.getState());
                        search.setStateType(issue.getType());
                        List<RecordID> states = TrackerSession.getInstance().getStateList(search);
                        if (states.size() > 0) {
                           State state = (State) TrackerSession.getInstance().getDisplayableRecord(states.get(0));
                           if (state.getPurpose() == State.Purpose.OPEN) {
                              //Do nothing.
                           }
                           else if (state.getPurpose() == State.Purpose.PREPARE) {
                              color = ColorTableManager.Colors.ISSUE_NAME_PREPARE.color();
                           }
                           else if (state.getPurpose() == State.Purpose.RESOLVED) {
                              color = ColorTableManager.Colors.ISSUE_NAME_RESOLVED.color();
                           }
                        }
                     }
                  }
               }
               else {
                  if (color == null) {
                     // A closed issue gets the resolved tint.
                     color = ColorTableManager.Colors.ISSUE_NAME_RESOLVED.color();
                  }
               }
            }
         }
         else {
            // Every record that is not an Issue, including null, gets the iteration-insert tint
            // when it is not selected.
            color = ColorTableManager.Colors.ISSUE_ITERATION_INSERT.color();
         }
      }
      else {
         color = ColorTableManager.Colors.BACKGROUND_SELECTION.color();
      }
      if (color != null) {
         // ColorTableManager.blendColors mixes the original background and the tint with a factor
         // of 0.08.
         return (ColorTableManager.blendColors(backgroundColor, color, 0.08));
      }
      else {
         return (backgroundColor);
      }
   }
}
