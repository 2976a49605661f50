/*
 * Keeps the user's channel preferences in public mutable fields and persists them as one JSON
 * string in private SharedPreferences. The constructor loads the stored string through read, which
 * clears and refills every collection from either a bare state object or a backup wrapper. toJson
 * writes the fields back out, save stores that text, and backup wraps it with a format tag.
 * Callers change fields directly and must call save for changes to persist, while touchBaseline
 * saves on its own. editFrom overlays stored per-channel edits onto a Channel.
 */
package tv.welsalix.fire;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores the user's favorites, reviewed items, and imported channels in app-private storage. */
public final class UserPrefs {
    public final Set<String> favorites = new LinkedHashSet<>();
    public final Set<String> skipped = new LinkedHashSet<>();
    public final Set<String> hidden = new LinkedHashSet<>();
    public final Set<String> reviewed = new LinkedHashSet<>();
    public final Set<String> newItems = new LinkedHashSet<>();
    public final Set<String> known = new LinkedHashSet<>();
    public final Set<String> externalEnabled = new LinkedHashSet<>();
    /**
     * When filled by read, order and mosaic hold ids without duplicates in first-seen order, and
     * mosaic holds at most 9 ids.
     */
    public final ArrayList<String> order = new ArrayList<>();
    public final ArrayList<String> mosaic = new ArrayList<>();
    public final ArrayList<Channel> imported = new ArrayList<>();
    /**
     * Per-channel patches keyed by channel id, applied to a Channel by editFrom.
     */
    public final LinkedHashMap<String, JSONObject> edits = new LinkedHashMap<>();
    /**
     * Mosaic presets keyed by name; read fills them from both the presets object and the
     * mosaicPresets array.
     */
    public final LinkedHashMap<String, JSONObject> presets = new LinkedHashMap<>();
    public String activeId = "la-1";
    public String authorPlaylistId = "PLQVV9sFuDprU";
    public int volume = 70;
    public int mosaicCount = 4;
    public int audioSlot = 0;
    public boolean zapFavorites = false;
    public boolean baselineSet = false, musicBaselineSet = false;
    /**
     * All state lives under the single key state in this preferences file.
     */
    private final SharedPreferences storage;

    /**
     * With no stored state, the defaults are one favorite and four mosaic ids, and scalar fields
     * keep their initializers.
     */
    public UserPrefs(Context context) {
        storage = context.getSharedPreferences("welsalix_native_prefs", Context.MODE_PRIVATE);
        String raw = storage.getString("state", "");
        if (raw == null || raw.isEmpty()) {
            favorites.add("canal-del-autor");
            mosaic.add("la-1"); mosaic.add("24h"); mosaic.add("etb-2"); mosaic.add("tv3");
            return;
        }
        // If parsing or read throws, only the default favorite is added, on top of whatever read
        // had already set; the mosaic defaults are not added here.
        try {
            read(new JSONObject(raw));
        } catch (Exception ignored) {
            favorites.add("canal-del-autor");
        }
    }

    /**
     * Adds up to limit array positions to output, skipping values that are empty or 180 characters
     * or longer. The limit counts positions, not kept values, so skipped entries still use up
     * slots. Duplicates collapse because output is a set.
     */
    private static void stringSet(JSONArray array, Set<String> output, int limit) {
        if (array == null) return;
        for (int i = 0; i < Math.min(array.length(), limit); i++) {
            String value = array.optString(i, "");
            if (!value.isEmpty() && value.length() < 180) output.add(value);
        }
    }

    /**
     * List form of stringSet with the same limit and filters; duplicates are dropped with
     * contains, so the first occurrence keeps its place.
     */
    private static void stringList(JSONArray array, ArrayList<String> output, int limit) {
        if (array == null) return;
        for (int i = 0; i < Math.min(array.length(), limit); i++) {
            String value = array.optString(i, "");
            if (!value.isEmpty() && value.length() < 180 && !output.contains(value)) output.add(value);
        }
    }

    /**
     * Replaces the whole in-memory state from value. A top-level state object, as written by
     * backup, is unwrapped; otherwise value itself is read, so both backups and the stored toJson
     * text load here.
     */
    public void read(JSONObject value) {
        JSONObject root = value.optJSONObject("state");
        JSONObject object = root == null ? value : root;
        // Collections are cleared first, so a key missing from value leaves its collection empty
        // instead of keeping old entries.
        favorites.clear(); skipped.clear(); hidden.clear(); reviewed.clear();
        newItems.clear(); known.clear(); externalEnabled.clear(); order.clear(); mosaic.clear();
        imported.clear(); edits.clear(); presets.clear();
        stringSet(object.optJSONArray("favorites"), favorites, 3000);
        stringSet(object.optJSONArray("skipped"), skipped, 3000);
        stringSet(object.optJSONArray("hidden"), hidden, 3000);
        stringSet(object.optJSONArray("reviewed"), reviewed, 3000);
        stringSet(object.optJSONArray("newItems"), newItems, 3000);
        stringSet(object.optJSONArray("known"), known, 5000);
        stringSet(object.optJSONArray("externalEnabled"), externalEnabled, 80);
        stringList(object.optJSONArray("order"), order, 5000);
        stringList(object.optJSONArray("mosaic"), mosaic, 9);
        // An absent or fully filtered mosaic gets the same four default ids as a fresh install.
        if (mosaic.isEmpty()) { mosaic.add("la-1"); mosaic.add("24h"); mosaic.add("etb-2"); mosaic.add("tv3"); }
        JSONArray importedArray = object.optJSONArray("imported");
        if (importedArray != null) {
            // Reads up to 300 channels, keeping only those for which playable() is true and whose
            // id is non-empty.
            for (int i = 0; i < Math.min(importedArray.length(), 300); i++) {
                Channel channel = Channel.fromJson(importedArray.optJSONObject(i));
                if (channel.playable() && !channel.id.isEmpty()) imported.add(channel);
            }
        }
        JSONObject editObject = object.optJSONObject("edits");
        if (editObject != null) {
            JSONArray names = editObject.names();
            // Keeps up to 1500 edits, skipping names whose value is not an object or whose id is
            // 180 characters or longer.
            if (names != null) for (int i = 0; i < Math.min(names.length(), 1500); i++) {
                String id = names.optString(i, "");
                JSONObject edit = editObject.optJSONObject(id);
                if (edit != null && id.length() < 180) edits.put(id, edit);
            }
        }
        JSONObject news = object.optJSONObject("newsState");
        if (news != null) {
            JSONArray newsItems = news.optJSONArray("items");
            // newsState items add onto the sets already filled from the top-level arrays. Every
            // item id goes into newItems, and ids whose status is anything but pending also go
            // into reviewed.
            if (newsItems != null) for (int i=0;i<Math.min(newsItems.length(),500);i++) {
                JSONObject item=newsItems.optJSONObject(i);
                if(item!=null){
                    newItems.add(item.optString("id",""));
                    if(!"pending".equals(item.optString("status"))) reviewed.add(item.optString("id",""));
                }
            }
            // knownIds has its own 5000-entry limit, so known can hold more than 5000 ids after
            // both merges.
            stringSet(news.optJSONArray("knownIds"), known, 5000);
        }
        JSONObject presetObject = object.optJSONObject("presets");
        if (presetObject != null) {
            JSONArray names = presetObject.names();
            if (names != null) for (int i=0;i<Math.min(names.length(),30);i++) {
                String name=names.optString(i); JSONObject preset=presetObject.optJSONObject(name);
                if(preset!=null) presets.put(name,preset);
            }
        }
        JSONArray legacyPresets = object.optJSONArray("mosaicPresets");
        if (legacyPresets != null) for (int i=0;i<Math.min(legacyPresets.length(),20);i++) {
            // Entries from mosaicPresets are stored under their name or a 1-based fallback, e.g.
            // the third unnamed one becomes Mosaico 3. Because they are read after presets, they
            // replace a preset with the same name.
            JSONObject preset=legacyPresets.optJSONObject(i); if(preset!=null) presets.put(preset.optString("name","Mosaico "+(i+1)),preset);
        }
        // Scalars fall back to their defaults when a key is missing, so a partial object still
        // yields a complete state.
        activeId = object.optString("activeId", "la-1");
        authorPlaylistId = object.optString("authorPlaylistId", "PLQVV9sFuDprU");
        if (authorPlaylistId.isEmpty()) authorPlaylistId = "PLQVV9sFuDprU";
        // Clamped to 0 through 100, e.g. 150 becomes 100 and -5 becomes 0.
        volume = Math.max(0, Math.min(100, object.optInt("volume", 70)));
        mosaicCount = object.optInt("mosaicCount", 4);
        // Any count other than 2, 4, 6 or 9 falls back to 4.
        if(mosaicCount!=2&&mosaicCount!=4&&mosaicCount!=6&&mosaicCount!=9)mosaicCount=4;
        // Clamped to 0 through 8.
        audioSlot = Math.max(0,Math.min(8,object.optInt("audioSlot",0)));
        zapFavorites = object.optBoolean("zapFavorites", false);
        // When baselineSet is missing, the newsState initialized flag is used, or false if there
        // is no newsState.
        baselineSet = object.optBoolean("baselineSet", news != null && news.optBoolean("initialized", false));
        musicBaselineSet = object.optBoolean("musicBaselineSet", false);
    }

    /**
     * Writes the fields under the keys read looks for, but never writes newsState or
     * mosaicPresets, so data read from those comes back under newItems, reviewed, known and
     * presets. The limits read applies are not enforced here, and any exception is swallowed, so
     * the returned object may be partial.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("favorites", new JSONArray(favorites));
            object.put("skipped", new JSONArray(skipped));
            object.put("hidden", new JSONArray(hidden));
            object.put("reviewed", new JSONArray(reviewed));
            object.put("newItems", new JSONArray(newItems));
            object.put("known", new JSONArray(known));
            object.put("externalEnabled", new JSONArray(externalEnabled));
            object.put("order", new JSONArray(order));
            object.put("mosaic", new JSONArray(mosaic));
            JSONArray importedArray = new JSONArray();
            for (Channel channel : imported) importedArray.put(channel.toJson());
            object.put("imported", importedArray);
            JSONObject metadata = new JSONObject();
            for (Map.Entry<String, JSONObject> entry : edits.entrySet()) metadata.put(entry.getKey(), entry.getValue());
            object.put("edits", metadata);
            JSONObject presetObject = new JSONObject();
            for (Map.Entry<String,JSONObject> entry:presets.entrySet()) presetObject.put(entry.getKey(),entry.getValue());
            object.put("presets",presetObject);
            object.put("activeId", activeId);
            object.put("volume", volume);
            object.put("mosaicCount", mosaicCount);
            object.put("audioSlot", audioSlot);
            object.put("zapFavorites", zapFavorites);
            object.put("baselineSet", baselineSet);
            object.put("musicBaselineSet", musicBaselineSet);
            object.put("authorPlaylistId", authorPlaylistId);
        } catch (Exception ignored) { }
        return object;
    }

    /**
     * Wraps toJson under state with a format name and version 1, which is the shape read unwraps.
     */
    public JSONObject backup() {
        JSONObject wrapper = new JSONObject();
        try {
            wrapper.put("format", "welsalix-tv-config");
            wrapper.put("version", 1);
            wrapper.put("state", toJson());
        } catch (Exception ignored) { }
        return wrapper;
    }

    /**
     * apply writes in the background and reports no failure to the caller.
     */
    public void save() { storage.edit().putString("state", toJson().toString()).apply(); }

    /**
     * Overlays the stored patch for channel.id onto the channel in place, and fields missing from
     * the patch keep their current value. A tags array replaces all existing tags with at most its
     * first 16 values. With no patch, nothing changes.
     */
    public void editFrom(Channel channel) {
        JSONObject patch = edits.get(channel.id);
        if (patch == null) return;
        channel.category = patch.optString("category", channel.category);
        channel.country = patch.optString("country", channel.country);
        channel.language = patch.optString("language", channel.language);
        JSONArray tags = patch.optJSONArray("tags");
        if (tags != null) {
            channel.tags.clear();
            for (int i = 0; i < Math.min(tags.length(), 16); i++) channel.tags.add(tags.optString(i));
        }
    }

    /**
     * Adds the id of every playable channel to known and saves; the only difference between
     * branches is that the first call also sets baselineSet.
     */
    public void touchBaseline(List<Channel> channels) {
        if (!baselineSet) {
            for (Channel channel : channels) if (channel.playable()) known.add(channel.id);
            baselineSet = true;
            save();
        } else {
            for (Channel channel : channels) if (channel.playable()) known.add(channel.id);
            save();
        }
    }
}
