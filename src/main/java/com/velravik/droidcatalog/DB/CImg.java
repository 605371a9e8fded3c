/*
 * Stores and reads a full image and a thumbnail for several kinds of records, with one table per
 * EType and each row keyed by COD, holding LOGO, TLOGO, CRC and SYNC columns. Every static read,
 * delete and save first maps the type to its table through TABLE_NAME and then calls DBEmp. Reads
 * fill only one of LOGO or TLOGO, chosen by the thumb flag. Save builds a missing thumbnail from
 * LOGO before it writes both blobs.
 */
package com.velravik.droidcatalog.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CImg {

	public static enum EType {
		ARTICULOS, GRUPO1, GRUPO2, GRUPO3, CLIENTES, GASTOS, PANELES, INTERES, NONE
	}

	public EType TIPO=EType.ARTICULOS;
	public String COD="";
	public long CRC=0;
	public byte[] LOGO=null;
	public byte[] TLOGO=null;
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;

	public CImg(EType tipo, String cod) {
		TIPO=tipo;
		COD=cod;
	}

	public CImg(EType tipo, String cod, byte[] logo, byte[] tlogo, long crc, DBEmp.ESync sync) {
		TIPO=tipo;
		COD=cod;
		SYNC=sync;
		LOGO=logo;
		TLOGO=tlogo;
		CRC=crc;
	}

	/**
	 * NONE gives null, and SYNC_TABLE returns the same name as this method.
	 */
	public static String TABLE_NAME(EType type) {
		if (type==EType.ARTICULOS) return "IMGART";
		if (type==EType.CLIENTES) return "IMGCTA";
		if (type==EType.PANELES) return "IMGPAN";
		if (type==EType.GRUPO1) return "IMGGP1";
		if (type==EType.GRUPO2) return "IMGGP2";
		if (type==EType.GRUPO3) return "IMGGP3";
		if (type==EType.GASTOS) return "IMGGAS";
		if (type==EType.INTERES) return "IMGDAT";
		return null;
	}

	public static String SYNC_TABLE(EType type) {
		return TABLE_NAME(type);
	}

	public boolean HasLogo() {
		return ((LOGO!=null) ? true : false);
	}

	/**
	 * Compares case-sensitively, unlike IsTable, which upper-cases table first; for example
	 * "imgart" matches ARTICULOS only in IsTable.
	 */
	public static boolean IsSync(EType type, String table) {
		return table.compareTo(SYNC_TABLE(type)) == 0;
	}
	
	public static boolean IsTable(EType type, String table) {
		return table.toUpperCase().compareTo(TABLE_NAME(type)) == 0;
	}

	public static boolean Delete(DBEmp db, CImg img, boolean delete) {
		return db.Delete(TABLE_NAME(img.TIPO), "COD=?", new String[] { img.COD }, delete);
	}
	
	public static int DeleteAll(DBEmp db, EType type) {
		return db.DeleteAll(TABLE_NAME(type));
	}

	public static CImg[] Get(final DBEmp db, final EType tabla, String cod, final boolean thumb, final boolean delete) {
		// A null, empty or blank cod such as "  " drops the filter, so every row of the table is
		// read.
		final boolean hasCod=((cod != null && cod.trim().length() > 0) ? true : false);
		final ArrayList<CImg> list=new ArrayList<CImg>();
		db.Get(TABLE_NAME(tabla), new String[] {"COD", (thumb ? "TLOGO" : "LOGO"), "CRC", "SYNC"}, (hasCod ? "COD=?" : null), (hasCod ? new String[] { cod } : null), null, null, new DBEmp.IOnCursor(){
			public void onCursor(Cursor c) {
				byte[] blob=c.getBlob(1);
				// The selected blob goes into TLOGO when thumb is set and into LOGO otherwise, and
				// the other field stays null, so HasLogo is false for thumbnail reads.
				CImg item=new CImg(tabla, c.getString(0), (thumb ? null : blob), (thumb ? blob : null), c.getLong(2), DBEmp.Code2Sync(c.getInt(3)));
				list.add(item);
			}
		}, delete);
		return list.toArray(new CImg[list.size()]);
	}
	
	public static byte[] GetData(DBEmp db, EType type, String cod, boolean thumb, boolean delete) {
		// With delete set, rows whose SYNC holds the DEL code are excluded from the lookup.
		return db.GetByteArr(TABLE_NAME(type), (thumb ? "TLOGO" : "LOGO"), (delete ? "(COD=?)AND SYNC<>"+DBEmp.Sync2Code(DBEmp.ESync.DEL) : "COD=?") , new String[] { cod });
	}
	
	public static CImg[] Get(final DBEmp db, final EType tabla, String[] cods, final boolean thumb, final boolean delete) {
		// A null array returns null rather than an empty array.
		if (cods==null) return null;
		int maxCods=cods.length;
		String wheres="";
		// Builds one placeholder per code joined by OR; for example, three codes give "COD=? OR
		// COD=? OR COD=?", filled in order from cods.
		for (int cnt=0; cnt<maxCods; cnt++) {
			if (wheres.length() > 0) wheres+=" OR ";
			wheres+="COD=?";
		}
		final ArrayList<CImg> list=new ArrayList<CImg>();
		db.Get(TABLE_NAME(tabla), new String[] {"COD", (thumb ? "TLOGO" : "LOGO"), "CRC", "SYNC"}, wheres, cods, null, null, new DBEmp.IOnCursor(){
			public void onCursor(Cursor c) {
				byte[] blob=c.getBlob(1);
				CImg item=new CImg(tabla, c.getString(0), (thumb ? null : blob), (thumb ? blob : null), c.getLong(2), DBEmp.Code2Sync(c.getInt(3)));
				list.add(item);
			}
		}, delete);
		return list.toArray(new CImg[list.size()]);
	}
	
	public static long GetCRC(DBEmp db, EType type, String cod) {
		return db.GetLong(TABLE_NAME(type), new String[] {"CRC"}, "COD=?", new String[] {cod}, 0);
	}

	public static boolean Save(Context ctx, DBEmp db, CImg img, boolean usewhere, boolean delete) {
		// Nothing is written without a full image, because the thumbnail is derived from LOGO.
		if (img==null || !img.HasLogo()) return false;
		if (img.TLOGO==null) { // genera las imagenes
			try {
				Bitmap map=BitmapFactory.decodeByteArray(img.LOGO, 0, img.LOGO.length);
				// Bytes that do not decode are replaced by the no_photo drawable, re-encoded as
				// JPEG at quality 50, so LOGO becomes a decodable image.
				if (map==null) {
					map=BitmapFactory.decodeResource(ctx.getResources(), R.drawable.no_photo);
					ByteArrayOutputStream stream=new ByteArrayOutputStream();
					map.compress(Bitmap.CompressFormat.JPEG, 50, stream);
					img.LOGO=stream.toByteArray();
					stream.close();
				}
				int width=map.getWidth();
				int height=map.getHeight();
				// Panels keep a 128x128 image and reuse the same bytes as their thumbnail: a
				// 128x128 panel is stored unchanged, while a 640x480 one is replaced by
				// LIB.Thumbnail(map, 128, 128, true). Other types keep LOGO as given and get a
				// 150x150 thumbnail built with a last argument of false.
				if (img.TIPO==EType.PANELES) {
					if (width != 128 || height != 128) {
						img.LOGO = LIB.Thumbnail(map, 128, 128, true);
					}
					img.TLOGO = img.LOGO;
				} else {
					img.TLOGO = LIB.Thumbnail(map, 150, 150, false);
				}
		        map.recycle();
			}
			catch (Exception ex) { // Imagen incompatible
				Log.e("IMAGE_THUMB", img.toString());
				return false;
			}
		}		
		// SYNC is not among the written values, and with usewhere false the where is null although
		// the COD argument is still passed.
		ContentValues values=new ContentValues();
		values.put("COD", img.COD);
		values.put("LOGO", img.LOGO);
		values.put("TLOGO", img.TLOGO);
		values.put("CRC", img.CRC);
		final String db_table=TABLE_NAME(img.TIPO);
		return db.Save(db_table, values, (usewhere ? "COD=?" : null), new String[] {String.valueOf(img.COD)}, delete);
	}

}
