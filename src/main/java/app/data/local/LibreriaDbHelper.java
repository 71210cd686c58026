/*
 * Keeps the app's local data (purchases, shipping recipients, the logged-in user and a single
 * access token) in an encrypted SQLCipher database. Callers share one instance through
 * getInstance. The schema is created by the constructor the first time the database file is
 * missing, not by onCreate, and every method opens the database with the same passphrase constant.
 * Each delete, insert and save runs in a transaction whose errors are logged and swallowed. Reads
 * fall back to 0, an empty list, an empty Session or null when there are no rows or reading the
 * cursor fails.
 */
package app.data.local;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.network.model.Recipient;
import app.network.model.Session;
import app.network.model.User;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

@SuppressWarnings("TryFinallyCanBeTryWithResources")
public class LibreriaDbHelper extends SQLiteOpenHelper {

    /**
     * Starts with a slash so it can be appended directly to the directory path given to the
     * superclass; File(parent, child) resolves it under the same directory.
     */
    private static final String DATABASE_NAME = "/libreria.db";
    /**
     * Passphrase handed to SQLCipher on every open. Changing it makes existing database files
     * unreadable.
     */
    private static final String PASS = "DATABASE_PASSWORD";

    public File databaseFile;

    /**
     * Shared instance. getInstance is synchronized, so concurrent first calls create only one
     * helper.
     */
    public static LibreriaDbHelper instance;
    private static final int DATABASE_VERSION = 2;

    public static synchronized LibreriaDbHelper getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the helper does not hold on to the Activity that
            // first requested it.
            instance = new LibreriaDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    public LibreriaDbHelper(Context context) {
        // getDir with mode 0 (private) creates the app-private "Databases" directory if needed,
        // and the helper opens the file at that path.
        super(context, context.getDir("Databases", 0).getAbsolutePath() + DATABASE_NAME, null, DATABASE_VERSION);
        databaseFile = new File(context.getDir("Databases", 0), DATABASE_NAME);
        // Tables are created only here. An existing file is used as it is, since onCreate and
        // onUpgrade below are empty.
        if (!databaseFile.exists()) {
            // Make sure we have a path to the file
            databaseFile.getParentFile().mkdirs();

            // Create the encrypted database file and its tables
            try {
                databaseFile.createNewFile();
                // Opening the new empty file with the passphrase makes SQLCipher set it up as
                // encrypted. createTables then builds the schema and also closes this handle. Only
                // IOException is caught in this block.
                SQLiteDatabase sqLiteDatabase = SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(),
                        PASS, null, SQLiteDatabase.OPEN_READWRITE);
                createTables(sqLiteDatabase);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * COUNT(*) yields exactly one row, so the loop reads a single value. On a cursor error the
     * count stays 0.
     */
    public int countPurchases() {
        SQLiteDatabase db = this.getWritableDatabase(PASS);
        String query = "SELECT COUNT(*) FROM dat_compra";
        Cursor cursor = db.rawQuery(query, null);
        int result = 0;
        try {
            if (cursor.moveToFirst()) {
                do {
                    result = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    public void deletePurchase(int id) {
        SQLiteDatabase db = this.getWritableDatabase(PASS);
        // endTransaction commits only if setTransactionSuccessful was reached. If delete throws,
        // that call is skipped, the change is rolled back, and the error is only logged.
        db.beginTransaction();
        try {
            // Deletes by the local autoincrement id. An id with no matching row deletes nothing
            // and raises no error.
            db.delete("dat_compra", "id = ?", new String[]{Integer.toString(id)});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void insertDestination(Recipient dest) {
        SQLiteDatabase db = this.getWritableDatabase(PASS);
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("nombre", dest.getName());
            values.put("pais", dest.getCountry());
            values.put("region", dest.getRegion());
            values.put("estado", dest.getState());
            values.put("ciudad", dest.getCity());
            values.put("direccion", dest.getAddress());
            values.put("codigo", dest.getPostalCode());
            values.put("telefono", dest.getPhone());
            // No id is put, so AUTOINCREMENT assigns a fresh one and CONFLICT_REPLACE has no
            // unique column to collide on. Each call therefore adds a new row.
            values.put("user_id", dest.getUserId());

            db.insertWithOnConflict("dat_destinatarios", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void saveToken(Session session) {
        SQLiteDatabase db = this.getWritableDatabase(PASS);
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            // The fixed id 1 keeps dat_token at one row: CONFLICT_REPLACE overwrites the previous
            // token, and getToken reads that same id.
            values.put("id", 1);
            values.put("access_token", session.getAccessToken());
            values.put("token_type", session.getTokenType());
            // Stores whatever the Session carries; SearchFragment passes an absolute expiry in
            // epoch milliseconds. The column is declared text, and getToken reads it back with
            // getLong.
            values.put("expires_in", session.getExpiresIn());
            db.insertWithOnConflict("dat_token", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public void saveUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase(PASS);
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("id", user.getId());
            values.put("name", user.getName());
            values.put("email", user.getEmail());
            values.put("password", user.getPassword());
            // The login flag is stored as 1 or 0, and getLoggedUser finds rows by login = 1.
            values.put("login", user.isLoggedIn() ? 1 : 0);
            // Replaces on the user id, so saving the same user again updates that row instead of
            // adding another.
            db.insertWithOnConflict("dat_usuario", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public List<Recipient> getDestinations(Long userId) {
        SQLiteDatabase db = this.getWritableDatabase(PASS);
        List<Recipient> result = new LinkedList<>();
        String query = "SELECT * FROM dat_destinatarios WHERE user_id = ?";
        // user_id is a text column, so the id is bound as its decimal string. This matches the
        // long that insertDestination writes into that column, which is stored as text.
        Cursor cursor = db.rawQuery(query, new String[]{Long.toString(userId)});
        try {
            if (cursor.moveToFirst()) {
                int id, nombre, estado, pais, region, ciudad, direccion, codigo, telefono;
                // Column indexes are the same for every row, so they are looked up once before the
                // row loop.
                id = cursor.getColumnIndex("id");
                nombre = cursor.getColumnIndex("nombre");
                pais = cursor.getColumnIndex("pais");
                region = cursor.getColumnIndex("region");
                estado = cursor.getColumnIndex("estado");
                ciudad = cursor.getColumnIndex("ciudad");
                direccion = cursor.getColumnIndex("direccion");
                codigo = cursor.getColumnIndex("codigo");
                telefono = cursor.getColumnIndex("telefono");

                do {
                    Recipient dest = new Recipient();
                    dest.setId(cursor.getInt(id));
                    dest.setName(cursor.getString(nombre));
                    dest.setCountry(cursor.getString(pais));
                    dest.setRegion(cursor.getString(region));
                    dest.setState(cursor.getString(estado));
                    dest.setCity(cursor.getString(ciudad));
                    dest.setAddress(cursor.getString(direccion));
                    dest.setPostalCode(cursor.getString(codigo));
                    dest.setPhone(cursor.getString(telefono));
                    // userId comes from the argument, which equals the stored user_id for every
                    // row the WHERE clause returned.
                    dest.setUserId(userId);

                    result.add(dest);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    public int maxDestinationId() {
        SQLiteDatabase db = this.getWritableDatabase(PASS);
        // The aggregate yields a single row holding the largest recipient id.
        String query = "SELECT MAX(id) FROM dat_destinatarios";
        Cursor cursor = db.rawQuery(query, null);
        int result = 0;
        try {
            if (cursor.moveToFirst()) {
                do {
                    result = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return result;
    }

    public Session getToken() {
        SQLiteDatabase db = this.getWritableDatabase(PASS);
        // When no token row exists, a fresh Session is returned, so callers get an object rather
        // than null.
        Session session = new Session();
        String query = "SELECT * FROM dat_token WHERE id = 1";
        Cursor cursor = db.rawQuery(query, null);
        try {
            if (cursor.moveToFirst()) {
                int access_token, expires_in, token_type;
                access_token = cursor.getColumnIndex("access_token");
                token_type = cursor.getColumnIndex("token_type");
                expires_in = cursor.getColumnIndex("expires_in");

                session = new Session();
                session.setAccessToken(cursor.getString(access_token));
                session.setTokenType(cursor.getString(token_type));
                session.setExpiresIn(cursor.getLong(expires_in));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return session;
    }

    public User getLoggedUser() {
        SQLiteDatabase db = this.getWritableDatabase(PASS);
        // Stays null when no row has login = 1. If several rows are flagged, the first row the
        // query returns is used.
        User user = null;
        String query = "SELECT * FROM dat_usuario WHERE login = 1";
        Cursor cursor = db.rawQuery(query, null);
        int id, nombre, email, password;
        try {
            if (cursor.moveToFirst()) {
                id = cursor.getColumnIndex("id");
                nombre = cursor.getColumnIndex("name");
                email = cursor.getColumnIndex("email");
                password = cursor.getColumnIndex("password");

                user = new User();
                user.setId(cursor.getLong(id));
                user.setName(cursor.getString(nombre));
                user.setEmail(cursor.getString(email));
                user.setPassword(cursor.getString(password));
                // The login column is not read, because the query already selected only logged-in
                // rows.
                user.setLoggedIn(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        return user;
    }

    /**
     * Drops and re-creates all four tables, so running it on an existing database discards their
     * rows. It closes db at the end, so the caller must not use that handle afterwards.
     */
    public final void createTables(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("DROP TABLE IF EXISTS 'dat_compra';");
        db.execSQL(sql.toString());
        sql = new StringBuilder();
        sql.append("CREATE TABLE 'dat_compra' (");
        sql.append("  'id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
        sql.append("  'id_original' integer,");
        sql.append("  'id_producto' integer,");
        sql.append("  'id_typologia' text,");
        sql.append("  'nombre_prod' text,");
        sql.append("  'price_cup' text,");
        sql.append("  'price_usd' text,");
        sql.append("  'nombre_formato' text,");
        sql.append("  'formato' text,");
        sql.append("  'descargable' text,");
        sql.append("  'correo' text,");
        sql.append("  'cantidad' integer");
        sql.append(");");
        db.execSQL(sql.toString());

        sql = new StringBuilder();
        sql.append("DROP TABLE IF EXISTS 'dat_destinatarios';");
        db.execSQL(sql.toString());
        sql = new StringBuilder();
        sql.append("CREATE TABLE 'dat_destinatarios' (");
        sql.append("  'id' INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,");
        sql.append("  'nombre' text,");
        sql.append("  'pais' text,");
        sql.append("  'region' text,");
        sql.append("  'estado' text,");
        sql.append("  'ciudad' text,");
        sql.append("  'direccion' text,");
        sql.append("  'codigo' text,");
        sql.append("  'telefono' text,");
        sql.append("  'user_id' text");
        sql.append(");");
        db.execSQL(sql.toString());

        sql = new StringBuilder();
        sql.append("DROP TABLE IF EXISTS 'dat_usuario';");
        db.execSQL(sql.toString());
        sql = new StringBuilder();
        sql.append("CREATE TABLE 'dat_usuario' (");
        // User ids go into a TEXT primary key, while saveUser writes them and getLoggedUser reads
        // them as numbers.
        sql.append("  'id' TEXT PRIMARY KEY NOT NULL,");
        sql.append("  'name' text,");
        sql.append("  'email' text,");
        sql.append("  'password' text,");
        sql.append("  'login' integer");
        sql.append(");");
        db.execSQL(sql.toString());

        sql = new StringBuilder();
        sql.append("DROP TABLE IF EXISTS 'dat_token';");
        db.execSQL(sql.toString());
        sql = new StringBuilder();
        sql.append("CREATE TABLE 'dat_token' (");
        sql.append("  'id' INTEGER PRIMARY KEY NOT NULL,");
        sql.append("  'access_token' text,");
        sql.append("  'token_type' text,");
        sql.append("  'expires_in' text");
        sql.append(");");
        db.execSQL(sql.toString());

        db.close();
    }
}
