/*
 * Maps rows of the GASTOS table to objects and back for generic master-record screens, following
 * the same pattern as the payment-form table but with a three-part key of TIPO, FECHA and NUMERO.
 * The static Get picks rows by EReadMaster mode, and SIG and ANT step only through numbers that
 * share the current type and date. Read and ReadNext copy a found row into the public fields and
 * publish it to the key and field maps. The instance Save parses those maps back into the fields
 * before writing. GetCols describes the key and edit columns, including a CONCEPTO autocomplete
 * taken from stored values, and GetLogo fetches an image stored under a key built from the three
 * key parts.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CGastos implements ITable, ISearch {
	static public String TABLE_NAME = "GASTOS";

	/**
	 * TIPO is chosen from R.array.tipo_gasto in the key combo; PAGO is used as an index into
	 * R.array.tipo_pago by GetInfo3.
	 */
	public byte TIPO;
	public String FECHA;
	public int NUMERO;
	public String CONCEPTO;
	public String CTA;
	public String REFERENCIA;
	public double IMPORTE;
	public byte PAGO;
	public DBEmp.ESync SYNC;

	/**
	 * The parameter order (cta, ref before concepto) follows the column order of the query in Get
	 * rather than the field order.
	 */
	public CGastos(byte tipo, String fecha, int numero, String cta, String ref, String concepto, byte pago,
			double importe, DBEmp.ESync sync) {
		SYNC = sync;
		TIPO = tipo;
		FECHA = fecha;
		NUMERO = numero;
		CONCEPTO = concepto;
		IMPORTE = importe;
		PAGO = pago;
		CTA = cta;
		REFERENCIA = ref;
	}

	public CGastos() {
		TIPO = 0;
		SYNC = DBEmp.ESync.NONE;
		FECHA = CONCEPTO = CTA = REFERENCIA = "";
		NUMERO = 0;
		IMPORTE = 0;
		PAGO = 0;
	}

	static public int getMasterIndex() {
		return 12;
	}

	static public boolean Delete(DBEmp db, CGastos gasto, boolean sync) {
		return db.Delete(TABLE_NAME, "TIPO=? AND FECHA=? AND NUMERO=?",
				new String[] { String.valueOf(gasto.TIPO), gasto.FECHA, String.valueOf(gasto.NUMERO) }, sync);
	}

	static public int DeleteAll(DBEmp db) {
		return db.DeleteAll(TABLE_NAME);
	}

	/**
	 * numero is the number to match or move from, and for BUS it is the search text; only numero
	 * is defaulted to an empty string when null. fecha is not used by BUS. The last flag goes
	 * straight to db.Get as its final argument.
	 */
	static public CGastos[] Get(DBEmp db, String tipo, String fecha, String numero, EReadMaster type, int max,
			boolean sync) {
		String clauseWhere = null;
		String[] ArgsWhere = null;
		String clauseOrderBy = null;
		String limit = null;

		if (null == numero)
			numero = "";

		final ArrayList<CGastos> lRet = new ArrayList<CGastos>();

		final DBEmp.IOnCursor onCursor = new DBEmp.IOnCursor() {

			@Override
			public void onCursor(Cursor cursor) {
				// Index 3 is CTA, 4 is REFERENCIA and 5 is CONCEPTO, matching the column array
				// below, not the order in which the fields are declared.
				CGastos grupo = new CGastos((byte) cursor.getInt(0), cursor.getString(1), cursor.getInt(2),
						cursor.getString(3), cursor.getString(4), cursor.getString(5), (byte) cursor.getInt(6),
						cursor.getDouble(7), DBEmp.Code2Sync(cursor.getInt(8)));
				lRet.add(grupo);
			}

		};
		switch (type) {
		case ID:
			clauseWhere = "TIPO=? AND FECHA=? AND NUMERO=?";
			ArgsWhere = new String[] { tipo, fecha, numero };
			break;
		// Example: with numbers 1, 3 and 7 stored for the same type and date and numero 3, this
		// yields 7; records on other dates are never reached by SIG or ANT.
		case SIG:
			clauseWhere = "TIPO=? AND FECHA=? AND NUMERO>?";
			ArgsWhere = new String[] { tipo, fecha, numero };
			clauseOrderBy = "NUMERO ASC";
			limit = "1";
			break;
		case ANT:
			clauseWhere = "TIPO=? AND FECHA=? AND NUMERO<?";
			ArgsWhere = new String[] { tipo, fecha, numero };
			clauseOrderBy = "NUMERO DESC";
			limit = "1";
			break;
		// The base filter keeps to the given type, and CWhereRet adds the search text over
		// CONCEPTO, IMPORTE and FECHA together with the row cap max.
		case BUS:

			CWhereRet where = CWhereRet.CreateWhere("TIPO=?", new String[] { tipo }, new String[] { "CONCEPTO",
					"IMPORTE", "FECHA" }, numero, max);

			clauseWhere = where.Where;
			ArgsWhere = where.WhereParms;
			limit = where.Limit;

			break;
		}
		db.Get(TABLE_NAME, new String[] { "TIPO", "FECHA", "NUMERO", "CTA", "REFERENCIA", "CONCEPTO", "PAGO",
				"IMPORTE", "SYNC" }, clauseWhere, ArgsWhere, clauseOrderBy, limit,
				onCursor, sync);

		return lRet.toArray(new CGastos[lRet.size()]);
	}

	/**
	 * A null record returns false. The byte type and int number are turned into strings so that
	 * they can fill the three key parameters.
	 */
	static public boolean Save(DBEmp db, CGastos gasto, boolean encode, boolean sync) {
		if (null == gasto)
			return false;

		ContentValues cv = new ContentValues();

		cv.put("TIPO", gasto.TIPO);
		cv.put("FECHA", gasto.FECHA);
		cv.put("NUMERO", gasto.NUMERO);
		cv.put("CONCEPTO", gasto.CONCEPTO);
		cv.put("PAGO", gasto.PAGO);
		cv.put("IMPORTE", gasto.IMPORTE);
		cv.put("CTA", gasto.CTA);
		cv.put("REFERENCIA", gasto.REFERENCIA);

		// No updateamos SYNC, eso es critico

		return db.Save(TABLE_NAME, cv, encode ? "TIPO=? AND FECHA=? AND NUMERO=?" : null,
				new String[] { String.valueOf(gasto.TIPO), gasto.FECHA, String.valueOf(gasto.NUMERO) }, sync);
	}

	@Override
	public void SelectMenu(Activity parent, Resources res, int op) {

	}

	@Override
	public CMasterCol[] GetCols(Resources res, boolean key) {
		if (key) {

			// The number key accepts 0 through 99999 and starts from the text 00001. It is
			// returned after the type combo and the date, so the key columns run TIPO, FECHA,
			// NUMERO.
			CMasterCol col = CUtilCols.CreateInt("NUMERO", R.string.master_cod, 0, 99999, true, true);

			col.DEFAULT_TXT = "00001";

			return new CMasterCol[] {
					CUtilCols.CreateCombo("TIPO", R.string.master_tipo, R.array.tipo_gasto, 0),
					CUtilCols.CreateDate("FECHA", R.string.date, true, true), col };
		} else {

			CMasterCol colCon = CUtilCols.CreateTxt("CONCEPTO", R.string.master_con, 50);
			// Suggestions are the CONCEPTO values already stored in GASTOS, fetched through
			// emp.GetList each time GetArray is called.
			colCon.AUTO = new CMasterCol.OnAutoComplete() {

				@Override
				public String[] GetArray(DBEmp emp) {
					List<String> lArray = emp.GetList(TABLE_NAME, "CONCEPTO", null, null, "CONCEPTO",
							"CONCEPTO", null);

					return lArray.toArray(new String[lArray.size()]);
				}

			};

			// The account column looks up clients through CClientes, with LIB.CURRENT.MAX_CLI as
			// its length. IMPORTE accepts values from minus to plus 99999999.0.
			return new CMasterCol[] {
					CUtilCols.CreateInfo("CTA", R.string.master_cta, LIB.CURRENT.MAX_CLI, false, new CClientes()),
					colCon,
					CUtilCols.CreateTxt("REFERENCIA", R.string.master_ref, 50),
					CUtilCols.CreateCombo("PAGO", R.string.master_tipo, R.array.tipo_pago, 0),
					CUtilCols.CreateReal("IMPORTE", R.string.cant_i, -99999999.0, 99999999.0, true),
					CUtilCols.CreateCategory(R.string.imagen), CUtilCols.CreateImage(), };
		}
	}

	// Returns true when no record was found
	@Override
	public boolean Read(DBEmp dbl, DBEmp dbs, Map<String, String> key, Map<String, String> fields) {
		// All three key entries must be present, or toString throws a NullPointerException.
		String tipo = key.get("TIPO").toString();
		String fecha = key.get("FECHA").toString();
		String num = key.get("NUMERO").toString();

		CGastos[] gastos = Get(dbl, tipo, fecha, num, EReadMaster.ID, 0, true);

		if (null == gastos || 0 == gastos.length) {
			return true;
		} else {
			CopyThis(gastos[0]);
			RPut(key, fields);
			return false;
		}
	}

	@Override
	public boolean ReadNext(DBEmp dbl, DBEmp dbs, boolean next, Map<String, String> key, Map<String, String> fields) {
		String tipo = key.get("TIPO").toString();
		String fecha = key.get("FECHA").toString();
		String num = key.get("NUMERO").toString();

		CGastos[] gastos = Get(dbl, tipo, fecha, num, next ? EReadMaster.SIG : EReadMaster.ANT, 0, true);

		// Unlike Read, true here means a neighbouring record was found and loaded.
		if (null == gastos || 0 == gastos.length) {
			return false;
		} else {
			CopyThis(gastos[0]);
			RPut(key, fields);
			return true;
		}
	}

	public void CopyThis(CGastos gasto) {
		TIPO = gasto.TIPO;
		FECHA = gasto.FECHA;
		NUMERO = gasto.NUMERO;
		CONCEPTO = gasto.CONCEPTO;
		PAGO = gasto.PAGO;
		IMPORTE = gasto.IMPORTE;
		CTA = gasto.CTA;
		REFERENCIA = gasto.REFERENCIA;
	}

	public void RPut(Map<String, String> key, Map<String, String> fields) {
		key.put("TIPO", String.valueOf(TIPO));
		key.put("FECHA", FECHA);
		key.put("NUMERO", String.valueOf(NUMERO));

		fields.put("CONCEPTO", CONCEPTO);
		fields.put("PAGO", String.valueOf(PAGO));
		fields.put("IMPORTE", String.valueOf(IMPORTE));
		fields.put("CTA", CTA);
		fields.put("REFERENCIA", REFERENCIA);
	}

	@Override
	public boolean F2WithImage() {
		return false;
	}

	@Override
	public boolean Save(DBEmp dbl, DBEmp dbs, Map<String, String> cv) {
		// Byte.parseByte throws for non-numeric text or values outside -128 to 127, and the other
		// parses throw on bad input too, so the map must hold valid numbers for TIPO, PAGO, NUMERO
		// and IMPORTE.
		TIPO = Byte.parseByte(cv.get("TIPO"));
		FECHA = cv.get("FECHA");
		NUMERO = Integer.parseInt(cv.get("NUMERO"));
		CONCEPTO = cv.get("CONCEPTO");
		PAGO = Byte.parseByte(cv.get("PAGO"));
		IMPORTE = Double.parseDouble(cv.get("IMPORTE"));
		CTA = cv.get("CTA");
		REFERENCIA = cv.get("REFERENCIA");
		return Save(dbl, this, true, false);
	}

	@Override
	public boolean Delete(DBEmp dbl, DBEmp dbs) {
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
	public String GetCode1() {
		return String.valueOf(TIPO);
	}

	@Override
	public String GetCode2() {
		return FECHA;
	}

	@Override
	public String GetCode3() {
		return String.valueOf(NUMERO);
	}

	@Override
	public String GetInfo(DBEmp db, String CodCli) {
		// Always null for this table.
		return null;
	}

	@Override
	public String GetInfoCode(Resources res) {
		// Produces the formatted date, a line break, and then NUMERO passed through LIB.StrCero
		// with width 5.
		String ret = LIB.DataEspFromArray(LIB.Date2Array(FECHA));
		ret += "\n";
		ret += LIB.StrCero(String.valueOf(NUMERO), 5);
		return ret;
	}

	@Override
	public String GetInfo1(Resources res) {
		return CONCEPTO;
	}

	@Override
	public String GetInfo2(Resources res) {
		// Uses Java's double formatting, so 10 shows as 10.0 and 12.5 as 12.5.
		return String.valueOf(IMPORTE);
	}

	@Override
	public String GetInfo3(Resources res) {
		// A PAGO outside the bounds of the tipo_pago array throws here, and the catch turns that
		// into an empty string.
		try {
			return res.getStringArray(R.array.tipo_pago)[PAGO];
		} catch (Exception e) {

		}
		return "";
	}

	@Override
	public ISearch[] Search(DBEmp db, String tipo, String fecha, String finder, int topper) {
		// The fecha argument is not used; an empty date is passed, and finder serves as the search
		// text.
		return Get(db, tipo, "", finder, EReadMaster.BUS, topper, true);
	}

	@Override
	public byte[] GetLogo(DBEmp emp) {
		// The image key joins type, date and number with no separator; for example, TIPO 2 and
		// NUMERO 15 give "2", then FECHA, then "15". A logo is returned only when exactly one
		// image matches.
		CImg[] imgs = CImg.Get(emp, CImg.EType.GASTOS, String.valueOf(TIPO) + FECHA + String.valueOf(NUMERO), true, true);

		if (null == imgs || 1 != imgs.length)
			return null;

		return imgs[0].TLOGO;
	}

	@Override
	public String GetTableSync() {
		return "GASTOS";
	}
}
