package com.dalvolix.libandroid;

import android.util.Log;

import com.dalvolix.util.LogPrinter;

/**
 * Routes SDK log output to Android's log at info level. The owner's logTag is read on every call.
 */
class SdkLogAdapter implements LogPrinter {
		final AudioSdk owner;
		SdkLogAdapter(AudioSdk inst) {
			owner = inst;
		}
		
		// With a log tag set, all messages go under it, prefixed by their own tag.
		@Override
		public void print(String tag, String msg) {
			if(owner.logTag != null) {
				Log.i(owner.logTag, "[" + tag + "] " + msg);
			}else {
				Log.i(tag, msg);
			}
		}
}
