/*
 * Maps rows of the FPAGOS table to objects and back, and serves them to generic master-record
 * screens through ITable and ISearch. The static Get turns an EReadMaster mode into a where, order
 * and limit clause and collects each cursor row through a callback into an array; Read, ReadNext,
 * GetInfo and Search all go through it. The public fields hold the current record: Read and
 * ReadNext load the found row with CopyThis and then publish it to the caller's key and field maps
 * with RPut, while the instance Save parses those maps back into the fields before writing. Rows
 * can also be built from a MySQL ResultSet whose columns follow GetMysqlFields.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.TextView;

import com.velravik.droidcatalog.R;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

public class CFpago implements ITable, ISearch {
	static public String TABLE_NAME = "FPAGOS";

	public String COD;
	public String NOMBRE;
	public int NUM_REC;
	public int DIAS_VISTA;
	public int DIAS_ENTRE;
	/**
	 * Filled from the SYNC column by Get through DBEmp.Code2Sync; neither Save nor CopyThis
	 * touches it.
	 */
	public DBEmp.ESync SYNC;

	public CFpago(String cod, String nombre, int num_rec, int dias_vista, int dias_entre, DBEmp.ESync sync) {
		COD = cod;
		NOMBRE = nombre;
		SYNC = sync;
		NUM_REC = num_rec;
		DIAS_VISTA = dias_vista;
		DIAS_ENTRE = dias_entre;
	}

	/**
	 * Empty record: blank code and name, zero counts and sync state NONE.
	 */
	public CFpago() {
		COD = NOMBRE = "";
		NUM_REC = DIAS_VISTA = DIAS_ENTRE = 0;
		SYNC = DBEmp.ESync.NONE;
	}

	static public String GetMysqlFields() {
		return "COD,NAME,NUM_REC,DIAS_VISTA,DIAS_ENTRE";
	}

	static public CFpago CreateFromMysql(ResultSet rs, DBEmp.ESync sync) {
		try {
			// The read is positional, in the order GetMysqlFields lists its columns. Any failure,
			// such as a missing column, yields null rather than an exception.
			return new CFpago(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getInt(4), rs.getInt(5), sync);
		} catch (Exception e) {
			return null;
		}

	}

	static public int getMasterIndex() {
		return 9;
	}

	static public boolean Delete(DBEmp db, CFpago fpago, boolean sync) {
		return db.Delete(TABLE_NAME, "COD=?", new String[] { fpago.COD }, sync);
	}

	static public int DeleteAll(DBEmp db) {
		return db.DeleteAll(TABLE_NAME);
	}

	/**
	 * The data argument is the code to match (ID), the code to move away from (SIG, ANT) or the
	 * search text (BUS); a null data counts as an empty string. Only BUS uses num_max. An empty
	 * array, never null, comes back when nothing matches.
	 */
	static public CFpago[] Get(DBEmp emp, String data, EReadMaster type, int num_max, boolean encode) {
		String clauseWhere = null;
		String[] ArgsWhere = null;
		String clauseOrderBy = null;
		String limit = null;

		if (null == data)
			data = "";

		final ArrayList<CFpago> lRet = new ArrayList<CFpago>();

		final DBEmp.IOnCursor onCursor = new DBEmp.IOnCursor() {

			@Override
			public void onCursor(Cursor cursor) {
				// The cursor indexes 0 to 5 follow the column list passed to emp.Get below, so
				// both must change together.
				CFpago fpago = new CFpago(cursor.getString(0), cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
						cursor.getInt(4), DBEmp.Code2Sync(cursor.getInt(5)));

				lRet.add(fpago);
			}

		};

		switch (type) {
		case ID:
			clauseWhere = "COD=?";
			ArgsWhere = new String[] { data };
			break;
		// Example: with codes 01, 05 and 09 stored and data 05, the query COD>05 sorted ascending
		// and limited to one row yields 09; ANT mirrors this and yields 01.
		case SIG:
			clauseWhere = "COD>?";
			ArgsWhere = new String[] { data };
			clauseOrderBy = "COD ASC";
			limit = "1";
			break;

		case ANT:
			clauseWhere = "COD<?";
			ArgsWhere = new String[] { data };
			clauseOrderBy = "COD DESC";
			limit = "1";
			break;
		// clauseWhere and ArgsWhere are still null here, so CWhereRet.CreateWhere gets no base
		// filter, only the search text over NOMBRE and COD and the row cap, and its result
		// supplies the where, parameters and limit.
		case BUS:
			CWhereRet where = CWhereRet.CreateWhere(clauseWhere, ArgsWhere, new String[] { "NOMBRE", "COD" }, data,
					num_max);

			clauseWhere = where.Where;
			ArgsWhere = where.WhereParms;
			limit = where.Limit;

			break;
		}

		emp.Get(TABLE_NAME, new String[] { "COD", "NOMBRE", "NUM_REC", "DIAS_VISTA", "DIAS_ENTRE", "SYNC" },
				clauseWhere, ArgsWhere, clauseOrderBy, limit, onCursor, encode);

		return lRet.toArray(new CFpago[lRet.size()]);
	}

	/**
	 * A null record returns false without touching the database. When encode is false, no where
	 * clause is passed to DBEmp.Save, only the values and the COD argument.
	 */
	static public boolean Save(DBEmp emp, CFpago fpago, boolean encode, boolean sync) {
		if (null == fpago)
			return false;

		ContentValues cv = new ContentValues();

		cv.put("COD", fpago.COD);
		cv.put("NOMBRE", fpago.NOMBRE);
		cv.put("DIAS_ENTRE", fpago.DIAS_ENTRE);
		cv.put("DIAS_VISTA", fpago.DIAS_VISTA);
		cv.put("NUM_REC", fpago.NUM_REC);
		// No updateamos SYNC, eso es critico

		return emp
				.Save(TABLE_NAME, cv, encode ? "COD=?" : null,
						new String[] { fpago.COD }, sync);
	}

	@Override
	public void SelectMenu(Activity parent, Resources res, int op) {

	}

	@Override
	public CMasterCol[] GetCols(Resources res, boolean key) {
		// With key true this returns only the COD text column of width 5; otherwise it returns the
		// editable columns, with the three counts limited to 0 through 99999.
		if (key) {

			CMasterCol col = CUtilCols.CreateTxt("COD", R.string.master_cod,
					5, true, true);

			return new CMasterCol[] { col };
		} else {
			return new CMasterCol[] {
					CUtilCols
							.CreateTxt("NOMBRE", R.string.master_desc, 50),
					CUtilCols.CreateGroupTwo(),
					CUtilCols.CreateInt("NUM_REC", R.string.master_num_rec, 0, 99999, false, true),
					CUtilCols.CreateInt("DIAS_VISTA", R.string.master_dias_vista, 0, 99999, false, true),
					CUtilCols.CreateInt("DIAS_ENTRE", R.string.master_dias_entre, 0, 99999, false, true),

			};
		}
	}

	// Returns true when no record was found
	@Override
	public boolean Read(DBEmp emp, DBEmp dbs, Map<String, String> key, Map<String, String> fields) {
		// The key map must contain COD, or toString throws a NullPointerException.
		String cod = key.get("COD").toString();

		CFpago[] fpagos = Get(emp, cod, EReadMaster.ID, 0, true);

		if (null == fpagos || 0 == fpagos.length) {
			return true;
		} else {
			// CopyThis must run before RPut, because RPut publishes this instance's fields.
			CopyThis(fpagos[0]);
			RPut(key, fields);
			return false;
		}
	}

	public void CopyThis(CFpago fpago) {
		COD = fpago.COD;
		NOMBRE = fpago.NOMBRE;
		NUM_REC = fpago.NUM_REC;
		DIAS_ENTRE = fpago.DIAS_ENTRE;
		DIAS_VISTA = fpago.DIAS_VISTA;
	}
	public void RPut(Map<String, String> key, Map<String, String> fields) {
		key.put("COD", COD);
		fields.put("NOMBRE", NOMBRE);
		fields.put("NUM_REC", String.valueOf(NUM_REC));
		fields.put("DIAS_ENTRE", String.valueOf(DIAS_ENTRE));
		fields.put("DIAS_VISTA", String.valueOf(DIAS_VISTA));
	}
	@Override
	public boolean Save(DBEmp dbl, DBEmp dbs, Map<String, String> cv) {

		// parseInt throws NumberFormatException when a numeric entry is missing or not a number,
		// so all three counts must be present. The write then uses the COD key (encode true) with
		// sync off.
		COD = cv.get("COD");
		NOMBRE = cv.get("NOMBRE");
		NUM_REC = Integer.parseInt( cv.get("NUM_REC"));
		DIAS_ENTRE = Integer.parseInt( cv.get("DIAS_ENTRE") );
		DIAS_VISTA = Integer.parseInt( cv.get("DIAS_VISTA") );

		return Save(dbl, this, true, false);

	}

	@Override
	public boolean Delete(DBEmp dbl, DBEmp dbs) {
		// Deletes the row matching this instance's COD, with sync off.
		return Delete(dbl, this, false);
	}

	@Override
	public void CreateContextMenu(Activity parent, ContextMenu menu, Resources res) {

	}

	@Override
	public boolean HasCss() {
		return false;
	}

	@Override
	public void CSS(TextView l1, TextView l2, TextView l3, TextView l4) {

	}

	@Override
	public boolean ReadNext(DBEmp dbl, DBEmp dbs, boolean next, Map<String, String> key, Map<String, String> fields) {
		String cod = key.get("COD").toString();

		// In this method next selects SIG, the next higher code, and false selects ANT.
		CFpago[] fpago = Get(dbl, cod, next ? EReadMaster.SIG : EReadMaster.ANT, 0, true);

		// Unlike Read, true here means a neighbouring record was found and loaded.
		if (null == fpago || 0 == fpago.length) {
			return false;
		} else {
			CopyThis(fpago[0]);
			RPut(key, fields);
			return true;
		}
	}

	@Override
	public String GetInfo(DBEmp db, String COD_Q) {
		// Gives only the name of the record with code COD_Q, or null when there is none.
		CFpago[] fpago = Get(db, COD_Q, EReadMaster.ID, 0, true);

		if (null == fpago || 0 == fpago.length)
			return null;
		else
			return fpago[0].NOMBRE;
	}

	@Override
	public String GetCode1() {
		return COD;
	}

	@Override
	public String GetCode2() {
		return null;
	}

	@Override
	public String GetCode3() {
		return null;
	}

	@Override
	public String GetInfoCode(Resources res) {
		return COD;
	}

	@Override
	public String GetInfo1(Resources res) {
		return NOMBRE;
	}

	@Override
	public String GetInfo2(Resources res) {
		return null;
	}

	@Override
	public String GetInfo3(Resources res) {
		return null;
	}

	@Override
	public ISearch[] Search(DBEmp db, String s1, String s2, String finder, int topper) {
		// s1 and s2 are not used; finder becomes the BUS search text and topper the row cap.
		return Get(db, finder, EReadMaster.BUS, topper, true);
	}

	@Override
	public byte[] GetLogo(DBEmp emp) {
		return null;
	}

	@Override
	public String GetTableSync() {
		// Matches the initial value of TABLE_NAME.
		return "FPAGOS";
	}

	@Override
	public boolean F2WithImage() {
		return false;
	}

}
