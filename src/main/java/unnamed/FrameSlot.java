package unnamed;

public final class FrameSlot
{

  private Object attachment = null;

  /**
   * Header string of the current frame as read from the stream,
   * also used to key the session decoding.
   */
  private String key = null;

  /**
   * Input buffer to wait for all data to arrive on the stream.
   */
  private TextBuffer buffer = new TextBuffer();

  /**
   * Constructor.
   */
  public FrameSlot()
  {
  }

  /**
   * Drop the stored object and header string and remove data
   * from the input buffer.
   *
   * @param rem  Number of bytes to remove from the start of the
   *             buffer, or a negative value to clear the whole buffer.
   */
  public final void reset(int rem)
  {
    this.attachment = null;
    this.key = null;
    if (rem < 0)
      this.buffer.reset();
    else
      this.buffer.trimPrefix(0, rem);
  }

  /**
   * Get the temporary object stored in the slot, e.g. the
   * header of a frame whose body has not completely arrived yet.
   *
   * @return the stored object or null.
   */
  public final Object getAttachment()
  {
    return this.attachment;
  }

  /**
   * Store temporary data object.
   *
   * @param obj   Any object or null to drop the current object from the slot.
   */
  public final void setAttachment(Object obj)
  {
    this.attachment = obj;
  }

  /**
   * Get the header string of the current frame.
   *
   * @return optional key or null.
   */
  public final String getKey()
  {
    return this.key;
  }

  /**
   * Set the header string of the current frame.
   *
   * @param k optional key or null.
   */
  public final void setKey(String k)
  {
    this.key = k;
  }

  public final TextBuffer getBuffer()
  {
    return this.buffer;
  }

}
