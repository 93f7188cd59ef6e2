/*
 * Base for the chooser activities. It reads the broadcast action once at creation and, when the
 * activity ends, broadcasts a single intent with that action, carrying a boolean EXTRA_RESULT set
 * through setResultOk.
 */
package com.dalvolix.libandroid.mediaconvert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalvolix.util.Log2;

public abstract class BroadcastActivity extends Activity {
	private final String TAG = getClass().getSimpleName();
	private String resultAction;
	private boolean resultOk = false;
	private boolean sent = false;

	/**
	 * The action comes from the saved state first, then the launching intent's ACTION extra, then
	 * a fixed NOACTION value, so it is never null.
	 */
	private final String readAction(Bundle bundle) {
		String action = null;

		if ((bundle != null) && (bundle.containsKey("ACTION"))) {
			action = bundle.getString("ACTION");
		}
		if (action == null)
			action = getIntent().getStringExtra("ACTION");
		if (action == null) {
			action = "com.dalvolix.libandroid.activity.NOACTION";
		}
		return action;
	}

	// Broadcasts the result once, then finishes the activity.
	protected final void sendResultAndFinish() {
		if (!sent) {
			sent = true;
			Intent intent = new Intent(resultAction);
			intent.putExtra("EXTRA_RESULT", resultOk);
			sendBroadcast(intent);
			Log2.log(TAG, "Send Broadcast " + resultOk);
		}
		if (!isFinishing())
			finish();
	}

	protected final void setResultOk(boolean resultOk) {
		this.resultOk = resultOk;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resultAction = readAction(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Covers activities closed without a result; the sent flag stops a second broadcast.
		sendResultAndFinish();
		super.onDestroy();
	}
}
