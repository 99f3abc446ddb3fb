package unnamed;

/**
 * Holds one int that code sharing the object can change.
 */
class InputEvent {
  int value;
}
