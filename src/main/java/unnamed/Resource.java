/*
 * Pair of public path and query strings, defaulting to "/" and empty.
 */
package unnamed;

public final class Resource
{
  public String path;
  public String query;

  public Resource()
  {
    path = "/";
    query = "";
  }
}
