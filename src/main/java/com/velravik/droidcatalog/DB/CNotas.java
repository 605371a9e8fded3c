/*
 * Maps rows of the local NOTAS table, keyed by ORIGEN and NUM and holding account, article, date
 * range and note text, to objects and back for the master form and the search lists. Get builds
 * the where, order and limit for each EReadMaster mode and collects rows through a DBEmp.IOnCursor
 * callback into an array. Read, ReadNext, Search and GetFrom all go through Get. The static Save
 * gives a new note the next NUM within its ORIGEN and writes a ContentValues row. The instance
 * Save and Delete first take their fields from the form's value map.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.widget.TextView;

import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class CNotas implements ITable, ISearch {

	/**
	 * IsSync compares against this name and GetTableSync returns it. It has the same value as
	 * TABLE_NAME.
	 */
	public static String SYNC_TABLE = "NOTAS";
	public static String TABLE_NAME = "NOTAS";
	/**
	 * Dates are kept as text. The BUS search compares FECHAI and FECHAF against today's date
	 * formatted as yyyy/MM/dd.
	 */
	public String FECHAI = "";
	public String FECHAF = "";
	public String CTA = "";
	public String ART = "";
	public String NOTAS = "";
	public DBEmp.ESync SYNC = DBEmp.ESync.NONE;
	public byte ORIGEN = 0;
	public int NUM = 0;

	public CNotas() {
	}

	public CNotas(byte origen, int num, String cta, String art,
			String fechai, String fechaf, String notas, DBEmp.ESync sync) {
		ORIGEN = origen;
		NUM = num;
		CTA = cta;
		ART = art;
		FECHAI = fechai;
		FECHAF = fechaf;
		NOTAS = notas;
		SYNC = sync;
	}

	/**
	 * Reads the result set by position, with column 1 cast to byte for ORIGEN. NUM comes from cod,
	 * not from the result set. Any exception while reading yields null instead of a note.
	 */
	static public CNotas CreateFromMysql(ResultSet rs, DBEmp.ESync sync, int cod) {
		try {
			return new CNotas((byte) rs.getInt(1), cod, rs.getString(2), rs
					.getString(3), rs.getString(4), rs.getString(5), rs
					.getString(6), sync);
		} catch (Exception e) {
			return null;
		}
	}
	
	static public String GetMysqlFields() {
		return "TIPO,CTA,ART,FEC_INI,FEC_FIN,NOTA,ESTADO";
	}

	static public boolean IsSync(String table) {
		return (table.compareTo(SYNC_TABLE) == 0);
	}

	/**
	 * A note is identified by the pair ORIGEN and NUM, so both must match for a row to be deleted.
	 */
	static public boolean Delete(DBEmp db, CNotas info, boolean sync) {
		return db.Delete(TABLE_NAME, "ORIGEN=? AND NUM=?",
				new String[]{String.valueOf(info.ORIGEN),
					String.valueOf(info.NUM)}, sync);
	}

	static public int DeleteAll(DBEmp db) {
		return db.DeleteAll(TABLE_NAME);
	}

	/**
	 * Searches origin "0" with empty search text and no max, keeping only the notes whose date
	 * range covers today for the given account and article.
	 */
	static public CNotas[] GetFrom(DBEmp db, String part_cta, String part_art) {
		return Get(db, "0", "", part_cta, part_art, EReadMaster.BUS, 0, true);
	}

	/**
	 * cod1 is the ORIGEN. cod2 is the NUM, or the search text for BUS, and a null cod2 is treated
	 * as empty. The result is an empty array when no row matches.
	 */
	static public CNotas[] Get(DBEmp db, String cod1, String cod2, String part_cta, String part_art, EReadMaster when,
			int max, boolean sync) {
		String order = null;
		String limit = null;
		String where = null;
		String[] where_vals = null;
		final ArrayList<CNotas> ret = new ArrayList<CNotas>();
		DBEmp.IOnCursor cursor = new DBEmp.IOnCursor() {

			@Override
			public void onCursor(Cursor c) {
				CNotas val = new CNotas((byte) c.getInt(0), c.getInt(1), c
						.getString(2), c.getString(3), c.getString(4), c
						.getString(5), c.getString(6), DBEmp.Code2Sync(c.getInt(7)));
				ret.add(val);
			}

		};

		if (cod2 == null) {
			cod2 = "";
		}
		switch (when) {
		// ANT and SIG fetch the single nearest NUM below or above cod2 within the same ORIGEN.
		// This drives the ReadNext browsing.
		case ANT:
			where = "ORIGEN=? AND NUM<?";
			where_vals = new String[] { cod1, cod2 };
			order = "NUM DESC";
			limit = "1";
			break;
		case SIG:
			where = "ORIGEN=? AND NUM>?";
			where_vals = new String[] { cod1, cod2 };
			order = "NUM ASC";
			limit = "1";
			break;
		// With an origin and an account, only notes whose range covers today are kept, also
		// filtered by article when one is given. Example: account "C1" with no article gives
		// ORIGEN=? AND CTA=? AND FECHAI<=today AND FECHAF>=today. With an origin only, all notes
		// of that origin are kept. This base filter, the columns NOTAS, CTA and ART, cod2 and max
		// then go to CWhereRet.CreateWhere, whose Where, WhereParms and Limit replace the filter.
		case BUS:
			String bus_fecha = null;
			if (cod1 != null && cod1.length() > 0) {
				if (part_cta != null && part_cta.length() > 0){
					bus_fecha = DateFormat.format("yyyy/MM/dd", new Date()).toString();
					if (part_art != null && part_art.length() > 0) {
						where = "ORIGEN=? AND CTA=? AND ART=? AND FECHAI<=? AND FECHAF>=?";
						where_vals = new String[] { cod1, part_cta, part_art, bus_fecha, bus_fecha };
					} else {
						where = "ORIGEN=? AND CTA=? AND FECHAI<=? AND FECHAF>=?";
						where_vals = new String[] { cod1, part_cta, bus_fecha, bus_fecha };						
					}
				}else {
					where = "ORIGEN=?";
					where_vals = new String[] { cod1 };
				}
			}
			CWhereRet wh = CWhereRet.CreateWhere(where, where_vals,
					new String[] { "NOTAS", "CTA", "ART" }, cod2, max);
			where = wh.Where;
			where_vals = wh.WhereParms;
			limit = wh.Limit;
			break;
		// ID matches the exact key with no order or limit.
		case ID:
			where = "ORIGEN=? AND NUM=?";
			where_vals = new String[] { cod1, cod2 };
			break;
		}
		// This column order must match the indexes 0 to 7 read in onCursor above.
		String[] campos = new String[] { "ORIGEN", "NUM", "CTA", "ART",
				"FECHAI", "FECHAF", "NOTAS", "SYNC" };
		db.Get(TABLE_NAME, campos, where, where_vals, order, limit, cursor,
				sync);
		return ret.toArray(new CNotas[ret.size()]);
	}

	/**
	 * A null where makes db.Save insert, while edit updates the row matching ORIGEN and NUM. SYNC
	 * is not written.
	 */
	static public boolean Save(DBEmp db, CNotas info, boolean edit, boolean sync) {
		if (info == null) {
			return false;
		}
		// Only inserts with a negative NUM get a new number, and it is stored back into info.
		// Example: ORIGEN 2 whose highest NUM is 17 gets 18.
		if (!edit && info.NUM < 0) {
			String sql = "SELECT MAX(NUM) FROM " + TABLE_NAME + " WHERE ORIGEN=" + String.valueOf(info.ORIGEN);
			info.NUM = db.GetInt(sql, null) + 1;
		}
		ContentValues row = new ContentValues();
		row.put("ORIGEN", info.ORIGEN);
		row.put("NUM", info.NUM);
		row.put("CTA", info.CTA);
		row.put("ART", info.ART);
		row.put("FECHAI", info.FECHAI);
		row.put("FECHAF", info.FECHAF);
		row.put("NOTAS", info.NOTAS);
		return db.Save(TABLE_NAME, row, (edit) ? "ORIGEN=? AND NUM=?" : null,
				new String[] { String.valueOf(info.ORIGEN), String.valueOf(info.NUM) }, sync);
	}

	public String GetCode1() {
		return String.valueOf(ORIGEN);
	}

	public String GetCode2() {
		return String.valueOf(NUM);
	}

	public String GetCode3() {
		return null;
	}

	/**
	 * Each date goes through LIB.Date2Array and LIB.DataEspFromArray, and the two are joined with
	 * " - ".
	 */
	public String GetInfo1(Resources resources) {
		int[] fecha_array = LIB.Date2Array(FECHAI);
		String fechai = LIB.DataEspFromArray(fecha_array);
		fecha_array = LIB.Date2Array(FECHAF);
		String fechaf = LIB.DataEspFromArray(fecha_array);
		return fechai + " - " + fechaf;
	}

	public String GetInfo2(Resources resources) {
		return NOTAS;
	}

	public String GetInfo3(Resources resources) {
		return null;
	}
	

	public String GetInfoCode(Resources resources) {
		return LIB.StrCero(String.valueOf(NUM), 5);
	}
	

	/**
	 * With code1 the key columns come back: a type combo from R.array.notas and NUM limited to
	 * 0..99999. Otherwise the data columns come back, with CreateGroupTwo placed between the
	 * article lookup and the two dates.
	 */
	public CMasterCol[] GetCols(Resources res, boolean code1) {
		if (code1) {
			return new CMasterCol[] {
					CUtilCols.CreateCombo("ORIGEN", R.string.master_tipo, R.array.notas, 0),
					CUtilCols.CreateInt("NUM", R.string.master_cod, 0, 99999, true, true) };
		} else {
			return new CMasterCol[] {
					CUtilCols.CreateInfo("CTA", R.string.master_cta,
							LIB.CURRENT.MAX_CLI, false, new CClientes()),
					CUtilCols.CreateInfo("ART", R.string.master_art,
							LIB.CURRENT.MAX_ART, false, new CArticulos()),
					CUtilCols.CreateGroupTwo(),
					CUtilCols.CreateDate("FECHAI", R.string.date_i, false, true),
					CUtilCols.CreateDate("FECHAF", R.string.date_f, false, true),
					CUtilCols.CreateMultiTxt("NOTAS",
									R.string.notas) };
		}
	}

	/**
	 * Returns true when no note is found and false after loading one, which is the reverse of
	 * ReadNext. values_keys must hold ORIGEN and NUM, or the toString call throws.
	 */
	@Override
	public boolean Read(DBEmp db, DBEmp sync, Map<String, String> values_keys,
			Map<String, String> values) {
		CNotas[] info = Get(db, values_keys.get("ORIGEN").toString(), values_keys.get("NUM").toString(),"", "", 
				EReadMaster.ID, 0, true);
		if (info == null || info.length == 0) {
			return true;
		}
		CopyThis(info[0]);
		RPut(values_keys, values);
		return false;
	}

	/**
	 * Copies every field except SYNC.
	 */
	public void CopyThis(CNotas info) {
		ORIGEN = info.ORIGEN;
		NUM = info.NUM;
		ART = info.ART;
		CTA = info.CTA;
		FECHAI = info.FECHAI;
		FECHAF = info.FECHAF;
		NOTAS = info.NOTAS;
	}

	/**
	 * Key fields go into values_keys and the rest into values, under the same names the columns
	 * from GetCols use.
	 */
	public void RPut(Map<String, String> values_keys, Map<String, String> values) {
		values_keys.put("ORIGEN", String.valueOf(ORIGEN));
		values_keys.put("NUM", String.valueOf(NUM));
		values.put("ART", ART);
		values.put("CTA", CTA);
		values.put("FECHAI", FECHAI);
		values.put("FECHAF", FECHAF);
		values.put("NOTAS", NOTAS);
	}

	/**
	 * Returns true only when a neighbouring note exists. It then becomes the current note and its
	 * values are written into both maps.
	 */
	@Override
	public boolean ReadNext(DBEmp db, DBEmp sync, boolean next,
			Map<String, String> values_keys, Map<String, String> values) {
		CNotas[] info = Get(db, values_keys.get("ORIGEN").toString(), values_keys.get("NUM").toString(), "", "", 
				(next) ? EReadMaster.SIG : EReadMaster.ANT, 0, true);
		if (info == null || info.length == 0) {
			return false;
		}
		CopyThis(info[0]);
		RPut(values_keys, values);
		return true;
	}

	/**
	 * ORIGEN is parsed as a byte and NUM as an int, so non-numeric text throws
	 * NumberFormatException. The write always uses edit, updating the row with that key.
	 */
	@Override
	public boolean Save(DBEmp db, DBEmp sync, Map<String, String> values) {
		ORIGEN = Byte.parseByte(values.get("ORIGEN"));
		NUM = Integer.parseInt(values.get("NUM"));
		ART = values.get("ART");
		CTA = values.get("CTA");
		FECHAI = values.get("FECHAI");
		FECHAF = values.get("FECHAF");
		NOTAS = values.get("NOTAS");
		return Save(db, this, true, false);
	}

	@Override
	public boolean Delete(DBEmp db, DBEmp sync) {
		return Delete(db, this, false);
	}

	@Override
	public String GetTableSync() {
		return SYNC_TABLE;
	}

	@Override
	public String GetInfo(DBEmp db, String code1) {
		return null;
	}

	/**
	 * origen becomes the ORIGEN filter and codigo the BUS search text, with no account or article
	 * filter.
	 */
	@Override
	public ISearch[] Search(DBEmp db, String origen, String cta, String codigo, int max) {
		return Get(db, origen, codigo, "", "", EReadMaster.BUS, max, true);
	}

	@Override
	public byte[] GetLogo(DBEmp db) {
		return null;
	}

	@Override
	public void CSS(TextView line1, TextView line2, TextView line3, TextView line4) {
	}

	@Override
	public boolean HasCss() {
		return false;
	}

	@Override
	public boolean F2WithImage() {
		return false;
	}
	
	@Override
	public void CreateContextMenu(Activity parent, ContextMenu menu, Resources resources) {
	}

	@Override
	public void SelectMenu(Activity parent, Resources resources, int item) {
	}
	

	static public int getMasterIndex() {
		return 4;
		
	}

}
