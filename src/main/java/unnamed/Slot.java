package unnamed;

/**
 * Fields are set directly by code in the package; a new Slot has a null owner and zero index and
 * depth.
 */
final class Slot extends Extent {
    PopupScreen owner;
    int index;
    int depth;
}
