/*
 * Checks DbUtils' conversions between Unix seconds, Joda times and millis, its LIKE pattern
 * builders, and its null-aware cursor getters. The patterns are also run against an in-memory
 * SQLite database, to show they match in SQL and not only as strings.
 */
package ch.idinfo.android.lib.sqlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

	@Test
	public void timesInSecondsAndMillis() {
		// fromUnixTime multiplies seconds by 1000. toUnixTime divides millis by 1000 and
		// truncates, so 1999 ms gives 1. toMillis of a null DateTime gives null.
		assertEquals(1700000000000L, DbUtils.fromUnixTime(1700000000L).getMillis());
		assertEquals(1L, DbUtils.toUnixTime(new DateTime(1999L)));
		assertEquals(new LocalDate(2024, 3, 4).toDateTimeAtStartOfDay().getMillis(), (long) DbUtils.toMillis(new LocalDate(2024, 3, 4)));
		assertNull(DbUtils.toMillis((DateTime) null));
	}

	@Test
	public void likePatternsMatchInSqlite() {
		// Patterns are upper-cased, with * turned into % and ? into _, and a trailing % is added
		// unless one is already there: ab*c gives AB%C%. A literal underscore stays and so matches
		// any single character. toLikeNormalized also strips accents, so Zürich gives ZURICH%.
		assertEquals("AB%C%", DbUtils.toLikeUpper("ab*c"));
		assertEquals("AB%", DbUtils.toLikeUpper("ab%"));
		assertEquals("R_PPORT_2023%", DbUtils.toLikeUpper("r?pport_2023"));
		assertEquals("ZURICH%", DbUtils.toLikeNormalized("Zürich"));
		// conditionInVars(n) gives n comma-separated placeholders in parentheses, and empty
		// parentheses for zero.
		assertEquals("(?,?,?)", DbUtils.conditionInVars(3));
		assertEquals("()", DbUtils.conditionInVars(0));
		// create(null) opens an in-memory database that exists only for this test.
		final SQLiteDatabase db = SQLiteDatabase.create(null);
		try (Cursor c = db.rawQuery("SELECT upper('Rapport annuel 2023') LIKE ?, upper('Zurich AG') LIKE ?",
				new String[]{DbUtils.toLikeUpper("rap*2023"), DbUtils.toLikeNormalized("zür")})) {
			c.moveToFirst();
			assertTrue(DbUtils.getBoolean(c, 0));
			assertTrue(DbUtils.getBoolean(c, 1));
		}
	}

	@Test
	public void cursorValuesAndColumns() {
		final SQLiteDatabase db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE t (a INTEGER, b INTEGER, c REAL)");
		db.execSQL("INSERT INTO t VALUES (2, NULL, NULL)");
		try (Cursor c = db.rawQuery("SELECT a, b, c FROM t", null)) {
			c.moveToFirst();
			// The row holds 2, NULL and NULL. getBoolean reads 2 as false, while a LIKE result of
			// 1 above reads as true. The nullable getters return null for NULL instead of 0, and
			// getDateTime takes the integer 2 as epoch millis.
			assertFalse(DbUtils.getBoolean(c, 0));
			assertEquals(Integer.valueOf(2), DbUtils.getInteger(c, 0));
			assertNull(DbUtils.getInteger(c, 1));
			assertNull(DbUtils.getLong(c, 1));
			assertNull(DbUtils.getDouble(c, 2));
			assertNull(DbUtils.getDateTime(c, 1));
			assertEquals(new DateTime(2L), DbUtils.getDateTime(c, 0));
		}
		// hasColumn matches the column name case-sensitively and is false for a table that does
		// not exist.
		assertTrue(DbUtils.hasColumn(db, "t", "b"));
		assertFalse(DbUtils.hasColumn(db, "t", "B"));
		assertFalse(DbUtils.hasColumn(db, "u", "b"));
	}
}
