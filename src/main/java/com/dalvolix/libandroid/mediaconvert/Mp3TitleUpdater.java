/*
 * Runs on the MP3 chooser's handler and maps status to a title string (-3 error, -2 bad path, -1
 * cancelled, anything else completed) before the single result broadcast and finish.
 */
package com.dalvolix.libandroid.mediaconvert;

import com.dalvolix.resources.StringIds;

class Mp3TitleUpdater
  implements Runnable
{
  Mp3TitleUpdater(Mp3ChooserActivity chooser) { 
	  this.chooser = chooser;     
  }
  final Mp3ChooserActivity chooser;
  
  @Override
  public void run()
  {
    int resId = 0;
    switch (chooser.status)
    {
    case -3:
      resId = chooser.localized ? chooser.resolveResId("string.lla_mc_error") : StringIds.lla_mc_error;
      break;
    case -2:
      resId = chooser.localized ? chooser.resolveResId("string.lla_mc_bad_path") : StringIds.lla_mc_bad_path;
      break;
    case -1:
      resId = chooser.localized ? chooser.resolveResId("string.lla_mc_cancel") : StringIds.lla_mc_cancel;
      break;
    default:
      resId = chooser.localized ? chooser.resolveResId("string.lla_mc_completed") : StringIds.lla_mc_completed;
    }
    // setTitle runs here on the UI thread, since finishWithStatus only posts this runnable.
    chooser.setTitle(resId);
    chooser.sendResultAndFinish();
  }
}
