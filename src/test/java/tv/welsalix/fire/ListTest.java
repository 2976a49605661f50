/*
 * Drives the channel list through the app's own views and checks the results by channel ids and
 * row texts: search, the category and language filters, favourites, skip, manual order, metadata
 * edits, hiding and logo loading. Each test starts the app and acts through visible buttons or
 * text fields. It then reads the list back with ids() and rows(). Changes that must persist are
 * checked again after restart(), and results that appear after the action are awaited with waitFor
 * before asserting.
 */
package tv.welsalix.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;

/** The channel list: search, filters, favourites, skip, order, edits and logos. */
public class ListTest extends AppTest {
    /**
     * Clicks the button with the given label inside the row for the channel id, then calls idle()
     * so queued work runs before the caller asserts; used for the per-row ☆, ⏭, ↑, ↓ and ⋯
     * controls.
     */
    void rowButton(String id, String text) { button(row(id), text).performClick(); idle(); }

    @Test public void searchMatchesNameCategoryLanguageAndTags() {
        started();
        // The first EditText in the app view is the search box; waiting for la-1 to drop out
        // confirms the query was applied before the list is read.
        views(root(app), EditText.class).get(0).setText("catalan"); waitFor(() -> !ids().contains("la-1"));
        assertTrue(ids().containsAll(List.of("tv3", "3-24", "super3")));
        // The query "catalan" must match the accented language "Catalán", and every remaining row
        // must carry that language.
        for (Channel channel : rows()) assertEquals("Catalán", channel.language);
        // The partial word "informa" must bring in 24h and drop tv3, so the new query replaces the
        // old one and matches inside words.
        views(root(app), EditText.class).get(0).setText("informa"); waitFor(() -> ids().contains("24h"));
        assertFalse(ids().contains("tv3"));
    }

    @Test public void aKnownCategoryMergesTheWorldListAndAFavouriteWorldChannelIsPinned() {
        // filter(0, ...) sets the category filter; with a known category, world channels with
        // world- ids join the local ones and non-news channels such as la-1 drop out.
        started(); filter(0, "Noticias");
        waitFor(() -> ids().contains("world-france24english-fr"));
        assertTrue(ids().containsAll(List.of("24h", "euronews", "world-cgtn-cn")));
        assertFalse(ids().contains("la-1"));
        // The starred world channel must be kept so that after restart it is in the unfiltered
        // list, which is awaited through la-2, a local channel outside the news category.
        rowButton("world-cgtn-cn", "☆");
        restart(); waitFor(() -> ids().contains("la-2"));
        assertTrue(ids().contains("world-cgtn-cn"));
    }

    @Test public void aLanguageFilterAsksTheWorldListAndAPersonalCategoryStaysLocal() {
        // filter(1, ...) sets the language filter; English pulls in matching world channels, and
        // every row then has that language.
        started(); filter(1, "Inglés");
        waitFor(() -> ids().contains("world-bloombergtv-gb"));
        for (Channel channel : rows()) assertEquals("Inglés", channel.language);
        // A personal category combined with Catalán shows only local channels in list order, and
        // the count line ends with a note saying so.
        filter(1, "Catalán"); filter(0, "Autonómicos");
        assertTrue(countLine().endsWith("Categoría personal: solo canales locales"));
        assertEquals(List.of("tv3", "3-24", "33", "super3", "a-punt", "ib3"), ids());
    }

    /**
     * Finds the summary line by its " canales   ·" marker; returns an empty string when none is
     * shown, so endsWith and contains fail as assertions instead of throwing.
     */
    String countLine() { for (TextView view : views(root(app), TextView.class)) if (view.getText().toString().contains(" canales   ·")) return view.getText().toString(); return ""; }

    @Test public void favouritesView() {
        started(); rowButton("tv3", "☆");
        // The favourites view lists canal-del-autor first, next to the starred tv3; returning to 📺
        // TV shows the full list again.
        tap("★ Favoritos"); assertEquals(List.of("canal-del-autor", "tv3"), ids());
        tap("📺 TV"); assertTrue(ids().size() > 2);
    }

    @Test public void skipMarksTheRow() {
        // ⏭ stores the id in the skip set; the row subtitle gains SALTADO and the count line
        // reports one skipped channel.
        started(); rowButton("24h", "⏭");
        assertTrue(new UserPrefs(app).skipped.contains("24h"));
        assertTrue(shows(row("24h"), "Informativos · Español · SALTADO"));
        assertTrue(countLine().contains("1 saltados"));
    }

    /**
     * True when any TextView under root has exactly this text, so a subtitle ending in "· SALTADO"
     * is not matched by a shorter string.
     */
    static boolean shows(View root, String exact) { for (TextView view : views(root, TextView.class)) if (view.getText().toString().equals(exact)) return true; return false; }

    @Test public void moveDownThenResetTheOrder() {
        // Moving la-1 down swaps it with 24h while the first two ids stay in place; then tv3 at
        // index 5 moved up lands at index 4, ahead of etb-2.
        started(); rowButton("la-1", "↓");
        assertEquals(List.of("canal-del-autor", "external-la-septima", "24h", "la-1", "etb-2", "tv3"), ids().subList(0, 6));
        rowButton("tv3", "↑"); assertEquals("tv3", ids().get(4));
        // Restablecer mi orden asks for confirmation; the positive button brings back the default
        // order with la-1 before 24h.
        tap("☷ Organizar"); choose("Restablecer mi orden"); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertEquals(List.of("canal-del-autor", "external-la-septima", "la-1", "24h", "etb-2", "tv3"), ids().subList(0, 6));
    }

    @Test public void editedMetadataIsSearchableAndReappliedAfterARestart() {
        started(); rowButton("tv3", "⋯"); choose("✎ Categoría");
        List<EditText> fields = views(root(dialog()), EditText.class);
        // Field 0 is the category and field 3 the tags; "esports, , infantil " must be split on
        // commas, trimmed and stripped of the empty entry, giving [esports, infantil].
        fields.get(0).setText("Cataluña"); fields.get(3).setText("esports, , infantil ");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        // Searching the new tag must leave tv3 as the only row, so edited tags are searchable at
        // once.
        views(root(app), EditText.class).get(0).setText("esports"); waitFor(() -> ids().equals(List.of("tv3")));
        restart(); waitFor(() -> ids().contains("la-2"));
        // rows() and ids() share the same order, so the index of tv3 in ids() picks its Channel.
        Channel tv3 = rows().get(ids().indexOf("tv3"));
        assertEquals("Cataluña", tv3.category); assertEquals(List.of("esports", "infantil"), tv3.tags);
    }

    @Test public void hideAChannelAndFindItAmongTheHidden() {
        // Hiding from the ⋯ menu removes the row at once, and the hidden-channels view then lists
        // only that channel.
        started(); rowButton("etb-2", "⋯"); choose("⊘ Ocultar");
        assertFalse(ids().contains("etb-2"));
        tap("☷ Organizar"); choose("Mostrar canales ocultos");
        assertEquals(List.of("etb-2"), ids());
    }

    @Test public void aServedLogoShowsAndAFailedOneKeepsTheBadge() {
        started();
        // la-1's logo is served and must load into the row's first ImageView; la-2's load fails,
        // so its image stays empty and the text badge LA remains.
        View la1 = row("la-1"), la2 = row("la-2");
        ImageView logo = views(la1, ImageView.class).get(0);
        waitFor(() -> logo.getDrawable() != null);
        assertNull(views(la2, ImageView.class).get(0).getDrawable());
        assertTrue(shows(la2, "LA"));
    }
}
