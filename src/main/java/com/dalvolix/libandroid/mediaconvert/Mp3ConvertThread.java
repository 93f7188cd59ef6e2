/*
 * Runs one MP3 conversion on its own thread. It passes the input path, the chooser's output file
 * and the duration to the converter, then sets the chooser's status and result before posting its
 * title update.
 */
package com.dalvolix.libandroid.mediaconvert;

import android.app.Activity;

import com.dalvolix.libandroid.audio.AudioConverter;
import com.dalvolix.util.Log2;

class Mp3ConvertThread
  extends Thread
{
  private final AudioConverter converter;
  private final String inputPath;

  Mp3ConvertThread(Mp3ChooserActivity chooser, 
		  AudioConverter converter, String inputPath) { 
	  this.chooser = chooser;         
	  this.converter = converter;
	  this.inputPath = inputPath;
  }

  final Mp3ChooserActivity chooser;

  @Override
  public void run()
  {
    Log2.log(chooser.TAG, "output file: " + chooser.outputFile);
    Log2.log(chooser.TAG, "duration=" + chooser.duration);
    Log2.log(chooser.TAG, "convert begin");
    long start = System.currentTimeMillis();
    // Blocks until the converter returns; false covers both a stop through the cancel flag and a
    // failure.
    boolean result = converter.convert(inputPath, chooser.outputFile.getAbsolutePath(), chooser.duration);
    if (!result)
    {
      Log2.log(chooser.TAG, "*****************");
      // Stopped by the stop button, or failed: the matching title is posted and the activity ends.
      chooser.status = chooser.cancelled.get() ? -1 : -3;
      chooser.finishWithStatus();
    }
    else
    {
      long end = System.currentTimeMillis();
      // Elapsed milliseconds are logged as seconds, so 2500 ms logs 2.5.
      Log2.log(chooser.TAG, "convert end " + (end - start) / 1000.0D);
      Log2.log(chooser.TAG, "End");
      // Both results are set before finishWithStatus, since the posted title update sends the
      // broadcast that reads resultOk.
      chooser.setResult(Activity.RESULT_OK);
      chooser.setResultOk(true);
      chooser.status = 0;
      chooser.finishWithStatus();
    }
  }
}
