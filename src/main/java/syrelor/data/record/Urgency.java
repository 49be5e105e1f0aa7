package syrelor.data.record;

import syrelor.util.ColorTableManager;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.awt.Color;
import java.util.Date;

/**
 * Date of resolution desired for an issue as an enumeration value with descriptions
 */
public enum Urgency {

	/**
	 * days is the inclusive upper bound used by lookupUrgency, and minDays feeds getMinDate. The
	 * days bounds must rise from each constant to the next, because lookupUrgency tests them in
	 * this order.
	 */
	SOONEST(	-1,			-100000,			CommonString.URGENCY_SOONEST,		CommonImage.URGENCY_SOONEST),
	SOONER(		7,			0,					CommonString.URGENCY_SOONER,		CommonImage.URGENCY_SOONER),
	SOON(		30,			0,					CommonString.URGENCY_SOON,			CommonImage.URGENCY_SOON),
	NORMAL(		90,			31,					CommonString.URGENCY_NORMAL,		CommonImage.URGENCY_NORMAL),
	LATE(		180,		91,					CommonString.URGENCY_LATE,			CommonImage.URGENCY_LATE),
	LATEST(		360,		181,				CommonString.URGENCY_LATEST,		CommonImage.URGENCY_LATEST);

	private int days, minDays;
	private CommonString string;
	private CommonImage image;

	/**
	 * Create an urgency value
	 *
	 * @param days urgency value expressed in days from the current date
	 * @param minDays urgency value expressed in days from the current date just below this one
	 * @param string description description of the value
	 * @param image image description of the value
	 */
	Urgency(int days, int minDays, CommonString string, CommonImage image) {
		this.days = days;
		this.minDays = minDays;
		this.string = string;
		this.image = image;
	}

	/**
	 * Get the description of this value
	 *
	 * @return description of this value
	 */
	public CommonString string() {
		return this.string;
	}

	/**
	 * Get the image representation of this value
	 *
	 * @return image representation of this value
	 */
	public CommonImage image() {
		return this.image;
	}

	/**
	 * Get the minimum date associated with this value
	 *
	 * @return minimum date associated with this value
	 */
	public Date getMinDate() {
		// The long cast comes before multiplying, so 360 days (31,104,000,000 ms) does not
		// overflow int. SOONEST's -100000 days gives a date far in the past.
		return new Date(System.currentTimeMillis() + ((long) minDays) * 24 * 60 * 60 * 1000);
	}

	/**
	 * Get the date associated with this value
	 *
	 * @return date associated with this value
	 */
	public Date getDate() {
		return new Date(System.currentTimeMillis() + ((long) days) * 24 * 60 * 60 * 1000);
	}

	@Override
	public String toString() {
		return this.string().text();
	}

	/**
	 * Determine the urgency that a specified date falls under
	 *
	 * @param date date to look up
	 *
	 * @return urgency that the specified date falls under
	 */
	public static Urgency lookupUrgency(Date date) {
		if (date != null) {
			// Long division truncates toward zero, so 12 hours ahead and 12 hours behind both give
			// 0 days (SOONER). Only 24 or more hours overdue gives -1 (SOONEST).
			long days = (date.getTime() - System.currentTimeMillis()) / (24L * 60 * 60 * 1000);
			// Dates more than 360 days ahead match no branch.
			if (days <= SOONEST.days) return SOONEST;
			else if (days <= Urgency.SOONER.days) return SOONER;
			else if (days <= Urgency.SOON.days) return SOON;
			else if (days <= Urgency.NORMAL.days) return NORMAL;
			else if (days <= Urgency.LATE.days) return LATE;
			else if (days <= Urgency.LATEST.days) return LATEST;
		}
		// Reached for a null date or for one more than 360 days out.
		return null;
	}

	/**
	 * Calculate a color from the specified date
	 *
	 * @param date date from which to calculate a color
	 *
	 * @return color corresponding to a date, or null if no date is set
	 */
	public static Color calculateColor(Date date) {
		if (date == null) {
			return null;
		} else {
			/*Determine the number of days from now*/
			long days = (date.getTime() - System.currentTimeMillis()) / (24L * 60 * 60 * 1000);
			// Each branch maps the day count in its band to a blend fraction. The cast to float
			// keeps the division from truncating to 0.
			Urgency urgency = lookupUrgency(date);
			if (urgency == Urgency.SOONEST) {
				/*Red*/
				return Color.RED;
			} else if (urgency == Urgency.SOONER) {
				/*Red and purple blend*/
				float blend = (float) (Urgency.SOONER.days - days) / (Urgency.SOONER.days);
				// blend = (7 - days) / 7, which is 1.0 at 0 days and 0.0 at 7 days.
				return ColorTableManager.blendColors(new Color(127, 0, 192), Color.RED, blend);
			} else if (urgency == Urgency.SOON) {
				/*Purple and orange blend*/
				float blend = (float) (Urgency.SOON.days - days) / (Urgency.SOON.days);
				// Divides by all 30 days and not by the band width, so blend at 8 days is 22/30,
				// about 0.73, and 0.0 at 30.
				return ColorTableManager.blendColors(Color.ORANGE, new Color(0xff00ff), blend);
			} else if (urgency == Urgency.NORMAL) {
				/*Orange and yellow blend*/
				float blend = (float) (Urgency.NORMAL.days - days) / (Urgency.NORMAL.days - Urgency.SOON.days);
				// For days 31 to 90, blend = (90 - days) / 60. At 31 days that is 59/60, about
				// 0.98, and at 90 days it is 0.
				return ColorTableManager.blendColors(Color.YELLOW, Color.ORANGE, blend);
			} else if (urgency == Urgency.LATE) {
				/*Yellow and green blend*/
				float blend = (float) (Urgency.LATE.days - days) / (Urgency.LATE.days - Urgency.NORMAL.days);
				// For days 91 to 180, blend = (180 - days) / 90. At 91 days that is about 0.99,
				// and at 180 days it is 0.
				return ColorTableManager.blendColors(Color.GREEN, Color.YELLOW, blend);
			} else if (urgency == Urgency.LATEST) {
				/*Green and blue blend*/
				if (days > Urgency.LATEST.days) return Color.BLUE;
				// For days 181 to 360, blend = (360 - days) / 180. At 181 days that is about 0.99,
				// and at 360 days it is 0.
				float blend = (float) (Urgency.LATEST.days - days) / (Urgency.LATEST.days - Urgency.LATE.days);
				return ColorTableManager.blendColors(Color.BLUE, Color.GREEN, blend);
			} else {
				// Reached when lookupUrgency gives null, that is, for a date more than 360 days
				// ahead.
				return null;
			}
		}
	}

}
