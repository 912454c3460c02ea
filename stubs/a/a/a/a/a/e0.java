// Stand-in for the outside analytics library's tracker (its names are hidden); no registry serves
// it and an analytics service is not rebuilt. A hit is written to the log instead of being sent.
package a.a.a.a.a;

import android.util.Log;

import java.util.Map;

public class e0 {
	private final String trackingId;

	e0(String trackingId) {
		this.trackingId = trackingId;
	}

	/** Sends one hit, here to the log under tag "Analytics". */
	public void a(Map<String, String> hit) {
		Log.i("Analytics", trackingId + " " + hit);
	}
}
