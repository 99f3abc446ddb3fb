package unnamed;

/**
 * Owner of the package loaders; told when the last page of a loader has closed.
 */
public interface SxlContext {

    /**
     * Forgets the given loader, so the package is read again on its next use.
     */
    public void detachLoader(SxlLoader loader);
}
