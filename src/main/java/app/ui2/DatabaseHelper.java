/*
 * Creates and upgrades the app's SQLite schema: shipping_address, favorites and favorite_contacts.
 * The database file is named after the package and is at version 4. onCreate builds the full
 * current schema for a new file, and onUpgrade adds what older files lack.
 */
package app.ui2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Raising the version number here is what makes SQLiteOpenHelper call onUpgrade on an
        // existing file.
        super(context, context.getPackageName(), null, 4);
    }

    /**
     * Runs only when the database file does not exist yet; each statement uses IF NOT EXISTS, so
     * an existing table is left as it is.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // shipping_address
        db.execSQL("CREATE TABLE IF NOT EXISTS \"shipping_address\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \"name\" TEXT NOT NULL, \"phone\" TEXT NOT NULL, \"province_id\" INTEGER NOT NULL, \"province\" TEXT NOT NULL, \"city_id\" INTEGER NOT NULL, \"city\" TEXT NOT NULL, \"postal_code\" INTEGER NOT NULL, \"address\" TEXT NOT NULL, \"latitude\" TEXT NOT NULL DEFAULT '', \"longitude\" TEXT NOT NULL DEFAULT '');");

        // favorites
        db.execSQL("CREATE TABLE IF NOT EXISTS \"favorites\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \"customer_id\" TEXT NOT NULL DEFAULT \"\", \"phone\" TEXT NOT NULL DEFAULT \"\", \"product_id\" TEXT NOT NULL, \"provider_id\" INTEGER NOT NULL, \"voucher_id\" INTEGER NOT NULL, \"last_order\" INTEGER NOT NULL DEFAULT 0);");

        // favorite contacts
        db.execSQL("CREATE TABLE IF NOT EXISTS \"favorite_contacts\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \"uid\" INTEGER NOT NULL DEFAULT 0, \"name\" TEXT NOT NULL DEFAULT \"\", \"number\" TEXT NOT NULL, \"photo_uri\" TEXT NOT NULL DEFAULT \"\", \"date_added\" INTEGER NOT NULL, \"backup\" INTEGER NOT NULL DEFAULT 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 3, only favorite_contacts is added. Any other old version gets the two
        // shipping_address columns and favorite_contacts.
        if (oldVersion == 3) {
            db.execSQL("CREATE TABLE IF NOT EXISTS \"favorite_contacts\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \"uid\" INTEGER NOT NULL DEFAULT 0, \"name\" TEXT NOT NULL DEFAULT \"\", \"number\" TEXT NOT NULL, \"photo_uri\" TEXT NOT NULL DEFAULT \"\", \"date_added\" INTEGER NOT NULL, \"backup\" INTEGER NOT NULL DEFAULT 0);");
        } else {
            // SQLite requires a non-null default when adding a NOT NULL column, so DEFAULT ''
            // gives existing rows empty coordinates.
            db.execSQL("ALTER TABLE \"shipping_address\" ADD COLUMN \"latitude\" TEXT NOT NULL DEFAULT '';");
            db.execSQL("ALTER TABLE \"shipping_address\" ADD COLUMN \"longitude\" TEXT NOT NULL DEFAULT '';");
            // Uses the same definition as onCreate, so upgraded and new files end with identical
            // favorite_contacts tables.
            db.execSQL("CREATE TABLE IF NOT EXISTS \"favorite_contacts\" (\"id\" INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, \"uid\" INTEGER NOT NULL DEFAULT 0, \"name\" TEXT NOT NULL DEFAULT \"\", \"number\" TEXT NOT NULL, \"photo_uri\" TEXT NOT NULL DEFAULT \"\", \"date_added\" INTEGER NOT NULL, \"backup\" INTEGER NOT NULL DEFAULT 0);");
        }
    }
}
