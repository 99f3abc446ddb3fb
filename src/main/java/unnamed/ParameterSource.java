package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

final class ParameterSource {
	Vector parameters = new Vector();
	ByteArrayInputStream source = null;

	public ParameterSource() {}

	public final InputStream getSourceStream() {
		if (source == null)
			return null;

		// Rewinds on every call, so each caller reads from the start. Callers share one stream.
		source.reset();

		return source;
	}

	public final String toString() {
		StringBuffer buf = new StringBuffer();
		int s = parameters.size();

		for (int i = 0; i < s; ++i)
			buf.append("Parameter-").append(i+1).append(": ").append(parameters.elementAt(i)).append("\n");

		if (source != null)
			buf.append("===== SOURCE:\n").append(source);

		return buf.toString();
	}
}
