package syrelor.data.report;

import syrelor.client.sort.AttachmentComparator;
import syrelor.client.sort.CommentComparator;
import syrelor.client.sort.IssueComparator;
import syrelor.client.sort.IterationComparator;
import syrelor.client.sort.ProjectComparator;
import syrelor.client.sort.ReleaseComparator;
import syrelor.client.sort.UserComparator;
import syrelor.data.TrackerDataLoader;
import syrelor.data.id.RecordID;
import syrelor.data.record.Inquiry.Grouping;
import syrelor.data.record.Inquiry.InquiryData;
import syrelor.util.TimeFormat;

import java.net.ConnectException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Renders ReportData objects for presentation
 */
public class ReportDataRenderer {
    private TrackerDataLoader loader;
    /**
     * Used to format the time columns of the string table.
     */
    private TimeFormat timeFormat = new TimeFormat();

    public ReportDataRenderer(TrackerDataLoader loader) {
        this.loader = loader;
        try {
            // On a connection failure the TimeFormat keeps the hours-in-day it was constructed
            // with.
            timeFormat.setHoursInDay(loader.getConfiguration().getHoursInDay());
        } catch(ConnectException e) {
        }
    }

    /**
     * Renders a table for the given ReportData
     *
     * @param data the reportData to render
     * @return a List of List<String>, designed to be used in a table model for a JTable
     */
    public List<List<String>> renderSimpleTable(ReportData data) {
        // First row is the header: one column per grouping in depth order, then one per data
        // series. Data rows use the same column order.
        List<List<String>> output = new ArrayList<List<String>>();

        // add header line
        List<String> headerLine = new ArrayList<String>();
        // grouping headers
        for (Grouping grouping : data.getGroupings()) {
            headerLine.add(grouping.string().text());
        }
        // data inquiry headers
        for (InquiryData inquiryData : data.getInquiryData()) {
            headerLine.add(inquiryData.string().text());
        }
        output.add(headerLine);

        // render from root
        output.addAll(renderSimpleTable(data, 0, new ArrayList<String>(), data.getData()));

        // return tabulated output
        return output;
    }

    /**
     * Column keys match the keys of the rows from renderSimpleTableMapping. With null inquiry
     * data, only the grouping keys are returned.
     */
    public List<Object> renderColumnKeys(ReportData data) {
        List<Object> columnKeys = new ArrayList<Object>();
        // grouping keys
        for (Grouping grouping : data.getGroupings()) {
            columnKeys.add(grouping);
        }
        // data inquiry keys
        if (data.getInquiryData() != null) {
            for (InquiryData inquiryData : data.getInquiryData()) {
                columnKeys.add(inquiryData);
            }
        }
        return columnKeys;
    }

    /**
     * Renders a List<Map<Object,Object>> for the given ReportData
     *
     * @param data ReportData to render
     * @return List<Map<Object,Object>>
     */
    public List<Map<Object, Object>> renderSimpleTableMapping(ReportData data) {
        // Rows are keyed by Grouping and InquiryData. An unknown grouping value is stored as null,
        // and a missing data value has no key at all.
        List<Map<Object, Object>> output = new ArrayList<Map<Object, Object>>();

        // render from root
        output.addAll(renderSimpleTableMapping(data, 0, new HashMap<Object, Object>(), data.getData()));

        // return mapping
        return output;
    }

    /**
     * Render from the depth to the maximum grouping depth
     *
     * @param data       reportData to render
     * @param depth      the current grouping depth
     * @param preColumns the columns already rendered for the current row
     * @param dataMap    the appropriate data map to render to
     */
    @SuppressWarnings("unchecked")
    private List<List<String>> renderSimpleTable(ReportData data, int depth, List<String> preColumns, Object dataMap) {
        // if we are at depth just render the data
        if (depth >= data.getGroupingDepth()) {
            List<List<String>> output = new ArrayList<List<String>>();
            // A leaf that isn't a map produces no row here, while the mapping version still emits
            // a row of groupings.
            if (dataMap instanceof Map) {
                List<String> columns = new ArrayList<String>(preColumns);
                // render all the data types in order field
                for (InquiryData inquiryData : data.getInquiryData()) {
                    Object dataObject = ((Map) dataMap).get(inquiryData);
                    if (dataObject != null) {
                        String renderedInquiryData = dataObject.toString();
                        switch (inquiryData) {
                        case TIME_COMPLETE:
                            // Time values are truncated to whole units before formatting.
                            renderedInquiryData = timeFormat.format(((Number)dataObject).intValue());
                            break;
                        case TIME_ESTIMATE:
                            renderedInquiryData = timeFormat.format(((Number)dataObject).intValue());
                            break;
                        case TIME_SPENT:
                            renderedInquiryData = timeFormat.format(((Number)dataObject).intValue());
                            break;
                        case TIME_SPENT_CUMULATIVE:
                            renderedInquiryData = timeFormat.format(((Number)dataObject).intValue());
                            break;
                        case UNIT_TESTED_COUNT:
                            break;
                        default:
                            break;
                        }
                        columns.add(renderedInquiryData);
                    } else {
                        // An empty cell keeps later columns aligned under their headers.
                        columns.add("");
                    }
                }
                output.add(columns);
            }
            return output;
        }

        List<List<String>> output = new ArrayList<List<String>>();

        // otherwise render to the map
        if (dataMap instanceof Map) {
            // create the sorted keys for the map
            List keyList = new ArrayList(data.getDepthKeys(depth));
            // the record comparators order record IDs only: the unknown key goes last
            boolean unknownKey = keyList.remove(ReportData.UNKNOWN);
            Grouping grouping = data.getGroupings().get(depth);
            // apply appropriate sorting based on the grouping type
            switch(grouping) {
            case USER:
                Collections.sort(keyList, UserComparator.NAME_SORT);
                break;
            case PROJECT:
                Collections.sort(keyList, ProjectComparator.NAME_SORT);
                break;
            case ROOT_PROJECTS:
                Collections.sort(keyList, ProjectComparator.NAME_SORT);
                break;
            case ITERATION:
                Collections.sort(keyList, IterationComparator.DATE_SORT);
                break;
            case RELEASE:
                Collections.sort(keyList, ReleaseComparator.DATE_SORT);
                break;
            case ATTACHMENT:
                Collections.sort(keyList, AttachmentComparator.NAME_SORT);
                break;
            case COMMENT:
                Collections.sort(keyList, CommentComparator.DATE_SORT);
                break;
            case ISSUE:
                Collections.sort(keyList, IssueComparator.NAME_SORT);
                break;
            default:
                break;
            }
            if (unknownKey) keyList.add(ReportData.UNKNOWN);

            // get the key set
            Set keySet = ((Map) dataMap).keySet();
            for (Object key : keyList) {
                if (keySet.contains(key)) {
                    // If a record name can't be loaded, that key and its whole subtree are left
                    // out of the table.
                    try {
                        List<String> columns = new ArrayList<String>(preColumns);
                        String label = key.toString();
                        if (key instanceof RecordID) {
                            label = loader.getRecord((RecordID) key).getName();
                        } else if (key instanceof Date) {
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            label = dateFormat.format((Date)key);
                        }
                        columns.add(label);
                        // Each level appends its label, so a row's prefix grows by one column per
                        // depth.
                        output.addAll(renderSimpleTable(data, depth+1, columns, ((Map) dataMap).get(key)));
                    } catch(ConnectException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return output;
    }

    /**
     * Render from the depth to the maximum grouping depth
     *
     * @param data            ReportData to render
     * @param depth           the current grouping depth
     * @param existingMapping the grouping values already mapped for the current row
     * @param dataMap         the appropriate data map to render to
     */
    @SuppressWarnings("unchecked")
    private List<Map<Object,Object>> renderSimpleTableMapping(ReportData data, int depth, Map<Object,Object> existingMapping, Object dataMap) {
        // if we are at depth just render the data
        if (depth >= data.getGroupingDepth()) {
            List<Map<Object, Object>> output = new ArrayList<Map<Object, Object>>();
            // Insertion order is kept: grouping values in depth order, then data values in inquiry
            // order.
            Map<Object, Object> columns = new LinkedHashMap<Object, Object>(existingMapping);
            if (dataMap instanceof Map) {
                // render all the data types in order field
                for (InquiryData inquiryData : data.getInquiryData()) {
                    Object dataObject = ((Map) dataMap).get(inquiryData);
                    if (dataObject != null) {
                        // Only the listed kinds are copied into the row; any other constant is
                        // left out.
                        switch (inquiryData) {
                        case ISSUE_COUNT:
                        case TIME_COMPLETE:
                        case TIME_ESTIMATE:
                        case TIME_SPENT:
                        case TIME_SPENT_CUMULATIVE:
                        case UNIT_TESTED_COUNT:
                        case NOT_PREPARE_COUNT:
                        case NOT_OPEN_COUNT:
                        case NOT_RESOLVED_COUNT:
                        case PREPARE_COUNT:
                        case OPEN_COUNT:
                        case RESOLVED_COUNT:
                        case VERIFIED_COUNT:
                        case UNVERIFIED_COUNT:
                        case RESOLVED_PERCENTAGE:
                            columns.put(inquiryData, dataObject);
                            break;
                        }
                    }
                }
            }
            output.add(columns);
            return output;
        }

        List<Map<Object, Object>> output = new ArrayList<Map<Object, Object>>();

        // otherwise render to the map
        if (dataMap instanceof Map) {
            // create the sorted keys for the map
            List keyList = new ArrayList(data.getDepthKeys(depth));
            // the record comparators order record IDs only: the unknown key goes last
            boolean unknownKey = keyList.remove(ReportData.UNKNOWN);
            Grouping grouping = data.getGroupings().get(depth);
            // apply appropriate sorting based on the grouping type
            switch (grouping) {
            case USER:
                Collections.sort(keyList, UserComparator.NAME_SORT);
                break;
            case PROJECT:
                Collections.sort(keyList, ProjectComparator.NAME_SORT);
                break;
            case ROOT_PROJECTS:
                Collections.sort(keyList, ProjectComparator.NAME_SORT);
                break;
            case ITERATION:
                Collections.sort(keyList, IterationComparator.DATE_SORT);
                break;
            case RELEASE:
                Collections.sort(keyList, ReleaseComparator.DATE_SORT);
                break;
            case ATTACHMENT:
                Collections.sort(keyList, AttachmentComparator.NAME_SORT);
                break;
            case COMMENT:
                Collections.sort(keyList, CommentComparator.DATE_SORT);
                break;
            case ISSUE:
                Collections.sort(keyList, IssueComparator.NAME_SORT);
                break;
            default:
                break;
            }
            if (unknownKey) keyList.add(ReportData.UNKNOWN);

            // get the key set
            Set keySet = ((Map) dataMap).keySet();

            // An empty map at a grouping level still yields one row holding the groupings so far.
            if (keySet != null && keySet.size() > 0) {
                for (Object key : keyList) {
                    if (keySet.contains(key)) {
                        Map<Object, Object> columns = new LinkedHashMap<Object, Object>(existingMapping);
                        // The unknown key is stored as null, so chart labels show it as an empty
                        // string.
                        columns.put(grouping, (!ReportData.UNKNOWN.equals(key)) ? key : null);
                        output.addAll(renderSimpleTableMapping(data, depth + 1, columns, ((Map) dataMap).get(key)));
                    }
                }
            } else {
                output.add(new LinkedHashMap<Object, Object>(existingMapping));
            }
        } else {
            // A non-map value at a grouping level yields a row with only the groupings so far.
            output.add(new LinkedHashMap<Object, Object>(existingMapping));
        }

        return output;
    }
}
