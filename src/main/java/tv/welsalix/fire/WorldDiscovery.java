/*
 * Maps free-form category, language and country values to canonical codes and to the Spanish
 * labels shown in the app, and uses them to filter channel lists. Category and language inputs are
 * first normalised with Channel.slug and then matched against fixed alias sets, so English,
 * Spanish and ISO-style spellings reach the same code. Labels are found by searching CATEGORIES or
 * LANGUAGES for the entry whose own code matches. filtered combines a category result list and a
 * language result list into one relabelled list, copying each channel before changing it.
 */
package tv.welsalix.fire;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class WorldDiscovery {
    public static final String[] CATEGORIES = {"Música y videoclips", "Deportes", "Noticias", "Documentales",
        "Cine", "Cultura", "Ciencia", "Infantil", "Educación", "Entretenimiento",
        "Series", "Viajes", "Clásicos", "Generalistas"};
    public static final String[] LANGUAGES = {"Español", "Inglés", "Francés", "Alemán", "Italiano", "Portugués",
        "Catalán", "Euskera", "Gallego", "Japonés", "Chino", "Coreano", "Árabe", "Ruso", "Hindi"};

    private WorldDiscovery() {}

    private static String key(String value) { return Channel.slug(value); }

    /**
     * Returns null for anything outside the alias sets; callers treat null as a signal to fall
     * back to plain slug comparison.
     */
    public static String categoryCode(String value) {
        switch (key(value)) {
            case "sports", "sport", "deporte", "deportes": return "sports";
            case "news", "informativo", "informativos", "noticias": return "news";
            case "movies", "cine", "peliculas", "films": return "movies";
            case "documentary", "documental", "documentales": return "documentary";
            case "kids", "children", "infantil", "ninos": return "kids";
            case "education", "educativo", "educacion": return "education";
            case "series", "series-y-ficcion": return "series";
            case "entertainment", "entretenimiento": return "entertainment";
            case "travel", "viajes": return "travel";
            case "music", "musica", "videoclips", "musica-y-videoclips": return "music";
            case "classic", "clasicos": return "classic";
            case "general", "generalistas": return "general";
            case "culture", "cultura": return "culture";
            case "science", "ciencia": return "science";
            case "religious", "religion": return "religious";
            case "auto", "motor": return "auto";
            case "cooking", "cocina": return "cooking";
            case "weather", "meteorologia": return "weather";
            case "business", "negocios": return "business";
            case "animation", "animacion": return "animation";
            case "comedy", "comedia": return "comedy";
            default: return null;
        }
    }

    /**
     * Two- and three-letter ISO forms, including older variants such as "fre", "ger" and "baq",
     * resolve to one three-letter code.
     */
    public static String languageCode(String value) {
        switch (key(value)) {
            case "spa", "es", "spanish", "espanol": return "spa";
            case "eng", "en", "english", "ingles": return "eng";
            case "fra", "fre", "fr", "french", "frances": return "fra";
            case "deu", "ger", "de", "german", "aleman": return "deu";
            case "ita", "it", "italian", "italiano": return "ita";
            case "por", "pt", "portuguese", "portugues": return "por";
            case "cat", "ca", "catalan", "valenciano": return "cat";
            case "eus", "baq", "eu", "euskera": return "eus";
            case "glg", "gal", "gl", "gallego": return "glg";
            case "jpn", "ja", "japanese", "japones": return "jpn";
            case "zho", "zh", "chi", "chinese", "chino": return "zho";
            case "kor", "ko", "korean", "coreano": return "kor";
            case "ara", "ar", "arabic", "arabe": return "ara";
            case "rus", "ru", "russian", "ruso": return "rus";
            case "hin", "hi", "hindi": return "hin";
            default: return null;
        }
    }

    /**
     * Tokens are split on semicolons, commas, pipes or spaces; for "xx;en;fr", "xx" is skipped,
     * "en" gives "eng", and the LANGUAGES entry with that code is returned, while "fr" is never
     * examined.
     */
    public static String languageFromMetadata(String raw, String fallback) {
        if (raw == null || raw.isEmpty()) return fallback;
        // Only the first recognised language code decides the label.
        for (String item : raw.split("[;,| ]+")) {
            String code = languageCode(item);
            if (code == null) continue;
            for (String label : LANGUAGES) if (code.equals(languageCode(label))) return label;
            // A recognised code without a matching label ends the search instead of trying later
            // tokens.
            return fallback;
        }
        return fallback;
    }

    public static String categoryLabel(String value) {
        // The input comes back unchanged when it has no code or no CATEGORIES entry shares its
        // code, which covers codes such as "religious" or "comedy" that none of the listed labels
        // appear to match.
        String code = categoryCode(value); if (code != null) for (String label : CATEGORIES) if (code.equals(categoryCode(label))) return label; return value;
    }

    /**
     * Only the first token decides: "de,fr" gives "Alemania", an unlisted two-letter code such as
     * "nl" gives "NL", and a longer token or an empty first token, as in ",es", gives the
     * fallback.
     */
    public static String countryLabel(String codes, String fallback) {
        if (codes == null || codes.isEmpty()) return fallback;
        String[] parts = codes.split("[;,| ]+");
        // Reached when the input holds only separators, such as ";;", since split then drops every
        // empty token.
        if (parts.length == 0) return fallback;
        String code = parts[0].toLowerCase(Locale.ROOT);
        switch (code) {
            case "es": return "España";
            case "mx": return "México";
            case "ar": return "Argentina";
            case "us": return "Estados Unidos";
            case "uk", "gb": return "Reino Unido";
            case "fr": return "Francia";
            case "de": return "Alemania";
            case "it": return "Italia";
            case "pt": return "Portugal";
            case "br": return "Brasil";
            case "au": return "Australia";
            case "ca": return "Canadá";
            case "in": return "India";
            case "cn": return "China";
            case "jp": return "Japón";
            case "kr": return "Corea del Sur";
            default: return code.length() == 2 ? code.toUpperCase(Locale.ROOT) : fallback;
        }
    }

    public static boolean matchesCategory(Channel channel, String selected) {
        // "Todas" accepts every channel; otherwise codes are compared when the selection has one,
        // and slugs are compared when it does not.
        if ("Todas".equals(selected)) return true; String wanted = categoryCode(selected); String actual = categoryCode(channel.category);
        return wanted != null ? wanted.equals(actual) : key(selected).equals(key(channel.category));
    }

    public static boolean matchesLanguage(Channel channel, String selected) {
        if ("Todos".equals(selected)) return true; String wanted = languageCode(selected); String actual = languageCode(channel.language);
        return wanted != null ? wanted.equals(actual) : key(selected).equals(key(channel.language));
    }

    /**
     * Builds a separate Channel with its own url and tag lists, so filtered can rewrite category
     * and language without altering the channels in the caller's lists.
     */
    public static Channel copy(Channel source) {
        Channel channel = new Channel(); channel.id = source.id; channel.name = source.name; channel.category = source.category; channel.country = source.country; channel.language = source.language;
        channel.logo = source.logo; channel.kind = source.kind; channel.externalUrl = source.externalUrl; channel.epgId = source.epgId; channel.source = source.source;
        channel.urls.addAll(source.urls); channel.tags.addAll(source.tags); return channel;
    }

    /**
     * With both codes known, the result is the intersection of the two lists; with one known, that
     * list is relabelled and then filtered by the other selection; with neither, the list is
     * empty. Results are keyed by id, so a repeated id keeps its first position but takes the last
     * copy.
     */
    public static List<Channel> filtered(String category, String language, List<Channel> categoryResults, List<Channel> languageResults) {
        String categoryCode = categoryCode(category); String languageCode = languageCode(language); LinkedHashMap<String, Channel> output = new LinkedHashMap<>();
        if (categoryCode != null && languageCode != null) {
            // Keep category channels that also appear in the language list, by id or by a shared stream URL.
            HashSet<String> identities = new HashSet<>(); HashSet<String> urls = new HashSet<>();
            for (Channel channel : languageResults) { identities.add(channel.id); urls.addAll(channel.urls); }
            for (Channel incoming : categoryResults) {
                // Matching on a shared URL catches the same stream listed under different ids in
                // the two playlists.
                if (!incoming.playable() || (!identities.contains(incoming.id) && !sharesSource(incoming, urls))) continue;
                Channel channel = copy(incoming); channel.category = WorldDiscovery.categoryLabel(category); channel.language = language; output.put(channel.id, channel);
            }
        } else if (categoryCode != null) {
            for (Channel incoming : categoryResults) {
                if (!incoming.playable()) continue; Channel channel = copy(incoming); channel.category = WorldDiscovery.categoryLabel(category);
                if (matchesLanguage(channel, language)) output.put(channel.id, channel);
            }
        } else if (languageCode != null) {
            for (Channel incoming : languageResults) {
                if (!incoming.playable()) continue; Channel channel = copy(incoming); channel.language = language; channel.category = WorldDiscovery.categoryLabel(channel.category);
                // The category is relabelled before the check, so it is compared in its canonical
                // label form.
                if (matchesCategory(channel, category)) output.put(channel.id, channel);
            }
        }
        return new ArrayList<>(output.values());
    }

    private static boolean sharesSource(Channel channel, Set<String> urls) {
        for (String url : channel.urls) if (urls.contains(url)) return true; return false;
    }
}
