/*
 * Constant tables indexed [unit row][column]. samMain decodes warning thresholds from the value
 * tables, so every value table must keep the same two rows and the same five-column order as
 * valueKeys.
 */
package jp.co.belsalin.advance.meter.adstyle;

/**
 * Keys, defaults and display scaling of the settings that PrefDialog edits. Row 0 is the metric
 * unit and row 1 the imperial one. A value shows as (stored + offset) / divisor with its label;
 * the value columns are 0 tacho, 1 turbo, 2 fuel pressure, 3 water temp, 4 throttle.
 */
public class LabelTable {

    public static final String[][] speedKeys = {
        { "gear1_key", "gear2_key", "gear3_key", "gear4_key", "gear5_key", "gear6_key", "gear7_key", "gear8_key" },
        { "gear1_mph_key", "gear2_mph_key", "gear3_mph_key", "gear4_mph_key", "gear5_mph_key", "gear6_mph_key", "gear7_mph_key", "gear8_mph_key" },
    };
    public static final int[][] speedDefaults = {
        { 16, 30, 43, 54, 67, 78, 90, 100 },
        { 10, 19, 27, 34, 42, 48, 56, 62 },
    };

    /**
     * Tacho and throttle use the same key in both rows, so one stored value serves either unit.
     */
    public static final String[][] valueKeys = {
        { "ws_tacho_key", "ws_turbo_key", "ws_fuelp_key", "ws_watert_key", "ws_throttle_key" },
        { "ws_tacho_key", "ws_turbo_psi_key", "ws_fuelp_psi_key", "ws_watert_f_key", "ws_throttle_key" },
    };
    public static final int[][] valueDefaults = {
        { 7000, 2000, 0, 2000, 100 },
        { 7000, 295, 0, 4240, 100 },
    };
    /**
     * Example: turbo's metric default 2000 shows (2000 - 1000) / 10 = 100 kPa, and the imperial
     * 295 shows (295 - 145) / 10 = 15 PSI. Water temp gives 2000 / 20 = 100 °C and 4240 / 20 = 212
     * °F.
     */
    public static final int[][] valueOffsets = {
        { 0, -1000, 0, 0, 0 },
        { 0, -145, 0, 0, 0 },
    };
    public static final int[][] valueDivisors = {
        { 1, 10, 10, 20, 1 },
        { 1, 10, 10, 20, 1 },
    };
    public static final String[][] unitLabels = {
        { "RPM", "kPa", "kPa", "\u00B0C", "%" },
        { "RPM", "PSI/inHg", "PSI", "\u00B0F", "%" },
    };
}
