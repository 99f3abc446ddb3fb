/*
 * Callback interface that decides whether a key, given by code and name, passes.
 */
package unnamed;

public interface Validator {
	public boolean check(int keyCode, String keyName);
}
