/*
 * Checks that BrowserOptions acts as a value whose equality, hash and text follow its one flag,
 * and that NoActivityException carries a fixed error code and message.
 */
package app.browser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class BrowserTest {

    @Test
    public void browserOptionsIsAValue() {
        assertEquals(new BrowserOptions(true), new BrowserOptions(true));
        assertEquals(new BrowserOptions(true).hashCode(), new BrowserOptions(true).hashCode());
        assertNotEquals(new BrowserOptions(true), new BrowserOptions(false));
        // Different hashes for true and false are required here as well, which
        // equal-hash-for-equal-values alone would not demand.
        assertNotEquals(new BrowserOptions(true).hashCode(), new BrowserOptions(false).hashCode());
        assertNotEquals(new BrowserOptions(true), null);
        assertEquals("BrowserOptions(showTitle=false)", new BrowserOptions(false).toString());
    }

    @Test
    public void noActivityExceptionHasItsCodeAndMessage() {
        final NoActivityException error = new NoActivityException();
        assertEquals("NO_ACTIVITY", error.errorCode);
        assertEquals("Launching a URL requires a foreground activity.", error.getMessage());
    }
}
