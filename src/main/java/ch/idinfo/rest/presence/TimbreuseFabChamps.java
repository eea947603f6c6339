/*
 * Wraps a map of string keys to inner string-to-Boolean maps; getData returns that live map for
 * filling and reading.
 */
package ch.idinfo.rest.presence;

import java.util.HashMap;
import java.util.Map;

public class TimbreuseFabChamps {
	private final Map<String, Map<String, Boolean>> m_data = new HashMap<>();

	public Map<String, Map<String, Boolean>> getData() {
		return m_data;
	}
}
