/*
 * Parses date text against a current pattern and, when that fails, against a fixed list of
 * fallback patterns; the first fallback that matches exactly becomes the current pattern, which
 * later parse and format calls then use. The shared instance and its synchronized methods hold
 * that one changing pattern.
 */
package syrelor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Advanced Date Parser.
 */
public class AdvancedDateParser {

	private static AdvancedDateParser staticInstance=null;

	public static AdvancedDateParser getInstance(String fmt) {
		// The format argument counts only on the first call; later calls return the existing
		// instance.
		if (staticInstance==null) staticInstance=new AdvancedDateParser(fmt != null ? fmt : CommonString.TIME_TABLE_DATE_FORMAT.text());
		return staticInstance;
	}

	protected static final String[] DATE_FORMATS={
		"MM/dd/yyyy",  // 01/31/2009
		"M/d/yyyy",    // 1/31/2009
		"MM/dd/yy",    // 01/31/09
		"M/d/yy",      // 1/31/09
		"yyyy-MM-dd",  // 2009-01-31
		"dd.MM.yyyy",  // 31.01.2009
		"d.M.yyyy",    // 31.1.2009
		"MMM d, yyyy", // Jan 31, 2009
		"d MMM yyyy"   // 31 Jan 2009
	};

	protected SimpleDateFormat currentDateFormat;

	public AdvancedDateParser (String dateFormat) {
		currentDateFormat=new SimpleDateFormat(dateFormat);
	}

	public synchronized String toPattern () {
		return currentDateFormat.toPattern();
	}

	public synchronized Date parse (String txt) {
		if (txt == null) return null;
		txt=txt.trim();
		Date pdat=parse(currentDateFormat, txt);
		// check if one of the date formats fits the input text exactly
		for (int i=0; pdat == null && i<DATE_FORMATS.length; i++) {
			SimpleDateFormat ifmt=new SimpleDateFormat(DATE_FORMATS[i]);
			pdat=parse(ifmt, txt);
			// Example: "1/31/2009" fails "MM/dd/yyyy" because formatting back gives "01/31/2009",
			// so "M/d/yyyy" is chosen.
			if (pdat != null) currentDateFormat=ifmt;
		}
		return pdat;
	}

	private static Date parse (SimpleDateFormat fmt, String txt) {
		try {
			fmt.setLenient(false);
			Date pd=fmt.parse(txt);  // try to parse date
			// Requiring the round trip rejects partial matches and other spellings.
			return txt.equals(fmt.format(pd)) ? pd : null;
		} catch (Exception ex) {
			return null;
		}
	}

	public synchronized String format (Date date) {
		return date == null ? "" : currentDateFormat.format(date);
	}
}
