/*
 * Stand-in for the Windows registry library: this machine has no registry, so keys and values are
 * read from registry.reg in the working directory, in the registry's own export form.
 */
package at.jta;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Regor {

	public static final int HKEY_LOCAL_MACHINE = 0x80000002;

	/**
	 * A key that registry.reg lacks is not found. The access mask is not checked.
	 */
	public Key openKey(int hive, String path, int access) throws IOException {
		String wanted = "[" + (hive == HKEY_LOCAL_MACHINE ? "HKEY_LOCAL_MACHINE\\" : "") + path + "]";
		Key key = null;
		for (String zeile : Files.readAllLines(Paths.get("registry.reg"))) {
			zeile = zeile.trim();
			int split = zeile.indexOf("\"=\"");
			if (zeile.startsWith("[")) {
				if (key != null)
					break;
				if (zeile.equalsIgnoreCase(wanted))
					key = new Key();
			} else if (key != null && zeile.startsWith("\"") && split > 0) {
				key.values.put(zeile.substring(1, split), zeile.substring(split + 3, zeile.length() - 1)
						.replace("\\\\", "\\").replace("\\\"", "\""));
			}
		}
		if (key == null)
			throw new IOException("Key not found: " + wanted);
		return key;
	}

	public String readValueAsString(Key key, String name) throws IOException {
		String value = key.values.get(name);
		if (value == null)
			throw new IOException("Value not found: " + name);
		return value;
	}
}
