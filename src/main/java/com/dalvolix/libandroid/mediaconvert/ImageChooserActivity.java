/*
 * Lets the user pick a JPEG image and hands it to ImageImportThread, which scales it into
 * outputFile. The outcome is kept in status (0 done, -1 cancelled, -2 no URI, -3 import failure)
 * and shown as a title before the result broadcast.
 */
package com.dalvolix.libandroid.mediaconvert;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.dalvolix.resources.LayoutIds;
import com.dalvolix.resources.StringIds;

import java.io.File;

public class ImageChooserActivity extends BroadcastActivity
{
	final String TAG = getClass().getSimpleName();
	File outputFile;
	int width;
	int height;
	float quality;
	long sizeLimit;
	/**
	 * Made on the UI thread along with the activity, so posted runnables run there.
	 */
	private Handler handler = new Handler();
	int status = 0;

	boolean localized = true;

	/**
	 * Posts the title update instead of running it, so the import thread may call this while view
	 * changes still happen on the UI thread.
	 */
	final void updateTitleAndFinish() {
		handler.post(new ImageTitleUpdater(this));
	}

	// Looks up a resource id from a "type.name" string.
	protected int resolveResId(String name)
	{
		// Exactly two parts are needed: "string.lla_ic_importing" looks up name lla_ic_importing
		// of type string, and any other shape gives 0.
		String[] nodes = name.split("\\.");
		if (2 == nodes.length) {
			return getResources().getIdentifier(nodes[1], nodes[0], getPackageName());
		}
		return 0;
	}

	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The import runs off the UI thread.
		if (resultCode == RESULT_OK) {
			Uri uri = data.getData();
			if (uri != null) {
				setTitle(localized ? resolveResId("string.lla_ic_importing") : StringIds.lla_ic_importing);
				new ImageImportThread(this, uri).start();
			} else {
				status = -2;
				updateTitleAndFinish();
			}
		} else {
			status = -1;
			updateTitleAndFinish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(localized ? resolveResId("layout.lla_imgchooser") : LayoutIds.lla_imgchooser);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			outputFile = (File)bundle.getSerializable("file");

			width = bundle.getInt("width", -1);
			height = bundle.getInt("height", -1);
			quality = bundle.getFloat("quility", -1.0f);
			sizeLimit = bundle.getLong("limit", -1);
			// For example, width 640, height 480 and limit 50000 pass. A missing file or size
			// skips the picker and finishes at status 0 with resultOk false.
			if ((outputFile != null) && (width > 0) && (height > 0) && ((quality > 0.0F) || (sizeLimit > 0L)))
			{

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/jpeg;image/jpg");
				startActivityForResult(Intent.createChooser(intent, "Select Image"), 0);
				return;
			}
		}
		updateTitleAndFinish();
	}

	@Override
	protected void onDestroy()
	{
		updateTitleAndFinish();

		super.onDestroy();
	}
}
