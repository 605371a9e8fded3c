/*
 * Maps rows of the local OBSLIN table, holding a code, an article and an observation text, to
 * objects and back for the master form, the search list and the per-article observation list. Get
 * builds the where, order and limit for each EReadMaster mode and collects rows through a
 * DBEmp.IOnCursor callback. Read, ReadNext, GetInfo and Search all go through Get. GetObs returns
 * the texts that apply to one article, including rows with an empty ART. Save writes COD exactly
 * as given, inserting or updating by that code.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.TextView;

import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

public class CObsLin implements ITable, ISearch {

	public static String TABLE_NAME = "OBSLIN";
	public int COD = 0;
	public String INFO = "";
	public String ART = "";
	public DBEmp.ESync SYNC = DBEmp.ESync.NONE;

	public CObsLin() {
	}

	public CObsLin(int cod, String art, String info, DBEmp.ESync sync) {
		COD = cod;
		ART = art;
		INFO = info;
		SYNC = sync;
	}

	/**
	 * COD comes from cod, and ART and INFO come from the first two columns. Any exception while
	 * reading yields null.
	 */
	static public CObsLin CreateFromMysql(ResultSet rs, DBEmp.ESync sync, int cod) {
		try {
			return new CObsLin(cod, rs.getString(1), rs.getString(2), sync);
		} catch (Exception e) {
			return null;
		}
	}
	
	static public String GetMysqlFields() {
		return "ART,INFO";
	}

	static public boolean Delete(DBEmp db, CObsLin info, boolean sync) {
		return db.Delete(TABLE_NAME, "COD=?", new String[] { String
				.valueOf(info.COD) }, sync);
	}

	static public int DeleteAll(DBEmp db) {
		return db.DeleteAll(TABLE_NAME);
	}

	/**
	 * cod is the code for ANT, SIG and ID, and the search text for BUS. A null cod is treated as
	 * empty. The result is an empty array when nothing matches.
	 */
	static public CObsLin[] Get(DBEmp db, String cod, EReadMaster when, int max,
			boolean sync) {
		String order = null;
		String limit = null;
		String where = null;
		String[] where_vals = null;
		if (cod == null) {
			cod = "";
		}
		final ArrayList<CObsLin> ret = new ArrayList<CObsLin>();
		DBEmp.IOnCursor cursor = new DBEmp.IOnCursor() {

			@Override
			public void onCursor(Cursor c) {
				CObsLin val = new CObsLin(c.getInt(0), c.getString(1), c
						.getString(2), DBEmp.Code2Sync(c.getInt(3)));
				ret.add(val);
			}

		};

		switch (when) {
		// ANT and SIG return the single nearest code below or above cod, which is what ReadNext
		// steps through.
		case ANT:
			where = "COD<?";
			where_vals = new String[] { cod };
			order = "COD DESC";
			limit = "1";
			break;
		case SIG:
			where = "COD>?";
			where_vals = new String[] { cod };
			order = "COD ASC";
			limit = "1";
			break;
		// BUS has no base filter. It passes cod and max to CWhereRet.CreateWhere over ART, COD and
		// INFO, and sorts the results by article.
		case BUS:
			CWhereRet wh = CWhereRet.CreateWhere(null, null, new String[] {
					"ART", "COD", "INFO" }, cod, max);
			where = wh.Where;
			where_vals = wh.WhereParms;
			limit = wh.Limit;
			order = "ART";
			break;
		case ID:
			where = "COD=?";
			where_vals = new String[] { cod };
			break;
		}
		// This column order must match the indexes 0 to 3 read in onCursor above.
		String[] campos = new String[] { "COD", "ART", "INFO", "SYNC" };
		db.Get(TABLE_NAME, campos, where, where_vals, order, limit, cursor,
				sync);
		return ret.toArray(new CObsLin[ret.size()]);
	}

	/**
	 * Returns only the INFO texts, with row order left to the database because no order is given.
	 */
	static public String[] GetObs(DBEmp db, String art) {
		final ArrayList<String> ret = new ArrayList<String>();
		DBEmp.IOnCursor cursor = new DBEmp.IOnCursor() {

			@Override
			public void onCursor(Cursor c) {
				String val = c.getString(0);
				ret.add(val);
			}

		};

		// A row with an empty ART applies to every article, so it is returned alongside the rows
		// for art.
		String where = "ART=? OR ART=''";
		String where_vals[] = { art };
		String[] campos = new String[] { "INFO", "SYNC" };
		db.Get(TABLE_NAME, campos, where, where_vals, null, null, cursor, true);
		return ret.toArray(new String[ret.size()]);
	}

	/**
	 * No code is generated here, so the caller supplies COD. A null where makes db.Save insert,
	 * while edit updates the row with that COD.
	 */
	static public boolean Save(DBEmp db, CObsLin info, boolean edit, boolean sync) {
		if (info == null) {
			return false;
		}
		ContentValues row = new ContentValues();
		row.put("COD", info.COD);
		row.put("ART", info.ART);
		row.put("INFO", info.INFO);
		return db.Save(TABLE_NAME, row, (edit) ? "COD=?" : null,
				new String[] { String.valueOf(info.COD) }, sync);
	}

	public String GetCode1() {
		return String.valueOf(COD);
	}

	public String GetCode2() {
		return null;
	}

	public String GetCode3() {
		return null;
	}

	public String GetInfoCode(Resources resources) {
		return String.valueOf(COD);
	}

	public String GetInfo1(Resources resources) {
		return INFO;
	}

	public String GetInfo2(Resources resources) {
		return null;
	}

	public String GetInfo3(Resources resources) {
		return null;
	}

	/**
	 * With code1 the only column is COD as a text field of size 5. Otherwise the columns are an
	 * article lookup and a multiline INFO field.
	 */
	public CMasterCol[] GetCols(Resources res, boolean code1) {
		if (code1) {
			return new CMasterCol[] { CUtilCols.CreateTxt("COD", R.string.master_cod, 5, true, true) };
		} else {
			return new CMasterCol[] {
					CUtilCols.CreateInfo("ART", R.string.master_art,
							LIB.CURRENT.MAX_ART, false, new CArticulos()),
					CUtilCols.CreateMultiTxt("INFO",
							R.string.master_info) };
		}
	}

	/**
	 * Returns true when no row is found and false after loading one. values_keys must hold COD, or
	 * the toString call throws.
	 */
	@Override
	public boolean Read(DBEmp db, DBEmp sync, Map<String, String> values_keys,
			Map<String, String> values) {
		CObsLin[] info = Get(db, values_keys.get("COD").toString(),
				EReadMaster.ID, 0, true);
		if (info == null || info.length == 0) {
			return true;
		}
		CopyThis(info[0]);
		RPut(values_keys, values);
		return false;
	}

	public void CopyThis(CObsLin info) {
		COD = info.COD;
		ART = info.ART;
		INFO = info.INFO;
	}

	/**
	 * COD goes into values_keys and the other fields into values, under the names used by GetCols.
	 */
	public void RPut(Map<String, String> values_keys, Map<String, String> values) {
		values_keys.put("COD", String.valueOf(COD));
		values.put("INFO", INFO);
		values.put("ART", ART);
	}

	@Override
	public boolean Save(DBEmp db, DBEmp sync, Map<String, String> values) {
		// Non-numeric COD throws NumberFormatException. The write always updates the row with that
		// code.
		COD = Integer.parseInt(values.get("COD"));
		INFO = values.get("INFO");
		ART = values.get("ART");
		return Save(db, this, true, false);
	}

	@Override
	public boolean Delete(DBEmp db, DBEmp sync) {
		return Delete(db, this, false);
	}

	@Override
	public String GetTableSync() {
		return "OBSLIN";
	}

	/**
	 * Returns true only when a neighbouring code exists. It then becomes the current row and fills
	 * both maps.
	 */
	@Override
	public boolean ReadNext(DBEmp db, DBEmp sync, boolean next,
			Map<String, String> values_keys, Map<String, String> values) {
		CObsLin[] info = Get(db, values_keys.get("COD").toString(),
				(next) ? EReadMaster.SIG : EReadMaster.ANT, 0, true);
		if (info == null || info.length == 0) {
			return false;
		}
		CopyThis(info[0]);
		RPut(values_keys, values);
		return true;
	}

	/**
	 * Returns the INFO text for code code1, or null when no such row exists.
	 */
	@Override
	public String GetInfo(DBEmp db, String code1) {
		CObsLin[] info = Get(db, code1, EReadMaster.ID, 0, true);
		if (info == null || info.length == 0) {
			return null;
		}
		return info[0].INFO;
	}

	/**
	 * Only the third argument, named origen here, is passed on, and it becomes the BUS search
	 * text.
	 */
	@Override
	public ISearch[] Search(DBEmp db, String cta, String codigo, String origen, int max) {
		return Get(db, origen, EReadMaster.BUS, max, true);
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
		
		return 42;
	}

}
