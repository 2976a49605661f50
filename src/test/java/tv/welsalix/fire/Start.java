/*
 * Runs MainActivity under Robolectric at 960×540 landscape mdpi and waits until the screen shows
 * text and the list holds more than ten channels. It then prints the visible non-button labels and
 * the first eight channels, and saves a PNG of the whole window. main runs the single test method
 * through JUnitCore, so the class can be launched as a program and its exit code tells a script
 * whether it passed.
 */
package tv.welsalix.fire;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Launches MainActivity under Robolectric (the app's host here), prints the screen and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class Start {
    public static void main(String[] args) {
        // Request.method selects only run, and the class's runner, graphics mode and config
        // annotations still apply to it.
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exits with 0 when the test passed and 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.waitFor(() -> !AppTest.views(app.getWindow().getDecorView(), android.widget.TextView.class).get(0).getText().toString().isEmpty()
            && ((ListView) AppTest.views(app.getWindow().getDecorView(), ListView.class).get(0)).getCount() > 10);
        View root = app.getWindow().getDecorView();
        for (android.widget.TextView view : AppTest.views(root, android.widget.TextView.class))
            if (!(view instanceof android.widget.Button) && view.getText().length() > 0 && view.isShown()) System.out.println("| " + view.getText());
        ListView list = AppTest.views(root, ListView.class).get(0);
        // Math.min caps the output at eight rows without reading past a shorter list.
        for (int i = 0; i < Math.min(8, list.getCount()); i++) { Channel channel = (Channel) list.getItemAtPosition(i); System.out.println("  " + channel.name + " · " + channel.category + " · " + channel.language); }
        // Drawing the decor view into a bitmap of its own size captures the whole window, and
        // NATIVE graphics mode is what makes the pixels real.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888); root.draw(new Canvas(shot));
        // PNG is lossless, so the quality of 100 has no effect; the relative path needs a target
        // directory under the working directory.
        try (FileOutputStream out = new FileOutputStream("target/welsalix-start.png")) { shot.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: target/welsalix-start.png");
    }
}
