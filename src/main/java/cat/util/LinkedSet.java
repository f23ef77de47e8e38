package cat.util;

import java.util.LinkedHashSet;

/**
 * A Set that keeps its elements in the order they were added.
 */
public class LinkedSet extends LinkedHashSet {
	/**
	 * Iteration follows first insertion; adding an element again keeps its place.
	 */
	public LinkedSet() {
		super();
	}
}
