/*
 * Checks that a BasicDate built from a null Date equals one built from the epoch instant, Date(0).
 */
package syrelor.client.view.widgets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Date;

import org.junit.jupiter.api.Test;

public class RecordCalendarTest {

	@Test
	public void aDayWithoutADateIsTheFirstDayOfTheEpoch() {
		assertEquals(new RecordCalendar.BasicDate(new Date(0)), new RecordCalendar.BasicDate(null));
	}
}
