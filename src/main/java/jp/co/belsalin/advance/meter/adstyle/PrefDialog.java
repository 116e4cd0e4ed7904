/*
 * Provides a numeric keypad dialog that edits one of fifteen integer settings, chosen by the
 * preference's key, and saves them in the default SharedPreferences. When the dialog view is
 * bound, the stored value for the key is read and scaled down to display units. It is shown with a
 * range label and a unit label, both picked from the speed, pressure and temperature unit
 * settings. Keypad presses build inputText, which onDialogClosed parses, clamps to the key's
 * limits and scales back to stored units. storeValueForKey then picks the per-unit preference name
 * and commits the value. Values are written straight to prefs rather than through the preference's
 * own persistence, so the name written can differ from getKey().
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class PrefDialog extends DialogPreference implements View.OnClickListener  {
    /**
     * Digits typed since the dialog was bound. It starts empty even though the edit field first
     * shows the stored value, so the first press replaces that value.
     */
    private String inputText;
	private EditText messageEdit;
	
	/**
	 * Default SharedPreferences of the app. Both the unit settings, read as strings, and the
	 * integers edited here come from it.
	 */
	private SharedPreferences prefs;

	
	public PrefDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // onBindDialogView expects this layout to hold editText1, TextView01, TextView02 and the
        // twelve keypad buttons.
        setDialogLayoutResource(R.layout.tenkey);

    }

	/**
	 * Receives a value already clamped and scaled, and writes it under the name that matches this
	 * preference's key and the current unit. A unit flag of exactly 1 picks the psi, °F or mph
	 * name; any other flag picks the base name. Tacho and throttle have one name only. For a key
	 * outside the list nothing is put, but commit still runs on the empty edit. commit writes
	 * synchronously.
	 */
	private void storeValueForKey(int value, int s_unit, int p_unit, int t_unit) {

		String key;
		SharedPreferences.Editor editor = prefs.edit();
		
		if (getKey().equals("ws_tacho_key")) {
			key = "ws_tacho_key";
			editor.putInt(key, value);
		} else if (getKey().equals("ws_turbo_key")) {
			// Example: with p_unit 1, a turbo value of 295 goes to ws_turbo_psi_key and
			// ws_turbo_key keeps its old value.
			if (p_unit == 1) key = "ws_turbo_psi_key";
			else             key = "ws_turbo_key";
			editor.putInt(key, value);
		} else if (getKey().equals("ws_fuelp_key")) {
			if (p_unit == 1) key = "ws_fuelp_psi_key";
			else             key = "ws_fuelp_key";
			editor.putInt(key, value);
		} else if (getKey().equals("ws_watert_key")) {
			if (t_unit == 1) key = "ws_watert_f_key";
			else             key = "ws_watert_key";
			editor.putInt(key, value);
		} else if (getKey().equals("ws_throttle_key")) {
			key = "ws_throttle_key";
			editor.putInt(key, value);
		} else if (getKey().equals("wup_wt_key")) {
			if (t_unit == 1) key = "wup_wt_f_key";
			else             key = "wup_wt_key";
			editor.putInt(key, value);
		} else if (getKey().equals("wup_ot_key")) {
			if (t_unit == 1) key = "wup_ot_f_key";
			else             key = "wup_ot_key";
			editor.putInt(key, value);
		} else if (getKey().equals("gear1_key")) {
			if (s_unit == 1) key = "gear1_mph_key";
			else             key = "gear1_key";
			editor.putInt(key, value);
		} else if (getKey().equals("gear2_key")) {
			if (s_unit == 1) key = "gear2_mph_key";
			else             key = "gear2_key";
			editor.putInt(key, value);
		} else if (getKey().equals("gear3_key")) {
			if (s_unit == 1) key = "gear3_mph_key";
			else             key = "gear3_key";
			editor.putInt(key, value);
		} else if (getKey().equals("gear4_key")) {
			if (s_unit == 1) key = "gear4_mph_key";
			else             key = "gear4_key";
			editor.putInt(key, value);
		} else if (getKey().equals("gear5_key")) {
			if (s_unit == 1) key = "gear5_mph_key";
			else             key = "gear5_key";
			editor.putInt(key, value);
		} else if (getKey().equals("gear6_key")) {
			if (s_unit == 1) key = "gear6_mph_key";
			else             key = "gear6_key";
			editor.putInt(key, value);
		} else if (getKey().equals("gear7_key")) {
			if (s_unit == 1) key = "gear7_mph_key";
			else             key = "gear7_key";
			editor.putInt(key, value);
		} else if (getKey().equals("gear8_key")) {
			if (s_unit == 1) key = "gear8_mph_key";
			else             key = "gear8_key";
			editor.putInt(key, value);
		}
		
		editor.commit();
	}	
	
	/**
	 * Runs each time the dialog view is created. It resets inputText and fills the edit field with
	 * the stored value in display units. It also sets the range and unit labels. Turbo, fuel
	 * pressure and water temperature switch units on a flag equal to 1; the warm-up and gear keys
	 * switch on any non-zero flag.
	 */
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
	    
	    // Cleared on every bind so digits typed during an earlier opening of the dialog are not
	    // carried over.
	    inputText = "";
	    messageEdit = view.findViewById(R.id.editText1);
	    TextView rangeText = view.findViewById(R.id.TextView01);
	    TextView unitText  = view.findViewById(R.id.TextView02);
	    
		int   value = 0;
		// Separates a handled key whose stored value is 0 from an unhandled key, since value
		// starts at 0 in both cases.
		boolean knownKey = true;
		// Unit flags default to "0" when unset; Integer.parseInt throws NumberFormatException if a
		// flag holds anything but an integer string.
		int   s_unit = Integer.parseInt( prefs.getString("UNIT_SP_KEY", "0"));
		int   p_unit = Integer.parseInt( prefs.getString("UNIT_PRESS_KEY", "0"));
		int   t_unit = Integer.parseInt( prefs.getString("UNIT_TEMP_KEY", "0"));
		
		if (getKey().equals("ws_tacho_key")) {
			// Tacho is stored in RPM as shown, with no scaling, and 7000 is used when nothing is
			// stored yet.
			value = prefs.getInt("ws_tacho_key", 7000);
			// The range text is only displayed; the limits applied on close are set separately in
			// onDialogClosed.
			rangeText.setText("Range : 0-11000");
			unitText.setText("RPM");
		} else if (getKey().equals("ws_turbo_key")) {
			// Turbo is stored as ten times the display value plus an offset: 145 for psi, 1000 for
			// kPa. Example: the kPa default 2000 shows as (2000−1000)/10 = 100, and the psi
			// default 295 shows as (295−145)/10 = 15.
			if (p_unit == 1) value = (prefs.getInt("ws_turbo_psi_key", 295) - 145) / 10;
			else             value = (prefs.getInt("ws_turbo_key", 2000) - 1000) / 10;
			
			if (p_unit == 1) {
				rangeText.setText("Range : -29-29");
				unitText.setText("PSI/inHg");
			} else {
				rangeText.setText("Range : -100-200");
				unitText.setText("kPa");
			}
		} else if (getKey().equals("ws_fuelp_key")) {
			// Fuel pressure is stored at ten times the display value; integer division drops the
			// remainder, so a stored 605 shows as 60.
			if (p_unit == 1) value = prefs.getInt("ws_fuelp_psi_key", 0) / 10;
			else             value = prefs.getInt("ws_fuelp_key", 0) / 10;

			if (p_unit == 1) {
				rangeText.setText("Range : 0-87");
				unitText.setText("PSI");
			} else {
				rangeText.setText("Range : 0-600");
				unitText.setText("kPa");
			}
		} else if (getKey().equals("ws_watert_key")) {
			// Water temperature is stored at twenty times the display value, so the °C default
			// 2000 shows as 100 and the °F default 4240 as 212.
			if (t_unit == 1) value = prefs.getInt("ws_watert_f_key", 4240) / 20;
			else             value = prefs.getInt("ws_watert_key", 2000) / 20;
			
			if (t_unit == 1) {
				rangeText.setText("Range : 32-302");
				unitText.setText("\u00B0F");
			} else {
				rangeText.setText("Range : 0-150");
				unitText.setText("\u00B0C");
			}
		} else if (getKey().equals("ws_throttle_key")) {
			value = prefs.getInt("ws_throttle_key", 100);
			rangeText.setText("Range : 0-100");
			unitText.setText("%");
		} else if (getKey().equals("wup_wt_key")) {
			// Warm-up temperatures are stored at ten times the display value; the °C default 400
			// shows as 40 and the °F default 1040 as 104.
			if (t_unit != 0) value = prefs.getInt("wup_wt_f_key", 1040) / 10;
			else             value = prefs.getInt("wup_wt_key", 400)  / 10;
			
			if (t_unit != 0) {
				rangeText.setText("Range : 32-302");
				unitText.setText("\u00B0F");
			} else {
				rangeText.setText("Range : 0-150");
				unitText.setText("\u00B0C");
			}
		} else if (getKey().equals("wup_ot_key")) {
			if (t_unit != 0) value = prefs.getInt("wup_ot_f_key", 1400) / 10;
			else             value = prefs.getInt("wup_ot_key", 600)  / 10;
			
			if (t_unit != 0) {
				rangeText.setText("Range : 32-302");
				unitText.setText("\u00B0F");
			} else {
				rangeText.setText("Range : 0-150");
				unitText.setText("\u00B0C");
			}
		} else if (getKey().equals("gear1_key")) {
			// Gear values are stored unscaled in mph or km/h, chosen by the unit flag, with
			// separate defaults per unit, e.g. gear 1 is 10 mph or 16 km/h.
			if (s_unit != 0) value = prefs.getInt("gear1_mph_key", 10);
			else             value = prefs.getInt("gear1_key", 16);
			
			if (s_unit != 0) {
				rangeText.setText("Range : 0-240");
				unitText.setText("MPH");
			} else {
				rangeText.setText("Range : 0-400");
				unitText.setText("km/h");
			}
		} else if (getKey().equals("gear2_key")) {
			if (s_unit != 0) value = prefs.getInt("gear2_mph_key", 19);
			else             value = prefs.getInt("gear2_key", 30);
			
			if (s_unit != 0) {
				rangeText.setText("Range : 0-240");
				unitText.setText("MPH");
			} else {
				rangeText.setText("Range : 0-400");
				unitText.setText("km/h");
			}
		} else if (getKey().equals("gear3_key")) {
			if (s_unit != 0) value = prefs.getInt("gear3_mph_key", 27);
			else             value = prefs.getInt("gear3_key", 43);
			
			if (s_unit != 0) {
				rangeText.setText("Range : 0-240");
				unitText.setText("MPH");
			} else {
				rangeText.setText("Range : 0-400");
				unitText.setText("km/h");
			}
		} else if (getKey().equals("gear4_key")) {
			if (s_unit != 0) value = prefs.getInt("gear4_mph_key", 34);
			else             value = prefs.getInt("gear4_key", 54);
			
			if (s_unit != 0) {
				rangeText.setText("Range : 0-240");
				unitText.setText("MPH");
			} else {
				rangeText.setText("Range : 0-400");
				unitText.setText("km/h");
			}
		} else if (getKey().equals("gear5_key")) {
			if (s_unit != 0) value = prefs.getInt("gear5_mph_key", 42);
			else             value = prefs.getInt("gear5_key", 67);
			
			if (s_unit != 0) {
				rangeText.setText("Range : 0-240");
				unitText.setText("MPH");
			} else {
				rangeText.setText("Range : 0-400");
				unitText.setText("km/h");
			}
		} else if (getKey().equals("gear6_key")) {
			if (s_unit != 0) value = prefs.getInt("gear6_mph_key", 48);
			else             value = prefs.getInt("gear6_key", 78);
			
			if (s_unit != 0) {
				rangeText.setText("Range : 0-240");
				unitText.setText("MPH");
			} else {
				rangeText.setText("Range : 0-400");
				unitText.setText("km/h");
			}
		} else if (getKey().equals("gear7_key")) {
			if (s_unit != 0) value = prefs.getInt("gear7_mph_key", 56);
			else             value = prefs.getInt("gear7_key", 90);

			if (s_unit != 0) {
				rangeText.setText("Range : 0-240");
				unitText.setText("MPH");
			} else {
				rangeText.setText("Range : 0-400");
				unitText.setText("km/h");
			}
		} else if (getKey().equals("gear8_key")) {
			if (s_unit != 0) value = prefs.getInt("gear8_mph_key", 62);
			else             value = prefs.getInt("gear8_key", 100);

			if (s_unit != 0) {
				rangeText.setText("Range : 0-240");
				unitText.setText("MPH");
			} else {
				rangeText.setText("Range : 0-400");
				unitText.setText("km/h");
			}
		} else {
			knownKey = false;
		}

		// An unknown key leaves the edit field untouched
		if (knownKey) {
			messageEdit.setText(String.valueOf(value));
		}

	    // Every keypad button shares this object as its listener; onClick tells them apart by view
	    // id.
	    view.findViewById(R.id.button01).setOnClickListener(this);
	    view.findViewById(R.id.button02).setOnClickListener(this);
	    view.findViewById(R.id.button03).setOnClickListener(this);
	    view.findViewById(R.id.button04).setOnClickListener(this);
	    view.findViewById(R.id.button05).setOnClickListener(this);
	    view.findViewById(R.id.button06).setOnClickListener(this);
	    view.findViewById(R.id.button07).setOnClickListener(this);
	    view.findViewById(R.id.button08).setOnClickListener(this);
	    view.findViewById(R.id.button09).setOnClickListener(this);
	    view.findViewById(R.id.button00).setOnClickListener(this);
	    view.findViewById(R.id.button0c).setOnClickListener(this);
	    view.findViewById(R.id.button0m).setOnClickListener(this);
	}
	
	/**
	 * Builds inputText one key at a time and mirrors it into the edit field after every press,
	 * even an ignored one. Digits are appended only while the text has at most four characters, so
	 * it tops out at five, e.g. "12345" or "-1234". A parsed entry therefore never goes above
	 * 99999. The clear key empties the text.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.button0c:
			inputText = "";
			break;
		case R.id.button00:
			if (inputText.length() <= 4) {
				inputText = inputText + "0";
			}
			break;
		case R.id.button01:
			if (inputText.length() <= 4) {
				inputText = inputText + "1";
			}
			break;
		case R.id.button02:
			if (inputText.length() <= 4) {
				inputText = inputText + "2";
			}
			break;
		case R.id.button03:
			if (inputText.length() <= 4) {
				inputText = inputText + "3";
			}
			break;
		case R.id.button04:
			if (inputText.length() <= 4) {
				inputText = inputText + "4";
			}
			break;
		case R.id.button05:
			if (inputText.length() <= 4) {
				inputText = inputText + "5";
			}
			break;
		case R.id.button06:
			if (inputText.length() <= 4) {
				inputText = inputText + "6";
			}
			break;
		case R.id.button07:
			if (inputText.length() <= 4) {
				inputText = inputText + "7";
			}
			break;
		case R.id.button08:
			if (inputText.length() <= 4) {
				inputText = inputText + "8";
			}
			break;
		case R.id.button09:
			if (inputText.length() <= 4) {
				inputText = inputText + "9";
			}
			break;
			
		case R.id.button0m:
			// Only the empty string passes this test, so minus is accepted only as the first
			// character.
			if (inputText.length() <= 0) {
				inputText = "-";
			}
			break;
		}
		
		// Replaces the stored value that the field showed at bind time; after a clear the field is
		// left blank.
		messageEdit.setText(inputText);
	}
	
    /**
     * On OK with a parseable entry, clamps the typed number to the key's limits, converts it to
     * the stored scale and passes it to storeValueForKey. super.onDialogClosed runs on every path.
     * Unit flags are read again here, the same way as in onBindDialogView, to choose the limits
     * and the name written.
     */
    @Override
    protected void onDialogClosed(boolean positiveResult) {
		
		int   value = 0;
		int   s_unit = Integer.parseInt( prefs.getString("UNIT_SP_KEY", "0"));
		int   p_unit = Integer.parseInt( prefs.getString("UNIT_PRESS_KEY", "0"));
		int   t_unit = Integer.parseInt( prefs.getString("UNIT_TEMP_KEY", "0"));

        // Nothing is saved on cancel, when no key was pressed or when only minus was, so the
        // current value stays.
        if (positiveResult && !inputText.equals("") && !inputText.equals("-")) {
        	if (getKey().equals("ws_tacho_key")) {
                int max = 11000;
                int min = 0;

        		value = Integer.parseInt(inputText);
        		// Clamps to [min, max]: anything at or below min becomes min, anything at or above
        		// max becomes max, so 12000 RPM is saved as 11000.
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else if (getKey().equals("ws_turbo_key")) {
        		if (p_unit == 1) {
                    int max = 29;
                    int min = -29;

            		value = Integer.parseInt(inputText);
            		if (value <= min) value = min;
            		else if (value >= max)  value = max;
            		
            		// Reverses the display conversion in onBindDialogView: 15 psi gives 15×10+145
            		// = 295, the psi default.
            		value = value * 10 + 145;
        		} else {
                    int max = 200;
                    int min = -100;

            		value = Integer.parseInt(inputText);
            		if (value <= min) value = min;
            		else if (value >= max)  value = max;
            		
            		// Example: −50 kPa gives −500+1000 = 500, which shows again as (500−1000)/10 =
            		// −50.
            		value = value * 10 + 1000;
        		}
        	} else if (getKey().equals("ws_fuelp_key")) {
                int max;
        		if (p_unit == 1) max = 87;
        		else             max = 600;
                int min = 0;

        		value = Integer.parseInt(inputText);
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        		
        		// Example: 650 kPa clamps to 600 and is stored as 6000; an entry of 0 or below
        		// stores 0.
        		value = value * 10;
        	} else if (getKey().equals("ws_watert_key")) {
                int max;
                int min;
        		if (t_unit == 1) {
        			max = 302;
        			min = 32;
        		} else {
        			max = 150;
        			min = 0;
        		}

        		value = Integer.parseInt(inputText);
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        		
        		// Example: 90 °C is stored as 1800, which onBindDialogView divides by 20 back to
        		// 90.
        		value = value * 20;
        	} else if (getKey().equals("ws_throttle_key")) {
                int max = 100;
                int min = 0;

        		value = Integer.parseInt(inputText);
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else if (getKey().equals("wup_wt_key")) {
                int max;
                int min;
        		if (t_unit != 0) {
        			max = 3020;
        			min = 320;
        		} else {
        			max = 1500;
        			min = 0;
        		}
        		// Here scaling comes before clamping, so the limits are in stored units: 320–3020
        		// is 32–302 °F times ten. A five-digit entry times ten is at most 999990, which
        		// fits an int.
        		value = Integer.parseInt(inputText) * 10;
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else if (getKey().equals("wup_ot_key")) {
                int max;
                int min;
        		if (t_unit != 0) {
        			max = 3020;
        			min = 320;
        		} else {
        			max = 1500;
        			min = 0;
        		}
        		value = Integer.parseInt(inputText) * 10;
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else if (getKey().equals("gear1_key")) {
        		int max = 400;
                int min = 0;

        		// Gear values are saved unscaled and clamped to 0–400 whatever the speed unit.
        		value = Integer.parseInt(inputText);
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else if (getKey().equals("gear2_key")) {
        		int max = 400;
                int min = 0;

        		value = Integer.parseInt(inputText);
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else if (getKey().equals("gear3_key")) {
        		int max = 400;
                int min = 0;

        		value = Integer.parseInt(inputText);
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else if (getKey().equals("gear4_key")) {
        		int max = 400;
                int min = 0;

        		value = Integer.parseInt(inputText);
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else if (getKey().equals("gear5_key")) {
        		int max = 400;
                int min = 0;

        		value = Integer.parseInt(inputText);
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else if (getKey().equals("gear6_key")) {
        		int max = 400;
                int min = 0;

        		value = Integer.parseInt(inputText);
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else if (getKey().equals("gear7_key")) {
        		int max = 400;
                int min = 0;

        		value = Integer.parseInt(inputText);
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else if (getKey().equals("gear8_key")) {
        		int max = 400;
                int min = 0;

        		value = Integer.parseInt(inputText);
        		if (value <= min) value = min;
        		else if (value >= max)  value = max;
        	} else {
                // A key outside the handled set saves nothing; super still runs before returning.
                super.onDialogClosed(positiveResult);
                return;
            }
        	
        	// value is already in stored units here; storeValueForKey only chooses the name and
        	// commits it.
        	storeValueForKey(value, s_unit, p_unit, t_unit);
        } 

        super.onDialogClosed(positiveResult);
    }
}
