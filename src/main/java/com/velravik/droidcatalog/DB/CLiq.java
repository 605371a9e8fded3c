/*
 * Maps rows of the MLIQ table, keyed by NUM, to objects and back, and serves them to a generic
 * master screen through ITable and ISearch. The static Get, Save and Delete hold the SQL, and the
 * instance methods convert between string maps and fields on top of them. Read and ReadNext load a
 * record into this object and copy it out with RPut, while Save parses the map into fields before
 * storing. GetCols describes the edit form, in which several fields are made read-only.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

public class CLiq implements ITable, ISearch {

	public static String TABLE_NAME="MLIQ";
	
	public int NUM=0;
	public String FECHA="";
	public String FPAGO="";
	public String INFO="";
	public String DATA="";
	public String OBSERV="";
	public double IMPORTE=0;
	public int DATANUM=0;
	
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;
	
	public CLiq() {
	}
	
	public CLiq(int num, String fecha, String fpago, String info, String data, String observ, double importe, int datanum, DBEmp.ESync sync) {
		NUM=num;
		FECHA=fecha;
		FPAGO=fpago;
		INFO=info;
		DATA=data;
		OBSERV=observ;
		IMPORTE=importe;
		DATANUM=datanum;
		SYNC=sync;
	}

	@Override
	public String GetTableSync() {
		return "MLIQ";
	}

	public static boolean Delete(DBEmp db, CLiq item, boolean delete) {
		// Rows of the RECIBOS history table that point to this NUM through NUM_LIQ are unlinked
		// first, with NUM_LIQ emptied and TOT_LIQ set to 0. Only then is the MLIQ row removed, and
		// the update runs whatever the delete's result.
		ContentValues values=new ContentValues();
		values.put("NUM_LIQ", "");
		values.put("TOT_LIQ", 0.0);
		db.Update(CHistorico.TABLE_NAME(CHistorico.EType.RECIBOS), values, "NUM_LIQ=?", new String[] { String.valueOf(item.NUM) });
		return db.Delete(TABLE_NAME, "NUM=?", new String[] { String.valueOf(item.NUM) }, delete);
	}
	
	public static int DeleteAll(DBEmp db) {
		return db.DeleteAll(TABLE_NAME);
	}

	public static CLiq[] Get(DBEmp db, String value, EReadMaster type, int record, boolean delete) {
		// A null value becomes "", so the argument arrays never hold null.
		if (value == null) value = "";
		String where=null;
		String [] args=null;
		String order=null;
		String limit=null;
		// BUS hands filtering over NUM and OBSERV to CWhereRet together with record, and ID
		// matches one NUM. ANT and SIG return the single nearest record below or above value; for
		// example, value "12" with ANT gives NUM 11, or the next lower one if 11 is absent. Any
		// other type leaves where null and reads the whole table.
		switch (type) {
			case BUS:
				CWhereRet ret = CWhereRet.CreateWhere(null, null, new String[] { "NUM", "OBSERV" }, value, record);
				where=ret.Where;
				args=ret.WhereParms;
				limit=ret.Limit;
				break;
			case ID:
				where="NUM=?";
				args=new String[]{value};
				break;
			case ANT:
				where="NUM<?";
				args=new String[]{value};
				order="NUM DESC";
				limit="1";
				break;
			case SIG:
				where="NUM>?";
				args=new String[]{value};
				order="NUM ASC";
				limit="1";
				break;
			default:
				break;
		}
		final ArrayList<CLiq> list = new ArrayList<CLiq>();
		db.Get(TABLE_NAME, new String[] { "NUM", "FECHA", "FPAGO", "INFO", "DATA", "OBSERV", "IMPORTE", "DATANUM", "SYNC" }, where, args, order, limit, new DBEmp.IOnCursor(){
			public void onCursor(Cursor c) {
				CLiq item = new CLiq(c.getInt(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getDouble(6), c.getInt(7), DBEmp.Code2Sync(c.getInt(8)));
				list.add(item);
			}
		}, delete);
		return list.toArray(new CLiq[list.size()]);
	}

	/**
	 * SYNC is not written, and with where false the NUM argument is still passed alongside a null
	 * where.
	 */
	public static boolean Save(DBEmp db, CLiq item, boolean where, boolean delete) {
		if (item == null) return false;
		ContentValues values = new ContentValues();
		values.put("NUM", item.NUM);
		values.put("FECHA", item.FECHA);
		values.put("FPAGO", item.FPAGO);
		values.put("INFO", item.INFO);
		values.put("DATA", item.DATA);
		values.put("OBSERV", item.OBSERV);
		values.put("IMPORTE", item.IMPORTE);
		values.put("DATANUM", item.DATANUM);
		return db.Save(TABLE_NAME, values, (where ? "NUM=?" : null), new String[] { String.valueOf(item.NUM) }, delete);
	}
	
	/**
	 * Result columns 1 to 8 follow the order given in GetMysqlFields, and any read or conversion
	 * error yields null instead of an exception.
	 */
	public static CLiq CreateFromMysql(ResultSet res, DBEmp.ESync sync) {
		try {
			return new CLiq(res.getInt(1), res.getString(2), res.getString(3), res.getString(4), res.getString(5), res.getString(6), res.getDouble(7), res.getInt(8), sync);
		}
		catch (Exception ex) {
			return null;
		}
	}
	
	public static String GetMysqlFields() {
		return "NUM,FECHA,FPAGO,INFO,DATA,OBSERV,IMPORTE,DATANUM";
	}
	
	public static int getMasterIndex() {
		return 7;
	}

	/**
	 * In search mode only NUM is offered, as an integer from 0 to 99999; otherwise the full form
	 * is returned in display order with a category and a group marker between the fields.
	 */
	@Override
	public CMasterCol[] GetCols(final Resources r, boolean search) {
		// Si es para los filtros de la navegación
		if (search) return new CMasterCol[] { CUtilCols.CreateInt("NUM", R.string.master_cod , 0, 99999, true, true) };
		// Si es para nueva liquidación
		final CMasterCol fecha = CUtilCols.CreateDate("FECHA", R.string.master_desc, false, true);
		final CMasterCol fpago = CUtilCols.CreateInfo("FPAGO", R.string.master_fpago, 5, true, new CFpago());
		final CMasterCol info = CUtilCols.CreateMultiTxt("INFO", R.string.master_info, 4);
		final CMasterCol data = CUtilCols.CreateMultiTxt("DATA", -1, 4);
		final CMasterCol observ = CUtilCols.CreateMultiTxt("OBSERV", R.string.master_obs, 2);
		final CMasterCol importe = CUtilCols.CreateReal("IMPORTE", R.string.master_imp_ent);
		final CMasterCol datanum = CUtilCols.CreateInt("DATANUM", R.string.master_num_rec, 0, 999999, false, false);
		// The DATA editor is set to GONE, while the callbacks below leave their editors visible
		// but neither focusable nor clickable.
		data.ON_FINISH=new CMasterCol.OnFinish(){
			public void Finish(Context ctx, DBEmp db, DBEmp dbWeb, View[] views) {
				data.VEDIT.setVisibility(View.GONE);
			}
		};
		fpago.ON_FINISH=new CMasterCol.OnFinish(){
			public void Finish(Context ctx, DBEmp db, DBEmp dbWeb, View[] views) {
				fpago.VEDIT.setFocusable(false);
				fpago.VEDIT.setClickable(false);
			}
		};
		info.ON_FINISH=new CMasterCol.OnFinish(){
			public void Finish(Context ctx, DBEmp db, DBEmp dbWeb, View[] views) {
				info.VEDIT.setFocusable(false);
				info.VEDIT.setClickable(false);
			}
		};
		importe.ON_FINISH=new CMasterCol.OnFinish(){
			public void Finish(Context ctx, DBEmp db, DBEmp dbWeb, View[] views) {
				importe.VEDIT.setFocusable(false);
				importe.VEDIT.setClickable(false);
			}
		};
		datanum.ON_FINISH=new CMasterCol.OnFinish(){
			public void Finish(Context ctx, DBEmp db, DBEmp dbWeb, View[] views) {
				datanum.VEDIT.setFocusable(false);
				datanum.VEDIT.setClickable(false);
			}
		};
		return new CMasterCol[] {
			fecha,
			fpago,
			CUtilCols.CreateCategory(R.string.extra),
			info,
			data,
			observ,
			CUtilCols.CreateGroupTwo(),
			importe,
			datanum };
	}

	@Override
	public void CreateContextMenu(Activity act, ContextMenu menu, Resources r) {
	}

	@Override
	public void SelectMenu(Activity act, Resources r, int itemId) {
	}

	/**
	 * Returns true when no record with this NUM exists and false after loading one, which is the
	 * opposite sense of ReadNext; on success the fields are copied in and written back to the
	 * maps.
	 */
	@Override
	public boolean Read(DBEmp db, DBEmp dbWeb, Map<String, String> from, Map<String, String> to) {
		CLiq[] items = Get(db, from.get("NUM").toString(), EReadMaster.ID, 0, true);
		if (items == null || items.length==0) {
			return true;
		}
		CopyThis(items[0]);
		RPut(from, to);
		return false;
	}
	
	public void CopyThis(CLiq item) {
		NUM = item.NUM;
		FECHA = item.FECHA;
		FPAGO = item.FPAGO;
		INFO = item.INFO;
		DATA = item.DATA;
		OBSERV = item.OBSERV;
		IMPORTE = item.IMPORTE;
		DATANUM = item.DATANUM;
	}
	
	/**
	 * NUM goes into from, which is where Read and ReadNext take the key from, and the other fields
	 * go into to as strings; for example, IMPORTE 12.5 becomes "12.5".
	 */
	public void RPut(Map<String, String> from, Map<String, String> to) {
		from.put("NUM", String.valueOf(NUM));
		to.put("FECHA", FECHA);
		to.put("FPAGO", FPAGO);
		to.put("INFO", INFO);
		to.put("DATA", DATA);
		to.put("OBSERV", OBSERV);
		to.put("IMPORTE", String.valueOf(IMPORTE));
		to.put("DATANUM", String.valueOf(DATANUM));
	}

	/**
	 * A missing or non-numeric NUM, IMPORTE or DATANUM throws before any field after it is set and
	 * before anything is stored; the row is then matched on NUM with delete false.
	 */
	@Override
	public boolean Save(DBEmp db, DBEmp dbWeb, Map<String, String> from) {
		// Copia los datos
		NUM = Integer.parseInt(from.get("NUM"));
		FECHA = from.get("FECHA");
		FPAGO = from.get("FPAGO");
		INFO = from.get("INFO");
		DATA = from.get("DATA");
		OBSERV = from.get("OBSERV");
		IMPORTE = Double.parseDouble(from.get("IMPORTE"));
		DATANUM = Integer.parseInt(from.get("DATANUM"));
		// Guarda los datos
		return CLiq.Save(db, this, true, false);
	}

	@Override
	public boolean Delete(DBEmp db, DBEmp dbWeb) {
		return CLiq.Delete(db, this, false);
	}

	/**
	 * Steps from the NUM in from to the next higher record when next is set, or the next lower one
	 * otherwise. It returns false and leaves the fields and maps untouched when there is none, for
	 * example at the last record.
	 */
	@Override
	public boolean ReadNext(DBEmp db, DBEmp dbWeb, boolean next, Map<String, String> from, Map<String, String> to) {
		CLiq[] items = CLiq.Get(db, from.get("NUM").toString(), ((next) ? EReadMaster.SIG : EReadMaster.ANT), 0, true);
		if (items == null || items.length==0) {
			return false;
		}
		CopyThis(items[0]);
		RPut(from, to);
		return true;
	}

	@Override
	public void CSS(TextView row1, TextView row2, TextView row3, TextView row4) {
	}

	@Override
	public boolean HasCss() {
		return false;
	}

	/**
	 * Only row2 is used as the search text: search and row1 are ignored, and record is passed on
	 * to CWhereRet.
	 */
	@Override
	public ISearch[] Search(DBEmp db, String search, String row1, String row2, int record) {
		return Get(db, row2, EReadMaster.BUS, record, true);
	}

	@Override
	public byte[] GetLogo(DBEmp db) {
		return null;
	}

	/**
	 * Returns NUM passed through LIB.StrCero with 5, and GetInfoCode returns the same string.
	 */
	@Override
	public String GetCode1() {
		return LIB.StrCero(String.valueOf(NUM), 5);
	}

	@Override
	public String GetCode2() {
		return null;
	}

	@Override
	public String GetCode3() {
		return null;
	}

	/**
	 * Looks up id1 in the table instead of using this object's fields, and returns null when no
	 * record matches.
	 */
	@Override
	public String GetInfo(DBEmp db, String id1) {
		CLiq[] items = CLiq.Get(db, id1, EReadMaster.ID, 0, true);
		if (items == null || items.length==0) {
			return null;
		}
		return items[0].INFO;
	}

	@Override
	public String GetInfo1(Resources r) {
		return INFO;
	}

	@Override
	public String GetInfoCode(Resources r) {
		return LIB.StrCero(String.valueOf(NUM), 5);
	}

	@Override
	public String GetInfo2(Resources r) {
		return OBSERV;
	}

	@Override
	public String GetInfo3(Resources r) {
		return null;
	}

	@Override
	public boolean F2WithImage() {
		return false;
	}

}
