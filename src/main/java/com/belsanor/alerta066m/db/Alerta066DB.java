/*
 * SQLite helper that creates no schema and, on a version change, only logs the first row of the
 * Usuarios table. openDB opens a database file by path in read-write mode, apart from the instance
 * the helper itself manages.
 */
package com.belsanor.alerta066m.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belsanor.alerta066m.Util;

public class Alerta066DB extends SQLiteOpenHelper {

    Context context;

    public Alerta066DB(Context applicationcontext, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(applicationcontext, name, factory, version);
        context=applicationcontext;
    }

    // Open DataBase
    public SQLiteDatabase openDB(String name) {
        // With no create flag the path must name an existing file; a null factory gives the
        // default cursors.
        return SQLiteDatabase.openDatabase(name, null, SQLiteDatabase.OPEN_READWRITE);
    }

    //Cerrar bd
    public synchronized void close() {
        super.close();
    }

    /**
     * Creates no tables, so a newly created database stays empty.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        Util.printDebugLog("*** Create");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldversion, int newversion) {
        Util.printDebugLog("*** Upgrade oldVersion: " + oldversion + " newVersion: " + newversion);
        // Only the first row is logged; if the table has no rows nothing is logged, and if
        // Usuarios is missing the query throws and the upgrade stops.
        Cursor c = database.rawQuery("SELECT _id, nombre, aPaterno, telefono FROM Usuarios", null);
        if(c.moveToNext()){
            Util.printDebugLog("Id: " + c.getInt(0));
            Util.printDebugLog("Nombre: " + c.getString(1));
            Util.printDebugLog("Paterno: " + c.getString(2));
            Util.printDebugLog("Materno: " + c.getString(3));
        }
        c.close();
    }

}
