package unnamed;

/**
 * <p>The result of a file chooser dialog.</p>
 * 
 */
public final class FileResult
{
	/**
     * <p>The selected path, without a trailing separator.</p>
     * 
     */
	public String path = null;
	
	/**
     * <p>The selected path with the entered file name appended, if any.</p>
     * 
     */
	public String fullPath = null;
	
	/**
     * <p>True if the overwrite checkbox was enabled and checked.</p>
     * 
     */
	public boolean confirmed = false;
}
