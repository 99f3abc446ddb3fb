package unnamed;

/**
 * Single-method callback that receives one value of any type.
 */
public interface Callback2 {
	public void accept(Object object);
}
