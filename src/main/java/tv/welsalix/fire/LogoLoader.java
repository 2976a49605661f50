package tv.welsalix.fire;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads channel logos off the UI thread over HTTPS, with a byte cap and a small in-memory cache
 * by address. Rows are rebuilt on every getView, so each ImageView is tagged with the logo it
 * waits for and a late bitmap only lands on a view that still waits for it.
 */
public final class LogoLoader {
    private static final int MAX_BYTES = 512_000;
    private final ExecutorService work = Executors.newFixedThreadPool(2);
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final LruCache<String, Bitmap> cache = new LruCache<>(96);
    private final HashMap<String, ArrayList<ImageView>> waiting = new HashMap<>();

    public void load(ImageView view, String url, String id) {
        view.setTag(id + " " + url);
        Bitmap cached = cache.get(url); if (cached != null) { view.setImageBitmap(cached); return; }
        // Rows are rebuilt while a logo is still downloading: later rows wait for the same download.
        ArrayList<ImageView> views = waiting.get(url); if (views != null) { views.add(view); return; }
        if (work.isShutdown()) return;
        views = new ArrayList<>(); views.add(view); waiting.put(url, views);
        work.execute(() -> {
            Bitmap bitmap = download(url);
            ui.post(() -> {
                ArrayList<ImageView> targets = waiting.remove(url); if (bitmap == null) return;
                cache.put(url, bitmap);
                for (ImageView target : targets) if (String.valueOf(target.getTag()).endsWith(" " + url)) target.setImageBitmap(bitmap);
            });
        });
    }

    private static Bitmap download(String value) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(value); if (!"https".equalsIgnoreCase(url.getProtocol())) return null;
            connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(8000); connection.setReadTimeout(12000);
            if (connection.getResponseCode() != 200 || connection.getContentLength() > MAX_BYTES) return null;
            try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = input.read(buffer)) != -1) { if (output.size() + read > MAX_BYTES) return null; output.write(buffer, 0, read); }
                byte[] bytes = output.toByteArray(); return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception ignored) { return null; }
        finally { if (connection != null) connection.disconnect(); }
    }

    public void stop() { work.shutdownNow(); }
}
