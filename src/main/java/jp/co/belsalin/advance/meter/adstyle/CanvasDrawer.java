/*
 * Wraps a SurfaceHolder so that one frame is drawn between beginDraw, which locks the surface
 * canvas, and endDraw, which posts it. Each draw call goes to the locked canvas and, while
 * mirroring is on, is repeated on a fixed 1920x1080 offscreen bitmap; endDraw copies that bitmap
 * into snapshot, which getSnapshot returns after turning mirroring off. Two paints hold the shared
 * style: fillPaint for shapes, bitmaps drawn with drawFillBitmap and drawText, and textPaint for
 * drawLabel. When no canvas is locked, calls skip the surface.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.SurfaceHolder;

public class CanvasDrawer {

    /**
     * Set by startMirroring and cleared by stopMirroring or getSnapshot; it is checked on each
     * call, so it can change in the middle of a frame.
     */
    private boolean mirrorEnabled;
    /**
     * Offscreen target of mirrored drawing; it is never cleared automatically, so earlier frames
     * stay under new ones unless drawColor is called while mirroring.
     */
    private Bitmap buffer;
    private Bitmap snapshot;
    /**
     * Holds what lockCanvas returned in beginDraw; it is null when the surface could not be
     * locked, and every method that draws or transforms null-checks it.
     */
    private Canvas canvas;
    private Canvas bufferCanvas;
    private SurfaceHolder holder;
    private Paint fillPaint;
    private Paint textPaint;

    // コンストラクタ
    public CanvasDrawer(SurfaceHolder holder){
        this.holder = holder;
        fillPaint = new Paint();
        textPaint = new Paint();
        fillPaint.setAntiAlias(true);
        textPaint.setAntiAlias(true);
        buffer = Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
        mirrorEnabled = false;
    }

    // 指定します文字列の幅を計算する
    public int measureFillTextWidth(String text){
        // Width in pixels under fillPaint's current text size and typeface, truncated toward zero;
        // drawText uses the same paint, drawLabel does not.
        return (int)fillPaint.measureText(text);
    }

    // 影の解除
    public void clearShadow(){
        fillPaint.clearShadowLayer();
    }

    // ストロークペイントの太さを指定する
    public void setStrokeWidth(float width){
        this.fillPaint.setStrokeWidth(width);
    }

    // 拡大縮小
    public void scale(float sx, float sy){
        // Only the surface canvas is scaled; the mirror buffer keeps its own transform, so
        // mirrored output is not scaled by this call.
        if (canvas != null) {
            canvas.scale(sx, sy);
        }
    }

    // 円描画
    public void drawCircle(float x, float y, float radius) {
        if(canvas != null){
            canvas.drawCircle(x, y, radius, fillPaint);
        }
        if(mirrorEnabled){
            if(bufferCanvas != null){
                bufferCanvas.drawCircle(x, y, radius, fillPaint);
            }
        }
    }

    // 矩形領域の作成
    public void drawRect(float left, float top, float right, float bottom) {
        if(canvas != null){
            RectF rectF = new RectF(left, top, right, bottom);
            canvas.drawRect(rectF, fillPaint);
        }
        if(mirrorEnabled){
            if(bufferCanvas != null){
                RectF rectF = new RectF(left, top, right, bottom);
                bufferCanvas.drawRect(rectF, fillPaint);
            }
        }
    }

    // 丸型領域の作成
    public void drawRoundRect(float left, float top, float right, float bottom, float radius) {
        if(canvas != null){
            RectF rectF = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rectF, radius, radius, fillPaint);
        }
        if(mirrorEnabled){
            if(bufferCanvas != null){
                RectF rectF = new RectF(left, top, right, bottom);
                bufferCanvas.drawRoundRect(rectF, radius, radius, fillPaint);
            }
        }
    }

    // テキストの影の設定
    public void setTextShadow(float radius, float dx, float dy, int color){
        textPaint.setShadowLayer(radius, dx, dy, color);
    }

    // X, Y軸の座標中心値から拡大縮小
    public void scalePivot(float sx, float sy, int x, int y){
        // As with scale, the pivoted scale reaches only the surface canvas, not the mirror buffer.
        if (canvas != null) {
            canvas.scale(sx, sy, x, y);
        }
    }

    // 指定色で塗りつぶし
    public void drawColor(int color){
        if(canvas != null){
            canvas.drawColor(color);
        }
        if(mirrorEnabled){
            if(bufferCanvas != null){
                bufferCanvas.drawColor(color);
            }
        }
    }

    // 指定したビットマップの描画
    public void drawBitmap(Bitmap bmp, int x, int y){
        // A null paint draws the bitmap without fillPaint's color filter or shadow; drawFillBitmap
        // applies them.
        if(canvas != null){
            canvas.drawBitmap(bmp, x, y, null);
        }
        if(mirrorEnabled){
            if(bufferCanvas != null){
                bufferCanvas.drawBitmap(bmp, x, y, null);
            }
        }
    }

    // カラーフィルタの設定
    public void setFillColorFilter(LightingColorFilter filter){
        fillPaint.setColorFilter(filter);
    }

    // ペイントの状態を指定
    public void setFillStyle(Paint.Style style){
        fillPaint.setStyle(style);
    }

    // 局所領域を描画
    public void drawArc(RectF rect, float startAngle, float sweepAngle, boolean useCenter){
        if(canvas != null){
            canvas.drawArc(rect, startAngle, sweepAngle, useCenter, fillPaint);
        }
        if(mirrorEnabled){
            if(bufferCanvas != null){
                bufferCanvas.drawArc(rect, startAngle, sweepAngle, useCenter, fillPaint);
            }
        }
    }

    // テキストのタイプフェイスの設定
    public void setTextTypeface(Typeface tf){
        textPaint.setTypeface(tf);
    }

    // テキストの描画
    public void drawLabel(String text, int x, int y){
        if(canvas != null){
            // drawLabel uses textPaint, so setTextColor, setTextSize, setTextTypeface and
            // setTextShadow affect it; drawText uses fillPaint instead.
            canvas.drawText(text, x, y, textPaint);
        }
        if(mirrorEnabled){
            if(bufferCanvas != null){
                bufferCanvas.drawText(text, x, y, textPaint);
            }
        }
    }

    // 指定します文字列の幅を計算する
    public int measureTextWidth(String text){
        return (int)textPaint.measureText(text);
    }

    // ミラーリング停止
    public void stopMirroring(){
        mirrorEnabled = false;
    }

    // 平行移動
    public void translate(float dx, float dy){
        // Translation also reaches only the surface canvas, so the mirror buffer is not shifted.
        if (canvas != null) {
            canvas.translate(dx, dy);
        }
    }

    // 回転
    public void rotate(float degrees, float px, float py){
        // Unlike scale and translate, rotation is applied to the mirror buffer too, so the two
        // transforms match only where rotation alone was used.
        if(canvas != null){
            canvas.rotate(degrees, px, py);
        }
        if(mirrorEnabled){
            if(bufferCanvas != null){
                bufferCanvas.rotate(degrees, px, py);
            }
        }
    }

    // 塗りつぶし部分の影の設定
    public void setFillShadow(float radius, float dx, float dy, int color){
        fillPaint.setShadowLayer(radius, dx, dy, color);
    }

    // 塗りつぶし色の設定
    public void setFillColor(int color){
        fillPaint.setColor(color);
    }

    // 指定したビットマップの描画
    public void drawFillBitmap(Bitmap bmp, int x, int y){
        if(canvas != null){
            canvas.drawBitmap(bmp, x, y, fillPaint);
        }
        if(mirrorEnabled){
            if(bufferCanvas != null){
                bufferCanvas.drawBitmap(bmp, x, y, fillPaint);
            }
        }
    }

    // テキストの描画
    public void drawText(String text, int x, int y){
        if(canvas != null){
            canvas.drawText(text, x, y, fillPaint);
        }
        if(mirrorEnabled){
            if(bufferCanvas != null){
                bufferCanvas.drawText(text, x, y, fillPaint);
            }
        }
    }

    // ミラーリングを停止してスナップショットを取得
    public Bitmap getSnapshot(){
        // Turning mirroring off first stops later frames from overwriting the buffer; the returned
        // bitmap is the copy made by the last endDraw that ran while mirroring, or null if there
        // was none.
        stopMirroring();
        return snapshot;
    }

    // テキスト色の設定
    public void setTextColor(int color){
        textPaint.setColor(color);
    }

    // canvasの取得
    public void beginDraw(){
        // Call this before the draw methods of a frame; lockCanvas can return null, and surface
        // drawing is then skipped until the next beginDraw.
        canvas = holder.lockCanvas();
    }

    // テキストサイズの設定
    public void setTextSize(int textSize){
        textPaint.setTextSize(textSize);
    }

    // 保存されているCanvasの状態を取り戻す
    public void restore(){
        if (canvas != null) {
            canvas.restore();
        }
        // save and restore reach the buffer only while mirroring, so mirroring should stay
        // unchanged between a save and its matching restore to keep the buffer's calls paired.
        if(mirrorEnabled){
            if(bufferCanvas != null){
                bufferCanvas.restore();
            }
        }
    }

    // テキストサイズの設定
    public void setFillTextSize(int textSize){
        fillPaint.setTextSize(textSize);
    }

    // 現在のCanvasの状態を保存します
    public void save(){
        if (canvas != null) {
            canvas.save();
        }
        if(mirrorEnabled){
            if(bufferCanvas != null){
                bufferCanvas.save();
            }
        }
    }

    // ミラーリング開始
    public void startMirroring(){
        mirrorEnabled = true;
    }

    // 描画の終了と画面への反映
    public void endDraw(){
        if(mirrorEnabled){
            // The copy is mutable and separate from buffer, so later mirrored frames do not alter
            // a snapshot already handed out.
            snapshot = buffer.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Posting happens only when a canvas was locked; unlockCanvasAndPost releases the lock
        // taken in beginDraw.
        if(canvas != null){
            canvas.setBitmap(buffer);
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
