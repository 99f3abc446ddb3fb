package unnamed;

/**
 * Implemented by any class that can provide user-selected text.
 */
public interface TextProvider
{

	/** Returns the currently-selected text
	*/
	abstract String getSelectedText();

}
