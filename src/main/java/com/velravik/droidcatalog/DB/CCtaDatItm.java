/*
 * Maps rows of the CTADATIT table, keyed by account, type and numeric code and holding four
 * description lines, between the database reached through DBEmp and the generic master screens
 * served through ITable and ISearch. The static Get builds a selection for one of four read modes
 * and turns each cursor row into an instance, while Save and Delete write by the same three-part
 * key. The instance methods copy values between the object and the screen's key and value maps.
 * Search fills a static type-name map that GetInfo1 later reads.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CCtaDatItm implements ITable, ISearch {
	public static String TABLE_NAME="CTADATIT";
	/**
	 * Shared by all instances: null until a Search loads it, then maps a type code to its name.
	 */
	static Map<String,String> tipos;
	public String CTA="";
	public String TIPO="";
	public int COD=1;
	public String DESC_1="";
	public String DESC_2="";
	public String DESC_3="";
	public String DESC_4="";
	/**
	 * Get fills this from the SYNC column, but Save does not include it in the values it writes.
	 */
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;
	
	public CCtaDatItm() {
		super();
	}

	public CCtaDatItm(String cta, String tipo, int cod,
			String desc_1, String desc_2, String desc_3, String desc_4,
			DBEmp.ESync sync) {
		super();
		CTA = cta;
		TIPO = tipo;
		COD = cod;
		DESC_1 = desc_1;
		DESC_2 = desc_2;
		DESC_3 = desc_3;
		DESC_4 = desc_4;
		SYNC = sync;
	}
	
	public static boolean Delete(DBEmp emp, CCtaDatItm mod, boolean sin_sync) {
		return emp.Delete(TABLE_NAME, "CTA=? AND TIPO=? AND COD=? ", new String[]{mod.CTA, mod.TIPO, String.valueOf(mod.COD)},sin_sync);
	}
	
	public static int DeleteAll(DBEmp emp) {
		return emp.DeleteAll(TABLE_NAME);
	}

	/**
	 * Null tipo or cod become empty strings so the length checks and query arguments below work;
	 * page only matters in BUS mode.
	 */
	public static CCtaDatItm[]  Get(DBEmp emp, String cta, String tipo, String cod, EReadMaster tp, int page, boolean sin_sync) {
		tipo=tipo==null ? "" : tipo;
		cod=cod==null ? "" : cod;
		final List<CCtaDatItm> arr=new ArrayList<CCtaDatItm>();
		DBEmp.IOnCursor cur=new DBEmp.IOnCursor() {				
				@Override
				public void onCursor(Cursor c) {
					CCtaDatItm itm=new CCtaDatItm(c.getString(0), c.getString(1), c.getInt(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), DBEmp.Code2Sync(c.getInt(7)));					
					arr.add(itm);					
				}
			};
		String sele=null;
		String sort=null;
		String[] selearg=null;
		String lim=null;
		switch(tp) {
		case BUS:
			// The type filter is added only when tipo is non-empty, and cod acts as the search
			// text matched against the descriptions and COD; CWhereRet returns the where clause,
			// its arguments and the page limit.
			CWhereRet ret=CWhereRet.CreateWhere(tipo.length()==0 ?  "CTA=?" : "CTA=? AND TIPO=?" , tipo.length()==0 ? new String[] {cta} : new String[] {cta, tipo}, new String[] {"DESC_1","DESC_2","DESC_3", "DESC_4", "COD"}, cod, page);
			sele=ret.Where;
			selearg=ret.WhereParms;
			lim=ret.Limit;
			break;
		case ID:
			sele="CTA=? AND TIPO=? AND COD=?";
			selearg=new String[] {cta, tipo, cod};
			break;
		// Smallest code above cod: with codes 3, 7 and 9 and cod "7", this returns the row with 9.
		case SIG:
			sele="CTA=? AND TIPO=? AND COD>?";
			selearg=new String[] {cta, tipo, cod};
			sort="COD ASC";
			lim="1";
			break;
		// Largest code below cod: with codes 3, 7 and 9 and cod "7", this returns the row with 3.
		case ANT:
			sele="CTA=? AND TIPO=? AND COD<?";
			selearg=new String[] {cta, tipo, cod};
			sort="COD DESC";
			lim="1";
			break;
		}
		// The column order must match the indexes 0 to 7 read in onCursor.
		emp.Get(TABLE_NAME, new String[] {"CTA", "TIPO", "COD", "DESC_1", "DESC_2", "DESC_3", "DESC_4", "SYNC"}, sele , selearg, sort, lim, cur,sin_sync);
		return arr.toArray(new CCtaDatItm[arr.size()]);
	}
	
	/**
	 * A null mod returns false. The key clause is passed only when insert is true; otherwise the
	 * clause is null while the key arguments are still passed.
	 */
	public static boolean Save(DBEmp emp, CCtaDatItm mod, boolean insert, boolean sin_sync) {
		if(mod==null) return false;
		ContentValues val=new ContentValues();
		val.put("CTA", mod.CTA);
		val.put("TIPO", mod.TIPO);
		val.put("COD", mod.COD);
		val.put("DESC_1", mod.DESC_1);
		val.put("DESC_2", mod.DESC_2);
		val.put("DESC_3", mod.DESC_3);
		val.put("DESC_4", mod.DESC_4);
		return emp.Save(TABLE_NAME, val, insert ? "CTA=? AND TIPO=? AND COD=?" : null, new String[]{mod.CTA,mod.TIPO,String.valueOf(mod.COD)},sin_sync);
	}

	//mysql 
	public static CCtaDatItm CreateFromMysql(ResultSet rs, DBEmp.ESync s) {
		CCtaDatItm itm;
		// Positions 1 to 7 follow the order in GetMysqlFields; any exception while reading gives
		// null.
		try {
			itm = new CCtaDatItm(rs.getString(1),rs.getString(2),rs.getInt(3),rs.getString(4),
					rs.getString(5),rs.getString(6),rs.getString(7), s);
			return itm;
		}
		catch(Exception e) {
			return null;
		}
	}
	
	//interfaces
	@Override
	public CMasterCol[] GetCols(Resources res, boolean filtro) {
		if(filtro) {
			// The code column accepts 0 to 99999, which fits the five-wide code form used by
			// GetInfoCode and GetLogo.
			CMasterCol col=CUtilCols.CreateInt("COD", R.string.master_cod, 0, 99999, true, true);
			col.DEFAULT_TXT="00001";
			return new CMasterCol[] {CUtilCols.CreateInfo("CTA", R.string.master_cta, LIB.CURRENT.MAX_CLI, false, new CClientes()),
					CUtilCols.CreateInfo("TIPO", R.string.master_tipo, 5, false, new CCtaDat()),
						col};
		}
		return new CMasterCol[] {
				CUtilCols.CreateCategory(R.string.master_vals),
				CUtilCols.CreateTxt("DESC_1",-1,50),
				CUtilCols.CreateTxt("DESC_2",-1,50),
				CUtilCols.CreateTxt("DESC_3",-1,50),
				CUtilCols.CreateTxt("DESC_4",-1,50),
				CUtilCols.CreateCategory(R.string.imagen),
				CUtilCols.CreateImage()
		};
	}

	@Override
	public boolean Read(DBEmp emp, DBEmp aux, Map<String, String> rmap,
			Map<String, String> ric) {
		// rmap must hold CTA, TIPO and COD, or toString throws. This returns true when no row
		// matches, which is the reverse of ReadNext.
		CCtaDatItm[] arr=Get(emp,rmap.get("CTA").toString(),rmap.get("TIPO").toString(),rmap.get("COD").toString(),
				EReadMaster.ID,0,true);
		if(arr==null || arr.length==0) return true;
		CopyThis(arr[0]);
		RPut(rmap,ric);
		return false;
	}

	@Override
	public boolean ReadNext(DBEmp emp, DBEmp aux, boolean is_next, Map<String, String> rmap,
			Map<String, String> ric) {
		// Returns true only when a neighbouring row was found and loaded into this object and the
		// maps.
		CCtaDatItm[] arr=Get(emp,rmap.get("CTA").toString(),rmap.get("TIPO").toString(),rmap.get("COD").toString(),
				is_next ? EReadMaster.SIG : EReadMaster.ANT,0,true);
		if(arr==null || arr.length==0) return false;
		CopyThis(arr[0]);
		RPut(rmap,ric);
		return true;
	}

	/**
	 * SYNC is not copied, so it keeps this object's previous value.
	 */
	public void CopyThis(CCtaDatItm d) {
		CTA=d.CTA;
		TIPO=d.TIPO;
		COD=d.COD;
		DESC_1=d.DESC_1;
		DESC_2=d.DESC_2;
		DESC_3=d.DESC_3;
		DESC_4=d.DESC_4;
	}

	public void RPut(Map<String, String> rmap,
			Map<String, String> ric) {
		// The key fields go into rmap and the descriptions go into ric.
		rmap.put("CTA",CTA);
		rmap.put("TIPO",TIPO);
		rmap.put("COD",String.valueOf(COD));
		ric.put("DESC_1", DESC_1);
		ric.put("DESC_2", DESC_2);
		ric.put("DESC_3", DESC_3);
		ric.put("DESC_4", DESC_4);
	}
	
	@Override
	public boolean Save(DBEmp emp, DBEmp aux, Map<String, String> rmap) {
		CTA=rmap.get("CTA");
		TIPO=rmap.get("TIPO");
		// COD must parse as an integer, or NumberFormatException is thrown; "00012" becomes 12.
		COD=Integer.parseInt(rmap.get("COD"));
		DESC_1=rmap.get("DESC_1");
		DESC_2=rmap.get("DESC_2");
		DESC_3=rmap.get("DESC_3");
		DESC_4=rmap.get("DESC_4");
		return Save(emp,this,true,false);
	}

	@Override
	public String GetTableSync() {
		return "CTADATIT";
	}
	
	public static String GetMysqlFields() {
		return "CTA,TIPO,COD,DESC_1,DESC_2,DESC_3,DESC_4";
	}

	@Override
	public boolean Delete(DBEmp emp, DBEmp aux) {
		return Delete(emp,this,false);
	}

	@Override
	public String GetCode1() {
		return CTA;
	}

	@Override
	public String GetCode2() {
		return TIPO;
	}

	@Override
	public String GetCode3() {
		return String.valueOf(COD);
	}

	@Override
	public String GetInfoCode(Resources res) {
		return TIPO+"-"+LIB.StrCero(String.valueOf(COD), 5);
	}

	@Override
	public String GetInfo1(Resources r) {
		// Gives "?" when the type map is not loaded yet or has no entry for TIPO.
		return tipos!=null && tipos.containsKey(TIPO) ? tipos.get(TIPO) : "?";
	}

	@Override
	public String GetInfo2(Resources r) {
		return DESC_1;
	}

	@Override
	public String GetInfo3(Resources r) {
		String msg=DESC_2;
		// Each non-empty line is added, separated by a new line. For example, "", "C", "D" gives "C\nD".
		if(DESC_3.length()>0) msg+=(msg.length()>0?"\n":"")+DESC_3;
		if(DESC_4.length()>0) msg+=(msg.length()>0?"\n":"")+DESC_4;
		return msg;
	}

	@Override
	public byte[] GetLogo(DBEmp aux) {
		// The image key joins the account, the type and the five-wide code; a logo is returned
		// only when exactly one image matches.
		CImg[] arr=CImg.Get(aux, CImg.EType.INTERES, CTA+TIPO+LIB.StrCero(String.valueOf(COD), 5), true, true);	
		return (arr==null || arr.length!=1) ? null : arr[0].TLOGO;	
	}

	/**
	 * Each instance clears the shared type map on its first Search, so the types are loaded again
	 * once per instance.
	 */
	boolean busca=true;
	@Override
	public ISearch[] Search(DBEmp aux, String cta, String query, String oper,
			int page) {
		if(busca) {
			if(tipos!=null) {
				tipos.clear();
				tipos=null;
			}
			busca=false;	
		}
		if(tipos==null) {
			// CWhereRet.MAX is set to -1 for this one type read and put back right after, so other
			// searches keep their limit.
			int savemax= CWhereRet.MAX;
			CWhereRet.MAX=-1;
			CCtaDat[] arr=CCtaDat.Get(aux, "", EReadMaster.BUS, 0, true);
			CWhereRet.MAX=savemax;
			if(arr!=null) {
				tipos=new HashMap<String, String>();
				// The loop runs from the end, so for a duplicate code the earlier entry in the
				// array wins.
				for(int i=arr.length-1; i>=0; i--) tipos.put(arr[i].COD, arr[i].NAME);
			}
		}
		// query is used as the type filter and oper as the search text.
		return Get(aux,cta,query,oper,EReadMaster.BUS,page,true);
	}
	
	@Override
	public boolean HasCss() {
		return false;
	}

	@Override
	public void CSS(TextView _0, TextView _1, TextView _2, TextView _3) {
	}

	public static int getMasterIndex() {
		return 25;
	}

	@Override
	public void CreateContextMenu(Activity act, ContextMenu cm, Resources res) {
	}

	@Override
	public void SelectMenu(Activity act, Resources res, int opt) {
	}

	@Override
	public boolean F2WithImage() {
		return true;
	}

	@Override
	public String GetInfo(DBEmp db, String separ) {
		return null;
	}
	
}
