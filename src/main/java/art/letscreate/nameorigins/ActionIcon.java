/*
 * Draws a fixed set of outline icons as a Drawable on a 24-unit square grid, and maps free-text
 * action labels to an icon kind. Callers use the static forLabel lookup to decide whether a label
 * gets an icon and which Kind to construct. The draw method then scales the grid to fit the bounds
 * and strokes the shape for that Kind with one shared Paint. That Paint is mutable state shared by
 * every shape helper: dot briefly switches it to fill, and setAlpha and setColorFilter change it
 * for all later draws.
 */
package art.letscreate.nameorigins;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/** Consistent outline icons for text actions that are not ordinary words. */
public final class ActionIcon extends Drawable {
    /**
     * Each constant needs a matching case in draw; without one, the default branch draws nothing
     * and the icon stays blank.
     */
    public enum Kind {
        PEAR, SPROUT, HOME, SEARCH, HEART, ACCESS, BOOK, SPARKLES, SPEAKER, STOP, SHARE, COPY,
        DICE, MICROPHONE, REFRESH, BACK, PLUS, DIRECTORY, CANCEL
    }

    private final Kind kind;
    private final Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int sizePx;
    /**
     * Alpha of the constructor colour, kept so setAlpha can scale it rather than replace it; a
     * colour alpha of 0x80 (128) with setAlpha(128) gives 128 * 128 / 255 = 64.
     */
    private final int baseAlpha;
    /**
     * Drawable-level alpha reported by getAlpha, starting fully opaque; it is a multiplier on
     * baseAlpha, not the pen's actual alpha.
     */
    private int alpha = 0xFF;

    public ActionIcon(Kind kind, int sizePx, int color) {
        if (kind == null) throw new IllegalArgumentException("Icon kind is required");
        this.kind = kind;
        // Clamped to at least 1 so the intrinsic size reported to layouts is never zero or
        // negative.
        this.sizePx = Math.max(1, sizePx);
        baseAlpha = Color.alpha(color);
        pen.setColor(color);
        pen.setStyle(Paint.Style.STROKE);
        // The width is in grid units because draw scales the canvas; with 48px bounds the scale is
        // 2, so the line renders about 3.8px wide.
        pen.setStrokeWidth(1.9F);
        pen.setStrokeCap(Paint.Cap.ROUND);
        pen.setStrokeJoin(Paint.Join.ROUND);
    }

    /** Returns the icon for a specific action; unrecognised labels have none. */
    public static Kind forLabel(String label) {
        if (label == null) return null;
        // Matching is case-insensitive and ignores surrounding spaces; Locale.ROOT keeps
        // lowercasing independent of the device language.
        String l = label.trim().toLowerCase(Locale.ROOT);
        // Checks run in order and the first match wins, so broad contains tests must stay below
        // the exact labels they would swallow. For example, 'explore this name' hits the SPARKLES
        // rule before the later 'explore ' prefix rule maps it to SPROUT, and 'cancel share'
        // yields CANCEL, not SHARE.
        if (l.equals("back") || l.equals("\u2039 back") || l.startsWith("back to ")
                || l.startsWith("\u2039 back to ")) return Kind.BACK;
        if (l.equals("name roots")) return Kind.SPROUT;
        if (l.equals("pear shaped") || l.equals("pearshaped")) return Kind.PEAR;
        if (l.equals("home")) return Kind.HOME;
        if (l.equals("access")) return Kind.ACCESS;
        if (l.contains("favourite")) return Kind.HEART;
        if (l.contains("cancel")) return Kind.CANCEL;
        if (l.contains("new name") || l.equals("next name")) return Kind.PLUS;
        if (l.contains("surprise")) return Kind.DICE;
        // 'try again' is matched anywhere in the label, so 'try again later' also gets REFRESH,
        // while 'retry' and 'reload' must match exactly.
        if (l.contains("another line") || l.equals("retry") || l.equals("reload") || l.contains("try again")) {
            return Kind.REFRESH;
        }
        if (l.contains("nuance") || l.contains("name play") || l.equals("explore this name")
                || l.equals("hide exploration") || l.equals("close exploration")
                || l.equals("hide name details")) return Kind.SPARKLES;
        if (l.startsWith("explore ")) return Kind.SPROUT;
        if (l.contains("history") || l.equals("open the source")) return Kind.BOOK;
        if (l.contains("share")) return Kind.SHARE;
        if (l.startsWith("copy")) return Kind.COPY;
        if (l.startsWith("say a name")) return Kind.MICROPHONE;
        if (l.startsWith("stop")) return Kind.STOP;
        if (l.startsWith("read aloud") || l.startsWith("preparing")) return Kind.SPEAKER;
        if (l.contains("directory")) return Kind.DIRECTORY;
        if (l.equals("search") || l.startsWith("reveal") || l.startsWith("find the roots")
                || l.startsWith("search web")) return Kind.SEARCH;
        // Labels with no rule return null, meaning the action shows no icon.
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds would give a zero scale, so nothing is drawn until real bounds are set.
        if (bounds.isEmpty()) return;
        // The shorter side sets the scale so the square grid always fits; bounds of 48x32 give a
        // scale of 32 / 24 = 1.333.
        float scale = Math.min(bounds.width(), bounds.height()) / 24F;
        int save = canvas.save();
        // Centres the scaled 24-unit square on the longer axis: for 48x32 bounds the x offset is
        // (48 - 32) / 2 = 8 and the y offset is 0.
        canvas.translate(
                bounds.left + (bounds.width() - 24F * scale) / 2F,
                bounds.top + (bounds.height() - 24F * scale) / 2F);
        canvas.scale(scale, scale);
        // Every shape below assumes the pen is in stroke mode; only dot switches it, and dot
        // switches it back.
        pen.setStyle(Paint.Style.STROKE);
        switch (kind) {
            case PEAR:
                Path pear = new Path();
                pear.moveTo(11.9F, 7);
                pear.cubicTo(9.1F, 7, 9.5F, 10.2F, 7.4F, 12.8F);
                pear.cubicTo(3.9F, 16.8F, 5.6F, 21.5F, 11.8F, 21.5F);
                pear.cubicTo(18.1F, 21.5F, 20.2F, 17.4F, 16.7F, 13);
                pear.cubicTo(14.4F, 10.1F, 14.7F, 7, 11.9F, 7);
                pear.close();
                canvas.drawPath(pear, pen);
                curve(canvas, 11.9F, 7, 11.2F, 4.8F, 12, 2.8F, 13.5F, 1.8F);
                Path leaf = new Path();
                leaf.moveTo(12.6F, 4.7F);
                leaf.cubicTo(14, 2.4F, 16.7F, 1.9F, 19.1F, 3.1F);
                leaf.cubicTo(17.7F, 5.7F, 15, 6.1F, 12.6F, 4.7F);
                leaf.close();
                canvas.drawPath(leaf, pen);
                break;
            case SPROUT:
                curve(canvas, 12, 21, 12, 16, 12, 13, 15, 10);
                path(canvas, 12, 16, 8, 16, 4, 12, 4, 8, 8, 8, 12, 12);
                curve(canvas, 12, 13, 12, 7, 16, 4, 21, 4);
                curve(canvas, 21, 4, 21, 9, 18, 13, 12, 13);
                line(canvas, 7, 21, 17, 21);
                break;
            case SEARCH:
                canvas.drawCircle(10.5F, 10.5F, 6.5F, pen);
                line(canvas, 15.2F, 15.2F, 21, 21);
                break;
            case HEART:
                Path heart = new Path();
                heart.moveTo(12, 21);
                heart.cubicTo(9, 18, 3, 14, 3, 8.5F);
                heart.cubicTo(3, 3, 9, 2, 12, 7);
                heart.cubicTo(15, 2, 21, 3, 21, 8.5F);
                heart.cubicTo(21, 14, 15, 18, 12, 21);
                canvas.drawPath(heart, pen);
                break;
            case ACCESS:
                canvas.drawCircle(12, 12, 10, pen);
                dot(canvas, 12, 6.5F, 1.3F);
                path(canvas, 6.5F, 10, 12, 11, 17.5F, 10);
                line(canvas, 12, 11, 12, 15);
                line(canvas, 12, 15, 8.5F, 19);
                line(canvas, 12, 15, 15.5F, 19);
                break;
            case HOME:
                path(canvas, 3, 11, 12, 3, 21, 11);
                path(canvas, 5, 10, 5, 21, 10, 21, 10, 15, 14, 15, 14, 21, 19, 21, 19, 10);
                break;
            case BOOK:
                // One continuous polyline traces both page outlines and ends on the spine running
                // from (12, 5) down to (12, 21).
                path(canvas, 12, 5, 9, 3.5F, 3, 3.5F, 3, 19, 9, 19, 12, 21,
                        15, 19, 21, 19, 21, 3.5F, 15, 3.5F, 12, 5, 12, 21);
                line(canvas, 6, 8, 9, 8);
                line(canvas, 15, 8, 18, 8);
                break;
            case SPARKLES:
                // Two four-pointed stars of radius 7 and 3, plus a small plus sign centred at (18,
                // 19).
                star(canvas, 10, 13, 7);
                star(canvas, 18.5F, 5.5F, 3);
                line(canvas, 18, 17, 18, 21);
                line(canvas, 16, 19, 20, 19);
                break;
            case SPEAKER:
                path(canvas, 3, 9, 7, 9, 12, 5, 12, 19, 7, 15, 3, 15, 3, 9);
                curve(canvas, 16, 8, 19, 10, 19, 14, 16, 16);
                // The control points of the outer sound wave reach x = 24, the grid edge, but the
                // curve itself peaks at 19 + 0.75 * 5 = 22.75.
                curve(canvas, 19, 4.5F, 24, 8, 24, 16, 19, 19.5F);
                break;
            case STOP:
                canvas.drawRoundRect(5, 5, 19, 19, 2, 2, pen);
                break;
            case SHARE:
                line(canvas, 7.5F, 10.5F, 16.5F, 5.5F);
                line(canvas, 7.5F, 13.5F, 16.5F, 18.5F);
                canvas.drawCircle(5, 12, 3, pen);
                canvas.drawCircle(19, 4, 2.5F, pen);
                canvas.drawCircle(19, 20, 2.5F, pen);
                break;
            case COPY:
                path(canvas, 7, 18, 4, 18, 4, 3, 15, 3, 15, 6);
                canvas.drawRoundRect(8, 7, 20, 21, 1.5F, 1.5F, pen);
                break;
            case DICE:
                canvas.drawRoundRect(3, 3, 21, 21, 3, 3, pen);
                dot(canvas, 7.5F, 7.5F, 1.25F);
                dot(canvas, 16.5F, 7.5F, 1.25F);
                dot(canvas, 12, 12, 1.25F);
                dot(canvas, 7.5F, 16.5F, 1.25F);
                dot(canvas, 16.5F, 16.5F, 1.25F);
                break;
            case MICROPHONE:
                canvas.drawRoundRect(9, 2.5F, 15, 15, 3, 3, pen);
                curve(canvas, 5.5F, 11, 5.5F, 20, 18.5F, 20, 18.5F, 11);
                line(canvas, 12, 18, 12, 22);
                line(canvas, 8, 22, 16, 22);
                break;
            case REFRESH:
                // Open arc starting at 40 degrees and sweeping 285 degrees clockwise, leaving a
                // gap where the arrowhead below is drawn.
                canvas.drawArc(4, 4, 20, 20, 40, 285, false, pen);
                path(canvas, 15, 3, 20, 5, 18, 10);
                break;
            case BACK:
                path(canvas, 11, 5, 4, 12, 11, 19);
                line(canvas, 4, 12, 21, 12);
                break;
            case PLUS:
                line(canvas, 12, 4, 12, 20);
                line(canvas, 4, 12, 20, 12);
                break;
            case DIRECTORY:
                canvas.drawRoundRect(5, 3, 20, 21, 2, 2, pen);
                line(canvas, 8, 3, 8, 21);
                line(canvas, 3, 7, 6, 7);
                line(canvas, 3, 12, 6, 12);
                line(canvas, 3, 17, 6, 17);
                line(canvas, 12, 8, 17, 8);
                line(canvas, 12, 12, 17, 12);
                line(canvas, 12, 16, 15, 16);
                break;
            case CANCEL:
                canvas.drawCircle(12, 12, 9, pen);
                line(canvas, 8, 8, 16, 16);
                line(canvas, 16, 8, 8, 16);
                break;
            default:
                break;
        }
        // Undoes the translate and scale so the caller's canvas is left as it was.
        canvas.restoreToCount(save);
    }

    private void line(Canvas canvas, float startX, float startY, float endX, float endY) {
        canvas.drawLine(startX, startY, endX, endY, pen);
    }

    /**
     * Values are read as x, y pairs: the first pair is moved to, and each later pair is joined
     * with a straight segment. The array must hold an even count of at least two values.
     */
    private void path(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int index = 2; index < points.length; index += 2) {
            path.lineTo(points[index], points[index + 1]);
        }
        canvas.drawPath(path, pen);
    }

    private void curve(Canvas canvas, float startX, float startY, float firstX, float firstY,
            float secondX, float secondY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.cubicTo(firstX, firstY, secondX, secondY, endX, endY);
        canvas.drawPath(path, pen);
    }

    /**
     * Four-pointed star with tips at full radius on the axes and inner corners at 0.3 of the
     * radius on the diagonals. Radius 7 at (10, 13) puts the top tip at (10, 6) and the first
     * inner corner at (12.1, 10.9); the last point repeats the first to close the outline.
     */
    private void star(Canvas canvas, float cx, float cy, float radius) {
        path(canvas, cx, cy - radius, cx + radius * 0.3F, cy - radius * 0.3F,
                cx + radius, cy, cx + radius * 0.3F, cy + radius * 0.3F,
                cx, cy + radius, cx - radius * 0.3F, cy + radius * 0.3F,
                cx - radius, cy, cx - radius * 0.3F, cy - radius * 0.3F,
                cx, cy - radius);
    }

    /**
     * Switches the shared pen to fill only for this circle and then back to stroke, so shapes
     * drawn afterwards stay outlined.
     */
    private void dot(Canvas canvas, float cx, float cy, float radius) {
        pen.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, pen);
        pen.setStyle(Paint.Style.STROKE);
    }

    @Override
    public int getIntrinsicWidth() {
        // Both intrinsic dimensions return the constructor size, so the icon is square.
        return sizePx;
    }

    @Override
    public int getIntrinsicHeight() {
        return sizePx;
    }

    @Override
    public int getAlpha() {
        return alpha;
    }

    @Override
    public void setAlpha(int alpha) {
        // The value is clamped to 0..255 and then multiplied into the colour's own alpha: with a
        // fully opaque colour, setAlpha(300) stays at 255 and setAlpha(0) hides the icon.
        this.alpha = Math.max(0, Math.min(255, alpha));
        pen.setAlpha(baseAlpha * this.alpha / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter goes on the shared pen, so it affects every shape on the next draw.
        pen.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because only the strokes are painted and the rest of the bounds
        // stays see-through.
        return PixelFormat.TRANSLUCENT;
    }
}
