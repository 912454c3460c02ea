// Stand-in for the outside analytics library's entry point (its names are hidden); no registry
// serves it and an analytics service is not rebuilt. It hands out trackers and sends nothing.
package a.a.a.a.a;

import android.content.Context;

public class r {
	/** The analytics instance for the app. */
	public static r d(Context context) {
		return new r();
	}

	/** A tracker for the given tracking id. */
	public e0 f(String trackingId) {
		return new e0(trackingId);
	}
}
