/*
 * Checks the main player pane through its ExoPlayer, its embedded WebView, and the buttons and
 * keys around them. The tests cover playing a tapped row with fallback through its streams,
 * zapping by buttons and remote keys past skipped and hidden channels, and favourite-only
 * wrap-around. They also cover pause on pages, mute and volume, and fullscreen controls. Finally,
 * they check where the page channels and ↗ Web lead. Titles are checked through text() on the
 * "Name   ·" prefix of the title bar.
 */
package tv.welsalix.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The player pane: play, zap, pause, sound, fullscreen, web pages and ↗ Web. */
public class PlayerTest extends AppTest {
    /**
     * The main player is the ExoPlayer of the first PlayerView in the activity.
     */
    ExoPlayer player() { return (ExoPlayer) views(root(app), PlayerView.class).get(0).getPlayer(); }

    /**
     * Null when no WebView is attached, which tells the native player apart from the page
     * fallback.
     */
    WebView page() { List<WebView> pages = views(root(app), WebView.class); return pages.isEmpty() ? null : pages.get(0); }

    @Test public void aTappedRowPlaysItsStreamsInTurnThenTheBrowserFallback() {
        started(); waitFor(() -> page() != null);
        List<String> tried = new ArrayList<>();
        // Records each media item the player moves to as its MIME type and URI, giving the order
        // in which streams are tried.
        player().addListener(new Player.Listener() { @Override public void onMediaItemTransition(MediaItem item, int reason) { tried.add(item.localConfiguration.mimeType + " " + item.localConfiguration.uri); } });
        row("24h").performClick(); idle();
        // Tapping 24h removes the page while the player tries the stream; when that fails, a page
        // is loaded with HTML whose base URL is the stream URL.
        assertNull(page());
        waitFor(() -> page() != null);
        assertEquals("https://directos.tdtchannels.com/24h/24h.m3u8", shadowOf(page()).getLastLoadDataWithBaseURL().baseUrl);
        row("teledeporte").performClick(); waitFor(() -> page() != null);
        // teledeporte has an HLS and a DASH option, tried in that order before the page fallback,
        // which puts the HLS URL in a video tag.
        assertEquals(List.of("application/x-mpegURL https://directos.tdtchannels.com/24h/24h.m3u8", "application/x-mpegURL https://directos.tdtchannels.com/teledeporte/teledeporte.m3u8",
            "application/dash+xml https://directos.tdtchannels.com/teledeporte/manifest.mpd"), tried);
        assertTrue(shadowOf(page()).getLastLoadDataWithBaseURL().data.contains("<video src=\"https://directos.tdtchannels.com/teledeporte/teledeporte.m3u8\""));
    }

    @Test public void zappingPassesOverSkippedAndHiddenChannels() {
        // With 24h skipped and etb-2 hidden, ▶▶ from La 1 lands on TV3; channel down and media
        // previous step back to La 1 and then La Séptima, and D-pad down on the focused player
        // steps forward to La 1 again.
        savedState("{\"skipped\":[\"24h\"],\"hidden\":[\"etb-2\"]}"); started();
        tap("▶▶"); assertNotNull(text("TV3   ·"));
        key(KeyEvent.KEYCODE_CHANNEL_DOWN); assertNotNull(text("La 1   ·"));
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS); assertNotNull(text("La Séptima   ·"));
        views(root(app), PlayerView.class).get(0).requestFocus(); key(KeyEvent.KEYCODE_DPAD_DOWN); assertNotNull(text("La 1   ·"));
    }

    @Test public void zappingOnlyFavouritesWrapsAround() {
        // Only la-1 and tv3 are favourites and zapping is limited to favourites, so ▶▶ reaches
        // TV3, the next ▶▶ wraps to La 1 and ◀◀ wraps back to TV3.
        savedState("{\"favorites\":[\"la-1\",\"tv3\"],\"zapFavorites\":true}"); started();
        tap("▶▶"); assertNotNull(text("TV3   ·"));
        tap("▶▶"); assertNotNull(text("La 1   ·"));
        tap("◀◀"); assertNotNull(text("TV3   ·"));
    }

    @Test public void pauseActsOnThePageVideoAndOnlyTellsOnYoutube() {
        start(); waitFor(() -> page() != null);
        // On a page channel ▶ Play runs a pause() script in the page; after the first ImageView
        // opens the author's YouTube playlist, the button only shows a toast pointing to the
        // embedded player's own control.
        tap("▶ Play"); assertTrue(shadowOf(page()).getLastEvaluatedJavascript().contains("pause()"));
        views(root(app), ImageView.class).get(0).performClick(); idle();
        tap("▶ Play"); assertEquals("Usa el botón Play del reproductor de YouTube", ShadowToast.getTextOfLatestToast());
    }

    @Test public void muteAndVolumeBar() {
        start();
        // Muting sets volume 0 and relabels the button 🔇; unmuting restores the stored 0.7.
        tap("🔊"); assertEquals(0f, player().getVolume(), 0f); assertNotNull(button(app, "🔇"));
        tap("🔇"); assertEquals(0.7f, player().getVolume(), 0.001f);
        SeekBar bar = views(root(app), SeekBar.class).get(0);
        // A user move to 40 on the bar gives volume 0.4 and is stored as 40, so the bar runs in
        // percent.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 40, true);
        assertEquals(0.4f, player().getVolume(), 0.001f);
        assertEquals(40, new UserPrefs(app).volume);
    }

    @Test public void fullscreenControlsShowHideAndBackLeaves() {
        start(); tap("⛶ Pantalla");
        assertNotNull(button(app, "⤢ Salir"));
        // The exit control starts hidden because its grandparent is not shown; a D-pad centre
        // press reveals it, and it hides again once 4.6 s pass without input.
        View exit = button(app, "Salir de pantalla completa");
        assertTrue(exit.getParent().getParent() instanceof View && !((View) exit.getParent().getParent()).isShown());
        key(KeyEvent.KEYCODE_DPAD_CENTER); assertTrue(exit.isShown());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(4600)); assertTrue(!exit.isShown());
        // Back leaves fullscreen and Menu enters it again.
        key(KeyEvent.KEYCODE_BACK); assertNotNull(button(app, "⛶ Pantalla"));
        key(KeyEvent.KEYCODE_MENU); assertNotNull(button(app, "⤢ Salir"));
    }

    @Test public void authorChannelAndLaSeptimaPlayInTheEmbeddedPage() {
        savedState("{\"authorPlaylistId\":\"PLmySavedList1\"}"); start();
        // The first ImageView opens the saved author playlist as an autoplaying videoseries embed;
        // La Séptima loads a live_stream embed for its channel, and ↗ Web opens that channel's
        // live page through ACTION_VIEW.
        views(root(app), ImageView.class).get(0).performClick(); idle();
        assertEquals("https://www.youtube.com/embed/videoseries?list=PLmySavedList1&autoplay=1", shadowOf(page()).getLastLoadedUrl());
        row("external-la-septima").performClick(); idle();
        assertEquals("https://www.youtube.com/embed/live_stream?channel=UCOCGPFW1UqPP9zdol7vEK1A&autoplay=1", shadowOf(page()).getLastLoadedUrl());
        tap("↗ Web");
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction()); assertEquals("https://www.youtube.com/channel/UCOCGPFW1UqPP9zdol7vEK1A/live", open.getDataString());
    }

    @Test public void webButtonOpensTheStreamOfAChannelWithoutPage() {
        // For la-1, which has no web page, ↗ Web opens the raw stream URL instead.
        start(); tap("↗ Web");
        assertEquals("https://rtvelivestream.akamaized.net/rtvesec/la1/la1_main_dvr.m3u8", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
