/*
 * Starts the app with saved state naming 24h as the active channel, then checks that the seed list
 * and the active channel's label appear at once and that refreshed channels arrive later.
 */
package tv.welsalix.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test public void startsOnTheSavedChannelWithTheSeedListAndRefreshes() {
        savedState("{\"activeId\":\"24h\"}");
        start();
        assertTrue(ids().containsAll(java.util.List.of("canal-del-autor", "la-1", "24h", "etb-2", "tv3")));
        assertEquals("24h   ·   Informativos", text("24h   ·"));
        // la-2 is not among the seed ids, so waitFor polls until the refresh adds it.
        waitFor(() -> ids().contains("la-2"));
        assertTrue(ids().contains("telemadrid"));
    }
}
