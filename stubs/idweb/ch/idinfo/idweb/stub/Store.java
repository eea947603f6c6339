/*
 * Data of the IdWeb stand-in (IdWebStub): what a real server keeps in its database. Loaded from
 * every *.json file of the seed directory (each an object of named values, mostly arrays of
 * records; arrays of the same name in several files are joined), then changed by the POSTs.
 * Tests read and change it directly: list("syncs"), find("ged", 104), add("ged", json), remove(...).
 */
package ch.idinfo.idweb.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

public class Store {
	private final ObjectMapper mMapper;
	private final ObjectNode mRoot;

	Store(ObjectMapper mapper) {
		mMapper = mapper;
		mRoot = mapper.createObjectNode();
	}

	synchronized void load(File dir) {
		final File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
		if (files == null) {
			throw new IllegalStateException("No seed directory " + dir.getAbsolutePath());
		}
		Arrays.sort(files);
		for (File file : files) {
			try {
				for (Iterator<Map.Entry<String, JsonNode>> it = mMapper.readTree(file).fields(); it.hasNext(); ) {
					final Map.Entry<String, JsonNode> e = it.next();
					if (e.getValue().isArray() && mRoot.path(e.getKey()).isArray()) {
						((ArrayNode) mRoot.get(e.getKey())).addAll((ArrayNode) e.getValue());
					} else {
						mRoot.set(e.getKey(), e.getValue());
					}
				}
			} catch (IOException e) {
				throw new UncheckedIOException(file.toString(), e);
			}
		}
	}

	/** A named value, e.g. "version"; a missing node if absent. */
	public synchronized JsonNode value(String name) {
		return mRoot.path(name);
	}

	public synchronized void set(String name, Object value) {
		mRoot.set(name, mMapper.valueToTree(value));
	}

	/** The live array of records of that name, created empty if absent. */
	public synchronized ArrayNode list(String name) {
		return mRoot.path(name).isArray() ? (ArrayNode) mRoot.get(name) : mRoot.putArray(name);
	}

	/** The record of that id, or null. */
	public synchronized ObjectNode find(String name, long id) {
		for (JsonNode record : list(name)) {
			if (record.path("id").asLong() == id) {
				return (ObjectNode) record;
			}
		}
		return null;
	}

	/**
	 * Appends a record (an object, a Map, a rest class or a JSON text); a missing or 0 id gets the
	 * next one of the list.
	 */
	public synchronized ObjectNode add(String name, Object value) {
		final ObjectNode record = (ObjectNode) tree(value);
		if (record.path("id").asLong() == 0) {
			long max = 0;
			for (JsonNode r : list(name)) {
				max = Math.max(max, r.path("id").asLong());
			}
			record.put("id", max + 1);
		}
		list(name).add(record);
		return record;
	}

	public synchronized boolean remove(String name, long id) {
		final ArrayNode list = list(name);
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).path("id").asLong() == id) {
				list.remove(i);
				return true;
			}
		}
		return false;
	}

	/** Converts a record to a rest class (unknown fields ignored). */
	public <T> T as(JsonNode record, Class<T> type) {
		try {
			return mMapper.treeToValue(record, type);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private JsonNode tree(Object value) {
		try {
			return value instanceof String ? mMapper.readTree((String) value) : mMapper.valueToTree(value);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
