/*
 * Keeps the general SQLite database "GEN", which has a companies table and a configuration table,
 * through an SQLiteOpenHelper. Each helper opens the database, runs one delete, insert-or-update,
 * single value or query, and closes it again. Queries hand each row to an IOnCursor callback that
 * fills a list. Company data is stored as text passed through LIB.Crypt. Deleting a company also
 * deletes its databases named EMP and IMG followed by its code.
 */
package com.velravik.droidcatalog.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velravik.droidcatalog.LIB;

import java.util.ArrayList;

public class DBGen {

	/**
	 * Version handed to the helper; onUpgrade is empty, so raising this number alone changes no
	 * table.
	 */
	int Version=1;
	SQLiteOpenHelper DB=null;
	Context _cn=null;
	public DBGen(Context cn)
	{
		_cn=cn;
		DB=new SQLiteOpenHelper(cn,"GEN",null,Version) {
	          @Override  
	          public void onCreate(SQLiteDatabase db) {
	                // A company row keeps its whole record in DATA, its lock values in separate
	                // columns and its logo as a blob. Config rows are keyed by COD, which CfgSave
	                // always writes as 0.
	                db.execSQL("CREATE TABLE "+ CEmpresas.TABLE_NAME +"(COD INTEGER PRIMARY KEY NOT NULL,DATA TEXT NOT NULL,LOCK_DOC INTEGER NOT NULL,LOCK_SER INTEGER NOT NULL,LOGO BLOB)");
	                db.execSQL("CREATE TABLE "+ CConfig.TABLE_NAME +"(COD INTEGER PRIMARY KEY NOT NULL,NOMBRE TEXT NOT NULL,PWD_ENTER TEXT NOT NULL,PWD_ADMIN TEXT NOT NULL,EMAIL TEXT NOT NULL,LIC TEXT NOT NULL,ENABLE_GPS INTEGER NOT NULL)");
	          }
	          @Override  
	          public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	          }
		};
	}
	public void Close() {
		DB.close();
	}
	int DeleteAll(String table){
		SQLiteDatabase db=DB.getWritableDatabase();
		int num = db.delete(table, "", new String[]{});
		db.close();
		return num;
	}
	/**
	 * where is a column name and the code is bound as its argument, so Delete(t,"COD",5) runs
	 * COD=5 and returns true only if at least one row was removed.
	 */
	boolean Delete(String table,String where,int cod) {
		SQLiteDatabase db=DB.getWritableDatabase();
		int num = db.delete(table, where+"=?", new String[] { String.valueOf(cod) });
		db.close();
		return num>0;
	}
	/**
	 * Updates when a where clause is given, and inserts when there is none or the update matched
	 * no row. If that insert throws, for example on a duplicate key, the method returns false.
	 */
	boolean Save(String table,ContentValues ev,String where,String[] cods){
		boolean u= where!=null&&where.length()>0;
		SQLiteDatabase db=DB.getWritableDatabase();
		int num = u?db.update(table, ev,where,cods):0;
		if (num <=0)
		{
			try
			{
				db.insertOrThrow(table, null, ev);
				num=1;
			}catch(Exception e)
			{
			}
		}
		db.close();
		return  num <=0 ? false:true;
	}
	public boolean Update(String table,ContentValues ev,String where,String[] cods){
		SQLiteDatabase db=DB.getWritableDatabase();
		int num = db.update(table, ev,where,cods);
		db.close();
		return  num<=0 ? false:true;
	}
	int GetInt(String SQL,String[] args) {
		SQLiteDatabase db = DB.getReadableDatabase();
		int r=0;
		Cursor c=db.rawQuery(SQL, args);
		// Reads the first column of the first row; when there is no row the result is 0.
		if(c.moveToFirst())r=c.getInt(0);
		c.close();
		db.close();
		return r;
	}
	void Get(String table,String[] fields,String where,String[] args,String order,String limit,IOnCursor io)
	{
		// A blank where is passed as null, so the whole table is read.
		boolean w= (where!=null&&where.trim().length()>0);
		SQLiteDatabase db = DB.getReadableDatabase();
		Cursor c = db.query(table,fields,(w?where:null),(w?args:null),null,null,order,limit);
		while(c.moveToNext())io.onCursor(c);
		c.close();
		db.close();
	}
	public boolean EmpDelete(int cod,boolean todo){
		if(todo) {
			_cn.deleteDatabase("EMP" + String.valueOf(cod));
			_cn.deleteDatabase("IMG" + String.valueOf(cod));
			return true;
		}
		// Otherwise the databases are removed only after the row is deleted; when no row matches,
		// it returns false and nothing else is touched.
		if(!Delete(CEmpresas.TABLE_NAME,"COD",cod))return false;
		_cn.deleteDatabase("EMP"+String.valueOf(cod));
		_cn.deleteDatabase("IMG"+String.valueOf(cod));
		return true;

	}
	public boolean EmpSave(CEmpresas e,boolean addbytes,boolean savebytes,boolean usebyid) {
		if(e==null)return false;
		ContentValues ev=new ContentValues();
		ev.put("COD",e.COD);
		ev.put("DATA", LIB.Crypt (e.toString(false), true));
		ev.put("LOCK_DOC", e.LOCK_DOC);
		ev.put("LOCK_SER", e.LOCK_SER);
		// LOGO is written only when savebytes is set.
		if(savebytes)ev.put("LOGO",e.LOGO);
		// With usebyid, the row with the same COD is updated or else inserted; without it, only an
		// insert is tried.
		return Save(CEmpresas.TABLE_NAME, ev, usebyid?"COD=?":null, new String[]{ String.valueOf(e.COD) });
	}
	public CEmpresas[] EmpGet(String wherecod) {
		return EmpGet(wherecod,-1);
	}
	public CEmpresas[] EmpGet(String wherecod,int not_COD){
		boolean using_cod= (wherecod!=null&&wherecod.trim().length()>0);
		final ArrayList<CEmpresas> emps=new ArrayList<CEmpresas>();
		IOnCursor io=new IOnCursor() {
			@Override
			public void onCursor(Cursor c) {
				// Column indexes follow the field array passed to Get below: COD, DATA, LOGO,
				// LOCK_DOC, LOCK_SER.
				int cod=c.getInt(0);
				CEmpresas e=CEmpresas.FromString(LIB.Crypt (c.getString(1),false), true);
				e.COD=cod;
				e.LOGO=c.getBlob(2);
				e.LOCK_DOC=c.getInt(3);
				e.LOCK_SER=c.getInt(4);
				emps.add(e);
			}
		};
		String where=using_cod?"COD=?":"";
		String arg0=using_cod?wherecod:"";
		// A not_COD of 0 or more excludes that company. On its own it becomes COD<>?. Combined
		// with wherecod "3" and not_COD 5, it gives COD=? AND COD<>5 with argument 3.
		if(not_COD>=0) {
			if (!using_cod){
				using_cod = true;
				arg0=String.valueOf(not_COD);
				where="COD<>?";
			}else where+=" AND COD<>"+String.valueOf(not_COD);
		}
		Get(CEmpresas.TABLE_NAME,new String[]{"COD","DATA","LOGO","LOCK_DOC","LOCK_SER"},(using_cod?where:null),(using_cod?new String[]{arg0}:null),null,null,io);
		return emps.toArray(new CEmpresas[emps.size()]);
	}
	public int EmpGetNewID() {
		int id=GetInt("SELECT MAX(COD) FROM "+CEmpresas.TABLE_NAME, null);
		// A highest code of 7 gives 8; an empty table, or a result of 0, gives 1.
		return id>0?id+1:1;
	}

	public boolean CfgDelete(int cod){
		return Delete(CConfig.TABLE_NAME,"COD",cod);
	}
	public int CfgDeleteAll(){
		return DeleteAll(CConfig.TABLE_NAME);
	}
	public boolean CfgSave(CConfig g,boolean savebycod) {
		if(g==null)return false;
		ContentValues ev=new ContentValues();
		// The configuration always lives in row 0.
		ev.put("COD",0);
		ev.put("PWD_ADMIN",g.PWD_ADMIN);
		ev.put("PWD_ENTER",g.PWD_ENTER);
		ev.put("EMAIL",g.EMAIL);
		ev.put("NOMBRE",g.NOMBRE);
		ev.put("LIC",g.LIC);
		ev.put("ENABLE_GPS",(g.ENABLE_GPS?1:0));
		return Save(CConfig.TABLE_NAME,ev,(savebycod?"COD=?":null), new String[] { "0" });
	}
	public CConfig CfgGet(){
		final ArrayList<CConfig> list=new ArrayList<CConfig>();
		IOnCursor io=new IOnCursor() {
			@Override
			public void onCursor(Cursor c) {
				CConfig g=new CConfig();
				g.PWD_ADMIN=c.getString(0);
				g.PWD_ENTER=c.getString(1);
				g.EMAIL=c.getString(2);
				g.NOMBRE=c.getString(3);
				g.ENABLE_GPS=c.getInt(4)==1;
				g.LIC=c.getString(5);
				list.add(g);
			}
		};
		Get(CConfig.TABLE_NAME,new String[]{"PWD_ADMIN","PWD_ENTER","EMAIL","NOMBRE","ENABLE_GPS","LIC"},"COD=0",null,null,null,io);
		// Returns null when row 0 is missing.
		if(list.size()==1)return list.get(0);
		return null;
	}
	interface IOnCursor {
		void onCursor(Cursor c);
	}
	
}
