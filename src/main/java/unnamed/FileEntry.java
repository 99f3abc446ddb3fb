package unnamed;

/**
 * Plain data holder; the owner argument is not stored.
 */
final class FileEntry
{
  //--- constructor
  FileEntry (BusyOverlay owner)
  {
  }

  String label;
  long timestamp;
  int size;
  Sensor metadata;
}
