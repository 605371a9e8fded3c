/*
 * Keeps one SQLite database per company, named from the company code and holding either business
 * data or images, and wraps it in generic insert, update, delete and query helpers. Every helper
 * checks the shared TRAN field: while StartTransaction has set it, the helper works on that open
 * database and leaves it open; otherwise it opens a database from the helper and closes it before
 * returning. Most tables carry a SYNC integer whose codes come from Sync2Code and Code2Sync. Soft
 * Delete, Save with ForceSync and Get with Del read or write that flag to mark rows as new,
 * modified or deleted. The anonymous SQLiteOpenHelper builds the data or image schema on first
 * open and steps older data databases up through the numbered versions.
 */
package com.velravik.droidcatalog.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * An instance is bound to one company database and one kind, data or image, chosen in the
 * constructor. DB is set there, and TRAN is non-null only between a successful StartTransaction
 * and its EndTransaction.
 */
public class DBEmp {
    /**
     * Name of the sync flag column. Helpers that use it (DeleteAll by state, soft Delete, Save
     * with ForceSync, Get with Del) only work on tables that have it; the document and line tables
     * and the MD5 table built in onCreate do not.
     */
    public final static String      SYNC_FIELD = "SYNC";
    /**
     * Schema version handed to the helper. When a stored database has a lower version, onUpgrade
     * runs; raising this number needs a matching "oldVersion < N" block there and the same change
     * in onCreate.
     */
    int                             Version    = 7;
    /**
     * Set only by the two Save methods when an insert throws, and never cleared on success, so
     * after a successful Save it can still hold an earlier error.
     */
    public String                   LAST_ERROR = "";
    /**
     * Created in the constructor and used by every helper to obtain readable or writable
     * databases.
     */
    public SQLiteOpenHelper         DB         = null;
    /**
     * Picks the image schema when true and the data schema when false; onCreate and onUpgrade read
     * it because the anonymous helper sees this instance field.
     */
    boolean                         _is_img    = false;
    /**
     * The database held open for the running transaction, or null. Each helper uses it instead of
     * opening its own and, because it is not null, skips the close at its end.
     */
    SQLiteDatabase                  TRAN       = null;

    /**
     * Sync states stored in the SYNC column through Sync2Code.
     */
    public static enum ESync { NONE , NEW , MOD , DEL };

    /**
     * Stored codes are NONE 0, NEW 1, MOD 2, DEL 3; a null Value matches none of the tests and
     * also gives 0.
     */
    static public int Sync2Code(ESync Value) {
        if (Value == ESync.NEW) return(1);
        if (Value == ESync.MOD) return(2);
        if (Value == ESync.DEL) return(3);
        return(0);
    }

    /**
     * Reverse of Sync2Code. Any code other than 1, 2 or 3, including negatives or unknown values,
     * reads as NONE.
     */
    static public ESync Code2Sync(int Value) {
        if (Value == 1) return(ESync.NEW);
        if (Value == 2) return(ESync.MOD);
        if (Value == 3) return(ESync.DEL);
        return(ESync.NONE);
    }

    /**
     * Closes the helper itself; TRAN is neither ended nor cleared here.
     */
    public void Close() {
        DB.close();
    }

    /**
     * Transactions do not nest: when one is already open this returns false and starts nothing.
     * Because EndTransaction ends whatever TRAN holds, a caller that got false ending its own
     * block would end the outer transaction.
     */
    public boolean StartTransaction() {
        if (TRAN != null) return(false);
        // A writable database is needed so that the helpers run during the transaction can both
        // read and write through the same object.
        TRAN = DB.getWritableDatabase();
        TRAN.beginTransaction();
        return(true);
    }

    /**
     * Returns false when no transaction is open. With Ok true the work is committed; without
     * setTransactionSuccessful the endTransaction call rolls back every change made since
     * StartTransaction.
     */
    public boolean EndTransaction(boolean Ok) {
        if (TRAN==null) return(false);
        if (Ok) TRAN.setTransactionSuccessful();
        TRAN.endTransaction();
        TRAN.close();
        // Clearing TRAN puts every helper back into open-and-close mode for later calls.
        TRAN = null;
        return(true);
    }

    /**
     * Runs a statement that returns no rows. Unlike Save, it catches nothing, so SQLite errors
     * reach the caller.
     */
    public void execSQL(String sql) {
        // Same choice in every helper: reuse the transaction's database when one is open,
        // otherwise open a fresh one that this method closes itself.
        SQLiteDatabase database = (TRAN==null) ? DB.getWritableDatabase() : TRAN;
        database.execSQL(sql);
        if (TRAN==null) database.close();
    }

    public int DeleteAll(String table) {
        SQLiteDatabase database = (TRAN==null) ? DB.getWritableDatabase() : TRAN;
        // The empty where clause adds no WHERE condition, so every row of the table is removed.
        int Res = database.delete(table, "", new String[] { });
        if (TRAN==null) database.close();
        return(Res);
    }

    /**
     * Removes only rows in one sync state. For example, ESync.DEL builds "SYNC=?" with argument
     * "3" and drops the rows that soft Delete marked.
     */
    public int DeleteAll(String table,ESync Sync) {
        SQLiteDatabase database = (TRAN==null) ? DB.getWritableDatabase() : TRAN;
        int Res = database.delete(table, SYNC_FIELD+"=?", new String[]{String.valueOf(Sync2Code(Sync))});
        if (TRAN==null) database.close();
        return(Res);
    }

    /**
     * Hard delete with the caller's filter; returns true when at least one row was removed and
     * false when nothing matched.
     */
    public boolean Delete(String table, String whereClause, String[] whereArgs) {
        SQLiteDatabase database = (TRAN==null) ? DB.getWritableDatabase() : TRAN;
        int res = database.delete(table, whereClause, whereArgs);
        if (TRAN==null) database.close();
        return(res > 0);
    }

    /**
     * With hard_delete false the row stays and only its SYNC becomes 3, so Get with Del true hides
     * it and DeleteAll with DEL can purge it later. With true the rows are removed outright.
     * Either way the result is true when one or more rows were touched.
     */
    public boolean Delete(String table, String whereClause, String[] whereArgs,boolean hard_delete) {
        SQLiteDatabase database = (TRAN==null) ? DB.getWritableDatabase() : TRAN;
        int res = 0;
        if (!hard_delete) {
            ContentValues cv = new ContentValues();
            cv.put(DBEmp.SYNC_FIELD,Sync2Code(ESync.DEL));
            res = database.update(table,cv,whereClause, whereArgs);
        }
        else res = database.delete(table, whereClause, whereArgs);
        if (TRAN==null) database.close();
        return(res > 0);
    }

    /**
     * Upsert without sync handling. When a non-empty filter is given it tries an update first, and
     * it inserts when no filter was given or the update touched no row. An insert error is caught,
     * logged and stored in LAST_ERROR, and the method then returns false; update errors are not
     * caught.
     */
    public boolean Save(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int res = 0;
        // A null or zero-length filter skips the update, so for example Save(t, v, null, null)
        // always goes straight to insert.
        boolean test = ((whereClause == null) ? false : (whereClause.length() > 0));
        SQLiteDatabase database = (TRAN==null) ? DB.getWritableDatabase() : TRAN;
        if (test) res = database.update(table,values,whereClause,whereArgs);
        // Zero rows updated covers both "no filter" and "filter matched nothing", so both end in
        // an insert.
        if (res<=0) {
            try {
                database.insertOrThrow(table, null, values);
                res = 1;
            }
            catch (Exception e) {
                LAST_ERROR = e.toString();
                Log.e("MYSQL",e.toString());
            }
        }
        if (TRAN==null) database.close();
        return(res > 0);
    }

    /**
     * Upsert that also sets the sync flag in the caller's ContentValues, which keeps the SYNC
     * entry afterwards. With ForceSync false a matched update stores MOD (2), and a fresh insert
     * stores NEW (1). With ForceSync true both paths store NONE (0). Example: filter "COD=?" with
     * no match gives update count 0, SYNC becomes 1 and the row is inserted.
     */
    public boolean Save(String table, ContentValues values, String whereClause, String[] whereArgs,boolean ForceSync) {
        // Starting at -1 lets a missing filter fall straight into the insert branch below, the
        // same as an update that matched nothing.
        int res = -1;
        boolean test = ((whereClause == null) ? false : (whereClause.length() > 0));
        // Set before the update so a matched row gets MOD, or NONE when forced.
        values.put(SYNC_FIELD,Sync2Code(ForceSync ? ESync.NONE : ESync.MOD));
        SQLiteDatabase database = (TRAN==null) ? DB.getWritableDatabase() : TRAN;
        if (test) res = database.update(table,values,whereClause,whereArgs);
        if (res<=0) {
            try {
                // Only the insert path rewrites the flag, so a brand-new row is marked NEW rather
                // than MOD.
                if (!ForceSync) values.put(SYNC_FIELD, Sync2Code(ESync.NEW));
                database.insertOrThrow(table, null, values);
                res = 1;
            }
            catch (Exception e) {
                LAST_ERROR = e.toString();
                Log.e("ERROR",e.toString());
            }
        }
        if (TRAN==null) database.close();
        return(res > 0);
    }

    /**
     * Plain update with no insert fallback and no SYNC change; returns true when at least one row
     * matched.
     */
    public boolean Update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase database = (TRAN==null) ? DB.getWritableDatabase() : TRAN;
        int res = database.update(table,values,whereClause,whereArgs);
        if (TRAN==null) database.close();
        return(res > 0);
    }

    /**
     * Raw query returning column 0 of the first row, or 0 when there are no rows, so a stored 0
     * and "no row" cannot be told apart.
     */
    public int GetInt(String sql, String [] Args) {
        int Res = 0;
        SQLiteDatabase database = (TRAN==null) ? DB.getReadableDatabase() : TRAN;
        Cursor cursor = database.rawQuery(sql,Args);
        if (cursor.moveToFirst()) Res = cursor.getInt(0);
        cursor.close();
        if (TRAN==null) database.close();
        return(Res);
    }

    /**
     * Reads column 0 of the first matching row; returns null when no row matches. Only the first
     * name in RET is read.
     */
    public String GetString(String table, String [] RET, String where, String [] Args) {
        String Res = null;
        SQLiteDatabase database = (TRAN==null) ? DB.getReadableDatabase() : TRAN;
        Cursor cursor = database.query(table,RET,where,Args,null,null,null,null);
        if (cursor.moveToFirst()) Res = cursor.getString(0);
        cursor.close();
        if (TRAN==null) database.close();
        return(Res);
    }

    //Devuelve un blob
    public byte[] GetByteArr(String table, String ret, String where, String [] Args) {
        // Stays null when no row matches or when reading the blob throws; only the read is inside
        // the try, so errors from the query itself reach the caller.
        byte [] Res = null;
        SQLiteDatabase database = (TRAN==null) ? DB.getReadableDatabase() : TRAN;
        Cursor cursor = database.query(table,new String[] { ret },where,Args,null,null,null,null);
        try {
            if (cursor.moveToFirst()) Res = cursor.getBlob(0);
        }
        catch (Exception e) {
            Log.e("ERROR",e.toString());
        }
        cursor.close();
        if (TRAN==null) database.close();
        return(Res);
    }

    /**
     * Reads columns 0 and 1 of the first row, so RET must list at least two columns. When no row
     * matches the result is {0, 0}.
     */
    public double [] Get2Double(String table, String [] RET, String where, String [] Args) {
        double [] Res = {0,0};
        SQLiteDatabase database = (TRAN==null) ? DB.getReadableDatabase() : TRAN;
        Cursor cursor = database.query(table,RET,where,Args,null,null,null,null);
        if (cursor.moveToFirst()) {
            Res[0] = cursor.getDouble(0);
            Res[1] = cursor.getDouble(1);
        }
        cursor.close();
        if (TRAN==null) database.close();
        return(Res);
    }

    /**
     * Like the raw GetInt, but built from table, columns and filter, and the caller chooses the
     * value returned when no row matches.
     */
    public int GetInt(String table, String [] RET, String where, String [] Args,int DefVal) {
        int Res = DefVal;
        SQLiteDatabase database = (TRAN==null) ? DB.getReadableDatabase() : TRAN;
        Cursor cursor = database.query(table,RET,where,Args,null,null,null,null);
        if (cursor.moveToFirst()) Res = cursor.getInt(0);
        cursor.close();
        if (TRAN==null) database.close();
        return(Res);
    }

    /**
     * Long version of the lookup above, for values that do not fit in an int; DefVal is returned
     * when no row matches.
     */
    public long GetLong(String table, String [] RET, String where, String [] Args, long DefVal) {
        long Res = DefVal;
        SQLiteDatabase database = (TRAN==null) ? DB.getReadableDatabase() : TRAN;
        Cursor cursor = database.query(table,RET,where,Args,null,null,null,null);
        if (cursor.moveToFirst()) Res = cursor.getLong(0);
        cursor.close();
        if (TRAN==null) database.close();
        return(Res);
    }

    /**
     * Called once per row with the cursor positioned on that row. The cursor is closed after the
     * loop, so implementations must copy values out rather than keep it.
     */
    public static interface IOnCursor {
        public void onCursor(Cursor cursor);
    }

    /**
     * Row callback that returns a value; Get keeps only the value from the last row visited.
     */
    public static interface IOnRetCursor {
        public Object onCursor(Cursor cursor);
    }

    /**
     * Uses TRAN during a transaction and leaves it open. Exceptions, including those
     * thrown by the callback, are logged and not rethrown. Rows reached before the error stay
     * delivered.
     */
    public void RawQuery(String sql, String [] args,IOnCursor onCursor) {
        SQLiteDatabase database = (TRAN==null) ? DB.getReadableDatabase() : TRAN;
        Cursor cursor = null;
        try {
            // A new cursor sits before the first row, so the moveToNext loop visits each row from
            // the first, and an empty result never calls the callback.
            cursor = database.rawQuery(sql,args);
            while (cursor.moveToNext()) onCursor.onCursor(cursor);
        }
        catch (Exception e) {
            Log.e("ERROR",e.toString());
        }
        finally {
            if (cursor!=null) cursor.close();
        }
        if (TRAN==null) database.close();
    }

    /**
     * Query that hands each row to the callback. With Del true, soft-deleted rows are excluded.
     * Example: where "CTA=?" becomes "(CTA=?) AND SYNC<>3", and a blank where becomes just
     * "SYNC<>3". The parentheses keep an OR inside the caller's filter from bypassing the SYNC
     * test.
     */
    public void Get(String table, String [] RET, String where, String [] Args, String order, String limit, IOnCursor onCursor,boolean Del) {
        // A filter made only of spaces counts as empty, the same as null.
        boolean test = (((where!=null) && (where.trim().length()>0)));
        where = !Del ?  where : (test) ? "("+where+") AND "+SYNC_FIELD+"<>"+Sync2Code(ESync.DEL) : SYNC_FIELD+"<>"+Sync2Code(ESync.DEL);
        // Arguments are dropped whenever the filter is blank, with or without Del, since no
        // placeholders remain to bind them.
        Args = test ? Args : null;
        // Uses TRAN during a transaction and leaves it open; otherwise opens and closes its own.
        SQLiteDatabase database = (TRAN==null) ? DB.getReadableDatabase() : TRAN;
        Cursor cursor = null;
        try {
            // order and limit go straight to SQLite; null leaves rows unsorted and unlimited.
            cursor = database.query(table,RET,where,Args,null,null,order,limit);
            while (cursor.moveToNext()) onCursor.onCursor(cursor);
        }
        catch (Exception e) {
            Log.e("ERROR",e.toString());
        }
        finally {
            if (cursor!=null) cursor.close();
        }
        if (TRAN==null) database.close();
    }

    /**
     * Same filtering as the callback Get above, but returns the last value the callback produced.
     * Returns null when no row matched. If an exception stops the loop it is logged, and the value
     * from the last row before the error is returned.
     */
    public Object Get(String table, String [] RET, String where, String [] Args, String order, String limit, IOnRetCursor onCursor,boolean Del) {
        boolean test = (((where!=null) && (where.trim().length()>0)));
        where = !Del ?  where : (test) ? "("+where+") AND "+SYNC_FIELD+"<>"+Sync2Code(ESync.DEL) : SYNC_FIELD+"<>"+Sync2Code(ESync.DEL);
        Args = test ? Args : null;
        SQLiteDatabase database = (TRAN==null) ? DB.getReadableDatabase() : TRAN;
        Cursor cursor = null;
        Object res = null;
        try {
            cursor = database.query(table,RET,where,Args,null,null,order,limit);
            while (cursor.moveToNext()) res = onCursor.onCursor(cursor);
        }
        catch (Exception e) {
            Log.e("ERROR",e.toString());
        }
        finally {
            if (cursor!=null) cursor.close();
        }
        if (TRAN==null) database.close();
        return(res);
    }

    /**
     * Collects one column from every matching row, in cursor order, into a list; group is passed
     * as GROUP BY. Returns an empty list, not null, when nothing matches.
     */
    public List<String> GetList(String table, String retval, String where, String [] args, String group, String order, String limit) {
        List<String> res = new ArrayList<String>();
        SQLiteDatabase database = (TRAN==null) ? DB.getReadableDatabase() : TRAN;
        Cursor cursor = database.query(table,new String[] { retval },where,args,group,null,order,limit);
        // moveToFirst followed by do-while reads the first row before advancing, so no row is
        // skipped.
        if (cursor.moveToFirst()) {
            do {
               String val = cursor.getString(0);
               res.add(val);
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (TRAN==null) database.close();
        return(res);
    }

    /**
     * Returns the text stored by the last failed Save insert, or "" if none has failed on this
     * instance.
     */
    public String GetLastError() {
        return(LAST_ERROR);
    }

    /**
     * No database is opened here; SQLiteOpenHelper creates or upgrades the file on the first
     * getReadableDatabase or getWritableDatabase call a helper makes. The file name is the kind
     * prefix plus the company code, for example COD 5 gives "EMP5" for data and "IMG5" for images.
     */
    public DBEmp(Context Cnt,CEmpresas Empresa,boolean is_img) {
       _is_img = is_img;
       DB = new SQLiteOpenHelper(Cnt,(is_img ? "IMG" : "EMP")+String.valueOf(Empresa.COD),null,Version) {
          @Override
          public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
              // Image databases get no upgrade steps; their tables are only what onCreate builds.
              if (_is_img) return;
              // Steps run whenever the stored version is below their number, in order, so a
              // version-1 database runs all six and a version-4 one runs only 5, 6 and 7. The
              // helper runs this inside a transaction, so a failing statement rolls the whole
              // upgrade back and leaves the version unchanged.
              if (oldVersion < 2) {
                  String qry = "ALTER TABLE "+CDocs.TABLE_NAME+" ADD COLUMN DIR_ENV TEXT NOT NULL DEFAULT '';";
                  db.execSQL(qry);
              }
              // Existing line rows get CAMBIADO 0.
              if (oldVersion < 3) {
                  String qry = "ALTER TABLE "+CDocsLin.TABLE_NAME+" ADD COLUMN CAMBIADO INTEGER NOT NULL DEFAULT 0;";
                  db.execSQL(qry);
              }
              // Creates the indexes that onCreate also builds, under the same names.
              if (oldVersion < 4) {
                  String qry = "CREATE INDEX ix_art_pr ON "+CArticulos.TABLE_NAME+"(PRIORIDAD);";
                  db.execSQL(qry);
                  qry = "CREATE INDEX ix_dto_es_c ON "+CDtosEsp.TABLE_NAME+"(CLI_I,CLI_F);";
                  db.execSQL(qry);
                  qry = "CREATE INDEX ix_dto_es_f ON "+CDtosEsp.TABLE_NAME+"(DAT_I,DAT_I);";
                  db.execSQL(qry);
                  qry = "CREATE INDEX ix_dto_es_a ON "+CDtosEsp.TABLE_NAME+"(ART_I,ART_I);";
                  db.execSQL(qry);
              }
              if (oldVersion < 5) {
                  String qry = "ALTER TABLE "+CDocsLin.TABLE_NAME+" ADD COLUMN INFO TEXT NOT NULL DEFAULT '';";
                  db.execSQL(qry);
                  // The table is dropped and recreated, so its existing rows are lost; the new
                  // layout matches the one in onCreate.
                  qry = "DROP TABLE "+CArtMod.TABLE_NAME;
                  db.execSQL(qry);
                  qry = "CREATE TABLE "+CArtMod.TABLE_NAME+"("
                                       +"ART TEXT NOT NULL,"
                                       +"ADDART TEXT NOT NULL,"
                                       +"NAME TEXT NOT NULL,"
                                       +"TIVA TEXT NOT NULL,"
                                       +"CANT REAL NOT NULL,"
                                       +"PRECIO REAL NOT NULL,"
                                       +"TIPO INTEGER NOT NULL,"
                                       +"SYNC INTEGER NOT NULL,"
                                       +"PRIMARY KEY(ART,ADDART))";
                  db.execSQL(qry);
                  // Creates this table for databases that predate it; new databases get the same
                  // layout from onCreate.
                  qry = "CREATE TABLE "+CObsLin.TABLE_NAME+"("
                          +"COD INTEGER NOT NULL,"
                          +"ART TEXT NOT NULL,"
                          +"INFO TEXT NOT NULL,"
                          +"SYNC INTEGER NOT NULL,"
                          +"PRIMARY KEY(COD))";
                  db.execSQL(qry);
              }
              // Adds three extra discount percentages to both special discounts and document
              // lines; existing rows get 0.
              if (oldVersion < 6) {
                  String qry = "ALTER TABLE "+CDtosEsp.TABLE_NAME+" ADD COLUMN POR_DTO2 REAL NOT NULL DEFAULT 0;";
                  db.execSQL(qry);
                  qry = "ALTER TABLE "+CDtosEsp.TABLE_NAME+" ADD COLUMN POR_DTO3 REAL NOT NULL DEFAULT 0;";
                  db.execSQL(qry);
                  qry = "ALTER TABLE "+CDtosEsp.TABLE_NAME+" ADD COLUMN POR_DTO4 REAL NOT NULL DEFAULT 0;";
                  db.execSQL(qry);
                  qry = "ALTER TABLE "+CDocsLin.TABLE_NAME+" ADD COLUMN POR_DTO2 REAL NOT NULL DEFAULT 0;";
                  db.execSQL(qry);
                  qry = "ALTER TABLE "+CDocsLin.TABLE_NAME+" ADD COLUMN POR_DTO3 REAL NOT NULL DEFAULT 0;";
                  db.execSQL(qry);
                  qry = "ALTER TABLE "+CDocsLin.TABLE_NAME+" ADD COLUMN POR_DTO4 REAL NOT NULL DEFAULT 0;";
                  db.execSQL(qry);
              }
              // Existing special discounts get an empty CGP1_I and 'ZZZZZ' as CGP1_F, and existing
              // customers get an empty GP1.
              if (oldVersion < 7) {
                  String qry = "ALTER TABLE "+CDtosEsp.TABLE_NAME+" ADD COLUMN CGP1_I TEXT NOT NULL DEFAULT '';";
                  db.execSQL(qry);
                  qry = "ALTER TABLE "+CDtosEsp.TABLE_NAME+" ADD COLUMN CGP1_F TEXT NOT NULL DEFAULT 'ZZZZZ';";
                  db.execSQL(qry);
                  qry = "ALTER TABLE "+CClientes.TABLE_NAME+" ADD COLUMN GP1 TEXT NOT NULL DEFAULT '';";
                  db.execSQL(qry);
                  // Creates the CGP1 group table, which onCreate also builds with the same
                  // columns.
                  qry = "CREATE TABLE "+CGrupos.TABLE_NAME(CGrupos.EType.CGP1) + "("
                          +"COD TEXT PRIMARY KEY NOT NULL,"
                          +"NOMBRE TEXT NOT NULL,"
                          +"SYNC INTEGER NOT NULL)";
                  db.execSQL(qry);
              }
          }
          @Override
          public void onCreate(SQLiteDatabase db) {
              // Runs only when the database file does not exist yet, and builds the current schema
              // directly, so no upgrade step runs for a new database. Every column or table added
              // in onUpgrade must also appear here, or new and upgraded databases will differ.
              if (!_is_img) {
                  // Two text columns keyed by table name, with no SYNC column, so the sync-aware
                  // helpers do not apply to it.
                  String sql = "CREATE TABLE " + MD5Table.TABLE_NAME + "(" +
                               "TABLA TEXT RIMARY KEY NOT NULL," +
                               "MD5 TEXT NOT NULL)";
                  db.execSQL(sql);
                  sql = "CREATE TABLE " + CZonas.TABLE_NAME + "(" +
                               "COD TEXT PRIMARY KEY NOT NULL," +
                               "NOMBRE TEXT NOT NULL," +
                               "SYNC INTEGER NOT NULL)";
                  db.execSQL(sql);
                  sql = "CREATE TABLE " + CSerie.TABLE_NAME + "(" +
                          "COD INTEGER PRIMARY KEY NOT NULL," +
                          "NAME TEXT NOT NULL," +
                          "URL TEXT NOT NULL," +
                          "REQ_OBS INTEGER NOT NULL," +
                          "XMLADD TEXT NOT NULL," +
                          "SYNC INTEGER NOT NULL)";
                  db.execSQL(sql);
                  // The payment-terms table stores counts and day spans as integers next to its
                  // text code.
                  sql = "CREATE TABLE " + CFpago.TABLE_NAME + "(" +
                          "COD TEXT PRIMARY KEY NOT NULL," +
                          "NOMBRE TEXT NOT NULL," +
                          "NUM_REC INTEGER NOT NULL," +
                          "DIAS_VISTA INTEGER NOT NULL," +
                          "DIAS_ENTRE INTEGER NOT NULL," +
                          "SYNC INTEGER NOT NULL)";
                  db.execSQL(sql);
                  // Group tables GP1, GP2, GP3 and CGP1 share one layout: text code, name and
                  // SYNC.
                  sql = "CREATE TABLE " + CGrupos.TABLE_NAME(CGrupos.EType.GP1) + "("
                      + "COD TEXT PRIMARY KEY NOT NULL,"
                      + "NOMBRE TEXT NOT NULL,"
                      + "SYNC INTEGER NOT NULL)";
                  db.execSQL(sql);
                  sql = "CREATE TABLE " + CGrupos.TABLE_NAME(CGrupos.EType.GP2) + "("
                          + "COD TEXT PRIMARY KEY NOT NULL,"
                          + "NOMBRE TEXT NOT NULL,"
                          + "SYNC INTEGER NOT NULL)";
                  db.execSQL(sql);
                  sql = "CREATE TABLE " + CGrupos.TABLE_NAME(CGrupos.EType.GP3) + "("
                          + "COD TEXT PRIMARY KEY NOT NULL,"
                          + "NOMBRE TEXT NOT NULL,"
                          + "SYNC INTEGER NOT NULL)";
                  db.execSQL(sql);
                  sql = "CREATE TABLE " + CGrupos.TABLE_NAME(CGrupos.EType.CGP1) + "("
                          + "COD TEXT PRIMARY KEY NOT NULL,"
                          + "NOMBRE TEXT NOT NULL,"
                          + "SYNC INTEGER NOT NULL)";
                  db.execSQL(sql);
                  // A barcode row is identified by article and code together, so one article can
                  // hold several barcodes.
                  sql = "CREATE TABLE " + CCodBarras.TABLE_NAME + "(" +
                          "ART TEXT NOT NULL," +
                          "EAN TEXT NOT NULL," +
                          "TIPO INTEGER NOT NULL," +
                          "CANT REAL NOT NULL," +
                          "SYNC INTEGER NOT NULL," +
                          "PRIMARY KEY(ART,EAN))";
                  db.execSQL(sql);
                  sql = "CREATE TABLE " + CIVA.TABLE_NAME + "(" +
                          "COD TEXT PRIMARY KEY NOT NULL," +
                          "NAME TEXT NOT NULL," +
                          "IVA REAL NOT NULL," +
                          "REC REAL NOT NULL," +
                          "IVAINC_1 INTEGER NOT NULL," +
                          "IVAINC_2 INTEGER NOT NULL," +
                          "IVAINC_3 INTEGER NOT NULL," +
                          "IVAINC_C INTEGER NOT NULL," +
                          "SYNC INTEGER NOT NULL)";
                  db.execSQL(sql);
                  // Article table; PRIORIDAD gets an index right after, under the same name that
                  // upgrade step 4 uses.
                  sql = "CREATE TABLE " + CArticulos.TABLE_NAME + "(" +
                          "COD TEXT PRIMARY KEY NOT NULL," +
                          "NOMBRE TEXT NOT NULL," +
                          "REFPRV TEXT NOT NULL," +
                          "TIPO INTEGER NOT NULL," +
                          "TIVA TEXT NOT NULL," +
                          "GP1 TEXT NOT NULL," +
                          "GP2 TEXT NOT NULL," +
                          "GP3 TEXT NOT NULL," +
                          "PR1 REAL NOT NULL," +
                          "PR2 REAL NOT NULL," +
                          "PR3 REAL NOT NULL," +
                          "PRC REAL NOT NULL," +
                          "NOVEDAD_F TEXT NOT NULL," +
                          "UCAJA REAL NOT NULL," +
                          "URET REAL NOT NULL," +
                          "CODBAR TEXT NOT NULL," +
                          "INFO TEXT NOT NULL," +
                          "INFO2 TEXT NOT NULL," +
                          "STOCK1 REAL NOT NULL," +
                          "STOCK2 REAL NOT NULL," +
                          "UPESO REAL NOT NULL," +
                          "CPESO REAL NOT NULL," +
                          "PRIORIDAD INTEGER NOT NULL," +
                          "SECTOR INTEGER NOT NULL," +
                          "SYNC INTEGER NOT NULL)";
                  db.execSQL(sql);
                  sql = "CREATE INDEX ix_art_pr ON "+CArticulos.TABLE_NAME+"(PRIORIDAD);";
                  db.execSQL(sql);
                  // Delivery addresses are keyed by account plus a numeric code, allowing several
                  // per account.
                  sql = "CREATE TABLE " + CDirEnvio.TABLE_NAME + "(" +
                          "CTA TEXT NOT NULL,"+
                          "COD INTEGER NOT NULL,"+
                          "NAME TEXT NOT NULL,"+
                          "CONTACTO TEXT NOT NULL,"+
                          "POLIG_IND TEXT NOT NULL,"+
                          "EMAIL TEXT NOT NULL,"+
                          "PAIS TEXT NOT NULL,"+
                          "COD_POSTAL TEXT NOT NULL,"+
                          "PROVINCIA TEXT NOT NULL,"+
                          "POBLACION TEXT NOT NULL,"+
                          "DIR TEXT NOT NULL,"+
                          "TLF_1 TEXT NOT NULL,"+
                          "TLF_2 TEXT NOT NULL,"+
                          "TLF_M TEXT NOT NULL,"+
                          "TLF_F TEXT NOT NULL,"+
                          "FPAGO TEXT NOT NULL,"+
                          "ZONA TEXT NOT NULL,"+
                          "INFO TEXT NOT NULL,"+
                          "BNAME TEXT NOT NULL,"+
                          "BCTA TEXT NOT NULL,"+
                          "SYNC INTEGER NOT NULL,"+
                          "PRIMARY KEY(CTA,COD))";
                  db.execSQL(sql);
                  // Already includes the columns that upgrade steps 6 and 7 add, so fresh and
                  // upgraded databases match.
                  sql = "CREATE TABLE " + CDtosEsp.TABLE_NAME + "(" +
                          "COD INTEGER PRIMARY KEY NOT NULL,"+
                          "NAME TEXT NOT NULL,"+
                          "ART_I TEXT NOT NULL,"+
                          "ART_F TEXT NOT NULL,"+
                          "CLI_I TEXT NOT NULL,"+
                          "CLI_F TEXT NOT NULL,"+
                          "DAT_I TEXT NOT NULL,"+
                          "DAT_F TEXT NOT NULL,"+
                          "GP1_I TEXT NOT NULL,"+
                          "GP1_F TEXT NOT NULL,"+
                          "CGP1_I TEXT NOT NULL,"+
                          "CGP1_F TEXT NOT NULL,"+
                          "CANT_I REAL NOT NULL,"+
                          "CANT_F REAL NOT NULL,"+
                          "POR_DTO REAL NOT NULL,"+
                          "POR_DTO2 REAL NOT NULL,"+
                          "POR_DTO3 REAL NOT NULL,"+
                          "POR_DTO4 REAL NOT NULL,"+
                          "IMP_ESP REAL NOT NULL,"+
                          "OFERTA INTEGER NOT NULL,"+
                          "SYNC INTEGER NOT NULL)";

                  db.execSQL(sql);
                  // Same three indexes as upgrade step 4.
                  sql = "CREATE INDEX ix_dto_es_c ON "+CDtosEsp.TABLE_NAME+"(CLI_I,CLI_F);";
                  db.execSQL(sql);
                  sql = "CREATE INDEX ix_dto_es_f ON "+CDtosEsp.TABLE_NAME+"(DAT_I,DAT_I);";
                  db.execSQL(sql);
                  sql = "CREATE INDEX ix_dto_es_a ON "+CDtosEsp.TABLE_NAME+"(ART_I,ART_I);";
                  db.execSQL(sql);
                  // An expense is identified by its type, date and number together.
                  sql = "CREATE TABLE " + CGastos.TABLE_NAME + "(" +
                          "TIPO INTEGER NOT NULL," +
                          "FECHA TEXT NOT NULL," +
                          "NUMERO INTEGER NOT NULL," +
                          "CONCEPTO TEXT NOT NULL," +
                          "IMPORTE REAL NOT NULL," +
                          "PAGO INTEGER NOT NULL," +
                          "CTA TEXT NOT NULL," +
                          "REFERENCIA TEXT NOT NULL," +
                          "SYNC INTEGER NOT NULL," +
                          "PRIMARY KEY(TIPO,FECHA,NUMERO))";
                  db.execSQL(sql);
                  // Notes are keyed by origin plus number.
                  sql = "CREATE TABLE "+CNotas.TABLE_NAME+"("+
                                         "ORIGEN INTEGER NOT NULL,"+
                                         "NUM INTEGER NOT NULL,"+
                                         "CTA TEXT NOT NULL,"+
                                         "ART TEXT NOT NULL,"+
                                         "FECHAI TEXT NOT NULL,"+
                                         "FECHAF TEXT NOT NULL,"+
                                         "NOTAS TEXT NOT NULL,"+
                                         "SYNC INTEGER NOT NULL,"+
                                         "PRIMARY KEY(ORIGEN,NUM))";
                  db.execSQL(sql);
                  sql = "CREATE TABLE "+CLiq.TABLE_NAME+"("+
                                         "NUM INTEGER PRIMARY KEY NOT NULL,"+
                                         "FECHA TEXT NOT NULL,"+
                                         "FPAGO TEXT NOT NULL,"+
                                         "INFO TEXT NOT NULL,"+
                                         "DATA TEXT NOT NULL,"+
                                         "OBSERV TEXT NOT NULL,"+
                                         "IMPORTE REAL NOT NULL,"+
                                         "DATANUM INTEGER NOT NULL,"+
                                         "SYNC INTEGER NOT NULL"+
                                         ")";
                  db.execSQL(sql);
                  // Already includes the GP1 column that upgrade step 7 adds to older databases.
                  sql = "CREATE TABLE "+CClientes.TABLE_NAME+"("+
                                         "COD TEXT PRIMARY KEY NOT NULL,"+
                                         "NOM_FIS TEXT NOT NULL,"+
                                         "NOM_COM TEXT NOT NULL,"+
                                         "NIF_CLI TEXT NOT NULL,"+
                                         "CONTACTO TEXT NOT NULL,"+
                                         "POLIG_IND TEXT NOT NULL,"+
                                         "OBSERV TEXT NOT NULL,"+
                                         "TIVA TEXT NOT NULL,"+
                                         "ZONA TEXT NOT NULL,"+
                                         "FPAGO TEXT NOT NULL,"+
                                         "PAIS TEXT NOT NULL,"+
                                         "COD_POSTAL TEXT NOT NULL,"+
                                         "PROVINCIA TEXT NOT NULL,"+
                                         "POBLACION TEXT NOT NULL,"+
                                         "DIR TEXT NOT NULL,"+
                                         "EMAIL TEXT NOT NULL,"+
                                         "TLF_1 TEXT NOT NULL,"+
                                         "TLF_2 TEXT NOT NULL,"+
                                         "TLF_M TEXT NOT NULL,"+
                                         "TLF_F TEXT NOT NULL,"+
                                         "BNAME TEXT NOT NULL,"+
                                         "BCTA TEXT NOT NULL,"+
                                         "INFO TEXT NOT NULL,"+
                                         "GP1 TEXT NOT NULL,"+
                                         "REGIMEN INTEGER NOT NULL,"+
                                         "TARIFA INTEGER NOT NULL,"+
                                         "ORD_RUTA INTEGER NOT NULL,"+
                                         "TIPO INTEGER NOT NULL,"+
                                         "SYNC INTEGER NOT NULL"+
                                         ")";
                  db.execSQL(sql);
                  // Panel items are keyed by panel code and item number; the index right after
                  // covers lookups by panel in ORDEN sequence.
                  sql = "CREATE TABLE "+CPanItem.TABLE_NAME+"("+
                                          "COD TEXT NOT NULL,"+
                                          "NUM INTEGER NOT NULL,"+
                                          "TIPO INTEGER NOT NULL,"+
                                          "ID TEXT NOT NULL,"+
                                          "NAME TEXT NOT NULL,"+
                                          "CANT REAL NOT NULL,"+
                                          "ORDEN INTEGER NOT NULL,"+
                                          "SYNC INTEGER NOT NULL,"+
                                          "PRIMARY KEY(COD,NUM)"+
                                          ")";
                  db.execSQL(sql);
                  // The index name is built from the table name, so renaming the table also
                  // renames the index.
                  sql = "CREATE INDEX IX_"+CPanItem.TABLE_NAME+" ON "+CPanItem.TABLE_NAME+"(COD,ORDEN);";
                  db.execSQL(sql);
                  sql = "CREATE TABLE "+CPanel.TABLE_NAME+"("+
                                          "COD TEXT PRIMARY KEY NOT NULL,"+
                                          "NAME TEXT NOT NULL,"+
                                          "TIPO INTEGER NOT NULL,"+
                                          "GP1 TEXT NOT NULL,"+
                                          "GP2 TEXT NOT NULL,"+
                                          "GP3 TEXT NOT NULL,"+
                                          "SYNC INTEGER NOT NULL"+
                                          ")";
                  db.execSQL(sql);
                  sql = "CREATE TABLE " + CDocAcc.TABLE_NAME + "(" +
                          "COD INTEGER PRIMARY KEY NOT NULL,"+
                          "NAME TEXT NOT NULL,"+
                          "TIPO INTEGER NOT NULL,"+
                          "PAR1 TEXT NOT NULL,"+
                          "PAR2 TEXT NOT NULL,"+
                          "PAR3 TEXT NOT NULL,"+
                          "PAR4 TEXT NOT NULL,"+
                          "PAR5 TEXT NOT NULL,"+
                          "CAN_NEW INTEGER NOT NULL,"+
                          "ACTIVA INTEGER NOT NULL,"+
                          "SYNC INTEGER NOT NULL)";

                  db.execSQL(sql);
                  sql = "CREATE TABLE " + CCtaDat.TABLE_NAME + "(" +
                                         "COD TEXT PRIMARY KEY NOT NULL,"+
                                         "NAME TEXT NOT NULL,"+
                                         "SYNC INTEGER NOT NULL)";
                  db.execSQL(sql);
                  // Items are keyed by account, type and code together.
                  sql = "CREATE TABLE "+CCtaDatItm.TABLE_NAME+"("+
                                        "CTA TEXT NOT NULL,"+
                                        "TIPO TEXT NOT NULL,"+
                                        "COD INTEGER NOT NULL,"+
                                        "DESC_1 TEXT NOT NULL,"+
                                        "DESC_2 TEXT NOT NULL,"+
                                        "DESC_3 TEXT NOT NULL,"+
                                        "DESC_4 TEXT NOT NULL,"+
                                        "SYNC INTEGER NOT NULL,"+
                                        "PRIMARY KEY(CTA,TIPO,COD)"+
                                        ")";
                  db.execSQL(sql);
                  // Same layout that upgrade step 5 recreates.
                  sql = "CREATE TABLE "+CArtMod.TABLE_NAME+"("+
                                         "ART TEXT NOT NULL,"+
                                         "ADDART TEXT NOT NULL,"+
                                         "NAME TEXT NOT NULL,"+
                                         "TIVA TEXT NOT NULL,"+
                                         "CANT REAL NOT NULL,"+
                                         "PRECIO REAL NOT NULL,"+
                                         "TIPO INTEGER NOT NULL,"+
                                         "SYNC INTEGER NOT NULL,"+
                                         "PRIMARY KEY(ART,ADDART))";
                  db.execSQL(sql);
                  sql = "CREATE TABLE "+CPrePed.TABLE_NAME+"("+
                                           "CTA TEXT NOT NULL,"+
                                           "ART TEXT NOT NULL,"+
                                           "INFO TEXT NOT NULL,"+
                                           "TIPO INTEGER NOT NULL,"+
                                           "SYNC INTEGER NOT NULL,"+
                                         "PRIMARY KEY(CTA,ART))";
                  db.execSQL(sql);
                  // Document headers have no SYNC column, so the sync-aware helpers must not be
                  // used on this table.
                  sql = "CREATE TABLE "+CDocs.TABLE_NAME+"("+
                          "SERIE INTEGER NOT NULL,"+
                          "NDOC INTEGER NOT NULL,"+
                          "DIR_ENV TEXT NOT NULL,"+
                          "OBSERV TEXT NOT NULL,"+
                          "FECHA TEXT NOT NULL,"+
                          "FECHA_MAKE TEXT NOT NULL,"+
                          "CTA TEXT NOT NULL,"+
                          "CTA_FIS TEXT NOT NULL,"+
                          "CTA_COM TEXT NOT NULL,"+
                          "FPAGO TEXT NOT NULL,"+
                          "APARCADO INTEGER NOT NULL,"+
                          "ENVIADO INTEGER NOT NULL,"+
                          "IMP_BASE REAL NOT NULL,"+
                          "IMP_IVA REAL NOT NULL,"+
                          "IMP_REC REAL NOT NULL,"+
                          "POR_DTO REAL NOT NULL,"+
                          "ENTR_EFE REAL NOT NULL,"+
                          "ENTR_TAR REAL NOT NULL,"+
                          "ENTR_CRE REAL NOT NULL,"+
                          "COMENSALES REAL NOT NULL,"+
                          "PRIMARY KEY(SERIE,NDOC))";
                 db.execSQL(sql);
                 // Document lines likewise have no SYNC column; a line is identified by series,
                 // document number and line number.
                 sql = "CREATE TABLE "+CDocsLin.TABLE_NAME+"("+
                         "SERIE INTEGER NOT NULL,"+
                         "NDOC INTEGER NOT NULL,"+
                         "NLIN INTEGER NOT NULL,"+
                         "ART TEXT NOT NULL,"+
                         "NAME TEXT NOT NULL,"+
                         "CANT_U REAL NOT NULL,"+
                         "CANT_C REAL NOT NULL,"+
                         "CANT_R REAL NOT NULL,"+
                         "UD_CAJA REAL NOT NULL,"+
                         "UD_RET REAL NOT NULL,"+
                         "PRECIO REAL NOT NULL,"+
                         "POR_DTO REAL NOT NULL,"+
                         "POR_DTO2 REAL NOT NULL,"+
                         "POR_DTO3 REAL NOT NULL,"+
                         "POR_DTO4 REAL NOT NULL,"+
                         "CAMBIADO INTEGER NOT NULL,"+
                         "TPRECIO INTEGER NOT NULL,"+
                         "MAT_PRIMA TEXT NOT NULL,"+
                         "INFO TEXT NOT NULL,"+
                         "SECTOR INTEGER NOT NULL,"+
                         "TARIFA INTEGER NOT NULL,"+
                         "POR_IVA REAL NOT NULL,"+
                         "POR_REC REAL NOT NULL,"+
                         "IVA_INC INTEGER NOT NULL,"+
                         "ESTADO INTEGER NOT NULL,"+
                         "PRIMARY KEY(SERIE,NDOC,NLIN))";
                 db.execSQL(sql);
                 sql = "CREATE TABLE "+CSectores.TABLE_NAME+"("+
                                         "COD INTEGER NOT NULL,"+
                                         "URL TEXT NOT NULL,"+
                                         "HEAD TEXT NOT NULL,"+
                                         "LINE TEXT NOT NULL,"+
                                         "MLINE TEXT NOT NULL,"+
                                         "FOOT TEXT NOT NULL,"+
                                         "ONLY_SEC INTEGER NOT NULL,"+
                                         "SYNC INTEGER NOT NULL,"+
                                         "PRIMARY KEY(COD)"+
                                         ")";
                 db.execSQL(sql);
                 // History filter entries are keyed by type plus code.
                 sql = "CREATE TABLE "+CHistoricoFil.TABLE_NAME+"("+
                                              "TIPO INTEGER NOT NULL,"+
                                              "COD TEXT NOT NULL,"+
                                              "NAME TEXT NOT NULL,"+
                                              "SYNC INTEGER NOT NULL,"+
                                              "PRIMARY KEY(TIPO,COD)"+
                                              ")";
                 db.execSQL(sql);
                 // The four history tables share COD, FECHA, CTA, INFO1, INFO2, TOT1, FILTRO and
                 // SYNC. This one adds FAC, DOC and ART.
                 sql = "CREATE TABLE "+CHistorico.TABLE_NAME(CHistorico.EType.LINEAS)+"("+
                                              "COD TEXT NOT NULL,"+
                                              "FECHA TEXT NOT NULL,"+
                                              "CTA TEXT NOT NULL,"+
                                              "INFO1 TEXT NOT NULL,"+
                                              "INFO2 TEXT NOT NULL,"+
                                              "TOT1 REAL NOT NULL,"+
                                              "FILTRO TEXT NOT NULL,"+
                                              "SYNC INTEGER NOT NULL,"+
                                              "FAC TEXT NOT NULL,"+
                                              "DOC TEXT NOT NULL,"+
                                              "ART TEXT NOT NULL,"+
                                              "PRIMARY KEY(COD)"+
                                              ")";
                 db.execSQL(sql);
                 // The document history adds only FAC to the shared columns.
                 sql = "CREATE TABLE "+CHistorico.TABLE_NAME(CHistorico.EType.DOCUMENTOS)+"("+
                                              "COD TEXT NOT NULL,"+
                                              "FECHA TEXT NOT NULL,"+
                                              "CTA TEXT NOT NULL,"+
                                              "INFO1 TEXT NOT NULL,"+
                                              "INFO2 TEXT NOT NULL,"+
                                              "TOT1 REAL NOT NULL,"+
                                              "FILTRO TEXT NOT NULL,"+
                                              "SYNC INTEGER NOT NULL,"+
                                              "FAC TEXT NOT NULL,"+
                                              "PRIMARY KEY(COD)"+
                                              ")";
                 db.execSQL(sql);
                 // The invoice history has just the shared columns.
                 sql = "CREATE TABLE "+CHistorico.TABLE_NAME(CHistorico.EType.FACTURAS)+"("+
                                              "COD TEXT NOT NULL,"+
                                              "FECHA TEXT NOT NULL,"+
                                              "CTA TEXT NOT NULL,"+
                                              "INFO1 TEXT NOT NULL,"+
                                              "INFO2 TEXT NOT NULL,"+
                                              "TOT1 REAL NOT NULL,"+
                                              "FILTRO TEXT NOT NULL,"+
                                              "SYNC INTEGER NOT NULL,"+
                                              "PRIMARY KEY(COD)"+
                                              ")";
                 db.execSQL(sql);
                 // The receipt history adds NUM_LIQ, TOT_LIQ, FAC and TOT2 to the shared columns.
                 sql = "CREATE TABLE "+CHistorico.TABLE_NAME(CHistorico.EType.RECIBOS)+"("+
                                              "COD TEXT NOT NULL,"+
                                              "FECHA TEXT NOT NULL,"+
                                              "CTA TEXT NOT NULL,"+
                                              "INFO1 TEXT NOT NULL,"+
                                              "INFO2 TEXT NOT NULL,"+
                                              "TOT1 REAL NOT NULL,"+
                                              "FILTRO TEXT NOT NULL,"+
                                              "NUM_LIQ INTEGER NOT NULL,"+
                                              "TOT_LIQ REAL NOT NULL,"+
                                              "SYNC INTEGER NOT NULL,"+
                                              "FAC TEXT NOT NULL,"+
                                              "TOT2 REAL NOT NULL,"+
                                              "PRIMARY KEY(COD)"+
                                              ")";
                 db.execSQL(sql);
                 // Same layout that upgrade step 5 creates for older databases.
                 sql = "CREATE TABLE "+CObsLin.TABLE_NAME+"("+
                                              "COD INTEGER NOT NULL,"+
                                              "ART TEXT NOT NULL,"+
                                              "INFO TEXT NOT NULL,"+
                                              "SYNC INTEGER NOT NULL,"+
                                              "PRIMARY KEY(COD)"+
                                              ")";
                 db.execSQL(sql);
              }
              else {
                 // Image schema. Each CImg table has a text code key, two blobs (LOGO and TLOGO),
                 // a CRC integer and SYNC; GetByteArr reads single blobs from these.
                 String sql = "CREATE TABLE "+CImg.TABLE_NAME(CImg.EType.CLIENTES) +
                                              "(COD TEXT PRIMARY KEY NOT NULL," +
                                              "LOGO BLOB NOT NULL," +
                                              "TLOGO BLOB NOT NULL," +
                                              "CRC INTEGER NOT NULL," +
                                              "SYNC INTEGER NOT NULL)";
                 db.execSQL(sql);
                 sql = "CREATE TABLE "+CImg.TABLE_NAME(CImg.EType.ARTICULOS) +"(COD TEXT PRIMARY KEY NOT NULL," +
                         "LOGO BLOB NOT NULL," +
                         "TLOGO BLOB NOT NULL," +
                         "CRC INTEGER NOT NULL," +
                         "SYNC INTEGER NOT NULL)";
                 db.execSQL(sql);
                 sql = "CREATE TABLE "+CImg.TABLE_NAME(CImg.EType.GRUPO1) +"(COD TEXT PRIMARY KEY NOT NULL," +
                         "LOGO BLOB NOT NULL," +
                         "TLOGO BLOB NOT NULL," +
                         "CRC INTEGER NOT NULL," +
                         "SYNC INTEGER NOT NULL)";
                 db.execSQL(sql);
                 sql = "CREATE TABLE "+CImg.TABLE_NAME(CImg.EType.GRUPO2) +"(COD TEXT PRIMARY KEY NOT NULL," +
                         "LOGO BLOB NOT NULL," +
                         "TLOGO BLOB NOT NULL," +
                         "CRC INTEGER NOT NULL," +
                         "SYNC INTEGER NOT NULL)";
                 db.execSQL(sql);
                 sql = "CREATE TABLE "+CImg.TABLE_NAME(CImg.EType.GRUPO3) +"(COD TEXT PRIMARY KEY NOT NULL," +
                         "LOGO BLOB NOT NULL," +
                         "TLOGO BLOB NOT NULL," +
                         "CRC INTEGER NOT NULL," +
                         "SYNC INTEGER NOT NULL)";
                 db.execSQL(sql);
                 sql = "CREATE TABLE "+CImg.TABLE_NAME(CImg.EType.GASTOS) +"(COD TEXT PRIMARY KEY NOT NULL," +
                         "LOGO BLOB NOT NULL," +
                         "TLOGO BLOB NOT NULL," +
                         "CRC INTEGER NOT NULL," +
                         "SYNC INTEGER NOT NULL)";
                 db.execSQL(sql);
                 sql = "CREATE TABLE "+CImg.TABLE_NAME(CImg.EType.PANELES) +"(COD TEXT PRIMARY KEY NOT NULL," +
                         "LOGO BLOB NOT NULL," +
                         "TLOGO BLOB NOT NULL," +
                         "CRC INTEGER NOT NULL," +
                         "SYNC INTEGER NOT NULL)";
                 db.execSQL(sql);
                 sql = "CREATE TABLE "+CImg.TABLE_NAME(CImg.EType.INTERES) +"(COD TEXT PRIMARY KEY NOT NULL," +
                         "LOGO BLOB NOT NULL," +
                         "TLOGO BLOB NOT NULL," +
                         "CRC INTEGER NOT NULL," +
                         "SYNC INTEGER NOT NULL)";
                 db.execSQL(sql);
                 // Keyed by code plus number, so one code can hold a numbered series of images,
                 // each with a single LOGO blob and no TLOGO.
                 sql = "CREATE TABLE "+CImg360.TABLE_NAME +"(COD TEXT NOT NULL,"+
                         "NUM INTEGER NOT NULL,"+
                         "LOGO BLOB NOT NULL," +
                         "CRC INTEGER NOT NULL," +
                         "SYNC INTEGER NOT NULL,"+
                          "PRIMARY KEY(COD,NUM)"+
                         ")";
                 db.execSQL(sql);
              }
          }
       };
    }

}
