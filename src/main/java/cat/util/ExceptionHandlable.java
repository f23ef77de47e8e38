package cat.util;

/**
 * Optional on a handler or target: told of an exception raised while handling an item.
 */
public interface ExceptionHandlable {
	/**
	 * item is what was being handled when t was thrown.
	 */
	void onException(Object item, Throwable t);
}
