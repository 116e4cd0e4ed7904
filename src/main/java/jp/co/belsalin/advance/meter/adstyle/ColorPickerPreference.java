/*
 * Dialog preference for picking a colour stored under one of two keys, "pointer2_key" or
 * "dial_color_key", in the default shared preferences. When the dialog view is bound, its
 * ColorPickerView is seeded with the stored colour. When the dialog closes with a positive result,
 * the view's selected colour is written back under the same key. Any other key is neither seeded
 * nor saved.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerPreference extends DialogPreference {
    private ColorPickerView colorPickerView;
    private SharedPreferences preferences;

    public ColorPickerPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Both constructors use the prefcolorview layout as the dialog content unless it is
        // already the widget layout.
        if (getWidgetLayoutResource() != R.layout.prefcolorview) {
            setDialogLayoutResource(R.layout.prefcolorview);
        }
    }

    public ColorPickerPreference(Context context, AttributeSet attributeSet, int styleAttribute) {
        super(context, attributeSet, styleAttribute);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (getWidgetLayoutResource() != R.layout.prefcolorview) {
            setDialogLayoutResource(R.layout.prefcolorview);
        }
    }

    /**
     * Stored pointer2 color, defaulting to rgb(255, 0, 117); for other keys returns opaque black.
     */
    private int getPointer2Color() {
        if (getKey().equals("pointer2_key")) {
            return this.preferences.getInt("pointer2_key", Color.rgb(255, 0, 117));
        }
        return Color.BLACK;
    }

    /**
     * Stored dial colour, defaulting to white; for other keys returns opaque black.
     */
    private int getDialColor() {
        if (getKey().equals("dial_color_key")) {
            return this.preferences.getInt("dial_color_key", Color.rgb(255, 255, 255));
        }
        return Color.BLACK;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // The picker is looked up again on every bind, and onDialogClosed reads the chosen colour
        // through this reference.
        this.colorPickerView = view.findViewById(R.id.prefcolorlayout01);
        if (getKey().equals("pointer2_key")) {
            this.colorPickerView.setPickedColor(getPointer2Color());
        } else if (getKey().equals("dial_color_key")) {
            this.colorPickerView.setPickedColor(getDialColor());
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        SharedPreferences.Editor editor;
        if (positiveResult) {
            if (getKey().equals("pointer2_key")) {
                editor = this.preferences.edit();
                editor.putInt("pointer2_key", this.colorPickerView.getSelectColor());
                // commit blocks until the value is written to storage, so the colour is saved
                // before super.onDialogClosed runs.
                editor.commit();
            } else if (getKey().equals("dial_color_key")) {
                editor = this.preferences.edit();
                editor.putInt("dial_color_key", this.colorPickerView.getSelectColor());
                editor.commit();
            }
        }
        super.onDialogClosed(positiveResult);
    }
}
