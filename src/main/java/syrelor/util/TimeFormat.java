package syrelor.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SyreLor simple tasks and issue tracking program.
 * Formats and parses durations held in minutes, e.g. "1d 2hr 30mi".
 * A day has hoursInDay hours. A number without a unit is read in the base unit
 * (hours unless base days or base minutes are chosen).
 */
public class TimeFormat {

    private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d*)?|\\.\\d+)\\s*([^\\d\\s.]*)\\s*");

    private int hoursInDay = 8;
    private boolean useDays = false;
    private boolean useHours = true;
    private boolean useMinutes = true;
    private boolean baseDays = false;
    private boolean baseHours = true;

    public void setHoursInDay(int hoursInDay) {
        this.hoursInDay = hoursInDay > 0 ? hoursInDay : 8;
    }

    public void setUseDays(boolean useDays) {
        this.useDays = useDays;
    }

    public void setUseHours(boolean useHours) {
        this.useHours = useHours;
    }

    public void setUseMinutes(boolean useMinutes) {
        this.useMinutes = useMinutes;
    }

    public void setUseBaseDays(boolean baseDays) {
        this.baseDays = baseDays;
    }

    public void setUseBaseHours(boolean baseHours) {
        this.baseHours = baseHours;
    }

    /**
     * Formats minutes in the units in use; the smallest unit in use is rounded.
     * @return "" for null
     */
    public String format(Integer minutes) {
        if (minutes == null) {
            return "";
        }
        int rest = Math.abs(minutes);
        int day = hoursInDay * 60;
        int smallest = useMinutes ? 1 : useHours ? 60 : day;
        rest = (rest + smallest / 2) / smallest * smallest;
        StringBuilder text = new StringBuilder();
        if (useDays || smallest == day) {
            rest = append(text, rest, day, smallest == day, CommonString.TIME_DAYS_SHORT);
        }
        if (useHours) {
            rest = append(text, rest, 60, smallest == 60, CommonString.TIME_HOURS_SHORT);
        }
        if (useMinutes) {
            append(text, rest, 1, true, CommonString.TIME_MINUTES_SHORT);
        }
        return (minutes < 0 ? "-" : "") + text.toString().trim();
    }

    /** Appends the whole units of rest (always for the last unit if nothing was written), returns what is left. */
    private int append(StringBuilder text, int rest, int unit, boolean last, CommonString suffix) {
        int count = rest / unit;
        if (count > 0 || (last && text.length() == 0)) {
            text.append(count).append(suffix.text()).append(' ');
        }
        return rest - count * unit;
    }

    /**
     * Parses a duration such as "1d 2hr 30mi", "1.5" or "-45mi" into minutes.
     */
    public Integer parse(String text) throws ParseException {
        String value = text == null ? "" : text.trim();
        boolean negative = value.startsWith("-");
        if (negative) {
            value = value.substring(1).trim();
        }
        if (value.length() == 0) {
            throw new ParseException("No time given.", 0);
        }
        Matcher matcher = PART.matcher(value);
        double minutes = 0;
        int position = 0;
        while (position < value.length()) {
            if (!matcher.find(position) || matcher.start() != position) {
                throw new ParseException("Unknown time: " + text, position);
            }
            minutes += Double.parseDouble(matcher.group(1)) * unitMinutes(matcher.group(2).toLowerCase(), position);
            position = matcher.end();
        }
        int result = (int)Math.round(minutes);
        return negative ? -result : result;
    }

    private int unitMinutes(String unit, int position) throws ParseException {
        if (unit.length() == 0) {
            return baseDays ? hoursInDay * 60 : baseHours ? 60 : 1;
        }
        if (unit.equals(CommonString.TIME_DAYS_SHORT.text().toLowerCase()) || unit.startsWith("d")) {
            return hoursInDay * 60;
        }
        if (unit.equals(CommonString.TIME_HOURS_SHORT.text().toLowerCase()) || unit.startsWith("h")) {
            return 60;
        }
        if (unit.equals(CommonString.TIME_MINUTES_SHORT.text().toLowerCase()) || unit.startsWith("m")) {
            return 1;
        }
        throw new ParseException("Unknown time unit: " + unit, position);
    }
}
