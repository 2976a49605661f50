package tv.welsalix.fire;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One entry of the catalog. Text fields are never null, and a channel is playable when it has at
 * least one stream URL; web-only entries (special) have none and open in the embedded page.
 */
public final class Channel {
    public String id = "", name = "", category = "", country = "", language = "", logo = "", kind = "", externalUrl = "", epgId = "", source = "";
    public final ArrayList<String> urls = new ArrayList<>();
    public final ArrayList<String> tags = new ArrayList<>();

    /**
     * Lower-case ASCII with accents folded and every run of other characters turned into one
     * hyphen, none at either end: "Música y videoclips" gives "musica-y-videoclips".
     */
    public static String slug(String value) {
        if (value == null) return "";
        String plain = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "").toLowerCase(Locale.ROOT);
        return plain.replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
    }

    public static Channel special(String id, String name, String kind, String externalUrl) {
        Channel channel = new Channel(); channel.id = id; channel.name = name; channel.kind = kind; channel.externalUrl = externalUrl == null ? "" : externalUrl;
        channel.category = "Especiales"; channel.country = "España"; channel.language = "Español";
        return channel;
    }

    public static Channel fromJson(JSONObject object) {
        Channel channel = new Channel(); if (object == null) return channel;
        channel.id = object.optString("id", ""); channel.name = object.optString("name", ""); channel.category = object.optString("category", "");
        channel.country = object.optString("country", ""); channel.language = object.optString("language", ""); channel.logo = object.optString("logo", "");
        channel.kind = object.optString("kind", ""); channel.externalUrl = object.optString("externalUrl", ""); channel.epgId = object.optString("epgId", "");
        channel.source = object.optString("source", "");
        JSONArray urls = object.optJSONArray("urls"); if (urls != null) for (int i = 0; i < urls.length(); i++) { String url = urls.optString(i, ""); if (allowedSource(url) && !channel.urls.contains(url)) channel.urls.add(url); }
        JSONArray tags = object.optJSONArray("tags"); if (tags != null) for (int i = 0; i < tags.length(); i++) { String tag = tags.optString(i, ""); if (!tag.isEmpty()) channel.tags.add(tag); }
        return channel;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id); object.put("name", name); object.put("category", category); object.put("country", country); object.put("language", language);
            object.put("logo", logo); object.put("kind", kind); object.put("externalUrl", externalUrl); object.put("epgId", epgId); object.put("source", source);
            object.put("urls", new JSONArray(urls)); object.put("tags", new JSONArray(tags));
        } catch (Exception ignored) { }
        return object;
    }

    /** Catalan, Basque and Galician regional channels by name (or a Catalan region), else Spanish. */
    public static String guessLanguage(String name, String category) {
        String key = slug(name), region = slug(category);
        if (key.matches("(tv3|3cat|33|super3|sx3|esport3|3-24|ib3|a-punt|beteve|8tv)(-.*)?") || region.startsWith("catal")) return "Catalán";
        if (key.matches("etb-?[134](-.*)?")) return "Euskera";
        if (key.matches("tvg(-.*)?")) return "Gallego";
        return "Español";
    }

    /** A stream address the app may open: an https URL with no spaces or quotes. */
    public static boolean allowedSource(String value) { return value != null && value.matches("(?i)https://[^\\s\"'<>]+"); }

    public boolean playable() { return !urls.isEmpty(); }

    public String url() { return urls.isEmpty() ? "" : urls.get(0); }
}
