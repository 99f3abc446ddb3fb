/*
 * Resolves theme entries from a property table, falling back to caller defaults, and caches
 * TextFont objects by their face:style spec so equal specs share one object. Property values that
 * are empty count as missing.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;

final class ThemeTable {
	
	int fontSize = Font.SIZE_SMALL;
	
	/**
	 * Built with fontSize 8 because field initialisers run in order. It is also the fallback for
	 * any spec that cannot be parsed.
	 */
	private TextFont defaultStyle = new TextFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);	
	
	/**
	 * Keyed by spec text such as s:p; entries are never removed, which lets Theme.setFontSize
	 * resize every font this table has handed out.
	 */
	Hashtable styleCache = new Hashtable();
	
	/**
	 * Set by Theme.load for the duration of one load; while null every lookup returns its default.
	 */
	Hashtable properties = null;

	public ThemeTable() {
		styleCache.put("s:p", defaultStyle);
	}

	public final String getProperty(String $key, String $defaultValue) {
		if ($key == null || properties == null) {
			return $defaultValue;
		} else {
			String v = (String)properties.get($key);
			return (v != null && v.length() > 0) ? v : $defaultValue;
		}
	}
	
	/**
	 * A value that fails to parse, e.g. abc, leaves $defaultValue in place.
	 */
	public final int getInt(String $key, int $defaultValue) {
		int result = $defaultValue;
		String str = this.getProperty($key, null);
		if (str != null) {
			try {
				result = Integer.parseInt(str);
			} catch (Throwable th) {
			}
		}
		return result;
	}
	
	public final RgbColor getColor(String $key, int $defaultValue) {
		return UiUtils.parseColor(this.getProperty($key, null), $defaultValue);
	}
	
	/**
	 * Only the first letter counts: m gives monospace, p proportional, and anything else,
	 * including s, the system face.
	 */
	static int parseKind(String $v) {
		if ($v != null && $v.length() > 0)
			switch ($v.charAt(0)) {
			case 'm':
				return Font.FACE_MONOSPACE;
			case 'p':
				return Font.FACE_PROPORTIONAL;
			}
		return Font.FACE_SYSTEM;
	}
	
	/**
	 * Letters combine as flags, so bi gives bold plus italic; p and unknown letters add nothing,
	 * leaving plain.
	 */
	static int parseStyleFlags(String $v) {
		int result = 0;
		if ($v != null && $v.length() > 0) {
			int i, len = $v.length();
			for (i = 0; i < len; i++) {
				switch ($v.charAt(i)) {
				case 'b':
					result |= Font.STYLE_BOLD;
					break;
				case 'i':
					result |= Font.STYLE_ITALIC;
					break;
				case 'u':
					result |= Font.STYLE_UNDERLINED;
					break;
				}
			}
		}
		return result;
	}

	public final TextFont getStyle(String $key, String $spec) {
		String spec = $spec;
		
		// A set property replaces $spec entirely, so Title.fn=m:i turns the s:b default into
		// monospace italic.
		if (($key = this.getProperty($key, null)) != null
				&& $key.length() > 0) {
			spec = $key;
		}
		
		TextFont result = null;
		if (spec != null) {
			result = (TextFont)styleCache.get(spec);
			if (result != null) {
				return result;
			}
		}
		
		String[] sc = TextUtil.splitString(spec, ":");
		// Specs without both a face part and a style part return defaultStyle, which is not cached
		// under the bad spec.
		if (sc == null || sc.length < 2) {
			return defaultStyle;
		}
		
		try {
			result = new TextFont(
				parseKind(sc[0]),
				parseStyleFlags(sc[1]),
				fontSize);
			
			styleCache.put(spec, result);
			
			return result;
		} catch (Throwable th) {
			return defaultStyle;
		}
	}
	
	public final Picture getImage(String $key, String $defaultFile, byte[] $resData) {
		String url = this.getProperty($key, $defaultFile);
		
		Picture result = Picture.loadBytes($resData, url);
		// The default file is retried only when the configured path differed from it and failed to
		// load.
		if (result == null && $defaultFile != null && !$defaultFile.equals(url)) {
			result = Picture.loadBytes($resData, $defaultFile);
		}
		
		 return result;
	}

}
