/*
 * Callback interface that receives one value of any type.
 */
package unnamed;

public interface ValueCallback {
	public void accept(Object object);
}
