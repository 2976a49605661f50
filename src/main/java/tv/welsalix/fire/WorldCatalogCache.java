/*
 * Resolves a world playlist, chosen by kind and code, to a list of playable channels through three
 * tiers: a small in-memory map, JSON files in the app cache folder, and a network download. get is
 * the entry point: it returns a remembered list while its file is under a day old, otherwise it
 * downloads and parses the playlist, filters and caps it, then stores it in both tiers. If the
 * download fails, the stale list is still returned. The memory map and the files share one key
 * built by cacheKey, and invalidate clears both tiers.
 */
package tv.welsalix.fire;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public final class WorldCatalogCache {
    /**
     * Upper bound in bytes for a cache file, checked both when writing and when reading it back.
     */
    private static final int CACHE_BYTES = 3_000_000;
    private static final int MAX_ENTRIES = 1800;
    private static final int MEMORY_LISTS = 3;
    private static final int DISK_LISTS = 8;
    private static final long FRESH_MS = 24 * 60 * 60_000L;
    private final File folder;
    // Access-ordered map that keeps only the most recently used lists in memory.
    private final LinkedHashMap<String, List<Channel>> memory = new LinkedHashMap<>(8, .75f, true) {
        // Runs after each put; because the map is access-ordered, adding a fourth list evicts the
        // one least recently read or written.
        @Override protected boolean removeEldestEntry(Map.Entry<String, List<Channel>> eldest) {
            return size() > MEMORY_LISTS;
        }
    };

    public WorldCatalogCache(Context context) { folder = new File(context.getCacheDir(), "world-playlists"); }

    /**
     * Only the three Spanish kind names are accepted, and the code must be 2 to 18 lowercase ASCII
     * letters, so a key can never hold a path separator; ("idioma", "spa") gives "lang-spa".
     */
    public static String cacheKey(String kind, String code) {
        if ((!"categoría".equals(kind) && !"idioma".equals(kind) && !"país".equals(kind))
            || !code.matches("[a-z]{2,18}")) throw new IllegalArgumentException("Lista desconocida");
        return ("idioma".equals(kind) ? "lang-" : "país".equals(kind) ? "country-" : "cat-") + code;
    }

    public List<Channel> get(String kind, String code, String defaultCategory, String defaultLanguage) throws Exception {
        String key = cacheKey(kind, code); File cache = new File(folder, key + ".json");
        List<Channel> stored = memory.get(key);
        if (stored == null) {
            stored = read(cache);
            if (stored != null) memory.put(key, stored);
        }
        // The age always comes from the file, even when the list came from memory;
        // File.lastModified gives 0 for a missing file, so such a list counts as stale and is
        // downloaded again.
        if (stored != null && System.currentTimeMillis() - cache.lastModified() < FRESH_MS) return stored;
        try {
            List<Channel> fresh = CatalogRepository.parseM3u(CatalogRepository.networkText(CatalogRepository.worldUrl(kind, code), 8_000_000),
                defaultCategory, "país".equals(kind) ? WorldDiscovery.countryLabel(code, "Internacional") : "Internacional", defaultLanguage);
            ArrayList<Channel> safe = new ArrayList<>(Math.min(fresh.size(), MAX_ENTRIES));
            for (Channel channel : fresh) {
                if (!channel.playable() || CatalogRepository.excluded(channel.name)) continue;
                safe.add(channel);
                if (safe.size() >= MAX_ENTRIES) break;
            }
            // Thrown inside the try, so an empty playlist takes the same fallback path as a failed
            // download.
            if (safe.isEmpty()) throw new Exception("La lista está vacía");
            memory.put(key, safe); save(cache, safe); return safe;
        } catch (Exception network) {
            // Fall back to the stale copy when the download fails.
            if (stored != null && !stored.isEmpty()) return stored;
            throw network;
        }
    }

    /**
     * Keys are built directly from the arguments without cacheKey, so they only match stored
     * entries when given the bare code, as in "sports".
     */
    public void invalidate(String category, String language) {
        if (category != null) invalidateKey("cat-" + category);
        if (language != null) invalidateKey("lang-" + language);
    }

    private void invalidateKey(String key) { memory.remove(key); File cache = new File(folder, key + ".json"); if (cache.isFile()) cache.delete(); }

    private List<Channel> read(File cache) {
        // A file under 2 bytes cannot hold even an empty JSON array, and an oversized one is
        // refused before any read.
        if (!cache.isFile() || cache.length() < 2 || cache.length() > CACHE_BYTES) return null;
        try (FileInputStream input = new FileInputStream(cache); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int read;
            while ((read = input.read(buffer)) != -1) {
                // Rechecks the limit while streaming, in case the file grew after the length
                // check.
                if (output.size() + read > CACHE_BYTES) return null; output.write(buffer, 0, read);
            }
            JSONArray array = new JSONArray(output.toString("UTF-8")); ArrayList<Channel> result = new ArrayList<>();
            for (int i = 0; i < Math.min(array.length(), MAX_ENTRIES); i++) {
                Channel channel = Channel.fromJson(array.optJSONObject(i));
                if (channel.playable() && !CatalogRepository.excluded(channel.name)) result.add(channel);
            }
            // An empty result becomes null, so get treats the file as absent rather than as a
            // valid empty list.
            return result.isEmpty() ? null : result;
        } catch (Exception ignored) { return null; }
    }

    private void save(File cache, List<Channel> channels) {
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) return;
            JSONArray array = new JSONArray();
            for (Channel channel : channels) array.put(channel.toJson());
            byte[] bytes = array.toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > CACHE_BYTES) return;
            // Write to a temporary file first, then move it over the cache file.
            File temp = new File(folder, cache.getName() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temp)) { output.write(bytes); output.getFD().sync(); }
            // The first rename is tried directly; if it fails, an existing cache file is deleted
            // and the rename is tried once more, and pruning is skipped when both attempts fail.
            if (!temp.renameTo(cache) && (cache.exists() && !cache.delete() || !temp.renameTo(cache))) return;
            prune();
        } catch (Exception ignored) {}
    }

    private void prune() {
        // The filter matches only ".json" names, so a leftover ".tmp" file is neither counted nor
        // deleted here.
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json")); if (files == null || files.length <= DISK_LISTS) return;
        // Keep only the newest lists on disk.
        Arrays.sort(files, (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
        // After sorting newest first, every file from index 8 onward is deleted, which can include
        // the one just saved if its timestamp is older.
        for (int i = DISK_LISTS; i < files.length; i++) files[i].delete();
    }
}
