/*
 * Runs the image import off the UI thread. It opens the chosen URI through the content resolver,
 * scales the image into the chooser's output file, and records the outcome in the chooser before
 * posting the title update.
 */
package com.dalvolix.libandroid.mediaconvert;

import android.net.Uri;

import com.dalvolix.libandroid.image.ImageScaler;
import com.dalvolix.libandroid.image.ScaleMode;
import com.dalvolix.util.Log2;

import java.io.BufferedInputStream;
import java.io.InputStream;

class ImageImportThread extends Thread
{
  private final Uri uri;
  
  ImageImportThread(ImageChooserActivity activity, Uri uri)
  {
    chooser = activity;
    this.uri = uri;
  }
  
  final ImageChooserActivity chooser;
  
  @Override
  public void run()
  {
    InputStream in = null;
    try
    {
      in = new BufferedInputStream(chooser.getBaseContext().getContentResolver().openInputStream(uri));
      Log2.log(chooser.TAG, "Begin");
      Log2.log(chooser.TAG, "" + chooser.outputFile);
       
      // A size limit takes precedence over the quality setting.
      if (chooser.sizeLimit > 0L) {
        ImageScaler.saveWithSizeLimit(in, chooser.outputFile, ScaleMode.SHOWALL, chooser.width, chooser.height, chooser.sizeLimit);
      } else {
        ImageScaler.saveWithQuality(in, chooser.outputFile, ScaleMode.SHOWALL, chooser.width, chooser.height, chooser.quality);
      }
      in.close();
      // Set before updateTitleAndFinish because the posted title update sends the broadcast that
      // carries this flag.
      chooser.setResultOk(true);
      chooser.status = 0;
      chooser.updateTitleAndFinish();
      Log2.log(chooser.TAG, "End");
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure, including opening the URI, closes the stream if it is open and reports status
      // -3.
      try { if (in != null) in.close(); } catch (Exception skip) { }
      chooser.status = -3;
      chooser.updateTitleAndFinish();
    }
  }
}
