/*
 * Application-wide holder for a throttle reading, set via setThrottleValue and read by calibration
 * dialogs.
 */
package jp.co.belsalin.advance.meter.adstyle;

import android.app.Application;

public class ShareData extends Application {

	public	int	throttleValue;
	
	public void setThrottleValue(int adin) {
		
		throttleValue = adin;
	}
}
