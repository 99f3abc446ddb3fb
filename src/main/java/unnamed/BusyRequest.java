package unnamed;

/**
 * One busy request of a BusyOverlay: label, start time, timeout in seconds and progress source.
 * The owner argument is not stored.
 */
final class BusyRequest
{
  //--- constructor
  BusyRequest (BusyOverlay owner)
  {
  }

  String label;
  long timestamp;
  int timeout;
  ProgressSource progress;
}
