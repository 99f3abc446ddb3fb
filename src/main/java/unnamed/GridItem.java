/*
 * Holds the text and icon of one grid cell; the constructor takes the owning menu but keeps no
 * reference to it.
 */
package unnamed;

final class GridItem {
	String text;
	Picture icon;

	GridItem(final GridMenu owner) {}
}
