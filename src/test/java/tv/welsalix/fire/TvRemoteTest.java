/*
 * Drives the app with remote-control key events in a television configuration. Menu toggles a
 * cursor overlay that the D-pad moves and centre clicks. Fast-forward on a focused row opens that
 * row's action dialog, and one external row offers a link out. The inherited AppTest helpers share
 * the running activity through app.
 */
package tv.welsalix.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The TV remote: virtual mouse, the focused row's action menu and "↑ Primero". */
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvRemoteTest extends AppTest {
    /** Robolectric's activity reports focus only when told: tell it where the window's focus is. */
    void focusFollows() { shadowOf(app).setCurrentFocus(app.getWindow().getDecorView().findFocus()); }

    /**
     * Returns the first TvCursorOverlay in the window.
     */
    View cursor() { return views(root(app), TvCursorOverlay.class).get(0); }

    @Test public void theVirtualMouseMovesClicksScrollsAndLeaves() {
        started(); key(KeyEvent.KEYCODE_MENU);
        assertEquals(View.VISIBLE, cursor().getVisibility()); button(app, "Ratón ON");
        // The cursor starts at 76 % × 49 % of the screen and each first press moves it 19 dp (mdpi: 19 px).
        View refresh = button(app, "⟳ Actualizar"); int[] at = new int[2]; refresh.getLocationInWindow(at);
        // The cursor position is tracked here rather than read from the overlay; at 960×540 px it
        // starts at 729.6, 264.6.
        float x = cursor().getWidth() * 0.76f, y = cursor().getHeight() * 0.49f;
        // These steps move right or left until x falls inside the button's width, then up until y
        // is no lower than its bottom edge.
        while (x < at[0]) { key(KeyEvent.KEYCODE_DPAD_RIGHT); x += 19; }
        while (x > at[0] + refresh.getWidth()) { key(KeyEvent.KEYCODE_DPAD_LEFT); x -= 19; }
        while (y > at[1] + refresh.getHeight()) { key(KeyEvent.KEYCODE_DPAD_UP); y -= 19; }
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(text("Actualizando España y música") != null);
        // Play/pause puts the cursor in its scroll mode, which shows the DESPLAZAR label.
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE); assertTrue(text("  DESPLAZAR") != null);
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, cursor().getVisibility()); button(app, "Ratón OFF");
    }

    @Test public void fastForwardOnAFocusedRowOpensItsMenuAndFirstJumpsBack() {
        // Touch mode is turned off because otherwise requestFocus fails on views that are not
        // focusable in touch mode.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(false); started();
        // idle lets layout create the row views; focusFollows then records the new focus in the
        // shadow activity.
        idle(); list().getChildAt(3).findViewWithTag("welsalix-channel-primary").requestFocus(); focusFollows();
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals("24h", shadowOf(dialog()).getTitle()); choose("Favorito: añadir");
        assertTrue(new UserPrefs(app).favorites.contains("24h"));
        // After "↑ Primero", focus is on the first row, so the same key opens that row's menu.
        tap("↑ Primero"); focusFollows();
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals("Canal del autor", shadowOf(dialog()).getTitle());
    }

    @Test public void laSeptimaOffersYoutubeOnTv() {
        started(); row("external-la-septima").performClick(); idle();
        tap("↗ YouTube");
        assertEquals("https://www.youtube.com/channel/UCOCGPFW1UqPP9zdol7vEK1A/live", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
