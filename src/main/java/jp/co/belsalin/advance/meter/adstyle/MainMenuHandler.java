/*
 * Builds and drives the options menu of samMain: createOptionsMenu inflates R.menu.main,
 * updateMenuState enables and shows the time attack entries from three flags, and handleMenuItem
 * forwards each handled selection to an activity method or starts another activity for a result.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

class MainMenuHandler {

    private final samMain activity;

    public MainMenuHandler(samMain activity) {
        this.activity = activity;
    }

    /**
     * Entries appear only when isStarted is true; start and stop form a pair that swaps on
     * isTAControllable, and start also stays disabled until isPaired. Example: started, paired and
     * not controllable shows start enabled and hides stop.
     */
    public void updateMenuState(Menu menu, boolean isPaired, boolean isStarted, boolean isTAControllable){

        menu.findItem(R.id.menu_start_time_attack)
            .setEnabled(isStarted && isPaired && !isTAControllable)
            .setVisible(isStarted && !isTAControllable);

        menu.findItem(R.id.menu_stop_time_attack)
            .setEnabled(isStarted && isTAControllable)
            .setVisible(isStarted && isTAControllable);

        menu.findItem(R.id.menu_analyze_time_attack)
            .setEnabled(isStarted)
            .setVisible(isStarted);

        menu.findItem(R.id.menu_besttime_clear)
            .setEnabled(isStarted)
            .setVisible(isStarted);

    }


    public boolean createOptionsMenu(Menu menu) {
        activity.getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    public boolean handleMenuItem(MenuItem item) {
        // Each handled id returns true so no further handling runs; any other id returns false.
        switch (item.getItemId()) {

            case R.id.menu_start_time_attack:
                activity.startTimeAttack();
                return true;
            case R.id.menu_stop_time_attack:
                activity.stopTimeAttack();
                return true;
            case R.id.menu_analyze_time_attack:
                Intent ta = new Intent(activity, TimeAttackList.class);
                // The second argument is the request code the activity receives back in
                // onActivityResult.
                activity.startActivityForResult(ta, 5);
                return true;
            case R.id.menu_besttime_clear:
                activity.clearBestTime();
                return true;
            case R.id.menu_connect_bt:
                Intent serverIntent = new Intent(activity, ListDevice.class);
                activity.startActivityForResult(serverIntent, 1);
                return true;
            case R.id.menu_change_background:
                activity.changeBackground();
                return true;
            case R.id.menu_settings:
                // タイムアタック中なら停止してから設定画面を開く
                if(activity.getTimeAttackState() >= 1 && activity.getTimeAttackState() <=3){
                    activity.stopTimeAttack();
                }
                // prepareForSettings runs after any stop and before the settings activity starts.
                activity.prepareForSettings();
                Intent settingsIntent = new Intent(activity, PrefSettings.class);
                activity.startActivityForResult(settingsIntent, 3);
                return true;
        }
        return false;
    }
}
