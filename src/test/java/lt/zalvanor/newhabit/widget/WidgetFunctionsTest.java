/*
 * Checks WidgetFunctions.getGoal, which turns a habit's schedule string, type and result into the
 * stored value.
 */
package lt.zalvanor.newhabit.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The goal value that every tracking write stores. */
public class WidgetFunctionsTest {

    @Test
    public void goalFollowsTypeAndResult() {
        // POSITIVE keeps the count only on SUCCESS; NEGATIVE inverts this.
        assertEquals("3", WidgetFunctions.getGoal("EVERY_DAY 3", "POSITIVE", "SUCCESS"));
        assertEquals("0", WidgetFunctions.getGoal("EVERY_DAY 3", "POSITIVE", "FAIL"));
        assertEquals("0", WidgetFunctions.getGoal("EVERY_DAY 3", "NEGATIVE", "SUCCESS"));
        assertEquals("3", WidgetFunctions.getGoal("EVERY_DAY 3", "NEGATIVE", "FAIL"));
        // Time goals become seconds: "1-30-0" gives 1×3600 + 30×60 = 5400, "-15-" gives 15×60 =
        // 900.
        assertEquals("5400", WidgetFunctions.getGoal("EVERY_DAY 1-30-0", "POSITIVE_TIME", "SUCCESS"));
        assertEquals("900", WidgetFunctions.getGoal("EVERY_DAY -15-", "TIME", "SUCCESS"));
        // A schedule with no count gives null.
        assertNull(WidgetFunctions.getGoal("EVERY_DAY", "POSITIVE", "SUCCESS"));
    }
}
