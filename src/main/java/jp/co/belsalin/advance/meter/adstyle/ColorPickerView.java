/*
 * Custom view that draws a hue ring with four fixed colour squares inside it, plus two swatches to
 * its right: the starting colour ("current") and the colour chosen so far. Touches are mapped from
 * scaled view pixels back to the drawing's centre. A press on a square or on the current swatch
 * picks that fixed colour, while a press or drag on the ring samples the hue under the finger from
 * the same list the ring's shader uses. Callers seed the view with setPickedColor and read the
 * result with getSelectColor.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class ColorPickerView extends View {
    /**
     * Colour passed to setPickedColor; it stays 0, fully transparent, until then, and it is what
     * the current swatch shows and restores.
     */
    private int currentColor;

    private Paint currentPaint;
    private boolean dragging;
    private Shader hueShader;
    private final int[] hueColors;
    private Paint selectedPaint;

    private int selectedColor;

    private Paint ringPaint;
    private boolean pressed;

    private Paint gradientPaint;
    private Shader valueShader;
    private int[] valueColors;

    private float scale;


    public ColorPickerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Display dis = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int w = dis.getWidth();
        int h = dis.getHeight();
        // Screens at least 1920 by 1080 pixels get every drawing unit and touch bound multiplied
        // by 2.25; smaller screens use 1.
        this.scale = (w >= 1920 && h >= 1080) ? 2.25f : 1.0f;

        // The hue list begins and ends with red so the sweep closes without a seam, and
        // onTouchEvent samples this same array so a pick matches what the ring shows.
        this.hueColors = new int[]{Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        this.valueColors = new int[]{Color.BLACK, Color.GRAY, Color.WHITE};
        this.hueShader = new SweepGradient(0.0f, 0.0f, this.hueColors, null);
        this.valueShader = new LinearGradient(-50.0f, 0.0f, 50.0f, 0.0f, this.valueColors, null, Shader.TileMode.CLAMP);
        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setShader(this.hueShader);
        this.ringPaint.setStrokeWidth(24.0f);
        this.gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.gradientPaint.setStyle(Paint.Style.FILL);
        this.gradientPaint.setShader(this.valueShader);
        this.gradientPaint.setStrokeWidth(2.0f);
        this.currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.currentPaint.setStyle(Paint.Style.FILL);
        this.currentPaint.setColor(this.currentColor);
        this.currentPaint.setStrokeWidth(5.0f);
        this.selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.selectedPaint.setStyle(Paint.Style.FILL);
        this.selectedPaint.setColor(this.selectedColor);
        this.selectedPaint.setStrokeWidth(5.0f);
    }

    /**
     * Linear step between two channel values; t = 0.5 from 255 to 0 gives round(-127.5) + 255 =
     * 128.
     */
    private int interpolate(int colorStart, int colorEnd, float t) {
        return Math.round((colorEnd - colorStart) * t) + colorStart;
    }

    /**
     * Treats the array as evenly spaced stops from 0 to 1 and blends the two stops around t
     * channel by channel; for the hue list, t = 0.25 lands at position 1.5, halfway between
     * magenta and blue, giving rgb(128, 0, 255).
     */
    private int sampleGradient(int[] gradient, float t) {
        if (t <= 0.0f) {
            return gradient[0];
        }
        if (t >= 1.0f) {
            return gradient[gradient.length - 1];
        }
        float mapPosition = t * (gradient.length - 1);
        int p1 = (int) mapPosition;
        float fraction = mapPosition - p1;
        int c0 = gradient[p1];
        int c1 = gradient[p1 + 1];

        return Color.argb(interpolate(Color.alpha(c0), Color.alpha(c1), fraction),
                interpolate(Color.red(c0), Color.red(c1), fraction),
                interpolate(Color.green(c0), Color.green(c1), fraction),
                interpolate(Color.blue(c0), Color.blue(c1), fraction));
    }

    public void setPickedColor(int color) {
        this.selectedColor = color;
        this.currentColor = this.selectedColor;
        this.currentPaint.setColor(this.currentColor);
        this.selectedPaint.setColor(this.selectedColor);
    }

    public int getSelectColor() {
        return this.selectedColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float s = 100.0f;
        // Radius of the stroke's centre line: the 24-unit stroke then spans 76 to 100 units from
        // the centre, the band that onTouchEvent treats as the ring.
        float r = s - this.ringPaint.getStrokeWidth() * 0.5f;
        // Scaling first keeps the translation and all shapes below in unscaled units, so the ring
        // centre lands at 100 * scale view pixels, the point onTouchEvent measures from.
        canvas.scale(this.scale, this.scale);
        canvas.translate(s, s);
        canvas.drawOval(new RectF(-r, -r, r, r), this.ringPaint);

        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint lightBlue = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint black = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint red = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(Color.rgb(255, 255, 255));
        lightBlue.setColor(Color.rgb(31, 210, 229));
        black.setColor(Color.rgb(10, 10, 10));
        red.setColor(Color.rgb(255, 0, 117));

        // These squares and their colours must stay in step with the hit boxes and colours in
        // onTouchEvent.
        canvas.drawRect(new RectF(-45.0f, -45.0f, -5.0f, -5.0f), white);
        canvas.drawRect(new RectF(-45.0f, 5.0f, -5.0f, 45.0f), lightBlue);
        canvas.drawRect(new RectF(4.0f, -46.0f, 46.0f, -4.0f), white);
        canvas.drawRect(new RectF(5.0f, -45.0f, 45.0f, -5.0f), black);
        canvas.drawRect(new RectF(5.0f, 5.0f, 45.0f, 45.0f), red);

        canvas.drawRect(new RectF(169.0f, -61.0f, 221.0f, -9.0f), white);
        canvas.drawRect(new RectF(170.0f, -60.0f, 220.0f, -10.0f), this.currentPaint);
        canvas.drawRect(new RectF(169.0f, 9.0f, 221.0f, 61.0f), white);
        canvas.drawRect(new RectF(170.0f, 10.0f, 220.0f, 60.0f), this.selectedPaint);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(15.0f);
        textPaint.setAntiAlias(true);
        canvas.drawText(getResources().getString(R.string.current), 115.0f, -40.0f, textPaint);
        canvas.drawText(getResources().getString(R.string.after), 115.0f, 30.0f, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int) (this.scale * 340.0f), (int) (this.scale * 200.0f));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch coordinates are in view pixels, so the centre and every bound below are multiplied
        // by scale to compare with the unscaled drawing.
        float dx = event.getX() - (100.0f * this.scale);
        float dy = event.getY() - (100.0f * this.scale);
        boolean hit = false;
        float r = (float) Math.sqrt(dx * dx + dy * dy);
        int color = 0;
        boolean ring = false;
        // Squares are tested only inside the circle and the current swatch only outside it; its
        // bounds of 170 to 220 across and -60 to -10 down match the drawn swatch.
        if (r <= this.scale * 100.0f) {
            // Ring band is the outer 24 scaled units; at scale 1, a touch 90 units from the centre
            // is on the ring, while one 70 units away falls through to the square tests.
            if (r > (this.scale * 100.0f) - (this.scale * 24.0f)) {
                color = 0;
                ring = true;
            } else if (dx >= -45.0f * this.scale && dx < -5.0f * this.scale && dy >= -45.0f * this.scale && dy < -5.0f * this.scale) {
                color = Color.rgb(255, 255, 255);
                hit = true;
            } else if (dx >= -45.0f * this.scale && dx < -5.0f * this.scale && dy >= 5.0f * this.scale && dy < 45.0f * this.scale) {
                color = Color.rgb(31, 210, 229);
                hit = true;
            } else if (dx >= 5.0f * this.scale && dx < 45.0f * this.scale && dy >= -45.0f * this.scale && dy < -5.0f * this.scale) {
                color = Color.rgb(10, 10, 10);
                hit = true;
            } else if (dx >= 5.0f * this.scale && dx < 45.0f * this.scale && dy >= 5.0f * this.scale && dy < 45.0f * this.scale) {
                color = Color.rgb(255, 0, 117);
                hit = true;
            }
        } else if (dx > (70.0f * this.scale) + (100.0f * this.scale) && dx < (120.0f * this.scale) + (100.0f * this.scale) && dy > -60.0f * this.scale && dy < -10.0f * this.scale) {
            // Tapping the "current" swatch restores the original color
            color = this.currentColor;
            hit = true;
        }
        // Up and all other actions return without changing the color.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // pressed records whether the down landed on a square or the current swatch, which
                // decides how later moves are handled.
                this.pressed = hit;
                if (hit) {
                    this.dragging = true;
                    this.selectedColor = color;
                    this.selectedPaint.setColor(this.selectedColor);
                    invalidate();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            default:
                return true;
        }
        // After a press on a fixed colour, the first move only clears dragging and redraws, and
        // later moves return without a change.
        if (this.pressed) {
            if (!this.dragging) {
                return true;
            }
            this.dragging = false;
        } else if (ring) {
            // With y pointing down, atan2 grows clockwise from the positive x axis, the direction
            // the sweep gradient runs; a touch straight below the centre is a quarter turn.
            float angle = (float) Math.atan2(dy, dx);
            float unit = angle / 6.2831855f;
            // atan2 returns -π to π, so adding one maps the upper half of the ring to 0.5 through
            // 1.
            if (unit < 0.0f) {
                unit += 1.0f;
            }
            this.selectedColor = sampleGradient(this.hueColors, unit);
            this.selectedPaint.setColor(this.selectedColor);
        } else if (!hit) {
            return true;
        }
        invalidate();
        return true;
    }

    public void setSelectColor(int selectColor) {
        this.selectedColor = selectColor;
    }
}
