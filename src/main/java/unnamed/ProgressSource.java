package unnamed;

/**
 * Progress of a running task in percent (getValue), which abort cancels.
 */
public interface ProgressSource {
	
	public boolean abort();
	public double getValue();
	
}
