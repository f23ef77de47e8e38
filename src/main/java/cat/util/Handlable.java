package cat.util;

/**
 * Handles the items of a work queue; handed in by the queue's caller.
 */
public interface Handlable {
	/** true counts the item as handled, false as failed. */
	boolean handle(Object item) throws Exception;
}
