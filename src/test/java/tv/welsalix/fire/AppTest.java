/*
 * Base for Robolectric tests that drive the real MainActivity. Before each test, the directory the
 * stub server serves (the stub.www system property) is emptied and refilled from stubs/www, so
 * files a test changed through serve or unserve cannot reach the next test. After each test, the
 * activity goes through pause, stop and destroy. The helpers find views by walking the view tree
 * of the activity or a dialog, then click buttons, press keys or pick dialog items. Each action
 * then runs the main looper, so its effects are visible to the next assertion.
 */
package tv.welsalix.fire;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Starts MainActivity as the launcher does, against the stub catalog server, and drives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final Path SERVED = Path.of(System.getProperty("stub.www")), ORIGINAL = Path.of("stubs/www");
    ActivityController<MainActivity> controller;
    MainActivity app;

    @Before public void servedFiles() throws Exception {
        // Reverse order puts every file before its directory, so each directory is empty when
        // deleted. The served root is deleted too.
        try (Stream<Path> files = Files.walk(SERVED)) { files.sorted((a, b) -> b.compareTo(a)).map(Path::toFile).forEach(File::delete); }
        // Files.walk lists a directory before its contents, so copying the root, or a
        // subdirectory, first creates it empty, and its files are then copied into it.
        try (Stream<Path> files = Files.walk(ORIGINAL)) { for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, SERVED.resolve(ORIGINAL.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING); }
    }

    @After public void close() { if (controller != null) controller.pause().stop().destroy(); }

    /** Saves a UserPrefs state (JSON) as if an earlier session had left it. */
    static void savedState(String json) {
        // commit writes synchronously, so the state is stored when the call returns.
        RuntimeEnvironment.getApplication().getSharedPreferences("welsalix_native_prefs", Context.MODE_PRIVATE).edit().putString("state", json).commit();
    }

    /**
     * Creates any missing parent directories, so a path in a new folder can be served.
     */
    static void serve(String path, byte[] body) throws Exception { Path file = SERVED.resolve(path); Files.createDirectories(file.getParent()); Files.write(file, body); }

    static void unserve(String path) throws Exception { Files.deleteIfExists(SERVED.resolve(path)); }

    /**
     * setup takes the activity through create, start, resume and visible, as a launch does.
     */
    MainActivity start() { controller = Robolectric.buildActivity(MainActivity.class).setup(); app = controller.get(); return app; }

    /** Starts the app and waits for the start-up refresh of the Spanish list to land. */
    MainActivity started() { start(); waitFor(() -> ids().contains("la-2")); return app; }

    /** Lets background work and the main looper's clock run until the condition holds (15 s at most). */
    static void waitFor(BooleanSupplier condition) {
        // Each of up to 750 rounds sleeps 20 ms of real time for background threads, then moves
        // the main looper's clock 100 ms so delayed posts fire. 750 rounds of 20 ms give the 15 s
        // limit. The condition is checked once more before failing.
        for (int i = 0; i < 750 && !condition.getAsBoolean(); i++) { try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); } shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); }
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached");
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> out = new ArrayList<>(); if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /**
     * A View is used as it is. A Dialog or the activity is turned into its window's decor view, so
     * one helper serves both.
     */
    static View root(Object windowOwner) { return windowOwner instanceof View ? (View) windowOwner : windowOwner instanceof Dialog ? ((Dialog) windowOwner).getWindow().getDecorView() : ((MainActivity) windowOwner).getWindow().getDecorView(); }

    static Button button(Object windowOwner, String text) {
        // Matches either the start of the visible text, so "★" finds "★ Guardar", or the exact
        // content description.
        for (Button button : views(root(windowOwner), Button.class)) if (button.getText().toString().startsWith(text) || text.equals(button.getContentDescription())) return button;
        throw new AssertionError("no button " + text);
    }

    /** Presses and releases a key of the remote or keyboard. */
    void key(int code) { app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code)); app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code)); idle(); }

    void tap(String text) { button(app, text).performClick(); idle(); }

    String text(String startsWith) {
        for (TextView view : views(root(app), TextView.class)) if (view.getText().toString().startsWith(startsWith)) return view.getText().toString();
        return null;
    }

    ListView list() { return views(root(app), ListView.class).get(0); }

    /**
     * Reads the adapter rather than the laid-out rows, so channels scrolled off screen are
     * included.
     */
    List<Channel> rows() { List<Channel> out = new ArrayList<>(); for (int i = 0; i < list().getAdapter().getCount(); i++) out.add((Channel) list().getAdapter().getItem(i)); return out; }

    List<String> ids() { List<String> out = new ArrayList<>(); for (Channel channel : rows()) out.add(channel.id); return out; }

    /** The row view of a channel, laid out as the list shows it. */
    View row(String id) { return list().getAdapter().getView(ids().indexOf(id), null, list()); }

    /**
     * The new activity starts over whatever shared preferences the previous one left.
     */
    void restart() { controller.pause().stop().destroy(); start(); }

    /** Selects an option of the category (0) or language (1) spinner, as a user does. */
    void filter(int spinner, String option) {
        android.widget.Spinner filter = views(root(app), android.widget.Spinner.class).get(spinner);
        // idle lets the spinner's selection listener run before the helper returns.
        for (int i = 0; i < filter.getCount(); i++) if (option.equals(filter.getItemAtPosition(i))) { filter.setSelection(i); idle(); return; }
        throw new AssertionError("no option " + option);
    }

    /**
     * Usable only when the most recently shown dialog is an AlertDialog.
     */
    static AlertDialog dialog() { return (AlertDialog) ShadowDialog.getLatestDialog(); }

    /** Picks the item of the latest list dialog that starts with the text. */
    static void choose(String item) {
        ListView items = dialog().getListView();
        // String.valueOf also covers adapters whose items are not strings. The click goes through
        // the list's item-click path, which runs the dialog's item listener.
        for (int i = 0; i < items.getAdapter().getCount(); i++) if (String.valueOf(items.getAdapter().getItem(i)).startsWith(item)) { shadowOf(items).performItemClick(i); idle(); return; }
        throw new AssertionError("no item " + item);
    }
}
