package unnamed;

/**
 * Holds one int that code sharing the object can change.
 */
class Extent {
  int value;
}
