// Stand-in for the Vitamio player SDK's Vitamio: there is no native decoder library to unpack, so
// initialize reports success and does nothing else.
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {
	public static boolean initialize(Context context, int rawLibsId) {
		return true;
	}
}
