/*
 * Stand-in for the Windows registry library's open key: the string values that Regor read for it.
 */
package at.jta;

import java.util.HashMap;
import java.util.Map;

public class Key {

	final Map<String, String> values = new HashMap<String, String>();
}
