/*
 * Opens ▦ Mosaico and inspects the PlayerViews inside its dialog. The tests check which stream
 * each slot plays and which single slot has sound. They also check how slot swaps, slot counts and
 * presets are stored in UserPrefs, and that closing releases every slot player and resumes the
 * main one. The mosaic field holds the dialog captured after the tap; players(), shown() and
 * slotButtons() all read from it, so it must be set first.
 */
package tv.welsalix.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** ▦ Mosaico: several players at once over the main one. */
public class MosaicTest extends AppTest {
    Dialog mosaic;

    /**
     * Collects the ExoPlayer behind each PlayerView in the dialog, in slot order.
     */
    List<ExoPlayer> players() { List<ExoPlayer> out = new ArrayList<>(); for (PlayerView view : views(root(mosaic), PlayerView.class)) out.add((ExoPlayer) view.getPlayer()); return out; }

    /**
     * Reduces each slot's stream URI to its last path segment by dropping everything up to the
     * final slash, e.g. .../24h/24h.m3u8 becomes 24h.m3u8.
     */
    List<String> shown() { List<String> out = new ArrayList<>(); for (ExoPlayer player : players()) out.add(player.getCurrentMediaItem().localConfiguration.uri.toString().replaceAll(".*/", "")); return out; }

    /**
     * Gathers the dialog buttons whose label equals text, in view order, so that index n is the
     * nth slot showing that label.
     */
    List<Button> slotButtons(String text) { List<Button> out = new ArrayList<>(); for (Button button : views(root(mosaic), Button.class)) if (button.getText().toString().equals(text)) out.add(button); return out; }

    /**
     * The main player is the ExoPlayer of the first PlayerView in the activity, beneath the mosaic
     * dialog.
     */
    ExoPlayer main() { return (ExoPlayer) views(root(app), PlayerView.class).get(0).getPlayer(); }

    @Test public void fourChannelsWithOneSoundAndTheMainPlayerResumesOnClose() {
        started(); tap("▦ Mosaico"); mosaic = ShadowDialog.getLatestDialog();
        // Opening the mosaic pauses the main player; the default four slots play la-1, 24h, etb-2
        // and tv3, with sound only in slot 0 at 0.7.
        assertFalse(main().getPlayWhenReady());
        assertEquals(List.of("la-1.m3u8", "24h.m3u8", "etb-2.m3u8", "tv3.m3u8"), shown());
        assertEquals(0.7f, players().get(0).getVolume(), 0.001f);
        for (ExoPlayer player : players().subList(1, 4)) assertEquals(0f, player.getVolume(), 0f);
        // Slot 0 has sound, so the 🔇 buttons belong to slots 1, 2 and 3, and index 1 is slot 2;
        // clicking it moves the single sound there and mutes slot 0.
        slotButtons("🔇").get(1).performClick(); idle();
        assertEquals(0f, players().get(0).getVolume(), 0f); assertEquals(0.7f, players().get(2).getVolume(), 0.001f);
        // ⇄ on slot 0 picks TV3; tv3 was in slot 3, so the two trade places and the stored order
        // becomes tv3, 24h, etb-2, la-1.
        slotButtons("⇄").get(0).performClick(); idle(); choose("TV3");
        assertEquals(List.of("tv3", "24h", "etb-2", "la-1"), new UserPrefs(app).mosaic);
        // The players are captured before closing so each can be checked as released afterwards,
        // along with the stored sound slot 2.
        List<ExoPlayer> released = players();
        button(mosaic, "✕ Cerrar").performClick(); idle();
        for (ExoPlayer player : released) assertTrue(player.isReleased());
        assertTrue(main().getPlayWhenReady());
        assertEquals(2, new UserPrefs(app).audioSlot);
    }

    @Test public void layoutPresetsAndOpeningASlotInTheMainPlayer() {
        started(); tap("▦ Mosaico"); mosaic = ShadowDialog.getLatestDialog();
        // Layout button 2 sets two slots; ★ Guardar saves that layout as a preset after
        // confirmation, and after switching to 9, choosing Mosaico 1 restores two slots.
        button(mosaic, "2").performClick(); idle();
        assertEquals(2, players().size()); assertEquals(2, new UserPrefs(app).mosaicCount);
        button(mosaic, "★ Guardar").performClick(); idle(); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        button(mosaic, "9").performClick(); idle(); assertEquals(9, players().size());
        button(mosaic, "☰ Presets").performClick(); idle(); choose("Mosaico 1");
        assertEquals(2, players().size()); assertEquals(2, new UserPrefs(app).mosaicCount);
        // ⤢ on slot 1 closes the mosaic and plays that slot's channel, 24h, in the main player.
        slotButtons("⤢").get(1).performClick(); idle();
        assertFalse(mosaic.isShowing());
        assertNotNull(text("24h   ·"));
        assertEquals("https://directos.tdtchannels.com/24h/24h.m3u8", main().getCurrentMediaItem().localConfiguration.uri.toString());
    }
}
