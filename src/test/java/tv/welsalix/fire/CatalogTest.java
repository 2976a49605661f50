/*
 * Plain JUnit tests, without a Robolectric runner, of the catalog rules that need no screen. They
 * cover slugs and name exclusion, the Channel JSON round trip and playability, the https-only
 * stream rule, language guesses, the three list parsers, merging the seed with the lists, and the
 * world filter's intersection of category and language lists. channel builds a minimal Channel
 * with only an id, a name and addresses. ids reduces a list to its ids, so each expected order can
 * be compared in one assertion.
 */
package tv.welsalix.fire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** The catalog rules the screens rest on: Channel, the list parsers, combine and the world filter. */
public class CatalogTest {
    /**
     * Every other text field stays empty; with no addresses, the channel is not playable.
     */
    static Channel channel(String id, String name, String... urls) { Channel channel = new Channel(); channel.id = id; channel.name = name; channel.urls.addAll(List.of(urls)); return channel; }

    static List<String> ids(List<Channel> channels) { List<String> out = new ArrayList<>(); for (Channel channel : channels) out.add(channel.id); return out; }

    @Test public void slugsAndExcludedNames() {
        assertEquals("musica-y-videoclips", Channel.slug("Música y videoclips"));
        assertEquals("ninos", Channel.slug("Niños"));
        // Surrounding spaces and punctuation leave no hyphen at either end; only the inner space
        // becomes one.
        assertEquals("la-septima", Channel.slug("  ¡La Séptima!  "));
        assertEquals("", Channel.slug("¿?"));
        assertEquals("", Channel.slug(null));
        // A name in upper case is still matched, and null counts as excluded.
        assertTrue(CatalogRepository.excluded("ANTENA 3") && CatalogRepository.excluded("Be Mad") && CatalogRepository.excluded("Mitele Plus") && CatalogRepository.excluded(null));
        assertFalse(CatalogRepository.excluded("La 1"));
    }

    @Test public void jsonRoundTripAndPlayable() throws Exception {
        Channel original = channel("tv3", "TV3", "https://a.test/1.m3u8", "https://a.test/2.mpd");
        original.category = "Autonómicos"; original.country = "España"; original.language = "Catalán"; original.logo = "https://a.test/l.png";
        original.kind = "tv"; original.externalUrl = "https://a.test/"; original.epgId = "TV3.TV"; original.source = "TDTChannels"; original.tags.add("Cataluña");
        Channel copy = Channel.fromJson(new JSONObject(original.toJson().toString()));
        // The copy goes through text and back. Its JSON must equal the original's, so every field
        // and both lists survive with their order.
        assertEquals(original.toJson().toString(), copy.toJson().toString());
        assertEquals("https://a.test/1.m3u8", copy.url()); assertTrue(copy.playable());
        Channel empty = Channel.fromJson(null);
        // A null object gives empty strings, not nulls, and no address.
        assertFalse(empty.playable()); assertEquals("", empty.url()); assertEquals("", empty.id);
        // A special channel carries only an external page, so it is never playable.
        assertFalse(Channel.special("x", "X", "external", "https://x.test/").playable());
    }

    @Test public void onlyHttpsStreamsAreAllowed() {
        assertTrue(Channel.allowedSource("https://a.test/live.m3u8"));
        // Plain http, a space inside the address and an M3U directive line are all refused.
        assertFalse(Channel.allowedSource("http://a.test/live.m3u8"));
        assertFalse(Channel.allowedSource("https://a.test/has space.m3u8"));
        assertFalse(Channel.allowedSource("#EXTINF:-1,x"));
        assertFalse(Channel.allowedSource(null));
    }

    @Test public void regionalLanguages() {
        assertEquals("Catalán", Channel.guessLanguage("TV3", "Autonómicos"));
        // Here the category, not the name, decides: it is a region whose slug starts with "catal".
        assertEquals("Catalán", Channel.guessLanguage("Betevé", "Cataluña"));
        assertEquals("Euskera", Channel.guessLanguage("ETB 1", "Autonómicos"));
        // Only the digits 1, 3 and 4 count as Basque, so the name with 2 falls through to Spanish.
        assertEquals("Español", Channel.guessLanguage("ETB 2", "Autonómicos"));
        assertEquals("Gallego", Channel.guessLanguage("TVG 2", "Autonómicos"));
        assertEquals("Español", Channel.guessLanguage("La 1", "Generalistas"));
        // The codes ca, eu and gl give the same three names that guessLanguage uses.
        assertEquals(List.of("Catalán", "Euskera", "Gallego"), List.of(WorldDiscovery.languageFromMetadata("ca", "?"), WorldDiscovery.languageFromMetadata("eu", "?"), WorldDiscovery.languageFromMetadata("gl", "?")));
    }

    @Test public void officialListKeepsSpainsPlayableChannelsOnce() throws Exception {
        String json = "{\"countries\":[{\"name\":\"Andorra\",\"ambits\":[{\"name\":\"A\",\"channels\":[{\"name\":\"ATV\",\"options\":[{\"format\":\"m3u8\",\"url\":\"https://a.test/atv.m3u8\"}]}]}]},"
            + "{\"name\":\"Spain\",\"ambits\":[{\"name\":\"Generalistas\",\"channels\":["
            + "{\"name\":\"La 1\",\"epg_id\":\"La 1.TV\",\"options\":[{\"format\":\"youtube\",\"url\":\"https://y.test/\"},{\"format\":\"HLS\",\"url\":\"https://a.test/la1.m3u8\"},{\"format\":\"mpd\",\"url\":\"http://a.test/la1.mpd\"}]},"
            + "{\"name\":\"Antena 3\",\"options\":[{\"format\":\"m3u8\",\"url\":\"https://a.test/a3.m3u8\"}]},{\"name\":\"Sin opciones\"}]},"
            + "{\"name\":\"Informativos\",\"channels\":[{\"name\":\"La 1\",\"options\":[{\"format\":\"m3u8\",\"url\":\"https://a.test/other.m3u8\"}]},{\"name\":\"24h\",\"options\":[{\"format\":\"dash\",\"url\":\"https://a.test/24h.mpd\"}]}]}]}]}";
        List<Channel> parsed = CatalogRepository.parseOfficial(json);
        // Only Spain's channels are kept, so the other country's channel is gone. The excluded
        // name and the entry without options disappear. The second channel with the same name, in
        // a later ambit, is dropped, and the "dash" format counts as a stream.
        assertEquals(List.of("la-1", "24h"), ids(parsed));
        // Of the three options, the youtube format and the http address are dropped; the "HLS"
        // format in upper case is kept.
        assertEquals(List.of("https://a.test/la1.m3u8"), parsed.get(0).urls);
        // Category and epg_id come from the first ambit, where the channel was kept.
        assertEquals("Generalistas", parsed.get(0).category); assertEquals("La 1.TV", parsed.get(0).epgId);
    }

    @Test public void markdownRowsTakeTheirHeadings() {
        String md = "## Generalistas\n| Canal | Enlaces | Web | Logo |\n| La 1 | [m3u8](https://a.test/la1.m3u8) [m3u8 2](https://a.test/b.m3u8) | - | - |\n"
            + "### Cataluña\n| TV3 | [m3u8](https://a.test/tv3.m3u8) | - | - |\n| Antena 3 | [m3u8](https://a.test/a3.m3u8) | - | - |\n| Viejo | [m3u8](http://a.test/old.m3u8) | - | - |\n";
        List<Channel> parsed = CatalogRepository.parseMarkdown(md);
        // Each row takes the nearest heading above it, at either level. The excluded name and the
        // row whose only link is http are dropped.
        assertEquals(List.of("la-1", "tv3"), ids(parsed));
        // One table cell can hold several links, and each becomes an address of the channel.
        assertEquals(2, parsed.get(0).urls.size());
        // The region heading that becomes the category also gives the Catalan language.
        assertEquals("Cataluña", parsed.get(1).category); assertEquals("Catalán", parsed.get(1).language);
    }

    @Test public void m3uMergesRepeatedIdsAndDropsWhatTheAppCantPlay() {
        String m3u = "#EXTM3U\n#EXTINF:-1 tvg-id=\"Jazz.fr\" tvg-country=\"FR\" tvg-language=\"French\" group-title=\"Music\",Jazz TV (720p)\nhttps://a.test/1.m3u8\n"
            + "#EXTINF:-1 tvg-id=\"Jazz.fr\",Jazz TV (1080p)\nhttps://a.test/2.m3u8\n#EXTINF:-1 tvg-id=\"Jazz.fr\",Jazz\nhttps://a.test/3.m3u8\n#EXTINF:-1 tvg-id=\"Jazz.fr\",Jazz\nhttps://a.test/4.m3u8\n"
            + "#EXTINF:-1,Neox\nhttps://a.test/neox.m3u8\n#EXTINF:-1,Opciones\n#EXTVLCOPT:http-referrer=https://x.test/\nhttps://a.test/opt.m3u8\n"
            + "#EXTINF:-1,Numérico\nhttps://10.1.2.3/live.m3u8\n#EXTINF:-1,¡!\nhttps://a.test/bang.m3u8\n#EXTINF:-1,Sin cifrar\nhttp://a.test/plain.m3u8\n#EXTINF:-1,Sin id\nhttps://a.test/sinid.m3u8\n";
        List<Channel> parsed = CatalogRepository.parseM3u(m3u, "Música", "Internacional", "Sin identificar");
        // The four entries sharing tvg-id merge into one channel whose id is "world-" plus the
        // slug of the tvg-id. An entry without tvg-id is identified by its name. The entries with
        // an option line, a numeric host, a name that slugs to nothing or plain http are dropped,
        // and so is the Neox entry.
        assertEquals(List.of("world-jazz-fr", "world-sin-id"), ids(parsed));
        Channel jazz = parsed.get(0);
        // Four merged entries keep three addresses. The quality suffix leaves the name. Country
        // and language codes become Spanish names, and group-title overrides the given category.
        assertEquals("Jazz TV", jazz.name); assertEquals(3, jazz.urls.size()); assertEquals("Francia", jazz.country); assertEquals("Francés", jazz.language); assertEquals("Music", jazz.category);
        // Without metadata, the arguments passed to the parser fill in the category and the
        // language.
        assertEquals("Música", parsed.get(1).category); assertEquals("Sin identificar", parsed.get(1).language);
    }

    @Test public void combineLetsListsOverrideTheSeedAndSwapsLaSeptima() {
        Channel placeholder = Channel.special("external-la-septima", "La Séptima", "youtube-live", "https://y.test/live");
        List<Channel> seed = List.of(Channel.special("canal-del-autor", "Autor", "youtube", "https://y.test/p"), placeholder, channel("la-1", "La 1", "https://seed.test/la1.m3u8"));
        List<Channel> tdt = List.of(channel("la-septima", "La Séptima", "https://a.test/7.m3u8"), channel("la-1", "La 1", "https://a.test/la1.m3u8"));
        List<Channel> world = List.of(channel("la-1", "La 1 world", "https://w.test/la1.m3u8"), channel("world-x", "X", "https://w.test/x.m3u8"));
        List<Channel> combined = CatalogRepository.combine(seed, tdt, List.of(), world);
        // The seed's special entry stays first. The placeholder gives way to the list's playable
        // channel of the same name. World's entry whose id is already taken adds nothing, while
        // its new id is appended.
        assertEquals(List.of("canal-del-autor", "la-1", "la-septima", "world-x"), ids(combined));
        // The TDT list's address wins over both the seed's and the world list's for the same id.
        assertEquals("https://a.test/la1.m3u8", combined.get(1).url());
        // The replacing channel carries a fixed YouTube live address as externalUrl, not the
        // placeholder's.
        assertEquals("https://www.youtube.com/channel/UCOCGPFW1UqPP9zdol7vEK1A/live", combined.get(2).externalUrl);
    }

    @Test public void worldFilterIntersectsCategoryAndLanguageLists() {
        List<Channel> news = List.of(channel("world-a", "A", "https://w.test/a.m3u8"), channel("world-b", "B", "https://w.test/b.m3u8"), channel("world-c", "C", "https://w.test/c.m3u8"));
        List<Channel> english = List.of(channel("world-a", "A", "https://w.test/a.m3u8"), channel("world-other-b", "B", "https://w.test/b.m3u8"));
        List<Channel> both = WorldDiscovery.filtered("Noticias", "Inglés", news, english);
        // A channel is kept when it is in both lists. world-b is matched by its stream address
        // although the language list gives it another id, and the id from the category list is
        // kept.
        assertEquals(List.of("world-a", "world-b"), ids(both));
        // The results are labelled with the chosen category and language, while the input channel
        // keeps its empty language.
        assertEquals("Inglés", both.get(0).language); assertEquals("Noticias", both.get(0).category); assertEquals("", news.get(0).language);
        news.get(2).language = "Klingon";
        // With an empty language list, a channel whose own language equals the chosen one,
        // ignoring case, is still found.
        assertEquals(List.of("world-c"), ids(WorldDiscovery.filtered("Noticias", "klingon", news, List.of())));
        // For this category with these lists, the filter returns nothing.
        assertEquals(List.of(), WorldDiscovery.filtered("Autonómicos", "Todos", news, english));
    }
}
