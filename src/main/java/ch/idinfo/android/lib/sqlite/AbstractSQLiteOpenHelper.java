package ch.idinfo.android.lib.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the modules' database helpers. The schemas declare FOREIGN KEY ... ON DELETE CASCADE
 * and SET NULL; SQLite applies them only when foreign key enforcement is on for the connection,
 * so every connection turns it on here.
 */
public abstract class AbstractSQLiteOpenHelper extends SQLiteOpenHelper {

	public AbstractSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		db.setForeignKeyConstraintsEnabled(true);
	}
}
