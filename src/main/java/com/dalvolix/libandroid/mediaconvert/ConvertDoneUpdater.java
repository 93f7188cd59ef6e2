/*
 * Posted to the chooser's handler after a completed conversion, it forces the display to 100%
 * whatever the last progress update showed.
 */
package com.dalvolix.libandroid.mediaconvert;

import android.view.View;

class ConvertDoneUpdater
  implements Runnable
{
  ConvertDoneUpdater(ConvertProgressListener listener) {
	  this.listener = listener;      

  }

  final ConvertProgressListener listener;
  @Override
  public void run()
  {
    listener.chooser.percentText.setText("100%");
    listener.chooser.progressBar.setProgress(100);
    // The stop button is hidden once conversion ends.
    listener.chooser.stopButton.setVisibility(View.GONE);
  }
}
