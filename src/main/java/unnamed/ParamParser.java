package unnamed;

public class ParamParser {
	// The value of key in a body of k=v pairs joined by '&', or null.
	public static String getValue(String body, String key) {
		int start = 0;
		while (start < body.length()) {
			int end = body.indexOf('&', start);
			if (end < 0)
				end = body.length();
			if (body.startsWith(key + "=", start))
				return body.substring(start + key.length() + 1, end);
			start = end + 1;
		}
		return null;
	}
}
