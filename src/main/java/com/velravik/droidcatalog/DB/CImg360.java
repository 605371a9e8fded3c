/*
 * Stores the numbered frames of an image set in the IMG360 table, with each row keyed by COD plus
 * NUM and holding LOGO, CRC and SYNC. Reads return all frames of one code ordered by NUM. Saves
 * and CRC lookups address single frames, while deletes remove every frame of a code.
 */
package com.velravik.droidcatalog.DB;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;

public class CImg360 {
	
	public static String TABLE_NAME = "IMG360";
	
	public String COD="";
	public int NUM=0;
	public long CRC=0;
	public byte[] LOGO=null;
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;
	
	public CImg360(String cod, int num, byte[] logo, long crc, DBEmp.ESync sync) {
		COD=cod;
		NUM=num;
		LOGO=logo;
		CRC=crc;
		SYNC=sync;
	}
	
	public static String SYNC_TABLE() {
		return TABLE_NAME;
	}
	
	public boolean HasLogo() {
		return ((LOGO!=null) ? true : false);
	}
	
	/**
	 * Compares case-sensitively, whereas IsTable upper-cases its argument first.
	 */
	public static boolean IsSync(String table) {
		return table.compareTo(SYNC_TABLE())==0;
	}
	
	public static boolean IsTable(String table) {
		return table.toUpperCase().compareTo(TABLE_NAME)==0;
	}
	
	public static boolean Delete(DBEmp db, CImg360 img, boolean delete) {
		return CImg360.Delete(db, img.COD, delete);
	}

	/**
	 * The where has no NUM term, so every frame stored under cod is removed.
	 */
	public static boolean Delete(DBEmp db, String cod, boolean delete) {
		return db.Delete(TABLE_NAME, "COD=?", new String[] { cod }, delete);
	}

	public static int DeleteAll(DBEmp db) {
		return db.DeleteAll(TABLE_NAME);
	}

	public static CImg360[] Get(final DBEmp db, final String id, boolean delete) {
		final ArrayList<CImg360> list=new ArrayList<CImg360>();
		db.Get(TABLE_NAME, new String[] {"NUM", "LOGO", "CRC", "SYNC"}, "COD=?", new String[] { id }, "NUM", null, new DBEmp.IOnCursor(){
			public void onCursor(Cursor c) {
				CImg360 item=new CImg360(id, c.getInt(0), c.getBlob(1), c.getLong(2), DBEmp.Code2Sync(c.getInt(3)));
				list.add(item);
			}
		}, delete);
		return list.toArray(new CImg360[list.size()]);
	}
	
	/**
	 * Only NUM and LOGO are read, so each result gets CRC 0 and SYNC NONE.
	 */
	public static CImg360[] GetLight(final DBEmp db, final String id, boolean delete) {
		final ArrayList<CImg360> list=new ArrayList<CImg360>();
		db.Get(TABLE_NAME, new String[] {"NUM", "LOGO"}, "COD=?", new String[] { id }, "NUM", null, new DBEmp.IOnCursor(){
			public void onCursor(Cursor c) {
				CImg360 item=new CImg360(id, c.getInt(0), c.getBlob(1), 0, DBEmp.ESync.NONE);
				list.add(item);
			}
		}, delete);
		return list.toArray(new CImg360[list.size()]);
	}

	public static long GetCRC(DBEmp db, String cod) {
		// Only frame 0 is consulted, so the CRC of a set is whatever was saved with its first
		// frame.
		return db.GetLong(TABLE_NAME, new String[] {"CRC"}, "COD=? AND NUM=0", new String[] {cod}, 0);
	}

	public static boolean Save(DBEmp db, CImg360 img, boolean usewhere, boolean delete) {
		if (img==null || !img.HasLogo()) return false;
		ContentValues values=new ContentValues();
		values.put("COD", img.COD);
		values.put("NUM", img.NUM);
		values.put("LOGO", img.LOGO);
		values.put("CRC", img.CRC);
		// With usewhere the row is matched on both COD and NUM; for example, COD "A1" with NUM 3
		// touches only that frame.
		return db.Save(TABLE_NAME, values, (usewhere ? "COD=? AND NUM=?" : null), new String[] {img.COD, String.valueOf(img.NUM)}, delete);
	}

}
