/*
 * Shows and keeps current the summary text of a preference screen for vehicle meter settings:
 * speed, pressure and RPM scales, units, gear shift speeds, sensor warning thresholds, warm-up
 * temperatures, dial color and related options. onCreate inflates the preference XML and caches
 * each preference by key. onResume reads every stored value, builds all summaries, then registers
 * the activity as a change listener, and onPause unregisters it. While registered,
 * onSharedPreferenceChanged rebuilds only the summaries that depend on the changed key. List
 * preferences store an index as a string, which is parsed and used to pick a label from the static
 * tables here or from LabelTable rows chosen by the stored unit.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

public class PrefSettings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
 	/**
 	 * Scale labels per speed unit: row 0 is km/h and row 1 is MPH, chosen by the parsed
 	 * UNIT_SP_KEY value. The column is the stored SP_SCALE_KEY index, so unit 1 with index 2 shows
 	 * 200MPH. A unit change keeps the stored index, so both rows must keep the same length.
 	 */
 	private static final String[][] speedScaleEntries = {
 		{ "180km/h", "240km/h", "300km/h", "400km/h" },
 		{ "120MPH", "160MPH", "200MPH", "250MPH" },
 	};
 	/**
 	 * Boost scale labels, indexed by the parsed UNIT_PRESS_KEY row and the TU_SCALE_KEY column.
 	 * The row 1 labels name both PSI and inHg.
 	 */
 	private static final String[][] pressureScaleEntries = {
 		{ "120kPa", "200kPa" },
 		{ "15PSI/inHg", "30PSI/inHg" },
 	};
 	/**
 	 * Indexed directly by the parsed TA_SCALE_KEY string. onResume falls back to index 2, which is
 	 * 9000RPM.
 	 */
 	private static final String[] rpmScaleEntries = { "5000RPM", "7000RPM", "9000RPM", "11000RPM" };
 	/**
 	 * Position 0 means a 3-gear setting. updateGearSummaries treats stored index n as n + 3 gears
 	 * in use.
 	 */
 	private static final String[] gearEntries = { "3rd", "4th", "5th", "6th", "7th", "8th" };
 	/**
 	 * Summary labels for warmup_select_key. The onResume default "3" selects OFF.
 	 */
 	private static final String[] warmupEntries = { "WATER TEMP", "OIL TEMP", "WATER TEMP + OIL TEMP", "OFF" };
 	/**
 	 * Acceleration target labels, with one row per speed unit. The stored TIMEATTACK_TARGET_KEY
 	 * index is kept across unit changes, so the rows must stay the same length. Default index 2
 	 * shows 0 - 100km/h or 0 - 60MPH.
 	 */
 	private static final String[][] timeAttackEntries = {
 		{ "0 - 60km/h", "0 - 80km/h", "0 - 100km/h", "0 - 120km/h", "0 - 160km/h", "0 - 200km/h", "0 - 240km/h", "0 - 300km/h" },
 		{ "0 - 40MPH", "0 - 50MPH", "0 - 60MPH", "0 - 80MPH", "0 - 100MPH", "0 - 120MPH", "0 - 160MPH", "0 - 200MPH" },
 	};
 	/**
 	 * Correction values where stored index i shows i - 10. Index 10 is 0, and the default index 13
 	 * is 3, which is followed by the R.string.per text.
 	 */
 	private static final String[] correctSpeedEntries = { "-10", "-9", "-8", "-7", "-6", "-5", "-4", "-3", "-2", "-1", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10" };
 	/**
 	 * Unit labels indexed by the stored unit values. The same unit values pick the rows of the
 	 * scale tables above and of LabelTable.
 	 */
 	private static final String[] speedUnits = { "km/h", "MPH", };
 	private static final String[] pressureUnits = { "kPa", "PSI", };
 	private static final String[] tempUnits = { "°C", "°F", };
 	/**
 	 * Summary labels shared by GP_CALC_SPTA_KEY and TIMEATTACK_CALC_SP_KEY. Index 0 is the default
 	 * for both.
 	 */
 	private static final String[] calcModes = { "ADVANCE", "OBD", };
 	
 	/**
 	 * Cached in onCreate by preference key. onResume and the change listener use them to set
 	 * summaries and, for the scale lists, to swap entry labels per unit.
 	 */
 	private ListPreference spScalePref;
 	private ListPreference tuScalePref;
 	private ListPreference taScalePref;
 	private ListPreference unitSpPref;
 	private ListPreference unitPressPref;
 	private ListPreference unitTempPref;
 	private ListPreference warmupSelectPref;
 	private ListPreference gearPosiPref;
 	private ListPreference timeAttackTargetPref;
 	private ListPreference gpCalcSptaPref;
 	private ListPreference timeAttackCalcSpPref;
 	private CheckBoxPreference shiftPositionPref;
 	private CheckBoxPreference bluetoothPref;
 	private CheckBoxPreference licenseAgreementPref;
 	private CheckBoxPreference hudPref;
 	private CheckBoxPreference powerSavePref;
 	private CheckBoxPreference warningBuzzerPref;
 	/**
 	 * Gear shift speed dialogs. updateGearSummaries also enables or disables gear4Pref to
 	 * gear8Pref from the selected gear count.
 	 */
 	private DialogPreference gear1Pref;
 	private DialogPreference gear2Pref;
 	private DialogPreference gear3Pref;
 	private DialogPreference gear4Pref;
 	private DialogPreference gear5Pref;
 	private DialogPreference gear6Pref;
 	private DialogPreference gear7Pref;
 	private DialogPreference gear8Pref;
 	/**
 	 * Warm-up temperature thresholds. Their summaries read tenths of a degree from a Celsius key
 	 * or a Fahrenheit key, depending on UNIT_TEMP_KEY.
 	 */
 	private DialogPreference wupWtPref;
 	private DialogPreference wupOtPref;
 	/**
 	 * Its summary shows three squares tinted with the stored color int.
 	 */
 	private DialogPreference dialColorPref;
 	private ListPreference correctSpeedPref;
 	/**
 	 * Sensor warning threshold dialogs whose summaries come from formatSensorValue.
 	 */
 	private DialogPreference wsTachoPref;
 	private DialogPreference wsTurboPref;
 	private DialogPreference wsFuelpPref;
 	private DialogPreference wsWatertPref;
 	private DialogPreference wsThrottlePref;
 	private DialogPreference throttleCalibrationPref;


	/**
	 * Builds a gear's summary from its stored shift speed. The parsed UNIT_SP_KEY selects the
	 * LabelTable key row, the default row and the suffix: 1 gives MPH and 0 gives km/h. index
	 * selects the gear column. An unparsable unit string throws NumberFormatException. When index
	 * is past the row length the method returns null, which leaves the preference with no summary
	 * text.
	 */
	private String formatGearSpeed(final SharedPreferences prefs, final int index) {
		final int unit = Integer.parseInt(prefs.getString("UNIT_SP_KEY", "0"));
    	if( unit == 1 ){
    		// The bound check guards index before the array reads.
    		if( index < LabelTable.speedKeys[1].length ){
            	int speed = prefs.getInt(LabelTable.speedKeys[unit][index], LabelTable.speedDefaults[1][index]);   
            		return(String.valueOf(speed)+"MPH");
    		}
    	}else{
    		if( index < LabelTable.speedKeys[0].length ){
            	int speed = prefs.getInt(LabelTable.speedKeys[unit][index], LabelTable.speedDefaults[0][index]);
            		return(String.valueOf(speed)+"km/h");
    		}
    	}
		
		return null;
	}

	
	/**
	 * Turns a stored threshold into display text as (stored + offset) / divisor, then appends a
	 * unit label. The division is integer division, which truncates toward zero. index selects the
	 * sensor column (0 tacho, 1 turbo, 2 fuel pressure, 3 water temperature, 4 throttle, as the
	 * callers use it), and unit selects the LabelTable row. For example, a stored 95 with offset 5
	 * and divisor 10 would show 10. Indexes outside 0 to 4 return null.
	 */
	private String formatSensorValue(final SharedPreferences prefs, final int index, final int unit) {
		switch (index) {
		// Tacho ignores unit and always reads row 0.
		case 0:
        	int tacho = prefs.getInt(LabelTable.valueKeys[0][index], LabelTable.valueDefaults[0][index]);
        		tacho += LabelTable.valueOffsets[0][index];
        		tacho /= LabelTable.valueDivisors[0][index];
        	return( String.valueOf(tacho) + LabelTable.unitLabels[0][index] );

		case 1:
			// A nonzero unit reads that unit's row for key, default, offset and divisor, but takes
			// its suffix from unitLabels row 1. Unit 0 uses row 0 throughout.
			if( unit != 0 ){
	        	int turbo = prefs.getInt(LabelTable.valueKeys[unit][index], LabelTable.valueDefaults[unit][index]);
	        		turbo += LabelTable.valueOffsets[unit][index];
	        		turbo /= LabelTable.valueDivisors[unit][index];
	        	return( String.valueOf(turbo) + LabelTable.unitLabels[1][index] );
			}else{
	        	int turbo = prefs.getInt(LabelTable.valueKeys[unit][index], LabelTable.valueDefaults[unit][index]);
	        		turbo += LabelTable.valueOffsets[unit][index];
	        		turbo /= LabelTable.valueDivisors[unit][index];
	        	return( String.valueOf(turbo) + LabelTable.unitLabels[0][index] );
			}
			
		case 2:
	        final int fuelPressure = ((prefs.getInt(LabelTable.valueKeys[unit][index], LabelTable.valueDefaults[unit][index]) + 
	        		LabelTable.valueOffsets[unit][index]) / LabelTable.valueDivisors[unit][index]);
			// A result of zero or less shows the off string instead of a number. For example, a
			// stored value plus offset that is below the divisor truncates to 0.
			if( fuelPressure <= 0 ){
				return getResources().getString(R.string.off);
			}
			if( unit != 0 ){
	        	return (fuelPressure + LabelTable.unitLabels[1][index]);
			}else{
	        	return (fuelPressure + LabelTable.unitLabels[0][index]);
			}	
		
		case 3:
			// Uses the same row and suffix choice as the turbo case, with the temperature unit.
			if( unit != 0 ){
	        	int waterTemp = prefs.getInt(LabelTable.valueKeys[unit][index], LabelTable.valueDefaults[unit][index]);
	        		waterTemp += LabelTable.valueOffsets[unit][index];
	        		waterTemp /= LabelTable.valueDivisors[unit][index];
	        	return( String.valueOf(waterTemp) + LabelTable.unitLabels[1][index] );
			}else{
	        	int waterTemp = prefs.getInt(LabelTable.valueKeys[unit][index], LabelTable.valueDefaults[unit][index]);
	        		waterTemp += LabelTable.valueOffsets[unit][index];
	        		waterTemp /= LabelTable.valueDivisors[unit][index];
	        	return( String.valueOf(waterTemp) + LabelTable.unitLabels[0][index] );
			}
				
		case 4:
        	// Throttle, like tacho, does not depend on unit and reads row 0.
        	int throttle = prefs.getInt(LabelTable.valueKeys[0][index], LabelTable.valueDefaults[0][index]);
    			throttle += LabelTable.valueOffsets[0][index];
    			throttle /= LabelTable.valueDivisors[0][index];
    			return( String.valueOf(throttle) + LabelTable.unitLabels[0][index] );
		}
	
		return null;
	}

	
	/**
	 * Enables gears 4 to 8 only when the stored gear count covers them. With gearposi_select_key
	 * index n (0 for 3rd up to 5 for 8th), gear m is enabled when n >= m - 3. For example, the
	 * default "2" (5th) enables gear4 and gear5, and disables gear6 to gear8 with the out-of-range
	 * text. Enabled gears get their speed text from formatGearSpeed with gear index 3 to 7. Gears
	 * 1 to 3 are not touched here.
	 */
	private void updateGearSummaries() {
    	
		if( Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("gearposi_select_key", "2")) < 1 ){
	    	gear4Pref.setEnabled(false);
	    	gear4Pref.setSummary(getText(R.string.gear_out_of_range ));
		}else{
	    	gear4Pref.setEnabled(true);
	    	gear4Pref.setSummary(formatGearSpeed(getPreferenceScreen().getSharedPreferences(), 3));
		}
		
		if( Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("gearposi_select_key", "2")) < 2 ){
	    	gear5Pref.setEnabled(false);
	    	gear5Pref.setSummary(getText(R.string.gear_out_of_range ));
		}else{
	    	gear5Pref.setEnabled(true);
	    	gear5Pref.setSummary(formatGearSpeed(getPreferenceScreen().getSharedPreferences(), 4));
		}

		if( Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("gearposi_select_key", "2")) < 3 ){
	    	gear6Pref.setEnabled(false);
	    	gear6Pref.setSummary(getText(R.string.gear_out_of_range ));
		}else{
	    	gear6Pref.setEnabled(true);
	    	gear6Pref.setSummary(formatGearSpeed(getPreferenceScreen().getSharedPreferences(), 5));
		}
		
		if( Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("gearposi_select_key", "2")) < 4 ){
	    	gear7Pref.setEnabled(false);
	    	gear7Pref.setSummary(getText(R.string.gear_out_of_range ));
		}else{
	    	gear7Pref.setEnabled(true);
	    	gear7Pref.setSummary(formatGearSpeed(getPreferenceScreen().getSharedPreferences(), 6));
		}
		
		if( Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("gearposi_select_key", "2")) < 5 ){
	    	gear8Pref.setEnabled(false);
	    	gear8Pref.setSummary(getText(R.string.gear_out_of_range ));
		}else{
	    	gear8Pref.setEnabled(true);
	    	gear8Pref.setSummary(formatGearSpeed(getPreferenceScreen().getSharedPreferences(), 7));
		}
		
	}// updateGearSummaries end

	
	/**
	 * Enables all five threshold dialogs and fills their summaries. Turbo and fuel pressure share
	 * the pressure unit, water temperature takes the temperature unit, and tacho and throttle
	 * always pass unit 0.
	 */
	private void updateSensorSummaries(final int sp_unit, int tu_unit, int wa_unit) {
    	wsTachoPref.setEnabled(true);
    	wsTurboPref.setEnabled(true);
    	wsFuelpPref.setEnabled(true);
    	wsWatertPref.setEnabled(true);
    	wsThrottlePref.setEnabled(true);

    	wsTachoPref.setSummary(formatSensorValue(getPreferenceScreen().getSharedPreferences(), 0, 0));
    	wsTurboPref.setSummary(formatSensorValue(getPreferenceScreen().getSharedPreferences(), 1, tu_unit));
    	wsFuelpPref.setSummary(formatSensorValue(getPreferenceScreen().getSharedPreferences(), 2, tu_unit));
    	wsWatertPref.setSummary(formatSensorValue(getPreferenceScreen().getSharedPreferences(), 3, wa_unit));
    	wsThrottlePref.setSummary(formatSensorValue(getPreferenceScreen().getSharedPreferences(), 4, 0));

	}// updateSensorSummaries end

	
	/**
	 * Inflates the preference hierarchy and caches each preference by key. Every key looked up
	 * must exist in the XML with a matching preference type: a wrong type fails the cast, and a
	 * missing checkbox key makes its setSummaryOn call throw. Summaries are not built here;
	 * onResume builds them each time the screen comes back.
	 */
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.pref_settings);
    	
        spScalePref = (ListPreference) getPreferenceScreen().findPreference("SP_SCALE_KEY");
        tuScalePref = (ListPreference) getPreferenceScreen().findPreference("TU_SCALE_KEY");
        taScalePref = (ListPreference) getPreferenceScreen().findPreference("TA_SCALE_KEY");
        unitSpPref = (ListPreference) getPreferenceScreen().findPreference("UNIT_SP_KEY");
        unitPressPref = (ListPreference) getPreferenceScreen().findPreference("UNIT_PRESS_KEY");
        unitTempPref = (ListPreference) getPreferenceScreen().findPreference("UNIT_TEMP_KEY");
        warmupSelectPref = (ListPreference) getPreferenceScreen().findPreference("warmup_select_key");
        gearPosiPref = (ListPreference) getPreferenceScreen().findPreference("gearposi_select_key");
        timeAttackTargetPref = (ListPreference) getPreferenceScreen().findPreference("TIMEATTACK_TARGET_KEY");
        gpCalcSptaPref = (ListPreference) getPreferenceScreen().findPreference("GP_CALC_SPTA_KEY");
        timeAttackCalcSpPref = (ListPreference) getPreferenceScreen().findPreference("TIMEATTACK_CALC_SP_KEY");
        shiftPositionPref = (CheckBoxPreference) getPreferenceScreen().findPreference("shiftposition_key");
        bluetoothPref = (CheckBoxPreference) getPreferenceScreen().findPreference("bluetooth_key");
        licenseAgreementPref = (CheckBoxPreference) getPreferenceScreen().findPreference("license_agreement_key");
        hudPref = (CheckBoxPreference) getPreferenceScreen().findPreference("hud_key");
        powerSavePref = (CheckBoxPreference) getPreferenceScreen().findPreference("power_save_key");
        warningBuzzerPref = (CheckBoxPreference) getPreferenceScreen().findPreference("warning_buzzer_key");
        
        // Checkbox summaries follow the checked state through these on and off strings.
        shiftPositionPref.setSummaryOn(R.string.on);
        shiftPositionPref.setSummaryOff(R.string.off);
        
        bluetoothPref.setSummaryOn(R.string.on);
        bluetoothPref.setSummaryOff(R.string.off);
        
        licenseAgreementPref.setSummaryOn(R.string.on);
        licenseAgreementPref.setSummaryOff(R.string.off);
        
        hudPref.setSummaryOn(R.string.on);
        hudPref.setSummaryOff(R.string.off);
        
        powerSavePref.setSummaryOn(R.string.on);
        powerSavePref.setSummaryOff(R.string.off);
        
        warningBuzzerPref.setSummaryOn(R.string.on);
        warningBuzzerPref.setSummaryOff(R.string.off);
        

        gear1Pref = (DialogPreference) getPreferenceScreen().findPreference("gear1_key");
        gear2Pref = (DialogPreference) getPreferenceScreen().findPreference("gear2_key");
        gear3Pref = (DialogPreference) getPreferenceScreen().findPreference("gear3_key");
        gear4Pref = (DialogPreference) getPreferenceScreen().findPreference("gear4_key");
        gear5Pref = (DialogPreference) getPreferenceScreen().findPreference("gear5_key");
        gear6Pref = (DialogPreference) getPreferenceScreen().findPreference("gear6_key");
        gear7Pref = (DialogPreference) getPreferenceScreen().findPreference("gear7_key");
        gear8Pref = (DialogPreference) getPreferenceScreen().findPreference("gear8_key");
        wupWtPref = (DialogPreference) getPreferenceScreen().findPreference("wup_wt_key");
        wupOtPref = (DialogPreference) getPreferenceScreen().findPreference("wup_ot_key");
        dialColorPref = (DialogPreference) getPreferenceScreen().findPreference("dial_color_key");
        
        wsTachoPref = (DialogPreference) getPreferenceScreen().findPreference("ws_tacho_key");
    	wsTurboPref = (DialogPreference) getPreferenceScreen().findPreference("ws_turbo_key");
    	wsFuelpPref = (DialogPreference) getPreferenceScreen().findPreference("ws_fuelp_key");
    	wsWatertPref = (DialogPreference) getPreferenceScreen().findPreference("ws_watert_key");
    	wsThrottlePref = (DialogPreference) getPreferenceScreen().findPreference("ws_throttle_key");
    	throttleCalibrationPref = (DialogPreference) getPreferenceScreen().findPreference("THROTTLE_CALIBRATION_KEY");
    	correctSpeedPref = (ListPreference) getPreferenceScreen().findPreference("CORRECT_SPEED_KEY");
    	
	}// onCreate end
	
	

	/**
	 * Calls super and returns true so the menu is shown. No items are added here.
	 */
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	
	/**
	 * Returns true for every item, which reports each one as handled without acting on it or
	 * passing it to super.
	 */
	public boolean onOptionsItemSelected(final MenuItem item) {
		return true;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Pairs with the registration at the end of onResume. Changes made while the screen is
		// hidden are not delivered, so onResume rebuilds every summary from storage instead.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	
	/**
	 * Returns true so the menu is displayed, with no changes made before it is shown.
	 */
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	
	/**
	 * Rebuilds every summary from stored values, then registers the change listener. The three
	 * unit values are parsed first because they select the table rows for the scale lists, the
	 * time attack target and the LabelTable lookups. A stored index outside its table throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
        int sp_unit =  Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("UNIT_SP_KEY", "0"));
        int tu_unit =  Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("UNIT_PRESS_KEY", "0"));
        int wa_unit =  Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("UNIT_TEMP_KEY", "0"));
        
    	// Entry labels are swapped to the current unit's row so the list dialogs show matching
    	// units. The stored values remain indexes.
    	spScalePref.setEntries(speedScaleEntries[sp_unit]);
    	tuScalePref.setEntries(pressureScaleEntries[tu_unit]);
    	timeAttackTargetPref.setEntries(timeAttackEntries[sp_unit]);
        
    	// Example: UNIT_SP_KEY "1" with SP_SCALE_KEY "2" gives 200MPH, and pressure unit 0 with
    	// the default TU_SCALE_KEY "1" gives 200kPa.
    	spScalePref.setSummary(speedScaleEntries[sp_unit][Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("SP_SCALE_KEY", "0"))]);
    	tuScalePref.setSummary(pressureScaleEntries[tu_unit][Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("TU_SCALE_KEY", "1"))]);
    	taScalePref.setSummary(rpmScaleEntries[Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("TA_SCALE_KEY", "2"))]);
    	unitSpPref.setSummary(speedUnits[sp_unit]);
    	unitPressPref.setSummary(pressureUnits[tu_unit]);
    	unitTempPref.setSummary(tempUnits[wa_unit]);
    	 
        // Defaults here are warm-up index 3 (OFF), gear index 2 (5th), target index 2, and
        // calculation mode index 0 (ADVANCE).
        warmupSelectPref.setSummary( warmupEntries[Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("warmup_select_key", "3"))] );
        gearPosiPref.setSummary( gearEntries[Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("gearposi_select_key", "2"))] );
        timeAttackTargetPref.setSummary( timeAttackEntries[sp_unit][Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("TIMEATTACK_TARGET_KEY", "2"))] );
        gpCalcSptaPref.setSummary( calcModes[Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("GP_CALC_SPTA_KEY", "0"))] ); 
        timeAttackCalcSpPref.setSummary( calcModes[Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("TIMEATTACK_CALC_SP_KEY", "0"))] ); 
        
    	updateSensorSummaries(sp_unit, tu_unit, wa_unit);
        
    	// Gears 1 to 3 are always filled. updateGearSummaries then decides the enabled state and
    	// the text for gears 4 to 8.
    	gear1Pref.setSummary(formatGearSpeed(getPreferenceScreen().getSharedPreferences(), 0));
    	gear2Pref.setSummary(formatGearSpeed(getPreferenceScreen().getSharedPreferences(), 1));
    	gear3Pref.setSummary(formatGearSpeed(getPreferenceScreen().getSharedPreferences(), 2));
    	updateGearSummaries();
    	
    	// summary update
		if( wa_unit != 0 ){
	    	wupWtPref.setSummary(String.valueOf( (getPreferenceScreen().getSharedPreferences().getInt("wup_wt_f_key", 1040)/10 ) ) + "°F" );
	    	wupOtPref.setSummary(String.valueOf( (getPreferenceScreen().getSharedPreferences().getInt("wup_ot_f_key", 1400)/10 ) ) + "°F" );
		}else{
	    	wupWtPref.setSummary(String.valueOf( (getPreferenceScreen().getSharedPreferences().getInt("wup_wt_key", 400)/10 ) ) + "°C" );
	    	wupOtPref.setSummary(String.valueOf( (getPreferenceScreen().getSharedPreferences().getInt("wup_ot_key", 600)/10 ) ) + "°C" );
		}

		// Three filled squares are tinted across the whole text with the stored dial color. White
		// is used when no color is stored.
		final SpannableString sp = new SpannableString("■■■");
		sp.setSpan(new ForegroundColorSpan(getPreferenceScreen().getSharedPreferences().getInt("dial_color_key", Color.rgb(255, 255, 255))), 0, sp.length(), 0);
		dialColorPref.setSummary(sp);
		
		// The stored int indexes the string array resource directly, with a default of 0.
		throttleCalibrationPref.setSummary(getResources().getStringArray(R.array.setup_calibration_summry)[getPreferenceScreen().getSharedPreferences().getInt("THROTTLE_CALIBRATION_KEY", 0 )]);
		// The default index 13 shows 3, followed by the per text.
		correctSpeedPref.setSummary(correctSpeedEntries[Integer.parseInt(getPreferenceScreen().getSharedPreferences().getString("CORRECT_SPEED_KEY", "13"))] + " " + getText(R.string.per));
		
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}// onResume end
	

	
	/**
	 * Called for each stored change while the listener is registered. It re-reads the three units
	 * on every call so each branch formats with the current units. It then updates only the
	 * summaries tied to key through an if-else chain, so at most one branch runs, and keys with no
	 * branch are ignored.
	 */
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {

        int sp_unit =  Integer.parseInt(sharedPreferences.getString("UNIT_SP_KEY", "0"));
        int tu_unit =  Integer.parseInt(sharedPreferences.getString("UNIT_PRESS_KEY", "0"));
        int wa_unit =  Integer.parseInt(sharedPreferences.getString("UNIT_TEMP_KEY", "0"));
        
        if (key.equals("SP_SCALE_KEY")) {
    		spScalePref.setSummary(speedScaleEntries[sp_unit][Integer.parseInt(sharedPreferences.getString(key, "0"))]);
    	} else if (key.equals("TU_SCALE_KEY")) {
    		tuScalePref.setSummary(pressureScaleEntries[tu_unit][Integer.parseInt(sharedPreferences.getString(key, "1"))]);
    	} else if (key.equals("TA_SCALE_KEY")) {
    		taScalePref.setSummary(rpmScaleEntries[Integer.parseInt(sharedPreferences.getString(key, "2"))]);
    	} else if (key.equals("UNIT_SP_KEY")) {
    		// sp_unit was read from the same store above, so it already holds the new unit used
    		// below.
    		unitSpPref.setSummary(speedUnits[Integer.parseInt(sharedPreferences.getString(key, "0"))]);
    		
    	    // The scale summary and entry labels move to the new unit's row while keeping the
    	    // stored scale index. For example, index 1 turns 240km/h into 160MPH.
    	    spScalePref.setSummary(speedScaleEntries[sp_unit][Integer.parseInt(sharedPreferences.getString("SP_SCALE_KEY", "0"))]);
    		
    	    spScalePref.setEntries(speedScaleEntries[sp_unit]);
    	    timeAttackTargetPref.setEntries(timeAttackEntries[sp_unit]);
    	    
			// All eight gear summaries are rewritten from the unit's own keys and fallback speeds.
			// updateGearSummaries then replaces gears 4 to 8 with the out-of-range text or
			// formatGearSpeed output, based on the selected gear count, so only gears 1 to 3 keep
			// the text written here.
			if( Integer.parseInt(sharedPreferences.getString(key, "0")) != 0 ){
		    	gear1Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear1_mph_key", 10)) + "MPH");
		    	gear2Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear2_mph_key", 19)) + "MPH");
		    	gear3Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear3_mph_key", 27)) + "MPH");
		    	gear4Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear4_mph_key", 34)) + "MPH");
		    	gear5Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear5_mph_key", 42)) + "MPH");
		    	gear6Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear6_mph_key", 48)) + "MPH");
		    	gear7Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear7_mph_key", 56)) + "MPH");
		    	gear8Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear8_mph_key", 62)) + "MPH");
			}else{
		    	gear1Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear1_key", 16)) + "km/h");
		    	gear2Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear2_key", 30)) + "km/h");
		    	gear3Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear3_key", 43)) + "km/h");
		    	gear4Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear4_key", 54)) + "km/h");
		    	gear5Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear5_key", 67)) + "km/h");
		    	gear6Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear6_key", 78)) + "km/h");
		    	gear7Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear7_key", 90)) + "km/h");
		    	gear8Pref.setSummary(String.valueOf(sharedPreferences.getInt("gear8_key", 100)) + "km/h");
			}
			updateGearSummaries();
			// The time attack target label follows the new unit's row at the same index.
			timeAttackTargetPref.setSummary(timeAttackEntries[sp_unit][Integer.parseInt(sharedPreferences.getString("TIMEATTACK_TARGET_KEY", "2"))]);
    		    		
    	} else if (key.equals("UNIT_PRESS_KEY")) {
    		// A pressure unit change relabels the boost scale and reformats both pressure
    		// thresholds with the new LabelTable row.
    		unitPressPref.setSummary(pressureUnits[Integer.parseInt(sharedPreferences.getString(key, "0"))]);    		
    		
    		tuScalePref.setSummary(pressureScaleEntries[tu_unit][Integer.parseInt(sharedPreferences.getString("TU_SCALE_KEY", "0"))]);
    		tuScalePref.setEntries(pressureScaleEntries[tu_unit]);
    		
    		wsTurboPref.setSummary(formatSensorValue(getPreferenceScreen().getSharedPreferences(), 1, tu_unit));
    		wsFuelpPref.setSummary(formatSensorValue(getPreferenceScreen().getSharedPreferences(), 2, tu_unit));
    		
    	} else if (key.equals("UNIT_TEMP_KEY")) {
    		// A temperature unit change switches the warm-up summaries to the other key pair and
    		// reformats the water temperature threshold.
    		unitTempPref.setSummary(tempUnits[Integer.parseInt(sharedPreferences.getString(key, "0"))]);    		
    		
			if( Integer.parseInt(sharedPreferences.getString(key, "0")) != 0 ){
		    	wupWtPref.setSummary(String.valueOf( (getPreferenceScreen().getSharedPreferences().getInt("wup_wt_f_key", 1040)/10 ) ) + "°F" );
		    	wupOtPref.setSummary(String.valueOf( (getPreferenceScreen().getSharedPreferences().getInt("wup_ot_f_key", 1400)/10 ) ) + "°F" );
			}else{
		    	wupWtPref.setSummary(String.valueOf( (getPreferenceScreen().getSharedPreferences().getInt("wup_wt_key", 400)/10 ) ) + "°C" );
		    	wupOtPref.setSummary(String.valueOf( (getPreferenceScreen().getSharedPreferences().getInt("wup_ot_key", 600)/10 ) ) + "°C" );
			}
			
			wsWatertPref.setSummary(formatSensorValue(getPreferenceScreen().getSharedPreferences(), 3, wa_unit));
  		
			
    	} else if (key.equals("ws_tacho_key")) {
			wsTachoPref.setSummary(formatSensorValue(sharedPreferences, 0, 0));
			
    	} else if (key.equals("ws_turbo_key")) {
    		// Turbo, fuel pressure and water temperature each have a pair of keys, and either key
    		// refreshes the same summary. formatSensorValue reads the LabelTable key for the
    		// current unit, so the text always reflects the active unit.
    		wsTurboPref.setSummary(formatSensorValue(sharedPreferences, 1, tu_unit));
    	} else if (key.equals("ws_turbo_psi_key")) {
    		wsTurboPref.setSummary(formatSensorValue(sharedPreferences, 1, tu_unit));
    		
    	} else if (key.equals("ws_fuelp_key")) {
    		wsFuelpPref.setSummary(formatSensorValue(sharedPreferences, 2, tu_unit));
    	} else if (key.equals("ws_fuelp_psi_key")) {
    		wsFuelpPref.setSummary(formatSensorValue(sharedPreferences, 2, tu_unit));
    		
    	} else if (key.equals("ws_watert_key")) {
    		wsWatertPref.setSummary(formatSensorValue(sharedPreferences, 3, wa_unit));
    	} else if (key.equals("ws_watert_f_key")) {
    		wsWatertPref.setSummary(formatSensorValue(sharedPreferences, 3, wa_unit));
    		
    	} else if (key.equals("ws_throttle_key")) {
    		wsThrottlePref.setSummary(formatSensorValue(sharedPreferences, 4, 0));
    		
    	} else if (key.equals("warmup_select_key")) {
    		warmupSelectPref.setSummary(warmupEntries[Integer.parseInt(sharedPreferences.getString(key, "0"))]);
    	} else if (key.equals("GP_CALC_SPTA_KEY")) {
    		gpCalcSptaPref.setSummary(calcModes[Integer.parseInt(sharedPreferences.getString(key, "0"))] );
    	} else if (key.equals("TIMEATTACK_CALC_SP_KEY")) {
    		timeAttackCalcSpPref.setSummary(calcModes[Integer.parseInt(sharedPreferences.getString(key, "0"))] );
    		
    	} else if (key.equals("TIMEATTACK_TARGET_KEY")) {
    		timeAttackTargetPref.setSummary(timeAttackEntries[sp_unit][Integer.parseInt(sharedPreferences.getString(key, "2"))]);
    		updateGearSummaries();

    	} else if (key.equals("CORRECT_SPEED_KEY")) {
    		correctSpeedPref.setSummary(correctSpeedEntries[Integer.parseInt(sharedPreferences.getString(key, "13"))] + " " + getText(R.string.per));
    		
    	} else if (key.equals("dial_color_key")) {
    		// Rebuilt the same way as in onResume, from the stored color.
    		SpannableString sp = new SpannableString("■■■");
    		sp.setSpan(new ForegroundColorSpan(getPreferenceScreen().getSharedPreferences().getInt("dial_color_key", Color.rgb(255, 255, 255))), 0, sp.length(), 0);
    		dialColorPref.setSummary(sp);
    		
    	} else if (key.equals("wup_wt_key") ) {
    	    // Each warm-up key rewrites its summary in that key's own unit, whatever the current
    	    // UNIT_TEMP_KEY is. Values are tenths, so 405 shows 40°C.
    	    wupWtPref.setSummary(String.valueOf( (getPreferenceScreen().getSharedPreferences().getInt("wup_wt_key", 400)/10 ) ) + "°C" );
    	} else if (key.equals("wup_wt_f_key") ) {
    	    wupWtPref.setSummary(String.valueOf( (getPreferenceScreen().getSharedPreferences().getInt("wup_wt_f_key", 1040)/10 ) ) + "°F" );
    	} else if (key.equals("wup_ot_key") ) {
    	    wupOtPref.setSummary(String.valueOf( ((getPreferenceScreen().getSharedPreferences().getInt(key, 600)/10 ) ) + "°C" ));
    	} else if (key.equals("wup_ot_f_key") ) {
    	    wupOtPref.setSummary(String.valueOf( ((getPreferenceScreen().getSharedPreferences().getInt(key, 1400)/10 ) ) + "°F" ));
    		
    	} else if (key.equals("THROTTLE_CALIBRATION_KEY")) {
    		throttleCalibrationPref.setSummary(getResources().getStringArray(R.array.setup_calibration_summry)[getPreferenceScreen().getSharedPreferences().getInt("THROTTLE_CALIBRATION_KEY", 0 )]);
    	} else if (key.equals("shiftposition_key")) {
    		String str;
    		// The stored boolean defaults to false, which gives OFF.
    		if( sharedPreferences.getBoolean("shiftposition_key", false) ){
    			str = "ON";
    		}else{
    			str = "OFF";
    		}
    		shiftPositionPref.setSummary(str);
    	} else if (key.equals("gearposi_select_key")) {
    		// A new gear count relabels the selection and re-evaluates which of gears 4 to 8 are
    		// enabled.
    		gearPosiPref.setSummary(gearEntries[Integer.parseInt(sharedPreferences.getString(key, "0"))]);
    		updateGearSummaries();
    	} else if (key.equals("gear1_key") || key.equals("gear1_mph_key") ) {
    		gear1Pref.setSummary(formatGearSpeed(sharedPreferences, 0));
    	} else if (key.equals("gear2_key") || key.equals("gear2_mph_key") ) {
    		gear2Pref.setSummary(formatGearSpeed(sharedPreferences, 1));
    	} else if (key.equals("gear3_key") || key.equals("gear3_mph_key") ) {
    		gear3Pref.setSummary(formatGearSpeed(sharedPreferences, 2));
    	} else if (key.equals("gear4_key") || key.equals("gear4_mph_key") ) {
    		gear4Pref.setSummary(formatGearSpeed(sharedPreferences, 3));
    	} else if (key.equals("gear5_key") || key.equals("gear5_mph_key") ) {
    		gear5Pref.setSummary(formatGearSpeed(sharedPreferences, 4));
    	} else if (key.equals("gear6_key") || key.equals("gear6_mph_key") ) {
    		gear6Pref.setSummary(formatGearSpeed(sharedPreferences, 5));
    	} else if (key.equals("gear7_key") || key.equals("gear7_mph_key") ) {
    		gear7Pref.setSummary(formatGearSpeed(sharedPreferences, 6));
    	} else if (key.equals("gear8_key") || key.equals("gear8_mph_key") ) {
    		gear8Pref.setSummary(formatGearSpeed(sharedPreferences, 7));
    	}
	}// onSharedPreferenceChanged end
	
	

	
	/**
	 * Only delegates to super; listener removal happens in onPause.
	 */
	@Override
	public void onStop() {
		super.onStop();
	}
}
