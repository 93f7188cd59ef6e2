/*
 * Only raises the cancel flag, so the next onProgress call returns false to the converter.
 */
package com.dalvolix.libandroid.mediaconvert;

import android.view.View;

class StopClickListener
  implements View.OnClickListener
{
  
  StopClickListener(Mp3ChooserActivity chooser) {
	  this.chooser = chooser;    
  }
  
  final Mp3ChooserActivity chooser;

  @Override
  public void onClick(View view)
  {
    chooser.cancelled.set(true);
  }
}
