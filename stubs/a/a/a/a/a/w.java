// Stand-in for the outside analytics library's hit builder (its names are hidden); no registry
// serves it and an analytics service is not rebuilt.
package a.a.a.a.a;

import java.util.HashMap;
import java.util.Map;

public class w {
	private final Map<String, String> fields = new HashMap<String, String>();

	/** A builder for a screen-view hit. */
	public static w b() {
		return new w();
	}

	/** Sets one field of the hit. */
	public w c(String name, String value) {
		fields.put(name, value);
		return this;
	}

	/** The hit's fields. */
	public Map<String, String> a() {
		return new HashMap<String, String>(fields);
	}
}
