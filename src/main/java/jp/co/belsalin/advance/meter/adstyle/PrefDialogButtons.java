/*
 * Throttle calibration dialog. The set button records the current throttle reading from the shared
 * Application object as the closed or the open end, chosen by radio button. The reset button
 * writes the default ends back. A closed reading must be at most 127 and an open reading above
 * 127; otherwise a toast appears and the dialog stays open. Each successful action commits to the
 * default SharedPreferences, sets or clears THROTTLE_CALIBRATION_KEY and dismisses the dialog.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

public class PrefDialogButtons extends DialogPreference implements View.OnClickListener  {
	private SharedPreferences prefs;

	private Context context = null;
	
    private Button setButton;
    private Button resetButton;
    
    private RadioButton leftRadio;
    private RadioButton rightRadio;
    
    private ShareData	shareData;

	public PrefDialogButtons(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        if (getWidgetLayoutResource() != R.layout.triplebutton)
        setDialogLayoutResource(R.layout.triplebutton);
        
        // The cast needs the app's Application class to be ShareData; otherwise construction
        // throws ClassCastException.
        shareData = (ShareData)context.getApplicationContext();

        this.context = context;
    }

	public PrefDialogButtons(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        if (getWidgetLayoutResource() != R.layout.triplebutton)
        setDialogLayoutResource(R.layout.triplebutton);
        
        shareData = (ShareData)context.getApplicationContext();

        this.context = context;
    }
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	    
	    setButton = view.findViewById(R.id.button01);
	    setButton.setOnClickListener(this);
	    
	    resetButton = view.findViewById(R.id.button02);
	    resetButton.setOnClickListener(this);

	    leftRadio = view.findViewById(R.id.radio_left);
	    // The closed end is preselected every time the dialog is bound.
	    leftRadio.setChecked(true);
	    
	    rightRadio = view.findViewById(R.id.radio_right);

	}
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.button01:
			
			SharedPreferences.Editor editor;
			
			if (leftRadio.isChecked()) {				
				// The reading is taken at the moment of the click. An out-of-range reading returns
				// before any edit is created, so nothing is written.
				if (shareData.throttleValue <= 127) {
					editor = prefs.edit();
					editor.putInt("CALIBRATION_CLOSE_KEY", shareData.throttleValue);
					editor.putInt("THROTTLE_CALIBRATION_KEY", 1);
				} else {
					Toast.makeText(context, context.getString(R.string.outside), Toast.LENGTH_SHORT).show();
					return;
				}
			} else if (rightRadio.isChecked()) {
				if (shareData.throttleValue > 127) {
					editor = prefs.edit();
					editor.putInt("CALIBRATION_OPEN_KEY", shareData.throttleValue);
					editor.putInt("THROTTLE_CALIBRATION_KEY", 1);
				} else {
					Toast.makeText(context, context.getString(R.string.outside), Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				// Neither radio is checked: nothing is saved and the dialog stays open.
				return;
			}
			
			editor.commit();
			getDialog().dismiss();
			
			break;
		case R.id.button02:
			// editor is declared in the first case but is in scope for the whole switch block, so
			// it is assigned fresh here.
			editor = prefs.edit();
			editor.putInt("CALIBRATION_CLOSE_KEY", 0);
			editor.putInt("CALIBRATION_OPEN_KEY", 255);
			editor.putInt("THROTTLE_CALIBRATION_KEY", 0);
			editor.commit();
			getDialog().dismiss();
			break;
		}
	}
	
    /**
     * Adds nothing to the superclass; calibration is saved only by the buttons handled in onClick.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
		
        super.onDialogClosed(positiveResult);
    }
}
