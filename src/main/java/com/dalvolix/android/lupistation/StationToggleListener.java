/*
 * Reacts to the station toggle. When it is checked, it takes the trimmed name from the activity's
 * field, falls back to the saved name if the field is blank, and saves it only when it differs. It
 * then starts the service and posts a toggle resync 200 ms later. When it is unchecked, it stops
 * the service.
 */
package com.dalvolix.android.lupistation;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

class StationToggleListener implements CompoundButton.OnCheckedChangeListener {

	private final SharedPreferences preferences;

	final MainActivity activity;

	StationToggleListener(final MainActivity activity, final SharedPreferences preferences) {

		this.activity = activity;
		this.preferences = preferences;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {

		if (isChecked) {
			String stationName = activity.stationNameEdit.getText().toString()
					.trim();

			// Example: a field holding only spaces trims to "", so the stored name, or "Lupi
			// Station on Android" if none is stored, is used instead.
			if (stationName.equals("")) {
				stationName = preferences.getString("STATION_NAME",
						"Lupi Station on Android");
			} 

			if (!stationName.equals(preferences.getString("STATION_NAME",
					"Lupi Station on Android"))) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("STATION_NAME", stationName);
				// commit writes synchronously, so the service reads the new name when
				// onStartCommand runs.
				editor.commit();
			}
			activity.startStationService();
			// The resync sets the toggle from the service's real state, unchecking it if the
			// service did not start.
			activity.handler.postDelayed(new DelayedSyncTask(this), 200);
		} else {
			activity.stopStationService();
		}
	}
}
