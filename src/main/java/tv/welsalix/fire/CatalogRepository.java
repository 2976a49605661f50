/*
 * Builds the channel catalog from a bundled seed asset, downloaded station lists in JSON, Markdown
 * and M3U form, and snapshots kept in shared preferences. Every download goes through networkText,
 * which enforces HTTPS and a byte cap, and every parser turns text into Channel objects keyed by
 * id in a LinkedHashMap, so the first occurrence of an id wins and source order is kept. The
 * excluded name filter runs at parse time and again when snapshots are reloaded, so a name added
 * to it also drops out of older caches. combine merges the lists: later sources override earlier
 * ones, except world entries, which only fill gaps.
 */
package tv.welsalix.fire;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CatalogRepository {
    public static final String TDT_JSON = "https://www.tdtchannels.com/lists/tv.json";
    public static final String AUTHOR_URL = "https://www.youtube.com/playlist?list=PLexampleAuthorList";
    private static final String FALLBACK = "https://raw.githubusercontent.com/LaQuay/TDTChannels/master/TELEVISION.md";
    private static final String MUSIC_PLAYLIST = "https://iptv-org.github.io/iptv/categories/music.m3u";
    private static final Pattern ATTRIBUTE = Pattern.compile("(?i)(?:^|\\s)([a-z-]+)=\"([^\"]*)\"");
    private final Context context;

    public CatalogRepository(Context c) { context = c.getApplicationContext(); }

    /**
     * The name is normalised through Channel.slug, hyphens become spaces again, and the result is
     * matched against exact names and then three substrings. A null name counts as excluded, so
     * callers can drop such entries without a separate null check.
     */
    public static boolean excluded(String name) {
        if (name == null) return true;
        String s = Channel.slug(name).replace('-', ' ').trim();
        switch (s) {
            case "mitele":
            case "mediaset infinity":
            case "fdf":
            case "energy":
            case "divinity":
            case "telecinco":
            case "cuatro":
            case "boing":
            case "lasexta":
            case "la sexta":
            case "neox":
            case "nova":
            case "mega":
            case "be mad":
            case "bemad":
            case "antena 3":
            case "atresplayer":
            case "a3series":
            case "atreseries":
                return true;
            default:
                return s.contains("mediaset infinity") || s.contains("atresplayer") || s.contains("mitele");
        }
    }

    /** Downloads a text resource over HTTPS only, refusing bodies larger than maxBytes. */
    public static String networkText(String value, int maxBytes) throws Exception {
        // The string is parsed before the scheme is checked, so a malformed value fails with the
        // URL parser's exception rather than the HTTPS message.
        URL url = new URL(value);
        if (!"https".equalsIgnoreCase(url.getProtocol())) throw new IllegalArgumentException("Solo HTTPS para el catálogo");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(11000);
        c.setReadTimeout(18000);
        c.setRequestProperty("User-Agent", "WelsalixTV-Nativo/1.0 (+Android FireTV)");
        c.setInstanceFollowRedirects(true);
        try {
            // Any status outside 200–299 becomes an exception carrying the code; redirects have
            // already been followed by this point.
            if (c.getResponseCode() < 200 || c.getResponseCode() > 299) throw new Exception("HTTP " + c.getResponseCode());
            // The declared length rejects oversized bodies before reading; when the header is
            // absent the length is -1, the check passes, and the running count below is the real
            // limit.
            if (c.getContentLength() > maxBytes) throw new Exception("Catálogo demasiado grande");
            try (InputStream i = c.getInputStream(); ByteArrayOutputStream o = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[16384]; int read, total = 0;
                // The total is checked before the chunk is written: with maxBytes 12000000 and
                // 16384-byte reads, the read that takes the total past 12000000 throws and is
                // never buffered.
                while ((read = i.read(buffer)) != -1) { total += read; if (total > maxBytes) throw new Exception("Límite de catálogo excedido"); o.write(buffer, 0, read); }
                // The body is always decoded as UTF-8, whatever charset the server declares.
                return o.toString("UTF-8");
            }
        } finally { c.disconnect(); }
    }

    /**
     * Returns two hand-built entries followed by the playable, non-excluded entries of the bundled
     * asset. Any read or parse failure is swallowed, so the list always holds at least the two
     * special entries, plus whatever was parsed before the failure.
     */
    public List<Channel> seed() {
        ArrayList<Channel> out = new ArrayList<>();
        Channel author = Channel.special("canal-del-autor", "Canal del autor", "youtube", AUTHOR_URL);
        out.add(author);
        // This id is the one combine removes once a playable channel whose name slugs to
        // la-septima is present.
        Channel septima = Channel.special("external-la-septima", "La Séptima", "youtube-live", "https://www.youtube.com/channel/UCOCGPFW1UqPP9zdol7vEK1A/live");
        septima.category = "Generalistas";
        septima.language = "Español";
        septima.source = "Directo oficial de YouTube";
        out.add(septima);
        try (InputStream in = context.getAssets().open("channels_seed.json")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; int read;
            while ((read = in.read(buffer)) != -1) b.write(buffer, 0, read);
            JSONArray a = new JSONArray(b.toString("UTF-8"));
            for (int i = 0; i < a.length(); i++) {
                Channel c = Channel.fromJson(a.optJSONObject(i));
                // Language is recomputed from name and category instead of being taken from the
                // asset.
                if (c.playable() && !excluded(c.name)) { c.language = Channel.guessLanguage(c.name, c.category); out.add(c); }
            }
        } catch (Exception ignored) {}
        return out;
    }

    public List<Channel> loadCached() {
        String raw = context.getSharedPreferences("welsalix_catalog", Context.MODE_PRIVATE).getString("snapshot", "");
        ArrayList<Channel> out = new ArrayList<>();
        // Anything shorter than 30 characters is treated as no snapshot; an empty JSON array is
        // only 2 characters.
        if (raw == null || raw.length() < 30) return out;
        // At most 2500 entries are read, and each is filtered again, because the exclusion rules
        // may have changed since the snapshot was written.
        try { JSONArray a = new JSONArray(raw); for (int i = 0; i < Math.min(a.length(), 2500); i++) { Channel c = Channel.fromJson(a.optJSONObject(i)); if (c.playable() && !excluded(c.name)) out.add(c); }
        } catch (Exception ignored) { out.clear(); }
        return out;
    }

    /**
     * Only playable channels are stored. apply() updates the in-memory preferences at once and
     * writes to disk in the background.
     */
    public void cache(List<Channel> channels) {
        JSONArray a = new JSONArray();
        for (Channel c : channels) if (c.playable()) a.put(c.toJson());
        context.getSharedPreferences("welsalix_catalog", Context.MODE_PRIVATE).edit().putString("snapshot", a.toString()).apply();
    }

    public List<Channel> fetchOfficial() throws Exception {
        // The primary list counts only with at least 30 channels; a smaller list is thrown as a
        // failure so the fallback is tried.
        try { List<Channel> official = parseOfficial(networkText(TDT_JSON, 12000000)); if (official.size() >= 30) return official; throw new Exception("El listado oficial contiene pocos directos: " + official.size()); }
        catch (Exception primary) {
            // The fallback gets a 5000000-byte cap and the same 30-channel threshold. If it fails
            // or is too small, the thrown message carries the primary error, e.g. the wrapped
            // "pocos directos: 12" text.
            try { List<Channel> fallback = parseMarkdown(networkText(FALLBACK, 5000000)); if (fallback.size() >= 30) return fallback; } catch (Exception ignored) {}
            throw new Exception("No se pudo actualizar TDTChannels: " + primary.getMessage());
        }
    }

    public List<Channel> fetchMusic() throws Exception {
        // The playlist is parsed with music defaults, but category and source are overwritten
        // below for every accepted channel anyway.
        List<Channel> raw = parseM3u(networkText(MUSIC_PLAYLIST, 9000000), "Música y videoclips", "Internacional", "Sin identificar");
        LinkedHashMap<String, Channel> accepted = new LinkedHashMap<>();
        for (Channel c : raw) {
            // Unplayable and excluded entries are skipped before they count toward the 900 limit.
            if (!c.playable() || excluded(c.name)) continue;
            c.category = "Música y videoclips"; c.source = "IPTV-org · música";
            String key = Channel.slug(c.name);
            // Genre tags come from substrings of the slugged name, so a key containing both jazz
            // and hits gets Jazz and Éxitos.
            if (key.contains("jazz")) c.tags.add("Jazz"); if (key.contains("blues")) c.tags.add("Blues");
            if (key.contains("rock")) c.tags.add("Rock"); if (key.contains("classical")) c.tags.add("Clásica"); if (key.contains("classic")) c.tags.add("Clásica");
            if (key.contains("opera")) c.tags.add("Ópera"); if (key.contains("concert")) c.tags.add("Conciertos");
            if (key.contains("80s")) c.tags.add("Años 80"); if (key.contains("90s")) c.tags.add("Años 90"); if (key.contains("retro")) c.tags.add("Retro");
            if (key.contains("pop")) c.tags.add("Pop"); if (key.contains("dance")) c.tags.add("Dance"); if (key.contains("electro")) c.tags.add("Electrónica");
            if (key.contains("house")) c.tags.add("House"); if (key.contains("techno")) c.tags.add("Techno"); if (key.contains("hip-hop")) c.tags.add("Hip-hop");
            if (key.contains("rap")) c.tags.add("Rap"); if (key.contains("metal")) c.tags.add("Metal"); if (key.contains("country")) c.tags.add("Country");
            if (key.contains("latin")) c.tags.add("Latina"); if (key.contains("hits")) c.tags.add("Éxitos");
            // Entries are keyed by id; the loop stops as soon as 900 channels are accepted.
            accepted.put(c.id, c); if (accepted.size() >= 900) break;
        }
        // Fewer than 10 survivors is treated as a failure rather than returning a nearly empty
        // list.
        if (accepted.size() < 10) throw new Exception("Pocos canales musicales compatibles: " + accepted.size());
        return new ArrayList<>(accepted.values());
    }

    /**
     * Works like loadCached, but reads a separate preference key and caps the read at 1000
     * entries.
     */
    public List<Channel> loadCachedMusic() {
        String raw = context.getSharedPreferences("welsalix_catalog", Context.MODE_PRIVATE).getString("musicSnapshot", "");
        ArrayList<Channel> out = new ArrayList<>();
        if (raw.length() < 30) return out;
        try { JSONArray a = new JSONArray(raw); for (int i = 0; i < Math.min(a.length(), 1000); i++) { Channel c = Channel.fromJson(a.optJSONObject(i)); if (c.playable() && !excluded(c.name)) out.add(c); }
        } catch (Exception ignored) { out.clear(); } return out;
    }

    /**
     * Mirrors cache under the music key, so the two snapshots never overwrite each other.
     */
    public void cacheMusic(List<Channel> channels) {
        JSONArray a = new JSONArray();
        for (Channel c : channels) if (c.playable()) a.put(c.toJson());
        context.getSharedPreferences("welsalix_catalog", Context.MODE_PRIVATE).edit().putString("musicSnapshot", a.toString()).apply();
    }

    /**
     * Walks countries, then ambits, then channels, keeping only the country named Spain or España;
     * each ambit's name becomes the category. A missing countries array gives an empty list, which
     * fetchOfficial then rejects as fewer than 30.
     */
    public static List<Channel> parseOfficial(String raw) throws Exception {
        JSONObject root = new JSONObject(raw); LinkedHashMap<String, Channel> out = new LinkedHashMap<>();
        JSONArray countries = root.optJSONArray("countries"); if (countries == null) return new ArrayList<>();
        for (int ci = 0; ci < countries.length(); ci++) {
            JSONObject country = countries.optJSONObject(ci); if (country == null) continue;
            String countryName = country.optString("name", "");
            if (!"Spain".equalsIgnoreCase(countryName) && !"España".equalsIgnoreCase(countryName)) continue;
            JSONArray ambits = country.optJSONArray("ambits"); if (ambits == null) continue;
            for (int ai = 0; ai < ambits.length(); ai++) {
                JSONObject ambit = ambits.optJSONObject(ai); if (ambit == null) continue;
                String category = ambit.optString("name", "Otros"); JSONArray channels = ambit.optJSONArray("channels"); if (channels == null) continue;
                for (int i = 0; i < channels.length(); i++) {
                    JSONObject item = channels.optJSONObject(i); if (item == null) continue;
                    String name = item.optString("name", "").trim(); if (name.isEmpty() || excluded(name)) continue;
                    Channel c = new Channel(); c.id = Channel.slug(name); c.name = name; c.category = category; c.country = "España";
                    c.language = Channel.guessLanguage(name, category); c.logo = item.optString("logo", ""); c.epgId = item.optString("epg_id", ""); c.source = "TDTChannels";
                    // A channel without an options array is skipped entirely, even though its
                    // metadata is already filled in.
                    JSONArray options = item.optJSONArray("options"); if (options == null) continue;
                    for (int oi = 0; oi < options.length(); oi++) {
                        JSONObject option = options.optJSONObject(oi); if (option == null) continue; String format = option.optString("format", "").toLowerCase(Locale.ROOT);
                        // Only the four HLS and DASH format spellings are accepted; the check runs
                        // on the lower-cased value, so case in the feed does not matter.
                        if (!format.equals("m3u8") && !format.equals("hls") && !format.equals("mpd") && !format.equals("dash")) continue; String url = option.optString("url", "");
                        // At most five distinct URLs are kept, each of which must pass
                        // Channel.allowedSource.
                        if (Channel.allowedSource(url) && !c.urls.contains(url) && c.urls.size() < 5) c.urls.add(url);
                    }
                    // When the same slug appears under several ambits, the first channel and its
                    // category are kept.
                    if (c.playable() && !out.containsKey(c.id)) out.put(c.id, c);
                }
            }
        }
        return new ArrayList<>(out.values());
    }

    public static List<Channel> parseMarkdown(String md) {
        // The link pattern accepts only Markdown links whose label starts with m3u8,
        // case-insensitively, and captures the http or https target.
        LinkedHashMap<String, Channel> out = new LinkedHashMap<>(); Pattern link = Pattern.compile("\\[m3u8[^]]*\\]\\((https?://[^)]+)\\)", Pattern.CASE_INSENSITIVE);
        String category = "Generalistas", subcategory = ""; for (String line : md.split("\\r?\\n")) {
            // A level-2 heading sets the category and clears the subcategory; a level-3 heading
            // sets a subcategory, which then takes precedence.
            if (line.startsWith("## ")) { category = line.substring(3).trim(); subcategory = ""; continue; }
            if (line.startsWith("### ")) { subcategory = line.substring(4).trim(); continue; }
            // A row such as "| A | [m3u8](url) | b | c |" loses its two outer characters on each
            // side and splits into four cells; shorter rows are ignored.
            if (!line.startsWith("| ") || !line.endsWith(" |")) continue; String[] cells = line.substring(2, line.length()-2).split(" \\| "); if (cells.length < 4) continue;
            // The header row, whose first cell is Canal, is skipped.
            String name = cells[0].trim(); if (name.equalsIgnoreCase("Canal") || excluded(name)) continue; Channel c = new Channel(); c.name = name; c.id = Channel.slug(name); c.category = subcategory.isEmpty()?category:subcategory;
            c.country = "España"; c.language = Channel.guessLanguage(name, c.category); c.source = "TDTChannels MD"; Matcher m = link.matcher(cells[1]);
            // Links are read only from the second cell, stopping once five URLs are collected.
            while (m.find() && c.urls.size() < 5) { String url = m.group(1); if (Channel.allowedSource(url) && !c.urls.contains(url)) c.urls.add(url); }
            if (c.playable() && !out.containsKey(c.id)) out.put(c.id, c);
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Seed entries go in unconditionally. Official and music entries replace any seed entry with
     * the same id but keep its earlier position in the map's order. World entries are added only
     * for ids not yet present.
     */
    public static List<Channel> combine(List<Channel> seed, List<Channel> tdt, List<Channel> music, List<Channel> world) {
        LinkedHashMap<String, Channel> out = new LinkedHashMap<>(); for (Channel c : seed) out.put(c.id, c);
        for (Channel c : tdt) if (c.playable()) out.put(c.id, c);
        for (Channel c : music) if (c.playable()) out.put(c.id, c);
        for (Channel c : world) if (c.playable() && !out.containsKey(c.id)) out.put(c.id, c);
        // A playable La Séptima entry replaces the YouTube placeholder from the seed
        for (Channel c : out.values()) if (c.playable() && "la-septima".equals(Channel.slug(c.name))) {
            // An existing external link on the matching channel is kept; the fixed link is set
            // only when none is present.
            if (c.externalUrl == null || c.externalUrl.isEmpty())
                c.externalUrl = "https://www.youtube.com/channel/UCOCGPFW1UqPP9zdol7vEK1A/live";
            out.remove("external-la-septima");
            break;
        }
        return new ArrayList<>(out.values());
    }

    /**
     * Works line by line: an EXTINF line becomes the pending entry, an option line marks it as
     * needing extra headers, and the next other line is the URL candidate. Entries that carry
     * options, or whose next line is not an allowed source, are discarded.
     */
    public static List<Channel> parseM3u(String text, String defaultCategory, String defaultCountry, String defaultLanguage) {
        LinkedHashMap<String, Channel> out = new LinkedHashMap<>(); String pending = null; boolean options = false;
        for (String raw : text.split("\\r?\\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF:")) { pending = line; options = false; continue; }
            if (line.startsWith("#EXTVLCOPT:") || line.startsWith("#EXTHTTP:")) { options = true; continue; }
            if (pending == null || options || !Channel.allowedSource(line)) { pending = null; continue; }
            int comma = pending.indexOf(',');
            if (comma < 0) { pending = null; continue; }
            // The title is the text after the first comma, with resolution suffixes removed: "Foo
            // HD (720p)" becomes "Foo HD".
            String title = pending.substring(comma + 1).replaceAll("\\s*\\(\\d+[pi]\\)", "").trim();
            if (title.isEmpty() || excluded(title) || title.matches("(?i).*\\b(DAZN|Netflix|Disney\\+|HBO|Sky Sports|BeIN Sports|Movistar\\+)(\\b|(?<=\\+)).*")) { pending = null; continue; }
            // Streams served from bare IPv4 hosts are skipped
            try { if (new URL(line).getHost().matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) { pending = null; continue; } } catch (Exception ignored) { pending = null; continue; }
            // The id comes from tvg-id, or from the title when tvg-id is missing, prefixed with
            // world-; if the slug is empty the id is just the prefix and the entry is dropped.
            String key = attr(pending, "tvg-id"); if (key.isEmpty()) key = title; String id = "world-" + Channel.slug(key); if (id.equals("world-")) { pending = null; continue; }
            // Repeated ids merge into one channel: metadata comes from the first occurrence, and
            // later lines only add URLs, up to three distinct ones.
            Channel c = out.get(id);
            if (c == null) {
                c = new Channel(); c.id = id; c.name = title; c.category = attr(pending, "group-title"); if (c.category.isEmpty()) c.category = defaultCategory;
                c.country = WorldDiscovery.countryLabel(attr(pending, "tvg-country"), defaultCountry); c.language = defaultLanguage;
                String language = attr(pending, "tvg-language"); if (language.isEmpty()) language = attr(pending, "language"); c.language = WorldDiscovery.languageFromMetadata(language, defaultLanguage);
                c.logo = attr(pending, "tvg-logo"); c.source = "IPTV-org"; out.put(id, c);
            }
            if (!c.urls.contains(line) && c.urls.size() < 3) c.urls.add(line);
            // The limit is checked after the URL is added, so parsing stops once 2200 distinct
            // channels exist.
            if (out.size() >= 2200) break; pending = null;
        }
        return new ArrayList<>(out.values());
    }

    /**
     * The pattern matches key="value" pairs that start the line or follow whitespace; key names
     * compare case-insensitively and the first match wins. A missing attribute yields an empty
     * string, which callers test with isEmpty.
     */
    private static String attr(String line, String name) { Matcher m = ATTRIBUTE.matcher(line); while (m.find()) if (m.group(1).equalsIgnoreCase(name)) return m.group(2); return ""; }

    /**
     * "país" and "idioma" select the country and language lists; any other type falls back to the
     * category lists. The value is appended as given.
     */
    public static String worldUrl(String type, String value) {
        if ("país".equals(type)) return "https://iptv-org.github.io/iptv/countries/" + value + ".m3u";
        if ("idioma".equals(type)) return "https://iptv-org.github.io/iptv/languages/" + value + ".m3u";
        return "https://iptv-org.github.io/iptv/categories/" + value + ".m3u";
    }
}
