/*
 * Shows one progress snapshot on the UI thread as a whole percentage; for example, current 512 of
 * total 2048 gives 25%.
 */
package com.dalvolix.libandroid.mediaconvert;

class ProgressUpdater
  implements Runnable
{
  ProgressUpdater(ConvertProgressListener listener, long  current, long total) { 
	  this.listener = listener; 
	    this.current = current;
	    this.total = total;
  }
  final ConvertProgressListener listener;
  private final long current;
  private final long total;
  

  @Override
  public void run()
  {
    int value = (int)((float)current / total * 100.0F);
    listener.chooser.percentText.setText(value + "%");
    listener.chooser.progressBar.setProgress(value);
    // Clearing the flag lets ConvertProgressListener post the next update.
    listener.chooser.progressPending.set(false);
  }
}
