/*
 * Defines the SQLite schema for a single login table and lets the Android helper create it on the
 * first open and rebuild it when the version changes.
 */
package DB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LoginDBOpenHelper  extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "UafAgri.db";
	/**
	 * Raising this number makes the helper call onUpgrade on the next open, which drops and
	 * recreates the table, so any stored login row is lost.
	 */
	private static final int DATABASE_VERSION = 1;
	public static final String TABLE_LOGIN = "login";
	
	/**
	 * UID is the INTEGER PRIMARY KEY, so a second insert with the same user id fails instead of
	 * adding a duplicate row.
	 */
	public static final String COLUMN_UID= "UID";
	public static final String COLUMN_USERNAME= "UserName";
	public static final String COLUMN_SESSIONID= "SessionId";
	public static final String COLUMN_TOKEN= "Token";
	public static final String COLUMN_TYPEID= "app_user_type_id";
	// Database creation sql statement
	private static final String TABLE_CREATE = "CREATE TABLE "+TABLE_LOGIN+"("+COLUMN_UID
			+" INTEGER PRIMARY KEY,"+COLUMN_USERNAME+" TEXT"+", "+COLUMN_SESSIONID+" INTEGER"+", "+
			COLUMN_TOKEN+" TEXT"+", "+COLUMN_TYPEID+" INTEGER"+" )";
	
	  public LoginDBOpenHelper(Context context) 
	  {
	   super(context, DATABASE_NAME, null, DATABASE_VERSION);

	  }
	  
	  @Override
	  public void onCreate(SQLiteDatabase database) 
	  {
	    database.execSQL(TABLE_CREATE);
	  }

	  @Override
	  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	  {
	    db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOGIN);
	    onCreate(db);

	  }		
}
