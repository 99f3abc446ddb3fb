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

		// Rewinds on every call, so each caller reads from the start. Each caller gets its own
		// copy, so a recursive call does not move the stream its caller is still reading.
		source.reset();
		byte[] bytes = new byte[source.available()];
		source.read(bytes, 0, bytes.length);
		return new ByteArrayInputStream(bytes);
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
