/*
 * Ranks issue severity from CATASTROPHIC at 5 down to NO_EFFECT at 1, each level carrying a
 * display string and an image. intValue and lookupSeverity convert between a level and its number.
 */
package syrelor.data.record;

import syrelor.util.CommonImage;
import syrelor.util.CommonString;

public enum Severity {

	CATASTROPHIC      (5, CommonString.SEVERITY_CATASTROPHIC, CommonImage.SEVERITY_CATASTROPHIC), 
	SEVERE            (4, CommonString.SEVERITY_SEVERE, CommonImage.SEVERITY_SEVERE), 
	MAJOR             (3, CommonString.SEVERITY_MAJOR, CommonImage.SEVERITY_MAJOR), 
	MINOR             (2, CommonString.SEVERITY_MINOR, CommonImage.SEVERITY_MINOR), 
	NO_EFFECT         (1, CommonString.SEVERITY_NO_EFFECT, CommonImage.SEVERITY_NO_EFFECT);

	private int                                   severity;
	private CommonString                          string;
	private CommonImage                           image;

	private                                       Severity(int severity, CommonString string, CommonImage image) {
		this.severity = severity;
		this.string   = string;
		this.image    = image;
	}

	public CommonString                           string() {
		return string;
	}

	public CommonImage                            image() {
		return image;
	}
	
	public int                                    intValue() {
		return severity;
	}
	
	/**
	 * Returns the display text rather than the constant's name, so use name() or intValue() for a
	 * value that can be mapped back to the constant.
	 */
	public String                                 toString() {
		return string().text();
	}

	/**
	 * Compares against each constant's number in turn: 3 gives MAJOR, while 0, 6 or any other
	 * unlisted number gives null, which callers must handle.
	 */
	static public Severity                        lookupSeverity(int severity) {
		if (severity == CATASTROPHIC.severity)
			return CATASTROPHIC;
		if (severity == SEVERE.severity)
			return SEVERE;
		if (severity == MAJOR.severity)
			return MAJOR;
		if (severity == MINOR.severity)
			return MINOR;
		if (severity == NO_EFFECT.severity)
			return NO_EFFECT;
		return null;
	}
}
