/*
 * Runnable that, when posted and run, resyncs the activity's toggle with whether the service is
 * running.
 */
package com.dalvolix.android.lupistation;

class DelayedSyncTask implements Runnable {

	final StationToggleListener listener;

	DelayedSyncTask(final StationToggleListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		listener.activity.syncToggleState();
	}
}
