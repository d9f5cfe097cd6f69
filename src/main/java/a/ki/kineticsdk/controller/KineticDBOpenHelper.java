package a.ki.kineticsdk.controller;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the local "kinetic" database holding one single-column text table. Version 1, so onUpgrade
 * only runs once DATABASE_VERSION is raised.
 */
public class KineticDBOpenHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "kinetic";

    // DB Creation below
    private static final String TABLE_NAME = "motion";
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " ('motion' TEXT);";


    public KineticDBOpenHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public void onCreate(SQLiteDatabase database){
        database.execSQL(TABLE_CREATE);
    }

    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){

    }
}
