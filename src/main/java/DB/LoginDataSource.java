/*
 * Wraps the login table in save, clear and read operations for the signed-in user's record.
 * Callers construct it with a Context, call open to get the writable database before any other
 * method, and call close when done; the helper creates the table on the first open. Rows map to
 * and from the Login model column by column, using the column names shared with the helper.
 */
package DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import model.Login;

public class LoginDataSource {

	SQLiteOpenHelper dbHelper;
	SQLiteDatabase database;
	 /**
	  * Projection for getUserDetails; these names match the schema, so getColumnIndex finds each
	  * one.
	  */
	 public static final String[] all_columns = {LoginDBOpenHelper.COLUMN_UID,LoginDBOpenHelper.COLUMN_USERNAME,LoginDBOpenHelper.COLUMN_SESSIONID,LoginDBOpenHelper.COLUMN_TOKEN,LoginDBOpenHelper.COLUMN_TYPEID};
	  
	public LoginDataSource(Context context)
	{
		dbHelper = new LoginDBOpenHelper(context);
		
	}
	public void open() {
	
	    // Until this runs, database is null and every insert, delete or query below throws.
	    database = dbHelper.getWritableDatabase();
	  }
	  
	  public void close() {
	    dbHelper.close();
	  }
	  
	  public boolean SaveUser(Login obj){
		  
		  ContentValues values = new ContentValues();
		    
		    values.put(LoginDBOpenHelper.COLUMN_UID, obj.getUser_id());
		    values.put(LoginDBOpenHelper.COLUMN_USERNAME, obj.getUserName());
		    values.put(LoginDBOpenHelper.COLUMN_SESSIONID, obj.getSession_id());
		    values.put(LoginDBOpenHelper.COLUMN_TOKEN, obj.getToken());
		    values.put(LoginDBOpenHelper.COLUMN_TYPEID, obj.getTypeId());
		    // Because UID is the primary key, saving a user whose id is already stored fails here
		    // and the method returns false, so replacing a stored user needs deleteUsers first.
		    long id = database.insert(LoginDBOpenHelper.TABLE_LOGIN, null, values);
		    
		    // insert returns -1 when the row could not be written
		    if(id != -1)
		    	return true;
		    else
			    return false;
	  }
	  
	  public void deleteUsers (){
		  // A null where-clause removes every row in the table.
		  database.delete(LoginDBOpenHelper.TABLE_LOGIN, null,	null);	
		  Log.d("LoginDataSource","Deleted all user info from sqlite");
	  }
	  
	  public Login getUserDetails(){
		  Login l = null;
		  Cursor cursor = database.query(LoginDBOpenHelper.TABLE_LOGIN,	all_columns, null, null, null, null, null);
		  
		    if (cursor.getCount() > 0) {
	            // Each row overwrites l, so with several rows the last one read is returned, and
	            // with no rows the method returns null.
	            while (cursor.moveToNext()) {
	              l = new Login();
	              
	              l.setUser_id(cursor.getLong(cursor.getColumnIndex(LoginDBOpenHelper.COLUMN_UID)));
	  		      l.setUserName(cursor.getString(cursor.getColumnIndex(LoginDBOpenHelper.COLUMN_USERNAME)));
	  		      l.setSession_id(cursor.getLong(cursor.getColumnIndex(LoginDBOpenHelper.COLUMN_SESSIONID)));
	  		      l.setToken(cursor.getString(cursor.getColumnIndex(LoginDBOpenHelper.COLUMN_TOKEN)));
	  		      l.setTypeId(cursor.getInt(cursor.getColumnIndex(LoginDBOpenHelper.COLUMN_TYPEID)));
	            }
		    }	        
		    cursor.close();
	        return l;	  
	  }
	  
}
