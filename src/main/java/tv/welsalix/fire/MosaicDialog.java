/*
 * Shows a full-screen grid of channel tiles, each playing its stream in its own ExoPlayer, and
 * stores the layout in the shared UserPrefs. build is the one place that tears down and recreates
 * the tiles: it releases the players, resolves each slot's channel through slots, adds one frame
 * per slot and saves prefs. The count buttons, the channel picker and preset loading all end by
 * calling build. players and soundButtons are filled in slot order, so index i in both lists is
 * slot i, and setAudio walks them together. Presets are JSON objects kept in prefs.presets under
 * their names.
 */
package tv.welsalix.fire;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several channels at once: a grid of prefs.mosaicCount slots, each with its own player, of which
 * only prefs.audioSlot has sound. Slot channels come from prefs.mosaic, looked up in base; a
 * missing or unknown one takes the next playable channel of base not shown yet. Every change is
 * kept in prefs; on dismiss the players are released and onClose runs.
 */
public final class MosaicDialog extends Dialog {
    public interface Opener { void open(Channel channel); }

    private final List<Channel> base;
    private final UserPrefs prefs;
    private final Opener opener;
    private final LinearLayout grid;
    /**
     * Holds one entry per slot, with null for an empty slot, so positions line up with
     * soundButtons.
     */
    private final ArrayList<ExoPlayer> players = new ArrayList<>();
    private final ArrayList<Button> soundButtons = new ArrayList<>();

    public MosaicDialog(Context context, List<Channel> base, UserPrefs prefs, Runnable onClose, Opener opener) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.base = base; this.prefs = prefs; this.opener = opener;
        LinearLayout root = new LinearLayout(context); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(MainActivity.BG);
        LinearLayout bar = new LinearLayout(context); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setBackgroundColor(MainActivity.PANEL); root.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
        TextView title = new TextView(context); title.setText("  ▦ MOSAICO"); title.setTextColor(MainActivity.TEXT); title.setTextSize(17); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD); bar.addView(title, new LinearLayout.LayoutParams(0, -1, 1)); title.setGravity(Gravity.CENTER_VERTICAL);
        // Each lambda captures its own count from the array, so every button sets its own grid
        // size and then rebuilds.
        for (int count : new int[]{2, 4, 6, 9}) bar.addView(button(String.valueOf(count), "Mosaico de " + count + " canales", () -> { prefs.mosaicCount = count; build(); }), params(54));
        bar.addView(button("★ Guardar", "Guardar este mosaico con un nombre", this::savePreset), params(-2));
        bar.addView(button("☰ Presets", "Cargar un mosaico guardado", this::loadPreset), params(-2));
        bar.addView(button("✕ Cerrar", "Cerrar el mosaico", this::dismiss), params(-2));
        grid = new LinearLayout(context); grid.setOrientation(LinearLayout.VERTICAL); root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        // Every way of dismissing, including the close button and the open-in-main-player button,
        // releases the players before onClose runs.
        setOnDismissListener(dialog -> { release(); onClose.run(); });
        build();
    }

    private int dp(float value) { return Math.round(value * getContext().getResources().getDisplayMetrics().density); }

    /**
     * A negative width is a LayoutParams constant such as -2 (wrap content) and is passed through
     * unchanged. Positive widths are dp values and are scaled. The height is always 44 dp.
     */
    private LinearLayout.LayoutParams params(int width) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width < 0 ? width : dp(width), dp(44)); params.setMargins(dp(3), 0, dp(3), 0); return params; }

    private Button button(String text, String description, Runnable action) {
        Button button = new Button(getContext()); button.setText(text); button.setAllCaps(false); button.setTextColor(MainActivity.TEXT); button.setTextSize(13);
        button.setMinHeight(0); button.setMinimumHeight(0); button.setMinWidth(0); button.setMinimumWidth(0);
        button.setBackground(background(MainActivity.CARD)); button.setOnFocusChangeListener((v, hasFocus) -> button.setBackground(background(hasFocus ? 0xFF246083 : MainActivity.CARD)));
        button.setContentDescription(description); button.setOnClickListener(v -> action.run()); return button;
    }

    private GradientDrawable background(int color) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(8)); drawable.setStroke(dp(1), 0xFF2A4860); return drawable; }

    /**
     * An id that exists in base but has no stream is treated the same as an unknown id.
     */
    private Channel find(String id) { for (Channel channel : base) if (channel.id.equals(id) && channel.playable()) return channel; return null; }

    /** The channel of each slot; prefs.mosaic is updated with what is shown. */
    private List<Channel> slots(int count) {
        HashSet<String> reserved = new HashSet<>(), taken = new HashSet<>(); ArrayList<Channel> out = new ArrayList<>();
        // reserved holds the saved ids of the slots in use that still resolve. The fallback skips
        // them, so an early slot cannot take a channel that a later slot is saved to show.
        for (int i = 0; i < Math.min(count, prefs.mosaic.size()); i++) if (find(prefs.mosaic.get(i)) != null) reserved.add(prefs.mosaic.get(i));
        for (int i = 0; i < count; i++) {
            Channel channel = i < prefs.mosaic.size() ? find(prefs.mosaic.get(i)) : null;
            // taken catches a repeated id: with saved ids [a, a], the second a fails taken.add and
            // falls back. Worked example: count 3, saved [a, x, b] with x unknown, and base
            // playable in the order a, b, c. reserved is {a, b}, so slot 0 gets a, slot 1 gets c
            // and slot 2 gets b.
            if (channel == null || !taken.add(channel.id)) { channel = null; for (Channel candidate : base) if (candidate.playable() && !reserved.contains(candidate.id) && !taken.contains(candidate.id)) { channel = candidate; taken.add(candidate.id); break; } }
            // When base has no playable channel left to offer, the loop stops early. out is then
            // shorter than count, and build makes the remaining slots empty.
            if (channel == null) break;
            // Writes back the id actually shown, replacing unknown or repeated ids and appending
            // when the saved list is short. Entries past count are left untouched.
            if (i < prefs.mosaic.size()) prefs.mosaic.set(i, channel.id); else prefs.mosaic.add(channel.id);
            out.add(channel);
        }
        return out;
    }

    private void build() {
        release(); grid.removeAllViews();
        // Up to four slots use two columns, otherwise three, giving 2x1, 2x2, 3x2 and 3x3 for 2,
        // 4, 6 and 9. An audio slot outside the new count falls back to the first slot.
        int count = prefs.mosaicCount, columns = count <= 4 ? 2 : 3; if (prefs.audioSlot >= count) prefs.audioSlot = 0;
        List<Channel> shown = slots(count); LinearLayout row = null;
        for (int i = 0; i < count; i++) {
            // A new row starts at each multiple of columns. Rows split the height equally through
            // weight 1.
            if (i % columns == 0) { row = new LinearLayout(getContext()); grid.addView(row, new LinearLayout.LayoutParams(-1, 0, 1)); }
            // Slots past the end of shown get null and are built as empty tiles.
            row.addView(slot(i, i < shown.size() ? shown.get(i) : null), new LinearLayout.LayoutParams(0, -1, 1));
        }
        prefs.save();
    }

    private FrameLayout slot(int index, Channel channel) {
        FrameLayout frame = new FrameLayout(getContext()); frame.setBackgroundColor(Color.BLACK); frame.setPadding(dp(2), dp(2), dp(2), dp(2));
        ExoPlayer player = null;
        if (channel != null) {
            PlayerView view = new PlayerView(getContext()); view.setUseController(false); player = new ExoPlayer.Builder(getContext()).build(); view.setPlayer(player);
            // prefs.volume is read as a percentage, so 80 gives a player volume of 0.8. Every
            // other slot plays at zero.
            player.setVolume(index == prefs.audioSlot ? prefs.volume / 100f : 0f);
            player.setMediaItem(new MediaItem.Builder().setUri(channel.url()).setMimeType(MainActivity.mimeType(channel.url())).build()); player.prepare(); player.play();
            frame.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        // A null is added for an empty slot as well, so list positions keep matching slot indices.
        players.add(player);
        LinearLayout controls = new LinearLayout(getContext()); controls.setGravity(Gravity.CENTER_VERTICAL); controls.setBackgroundColor(0xCC081929);
        TextView name = new TextView(getContext()); name.setText(channel == null ? "  Vacío" : "  " + channel.name); name.setTextColor(channel == null ? MainActivity.MUTED : MainActivity.TEXT); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); controls.addView(name, new LinearLayout.LayoutParams(0, -1, 1)); name.setGravity(Gravity.CENTER_VERTICAL);
        Button sound = button(index == prefs.audioSlot ? "🔊" : "🔇", "Escuchar este canal", () -> setAudio(index)); sound.setTextColor(index == prefs.audioSlot ? MainActivity.CYAN : MainActivity.TEXT); soundButtons.add(sound); controls.addView(sound, params(44));
        controls.addView(button("⇄", "Elegir el canal de esta ventana", () -> choose(index)), params(44));
        // Only tiles with a channel get this button. It hands the channel to the opener, and
        // dismissing then releases every player and runs onClose.
        if (channel != null) controls.addView(button("⤢", "Abrir en el reproductor principal", () -> { opener.open(channel); dismiss(); }), params(44));
        frame.addView(controls, new FrameLayout.LayoutParams(-1, dp(48), Gravity.BOTTOM));
        return frame;
    }

    private void setAudio(int index) {
        // Volumes and icons are changed in place rather than through build, so no stream restarts.
        prefs.audioSlot = index; prefs.save();
        for (int i = 0; i < players.size(); i++) {
            if (players.get(i) != null) players.get(i).setVolume(i == index ? prefs.volume / 100f : 0f);
            soundButtons.get(i).setText(i == index ? "🔊" : "🔇"); soundButtons.get(i).setTextColor(i == index ? MainActivity.CYAN : MainActivity.TEXT);
        }
    }

    /** A channel already shown in another slot trades places with this slot's channel. */
    private void choose(int index) {
        // Offers every playable channel of base, including channels already shown in other slots.
        ArrayList<Channel> options = new ArrayList<>(); for (Channel channel : base) if (channel.playable()) options.add(channel);
        String[] names = new String[options.size()]; for (int i = 0; i < names.length; i++) names[i] = options.get(i).name + " · " + options.get(i).category;
        new AlertDialog.Builder(getContext()).setTitle("Canal de la ventana " + (index + 1)).setItems(names, (dialog, which) -> {
            String id = options.get(which).id; int other = prefs.mosaic.indexOf(id);
            while (prefs.mosaic.size() <= index) prefs.mosaic.add("");
            // Example: with saved ids [a, b], choosing b for slot 0 puts a at position 1 and b at
            // position 0. When the choice is already in this slot, the list stays the same.
            if (other >= 0) prefs.mosaic.set(other, prefs.mosaic.get(index));
            prefs.mosaic.set(index, id); build();
        }).setNegativeButton("Cancelar", null).show();
    }

    private void savePreset() {
        // The suggested name counts the existing presets: with two saved, it offers "Mosaico 3".
        EditText input = new EditText(getContext()); input.setSingleLine(true); input.setText("Mosaico " + (prefs.presets.size() + 1));
        new AlertDialog.Builder(getContext()).setTitle("Guardar mosaico").setView(input).setPositiveButton("Guardar", (dialog, which) -> {
            // A blank name closes the dialog without saving.
            String name = input.getText().toString().trim(); if (name.isEmpty()) return;
            JSONObject preset = new JSONObject();
            try {
                preset.put("name", name); preset.put("count", prefs.mosaicCount); preset.put("audioSlot", prefs.audioSlot);
                // Only the ids of the slots in use are stored, at most mosaicCount of them.
                preset.put("channels", new JSONArray(prefs.mosaic.subList(0, Math.min(prefs.mosaicCount, prefs.mosaic.size()))));
            } catch (Exception ignored) {}
            // Saving under a name already in the map replaces that preset.
            prefs.presets.put(name, preset); prefs.save(); Toast.makeText(getContext(), "Mosaico guardado: " + name, Toast.LENGTH_SHORT).show();
        }).setNegativeButton("Cancelar", null).show();
    }

    private void loadPreset() {
        if (prefs.presets.isEmpty()) { Toast.makeText(getContext(), "No hay mosaicos guardados", Toast.LENGTH_SHORT).show(); return; }
        String[] names = prefs.presets.keySet().toArray(new String[0]);
        new AlertDialog.Builder(getContext()).setTitle("Mosaicos guardados").setItems(names, (dialog, which) -> {
            JSONObject preset = prefs.presets.get(names[which]); int count = preset.optInt("count", prefs.mosaicCount);
            // Only the four grid sizes are accepted; any other stored count keeps the current
            // size.
            if (count == 2 || count == 4 || count == 6 || count == 9) prefs.mosaicCount = count;
            JSONArray ids = preset.optJSONArray("channels");
            // Reads at most nine ids and skips empty and repeated ones. If the preset has no
            // channels array, the current slot ids stay.
            if (ids != null) { prefs.mosaic.clear(); for (int i = 0; i < Math.min(ids.length(), 9); i++) { String id = ids.optString(i, ""); if (!id.isEmpty() && !prefs.mosaic.contains(id)) prefs.mosaic.add(id); } }
            // The stored slot is clamped to 0..8. build then resets it to 0 if it is not below the
            // count.
            prefs.audioSlot = Math.max(0, Math.min(8, preset.optInt("audioSlot", 0))); build();
        }).setNegativeButton("Cancelar", null).show();
    }

    private void release() {
        // Null entries belong to empty slots and have no player to release. Both lists are cleared
        // so the next build starts again at slot 0.
        for (ExoPlayer player : players) if (player != null) player.release();
        players.clear(); soundButtons.clear();
    }
}
