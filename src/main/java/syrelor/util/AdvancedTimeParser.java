/*
 * Parses time-of-day text against three fixed patterns and remembers which one matched, so format
 * and toPattern use it afterwards; before any match they use the constructor's pattern.
 * getInstance keeps one shared parser, and only the first call's argument takes effect.
 */
package syrelor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Advanced Time Parser.
 */
public class AdvancedTimeParser {
	
	private static AdvancedTimeParser staticInstance=null;

	public static AdvancedTimeParser getInstance(String fmt) {
		if (staticInstance==null) staticInstance=new AdvancedTimeParser(fmt);
		return staticInstance;
	}
	
	protected static final SimpleDateFormat[] TIME_FORMATS={
		new SimpleDateFormat("h:mm a"),  // 12:30 PM
		new SimpleDateFormat("h:mma"),  // 12:30PM
		new SimpleDateFormat("H:mm")   // 12:00
	};

	protected SimpleDateFormat lastDateFormat;
	protected SimpleDateFormat currentDateFormat;
	
	public AdvancedTimeParser () {
		this("hh:mm a");
	}

	public AdvancedTimeParser (String timeFormat) {
		lastDateFormat=new SimpleDateFormat(timeFormat);
		currentDateFormat=lastDateFormat;
	}

	public synchronized String toPattern () {
		return currentDateFormat.toPattern();
	}

	public synchronized Date parse (String txt) {
		Date pdat=null;

		// check if one of the time formats fits the input text exactly
		for (SimpleDateFormat ifmt:TIME_FORMATS) {
			try {
				Date pd=ifmt.parse(txt);  // try to parse date
				String rd=ifmt.format(pd);
				// A parse is accepted only if formatting it back reproduces the input: "12:30PM"
				// fails the first pattern and passes the second, while "09:15" parses with "H:mm"
				// but formats as "9:15", so parse returns null.
				if (txt.equals(rd)) {
					pdat=pd;
					currentDateFormat=ifmt;
					lastDateFormat=ifmt;
					break;
				}
			} catch (Exception ex) {
				// ignore
			}
		}
		return pdat;
	}

	public synchronized String format (Date date) {
		return date == null ? "" : currentDateFormat.format(date);
	}
}
