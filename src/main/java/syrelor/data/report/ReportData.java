package syrelor.data.report;

import syrelor.data.record.Inquiry.Grouping;
import syrelor.data.record.Inquiry.InquiryData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * SyreLor simple tasks and issue tracking program.
 * <p/>
 * The result of a report: a tree of maps with one level per grouping, keyed by the group keys of that level, whose
 * leaves map the inquired data to their values; and for each level the set of its group keys.
 */
public class ReportData {

    /** The group key of records whose group value is not set */
    public static final Object UNKNOWN = new Object() {
        @Override
        public String toString() {
            return "Unknown";
        }
    };

    private List<Grouping> groupings;
    private List<InquiryData> inquiryData;
    private Map<?, ?> data;
    private List<Set<Object>> depthKeys = new ArrayList<Set<Object>>();
    private Set<Grouping> preservedGroupings = new HashSet<Grouping>();

    public List<Grouping> getGroupings() {
        return groupings;
    }

    public void setGroupings(List<Grouping> groupings) {
        this.groupings = groupings;
    }

    public List<InquiryData> getInquiryData() {
        return inquiryData;
    }

    public void setInquiryData(List<InquiryData> inquiryData) {
        this.inquiryData = inquiryData;
    }

    public Map<?, ?> getData() {
        return data;
    }

    public void setData(Map<?, ?> data) {
        this.data = data;
    }

    public int getGroupingDepth() {
        return groupings == null ? 0 : groupings.size();
    }

    /**
     * Get the group keys of a grouping level, in the order they were added
     *
     * @param depth the grouping level
     * @return the live set of keys of that level
     */
    public Set<Object> getDepthKeys(int depth) {
        while (depthKeys.size() <= depth) {
            depthKeys.add(new LinkedHashSet<Object>());
        }
        return depthKeys.get(depth);
    }

    public void addDepthKey(Object key, int depth) {
        getDepthKeys(depth).add(key);
    }

    /**
     * Keep every key of a grouping, even those without data
     *
     * @param grouping the grouping to keep
     */
    public void preserveGrouping(Grouping grouping) {
        preservedGroupings.add(grouping);
    }

    /**
     * Remove the group keys under which no value other than zero was found, except those of preserved groupings.
     */
    public void trimEmptyData() {
        for (int depth = 0; depth < getGroupingDepth(); depth++) {
            if (!preservedGroupings.contains(groupings.get(depth))) {
                Set<Object> used = new HashSet<Object>();
                collectUsedKeys(data, 0, depth, used);
                getDepthKeys(depth).retainAll(used);
            }
        }
    }

    private boolean collectUsedKeys(Object map, int level, int depth, Set<Object> used) {
        if (!(map instanceof Map)) {
            return false;
        }
        boolean hasData = false;
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) map).entrySet()) {
            if (level >= getGroupingDepth()) {
                Object value = entry.getValue();
                hasData |= value instanceof Number && ((Number) value).doubleValue() != 0
                    && !Double.isNaN(((Number) value).doubleValue());
            } else if (collectUsedKeys(entry.getValue(), level + 1, depth, used)) {
                hasData = true;
                if (level == depth) {
                    used.add(entry.getKey());
                }
            }
        }
        return hasData;
    }
}
