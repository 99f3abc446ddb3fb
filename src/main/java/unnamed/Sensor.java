package unnamed;

/**
 * Source of a double reading, with a readiness flag.
 */
public interface Sensor {
	
	public boolean isReady();
	public double getValue();
	
}
