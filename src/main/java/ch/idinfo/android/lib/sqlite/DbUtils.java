package ch.idinfo.android.lib.sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.Normalizer;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public final class DbUtils {

	// --------------------------------------------------------------------------------------------
	// Date
	// --------------------------------------------------------------------------------------------

	public static DateTime fromUnixTime(long seconds) {
		// Seconds are scaled to milliseconds: 1500 seconds gives 1,500,000 ms.
		return new DateTime(seconds * 1000L);
	}

	public static long toUnixTime(DateTime date) {
		// Integer division drops the sub-second part, so 1999 ms gives 1 second.
		return date.getMillis() / 1000L;
	}

	public static Long toMillis(DateTime date) {
		return null != date ? date.getMillis() : null;
	}

	public static Long toMillis(LocalDate date) {
		// The date is taken at midnight in the default time zone, so the result depends on that
		// zone.
		return null != date ? date.toDateTimeAtStartOfDay().getMillis() : null;
	}

	// --------------------------------------------------------------------------------------------
	// Cursors
	// --------------------------------------------------------------------------------------------

	public static void close(Cursor cursor) {
		// Safely closes the cursor
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	public static boolean getBoolean(Cursor cursor, int idx) {
		// Only 1 reads as true; 0, 2 or -1 all read as false.
		return cursor.getInt(idx) == 1;
	}

	public static Integer getInteger(Cursor cursor, int idx) {
		// isNull is checked first because getInt alone cannot tell a NULL apart from 0.
		return cursor.isNull(idx) ? null : cursor.getInt(idx);
	}

	public static Long getLong(Cursor cursor, int idx) {
		return cursor.isNull(idx) ? null : cursor.getLong(idx);
	}

	public static Double getDouble(Cursor cursor, int idx) {
		return cursor.isNull(idx) ? null : cursor.getDouble(idx);
	}

	public static LocalDate getLocalDate(Cursor cursor, int idx) {
		// The column is read as epoch milliseconds, the same form that toMillis(LocalDate)
		// produces.
		return cursor.isNull(idx) ? null : new LocalDate(cursor.getLong(idx));
	}

	public static DateTime getDateTime(Cursor cursor, int idx) {
		return cursor.isNull(idx) ? null : new DateTime(cursor.getLong(idx));
	}

	// --------------------------------------------------------------------------------------------
	// Where queries
	// --------------------------------------------------------------------------------------------

	public static String conditionInVars(int varCount) {
		// For 3 this builds "(?,?,?)"; for 0 it gives "()".
		StringBuilder builder = new StringBuilder();
		builder.append('(');
		for (int i = 0; i < varCount; ++i) {
			builder.append('?');
			// The comma is left out after the last placeholder.
			if (i < varCount - 1) {
				builder.append(',');
			}
		}
		builder.append(')');
		return builder.toString();
	}

	public static String toLikeUpper(String string) {
		// "*" becomes "%" and "?" becomes "_", then the text is uppercased with the default
		// locale. For example, "ab*c" gives "AB%C%".
		String like = string.replace('*', '%').replace('?', '_').toUpperCase(Locale.getDefault());
		// A trailing % is added only when it is missing, so the pattern matches as a prefix; "ab*"
		// gives "AB%" and not "AB%%".
		if (!like.endsWith("%")) {
			like += "%";
		}
		return like;
	}

	public static String toLikeNormalized(String string) {
		// NFD splits accented letters into a base letter plus a combining mark, and every
		// non-ASCII character is then removed: "été" becomes "ete", then "ETE%".
		return toLikeUpper(Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", ""));
	}

	// --------------------------------------------------------------------------------------------
	// Meta
	// --------------------------------------------------------------------------------------------

	public static boolean hasColumn(SQLiteDatabase db, String tableName, String columnName) {
		// The table name is concatenated into the SQL, since identifiers cannot be bound as ?
		// parameters.
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
		try {
			while (cursor.moveToNext()) {
				// PRAGMA pour table_info donne en colonne 1 le nom du champ
				if (columnName.equals(cursor.getString(1))) {
					return true;
				}
			}
		} finally {
			// The finally block releases the cursor both on the early return and when the loop
			// ends.
			close(cursor);
		}
		return false;
	}
}
