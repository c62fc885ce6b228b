/*
 * Logging switches: error and warning on, verbose and debug off, with LOGLEVEL set to Log.VERBOSE.
 */
package com.melrarex.XoloPm;

import android.util.Log;

public interface Defs {
	static final boolean ERROR = true;
	static final boolean WARN = true;
	static final boolean VERBOSE = false;
	static final boolean DEBUG = false;
	static final int LOGLEVEL = Log.VERBOSE;
}
