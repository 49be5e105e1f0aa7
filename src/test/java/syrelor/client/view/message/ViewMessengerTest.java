/*
 * Checks two dispatch rules of ViewMessenger: one listener object added twice receives each event
 * once, and a listener that removes itself while an event is being dispatched still lets later
 * listeners receive that event.
 */
package syrelor.client.view.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ViewMessengerTest {

	@Test
	public void aListenerAddedTwiceIsCalledOnce() {
		ViewMessenger messenger = new ViewMessenger();
		List<ViewEvent> received = new ArrayList<ViewEvent>();
		// The lambda is kept in one variable so both calls register the same object.
		ViewListener listener = received::add;
		messenger.addViewListener(listener);
		messenger.addViewListener(listener);
		messenger.fireViewEvent(new ViewEvent(this));
		assertEquals(1, received.size());
	}

	@Test
	public void aListenerRemovingItselfDuringDispatchDoesNotBreakIt() {
		ViewMessenger messenger = new ViewMessenger();
		List<String> calls = new ArrayList<String>();
		messenger.addViewListener(new ViewListener() {
			public void handleViewEvent(ViewEvent event) {
				calls.add("once");
				messenger.removeViewListener(this);
			}
		});
		messenger.addViewListener(event -> calls.add("always"));
		messenger.fireViewEvent(new ViewEvent(this));
		messenger.fireViewEvent(new ViewEvent(this));
		// The removed listener runs only for the first event, and the second listener gets both
		// events.
		assertEquals(List.of("once", "always", "always"), calls);
	}
}
