/*
 * Keeps a SQLite file, simpleplus.db at version 1, holding services, rates and operators tables
 * filled from the sign-in reply, and a numbers table that is appended to and deleted from.
 * replaceData clears and refills the three reply tables in one transaction, each JSON object
 * giving one row by column name. The query methods return raw cursors that the caller reads and
 * must close.
 */
package plus.sbs.SimplePlus;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local tables: services, rates and operators come from the sign-in reply, which replaces
 * them; numbers holds the numbers that requests were sent to.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * These lists name both the table columns and the JSON keys read for them; only grp is read
     * from a different key, "group".
     */
    private static final String[] SERVICE_COLUMNS = {"id", "name", "code", "grp", "min", "max", "pin", "nid", "sender", "history", "sms", "enabled"};
    private static final String[] RATE_COLUMNS = {"service_id", "type", "operator", "product", "prefix", "rate", "commission", "charge", "flag"};
    private static final String[] OPERATOR_COLUMNS = {"service_id", "country_id", "country", "code", "name", "product"};

    public DatabaseHelper(Context context) {
        super(context, "simpleplus.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column is called grp because GROUP is an SQL keyword.
        db.execSQL("CREATE TABLE services (id INTEGER, name TEXT, code INTEGER, grp INTEGER, min INTEGER, max INTEGER,"
                + " pin INTEGER, nid INTEGER, sender INTEGER, history INTEGER, sms INTEGER, enabled INTEGER)");
        db.execSQL("CREATE TABLE rates (service_id INTEGER, type INTEGER, operator TEXT, product TEXT, prefix TEXT,"
                + " rate REAL, commission REAL, charge REAL, flag INTEGER)");
        db.execSQL("CREATE TABLE operators (service_id INTEGER, country_id TEXT, country TEXT, code TEXT, name TEXT, product TEXT)");
        db.execSQL("CREATE TABLE numbers (id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Replaces the services, rates and operators with the lists of a sign-in reply. */
    public void replaceData(JSONArray services, JSONArray rates, JSONArray operators) throws JSONException {
        SQLiteDatabase db = getWritableDatabase();
        // If any step for any of the three tables throws, endTransaction runs without
        // setTransactionSuccessful, so the deletes are rolled back too and all three tables keep
        // their old rows.
        db.beginTransaction();
        try {
            insertAll(db, "services", SERVICE_COLUMNS, services);
            insertAll(db, "rates", RATE_COLUMNS, rates);
            insertAll(db, "operators", OPERATOR_COLUMNS, operators);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void insertAll(SQLiteDatabase db, String table, String[] columns, JSONArray rows) throws JSONException {
        // Every row is deleted first, so the table holds exactly the reply's list; an empty array
        // leaves it empty.
        db.delete(table, null, null);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ContentValues values = new ContentValues();
            for (String column : columns) {
                // optString gives an empty string for a missing key and text for a number, so
                // every value is put as text; SQLite's column affinity then stores numeric text
                // such as "5" as an INTEGER or REAL value.
                values.put(column, row.optString(column.equals("grp") ? "group" : column));
            }
            db.insert(table, null, values);
        }
    }

    /**
     * Each call opens a new cursor; the arguments bind as strings, in the order of the question
     * marks.
     */
    private Cursor query(String sql, String... args) {
        return getReadableDatabase().rawQuery(sql, args);
    }

    public Cursor queryServiceName(String id) {
        return query("SELECT name FROM services WHERE id = ?", id);
    }

    public Cursor getServiceById(String id) {
        return query("SELECT history, sms, pin, nid, sender FROM services WHERE id = ?", id);
    }

    public Cursor getServiceLimits(String id) {
        return query("SELECT min, max, pin, nid, sender FROM services WHERE id = ?", id);
    }

    public Cursor getServiceFlags(String id) {
        return query("SELECT code, grp, pin, nid, sender FROM services WHERE id = ?", id);
    }

    public Cursor getServices() {
        return query("SELECT name, id, enabled FROM services ORDER BY id");
    }

    /** The home screen's list: id, name and group of every service the account may use. */
    public Cursor getHomeServices() {
        return query("SELECT id, name, grp FROM services WHERE enabled > 0 ORDER BY id");
    }

    public Cursor getOperators(String serviceId) {
        return query("SELECT country_id, country, code, name, product FROM operators WHERE service_id = ?", serviceId);
    }

    public Cursor getPrefixes(String serviceId, String type) {
        return query("SELECT prefix FROM rates WHERE service_id = ? AND type = ?", serviceId, type);
    }

    public Cursor getRates(String serviceId, String type, String prefix) {
        return query("SELECT rate, commission, charge, flag FROM rates WHERE service_id = ? AND type = ? AND prefix = ?",
                serviceId, type, String.valueOf(prefix));
    }

    public Cursor getOperatorRate(String serviceId, String type, String operator, String product) {
        return query("SELECT rate, commission, charge, flag FROM rates WHERE service_id = ? AND type = ? AND operator = ? AND product = ?",
                serviceId, type, String.valueOf(operator), String.valueOf(product));
    }

    public Cursor queryAllRates() {
        // Sorted by service, then type, then prefix, so the rows of one service and type come
        // together.
        return query("SELECT service_id, type, operator, rate, commission, charge, flag, prefix FROM rates ORDER BY service_id, type, prefix");
    }

    /** The saved numbers, oldest first. */
    public Cursor getNumbers() {
        return query("SELECT number FROM numbers ORDER BY id");
    }

    public void insertNumber(String number) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        // Each call adds a row, even for a number already saved, so duplicates are kept; the
        // autoincrement id gives the order getNumbers uses.
        getWritableDatabase().insert("numbers", null, values);
    }

    public void deleteNumber(String number) {
        // Removes every row holding this number, duplicates included.
        getWritableDatabase().delete("numbers", "number = ?", new String[]{number});
    }
}
