package com.dalvolix.libandroid.mediaconvert;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvolix.libandroid.audio.AudioConverter;
import com.dalvolix.resources.LayoutIds;
import com.dalvolix.resources.StringIds;
import com.dalvolix.resources.ViewIds;
import com.dalvolix.util.Log2;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lets the user pick an MP3 and converts it to outputFile on a worker thread while showing
 * progress. status is 0 for done, -1 for cancelled, -2 when no URI is returned and -3 when conversion failed.
 */
public final class Mp3ChooserActivity extends BroadcastActivity
{  
  final String TAG = getClass().getSimpleName();

  File outputFile;
  /**
   * cancelled is set by the stop button and read by the converter thread. progressPending lets at
   * most one progress update wait on the UI thread.
   */
  AtomicBoolean cancelled = new AtomicBoolean();
  AtomicBoolean progressPending = new AtomicBoolean();
  TextView percentText;
  ProgressBar progressBar;
  ImageButton stopButton;
  int duration = 0;
  Handler handler = new Handler();
  int status = 0;
  
  boolean localized = true;

  // Resolves a content or file URI to a file system path.
  public static String getFilePath(Context context, Uri uri)
  {
    // For content URIs, the path is the _data column of the first row, and file URIs give their
    // own path; without that column it stays "unknown". Any other scheme gives "unknown_" followed
    // by the last path segment.
    String filename = "unknown";
    if (uri.getScheme().compareTo("content") == 0)
    {
      Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
      try
      {
        int column_index = cursor.getColumnIndex("_data");
        if (column_index >= 0 && cursor.moveToFirst())
        {
          Uri filePathUri = Uri.parse(cursor.getString(column_index));
          filename = filePathUri.getPath();
        }
      }
      finally
      {
        cursor.close();
      }
    }
    else if (uri.getScheme().compareTo("file") == 0)
    {
      filename = uri.getPath();
    }
    else
    {
      filename = filename + "_" + uri.getLastPathSegment();
    }
    return filename;
  }

  /**
   * Posts to the UI thread, so the worker thread may call it.
   */
  final void finishWithStatus()
  {
    handler.post(new Mp3TitleUpdater(this));
  }

  protected int resolveResId(String name) {	  
		String[] nodes = name.split("\\.");
		if (2 == nodes.length) {
			return getResources().getIdentifier(nodes[1], nodes[0],
					getPackageName());
		} else
			return 0;
	}
  
  void startConversion(String filename)
  {
    AudioConverter converter = new AudioConverter(11025, 1, new ConvertProgressListener(this));
    new Mp3ConvertThread(this, converter, filename).start();
  }

  @Override
  protected final void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    Log2.log(TAG, "OnActivityResult " + requestCode);
    // The cancel flag is reset and the stop button wired before the conversion thread starts.
    if (resultCode == RESULT_OK)
    {
      Uri uri = data.getData();

      if (uri != null)
      {
        setTitle(localized? resolveResId("string.lla_mc_converting") : StringIds.lla_mc_converting);

        cancelled.set(false);

        stopButton.setOnClickListener(new StopClickListener(this));

        String inputFilename = getFilePath(this, uri);
        Log2.log(TAG, "filename = " + inputFilename);

        startConversion(inputFilename);
      }
      else
      {
        Log2.log(TAG, "URI is null");
        status = -2;
        finishWithStatus();
      }
    }
    else
    {
      Log2.log(TAG, "Result not OK");
      status = -1;
      finishWithStatus();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(localized? resolveResId("layout.lla_mp3chooser") : LayoutIds.lla_mp3chooser);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    Bundle bundle = getIntent().getExtras();
    outputFile = (bundle != null ? (File)bundle.getSerializable("file") : new File(""));
    duration = (bundle != null ? bundle.getInt("duration") : 0);

    percentText = ((TextView)findViewById(localized? resolveResId("id.lla_mc_persentage") : ViewIds.lla_mc_persentage));
    stopButton = ((ImageButton)findViewById(localized? resolveResId("id.lla_mc_stop") : ViewIds.lla_mc_stop));
    progressBar = ((ProgressBar)findViewById(localized? resolveResId("id.lla_mc_progressBar") : ViewIds.lla_mc_progressBar));
    // Progress is shown as a percentage, from 0 to 100.
    progressBar.setMax(100);
    progressBar.setProgress(0);
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    intent.setType("audio/mpeg3;audio/mp3");
    startActivityForResult(Intent.createChooser(intent, getText(localized? resolveResId("string.lla_mc_select_music") : StringIds.lla_mc_select_music)), 3000);
  }

  @Override
  protected final void onDestroy()
  {
    finishWithStatus();
    super.onDestroy();
  }
}
