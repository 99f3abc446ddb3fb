/*
 * Hook that UrlOpener tries first; returning true skips the platform request.
 */
package unnamed;

public interface UrlHandler {

    boolean handle(String url);

}
