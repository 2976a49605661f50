package tv.welsalix.fire;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * The virtual mouse of the TV remote, drawn over the whole screen: an arrow whose tip is the
 * cursor point, or in scroll mode a yellow circle with up and down marks. It never takes touches
 * or focus, so the synthetic taps MainActivity sends reach the views below.
 */
public final class TvCursorOverlay extends View {
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), outline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    private float x, y;
    private boolean scrollMode;

    public TvCursorOverlay(Context context) {
        super(context);
        setFocusable(false); setClickable(false); setWillNotDraw(false);
        fill.setStyle(Paint.Style.FILL);
        outline.setStyle(Paint.Style.STROKE); outline.setColor(MainActivity.BG); outline.setStrokeWidth(2.5f * getResources().getDisplayMetrics().density);
    }

    public void pointTo(float x, float y, boolean scrollMode) { this.x = x; this.y = y; this.scrollMode = scrollMode; invalidate(); }

    @Override public boolean onTouchEvent(MotionEvent event) { return false; }

    @Override protected void onDraw(Canvas canvas) {
        float unit = getResources().getDisplayMetrics().density;
        shape.reset();
        if (scrollMode) {
            fill.setColor(MainActivity.YELLOW);
            canvas.drawCircle(x, y, 15 * unit, fill); canvas.drawCircle(x, y, 15 * unit, outline);
            shape.moveTo(x, y - 11 * unit); shape.lineTo(x - 6 * unit, y - 3 * unit); shape.lineTo(x + 6 * unit, y - 3 * unit); shape.close();
            shape.moveTo(x, y + 11 * unit); shape.lineTo(x - 6 * unit, y + 3 * unit); shape.lineTo(x + 6 * unit, y + 3 * unit); shape.close();
            fill.setColor(MainActivity.BG); canvas.drawPath(shape, fill);
        } else {
            shape.moveTo(x, y); shape.lineTo(x, y + 26 * unit); shape.lineTo(x + 7 * unit, y + 19 * unit); shape.lineTo(x + 12 * unit, y + 30 * unit);
            shape.lineTo(x + 16 * unit, y + 28 * unit); shape.lineTo(x + 11 * unit, y + 18 * unit); shape.lineTo(x + 19 * unit, y + 18 * unit); shape.close();
            fill.setColor(Color.WHITE); canvas.drawPath(shape, fill); canvas.drawPath(shape, outline);
        }
    }
}
