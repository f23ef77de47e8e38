package cat.util;

import java.util.regex.Matcher;

/**
 * Makes the replacement text for one match of Strings.replaceAll.
 */
public interface StringTranslator {
	/**
	 * The returned text is used literally, so $ and \ need no escaping.
	 */
	String translate(Matcher m);
}
