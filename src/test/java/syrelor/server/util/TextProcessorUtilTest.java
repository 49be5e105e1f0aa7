/*
 * Merges a notification template whose choice maps the value 0 to one text and any other number to
 * the default after the colon.
 */
package syrelor.server.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Notification templates: a choice matches the whole-number ids the notifications put in. */
class TextProcessorUtilTest {
    @Test
    void choiceMatchesNumberCases() throws Exception {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("USER_ID", 0);
        // USER_ID 0 matches case 0 and gives nobody; 152 matches no case and falls to someone.
        assertEquals("Owner: nobody", TextProcessorUtil.merge("Owner: ${USER_ID ? 0, 'nobody' : 'someone'}", values));
        values.put("USER_ID", 152);
        assertEquals("Owner: someone", TextProcessorUtil.merge("Owner: ${USER_ID ? 0, 'nobody' : 'someone'}", values));
    }
}
