/*
 * Declares one no-argument callback, onComplete, for implementers to be notified through.
 */
package com.melrarex.XoloPm;

public interface UpdateCheckCallbacks {
   
	void onComplete();
}
