/*
 * Fetches a gzip-compressed XML programme guide over HTTP and builds a short now-and-next text for
 * one channel. loadNowNext streams the document through a pull parser and turns each matching
 * programme element into an Entry, with times read by parseTime. It then sorts the kept entries by
 * start and formats them with time. Every outcome, including HTTP errors and exceptions, comes
 * back as a user-facing message string rather than being thrown, and the connection is closed on
 * every path.
 */
package tv.welsalix.fire;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public final class TvGuide {
    private static final String EPG = "https://www.tdtchannels.com/epg/TV.xml.gz";

    /**
     * One kept programme: start and end are epoch milliseconds, where 0 stands for a time that
     * parseTime could not read.
     */
    private static final class Entry {
        final long start;
        final long end;
        final String title;

        Entry(long start, long end, String title) {
            this.start = start;
            this.end = end;
            this.title = title;
        }
    }

    /**
     * Converts a guide timestamp to epoch milliseconds, returning 0 for null, short or unparseable
     * input. A bare 14-digit value gets a +0000 offset appended, so it is read as UTC. A longer
     * value must already carry a space and a numeric offset, and strict (non-lenient) parsing
     * rejects out-of-range fields instead of rolling them over.
     */
    private static long parseTime(String raw) {
        if (raw == null) return 0L;
        raw = raw.trim();
        if (raw.length() < 14) return 0L;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.ROOT);
            format.setLenient(false);
            if (raw.length() == 14) raw += " +0000";
            return format.parse(raw).getTime();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    /**
     * Formats as hour and minute in the device's default time zone, so times parsed as UTC are
     * shown in local time.
     */
    private static String time(long millis) {
        return new SimpleDateFormat("HH:mm", new Locale("es", "ES")).format(new Date(millis));
    }

    public static String loadNowNext(String channelId) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(EPG).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(19000);
            // Asks for no transport encoding so the bytes read are the compressed file itself,
            // which GZIPInputStream then unpacks.
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Any status other than 200 ends the call with a message naming the code, and nothing
            // is parsed.
            if (connection.getResponseCode() != 200) {
                return "La guía respondió HTTP " + connection.getResponseCode();
            }
            ArrayList<Entry> entries = new ArrayList<>();
            long now = System.currentTimeMillis();
            try (InputStream raw = connection.getInputStream();
                 GZIPInputStream compressed = new GZIPInputStream(raw)) {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                parser.setInput(new InputStreamReader(compressed, "UTF-8"));
                int event = parser.getEventType();
                String title = "";
                long start = 0L;
                long end = 0L;
                // matched says whether the open programme element belongs to channelId; start, end
                // and title hold its values until its end tag.
                boolean matched = false;
                int processed = 0;
                // Caps the loop at 1,500,000 parser events, so a very large feed cannot keep it
                // running indefinitely.
                while (event != XmlPullParser.END_DOCUMENT && processed++ < 1_500_000) {
                    if (event == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if ("programme".equals(name)) {
                            // Each programme start tag resets matched, so values from another
                            // channel's programme are never carried over.
                            matched = channelId.equals(parser.getAttributeValue(null, "channel"));
                            if (matched) {
                                start = parseTime(parser.getAttributeValue(null, "start"));
                                end = parseTime(parser.getAttributeValue(null, "stop"));
                                title = "";
                            }
                        } else if (matched && "title".equals(name)) {
                            // nextText reads the title text and leaves the parser on its end tag;
                            // if a programme has several titles, the last one wins.
                            title = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "programme".equals(parser.getName())) {
                        // Keeps only programmes of this channel that ended at most one hour ago
                        // (3,600,000 ms), or whose end is unknown (0), and start within the next
                        // 12 hours (43,200,000 ms). A start of 0 means the start time could not be
                        // parsed.
                        if (matched && start > 0L && (end == 0L || end >= now - 3_600_000L) && start < now + 43_200_000L) {
                            entries.add(new Entry(start, end, title));
                            // This break leaves the whole parse loop, so at most 81 entries are
                            // collected.
                            if (entries.size() > 80) break;
                        }
                        matched = false;
                    }
                    event = parser.next();
                }
            }
            if (entries.isEmpty()) return "No hay programación actual disponible para esta cadena.";
            // Entries are sorted by start because the current and upcoming picks below rely on
            // time order.
            Collections.sort(entries, (a, b) -> Long.compare(a.start, b.start));
            StringBuilder result = new StringBuilder();
            for (Entry entry : entries) {
                // Picks the first sorted entry airing at now, e.g. start 10:00, end 11:00, now
                // 10:30; an unknown end counts as still airing.
                if (entry.start <= now && (entry.end > now || entry.end == 0L)) {
                    result.append("AHORA\n").append(time(entry.start)).append("–")
                          .append(entry.end == 0L ? "?" : time(entry.end)).append(" · ")
                          .append(entry.title);
                    break;
                }
            }
            // Takes the first three entries that start after now. upcoming only increments for
            // those, and only the first gets the header. If no current programme was found, the
            // first upcoming one gets no leading blank line.
            int upcoming = 0;
            for (Entry entry : entries) {
                if (entry.start > now && upcoming++ < 3) {
                    if (result.length() > 0) result.append("\n\n");
                    result.append(upcoming == 1 ? "DESPUÉS\n" : "")
                          .append(time(entry.start)).append(" · ").append(entry.title);
                }
            }
            return result.length() == 0 ? "No se encontró emisión actual en la guía." : result.toString();
        } catch (Exception error) {
            return "No se pudo consultar la guía (conexión, formato o servidor).";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

}
