package unnamed;

/**
 * An input event; value holds its kind: 1 to 3 for keys, 17 to 19 for the pointer.
 */
class InputEvent {
  int value;
}
