/*
 * Wraps one ContentValues and fills it through chained withValue and withNull calls. build returns
 * that same instance, so later builder calls still change it. A key written twice keeps only its
 * last value.
 */
package ch.idinfo.android.lib.sync;

import android.content.ContentValues;

public class ContentValuesBuilder {
	private final ContentValues mValues = new ContentValues();

	public ContentValuesBuilder() {
	}

	public ContentValuesBuilder withValue(String key, byte[] data) {
		mValues.put(key, data);
		return this;
	}

	public ContentValuesBuilder withValue(String key, Integer value) {
		mValues.put(key, value);
		return this;
	}

	public ContentValuesBuilder withValue(String key, Long value) {
		mValues.put(key, value);
		return this;
	}

	public ContentValuesBuilder withNull(String key) {
		mValues.putNull(key);
		return this;
	}

	public ContentValues build() {
		return mValues;
	}
}
