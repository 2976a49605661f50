/*
 * Exercises the top bar's menus end to end. Each test opens a menu with tap, picks an entry with
 * choose and confirms dialogs through their buttons. It then checks the effect on the channel
 * list, on stored UserPrefs, on toasts or on started intents. Served files are changed with serve
 * or unserve before start or before ⟳ Actualizar, so the downloads see the new data.
 * Document-picker results are fed back through the Robolectric shadow, and a dialog's ListView and
 * message are read through the two helpers.
 */
package tv.welsalix.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The top bar's dialogs: Organizar, Novedades, Opcionales, Mundo, Ajustes and ⟳ Actualizar. */
public class MenuTest extends AppTest {
    /**
     * Returns the first ListView in a dialog's view tree, where these menus keep their items.
     */
    static ListView listIn(Object dialog) { return views(root(dialog), ListView.class).get(0); }

    /**
     * Reads the message of dialog() through its shadow; String.valueOf yields "null" instead of
     * throwing while no message is set, so waitFor can keep polling.
     */
    static String message() { return String.valueOf(shadowOf(dialog()).getMessage()); }

    @Test public void organizerItems() {
        // Starts with 24h skipped and etb-2 hidden so each Organizar entry has something to act
        // on; the steps run in sequence, and each depends on the state the previous one left.
        savedState("{\"skipped\":[\"24h\"],\"hidden\":[\"etb-2\"]}"); started();
        tap("☷ Organizar"); choose("Mostrar canales ocultos"); assertEquals(java.util.List.of("etb-2"), ids());
        tap("☷ Organizar"); choose("Mostrar canales visibles"); assertFalse(ids().contains("etb-2"));
        tap("☷ Organizar"); choose("Quitar todos los saltos"); assertTrue(new UserPrefs(app).skipped.isEmpty());
        tap("☷ Organizar"); choose("Mostrar todos los canales ocultos"); assertTrue(ids().contains("etb-2"));
        tap("☷ Organizar"); choose("Zapping: todos"); assertEquals("Zapping: solo favoritos", ShadowToast.getTextOfLatestToast());
        assertTrue(new UserPrefs(app).zapFavorites);
    }

    @Test public void aChannelNewSinceTheFirstDownloadIsCountedAndReviewed() throws Exception {
        started();
        // Appends a channel to the first ambit of the first country in the served list and serves
        // it again, so the refresh finds one channel that was absent from the first download.
        JSONObject list = new JSONObject(new String(Files.readAllBytes(SERVED.resolve("www.tdtchannels.com/lists/tv.json")), StandardCharsets.UTF_8));
        list.getJSONArray("countries").getJSONObject(0).getJSONArray("ambits").getJSONObject(0).getJSONArray("channels")
            .put(new JSONObject("{\"name\":\"Canal Nuevo\",\"options\":[{\"format\":\"m3u8\",\"url\":\"https://directos.tdtchannels.com/nuevo.m3u8\"}]}"));
        serve("www.tdtchannels.com/lists/tv.json", list.toString().getBytes(StandardCharsets.UTF_8));
        // The new id comes from the name, lowercased with the space turned into a dash: "Canal
        // Nuevo" becomes canal-nuevo.
        tap("⟳ Actualizar"); waitFor(() -> ids().contains("canal-nuevo"));
        // text() is given the start of a label and returns it whole, here padded on both sides; it
        // returns null once nothing new remains.
        assertEquals("  1 NUEVOS  ", text("  1 NUEVOS"));
        tap("⊕ Novedades"); assertEquals("● Canal Nuevo · Generalistas", listIn(dialog()).getAdapter().getItem(0));
        // Opening the entry offers actions; skipping it from zapping counts as reviewing it, so
        // the NUEVOS badge disappears.
        listIn(dialog()).performItemClick(null, 0, 0); idle(); choose("Saltar del zapping");
        assertTrue(new UserPrefs(app).skipped.contains("canal-nuevo"));
        assertEquals(null, text("  1 NUEVOS"));
    }

    @Test public void anOptionalPlatformIsAddedOpenedAndRemoved() {
        started(); tap("＋ Opcionales");
        // Item 13 of the Opcionales list is the platform used throughout: the dialog's neutral
        // button adds it to or removes it from the list, and the positive button opens its page in
        // another activity.
        listIn(dialog()).performItemClick(null, 13, 0); idle();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle();
        assertTrue(ids().contains("external-telemadrid"));
        // Tapping the added row loads the platform's live page in the embedded WebView.
        row("external-telemadrid").performClick(); idle();
        assertEquals("https://www.telemadrid.es/emision-en-directo/", shadowOf(views(root(app), android.webkit.WebView.class).get(0)).getLastLoadedUrl());
        tap("＋ Opcionales"); listIn(dialog()).performItemClick(null, 13, 0); idle();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertEquals("https://www.telemadrid.es/emision-en-directo/", shadowOf(app).getNextStartedActivity().getDataString());
        tap("＋ Opcionales"); listIn(dialog()).performItemClick(null, 13, 0); idle();
        dialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idle();
        assertFalse(ids().contains("external-telemadrid"));
    }

    @Test public void worldSearchAddAndPreview() {
        started(); tap("🌐 Mundo"); AlertDialog world = dialog();
        // The status view is matched in either form, because it may still read Descargando when
        // the dialog opens.
        TextView status = views(root(world), TextView.class).stream().filter(v -> v.getText().toString().contains("directos encontrados") || v.getText().toString().startsWith("Descargando")).findFirst().get();
        // With no query, all 12 live entries in the served world list match.
        waitFor(() -> status.getText().toString().equals("12 directos encontrados · 12 coincidencias"));
        views(root(world), EditText.class).get(0).setText("jazz");
        waitFor(() -> status.getText().toString().endsWith("· 1 coincidencias"));
        ListView list = listIn(world);
        // Result rows are built from the adapter; the ＋ button imports the entry, which joins the
        // list as world-jazztv-fr and is stored first among the imported channels.
        button(list.getAdapter().getView(0, null, list), "＋").performClick(); idle();
        assertTrue(ids().contains("world-jazztv-fr"));
        assertEquals("world-jazztv-fr", new UserPrefs(app).imported.get(0).id);
        // Clearing the query and choosing spinner position 9 narrows the results to 5; ▶ on the
        // second result previews it in the main player, whose title bar then shows that channel.
        views(root(world), EditText.class).get(0).setText(""); views(root(world), Spinner.class).get(0).setSelection(9); idle();
        waitFor(() -> status.getText().toString().equals("5 directos encontrados · 5 coincidencias"));
        button(list.getAdapter().getView(1, null, list), "▶").performClick(); idle();
        assertTrue(text("TV5 Monde   ·") != null);
    }

    @Test public void settingsExportThenImportThroughAFile() throws Exception {
        // The temporary file receives the export and is read back by the import.
        started(); File file = File.createTempFile("ajustes", ".json"); file.deleteOnExit();
        tap("ⓘ Ajustes"); choose("Exportar ajustes");
        // Export launches a create-document intent; answering it with the file's uri makes the app
        // write the settings JSON, whose format field identifies it.
        Intent create = shadowOf(app).getNextStartedActivity(); assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        shadowOf(app).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))); idle();
        assertEquals("welsalix-tv-config", new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getString("format"));
        // Starring tv3 after the export adds a change that the import must undo.
        button(row("tv3"), "☆").performClick(); idle(); assertTrue(new UserPrefs(app).favorites.contains("tv3"));
        tap("ⓘ Ajustes"); choose("Importar ajustes");
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file))); idle();
        // Import asks for confirmation before replacing the settings; after it, tv3 is no longer a
        // favourite and a toast reports success.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertFalse(new UserPrefs(app).favorites.contains("tv3"));
        assertEquals("Configuración importada", ShadowToast.getTextOfLatestToast());
    }

    @Test public void theAuthorPlaylistMustBeAPlaylistUrl() {
        started();
        tap("ⓘ Ajustes"); choose("Cambiar la playlist");
        // A watch URL is refused with a toast; a playlist URL is accepted, and its list parameter
        // becomes authorPlaylistId.
        views(root(dialog()), EditText.class).get(0).setText("https://www.youtube.com/watch?v=abc");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertEquals("URL de playlist no válida", ShadowToast.getTextOfLatestToast());
        tap("ⓘ Ajustes"); choose("Cambiar la playlist");
        views(root(dialog()), EditText.class).get(0).setText("https://www.youtube.com/playlist?list=PLotraLista_1");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertEquals("PLotraLista_1", new UserPrefs(app).authorPlaylistId);
    }

    @Test public void theGuideShowsWhatIsOnNowAndNext() throws Exception {
        // Guide times use the XMLTV stamp yyyyMMddHHmmss plus a zone offset, formatted in UTC so
        // they can be built relative to now.
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT); stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis(), hour = 3_600_000L;
        // Three programmes: one now on another channel, one now on La 1 and the next one on La 1;
        // the guide must show only the La 1 pair, as AHORA and DESPUÉS.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>"
            + "<programme start=\"" + stamp.format(new Date(now - hour)) + "\" stop=\"" + stamp.format(new Date(now + hour)) + "\" channel=\"24h.TV\"><title>Otro canal</title></programme>"
            + "<programme start=\"" + stamp.format(new Date(now - hour)) + "\" stop=\"" + stamp.format(new Date(now + hour)) + "\" channel=\"La 1.TV\"><title>Telediario</title></programme>"
            + "<programme start=\"" + stamp.format(new Date(now + hour)) + "\" stop=\"" + stamp.format(new Date(now + 2 * hour)) + "\" channel=\"La 1.TV\"><title>El tiempo</title></programme></tv>";
        // The guide is served gzip-compressed; closing the stream in try-with-resources writes the
        // gzip trailer before the bytes are taken.
        ByteArrayOutputStream gz = new ByteArrayOutputStream(); try (GZIPOutputStream out = new GZIPOutputStream(gz)) { out.write(xml.getBytes(StandardCharsets.UTF_8)); }
        serve("www.tdtchannels.com/epg/TV.xml.gz", gz.toByteArray());
        started(); tap("ⓘ Ajustes"); choose("Guía de programación");
        // The guide loads after the dialog opens, so the test waits until the message begins with
        // AHORA.
        waitFor(() -> message().startsWith("AHORA"));
        assertTrue(message().contains("Telediario")); assertTrue(message().contains("DESPUÉS\n")); assertTrue(message().endsWith("El tiempo"));
        assertFalse(message().contains("Otro canal"));
    }

    @Test public void theRefreshAddsTheMusicListAndFallsBackToMarkdown() throws Exception {
        // Without the JSON list, channels come from the Markdown list, as the source of la-2
        // shows; a refresh then also brings in world-jazztv-fr.
        unserve("www.tdtchannels.com/lists/tv.json"); started();
        assertEquals("TDTChannels MD", rows().get(ids().indexOf("la-2")).source);
        tap("⟳ Actualizar"); waitFor(() -> ids().contains("world-jazztv-fr"));
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" canales en la lista"));
    }

    @Test public void anUncaughtErrorIsShownInSettings() {
        // A no-op default handler is set before the app starts; the handler in place after start
        // is then called with a test exception, and Último cierre must show its class followed by
        // the first stack frame, this test method.
        Thread.UncaughtExceptionHandler platform = (thread, error) -> {};
        Thread.setDefaultUncaughtExceptionHandler(platform);
        started();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("fallo"));
        tap("ⓘ Ajustes"); choose("Último cierre");
        // Cleared before the assertions run, so a failing assertion does not leave the handler set
        // for later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertTrue(message().startsWith("java.lang.IllegalStateException\ntv.welsalix.fire.MenuTest.anUncaughtErrorIsShownInSettings"));
    }
}
