/*
 * Runs a single-screen live TV player whose whole view tree is built in code. It merges a seed
 * catalog, cached official and music lists, user-imported channels and enabled optional web
 * shortcuts into one list with no repeated ids. That list is filtered and ordered for a side
 * panel, while ExoPlayer plays the selected stream or an embedded web view shows channels that are
 * not playable. Playback walks each channel's URL list, moving on after a player error or a
 * 23-second buffering stall, and opens a web page once the list runs out. Category and language
 * filters can also pull international channels on a background executor, where a ticket counter
 * lets only the newest answer through. User choices live in a UserPrefs object that most actions
 * save at once, and key handling adds fullscreen controls and, on TV devices, a virtual mouse that
 * sends synthetic touches.
 */
package tv.welsalix.fire;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  /**
   * ARGB colours shared by every layout helper below. The top byte 0xFF makes each one fully
   * opaque.
   */
  static final int BG = 0xFF07111E, PANEL = 0xFF101C2A, CARD = 0xFF162738, ACTIVE = 0xFF134763,
      CYAN = 0xFF24BDF1, GREEN = 0xFF63CFA4, YELLOW = 0xFFFFDC65, TEXT = 0xFFF0F7FF, MUTED = 0xFF9AAFC1;
  /**
   * Request codes passed to startActivityForResult by exportConfig and importConfig.
   * onActivityResult uses them to tell which document picker returned.
   */
  private static final int IMPORT_CONFIG = 9101, EXPORT_CONFIG = 9102;
  /**
   * Static, so it survives activity recreation within the same process and the crash handler is
   * wrapped once rather than once per onCreate.
   */
  private static boolean diagnosticsInstalled = false;

  // Nombre, tipo de consulta, código, categoría, país e idioma de cada fuente mundial
  private static final String[][] WORLD_SOURCES = {
      {"Música y videoclips", "categoría", "music", "Música", "Internacional", "Sin identificar"},
      {"Deportes", "categoría", "sports", "Deportes", "Internacional", "Sin identificar"},
      {"Documentales", "categoría", "documentary", "Documentales", "Internacional", "Sin identificar"},
      {"Noticias", "categoría", "news", "Informativos", "Internacional", "Sin identificar"},
      {"Cine", "categoría", "movies", "Cine", "Internacional", "Sin identificar"},
      {"Cultura", "categoría", "culture", "Cultura", "Internacional", "Sin identificar"},
      {"Clásicos", "categoría", "classic", "Clásicos", "Internacional", "Sin identificar"},
      {"Ciencia", "categoría", "science", "Ciencia", "Internacional", "Sin identificar"},
      {"España", "país", "es", "Internacionales", "España", "Español"},
      {"Francia", "país", "fr", "Internacionales", "Francia", "Francés"},
      {"Reino Unido", "país", "gb", "Internacionales", "Reino Unido", "Inglés"},
      {"Alemania", "país", "de", "Internacionales", "Alemania", "Alemán"},
      {"Estados Unidos", "país", "us", "Internacionales", "EE. UU.", "Inglés"},
      {"Japón", "país", "jp", "Internacionales", "Japón", "Japonés"},
      {"Italiano", "idioma", "ita", "Internacionales", "Internacional", "Italiano"},
      {"Portugués", "idioma", "por", "Internacionales", "Internacional", "Portugués"}};

  // Nombre, proveedor y web oficial de cada canal opcional
  private static final String[][] OPTIONAL = {
      {"Antena 3", "Atresplayer", "https://www.atresplayer.com/directos/antena3/"},
      {"laSexta", "Atresplayer", "https://www.atresplayer.com/directos/lasexta/"},
      {"Neox", "Atresplayer", "https://www.atresplayer.com/directos/neox/"},
      {"Nova", "Atresplayer", "https://www.atresplayer.com/directos/nova/"},
      {"Mega", "Atresplayer", "https://www.atresplayer.com/directos/mega/"},
      {"Atreseries", "Atresplayer", "https://www.atresplayer.com/directos/atreseries/"},
      {"Telecinco", "Mediaset Infinity", "https://www.mediasetinfinity.es/directo/telecinco/"},
      {"Cuatro", "Mediaset Infinity", "https://www.mediasetinfinity.es/directo/cuatro/"},
      {"FDF", "Mediaset Infinity", "https://www.mediasetinfinity.es/directo/fdf/"},
      {"Divinity", "Mediaset Infinity", "https://www.mediasetinfinity.es/directo/divinity/"},
      {"Energy", "Mediaset Infinity", "https://www.mediasetinfinity.es/directo/energy/"},
      {"Be Mad", "Mediaset Infinity", "https://www.mediasetinfinity.es/directo/be-mad/"},
      {"Boing", "Mediaset Infinity", "https://www.mediasetinfinity.es/directo/boing/"},
      {"Telemadrid", "Web oficial", "https://www.telemadrid.es/emision-en-directo/"},
      {"Aragón TV", "Aragón Play", "https://www.aragontelevision.es/"},
      {"La 7 Castilla y León", "CyLTV Play", "https://www.cyltvplay.es/directos"},
      {"La 7 Murcia", "Web oficial", "https://www.la7tv.es/"}};

  /**
   * Wraps the current default uncaught-exception handler. Before a crash continues, it stores the
   * exception class and at most the first 14 stack frames (class, method, line) in private
   * preferences, where showLastCrash can read them later. If there is no previous handler, nothing
   * is installed and the flag stays false, so a later call tries again.
   */
  private void installDiagnostics() {
    if (diagnosticsInstalled) return;
    final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    if (previous == null) return;
    // The flag is set only after a previous handler is known to exist, so a second call can never
    // wrap the wrapper.
    diagnosticsInstalled = true;
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
      try {
        StringBuilder info = new StringBuilder();
        info.append(error.getClass().getName());
        StackTraceElement[] lines = error.getStackTrace();
        for (int i = 0; i < Math.min(14, lines.length); i++) {
          StackTraceElement line = lines[i]; info.append("\n").append(line.getClassName()).append(".").append(line.getMethodName()).append(" (línea ").append(line.getLineNumber()).append(")");
        }
        // commit() writes synchronously, which matters because the process is about to die. An
        // asynchronous apply() could be lost before it reaches disk. Any failure while recording
        // is swallowed so it cannot hide the original crash.
        getSharedPreferences("welsalix_diagnostics", MODE_PRIVATE).edit().putString("lastCrash", info.toString()).commit();
      } catch (Throwable ignored) {}
      // Hands the crash on to the earlier handler, so the usual crash handling still runs after
      // the trace is saved.
      previous.uncaughtException(thread, error);
    });
  }

  /**
   * Reads the key written by the crash handler. The empty default turns into the "no crashes
   * recorded" message instead of showing an empty dialog.
   */
  private void showLastCrash() {
    String text = getSharedPreferences("welsalix_diagnostics", MODE_PRIVATE).getString("lastCrash", "");
    new AlertDialog.Builder(this).setTitle("Último cierre inesperado")
        .setMessage(text.isEmpty() ? "No hay cierres registrados en este dispositivo." : text + "\n\nPuedes enviarme este texto si vuelve a fallar.")
        .setPositiveButton("Cerrar", null).show();
  }


  /**
   * Set once in onCreate from the UI mode or the leanback feature. It decides the screen insets,
   * yellow focus borders, filter dialogs, the "first" button, the cursor overlay and the
   * remote-key handling.
   */
  private boolean tvMode;
  private FrameLayout screenRoot, fullscreenLayer, videoPlaceholder;
  private View fullscreenTapTarget;
  private HorizontalScrollView fullscreenToolbar;
  private FrameLayout videoFrame;
  private LinearLayout fullscreenControls, playerPane, rightPane, playerOverlay;
  /**
   * Two single-thread executors keep each kind of background work in submission order. io runs the
   * official catalog refresh and guide loads. worldIo runs international lookups and cache
   * invalidation. Both are shut down in onDestroy.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final ExecutorService worldIo = Executors.newSingleThreadExecutor();
  /**
   * Incremented on the UI thread and read on worldIo, hence volatile. Each world lookup captures
   * its own value and drops its result once the field has moved on. onDestroy bumps it to cancel
   * any lookup still in flight.
   */
  private volatile int worldTicket = 0;
  /**
   * International channels for the current filters; worldLoading and worldMessage feed the summary
   * line built in updateRows.
   */
  private List<Channel> worldFiltered = Collections.emptyList();
  private boolean worldLoading = false;
  private String worldMessage = "";
  /**
   * Debounce handles. Each names the one callback still queued on ui, so a newer request can
   * remove it before it fires.
   */
  private Runnable pendingFilter, pendingWorldLookup;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * channels keeps catalog order, byId holds the same objects keyed by id for lookups and
   * duplicate checks, and rows is the filtered, ordered list the ListView shows.
   */
  private final ArrayList<Channel> channels = new ArrayList<>();
  private List<Channel> rows = Collections.emptyList();
  /**
   * Normalized search text per channel id, built lazily by searchable. It is cleared whenever the
   * channel list is rebuilt.
   */
  private final Map<String, String> searchCache = new HashMap<>();
  private final LinkedHashMap<String, Channel> byId = new LinkedHashMap<>();
  /**
   * Results of the Explore dialog's current source, kept at activity level so the dialog's adapter
   * and filter share them.
   */
  private final ArrayList<Channel> worldResults = new ArrayList<>();
  private final Map<String, String> officialSources = new HashMap<>();

  private UserPrefs prefs;
  private CatalogRepository catalog;
  private LogoLoader logos;
  private ExoPlayer player;
  private Channel selected;
  private ChannelAdapter adapter;
  private ListView listView;
  private TextView title, status, count, newCount;
  private Button pauseButton, fullscreenButton, fullscreenPauseButton, muteButton, categoryTvButton, languageTvButton, tvMouseButton, videoExpandButton, videoExternalButton, firstChannelButton;
  private TextView tvRemoteHelp;
  private TvCursorOverlay tvCursor;
  /**
   * Virtual mouse state. A coordinate of -1 means the cursor has not been placed yet; the first
   * layout or the first enable sets a default spot.
   */
  private boolean tvMouseEnabled = false;
  private boolean tvMouseScroll = false;
  private float tvMouseX = -1f;
  private float tvMouseY = -1f;
  /**
   * Id of the list row whose text area last gained focus on TV, so focusedListChannel can find it
   * even when the ListView's own selection differs.
   */
  private String focusedChannelId = "";
  private Spinner categoryFilter, languageFilter;
  private EditText search;
  private SeekBar volumeBar;
  private PlayerView playerView;
  private EmbeddedVideo embeddedVideo;
  /**
   * refreshing blocks overlapping catalog refreshes; fullscreen records whether videoFrame
   * currently sits in fullscreenLayer.
   */
  private boolean fullscreen = false, refreshing = false;
  /**
   * sourceIndex is the index of the next URL to try in the selected channel's list, reset to 0
   * each time a channel is chosen.
   */
  private Runnable playerTimeout;
  private int sourceIndex = 0, modeIndex = 0;
  private String selectedCategory = "Todas", selectedLanguage = "Todos", query = "";
  private boolean favoritesOnly = false, showingHidden = false;

  private static final long FULLSCREEN_UI_DELAY_MS = 4500L;
  /**
   * One Runnable instance is reused, so removeCallbacks can cancel the pending auto-hide before a
   * new delay is posted.
   */
  private final Runnable fullscreenAutoHide = this::hideFullscreenControls;


  /**
   * The order of steps matters. Prefs and the catalog must exist before setChannels, which passes
   * each channel to prefs. The channel list must be filled before createUi, whose rebuildFilters
   * reads it. The player is built after createUi because it is attached to playerView.
   */
  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    installDiagnostics();
    // Immersive sticky flags hide the status and navigation bars; a swipe from the edge shows them
    // only for a moment.
    getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Counts as a TV either when the system UI mode is television or when the device declares the
    // leanback feature.
    tvMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    prefs = new UserPrefs(this); catalog = new CatalogRepository(this); logos = new LogoLoader(); worldCache = new WorldCatalogCache(this);
    // The channel list is rebuilt from four sources, and optional shortcuts are added afterwards
    // because setChannels never includes them.
    setChannels(CatalogRepository.combine(catalog.seed(), catalog.loadCached(), catalog.loadCachedMusic(), prefs.imported)); addEnabledOptionals(); createUi();

    // Prefs keep volume as 0–100 and the player wants 0–1, so a saved 70 becomes 0.7f.
    player = new ExoPlayer.Builder(this).build(); playerView.setPlayer(player); player.setVolume(prefs.volume / 100f);
    player.addListener(new Player.Listener() {
      // Errors are posted to the UI thread. Unless the activity is finishing, the next URL of the
      // selected channel is tried.
      @Override public void onPlayerError(PlaybackException error) { ui.post(() -> { if (!isFinishing()) switchToAlternativeSource(); }); }
      // Only the READY state cancels the 23-second timeout; BUFFERING just updates the status
      // text. State changes are ignored while a non-playable channel is selected.
      @Override public void onPlaybackStateChanged(int playbackState) { if (selected == null || !selected.playable()) return; if (playbackState == Player.STATE_READY) { setStatus("EN DIRECTO · ↑/↓ cambiar · OK reproducir/pausar"); cancelPlayerTimeout(); } else if (playbackState == Player.STATE_BUFFERING) setStatus("Conectando al directo…"); }
      @Override public void onIsPlayingChanged(boolean isPlaying) { if (pauseButton != null) pauseButton.setText(isPlaying ? "⏸ Pausa" : "▶ Play"); if (fullscreenPauseButton != null) fullscreenPauseButton.setText(isPlaying ? "⏸ Pausa" : "▶ Play"); }
    });

    // Restores the last active channel unless it has been hidden. Otherwise firstPlayable picks
    // one, which is null only for an empty catalog.
    Channel start = find(prefs.activeId);
    if (start == null || prefs.hidden.contains(start.id)) start = firstPlayable();
    if (start != null) playChannel(start, false);
    // The startup refresh passes false, so only the official list is downloaded and music comes
    // from the cache.
    updateRows(false, false); refreshOfficial(false);
  }

  /**
   * Converts dp to pixels with rounding; at density 2.0, 19dp becomes 38 pixels.
   */
  private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  private LinearLayout ll(int orientation) { LinearLayout view = new LinearLayout(this); view.setOrientation(orientation); return view; }

  /**
   * Negative sizes pass through untouched, so -1 and -2 keep their MATCH_PARENT and WRAP_CONTENT
   * meaning while positive values are scaled. For example, lp(-1, 66) is full width by 66dp.
   */
  private LinearLayout.LayoutParams lp(int width, int height) { return new LinearLayout.LayoutParams(width < 0 ? width : dp(width), height < 0 ? height : dp(height)); }

  /**
   * Same size rules as lp plus a layout weight. Passing 0 for the weighted side lets the weight
   * share out the leftover space.
   */
  private LinearLayout.LayoutParams weight(int width, int height, float value) { return new LinearLayout.LayoutParams(width < 0 ? width : dp(width), height < 0 ? height : dp(height), value); }

  /**
   * A stroke colour of 0 means no border; any other colour draws a 1dp outline around the rounded
   * fill.
   */
  private GradientDrawable bg(int color, int radius, int strokeColor) {
    GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius));
    if (strokeColor != 0) drawable.setStroke(dp(1), strokeColor); return drawable;
  }

  /**
   * TV focus style: the base fill with a thicker 3dp border, drawn whatever colour is passed in.
   */
  private GradientDrawable tvFocusBg(int color, int radius, int strokeColor) {
    GradientDrawable drawable = bg(color, radius, 0); drawable.setStroke(dp(3), strokeColor); return drawable;
  }


  /**
   * The size passed to setTextSize(float) is in scaled pixels, so it follows the user's font
   * scale.
   */
  private TextView label(String text, int size, int color, boolean bold) {
    TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(color); view.setGravity(Gravity.CENTER_VERTICAL); if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
  }

  private void pad(View view, int horizontal, int vertical) { view.setPadding(dp(horizontal), dp(vertical), dp(horizontal), dp(vertical)); }

  /**
   * Every button shares this builder. Its focus listener swaps between the normal card look and a
   * focused look, which is a yellow 3dp border on TV and a cyan outline elsewhere. Long press
   * shows the description as a toast, since a remote cannot hover for the tooltip. The tooltip
   * itself needs API 26.
   */
  private Button button(String text, String description, Runnable action) {
    Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextColor(TEXT); button.setTextSize(13);
    button.setMinHeight(dp(38)); button.setMinimumHeight(0);
    button.setMinWidth(0); button.setMinimumWidth(0);
    button.setBackground(bg(CARD, 9, 0xFF2A4860)); button.setOnFocusChangeListener((v, hasFocus) -> { button.setBackground(hasFocus && tvMode ? tvFocusBg(0xFF246083, 9, YELLOW) : bg(hasFocus ? ACTIVE : CARD, 9, hasFocus ? CYAN : 0xFF2A4860)); button.setTextColor(hasFocus && tvMode ? Color.WHITE : TEXT); });
    button.setContentDescription(description); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) button.setTooltipText(description);
    button.setOnLongClickListener(v -> { Toast.makeText(this, description, Toast.LENGTH_SHORT).show(); return true; });
    button.setOnClickListener(v -> action.run()); return button;
  }

  /**
   * Toolbar buttons wrap their text at a fixed 39dp height, with 4dp side margins so a scrolling
   * row keeps them apart.
   */
  private void addButton(LinearLayout row, String text, String description, Runnable action) {
    Button button = button(text, description, action); LinearLayout.LayoutParams parameters = lp(-2, 39);
    parameters.setMargins(dp(4), dp(2), dp(4), dp(2)); row.addView(button, parameters);
  }

  /**
   * Fixed-width buttons with larger text, used for the previous/next arrows both in the player bar
   * and in the fullscreen bar.
   */
  private void addBigButton(LinearLayout row, String text, String description, Runnable action, int width) {
    Button button = button(text, description, action); button.setTextSize(20); LinearLayout.LayoutParams parameters = lp(width, 49);
    parameters.setMargins(dp(3), 0, dp(3), 0); row.addView(button, parameters);
  }

  /**
   * Replaces the whole in-memory list. Entries with a null or empty id are dropped, and for
   * repeated ids the first occurrence wins, so the order of the combined sources decides
   * precedence. Clearing searchCache and activeCandidates forces search text and merged ordering
   * to be rebuilt. Each kept channel goes through prefs.editFrom, and prefs are saved once at the
   * end.
   */
  private void setChannels(List<Channel> incoming) { channels.clear(); byId.clear(); searchCache.clear(); activeCandidates = null;
    for (Channel channel : incoming) if (channel.id != null && !channel.id.isEmpty() && !byId.containsKey(channel.id)) { prefs.editFrom(channel); byId.put(channel.id, channel); channels.add(channel); }
    prefs.save();
  }

  private Channel find(String id) { return byId.get(id); }

  /**
   * Prefers the first playable, non-hidden channel in catalog order. If there is none, it returns
   * the first channel even when that one is hidden or not playable, and null only when the list is
   * empty.
   */
  private Channel firstPlayable() {
    for (Channel channel : channels) if (channel.playable() && !prefs.hidden.contains(channel.id)) return channel;
    return channels.isEmpty() ? null : channels.get(0);
  }

  /**
   * Orders channels by their index in prefs.order. Unranked entries get 100000 plus their catalog
   * position, except "canal-del-autor" (-2) and "external-la-septima" (-1), which go before every
   * ranked channel. Example: order [b, a] with catalog [a, b, c, canal-del-autor] gives
   * canal-del-autor(-2), b(0), a(1), c(100002).
   */
  private List<Channel> sorted() {
    ArrayList<Channel> out = new ArrayList<>(channels); HashMap<String, Integer> rank = new HashMap<>();
    for (int i = 0; i < prefs.order.size(); i++) rank.put(prefs.order.get(i), i);
    HashMap<String, Integer> original = new HashMap<>(); for (int i = 0; i < out.size(); i++) original.put(out.get(i).id, i);
    Collections.sort(out, (a, b) -> {
      int ra = rank.containsKey(a.id) ? rank.get(a.id) : ("canal-del-autor".equals(a.id) ? -2 : "external-la-septima".equals(a.id) ? -1 : 100000 + original.get(a.id));
      int rb = rank.containsKey(b.id) ? rank.get(b.id) : ("canal-del-autor".equals(b.id) ? -2 : "external-la-septima".equals(b.id) ? -1 : 100000 + original.get(b.id)); return Integer.compare(ra, rb);
    }); return out;
  }

  /**
   * Builds the view tree. screenRoot stacks the main column, then the hidden fullscreen layer,
   * then the TV cursor overlay, so later children draw on top. rebuildFilters and updateRows
   * return early until the views made here exist.
   */
  private void createUi() {
    screenRoot = new FrameLayout(this);
    LinearLayout root = ll(LinearLayout.VERTICAL); root.setBackgroundColor(BG);
    // The TV inset is at least 14dp, or 2.2% of the screen width if that is larger; a
    // 1920-pixel-wide screen gives 42 pixels per side, a safe margin for overscan.
    if (tvMode) { int sideInset = Math.max(dp(14), (int)(getResources().getDisplayMetrics().widthPixels * 0.022f)); int verticalInset = Math.max(dp(12), (int)(getResources().getDisplayMetrics().heightPixels * 0.035f)); root.setPadding(sideInset, verticalInset, sideInset, verticalInset); }
    screenRoot.addView(root, new FrameLayout.LayoutParams(-1, -1));
    // The layer stays GONE until enterFullscreen moves videoFrame into it, covering the whole
    // window in black.
    fullscreenLayer = new FrameLayout(this); fullscreenLayer.setBackgroundColor(Color.BLACK); fullscreenLayer.setVisibility(View.GONE); screenRoot.addView(fullscreenLayer, new FrameLayout.LayoutParams(-1, -1));
    // Added last, so the cursor overlay is drawn above both the main layout and the fullscreen
    // layer.
    if (tvMode) { tvCursor = new TvCursorOverlay(this); tvCursor.setVisibility(View.GONE); screenRoot.addView(tvCursor, new FrameLayout.LayoutParams(-1, -1)); }
    setContentView(screenRoot);

    LinearLayout topbar = ll(LinearLayout.HORIZONTAL); topbar.setGravity(Gravity.CENTER_VERTICAL); pad(topbar, 12, 5); topbar.setBackgroundColor(PANEL); root.addView(topbar, lp(-1, 66));
    // The logo and the brand text both jump to the "canal-del-autor" entry when the current list
    // contains it.
    ImageView header = new ImageView(this); header.setImageResource(R.drawable.app_icon); header.setScaleType(ImageView.ScaleType.FIT_CENTER); header.setFocusable(true); header.setContentDescription("Ir al Canal del autor"); header.setOnClickListener(v -> { Channel special = find("canal-del-autor"); if (special != null) playChannel(special, true); });
    topbar.addView(header, lp(52, 52));
    TextView brand = label(" WELSALIX TV", 18, TEXT, true); brand.setOnClickListener(v -> { Channel special = find("canal-del-autor"); if (special != null) playChannel(special, true); }); topbar.addView(brand, lp(154, -1));
    HorizontalScrollView topbarScroll = new HorizontalScrollView(this); topbarScroll.setHorizontalScrollBarEnabled(false); topbar.addView(topbarScroll, weight(0, -1, 1));
    LinearLayout topbarActions = ll(LinearLayout.HORIZONTAL); topbarActions.setGravity(Gravity.CENTER_VERTICAL); topbarScroll.addView(topbarActions);
    addButton(topbarActions, "📺 TV", "Mostrar todos los canales", () -> { favoritesOnly = false; showingHidden = false; updateRows(true, false); });
    addButton(topbarActions, "★ Favoritos", "Mostrar favoritos", () -> { favoritesOnly = true; showingHidden = false; updateRows(true, false); });
    addButton(topbarActions, "🌐 Mundo", "Descubrir canales internacionales", this::showWorld);
    addButton(topbarActions, "▦ Mosaico", "Varias emisiones simultáneas", this::showMosaic);
    addButton(topbarActions, "☷ Organizar", "Editar canales y restaurar ocultos", this::showOrganizer);
    addButton(topbarActions, "⊕ Novedades", "Nuevos canales incorporados", this::showNews);
    addButton(topbarActions, "＋ Opcionales", "Plataformas externas con instrucciones", this::showOptional);
    addButton(topbarActions, "ⓘ Ajustes", "Información, copia y volumen", this::showSettings);
    // Sits outside the scrolling action row so it stays visible. It calls refreshOfficial(true),
    // which also fetches music and invalidates the current world cache entry.
    Button refreshButton = button("⟳ Actualizar", "Actualizar las señales abiertas y los canales de música", () -> refreshOfficial(true)); refreshButton.setTextSize(16); refreshButton.setMinHeight(dp(48)); LinearLayout.LayoutParams refreshParams = lp(119, 49); refreshParams.setMargins(dp(4), dp(2), dp(4), dp(2)); topbar.addView(refreshButton, refreshParams);
    if (tvMode) {
      tvMouseButton = button("Ratón OFF", "Activar el cursor con las flechas y OK", this::toggleTvMouse);
      tvMouseButton.setTextSize(13);
      LinearLayout.LayoutParams tvMouseParams = lp(102, 48);
      tvMouseParams.setMargins(dp(4), dp(2), dp(2), dp(2));
      topbar.addView(tvMouseButton, tvMouseParams);
    }
    newCount = label("", 12, GREEN, true); topbar.addView(newCount, lp(-2, -1));

    LinearLayout body = ll(LinearLayout.HORIZONTAL); pad(body, 10, 7); root.addView(body, weight(-1, 0, 1));
    playerPane = ll(LinearLayout.VERTICAL); playerPane.setBackground(bg(PANEL, 12, 0xFF273B4D)); LinearLayout.LayoutParams playerParams = weight(0, -1, 1); playerParams.setMargins(0, 0, dp(9), 0); body.addView(playerPane, playerParams);
    // videoFrame holds the player view, the message overlay, any embedded web view and the two
    // corner buttons, drawn in the order added. It is also the view enterFullscreen moves to the
    // fullscreen layer.
    videoFrame = new FrameLayout(this); videoFrame.setBackgroundColor(Color.BLACK); videoFrame.setFocusable(true); videoFrame.setFocusableInTouchMode(true); videoFrame.setOnClickListener(v -> onVideoTapped()); playerPane.addView(videoFrame, weight(-1, 0, 1));
    playerView = new PlayerView(this); playerView.setUseController(false); playerView.setFocusable(true); playerView.setOnClickListener(v -> onVideoTapped()); videoFrame.addView(playerView, new FrameLayout.LayoutParams(-1, -1));
    // Starts hidden. It shows messages and fallback buttons when a channel has no usable web page
    // or the embedded browser cannot start.
    playerOverlay = ll(LinearLayout.VERTICAL); playerOverlay.setGravity(Gravity.CENTER); playerOverlay.setBackgroundColor(0xFF081725); videoFrame.addView(playerOverlay, new FrameLayout.LayoutParams(-1, -1)); playerOverlay.setVisibility(View.GONE);
    // Both corner buttons are pinned top-right; the YouTube button's 70dp right margin places it
    // just left of the 54dp expand button.
    videoExpandButton = button("⛶", "Pantalla completa / salir", this::toggleFullscreen); videoExpandButton.setTextSize(20); FrameLayout.LayoutParams expandParams = new FrameLayout.LayoutParams(dp(54), dp(48), Gravity.TOP | Gravity.RIGHT); expandParams.setMargins(0, dp(9), dp(9), 0); videoFrame.addView(videoExpandButton, expandParams);
    // Hidden by default. playChannel shows it only on TV and only for "external-la-septima".
    videoExternalButton = button("↗ YouTube", "Abrir el directo en YouTube o navegador", () -> { if (selected != null) openExternal(selected.externalUrl); }); videoExternalButton.setTextSize(13); FrameLayout.LayoutParams videoExternalParams = new FrameLayout.LayoutParams(dp(112), dp(48), Gravity.TOP | Gravity.RIGHT); videoExternalParams.setMargins(0, dp(9), dp(70), 0); videoFrame.addView(videoExternalButton, videoExternalParams); videoExternalButton.setVisibility(View.GONE);
    title = label("Welsalix TV", 19, TEXT, true); pad(title, 14, 4); playerPane.addView(title, lp(-1, 34));
    status = label("Abriendo catálogo...", 12, MUTED, false); pad(status, 14, 4); playerPane.addView(status, lp(-1, 27));
    HorizontalScrollView videoToolbarScroll = new HorizontalScrollView(this); videoToolbarScroll.setHorizontalScrollBarEnabled(false); videoToolbarScroll.setFillViewport(false); playerPane.addView(videoToolbarScroll, lp(-1, 62));
    // The local name player hides the ExoPlayer field inside createUi, which is why the mute
    // lambda below writes this.player.
    LinearLayout player = ll(LinearLayout.HORIZONTAL); player.setGravity(Gravity.CENTER_VERTICAL); pad(player, 7, 3); videoToolbarScroll.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1));
    addBigButton(player, "◀◀", "Anterior canal", () -> stepChannel(-1), 65); pauseButton = button("▶ Play", "Reproducir o pausar", this::togglePause); pauseButton.setTextSize(17); player.addView(pauseButton, lp(101, 49));
    addBigButton(player, "▶▶", "Siguiente canal", () -> stepChannel(1), 65); fullscreenButton = button("⛶ Pantalla", "Pantalla completa: ocupar toda la pantalla y ocultar la lista", this::toggleFullscreen); fullscreenButton.setTextSize(16); player.addView(fullscreenButton, lp(124, 49));
    // Prefers the channel's web page when safeWebUrl accepts it, then the first stream URL of a
    // playable channel. Otherwise it passes an empty string, which openExternal turns into a
    // toast.
    Button openButton = button("↗ Web", "Abrir en el navegador la web oficial o el vídeo seleccionado", () -> { if (selected == null) { toast("Selecciona un canal"); return; } String url = EmbeddedVideo.safeWebUrl(selected.externalUrl) ? selected.externalUrl : (selected.playable() ? selected.url() : ""); openExternal(url); }); openButton.setTextSize(14); player.addView(openButton, lp(84, 49));
    // Toggles between silence and the saved volume without changing prefs.volume, so unmuting
    // restores the last slider value. The icon is read back from the resulting player volume.
    muteButton = button("🔊", "Silenciar o activar sonido", () -> { if (this.player == null) return; this.player.setVolume(this.player.getVolume() > 0 ? 0 : prefs.volume / 100f); muteButton.setText(this.player.getVolume() > 0 ? "🔊" : "🔇"); });
    muteButton.setTextSize(17); player.addView(muteButton, lp(54, 49));
    volumeBar = new SeekBar(this); volumeBar.setMax(100); volumeBar.setProgress(prefs.volume); volumeBar.setContentDescription("Volumen de Welsalix TV"); player.addView(volumeBar, lp(125, 48));
    // Only changes made by the user are saved and applied; programmatic setProgress calls are
    // ignored.
    volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { if (!fromUser) return; prefs.volume = progress; prefs.save(); if (MainActivity.this.player != null) MainActivity.this.player.setVolume(progress / 100f); } @Override public void onStartTrackingTouch(SeekBar bar) {} @Override public void onStopTrackingTouch(SeekBar bar) {} });

    // The channel panel width depends on the screen width in dp. Below 760dp it takes 45% with a
    // 200dp floor; otherwise it takes 40% clamped to 300–520dp. So 600dp gives 270, 960 gives 384
    // and 1400 gives 520.
    rightPane = ll(LinearLayout.VERTICAL); rightPane.setBackground(bg(PANEL, 12, 0xFF273B4D)); pad(rightPane, 10, 8); int screenWidthDp = (int)(getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density); int rightWidth = screenWidthDp < 760 ? Math.max(200, (int)(screenWidthDp * 0.45f)) : Math.max(300, Math.min(520, (int)(screenWidthDp * 0.40f))); body.addView(rightPane, lp(rightWidth, -1));
    LinearLayout channelHeader = ll(LinearLayout.HORIZONTAL); channelHeader.setGravity(Gravity.CENTER_VERTICAL); rightPane.addView(channelHeader, lp(-1, tvMode ? 43 : 31)); channelHeader.addView(label("MIS CANALES", 15, TEXT, true), weight(0, -1, 1));
    if (tvMode) { firstChannelButton = button("↑ Primero", "Ir al primer canal de la lista", this::focusFirstChannel); firstChannelButton.setTextSize(14); channelHeader.addView(firstChannelButton, lp(104, 40)); }
    search = new EditText(this); search.setSingleLine(true); search.setTextSize(15); search.setTextColor(TEXT); search.setHintTextColor(MUTED); search.setHint("Buscar por nombre, país o etiqueta"); search.setBackground(bg(BG, 9, 0xFF2A465D)); pad(search, 12, 5); rightPane.addView(search, lp(-1, 44));
    // Each keystroke updates query and restarts a 150ms debounce, so fast typing leads to one list
    // rebuild.
    search.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) { query = s.toString(); scheduleRowsUpdate(150); } @Override public void afterTextChanged(Editable s) {} });
    LinearLayout filterBar = ll(LinearLayout.HORIZONTAL); rightPane.addView(filterBar, lp(-1, 45));
    categoryFilter = new Spinner(this); languageFilter = new Spinner(this); filterBar.addView(categoryFilter, weight(0, 42, 1)); filterBar.addView(languageFilter, weight(0, 42, 1));
    // On TV, touch on the spinners is consumed and opens showFilterChoice's dialog on release
    // instead of the spinner's own dropdown.
    if (tvMode) { categoryFilter.setOnTouchListener((v, e) -> { if (e.getAction() == MotionEvent.ACTION_UP) showFilterChoice(true); return true; }); languageFilter.setOnTouchListener((v, e) -> { if (e.getAction() == MotionEvent.ACTION_UP) showFilterChoice(false); return true; }); }
    // A position is applied only when its value differs from the stored one. The re-selection done
    // by rebuildFilters and showFilterChoice therefore never starts a second world lookup.
    categoryFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (position < 0 || position >= parent.getCount()) return; Object option = parent.getItemAtPosition(position); String value = option == null ? "Todas" : String.valueOf(option); if (!value.equals(selectedCategory)) { selectedCategory = value; requestWorldwideFilter(); } } @Override public void onNothingSelected(AdapterView<?> parent) {} });
    languageFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { if (position < 0 || position >= parent.getCount()) return; Object option = parent.getItemAtPosition(position); String value = option == null ? "Todos" : String.valueOf(option); if (!value.equals(selectedLanguage)) { selectedLanguage = value; requestWorldwideFilter(); } } @Override public void onNothingSelected(AdapterView<?> parent) {} });
    count = label("", 12, MUTED, false); count.setMaxLines(2); rightPane.addView(count, lp(-1, 41));
    // Items can take focus because each row holds a focusable text area and several small buttons
    // that the D-pad must reach.
    listView = new ListView(this); listView.setBackgroundColor(PANEL); listView.setDividerHeight(dp(1)); listView.setCacheColorHint(PANEL); listView.setSmoothScrollbarEnabled(true); listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE); listView.setItemsCanFocus(true); adapter = new ChannelAdapter(); listView.setAdapter(adapter); rightPane.addView(listView, weight(-1, 0, 1));
    // The ListView swaps in this label whenever the adapter reports zero rows.
    TextView empty = label("No hay canales que coincidan con esta búsqueda o idioma.", 15, MUTED, false); empty.setGravity(Gravity.CENTER); pad(empty, 15, 12); rightPane.addView(empty, weight(-1, 0, 1)); listView.setEmptyView(empty);
    listView.setOnItemClickListener((parent, view, position, id) -> { if (position >= 0 && position < rows.size()) playChannel(rows.get(position), false); });
    tvRemoteHelp = label(tvMode ? "  MANDO: Menú = activar ratón virtual | Botón ↑ Primero = volver al inicio" : "  Pantalla completa: Pantalla o tecla Menú | ↑ ↓ cambiar canal | OK pausa | Atrás salir", 11, MUTED, false); root.addView(tvRemoteHelp, lp(-1, 25));
    // Posted so the root has real dimensions. The default cursor spot is 76% across and 49% down,
    // which falls over the channel panel.
    if (tvMode) screenRoot.post(() -> { if (tvMouseX < 0) tvMouseX = screenRoot.getWidth() * 0.76f; if (tvMouseY < 0) tvMouseY = screenRoot.getHeight() * 0.49f; positionTvCursor(); });
    // Focusing playerView first means the D-pad starts on the video, where dispatchKeyEvent maps
    // Up and Down to channel changes.
    rebuildFilters(); playerView.requestFocus();
  }

  /**
   * Fills both spinners with the "all" entry first, then the WorldDiscovery lists, then every
   * category and language found in channels. The LinkedHashSet drops repeats, and everything after
   * index 0 is sorted case-insensitively so the "all" entry stays on top. If the current choice is
   * gone, indexOf returns -1 and position 0 is selected instead.
   */
  private void rebuildFilters() {
    if (categoryFilter == null || languageFilter == null) return;
    LinkedHashSet<String> categories = new LinkedHashSet<>(); LinkedHashSet<String> languages = new LinkedHashSet<>();
    categories.add("Todas"); languages.add("Todos");
    for (String category : WorldDiscovery.CATEGORIES) categories.add(category);
    for (String language : WorldDiscovery.LANGUAGES) languages.add(language);
    for (Channel channel : channels) { categories.add(channel.category); languages.add(channel.language); }
    ArrayList<String> categoryList = new ArrayList<>(categories); ArrayList<String> languageList = new ArrayList<>(languages);
    if (categoryList.size() > 1) Collections.sort(categoryList.subList(1, categoryList.size()), String.CASE_INSENSITIVE_ORDER);
    if (languageList.size() > 1) Collections.sort(languageList.subList(1, languageList.size()), String.CASE_INSENSITIVE_ORDER);
    ArrayAdapter<String> categoryAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, categoryList); categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, languageList); languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    categoryFilter.setAdapter(categoryAdapter); languageFilter.setAdapter(languageAdapter);
    int categoryIndex = categoryList.indexOf(selectedCategory); categoryFilter.setSelection(Math.max(0, categoryIndex));
    int languageIndex = languageList.indexOf(selectedLanguage); languageFilter.setSelection(Math.max(0, languageIndex));
    updateTvFilterLabels();
  }

  private void updateTvFilterLabels() { if (categoryTvButton != null) categoryTvButton.setText("Categoría: " + selectedCategory); if (languageTvButton != null) languageTvButton.setText("Idioma: " + selectedLanguage); }

  /**
   * Shows the spinner's entries as a single-choice dialog with the current value checked. The
   * field is updated before setSelection, so the spinner's listener sees an unchanged value and
   * does not request a second lookup. The dialog then closes and focus returns to the spinner on
   * the next frame.
   */
  private void showFilterChoice(boolean category) {
    Spinner filter = category ? categoryFilter : languageFilter;
    SpinnerAdapter adapterSource = filter.getAdapter();
    if (adapterSource == null || adapterSource.getCount() == 0) return;
    int count = adapterSource.getCount(); String[] options = new String[count];
    String current = category ? selectedCategory : selectedLanguage; int currentIndex = 0;
    for (int i = 0; i < count; i++) { options[i] = String.valueOf(adapterSource.getItem(i)); if (options[i].equals(current)) currentIndex = i; }
    new AlertDialog.Builder(this).setTitle(category ? "Categoría" : "Idioma").setSingleChoiceItems(options, currentIndex, (dialog, which) -> {
      if (which < 0 || which >= options.length) return;
      if (category) { selectedCategory = options[which]; categoryFilter.setSelection(which); }
      else { selectedLanguage = options[which]; languageFilter.setSelection(which); }
      updateTvFilterLabels(); requestWorldwideFilter(); dialog.dismiss(); if (filter != null) filter.post(filter::requestFocus);
    }).setNegativeButton("Cancelar", null).show();
  }

  /**
   * Scrolls to the top, then repeats the move after layout because the first row's views only
   * exist once the list has been laid out again. Focus goes to that row's tagged text area, which
   * ChannelAdapter creates, or to the list itself if the row is not there yet.
   */
  private void focusFirstChannel() {
    if (listView == null || rows.isEmpty()) return;
    listView.setSelectionFromTop(0, 0);
    listView.post(() -> {
      if (isFinishing() || rows.isEmpty()) return;
      listView.setSelectionFromTop(0, 0);
      View first = listView.getChildAt(0);
      View text = first == null ? null : first.findViewWithTag("welsalix-channel-primary");
      if (text != null) text.requestFocus(); else listView.requestFocus();
    });
  }

  /**
   * Walks up the parent chain from view and reports whether it reaches container. A null view or a
   * chain that leaves the View hierarchy counts as not inside.
   */
  private boolean inside(View container, View view) {
    if (container == null || view == null) return false;
    while (view != null) {
      if (view == container) return true;
      if (view.getParent() instanceof View) view = (View) view.getParent();
      else return false;
    }
    return false;
  }

  /**
   * Returns a channel only while focus is inside the list. The id remembered by the TV focus
   * listener wins if that channel is still in rows; otherwise the ListView's selected position is
   * used, and null is returned when neither gives a row.
   */
  private Channel focusedListChannel() {
    View focus = getCurrentFocus();
    if (!inside(listView, focus)) return null;
    Channel remembered = find(focusedChannelId);
    if (remembered != null) {
      for (Channel channel : rows) if (channel.id.equals(remembered.id)) return channel;
    }
    int position = listView.getSelectedItemPosition();
    if (position >= 0 && position < rows.size()) return rows.get(position);
    return null;
  }

  /**
   * Context menu for a list channel, opened with the fast-forward key. The item index picks the
   * action. Favorite and skip toggle with Set.add: a false result means the id was already there,
   * so it is removed. Adding a favorite also pins a channel that only appears through the world
   * filter.
   */
  private void showChannelActions(Channel channel) {
    if (channel == null) return;
    String[] items = {
        "Reproducir",
        "Favorito: " + (prefs.favorites.contains(channel.id) ? "quitar" : "añadir"),
        "Saltar en zapping: " + (prefs.skipped.contains(channel.id) ? "no" : "sí"),
        "Subir en la lista", "Bajar en la lista", "Editar u ocultar canal", "Ir al primer canal"
    };
    // "Ir al primer canal" waits 120ms so the dialog has closed before focus moves to the list.
    new AlertDialog.Builder(this).setTitle(channel.name).setItems(items, (dialog, action) -> {
      if (action == 0) playChannel(channel, false);
      else if (action == 1) { if (!prefs.favorites.add(channel.id)) prefs.favorites.remove(channel.id); if (prefs.favorites.contains(channel.id)) pinWorldwide(channel); prefs.save(); updateRows(false, false); }
      else if (action == 2) { if (!prefs.skipped.add(channel.id)) prefs.skipped.remove(channel.id); prefs.save(); updateRows(false, false); }
      else if (action == 3) reorder(channel, -1);
      else if (action == 4) reorder(channel, 1);
      else if (action == 5) editChannel(channel);
      else if (action == 6) ui.postDelayed(this::focusFirstChannel, 120);
    }).setNegativeButton("Cerrar", null).show();
  }

  /**
   * Created in onCreate and used from both the world filter and the Explore dialog, always on the
   * worldIo thread.
   */
  private WorldCatalogCache worldCache;
  /**
   * Cached result of sortedActive; null means stale. Every change to channels, order or
   * worldFiltered resets it.
   */
  private List<Channel> activeCandidates;

  /**
   * Starts a lookup for the current category and language. It cancels any queued lookup, takes a
   * new ticket and clears earlier world results. It then returns at once with local rows when no
   * international list applies. Otherwise it waits 300ms, fetches on worldIo and posts the
   * filtered result back, and a newer ticket discards it at any step.
   */
  private void requestWorldwideFilter() {
    if (pendingWorldLookup != null) { ui.removeCallbacks(pendingWorldLookup); pendingWorldLookup = null; }
    int ticket = ++worldTicket;
    String category = selectedCategory, language = selectedLanguage;
    String categoryCode = WorldDiscovery.categoryCode(category), languageCode = WorldDiscovery.languageCode(language);
    worldFiltered = Collections.emptyList(); activeCandidates = null; worldLoading = false; worldMessage = "";
    // A null code means the choice has no international list. When neither choice has one, only
    // local channels are filtered.
    if (categoryCode == null && languageCode == null) { updateRows(true, false); return; }
    // A category that is not the "all" entry and has no code is a user-made label, so the list
    // stays local and says why.
    if (!"Todas".equals(category) && categoryCode == null) { worldMessage = "Categoría personal: solo canales locales"; updateRows(true, false); return; }
    if (!"Todos".equals(language) && languageCode == null) { worldMessage = "Idioma sin lista internacional: se muestran los locales"; updateRows(true, false); return; }
    // The list shows the loading state right away, before the 300ms debounce has even run.
    worldLoading = true; worldMessage = "Consultando catálogo mundial..."; updateRows(true, false);
    pendingWorldLookup = () -> {
      pendingWorldLookup = null;
      worldIo.execute(() -> {
        // Checked before any network work, so a choice that has already been replaced costs
        // nothing.
        if (ticket != worldTicket) return;
        // The error text is set in advance and cleared only when every requested fetch returns
        // without throwing. A language failure after a category success keeps the category results
        // but still shows the message.
        List<Channel> categoryResults = Collections.emptyList(), languageResults = Collections.emptyList(); String error = "Catálogo mundial no disponible; conserva tus canales locales";
        try {
          // Arguments follow the WORLD_SOURCES column order: query type, code, category label and
          // language. Category queries use "Sin identificar" as the language and language queries
          // use "Internacionales" as the category.
          if (categoryCode != null) categoryResults = worldCache.get("categoría", categoryCode, WorldDiscovery.categoryLabel(category), "Sin identificar");
          if (ticket != worldTicket) return;
          if (languageCode != null) languageResults = worldCache.get("idioma", languageCode, "Internacionales", language);
          error = "";
        } catch (Exception ignored) {}
        if (ticket != worldTicket) return;
        List<Channel> filtered = WorldDiscovery.filtered(category, language, categoryResults, languageResults); String finalError = error;
        ui.post(() -> {
          // The result is applied only if the activity is alive and no newer lookup has started
          // since this one took its ticket.
          if (isFinishing() || isDestroyed() || ticket != worldTicket) return;
          worldFiltered = filtered; activeCandidates = null; worldLoading = false;
          // An empty error with no matches gives a "no matches" note. On success with matches the
          // message stays empty, so the summary shows the count instead.
          worldMessage = finalError.isEmpty() && filtered.isEmpty() ? "Sin directos internacionales coincidentes" : finalError;
          updateRows(false, false);
        });
      });
    };
    ui.postDelayed(pendingWorldLookup, 300);
  }

  /**
   * Merges the sorted local list with worldFiltered. A world channel is skipped when its id, any
   * of its URLs, or its name slug plus language code is already present. The merged list is then
   * re-sorted: ids in prefs.order keep their rank, and the rest follow at base plus merged
   * position. With 3 saved ids the base is 103, so an unranked channel at position 5 sorts as 108.
   */
  private List<Channel> sortedActive() {
    if (activeCandidates != null) return activeCandidates;
    ArrayList<Channel> merged = new ArrayList<>(sorted());
    if (worldFiltered.isEmpty()) { activeCandidates = merged; return merged; }
    HashSet<String> ids = new HashSet<>(); HashSet<String> urls = new HashSet<>(); HashSet<String> slugs = new HashSet<>();
    for (Channel channel : merged) { ids.add(channel.id); urls.addAll(channel.urls); slugs.add(Channel.slug(channel.name) + "/" + WorldDiscovery.languageCode(channel.language)); }
    for (Channel channel : worldFiltered) {
      if (ids.contains(channel.id)) continue;
      boolean sharesUrl = false; for (String value : channel.urls) if (urls.contains(value)) { sharesUrl = true; break; }
      String slug = Channel.slug(channel.name) + "/" + WorldDiscovery.languageCode(channel.language);
      if (!sharesUrl && !slugs.contains(slug)) { merged.add(channel); ids.add(channel.id); urls.addAll(channel.urls); slugs.add(slug); }
    }
    HashMap<String, Integer> rank = new HashMap<>();
    for (int i = 0; i < prefs.order.size(); i++) rank.put(prefs.order.get(i), i);
    HashMap<String, Integer> fallback = new HashMap<>();
    // Fallback positions come from the merged list before sorting. Unranked local channels
    // therefore keep sorted()'s order, and world channels follow after them.
    for (int i = 0; i < merged.size(); i++) fallback.put(merged.get(i).id, i);
    final int base = prefs.order.size() + 100;
    Collections.sort(merged, (a, b) -> Integer.compare(rank.containsKey(a.id) ? rank.get(a.id) : base + fallback.get(a.id), rank.containsKey(b.id) ? rank.get(b.id) : base + fallback.get(b.id)));
    activeCandidates = merged; return merged;
  }

  /**
   * Makes a channel that is shown only through the world filter permanent. It does nothing for
   * channels already in byId or not playable, and stops at 300 imported channels. The copy goes to
   * prefs.imported, while the shown instance joins the in-memory list.
   */
  private void pinWorldwide(Channel channel) {
    if (channel == null || byId.containsKey(channel.id) || !channel.playable()) return;
    if (prefs.imported.size() >= 300) { toast("Límite de canales personalizados alcanzado"); return; }
    prefs.imported.add(WorldDiscovery.copy(channel)); channels.add(channel); byId.put(channel.id, channel); activeCandidates = null; prefs.save();
  }

  private String joinTags(List<String> values, String separator) {
    StringBuilder output = new StringBuilder(); for (String value : values) { if (output.length() > 0) output.append(separator); output.append(value); } return output.toString();
  }

  /**
   * Debounces list rebuilds: any queued rebuild is removed and a new one scheduled, so typing
   * three letters within 150ms triggers a single updateRows.
   */
  private void scheduleRowsUpdate(long delay) { if (pendingFilter != null) ui.removeCallbacks(pendingFilter); pendingFilter = () -> { pendingFilter = null; if (!isFinishing()) updateRows(false, false); }; ui.postDelayed(pendingFilter, delay); }

  /**
   * Builds lazily the text a query is matched against: the slug of name, category, language,
   * country and tags, with hyphens turned back into spaces. Once the cache passes 8000 entries it
   * is emptied in one go rather than trimmed.
   */
  private String searchable(Channel channel) {
    String value = searchCache.get(channel.id);
    if (value == null) { value = Channel.slug(channel.name + " " + channel.category + " " + channel.language + " " + channel.country + " " + joinTags(channel.tags, " ")).replace('-', ' '); if (searchCache.size() > 8000) searchCache.clear(); searchCache.put(channel.id, value); }
    return value;
  }

  /**
   * Rebuilds rows from sortedActive. A channel must pass the hidden-view test, the favorites
   * filter, the category and language matches, and the search. A pending debounced rebuild is
   * cancelled because this call covers it. The scroll position is read before notifyDataSetChanged
   * so it can be restored afterwards.
   */
  private void updateRows(boolean resetScroll, boolean centerSelected) {
    if (listView == null || adapter == null) return; if (pendingFilter != null) { ui.removeCallbacks(pendingFilter); pendingFilter = null; }
    int firstVisible = listView.getFirstVisiblePosition(); View firstView = listView.getChildAt(0); int firstOffset = firstView == null ? 0 : firstView.getTop();
    // The query is normalized the same way as searchable, so both sides of contains() compare the
    // same form.
    ArrayList<Channel> out = new ArrayList<>(); String needle = Channel.slug(query).replace('-', ' ').trim();
    for (Channel channel : sortedActive()) {
      // In hidden view only hidden channels pass; in normal view hidden channels are dropped, so
      // the two views never overlap.
      boolean hidden = prefs.hidden.contains(channel.id); if (showingHidden ? !hidden : hidden) continue; if (favoritesOnly && !prefs.favorites.contains(channel.id)) continue;
      if (!WorldDiscovery.matchesCategory(channel, selectedCategory) || !WorldDiscovery.matchesLanguage(channel, selectedLanguage)) continue;
      if (!needle.isEmpty() && !searchable(channel).contains(needle)) continue; out.add(channel);
    }
    rows = out; adapter.notifyDataSetChanged();
    // Summary line: row count, favorite count and skip count, then one world note, where loading
    // beats a result count and a result count beats a message.
    int skipped = prefs.skipped.size(); String summary = rows.size() + " canales   ·   " + prefs.favorites.size() + " ★   ·   " + skipped + " saltados";
    if (worldLoading) summary += "   ·   🌐 Buscando mundo...";
    else if (!worldFiltered.isEmpty()) summary += "   ·   🌐 " + worldFiltered.size() + " internacionales";
    else if (!worldMessage.isEmpty()) summary += "   ·   " + worldMessage;
    count.setText(summary);
    // Scroll restore runs after layout and clamps to the new length. For example, if the first
    // visible row was 40 and only 12 rows remain, row 11 ends up at the top. With resetScroll the
    // list returns to row 0 with no offset.
    if (!rows.isEmpty() && centerSelected) centerOnSelected();
    else if (!rows.isEmpty()) { final int position = resetScroll ? 0 : Math.min(firstVisible, rows.size() - 1); listView.post(() -> { if (!isFinishing() && !rows.isEmpty()) listView.setSelectionFromTop(Math.min(position, rows.size() - 1), resetScroll ? 0 : firstOffset); }); }
    // Badge showing how many channels the unseen count reports; it is blank at zero.
    int unseen = unseenCount(); newCount.setText(unseen > 0 ? "  " + unseen + " NUEVOS  " : "");
  }

  /**
   * A channel counts as new only if it is playable, known, in newItems, not yet reviewed and not
   * hidden.
   */
  private int unseenCount() { int value = 0; for (Channel channel : channels) if (channel.playable() && prefs.known.contains(channel.id) && !prefs.reviewed.contains(channel.id) && !prefs.hidden.contains(channel.id) && prefs.newItems.contains(channel.id)) value++; return value; }

  /**
   * Scrolls so the selected row sits near the middle: half the list height minus 34dp, never
   * negative. It is posted so the height is measured first, and does nothing if the selection is
   * filtered out.
   */
  private void centerOnSelected() {
    if (selected == null || listView == null) return;
    for (int index = 0; index < rows.size(); index++) if (rows.get(index).id.equals(selected.id)) { final int finalIndex = index; listView.post(() -> { int offset = Math.max(0, listView.getHeight() / 2 - dp(34)); listView.setSelectionFromTop(finalIndex, offset); }); return; }
  }

  /**
   * Compact 38×42dp icon buttons used for the per-row actions and in the Explore dialog.
   */
  private void addSmall(LinearLayout row, String text, String description, Runnable action, int color) {
    Button button = button(text, description, action); button.setTextSize(15); button.setTextColor(color); LinearLayout.LayoutParams parameters = lp(38, 42); parameters.setMargins(dp(1), 0, dp(1), 0); row.addView(button, parameters);
  }

  /**
   * Adapter over rows. Each getView call builds a fresh row and does not reuse convertView. Item
   * ids come from the channel id's hashCode, and an out-of-range position yields an empty label.
   */
  private final class ChannelAdapter extends BaseAdapter {
    @Override public int getCount() { return rows.size(); }
    @Override public Channel getItem(int position) { return position >= 0 && position < rows.size() ? rows.get(position) : null; }
    @Override public long getItemId(int position) { Channel channel = getItem(position); return channel == null ? -1 : channel.id.hashCode(); }
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      Channel channel = getItem(position); if (channel == null) return label("", 12, MUTED, false);
      // The playing channel gets the active fill and a cyan border, and notifyDataSetChanged in
      // playChannel repaints it.
      LinearLayout item = ll(LinearLayout.HORIZONTAL); item.setGravity(Gravity.CENTER_VERTICAL); pad(item, 3, 3); boolean active = selected != null && channel.id.equals(selected.id); item.setBackground(bg(active ? ACTIVE : PANEL, 6, active ? CYAN : 0xFF1D2C3B));
      // The first two letters of the name, upper-cased, act as a placeholder. An image added on
      // top covers them: the app icon for the author channel, or an https logo fetched by
      // LogoLoader with the channel id passed along.
      FrameLayout icon = new FrameLayout(MainActivity.this); icon.setBackground(bg(active ? CYAN : CARD, 6, 0xFF314C61)); TextView iconText = label(channel.name.substring(0, Math.min(2, channel.name.length())).toUpperCase(Locale.ROOT), 13, TEXT, true); iconText.setGravity(Gravity.CENTER); icon.addView(iconText, new FrameLayout.LayoutParams(-1, -1));
      if (channel.id.equals("canal-del-autor")) { ImageView image = new ImageView(MainActivity.this); image.setImageResource(R.drawable.app_icon); image.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.addView(image, new FrameLayout.LayoutParams(-1, -1)); }
      else if (channel.logo != null && channel.logo.startsWith("https://")) { ImageView image = new ImageView(MainActivity.this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); icon.addView(image, new FrameLayout.LayoutParams(-1, -1)); logos.load(image, channel.logo, channel.id); }
      item.addView(icon, lp(36, 39));
      LinearLayout texts = ll(LinearLayout.VERTICAL); texts.setGravity(Gravity.CENTER_VERTICAL); pad(texts, 7, 0);
      TextView name = label(channel.name, 14, TEXT, true); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); texts.addView(name, lp(-1, 23));
      String detail = channel.category + " · " + channel.language; if (prefs.skipped.contains(channel.id)) detail += " · SALTADO"; if (prefs.hidden.contains(channel.id)) detail += " · OCULTO";
      TextView meta = label(detail, 11, prefs.skipped.contains(channel.id) ? YELLOW : MUTED, false); meta.setSingleLine(true); meta.setEllipsize(TextUtils.TruncateAt.END); texts.addView(meta, lp(-1, 20)); item.addView(texts, weight(0, 50, 1));
      // The text area is the row's main focus target. Its tag lets focusFirstChannel find it. On
      // TV its focus listener records focusedChannelId and repaints both the row and itself.
      texts.setFocusable(true); texts.setClickable(true); texts.setTag("welsalix-channel-primary"); if (tvMode) { texts.setBackground(bg(active ? ACTIVE : CARD, 7, 0)); texts.setOnFocusChangeListener((v, hasFocus) -> { if (hasFocus) focusedChannelId = channel.id; item.setBackground(hasFocus ? tvFocusBg(0xFF1A4D6C, 7, YELLOW) : bg(active ? ACTIVE : PANEL, 6, active ? CYAN : 0xFF1D2C3B)); texts.setBackground(bg(hasFocus ? 0xFF1A4D6C : (active ? ACTIVE : CARD), 7, 0)); }); }
      texts.setOnClickListener(v -> playChannel(channel, false)); texts.setOnLongClickListener(v -> { editChannel(channel); return true; });
      // Star toggle with the same Set.add idiom as the menus. Starring a channel that comes only
      // from the world filter also pins it into the saved list.
      addSmall(item, prefs.favorites.contains(channel.id) ? "★" : "☆", "Añadir o quitar favorito", () -> { if (!prefs.favorites.add(channel.id)) prefs.favorites.remove(channel.id); if (prefs.favorites.contains(channel.id)) pinWorldwide(channel); prefs.save(); updateRows(false, false); }, prefs.favorites.contains(channel.id) ? CYAN : TEXT);
      addSmall(item, prefs.skipped.contains(channel.id) ? "⏩" : "⏭", "Saltar en zapping. No oculta el canal", () -> { if (!prefs.skipped.add(channel.id)) prefs.skipped.remove(channel.id); prefs.save(); updateRows(false, false); }, prefs.skipped.contains(channel.id) ? YELLOW : TEXT);
      addSmall(item, "↑", "Subir un canal en el orden", () -> reorder(channel, -1), TEXT); addSmall(item, "↓", "Bajar un canal en el orden", () -> reorder(channel, 1), TEXT); addSmall(item, "⋯", "Ocultar, editar categoría, idioma y etiquetas", () -> editChannel(channel), TEXT);
      // Clicking anywhere on the row plays it and a long press opens the edit menu; the 62dp
      // minimum height keeps rows at a steady size for remote navigation.
      item.setOnClickListener(v -> playChannel(channel, false)); item.setOnLongClickListener(v -> { editChannel(channel); return true; }); item.setMinimumHeight(dp(62)); return item;
    }
  }

  /**
   * Moves a channel relative to what the user sees. It finds the visible neighbour in rows, swaps
   * the two inside the full sortedActive order, then writes that whole order to prefs.order.
   * Example: visible [A, C], full [A, B, C]; moving C up swaps it with A, giving [C, B, A].
   * Afterwards every listed channel has an explicit rank.
   */
  private void reorder(Channel channel, int delta) {
    List<Channel> current = new ArrayList<>(sortedActive()); List<Channel> viewRows = new ArrayList<>(rows);
    int viewPosition = -1; for (int i = 0; i < viewRows.size(); i++) if (viewRows.get(i).id.equals(channel.id)) { viewPosition = i; break; }
    int targetViewPosition = viewPosition + delta; if (viewPosition < 0 || targetViewPosition < 0 || targetViewPosition >= viewRows.size()) return;
    Channel target = viewRows.get(targetViewPosition);
    int from = -1, to = -1; for (int i = 0; i < current.size(); i++) { if (current.get(i).id.equals(channel.id)) from = i; if (current.get(i).id.equals(target.id)) to = i; }
    if (from < 0 || to < 0) return; Collections.swap(current, from, to); prefs.order.clear();
    for (Channel item : current) prefs.order.add(item.id); activeCandidates = null; prefs.save(); updateRows(false, false);
  }

  /**
   * Selects a channel. The embedded web view is closed first, the id is saved as the active one,
   * the source index goes back to 0 and any stale timeout is cancelled. Channels that are not
   * playable stop the player and go to showSpecial; playable ones start at their first URL.
   */
  private void playChannel(Channel channel, boolean center) {
    if (channel == null) return; closeEmbedded(); selected = channel; prefs.activeId = channel.id; prefs.save();
    if (videoExternalButton != null) videoExternalButton.setVisibility(tvMode && "external-la-septima".equals(channel.id) ? View.VISIBLE : View.GONE);
    title.setText(channel.name + "   ·   " + channel.category); sourceIndex = 0; cancelPlayerTimeout();
    if (!channel.playable()) { if (player != null) player.stop(); showSpecial(channel); pauseButton.setText("▶ Play"); }
    else { playerOverlay.setVisibility(View.GONE); if (player != null) playSource(channel); }
    adapter.notifyDataSetChanged(); if (center) centerOnSelected();
  }

  /**
   * The web view is removed from the frame before close() is called.
   */
  private void closeEmbedded() {
    if (embeddedVideo == null) return;
    videoFrame.removeView(embeddedVideo); embeddedVideo.close(); embeddedVideo = null;
  }

  /**
   * Prepares the frame for web content. The player is stopped so its audio does not overlap the
   * page. The corner buttons are raised above the newly added view. If building the web view
   * throws, a message is shown instead, with an external-open button only when the URL passes
   * safeWebUrl, and false is returned so the caller stops.
   */
  private boolean beginEmbedded(String url) {
    closeEmbedded();
    if (player != null) player.stop();
    playerOverlay.setVisibility(View.GONE);
    try {
      embeddedVideo = new EmbeddedVideo(this, new EmbeddedVideo.Host() {
        @Override public void requestFullscreen() { enterFullscreen(); }
        @Override public void openExternally(String externalUrl) { openExternal(externalUrl); }
      });
      videoFrame.addView(embeddedVideo, new FrameLayout.LayoutParams(-1, -1));
      if (videoExpandButton != null) videoExpandButton.bringToFront();
      if (videoExternalButton != null) videoExternalButton.bringToFront();
      return true;
    } catch (RuntimeException error) {
      if (embeddedVideo != null) {
        try { embeddedVideo.close(); } catch (RuntimeException ignored) {}
      }
      embeddedVideo = null;
      playerOverlay.removeAllViews();
      TextView text = label("Web integrada no disponible en este dispositivo", 16, TEXT, true);
      text.setGravity(Gravity.CENTER);
      playerOverlay.addView(text, lp(-1, 74));
      if (EmbeddedVideo.safeWebUrl(url)) {
        Button open = button("Abrir web oficial", "Abrir en navegador externo", () -> openExternal(url));
        playerOverlay.addView(open, lp(-1, 48));
      }
      playerOverlay.setVisibility(View.VISIBLE);
      setStatus("No se puede utilizar el navegador integrado; usa Abrir web oficial.");
      return false;
    }
  }

  /**
   * The author channel's URL is rebuilt from the stored playlist id each time, so an edited
   * playlist takes effect. Without a safe web URL only a message is shown. Otherwise the embedded
   * view loads a YouTube playlist, the YouTube live page for "external-la-septima", or the
   * official page.
   */
  private void showSpecial(Channel channel) {
    if ("canal-del-autor".equals(channel.id)) channel.externalUrl = "https://www.youtube.com/playlist?list=" + prefs.authorPlaylistId;
    if (!EmbeddedVideo.safeWebUrl(channel.externalUrl)) {
      playerOverlay.removeAllViews();
      TextView text = label("No hay una web oficial accesible para este canal", 16, TEXT, true);
      text.setGravity(Gravity.CENTER);
      playerOverlay.addView(text, lp(-1, 74));
      playerOverlay.setVisibility(View.VISIBLE);
      return;
    }
    if (!beginEmbedded(channel.externalUrl)) return;
    if ("canal-del-autor".equals(channel.id)) {
      embeddedVideo.youtubePlaylist(prefs.authorPlaylistId);
      setStatus("YouTube integrado · Si no permite incrustar, pulsa ↗ Web. Los anuncios son de YouTube.");
    } else if ("external-la-septima".equals(channel.id)) {
      // Canal directo público de La Séptima en YouTube.
      embeddedVideo.youtubeLiveChannel("UCOCGPFW1UqPP9zdol7vEK1A");
      // On TV, web focus is requested so remote keys reach the YouTube page.
      if (tvMode) embeddedVideo.requestWebFocus();
      setStatus("La Séptima · YouTube oficial. Si aparecen cookies difíciles de manejar con el mando, pulsa Menú o ↗ YouTube.");
    } else {
      embeddedVideo.officialPage(channel.externalUrl);
      setStatus("Web oficial integrada · Algunas plataformas pueden exigir su propia app, cuenta o publicidad.");
    }
  }

  /**
   * Used once every stream URL has failed. It opens the official page when there is one; otherwise
   * it tries the first stream URL inside the browser.
   */
  private void showWebFallback(Channel channel) {
    if (channel == null || !channel.playable() || channel.urls.isEmpty()) return;
    if (!beginEmbedded(EmbeddedVideo.safeWebUrl(channel.externalUrl) ? channel.externalUrl : channel.url())) return;
    if (EmbeddedVideo.safeWebUrl(channel.externalUrl)) {
      embeddedVideo.officialPage(channel.externalUrl);
      setStatus("Media3 no pudo reproducir esta señal · Abierta la página oficial.");
    }
    else {
      embeddedVideo.hlsFallback(channel.url());
      setStatus("Media3 falló · Probando en navegador (puede estar limitado por CORS o el formato).");
    }
  }

  private void toggleFullscreen() {
    if (fullscreen) exitFullscreen();
    else enterFullscreen();
  }

  /**
   * Tapping the video enters fullscreen. Once in fullscreen, taps toggle the control bar.
   */
  private void onVideoTapped() {
    if (!fullscreen) enterFullscreen();
    else if (fullscreenToolbar != null && fullscreenToolbar.getVisibility() == View.VISIBLE) hideFullscreenControls();
    else showFullscreenControls(false);
  }

  /**
   * Shows the fullscreen bar and restarts the 4.5-second auto-hide. The tap target is hidden so it
   * cannot catch touches meant for the bar. Focus moves to the pause button when asked, or when
   * focus is not already in the bar, so a user already on Exit stays there.
   */
  private void showFullscreenControls(boolean focusButton) {
    if (!fullscreen || fullscreenToolbar == null) return;
    ui.removeCallbacks(fullscreenAutoHide);
    if (fullscreenTapTarget != null) fullscreenTapTarget.setVisibility(View.GONE);
    fullscreenToolbar.setVisibility(View.VISIBLE);
    fullscreenToolbar.bringToFront();
    if (fullscreenPauseButton != null && (focusButton || !fullscreenControls.hasFocus())) {
      fullscreenPauseButton.requestFocus();
    }
    ui.postDelayed(fullscreenAutoHide, FULLSCREEN_UI_DELAY_MS);
  }

  /**
   * Hiding the bar brings back the invisible full-screen tap target and gives it focus, so the
   * next OK press or tap shows the controls again.
   */
  private void hideFullscreenControls() {
    if (!fullscreen) return;
    ui.removeCallbacks(fullscreenAutoHide);
    if (fullscreenToolbar != null) fullscreenToolbar.setVisibility(View.GONE);
    if (fullscreenTapTarget != null) {
      fullscreenTapTarget.setVisibility(View.VISIBLE);
      fullscreenTapTarget.bringToFront();
      fullscreenTapTarget.requestFocus();
    }
  }

  /**
   * Restarts the auto-hide timer, but only while the bar is visible, so key presses on the bar
   * keep it on screen.
   */
  private void keepFullscreenControlsAlive() {
    if (!fullscreen || fullscreenToolbar == null || fullscreenToolbar.getVisibility() != View.VISIBLE) return;
    ui.removeCallbacks(fullscreenAutoHide);
    ui.postDelayed(fullscreenAutoHide, FULLSCREEN_UI_DELAY_MS);
  }

  /**
   * Moves videoFrame into the fullscreen layer and puts a black placeholder with the same weight
   * at its old index, so the panel layout does not jump. The frame is removed before it is added
   * elsewhere, because a view can have only one parent. The tap target and the control bar are
   * added after the frame so they sit on top. The bar is rebuilt on each entry and starts hidden.
   */
  private void enterFullscreen() {
    if (fullscreen || videoFrame == null || fullscreenLayer == null) return;
    fullscreen = true;
    int index = playerPane.indexOfChild(videoFrame);
    videoPlaceholder = new FrameLayout(this);
    videoPlaceholder.setBackgroundColor(Color.BLACK);
    playerPane.removeView(videoFrame);
    playerPane.addView(videoPlaceholder, index, weight(-1, 0, 1));

    fullscreenLayer.removeAllViews();
    fullscreenLayer.addView(videoFrame, new FrameLayout.LayoutParams(-1, -1));

    fullscreenTapTarget = new View(this);
    fullscreenTapTarget.setFocusable(true);
    fullscreenTapTarget.setFocusableInTouchMode(true);
    fullscreenTapTarget.setContentDescription("Mostrar controles de pantalla completa");
    fullscreenTapTarget.setOnClickListener(v -> showFullscreenControls(true));
    fullscreenLayer.addView(fullscreenTapTarget, new FrameLayout.LayoutParams(-1, -1));

    fullscreenControls = ll(LinearLayout.HORIZONTAL); fullscreenControls.setGravity(Gravity.CENTER_VERTICAL);
    fullscreenControls.setBackgroundColor(0xE9081929); pad(fullscreenControls, 8, 2);
    addBigButton(fullscreenControls, "◀◀", "Canal anterior", () -> stepChannel(-1), 75);
    fullscreenPauseButton = button("⏯ Pausa", "Pausar o reanudar", this::togglePause); fullscreenPauseButton.setTextSize(16); fullscreenControls.addView(fullscreenPauseButton, lp(102, 49));
    addBigButton(fullscreenControls, "▶▶", "Canal siguiente", () -> stepChannel(1), 75);
    Button exit = button("⤢ Salir", "Salir de pantalla completa", this::exitFullscreen); exit.setTextSize(17); fullscreenControls.addView(exit, lp(112, 49));

    fullscreenToolbar = new HorizontalScrollView(this);
    fullscreenToolbar.setHorizontalScrollBarEnabled(false);
    fullscreenToolbar.addView(fullscreenControls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, -1));
    FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(-1, dp(61), Gravity.TOP);
    fullscreenLayer.addView(fullscreenToolbar, toolbarParams);
    fullscreenLayer.setVisibility(View.VISIBLE);
    if (tvCursor != null) tvCursor.setVisibility(View.GONE);
    fullscreenLayer.setFocusableInTouchMode(true);
    if (fullscreenButton != null) fullscreenButton.setText("⤢ Salir");
    if (videoExpandButton != null) videoExpandButton.setVisibility(View.GONE);
    // The fullscreen pause label is synced with the player's current state, since
    // onIsPlayingChanged only fires on later changes.
    if (player != null && player.isPlaying()) fullscreenPauseButton.setText("⏸ Pausa");
    else fullscreenPauseButton.setText("▶ Play");
    hideFullscreenControls();
  }

  /**
   * Reverses enterFullscreen. The placeholder is removed and videoFrame goes back to index 0, the
   * first child of playerPane where createUi put it. The fullscreen views are dropped and their
   * fields nulled, so later checks see no bar. The cursor comes back only if mouse mode is on.
   */
  private void exitFullscreen() {
    if (!fullscreen) return;
    ui.removeCallbacks(fullscreenAutoHide);
    fullscreen = false;
    fullscreenLayer.removeView(videoFrame);
    if (videoPlaceholder != null) {
      playerPane.removeView(videoPlaceholder);
      videoPlaceholder = null;
    }
    playerPane.addView(videoFrame, 0, weight(-1, 0, 1));
    fullscreenLayer.removeAllViews();
    fullscreenLayer.setVisibility(View.GONE);
    if (tvCursor != null && tvMouseEnabled) tvCursor.setVisibility(View.VISIBLE);
    fullscreenControls = null; fullscreenToolbar = null; fullscreenTapTarget = null; fullscreenPauseButton = null;
    if (fullscreenButton != null) fullscreenButton.setText("⛶ Pantalla");
    if (videoExpandButton != null) {
      videoExpandButton.setText("⛶");
      videoExpandButton.setVisibility(View.VISIBLE);
    }
    playerView.requestFocus();
  }

  /**
   * Only https links are opened, as a BROWSABLE view intent; anything else, or a device with no
   * handler, ends in a toast.
   */
  private void openExternal(String url) { if (url == null || !url.startsWith("https://")) { toast("Enlace externo no disponible"); return; } Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); intent.addCategory(Intent.CATEGORY_BROWSABLE); try { startActivity(intent); } catch (ActivityNotFoundException error) { toast("No hay una aplicación compatible. Instala YouTube o un navegador en Fire TV."); } }

  /**
   * Tries the next URL of the channel, unless the selection has changed in the meantime.
   * sourceIndex is incremented after the read, so a value of 1 means the first attempt. With two
   * URLs: url[0] runs, an error moves to url[1], and a second error finds index 2 ≥ 2 and opens
   * the web fallback.
   */
  private void playSource(Channel channel) {
    if (player == null || selected == null || !channel.id.equals(selected.id)) return;
    if (sourceIndex >= channel.urls.size()) { player.stop(); showWebFallback(channel); return; }
    String url = channel.urls.get(sourceIndex++); setStatus(sourceIndex == 1 ? "Conectando…" : "Probando señal alternativa…");
    try {
      player.setMediaItem(new MediaItem.Builder().setUri(url).setMimeType(mimeType(url)).build()); player.prepare(); player.play();
      final String expectedChannel = channel.id; final int currentSource = sourceIndex;
      // The timeout acts only if the same channel and the same attempt are still buffering after
      // 23 seconds; a later switch makes it do nothing.
      playerTimeout = () -> { if (selected != null && selected.id.equals(expectedChannel) && sourceIndex == currentSource && player != null && player.getPlaybackState() == Player.STATE_BUFFERING) switchToAlternativeSource(); };
      ui.postDelayed(playerTimeout, 23000);
    } catch (Exception error) { switchToAlternativeSource(); }
  }

  /**
   * Picks DASH when the URL path, ignoring case and query string, ends in .mpd, so a path ending
   * in .MPD followed by a query is still DASH. Every other URL is treated as HLS.
   */
  static String mimeType(String url) {
    String path = Uri.parse(url).getPath();
    return path != null && path.toLowerCase(Locale.ROOT).endsWith(".mpd") ? MimeTypes.APPLICATION_MPD : MimeTypes.APPLICATION_M3U8;
  }

  /**
   * Clears the current attempt's timeout before trying the next URL, so an old timer cannot skip
   * an extra source.
   */
  private void switchToAlternativeSource() { cancelPlayerTimeout(); if (selected != null && selected.playable()) playSource(selected); }

  private void cancelPlayerTimeout() { if (playerTimeout != null) { ui.removeCallbacks(playerTimeout); playerTimeout = null; } }

  private void setStatus(String text) { if (status != null) status.setText(text); }

  /**
   * When a web view is showing, YouTube pages get a hint to use their own button and other pages
   * receive pauseHtmlVideo. Otherwise the native player switches between play and pause.
   */
  private void togglePause() {
    if (selected == null) return;
    if (embeddedVideo != null) {
      if (embeddedVideo.isShowingYoutube()) toast("Usa el botón Play del reproductor de YouTube");
      else embeddedVideo.pauseHtmlVideo();
      return;
    }
    if (player == null) return;
    if (player.isPlaying()) player.pause();
    else player.play();
  }

  /**
   * Zapping includes playable channels plus the one YouTube-backed special channel.
   */
  private boolean isZappable(Channel channel) { return channel != null && (channel.playable() || "external-la-septima".equals(channel.id)); }

  /**
   * Builds the zapping ring from visible rows, leaving out hidden and skipped channels and, when
   * zapFavorites is on, non-favorites. If that ring is empty it falls back to all sorted channels
   * without the favorites rule. The modulo wraps both ways: with 5 channels, +1 from index 4 gives
   * 0. When the current channel is not in the ring, +1 gives index 0 and -1 gives index 3.
   */
  private void stepChannel(int delta) {
    List<Channel> zappable = new ArrayList<>();
    for (Channel candidate : rows) if (isZappable(candidate) && !prefs.hidden.contains(candidate.id) && !prefs.skipped.contains(candidate.id) && (!prefs.zapFavorites || prefs.favorites.contains(candidate.id))) zappable.add(candidate);
    if (zappable.isEmpty()) for (Channel candidate : sorted()) if (isZappable(candidate) && !prefs.hidden.contains(candidate.id) && !prefs.skipped.contains(candidate.id)) zappable.add(candidate);
    if (zappable.isEmpty()) { toast("No hay canales disponibles para zapping"); return; }
    int index = -1; for (int i = 0; i < zappable.size(); i++) if (selected != null && selected.id.equals(zappable.get(i).id)) { index = i; break; }
    playChannel(zappable.get((index + delta + zappable.size()) % zappable.size()), true);
  }

  private void toggleTvMouse() {
    setTvMouse(!tvMouseEnabled);
  }

  /**
   * Does nothing off TV. Each change goes back to move mode. The cursor stays hidden during
   * fullscreen, and gets the default 76%/49% spot if it was never placed.
   */
  private void setTvMouse(boolean enabled) {
    if (!tvMode) return;
    tvMouseEnabled = enabled; tvMouseScroll = false;
    if (tvMouseButton != null) tvMouseButton.setText(enabled ? "Ratón ON" : "Ratón OFF");
    if (tvCursor != null) tvCursor.setVisibility(enabled && !fullscreen ? View.VISIBLE : View.GONE);
    if (enabled && tvMouseX < 0 && screenRoot != null) { tvMouseX = screenRoot.getWidth() * 0.76f; tvMouseY = screenRoot.getHeight() * 0.49f; }
    positionTvCursor(); updateTvMouseHelp();
    if (enabled) toast("Ratón: flechas mover, OK clic, Play/Pausa desplazar, Menú salir");
  }

  private void updateTvMouseHelp() {
    if (tvRemoteHelp == null || !tvMode) return;
    if (!tvMouseEnabled) tvRemoteHelp.setText("  MANDO: Menú = activar ratón virtual | ↑ Primero = inicio de la lista");
    else if (tvMouseScroll) tvRemoteHelp.setText("  DESPLAZAR: flechas hacen scroll | OK clic | Play/Pausa mover | Menú salir");
    else tvRemoteHelp.setText("  RATÓN: flechas mover | OK clic | Play/Pausa desplazar | Menú salir");
  }

  /**
   * Keeps the cursor point inside the screen: at least 13dp from the left and top, 31dp from the
   * right and 40dp from the bottom. It waits until the root has been measured.
   */
  private void positionTvCursor() {
    if (tvCursor == null || screenRoot == null) return;
    int width = screenRoot.getWidth(), height = screenRoot.getHeight(); if (width <= 0 || height <= 0) return;
    tvMouseX = Math.max(dp(13), Math.min(width - dp(31), tvMouseX));
    tvMouseY = Math.max(dp(13), Math.min(height - dp(40), tvMouseY));
    tvCursor.pointTo(tvMouseX, tvMouseY, tvMouseScroll);
  }

  /**
   * Held arrows speed up: 19dp on the first press, 30dp for repeats 1–4, 45dp for 5–9 and 74dp
   * from the tenth repeat on.
   */
  private void moveTvCursor(int directionX, int directionY, int repeatCount) {
    int step = dp(repeatCount >= 10 ? 74 : repeatCount >= 5 ? 45 : repeatCount > 0 ? 30 : 19);
    tvMouseX += directionX * step; tvMouseY += directionY * step; positionTvCursor();
  }

  /**
   * Sends one synthetic touch-screen event through screenRoot's normal touch dispatch, then
   * recycles it.
   */
  private void sendTvTouch(long startTime, long eventTime, int action, float x, float y) {
    MotionEvent event = MotionEvent.obtain(startTime, eventTime, action, x, y, 0);
    event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
    screenRoot.dispatchTouchEvent(event);
    event.recycle();
  }

  /**
   * A click is a down and an up at the cursor, both dispatched at once but stamped 55ms apart so
   * views see a short tap. It does nothing in fullscreen.
   */
  private void clickTvCursor() {
    if (screenRoot == null || fullscreen) return;
    long time = SystemClock.uptimeMillis();
    sendTvTouch(time, time, MotionEvent.ACTION_DOWN, tvMouseX, tvMouseY);
    sendTvTouch(time, time + 55, MotionEvent.ACTION_UP, tvMouseX, tvMouseY);
  }

  /**
   * Converts the view's window position to root-relative coordinates so it can be compared with
   * the cursor, which is stored relative to screenRoot.
   */
  private boolean cursorOnView(View view) {
    if (view == null || !view.isShown() || screenRoot == null) return false;
    int[] viewLocation = new int[2], rootLocation = new int[2];
    view.getLocationInWindow(viewLocation); screenRoot.getLocationInWindow(rootLocation);
    float left = viewLocation[0] - rootLocation[0], top = viewLocation[1] - rootLocation[1];
    return tvMouseX >= left && tvMouseY >= top && tvMouseX < left + view.getWidth() && tvMouseY < top + view.getHeight();
  }

  /**
   * Vertical scrolling over the channel list uses smoothScrollBy: 180dp in 170ms. Anywhere else a
   * synthetic drag runs from 106dp ahead of the cursor to 106dp behind it. Pressing Down thus
   * moves the finger upward, revealing lower content. Five moves follow 20ms apart, and the up
   * comes at 120ms, with points kept 12–22dp inside the edges.
   */
  private void scrollAtTvCursor(int directionX, int directionY) {
    if (screenRoot == null || fullscreen) return;
    if (directionX == 0 && directionY != 0 && cursorOnView(listView)) { listView.smoothScrollBy(directionY * dp(180), 170); return; }
    float distance = dp(106);
    float x = Math.max(dp(22), Math.min(screenRoot.getWidth() - dp(22), tvMouseX));
    float y = Math.max(dp(22), Math.min(screenRoot.getHeight() - dp(22), tvMouseY));
    float endX = Math.max(dp(12), Math.min(screenRoot.getWidth() - dp(12), x + directionX * distance));
    float endY = Math.max(dp(12), Math.min(screenRoot.getHeight() - dp(12), y + directionY * distance));
    float returnX = Math.max(dp(12), Math.min(screenRoot.getWidth() - dp(12), x - directionX * distance));
    float returnY = Math.max(dp(12), Math.min(screenRoot.getHeight() - dp(12), y - directionY * distance));
    long time = SystemClock.uptimeMillis();
    sendTvTouch(time, time, MotionEvent.ACTION_DOWN, endX, endY);
    for (int step = 1; step <= 5; step++) {
      float ratio = step / 5.0f;
      sendTvTouch(time, time + step * 20L, MotionEvent.ACTION_MOVE, endX + (returnX - endX) * ratio, endY + (returnY - endY) * ratio);
    }
    sendTvTouch(time, time + 120, MotionEvent.ACTION_UP, returnX, returnY);
  }

  /**
   * Key handling in layers. On TV outside fullscreen, Menu toggles the virtual mouse. With the
   * mouse on, Back leaves it, Play/Pause switches move and scroll mode, OK clicks on key up and
   * arrows act on every down including repeats. With the mouse off, fast-forward opens the focused
   * row's menu. Every consumed key returns true for both its down and up.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    if (tvMode && !fullscreen) {
      int keyCode = event.getKeyCode(); boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
      if (keyCode == KeyEvent.KEYCODE_MENU) { if (down && event.getRepeatCount() == 0) toggleTvMouse(); return true; }
      if (tvMouseEnabled) {
        if (keyCode == KeyEvent.KEYCODE_BACK) { if (event.getAction() == KeyEvent.ACTION_UP) setTvMouse(false); return true; }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { if (down && event.getRepeatCount() == 0) { tvMouseScroll = !tvMouseScroll; positionTvCursor(); updateTvMouseHelp(); } return true; }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) { if (event.getAction() == KeyEvent.ACTION_UP) clickTvCursor(); return true; }
        int dx = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 0;
        int dy = keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 0;
        if (dx != 0 || dy != 0) { if (down) { if (tvMouseScroll) scrollAtTvCursor(dx, dy); else moveTvCursor(dx, dy, event.getRepeatCount()); } return true; }
      }
      else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && focusedListChannel() != null) { if (down && event.getRepeatCount() == 0) showChannelActions(focusedListChannel()); return true; }
    }
    // Only key-down events reach this block. In fullscreen, Back exits, Menu toggles the bar,
    // Up/Down and the channel keys zap, and Left/Right/OK first reveal a hidden bar before
    // reaching its buttons.
    if (event.getAction() == KeyEvent.ACTION_DOWN) { int key = event.getKeyCode();
      if (fullscreen) { if (key == KeyEvent.KEYCODE_BACK) { exitFullscreen(); return true; }
        if (key == KeyEvent.KEYCODE_MENU) { if (fullscreenToolbar != null && fullscreenToolbar.getVisibility() == View.VISIBLE) hideFullscreenControls(); else showFullscreenControls(true); return true; }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { togglePause(); keepFullscreenControlsAlive(); return true; }
        if (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_MEDIA_NEXT) { stepChannel(1); showFullscreenControls(false); return true; }
        if (key == KeyEvent.KEYCODE_CHANNEL_DOWN || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) { stepChannel(-1); showFullscreenControls(false); return true; }
        if (key == KeyEvent.KEYCODE_DPAD_UP) { stepChannel(-1); showFullscreenControls(false); return true; }
        if (key == KeyEvent.KEYCODE_DPAD_DOWN) { stepChannel(1); showFullscreenControls(false); return true; }
        boolean dpadOrOk = key == KeyEvent.KEYCODE_DPAD_LEFT || key == KeyEvent.KEYCODE_DPAD_RIGHT || key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER;
        if (dpadOrOk && fullscreenToolbar != null && fullscreenToolbar.getVisibility() != View.VISIBLE) { showFullscreenControls(true); return true; }
        if (dpadOrOk) keepFullscreenControlsAlive();
      }
      else { if (tvMode && key == KeyEvent.KEYCODE_DPAD_UP && event.getRepeatCount() >= 8 && focusedListChannel() != null) { focusFirstChannel(); return true; }
        // Just before this, a held Up on TV with eight or more repeats inside the list jumps to
        // the top. Menu toggles fullscreen here only off TV, since on TV the earlier block has
        // already consumed it.
        if (key == KeyEvent.KEYCODE_MENU) { toggleFullscreen(); return true; }
        if (key == KeyEvent.KEYCODE_CHANNEL_UP || key == KeyEvent.KEYCODE_MEDIA_NEXT) { stepChannel(1); return true; }
        if (key == KeyEvent.KEYCODE_CHANNEL_DOWN || key == KeyEvent.KEYCODE_MEDIA_PREVIOUS) { stepChannel(-1); return true; }
        if (key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { togglePause(); return true; }
        // Up and Down zap, and OK pauses, only while the video has focus, so the same keys still
        // move through the list normally.
        if (playerView != null && (playerView.hasFocus() || videoFrame.hasFocus())) { if (key == KeyEvent.KEYCODE_DPAD_UP) { stepChannel(-1); return true; } if (key == KeyEvent.KEYCODE_DPAD_DOWN) { stepChannel(1); return true; } if (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER) { togglePause(); return true; } } } }
    return super.dispatchKeyEvent(event);
  }

  /**
   * Handles Back in order: leave fullscreen first, then turn off the TV mouse, and only then let
   * the activity go back.
   */
  @Override public void onBackPressed() { if (fullscreen) exitFullscreen(); else if (tvMode && tvMouseEnabled) setTvMouse(false); else super.onBackPressed(); }

  private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

  /**
   * The refreshing flag allows one refresh at a time, and it is cleared in the posted callback.
   * With includeMusic and a world filter active, the matching cache entry is invalidated on
   * worldIo and the lookup repeated. Official and music lists download independently on io. Either
   * one can fail while the list is still rebuilt from cached copies.
   */
  private void refreshOfficial(boolean includeMusic) {
    if (refreshing) return; refreshing = true;
    if (includeMusic && (WorldDiscovery.categoryCode(selectedCategory) != null || WorldDiscovery.languageCode(selectedLanguage) != null)) {
      final String category = WorldDiscovery.categoryCode(selectedCategory), language = WorldDiscovery.languageCode(selectedLanguage);
      worldIo.execute(() -> { worldCache.invalidate(category, language); ui.post(() -> { if (!isFinishing()) requestWorldwideFilter(); }); });
    }
    setStatus(includeMusic ? "Actualizando España y música..." : "Actualizando canales de España...");
    io.execute(() -> {
      List<Channel> importedOfficial = Collections.emptyList(), importedMusic = Collections.emptyList();
      boolean ok = false, musicOk = false;
      try { importedOfficial = catalog.fetchOfficial(); ok = true; } catch (Exception ignored) {}
      if (includeMusic) try { importedMusic = catalog.fetchMusic(); musicOk = true; } catch (Exception ignored) {}
      boolean finalOk = ok, finalMusicOk = musicOk; List<Channel> finalOfficial = importedOfficial, finalMusic = importedMusic;
      ui.post(() -> {
        if (isFinishing()) return;
        // Once a baseline exists, official ids not yet known are flagged as new before
        // touchBaseline records the list, so the first download never counts as news.
        if (finalOk) { if (prefs.baselineSet) for (Channel channel : finalOfficial) if (!prefs.known.contains(channel.id)) prefs.newItems.add(channel.id); prefs.touchBaseline(finalOfficial); catalog.cache(finalOfficial); }
        // The first successful music download only marks every id as known and sets the music
        // baseline; later downloads flag unknown ids as new.
        if (finalMusicOk) { if (prefs.musicBaselineSet) { for (Channel channel : finalMusic) if (!prefs.known.contains(channel.id)) prefs.newItems.add(channel.id); } else { for (Channel channel : finalMusic) prefs.known.add(channel.id); prefs.musicBaselineSet = true; prefs.save(); } catalog.cacheMusic(finalMusic); }
        setChannels(CatalogRepository.combine(catalog.seed(), catalog.loadCached(), catalog.loadCachedMusic(), prefs.imported)); addEnabledOptionals(); rebuildFilters(); updateRows(false, false);
        refreshing = false; if (includeMusic) { String done = channels.size() + " canales en la lista"; if (!finalMusicOk) done += " · Música: usa el filtro para consultar Mundo"; if (!finalOk) done += " · España: se mantiene el último catálogo"; toast(done); }
        // Status is touched only when no web view is showing, so a web channel's guidance text is
        // kept.
        if (embeddedVideo == null) { if (player != null && player.isPlaying()) setStatus("EN DIRECTO"); else if (!finalMusicOk && !finalOk) setStatus("Sin conexión con los catálogos; conservamos los datos guardados"); }
      });
    });
  }

  /**
   * Options 0–4 change state and fall through to one save plus a rebuild scrolled to the top.
   * Options 5–7 return early because they open their own dialog or document picker.
   */
  private void showOrganizer() {
    String[] options = {"Mostrar canales visibles","Mostrar canales ocultos (recuperarlos)","Quitar todos los saltos de zapping","Mostrar todos los canales ocultos","Zapping: todos / solo favoritos","Restablecer mi orden personalizado","Exportar configuración","Importar configuración"};
    new AlertDialog.Builder(this).setTitle("Organizar · se guarda automáticamente").setItems(options, (dialog, which) -> {
      if (which == 0) { showingHidden = false; favoritesOnly = false; }
      else if (which == 1) { showingHidden = true; favoritesOnly = false; }
      else if (which == 2) prefs.skipped.clear();
      else if (which == 3) { prefs.hidden.clear(); showingHidden = false; }
      else if (which == 4) prefs.zapFavorites = !prefs.zapFavorites;
      else if (which == 5) { confirmOrderReset(); return; }
      else if (which == 6) { exportConfig(); return; } else if (which == 7) { importConfig(); return; }
      prefs.save(); updateRows(true, false); if (which == 4) toast(prefs.zapFavorites ? "Zapping: solo favoritos" : "Zapping: todos los visibles");
    }).setNegativeButton("Cancelar", null).show();
  }

  /**
   * Clearing prefs.order brings back catalog order, with the two special ids first as sorted()
   * ranks them.
   */
  private void confirmOrderReset() {
    new AlertDialog.Builder(this).setTitle("Restablecer orden").setMessage("¿Quieres volver al orden original del catálogo? No cambia favoritos, saltados ni ocultos.")
        .setPositiveButton("Restablecer", (dialog, which) -> { prefs.order.clear(); activeCandidates = null; prefs.save(); updateRows(true, false); })
        .setNegativeButton("Cancelar", null).show();
  }

  /**
   * Toggles use the same Set.add idiom. Options 3–5 return early because reorder saves and
   * rebuilds by itself, and editMetadata saves only when its own dialog is confirmed.
   */
  private void editChannel(Channel channel) {
    if (channel == null) return; String[] options = {prefs.favorites.contains(channel.id) ? "★ Quitar de favoritos" : "☆ Marcar favorito", prefs.skipped.contains(channel.id) ? "⏩ Volver a incluir en zapping" : "⏭ Saltar al hacer zapping", prefs.hidden.contains(channel.id) ? "👁 Mostrar canal oculto" : "⊘ Ocultar canal", "↑ Subir posición", "↓ Bajar posición", "✎ Categoría, idioma, país y palabras clave"};
    new AlertDialog.Builder(this).setTitle(channel.name).setItems(options, (dialog, which) -> {
      if (which == 0) { if (!prefs.favorites.add(channel.id)) prefs.favorites.remove(channel.id); }
      else if (which == 1) { if (!prefs.skipped.add(channel.id)) prefs.skipped.remove(channel.id); }
      else if (which == 2) { if (!prefs.hidden.add(channel.id)) prefs.hidden.remove(channel.id); }
      else if (which == 3) { reorder(channel, -1); return; } else if (which == 4) { reorder(channel, 1); return; } else if (which == 5) { editMetadata(channel); return; }
      prefs.save(); updateRows(false, false);
    }).setNegativeButton("Cerrar", null).show();
  }

  /**
   * Edits category, language, country and tags. On save it first pins a channel that comes from
   * the world filter, then trims the fields. Tags are split on commas, blanks dropped and the
   * count capped at 12, so "news, , sport" becomes [news, sport]. The edit is stored as JSON under
   * the channel id in prefs.edits. The search cache entry and merged order are invalidated, and
   * the filters rebuilt, since a new label may appear.
   */
  private void editMetadata(Channel channel) {
    LinearLayout form = ll(LinearLayout.VERTICAL); pad(form, 20, 16);
    EditText categoryField = new EditText(this); categoryField.setSingleLine(true); categoryField.setText(channel.category); categoryField.setHint("Categoría / temática"); form.addView(categoryField, lp(-1, 53));
    EditText languageField = new EditText(this); languageField.setSingleLine(true); languageField.setText(channel.language); languageField.setHint("Idioma"); form.addView(languageField, lp(-1, 53));
    EditText countryField = new EditText(this); countryField.setSingleLine(true); countryField.setText(channel.country); countryField.setHint("País"); form.addView(countryField, lp(-1, 53));
    EditText tagField = new EditText(this); tagField.setSingleLine(true); tagField.setText(joinTags(channel.tags, ", ")); tagField.setHint("Etiquetas separadas por comas"); form.addView(tagField, lp(-1, 53));
    new AlertDialog.Builder(this).setTitle("Clasificar · " + channel.name).setView(form).setPositiveButton("Guardar", (dialog, which) -> {
      pinWorldwide(channel);
      channel.category = categoryField.getText().toString().trim(); channel.language = languageField.getText().toString().trim(); channel.country = countryField.getText().toString().trim();
      channel.tags.clear(); for (String tag : tagField.getText().toString().split(",")) if (!tag.trim().isEmpty() && channel.tags.size() < 12) channel.tags.add(tag.trim());
      JSONObject edit = new JSONObject(); try { edit.put("category", channel.category); edit.put("country", channel.country); edit.put("language", channel.language); edit.put("tags", new JSONArray(channel.tags)); } catch (Exception ignored) {}
      prefs.edits.put(channel.id, edit); prefs.save(); searchCache.remove(channel.id); activeCandidates = null; rebuildFilters(); updateRows(false, false);
    }).setNegativeButton("Cancelar", null).create().show();
  }

  /**
   * Lists channels flagged as new in sorted order, marked reviewed or unreviewed. Choosing any
   * action on one marks it reviewed, adds a skip or hide where asked, and replaces that row's
   * label in place. "Ver" also closes the dialog and plays the channel.
   */
  private void showNews() {
    ArrayList<Channel> born = new ArrayList<>();
    for (Channel channel : sorted()) if (prefs.newItems.contains(channel.id)) born.add(channel);
    if (born.isEmpty()) { new AlertDialog.Builder(this).setTitle("Novedades").setMessage("No se han detectado incorporaciones después de la primera descarga del catálogo. La lista se actualiza al abrir Welsalix TV y pulsando ⟳.").setPositiveButton("Entendido", null).show(); return; }
    LinearLayout form = ll(LinearLayout.VERTICAL); pad(form, 12, 10);
    TextView text = label(born.size() + " canales incorporados · Pulsa sobre uno para decidir", 15, TEXT, true); form.addView(text, lp(-1, 44));
    ListView list = new ListView(this); form.addView(list, lp(-1, 360));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    for (Channel channel : born) adapter.add((prefs.reviewed.contains(channel.id) ? "✓ " : "● ") + channel.name + " · " + channel.category); list.setAdapter(adapter);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Novedades").setView(form).setPositiveButton("Marcar todas como revisadas", (d, w) -> { for (Channel channel : born) prefs.reviewed.add(channel.id); prefs.save(); updateRows(false, false); }).setNegativeButton("Cerrar", null).create();
    list.setOnItemClickListener((parent, view, position, id) -> {
      // List positions match born because the adapter was filled from born in the same order.
      Channel channel = born.get(position);
      new AlertDialog.Builder(this).setTitle(channel.name).setItems(new String[]{"Ver", "Mantener", "Saltar del zapping", "Ocultar"}, (d, which) -> {
        prefs.reviewed.add(channel.id); if (which == 2) prefs.skipped.add(channel.id); if (which == 3) prefs.hidden.add(channel.id); if (which == 0) { dialog.dismiss(); playChannel(channel, true); }
        prefs.save(); adapter.remove(adapter.getItem(position)); adapter.insert("✓ " + channel.name + " · " + channel.category, position); updateRows(false, false);
      }).show();
    }); dialog.show();
  }



  /**
   * Explorer for the WORLD_SOURCES lists. Selecting a source clears the shared results, takes a
   * new token and downloads on worldIo. A reply is used only if the dialog is open and its token
   * is still current. The search box re-filters worldResults after a 130ms pause. The spinner
   * reports its first selection on its own, which starts the first download.
   */
  private void showWorld() {
    LinearLayout form = ll(LinearLayout.VERTICAL); pad(form, 12, 8);
    form.addView(label("Emisiones HLS/DASH abiertas de IPTV-org. Los enlaces comunitarios pueden caducar o tener restricciones geográficas.", 13, MUTED, false), lp(-1, 54));
    Spinner sourceSpinner = new Spinner(this);
    ArrayList<String> sourceNames = new ArrayList<>(); for (String[] source : WORLD_SOURCES) sourceNames.add(source[0]);
    ArrayAdapter<String> sourceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, sourceNames); sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); sourceSpinner.setAdapter(sourceAdapter); form.addView(sourceSpinner, lp(-1, 47));
    EditText term = new EditText(this); term.setSingleLine(true); term.setHint("Buscar dentro de esta categoría..."); form.addView(term, lp(-1, 48));
    TextView status = label("Selecciona una temática o país", 14, GREEN, false); form.addView(status, lp(-1, 40));
    ListView list = new ListView(this); form.addView(list, lp(-1, 345));
    // Lambdas can only capture effectively final locals, so the mutable list, debounce handle and
    // token are kept in an AtomicReference and one-element arrays.
    AtomicReference<List<Channel>> filtered = new AtomicReference<>(Collections.<Channel>emptyList());
    HashMap<String,String> worldSearchCache = new HashMap<>(); Runnable[] worldFilterRunnable = new Runnable[1];
    BaseAdapter worldAdapter = new BaseAdapter() {
      @Override public int getCount() { return filtered.get().size(); }
      @Override public Channel getItem(int position) { List<Channel> current = filtered.get(); return position >= 0 && position < current.size() ? current.get(position) : null; }
      @Override public long getItemId(int position) { return position; }
      @Override public View getView(int position, View convertView, ViewGroup parent) {
        Channel channel = getItem(position); if (channel == null) return label("", 12, MUTED, false);
        LinearLayout row = ll(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL); row.setBackgroundColor(PANEL);
        TextView name = label(channel.name + "\n" + channel.category + " · " + channel.language, 14, TEXT, true); pad(name, 8, 2); row.addView(name, weight(0, 57, 1));
        // Channels already in the list show a label instead of the add button.
        if (byId.containsKey(channel.id)) { TextView saved = label("✓ En TV", 12, GREEN, true); row.addView(saved, lp(77, 45)); }
        else addSmall(row, "＋", "Añadir canal a Mi televisión", () -> addWorld(channel), CYAN);
        addSmall(row, "▶", "Probar canal en el reproductor", () -> previewWorld(channel), TEXT);
        return row;
      }
    };
    list.setAdapter(worldAdapter);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Explorar canales internacionales").setView(form).setNegativeButton("Cerrar", null).create();
    Runnable applyFilter = () -> {
      ArrayList<Channel> out = new ArrayList<>(); String needle = Channel.slug(term.getText().toString()).replace('-', ' ');
      for (Channel channel : worldResults) {
        // An empty needle keeps every result without building its search text.
        if (needle.isEmpty()) { out.add(channel); continue; }
        String haystack = worldSearchCache.get(channel.id);
        if (haystack == null) { haystack = Channel.slug(channel.name + " " + channel.category + " " + channel.country + " " + channel.language).replace('-', ' '); worldSearchCache.put(channel.id, haystack); }
        if (haystack.contains(needle)) out.add(channel);
      }
      filtered.set(out);
      status.setText(worldResults.size() + " directos encontrados · " + out.size() + " coincidencias");
      worldAdapter.notifyDataSetChanged();
    };
    term.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) { if (worldFilterRunnable[0] != null) ui.removeCallbacks(worldFilterRunnable[0]); worldFilterRunnable[0] = () -> { worldFilterRunnable[0] = null; if (dialog.isShowing()) applyFilter.run(); }; ui.postDelayed(worldFilterRunnable[0], 130); } @Override public void afterTextChanged(Editable s) {} });
    final int[] token = new int[]{0};
    sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
      // Results are cleared before the download starts, so the list never shows the previous
      // source while the new one loads.
      final String[] source = WORLD_SOURCES[position]; status.setText("Descargando catálogo de " + source[0] + "…"); worldResults.clear(); worldSearchCache.clear(); worldAdapter.notifyDataSetChanged(); final int current = ++token[0];
      worldIo.execute(() -> { try { List<Channel> downloaded = worldCache.get(source[1], source[2], source[3], source[5]); ui.post(() -> { if (!dialog.isShowing() || current != token[0]) return; worldResults.clear(); worldSearchCache.clear(); worldResults.addAll(downloaded); applyFilter.run(); }); }
        catch (Exception error) { ui.post(() -> { if (dialog.isShowing() && current == token[0]) status.setText("No se pudo consultar la lista internacional. Prueba otra categoría."); }); } });
    } @Override public void onNothingSelected(AdapterView<?> parent) {} });
    dialog.show();
  }

  /**
   * Adds the channel itself to prefs.imported, capped at 300 entries, so it survives later
   * rebuilds.
   */
  private void addWorld(Channel channel) {
    if (byId.containsKey(channel.id)) { toast("El canal ya está añadido"); return; }
    if (prefs.imported.size() >= 300) { toast("Límite de 300 canales añadidos. Elimina alguno antes de añadir otro."); return; }
    prefs.imported.add(channel); channels.add(channel); byId.put(channel.id, channel); activeCandidates = null; prefs.save(); searchCache.remove(channel.id); rebuildFilters(); updateRows(false, false); toast(channel.name + " añadido a Mi televisión");
  }

  /**
   * Adds the channel only to the in-memory list and not to prefs.imported, so the next setChannels
   * rebuild drops it unless it was saved with +.
   */
  private void previewWorld(Channel channel) {
    if (!byId.containsKey(channel.id)) { channels.add(channel); byId.put(channel.id, channel); activeCandidates = null; }
    playChannel(channel, true); toast("Probando " + channel.name + " · si te gusta, usa + en Explorar mundo para guardarlo");
  }

  /**
   * An optional shortcut's id is "external-" plus the slug of its name, rebuilt the same way each
   * time, so checks against prefs.externalEnabled always line up.
   */
  private Channel optionalChannel(String[] source) {
    Channel channel = Channel.special("external-" + Channel.slug(source[0]), source[0], "external", source[2]);
    channel.category = "Plataforma externa"; channel.country = "España"; channel.language = "Español"; channel.source = source[1];
    return channel;
  }

  /**
   * Adds every enabled shortcut not already present. It must follow every setChannels call, since
   * that rebuild never includes them.
   */
  private void addEnabledOptionals() {
    for (String[] source : OPTIONAL) {
      Channel channel = optionalChannel(source);
      if (prefs.externalEnabled.contains(channel.id) && !byId.containsKey(channel.id)) { channels.add(channel); byId.put(channel.id, channel); activeCandidates = null; }
    }
  }

  /**
   * Lists OPTIONAL entries with a check mark for those enabled. The neutral button toggles one:
   * removal walks channels backwards so each remove() leaves the indexes still to be checked
   * unchanged. The label list is then rebuilt to show the new state.
   */
  private void showOptional() {
    LinearLayout form = ll(LinearLayout.VERTICAL); pad(form, 14, 10);
    form.addView(label("Estos canales NO tienen una señal abierta integrada. Puedes habilitar su acceso directo oficial, pero pueden pedir registro, mostrar anuncios o requerir otra app.", 13, MUTED, false), lp(-1, 66));
    ListView list = new ListView(this); form.addView(list, lp(-1, 360));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
    for (String[] source : OPTIONAL) { Channel channel = optionalChannel(source); adapter.add((prefs.externalEnabled.contains(channel.id) ? "☑ " : "☐ ") + source[0] + "   ·   " + source[1]); }
    list.setAdapter(adapter);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Canales opcionales · acceso externo").setView(form).setNegativeButton("Cerrar", null).create();
    list.setOnItemClickListener((parent, view, position, id) -> {
      String[] source = OPTIONAL[position]; Channel optionalChannel = optionalChannel(source);
      String explanation = "Proveedor: " + source[1] + "\n\nNo se reproduce dentro del reproductor nativo de Welsalix TV. Se abre la página o aplicación oficial del proveedor. Algunas emisiones requieren cuenta gratuita, pueden contener publicidad o estar restringidas por país.";
      new AlertDialog.Builder(this).setTitle(source[0]).setMessage(explanation)
          .setPositiveButton("Abrir web oficial", (d, w) -> openExternal(source[2]))
          .setNeutralButton(prefs.externalEnabled.contains(optionalChannel.id) ? "Quitar de Mi TV" : "Añadir a Mi TV", (d, w) -> {
            if (!prefs.externalEnabled.add(optionalChannel.id)) { prefs.externalEnabled.remove(optionalChannel.id); for (int i = channels.size() - 1; i >= 0; i--) if (channels.get(i).id.equals(optionalChannel.id)) channels.remove(i); byId.remove(optionalChannel.id); activeCandidates = null; }
            else addEnabledOptionals();
            prefs.save(); rebuildFilters(); updateRows(false, false); adapter.clear(); for (String[] refreshed : OPTIONAL) { Channel refreshedChannel = optionalChannel(refreshed); adapter.add((prefs.externalEnabled.contains(refreshedChannel.id) ? "☑ " : "☐ ") + refreshed[0] + "   ·   " + refreshed[1]); } adapter.notifyDataSetChanged();
          }).setNegativeButton("Cancelar", null).show();
    });
    dialog.show();
  }

  /**
   * Item indices map to actions in order; entry 3's label shows the zapping setting as it was when
   * the menu opened.
   */
  private void showSettings() {
    String[] items = {"Información y licencia","Exportar ajustes a JSON","Importar ajustes de la PWA / otro dispositivo","Zapping solo por favoritos: " + (prefs.zapFavorites ? "Sí" : "No"),"Guía de programación del canal actual","Cambiar la playlist del autor","Actualizar el catálogo","Último cierre inesperado (diagnóstico)"};
    new AlertDialog.Builder(this).setTitle("Welsalix TV · Android nativo").setItems(items, (dialog, which) -> {
      if (which == 0) showInfo();
      else if (which == 1) exportConfig(); else if (which == 2) importConfig();
      else if (which == 3) { prefs.zapFavorites = !prefs.zapFavorites; prefs.save(); toast(prefs.zapFavorites ? "Solo favoritos" : "Todos los visibles"); }
      else if (which == 4) showGuide(); else if (which == 5) editAuthorPlaylist(); else if (which == 6) refreshOfficial(true); else if (which == 7) showLastCrash();
    }).setNegativeButton("Cerrar", null).show();
  }

  /**
   * Accepts a URL whose "list" parameter is 9–120 letters, digits, underscores or hyphens. Text
   * that is not a hierarchical URI makes getQueryParameter throw, leaving an empty id that the
   * pattern rejects. The saved id rewrites the author channel's URL, which is redisplayed if it is
   * playing.
   */
  private void editAuthorPlaylist() {
    EditText input = new EditText(this); input.setSingleLine(true); input.setText("https://www.youtube.com/playlist?list=" + prefs.authorPlaylistId);
    new AlertDialog.Builder(this).setTitle("Canal del autor · playlist de YouTube").setMessage("Introduce una URL oficial de playlist pública. Se intentará reproducir dentro de Welsalix TV; usa ↗ Web si YouTube impide incrustarla.").setView(input).setPositiveButton("Guardar", (dialog, which) -> {
      String value = input.getText().toString().trim(); String id = "";
      try { id = Uri.parse(value).getQueryParameter("list"); } catch (Exception ignored) {}
      if (id == null || !id.matches("[A-Za-z0-9_-]{9,120}")) { toast("URL de playlist no válida"); return; }
      prefs.authorPlaylistId = id; prefs.save(); Channel special = find("canal-del-autor");
      if (special != null) { special.externalUrl = "https://www.youtube.com/playlist?list=" + id; if (selected != null && selected.id.equals(special.id)) showSpecial(special); }
      toast("Playlist actualizada");
    }).setNegativeButton("Cancelar", null).show();
  }

  private void showInfo() { new AlertDialog.Builder(this).setTitle("ⓘ Información · Idea de rulo")
      .setMessage("IDEA DE RULO\n\nWelsalix TV · Android nativo: Media3/ExoPlayer para TV, y WebView como alternativa para YouTube, webs oficiales o señales incompatibles. Sin publicidad propia.\n\nSe permite usar, copiar, editar, mejorar y redistribuir gratuitamente el código propio de Welsalix TV, conservando el reconocimiento Idea de rulo. No se permite venderlo, incluir anuncios, patrocinios ni monetizarlo.\n\nLos vídeos de YouTube, marcas, emisiones de TV, listas públicas, dependencias de código y material de terceros tienen sus propios titulares y condiciones. La aplicación no concede derechos sobre esos contenidos.\n\nLa emisión puede fallar por geobloqueos, caducidad de enlaces o requisitos de la cadena. Pausar un directo no garantiza recuperar lo que se perdió durante la pausa.\n\nListas: TDTChannels e IPTV-org; los enlaces comunitarios no acreditan por sí mismos derechos de retransmisión.")
      .setPositiveButton("Cerrar", null).show(); }

  /**
   * Opens the system document picker for a JSON file; onActivityResult reads the chosen file.
   */
  private void importConfig() { Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT); intent.setType("application/json"); intent.addCategory(Intent.CATEGORY_OPENABLE); try { startActivityForResult(intent, IMPORT_CONFIG); } catch (Exception error) { toast("El dispositivo no permite seleccionar archivos"); } }

  /**
   * Asks the system to create a JSON document with a suggested name; onActivityResult writes the
   * backup into it.
   */
  private void exportConfig() { Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT); intent.setType("application/json"); intent.addCategory(Intent.CATEGORY_OPENABLE); intent.putExtra(Intent.EXTRA_TITLE, "Welsalix_TV_configuracion.json"); try { startActivityForResult(intent, EXPORT_CONFIG); } catch (Exception error) { toast("El dispositivo no permite exportar archivos"); } }

  /**
   * Export writes the backup as UTF-8 JSON with two-space indentation. Import stops once the data
   * would exceed 2,000,000 bytes, requires "format" to equal "welsalix-tv-config", and asks for
   * confirmation before replacing prefs and rebuilding the channel list.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled pickers and missing URIs return quietly. The size check runs before each chunk is
    // written, so the buffer never grows past the limit. After the import is confirmed, the
    // channel list is rebuilt, optional shortcuts and filters are refreshed, and the restored
    // active channel plays. Any exception's message is shown in a toast.
    super.onActivityResult(requestCode, resultCode, data); if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
    Uri uri = data.getData();
    if (requestCode == EXPORT_CONFIG) { try (OutputStream output = getContentResolver().openOutputStream(uri)) { if (output == null) throw new Exception("No hay permiso de escritura"); output.write(prefs.backup().toString(2).getBytes(StandardCharsets.UTF_8)); toast("Configuración exportada"); } catch (Exception error) { toast("No se pudo exportar la configuración"); } }
    else if (requestCode == IMPORT_CONFIG) { try (InputStream input = getContentResolver().openInputStream(uri)) { if (input == null) throw new Exception("No hay lectura"); ByteArrayOutputStream buffer = new ByteArrayOutputStream(); byte[] chunk = new byte[4096]; for (int read; (read = input.read(chunk)) != -1;) { if (buffer.size() + read > 2_000_000) throw new Exception("Archivo demasiado grande"); buffer.write(chunk, 0, read); } JSONObject json = new JSONObject(buffer.toString("UTF-8")); if (!"welsalix-tv-config".equals(json.optString("format"))) throw new Exception("No es una copia de Welsalix TV"); new AlertDialog.Builder(this).setTitle("Importar preferencias").setMessage("¿Sustituir favoritos, ocultaciones, saltos y orden de este Fire TV por los del archivo? Puedes exportarlos antes.").setPositiveButton("Importar", (d, w) -> { prefs.read(json); prefs.save(); setChannels(CatalogRepository.combine(catalog.seed(), catalog.loadCached(), catalog.loadCachedMusic(), prefs.imported)); addEnabledOptionals(); rebuildFilters(); Channel restored = find(prefs.activeId); if (restored != null) playChannel(restored, false); updateRows(true, false); toast("Configuración importada"); }).setNegativeButton("Cancelar", null).show(); }
      catch (Exception error) { toast("No se pudo importar: " + error.getMessage()); } }
  }

  /**
   * Needs an EPG id on the selected channel. The guide loads on io from a captured channel, so
   * changing channels during the load does not change the query, and the text is shown only if the
   * dialog is still open.
   */
  private void showGuide() {
    if (selected == null || selected.epgId == null || selected.epgId.isEmpty()) { new AlertDialog.Builder(this).setTitle("Programación").setMessage("Este canal no tiene un identificador de guía EPG en el catálogo. Puedes cambiar de canal e intentarlo de nuevo.").setPositiveButton("Cerrar", null).show(); return; }
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Programación · " + selected.name).setMessage("Consultando la guía XMLTV oficial…").setNegativeButton("Cerrar", null).create(); dialog.show(); Channel current = selected;
    io.execute(() -> { String result = TvGuide.loadNowNext(current.epgId); ui.post(() -> { if (dialog.isShowing()) dialog.setMessage(result); }); });
  }

  /**
   * The main player is paused while the mosaic is open. On close, prefs are saved and playback
   * resumes only for a playable selection; picking a tile plays that channel and centres it.
   */
  private void showMosaic() { if (player != null) player.pause(); List<Channel> base = new ArrayList<>(sortedActive()); new MosaicDialog(this, base, prefs, () -> { prefs.save(); if (player != null && selected != null && selected.playable()) player.play(); }, channel -> playChannel(channel, true)).show(); }

  @Override protected void onPause() { super.onPause(); if (player != null) player.pause(); if (embeddedVideo != null) embeddedVideo.pauseWeb(); }

  /**
   * Only the web view resumes; the native player stays paused until the user presses play.
   */
  @Override protected void onResume() { super.onResume(); if (embeddedVideo != null) embeddedVideo.resumeWeb(); }

  @Override protected void onStop() { super.onStop(); prefs.save(); }

  /**
   * Tears down in a set order: pending callbacks are removed, the web view is closed and the
   * player released. worldTicket is bumped so any world task still running drops its result. Both
   * executors are shut down with interrupts, and the logo loader is stopped.
   */
  @Override protected void onDestroy() { cancelPlayerTimeout(); ui.removeCallbacks(fullscreenAutoHide); if (pendingFilter != null) { ui.removeCallbacks(pendingFilter); pendingFilter = null; } closeEmbedded(); if (player != null) { player.release(); player = null; } if (pendingWorldLookup != null) { ui.removeCallbacks(pendingWorldLookup); pendingWorldLookup = null; } worldTicket++; io.shutdownNow(); worldIo.shutdownNow(); if (logos != null) logos.stop(); super.onDestroy(); }
}
