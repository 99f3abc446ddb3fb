/*
 * Holds one shared ArgbColor constant built from 3, 0, 0, 0.
 */
package unnamed;

public final class Defaults {
	public static final ArgbColor defaultProps = new ArgbColor(3, 0, 0, 0);
}
