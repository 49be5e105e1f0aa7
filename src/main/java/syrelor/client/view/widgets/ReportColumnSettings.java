/*
 * Defines a fixed catalogue of report table columns, each a ColumnSettings instance that pulls one
 * value out of a report row. A row is treated as a Map keyed by Grouping or InquiryData constants.
 * The static helpers cast the row and the looked-up value to the type a column expects, and
 * record() resolves a stored RecordID through the shared TrackerSession. Each column owns one
 * ReportCellRenderer and routes its sort key and text form through it, so sorting, display and
 * text agree for that column. The time and comment columns also build HTML tooltips from the
 * resolved record, and fall back to the inherited tooltip when anything in that build throws.
 */
package syrelor.client.view.widgets;

import syrelor.client.ClientImage;
import syrelor.client.controller.TrackerSession;
import syrelor.data.TrackerDataObject;
import syrelor.data.id.RecordID;
import syrelor.data.record.Comment;
import syrelor.data.record.Frequency;
import syrelor.data.record.Importance;
import syrelor.data.record.Inquiry.Grouping;
import syrelor.data.record.Inquiry.InquiryData;
import syrelor.data.record.Record;
import syrelor.data.record.Severity;
import syrelor.data.record.Time;
import syrelor.data.record.Urgency;
import syrelor.data.record.User;
import syrelor.util.AdvancedDateParser;
import syrelor.util.AdvancedTimeParser;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;
import syrelor.util.JTextile;
import syrelor.util.TimeFormat;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.swing.table.TableCellRenderer;

/**
 * Holds only static helpers and public ColumnSettings constants; each constant is an anonymous
 * subclass that overrides init, the renderer getter and the value accessors for one row key.
 */
public final class ReportColumnSettings {

    /**
     * Taken once when the class is initialised and shared by every column; record() and both
     * tooltips resolve IDs and users through it.
     */
    protected static TrackerSession session = TrackerSession.getInstance();

    /**
     * Unchecked cast of the row; a row that is not a Map throws ClassCastException here, and a
     * null row makes every caller throw NullPointerException on get.
     */
    @SuppressWarnings("unchecked")
    protected static Map<Object, Object> map(Object rowObject) {
        return (Map<Object, Object>)rowObject;
    }

    /**
     * Returns null when the key is missing or maps to null, and otherwise whatever the session
     * returns for that ID; the stored value must be a RecordID or the cast throws
     * ClassCastException.
     */
    protected static Record record(Object rowObject, Object key) {
        RecordID recordID = (RecordID)map(rowObject).get(key);
        if (recordID != null)
            return session.getRecord(recordID);
        return null;
    }

    /**
     * The DAY, WEEK, MONTH and YEAR columns all read a raw Date through this helper; a missing key
     * gives null, which goes straight to the renderer.
     */
    protected static Date date(Object rowObject, Object key) {
        return (Date)map(rowObject).get(key);
    }

    /**
     * Like the other typed helpers below, this only casts: a value of another type throws
     * ClassCastException, and a missing key returns null rather than a default.
     */
    protected static Urgency urgency(Object rowObject, Object key) {
        return (Urgency)map(rowObject).get(key);
    }

    protected static Importance importance(Object rowObject, Object key) {
        return (Importance)map(rowObject).get(key);
    }

    protected static Severity severity(Object rowObject, Object key) {
        return (Severity)map(rowObject).get(key);
    }

    protected static Frequency frequency(Object rowObject, Object key) {
        return (Frequency)map(rowObject).get(key);
    }

    /**
     * Yields a Boolean object, not a primitive, so a missing key stays null instead of being read
     * as false.
     */
    protected static Boolean booleanValue(Object rowObject, Object key) {
        return (Boolean)map(rowObject).get(key);
    }

    protected static TrackerDataObject.Type type(Object rowObject, Object key) {
        return (TrackerDataObject.Type)map(rowObject).get(key);
    }

    /**
     * Used by the state column, whose row value is plain text rather than a record ID.
     */
    protected static String string(Object rowObject, Object key) {
        return (String)map(rowObject).get(key);
    }

    /**
     * Shared by every DATA_ column; any Number subclass is accepted, so the row may hold integers
     * or decimals.
     */
    protected static Number number(Object rowObject, Object key) {
        return (Number)map(rowObject).get(key);
    }

    /**
     * Private so the class is never instantiated; callers use only the static constants.
     */
    private ReportColumnSettings() {
    }

    /**
     * Column for the user grouping; getValue returns the resolved Record, not the RecordID stored
     * in the row, so each call goes through the session.
     */
    public static final ColumnSettings GROUPING_USER = new ColumnSettings(
        "GROUPING_USER") {
        // Marked transient so Java serialization skips it; a deserialized copy would hold null
        // here, because field initializers of a serializable class do not rerun on
        // deserialization.
        private transient ReportCellRenderer renderer = new ReportCellRenderer();
        // Fills the inherited layout fields; only a preferred width is set, so the column can be
        // resized, unlike the icon columns further down that pin all three widths.
        protected void init() {
            header = CommonString.COLUMN_GROUPING_USER.text();
            preferredWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        // Hands the table the Record object itself; turning it into text is left to the renderer
        // returned above.
        public Object getValue(Object rowObject) {
            return record(rowObject, Grouping.USER);
        }
        // Sort key comes from the same renderer that draws the cell, so ordering follows what the
        // renderer derives from the record rather than the record's identity.
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                record(rowObject, Grouping.USER));
        }
        // Text form produced by the same renderer, so it matches the drawn cell; a missing ID
        // reaches the renderer as null.
        public String toString(Object rowObject) {
            return renderer.toString(
                record(rowObject, Grouping.USER));
        }
    };
    /**
     * Same pattern as the user column, keyed on the root-projects grouping; the value is the
     * resolved Record.
     */
    public static final ColumnSettings GROUPING_ROOT_PROJECTS = new ColumnSettings(
        "GROUPING_ROOT_PROJECTS") {
        private transient ReportCellRenderer renderer = new ReportCellRenderer();
        // Header text comes from CommonString; the other sizing fields are left at whatever
        // ColumnSettings provides.
        protected void init() {
            header = CommonString.COLUMN_GROUPING_ROOT_PROJECTS.text();
            preferredWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        // A row without this key yields null from record(), and that null is what the table
        // receives.
        public Object getValue(Object rowObject) {
            return record(rowObject, Grouping.ROOT_PROJECTS);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                record(rowObject, Grouping.ROOT_PROJECTS));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                record(rowObject, Grouping.ROOT_PROJECTS));
        }
    };
    /**
     * Project grouping column; identical to the user column except for the header string and the
     * map key.
     */
    public static final ColumnSettings GROUPING_PROJECT = new ColumnSettings(
        "GROUPING_PROJECT") {
        private transient ReportCellRenderer renderer = new ReportCellRenderer();
        protected void init() {
            header = CommonString.COLUMN_GROUPING_PROJECT.text();
            preferredWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        // The RecordID under this key is resolved on each call; nothing is cached in the column.
        public Object getValue(Object rowObject) {
            return record(rowObject, Grouping.PROJECT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                record(rowObject, Grouping.PROJECT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                record(rowObject, Grouping.PROJECT));
        }
    };
    /**
     * Iteration grouping column, following the same record-lookup pattern.
     */
    public static final ColumnSettings GROUPING_ITERATION = new ColumnSettings(
        "GROUPING_ITERATION") {
        private transient ReportCellRenderer renderer = new ReportCellRenderer();
        protected void init() {
            header = CommonString.COLUMN_GROUPING_ITERATION.text();
            preferredWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        // Resolves the iteration ID through the shared session at call time.
        public Object getValue(Object rowObject) {
            return record(rowObject, Grouping.ITERATION);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                record(rowObject, Grouping.ITERATION));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                record(rowObject, Grouping.ITERATION));
        }
    };
    /**
     * Release grouping column, following the same record-lookup pattern.
     */
    public static final ColumnSettings GROUPING_RELEASE = new ColumnSettings(
        "GROUPING_RELEASE") {
        private transient ReportCellRenderer renderer = new ReportCellRenderer();
        protected void init() {
            header = CommonString.COLUMN_GROUPING_RELEASE.text();
            preferredWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        // Resolves the release ID through the shared session at call time.
        public Object getValue(Object rowObject) {
            return record(rowObject, Grouping.RELEASE);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                record(rowObject, Grouping.RELEASE));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                record(rowObject, Grouping.RELEASE));
        }
    };
    /**
     * Issue grouping column, following the same record-lookup pattern.
     */
    public static final ColumnSettings GROUPING_ISSUE = new ColumnSettings(
        "GROUPING_ISSUE") {
        private transient ReportCellRenderer renderer = new ReportCellRenderer();
        protected void init() {
            header = CommonString.COLUMN_GROUPING_ISSUE.text();
            preferredWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        // Resolves the issue ID through the shared session at call time.
        public Object getValue(Object rowObject) {
            return record(rowObject, Grouping.ISSUE);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                record(rowObject, Grouping.ISSUE));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                record(rowObject, Grouping.ISSUE));
        }
    };
    /**
     * Time-entry grouping column; besides the usual accessors it builds a detailed tooltip from
     * the resolved Time record.
     */
    public static final ColumnSettings GROUPING_TIME = new ColumnSettings(
        "GROUPING_TIME") {
        private transient ReportCellRenderer renderer = new ReportCellRenderer();
        protected void init() {
            header = CommonString.COLUMN_GROUPING_TIME.text();
            preferredWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        // The value is the resolved record, which the tooltip below expects to be a Time.
        public Object getValue(Object rowObject) {
            return record(rowObject, Grouping.TIME);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                record(rowObject, Grouping.TIME));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                record(rowObject, Grouping.TIME));
        }
        // Builds an HTML tooltip with a bold block of creator name, date, an optional time-range
        // line and the elapsed time, followed by the entry's name rendered through JTextile; body
        // width is fixed at 500 pixels.
        public String tooltip(Object rowObject) {
            // A missing key gives null here, which makes the first member call inside the try
            // throw and sends control to the fallback.
            Record record = record(rowObject, Grouping.TIME);
            // Everything that can fail sits inside this try: a null record, a record that is not a
            // Time (ClassCastException on the cast), or a null user from the session all end in
            // the fallback tooltip.
            try {
                // Time data
                Time time = (Time)record;
                // If the session returns null for the creator, the failure only surfaces at
                // user.getName() while the string is assembled, and is still caught below.
                User user = session.getUser(time.getCreatedBy());
                AdvancedDateParser dateFormat = AdvancedDateParser.getInstance(null);
                AdvancedTimeParser timeFormat = AdvancedTimeParser.getInstance(null);
                // A fresh TimeFormat per call formats the elapsed time computed by the record
                // itself, not by subtracting the start time from the end time here.
                TimeFormat elapsedTimeFormat = new TimeFormat();
                String date = dateFormat.format(time.getDate());
                // Null means no time-range line is emitted; these stay null whenever the record
                // has no start or end.
                String startTime = null;
                String endTime = null;
                String elapsedTime = elapsedTimeFormat.format(time.calculateElapsedTime());
                // Start and end are stored as minutes since midnight, so each is split into hour
                // and minute before formatting.
                if (time.getStartTime() != null) {
                    // The Calendar starts at the current instant, so its date and seconds come
                    // from now; only HOUR_OF_DAY and MINUTE are replaced.
                    Calendar calendar = Calendar.getInstance();
                    // Example: a start of 570 minutes gives 570 / 60 = 9 hours and 570 % 60 = 30
                    // minutes, i.e. 9:30.
                    calendar.set(Calendar.HOUR_OF_DAY, time.getStartTime() / 60);
                    calendar.set(Calendar.MINUTE, time.getStartTime() % 60);
                    startTime = timeFormat.format(calendar.getTime());
                }
                // An end time is formatted here, but the tooltip prints it only inside the
                // start-time branch; with start 540 and end 615 the line shows hours 9 and 10 with
                // minutes 0 and 15, while an end without a start is not shown.
                if (time.getEndTime() != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, time.getEndTime() / 60);
                    calendar.set(Calendar.MINUTE, time.getEndTime() % 60);
                    endTime = timeFormat.format(calendar.getTime());
                }

                // Return tooltip text
                return "<html><body style=\"width:500px\"><b>" + user.getName() + "<br>" + date + "<br>" +
                   (startTime != null ? startTime + ((endTime != null) ? " - " + endTime : "") + "<br>" : "") +
                   elapsedTime + "<br></b>" + JTextile.textile(time.getName()) + "</body></html>";
            }
            catch(Exception ex) {}
            // Reached only after an exception in the try; the empty catch discards the cause, so
            // the inherited tooltip is shown without any trace of the error.
            return super.tooltip(rowObject);
        }
    };
    /**
     * Comment grouping column; the tooltip shows the author, the creation timestamp and the
     * comment body, shortened if long.
     */
    public static final ColumnSettings GROUPING_COMMENT = new ColumnSettings(
        "GROUPING_COMMENT") {
        private transient ReportCellRenderer renderer = new ReportCellRenderer();
        protected void init() {
            header = CommonString.COLUMN_GROUPING_COMMENT.text();
            preferredWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        // The value is the resolved record, which the tooltip below casts to Comment.
        public Object getValue(Object rowObject) {
            return record(rowObject, Grouping.COMMENT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                record(rowObject, Grouping.COMMENT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                record(rowObject, Grouping.COMMENT));
        }
        // Produces a bold header of the author's name, two dashes, and the creation date and time,
        // then the content rendered through JTextile inside a 500-pixel-wide body.
        public String tooltip(Object rowObject) {
            // When the key is absent this is null, and the cast followed by comment.getCreatedBy()
            // throws, leading to the fallback.
            Record record = record(rowObject, Grouping.COMMENT);
            try {
                // Comment data
                Comment comment = (Comment)record;
                // A null user is not checked here; the NullPointerException comes at
                // user.getName() during concatenation and is caught.
                User user = session.getUser(comment.getCreatedBy());
                // The same creation Date is formatted twice, once by the date parser and once by
                // the time parser, to form the timestamp.
                AdvancedDateParser dateFormat = AdvancedDateParser.getInstance(null);
                AdvancedTimeParser timeFormat = AdvancedTimeParser.getInstance(null);

                // Get content for tooltip
                String name = record != null ? JTextile.textile(record.getType().typeString() + ": " + record.getNameString()) : "";
                // Null content throws on length() and ends in the fallback tooltip.
                String description = comment.getContent();
                // Caps the text at 2000 characters: 1997 characters plus the three dots, so
                // content of 2500 characters is shown as 2000 and content of exactly 2000 is kept
                // whole.
                if (description.length() > 2000)
                    description = description.substring(0, 1997) + "...";

                // Return tooltip text
                return "<html><body style=\"width:500px\"><b>" + user.getName() + " -- " +
                    dateFormat.format(comment.getCreatedDate()) + " " +
                    timeFormat.format(comment.getCreatedDate()) + "</b><br>" +
                    JTextile.textile(description) + "</body></html>";
            }
            catch(Exception ex) {}
            // Fallback for any exception above; the cause is discarded by the empty catch.
            return super.tooltip(rowObject);
        }
    };
    /**
     * Attachment grouping column; it follows the plain record-lookup pattern with no tooltip of
     * its own.
     */
    public static final ColumnSettings GROUPING_ATTACHMENT = new ColumnSettings(
        "GROUPING_ATTACHMENT") {
        private transient ReportCellRenderer renderer = new ReportCellRenderer();
        protected void init() {
            header = CommonString.COLUMN_GROUPING_ATTACHMENT.text();
            preferredWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        // Resolves the attachment ID through the shared session at call time.
        public Object getValue(Object rowObject) {
            return record(rowObject, Grouping.ATTACHMENT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                record(rowObject, Grouping.ATTACHMENT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                record(rowObject, Grouping.ATTACHMENT));
        }
    };
    /**
     * Day grouping column; the four date columns share the value type Date and differ only in the
     * Grouping constant given to the map lookup and to the renderer constructor.
     */
    public static final ColumnSettings GROUPING_DAY = new ColumnSettings(
        "GROUPING_DAY") {
        // The renderer receives the grouping constant, so any difference in how a day, week, month
        // or year Date is shown or sorted is decided inside the renderer.
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(Grouping.DAY);
        protected void init() {
            header = CommonString.COLUMN_GROUPING_DAY.text();
            preferredWidth = 150;
            // Unlike the record columns, width is capped at 150 as well as preferred at 150, so
            // the column cannot grow wider.
            maxWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Returns the raw Date stored in the row, not a record; a missing key gives null.
            return date(rowObject, Grouping.DAY);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                date(rowObject, Grouping.DAY));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                date(rowObject, Grouping.DAY));
        }
    };
    /**
     * Week grouping column over the same Date value type, with the WEEK constant passed to the
     * renderer.
     */
    public static final ColumnSettings GROUPING_WEEK = new ColumnSettings(
        "GROUPING_WEEK") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(Grouping.WEEK);
        protected void init() {
            header = CommonString.COLUMN_GROUPING_WEEK.text();
            preferredWidth = 150;
            maxWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the Date stored under the WEEK key.
            return date(rowObject, Grouping.WEEK);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                date(rowObject, Grouping.WEEK));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                date(rowObject, Grouping.WEEK));
        }
    };
    /**
     * Month grouping column over the same Date value type, with the MONTH constant passed to the
     * renderer.
     */
    public static final ColumnSettings GROUPING_MONTH = new ColumnSettings(
        "GROUPING_MONTH") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(Grouping.MONTH);
        protected void init() {
            header = CommonString.COLUMN_GROUPING_MONTH.text();
            preferredWidth = 150;
            maxWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the Date stored under the MONTH key.
            return date(rowObject, Grouping.MONTH);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                date(rowObject, Grouping.MONTH));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                date(rowObject, Grouping.MONTH));
        }
    };
    /**
     * Year grouping column over the same Date value type, with the YEAR constant passed to the
     * renderer.
     */
    public static final ColumnSettings GROUPING_YEAR = new ColumnSettings(
        "GROUPING_YEAR") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(Grouping.YEAR);
        protected void init() {
            header = CommonString.COLUMN_GROUPING_YEAR.text();
            preferredWidth = 150;
            maxWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the Date stored under the YEAR key.
            return date(rowObject, Grouping.YEAR);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                date(rowObject, Grouping.YEAR));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                date(rowObject, Grouping.YEAR));
        }
    };
    /**
     * First of the icon columns: the header is an HTML image tag, and headerString carries the
     * readable name that the image cannot.
     */
    public static final ColumnSettings GROUPING_URGENCY = new ColumnSettings(
        "GROUPING_URGENCY") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(Grouping.URGENCY);
        protected void init() {
            // The image path from ClientImage is placed inside the src attribute, so Swing's HTML
            // label support draws the icon in the header.
            header = "<html><img src=\"" + ClientImage.ISSUE_URGENCY.path() + "\">";
            headerString = CommonString.COLUMN_GROUPING_URGENCY.text();
            // Setting max, preferred and min all to 20 pins the column at exactly 20 pixels,
            // enough for one icon.
            maxWidth = 20;
            preferredWidth = 20;
            minWidth = 20;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Returns the Urgency value held in the row; a missing key gives null.
            return urgency(rowObject, Grouping.URGENCY);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                urgency(rowObject, Grouping.URGENCY));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                urgency(rowObject, Grouping.URGENCY));
        }
    };
    /**
     * Importance column, sized and headed like the urgency column; the header uses the priority
     * image.
     */
    public static final ColumnSettings GROUPING_IMPORTANCE = new ColumnSettings(
        "GROUPING_IMPORTANCE") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(Grouping.IMPORTANCE);
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_PRIORITY.path() + "\">";
            headerString = CommonString.COLUMN_GROUPING_IMPORTANCE.text();
            maxWidth = 20;
            preferredWidth = 20;
            minWidth = 20;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Returns the Importance value held in the row; a missing key gives null.
            return importance(rowObject, Grouping.IMPORTANCE);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                importance(rowObject, Grouping.IMPORTANCE));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                importance(rowObject, Grouping.IMPORTANCE));
        }
    };
    /**
     * Frequency column, following the fixed 20-pixel icon layout.
     */
    public static final ColumnSettings GROUPING_FREQUENCY = new ColumnSettings(
        "GROUPING_FREQUENCY") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(Grouping.FREQUENCY);
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_FREQUENCY.path() + "\">";
            headerString = CommonString.COLUMN_GROUPING_FREQUENCY.text();
            maxWidth = 20;
            preferredWidth = 20;
            minWidth = 20;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Returns the Frequency value held in the row; a missing key gives null.
            return frequency(rowObject, Grouping.FREQUENCY);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                frequency(rowObject, Grouping.FREQUENCY));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                frequency(rowObject, Grouping.FREQUENCY));
        }
    };
    /**
     * Severity column, following the fixed 20-pixel icon layout.
     */
    public static final ColumnSettings GROUPING_SEVERITY = new ColumnSettings(
        "GROUPING_SEVERITY") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(Grouping.SEVERITY);
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_SEVERITY.path() + "\">";
            headerString = CommonString.COLUMN_GROUPING_SEVERITY.text();
            maxWidth = 20;
            preferredWidth = 20;
            minWidth = 20;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Returns the Severity value held in the row; a missing key gives null.
            return severity(rowObject, Grouping.SEVERITY);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                severity(rowObject, Grouping.SEVERITY));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                severity(rowObject, Grouping.SEVERITY));
        }
    };
    /**
     * Completion column over a Boolean value, shown under the closed-issue icon.
     */
    public static final ColumnSettings GROUPING_COMPLETION = new ColumnSettings(
        "GROUPING_COMPLETION") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(Grouping.COMPLETION);
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_CLOSED.path() + "\">";
            headerString = CommonString.COLUMN_GROUPING_COMPLETION.text();
            maxWidth = 20;
            preferredWidth = 20;
            minWidth = 20;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // A row without this key yields null, which is distinct from false and reaches the
            // renderer as such.
            return booleanValue(rowObject, Grouping.COMPLETION);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                booleanValue(rowObject, Grouping.COMPLETION));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                booleanValue(rowObject, Grouping.COMPLETION));
        }
    };
    /**
     * Unit-tested column over a Boolean value, with the same fixed 20-pixel width.
     */
    public static final ColumnSettings GROUPING_UNIT_TESTED = new ColumnSettings(
        "GROUPING_UNIT_TESTED") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(Grouping.UNIT_TESTED);
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_TESTED.path() + "\">";
            headerString = CommonString.COLUMN_GROUPING_UNIT_TESTED.text();
            maxWidth = 20;
            preferredWidth = 20;
            minWidth = 20;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Null when the row has no entry for this key, otherwise the stored Boolean.
            return booleanValue(rowObject, Grouping.UNIT_TESTED);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                booleanValue(rowObject, Grouping.UNIT_TESTED));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                booleanValue(rowObject, Grouping.UNIT_TESTED));
        }
    };
    /**
     * Type column; unlike the other icon columns its renderer is built without a key argument.
     */
    public static final ColumnSettings GROUPING_TYPE = new ColumnSettings(
        "GROUPING_TYPE") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_CATEGORIES.path() + "\">";
            headerString = CommonString.COLUMN_GROUPING_TYPE.text();
            maxWidth = 20;
            preferredWidth = 20;
            minWidth = 20;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Returns the record type enum stored in the row, not a resolved record.
            return type(rowObject, Grouping.TYPE);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                type(rowObject, Grouping.TYPE));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                type(rowObject, Grouping.TYPE));
        }
    };
    /**
     * State grouping column over plain strings, with a text header and a resizable 150-pixel
     * preferred width.
     */
    public static final ColumnSettings GROUPING_STATE = new ColumnSettings(
        "GROUPING_STATE") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = CommonString.COLUMN_GROUPING_STATE.text();
            preferredWidth = 150;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // The stored String is returned as is; no session lookup is involved.
            return string(rowObject, Grouping.STATE);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                string(rowObject, Grouping.STATE));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                string(rowObject, Grouping.STATE));
        }
    };
    /**
     * Time-spent data column: a Number shown under the time-logged icon, sized between 25 and 50
     * pixels with 35 preferred.
     */
    public static final ColumnSettings DATA_TIME_SPENT = new ColumnSettings(
        "DATA_TIME_SPENT") {
        // The InquiryData constant goes to the renderer, so how this number is formatted is
        // decided there.
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(InquiryData.TIME_SPENT);
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_TIME_LOGGED.path() + "\">";
            headerString = CommonString.COLUMN_DATA_TIME_SPENT.text();
            minWidth = 25;
            preferredWidth = 35;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Raw Number from the row; a missing key gives null.
            return number(rowObject, InquiryData.TIME_SPENT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.TIME_SPENT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.TIME_SPENT));
        }
    };
    /**
     * Cumulative time-spent column; it shares the icon and width range of the plain time-spent
     * column and differs only in key and header text.
     */
    public static final ColumnSettings DATA_TIME_SPENT_CUMULATIVE = new ColumnSettings(
        "DATA_TIME_SPENT_CUMULATIVE") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(InquiryData.TIME_SPENT_CUMULATIVE);
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_TIME_LOGGED.path() + "\">";
            headerString = CommonString.COLUMN_DATA_TIME_SPENT_CUMULATIVE.text();
            minWidth = 25;
            preferredWidth = 35;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the cumulative figure stored under its own InquiryData key.
            return number(rowObject, InquiryData.TIME_SPENT_CUMULATIVE);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.TIME_SPENT_CUMULATIVE));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.TIME_SPENT_CUMULATIVE));
        }
    };
    /**
     * Time-estimate column with the same width range as the time-spent columns and a distinct
     * icon.
     */
    public static final ColumnSettings DATA_TIME_ESTIMATE = new ColumnSettings(
        "DATA_TIME_ESTIMATE") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(InquiryData.TIME_ESTIMATE);
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_TIME_ESTIMATE.path() + "\">";
            headerString = CommonString.COLUMN_DATA_TIME_ESTIMATE.text();
            minWidth = 25;
            preferredWidth = 35;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the estimate stored under its own InquiryData key.
            return number(rowObject, InquiryData.TIME_ESTIMATE);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.TIME_ESTIMATE));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.TIME_ESTIMATE));
        }
    };
    /**
     * Completed-time column with the same width range and the time-complete icon.
     */
    public static final ColumnSettings DATA_TIME_COMPLETE = new ColumnSettings(
        "DATA_TIME_COMPLETE") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer(InquiryData.TIME_COMPLETE);
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_TIME_COMPLETE.path() + "\">";
            headerString = CommonString.COLUMN_DATA_TIME_COMPLETE.text();
            minWidth = 25;
            preferredWidth = 35;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the completed-time figure stored under its own InquiryData key.
            return number(rowObject, InquiryData.TIME_COMPLETE);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.TIME_COMPLETE));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.TIME_COMPLETE));
        }
    };
    /**
     * Issue-count column; from here on the count columns build their renderer without an
     * InquiryData key and set no minimum width.
     */
    public static final ColumnSettings DATA_ISSUE_COUNT = new ColumnSettings(
        "DATA_ISSUE_COUNT") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + CommonImage.RECORD_SUBTASK.path() + "\">";
            headerString = CommonString.COLUMN_DATA_ISSUE_COUNT.text();
            preferredWidth = 35;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Raw count from the row; a missing key gives null.
            return number(rowObject, InquiryData.ISSUE_COUNT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.ISSUE_COUNT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.ISSUE_COUNT));
        }
    };
    /**
     * Count column under a blank icon, so headerString is its only readable label.
     */
    public static final ColumnSettings DATA_NOT_PREPARE_COUNT = new ColumnSettings(
        "DATA_NOT_PREPARE_COUNT") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + ClientImage.BLANK_ICON.path() + "\">";
            headerString = CommonString.COLUMN_DATA_NOT_PREPARE_COUNT.text();
            preferredWidth = 35;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the count stored under NOT_PREPARE_COUNT.
            return number(rowObject, InquiryData.NOT_PREPARE_COUNT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.NOT_PREPARE_COUNT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.NOT_PREPARE_COUNT));
        }
    };
    /**
     * Count column under a blank icon, keyed on NOT_OPEN_COUNT.
     */
    public static final ColumnSettings DATA_NOT_OPEN_COUNT = new ColumnSettings(
        "DATA_NOT_OPEN_COUNT") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + ClientImage.BLANK_ICON.path() + "\">";
            headerString = CommonString.COLUMN_DATA_NOT_OPEN_COUNT.text();
            preferredWidth = 35;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the count stored under NOT_OPEN_COUNT.
            return number(rowObject, InquiryData.NOT_OPEN_COUNT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.NOT_OPEN_COUNT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.NOT_OPEN_COUNT));
        }
    };
    /**
     * Count column under a blank icon, keyed on NOT_RESOLVED_COUNT.
     */
    public static final ColumnSettings DATA_NOT_RESOLVED_COUNT = new ColumnSettings(
        "DATA_NOT_RESOLVED_COUNT") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + ClientImage.BLANK_ICON.path() + "\">";
            headerString = CommonString.COLUMN_DATA_NOT_RESOLVED_COUNT.text();
            preferredWidth = 35;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the count stored under NOT_RESOLVED_COUNT.
            return number(rowObject, InquiryData.NOT_RESOLVED_COUNT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.NOT_RESOLVED_COUNT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.NOT_RESOLVED_COUNT));
        }
    };
    /**
     * Count column under a blank icon, keyed on PREPARE_COUNT.
     */
    public static final ColumnSettings DATA_PREPARE_COUNT = new ColumnSettings(
        "DATA_PREPARE_COUNT") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + ClientImage.BLANK_ICON.path() + "\">";
            headerString = CommonString.COLUMN_DATA_PREPARE_COUNT.text();
            preferredWidth = 35;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the count stored under PREPARE_COUNT.
            return number(rowObject, InquiryData.PREPARE_COUNT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.PREPARE_COUNT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.PREPARE_COUNT));
        }
    };
    /**
     * Count column under a blank icon, keyed on OPEN_COUNT.
     */
    public static final ColumnSettings DATA_OPEN_COUNT = new ColumnSettings(
        "DATA_OPEN_COUNT") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + ClientImage.BLANK_ICON.path() + "\">";
            headerString = CommonString.COLUMN_DATA_OPEN_COUNT.text();
            preferredWidth = 35;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the count stored under OPEN_COUNT.
            return number(rowObject, InquiryData.OPEN_COUNT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.OPEN_COUNT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.OPEN_COUNT));
        }
    };
    /**
     * Count column under a blank icon, keyed on RESOLVED_COUNT.
     */
    public static final ColumnSettings DATA_RESOLVED_COUNT = new ColumnSettings(
        "DATA_RESOLVED_COUNT") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + ClientImage.BLANK_ICON.path() + "\">";
            headerString = CommonString.COLUMN_DATA_RESOLVED_COUNT.text();
            preferredWidth = 35;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the count stored under RESOLVED_COUNT.
            return number(rowObject, InquiryData.RESOLVED_COUNT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.RESOLVED_COUNT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.RESOLVED_COUNT));
        }
    };
    /**
     * Verified-count column; it and the two columns after it prefer 25 pixels instead of 35.
     */
    public static final ColumnSettings DATA_VERIFIED_COUNT = new ColumnSettings(
        "DATA_VERIFIED_COUNT") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_COMPLETE.path() + "\">";
            headerString = CommonString.COLUMN_DATA_VERIFIED_COUNT.text();
            preferredWidth = 25;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the count stored under VERIFIED_COUNT.
            return number(rowObject, InquiryData.VERIFIED_COUNT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.VERIFIED_COUNT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.VERIFIED_COUNT));
        }
    };
    /**
     * Unverified-count column, sharing the complete-issue icon with the verified column, so only
     * headerString tells them apart.
     */
    public static final ColumnSettings DATA_UNVERIFIED_COUNT = new ColumnSettings(
        "DATA_UNVERIFIED_COUNT") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_COMPLETE.path() + "\">";
            headerString = CommonString.COLUMN_DATA_UNVERIFIED_COUNT.text();
            preferredWidth = 25;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the count stored under UNVERIFIED_COUNT.
            return number(rowObject, InquiryData.UNVERIFIED_COUNT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.UNVERIFIED_COUNT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.UNVERIFIED_COUNT));
        }
    };
    /**
     * Unit-tested count column, reusing the tested icon of the Boolean unit-tested column.
     */
    public static final ColumnSettings DATA_UNIT_TESTED_COUNT = new ColumnSettings(
        "DATA_UNIT_TESTED_COUNT") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + ClientImage.ISSUE_TESTED.path() + "\">";
            headerString = CommonString.COLUMN_DATA_UNIT_TESTED_COUNT.text();
            preferredWidth = 25;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Reads the count stored under UNIT_TESTED_COUNT.
            return number(rowObject, InquiryData.UNIT_TESTED_COUNT);
        }
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.UNIT_TESTED_COUNT));
        }
        public String toString(Object rowObject) {
            return renderer.toString(
                number(rowObject, InquiryData.UNIT_TESTED_COUNT));
        }
    };
    /**
     * Resolved-percentage column; unlike the other data columns its displayed value is text with a
     * percent sign rather than the raw Number.
     */
    public static final ColumnSettings DATA_RESOLVED_PERCENTAGE = new ColumnSettings(
        "DATA_RESOLVED_PERCENTAGE") {
        private transient ReportCellRenderer renderer =
            new ReportCellRenderer();
        protected void init() {
            header = "<html><img src=\"" + ClientImage.BLANK_ICON.path() + "\">";
            headerString = CommonString.COLUMN_DATA_RESOLVED_PERCENTAGE.text();
            preferredWidth = 25;
            maxWidth = 50;
            columnClass = String.class;
            editable = false;
        }
        public TableCellRenderer getTableCellRenderer() {
            return renderer;
        }
        public Object getValue(Object rowObject) {
            // Formats through the renderer first and then appends the sign, so the number's
            // formatting stays with the renderer.
            String percentage = renderer.toString(
                number(rowObject, InquiryData.RESOLVED_PERCENTAGE));
            // Example: renderer text 75 becomes 75%; null or empty text is returned unchanged, so
            // a row without a percentage stays blank rather than showing a lone percent sign.
            return (percentage != null && percentage.length() > 0) ? percentage + "%" : percentage;
        }
        // Sorting uses the renderer's key for the raw Number, not the suffixed string, so the
        // order does not follow text comparison of values such as 9% and 100%.
        public Object getComparableValue(Object rowObject) {
            return renderer.getComparableValue(
                number(rowObject, InquiryData.RESOLVED_PERCENTAGE));
        }
        public String toString(Object rowObject) {
            // Repeats the getValue logic so the text form also carries the percent sign.
            String percentage = renderer.toString(
                number(rowObject, InquiryData.RESOLVED_PERCENTAGE));
            return (percentage != null && percentage.length() > 0) ? percentage + "%" : percentage;
        }
    };
}
