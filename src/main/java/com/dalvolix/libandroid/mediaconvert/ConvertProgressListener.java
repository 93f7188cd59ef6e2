package com.dalvolix.libandroid.mediaconvert;

import com.dalvolix.libandroid.audio.ConverterCallback;

/**
 * Called from the conversion thread, so UI changes are posted through the chooser's handler.
 */
class ConvertProgressListener
  implements ConverterCallback
{
  
  ConvertProgressListener(Mp3ChooserActivity chooser) { 
	  this.chooser = chooser;     
  }

  final Mp3ChooserActivity chooser;

  // Posts a UI update only when none is pending; the result tells whether to go on.
  @Override
  public boolean onProgress(long current, long total, int start, int end)
  {
    if (!chooser.progressPending.getAndSet(true))
    {
      chooser.handler.post(new ProgressUpdater(this, current, total));
    }
    return !chooser.cancelled.get();
  }

  @Override
  public boolean onStart(int dstFS, int srcFS, int start, int total)
  {
    return true;
  }

  @Override
  public void onCompleted(boolean completed)
  {
    // Posts the final display only for a conversion that finished.
    if (completed) {
      chooser.handler.post(new ConvertDoneUpdater(this));
    }
  }
}
