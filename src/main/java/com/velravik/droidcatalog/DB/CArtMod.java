/*
 * Maps rows of the ARTSMOD table, keyed by ART plus ADDART, to and from CArtMod objects, and
 * serves them to generic master-edit and search screens through ITable and ISearch. The static
 * Get, Save and Delete run the SQL through DBEmp. The instance methods move data between a CArtMod
 * and the string maps the screens use, with CopyThis and RPut copying after each lookup.
 * CreateFromMysql builds an object from a remote result set whose column order matches
 * GetMysqlFields.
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

public class CArtMod implements ITable,ISearch
{
	public static String TABLE_NAME="ARTSMOD";
	public String ART="";
	public String NAME="";
	
	public String ADDART="";
	public String TIVA="";
	public double CANT=1;
	public double PRECIO=0;
	public byte TIPO=0;

	// NO SE GUARDA 
	public int TMP_CANT=0;
	
	// GENERAL
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;

	public CArtMod() {}
	public CArtMod(String art,String modcode,String name,String iva,double cant,double precio,byte tipo, DBEmp.ESync sync)
	{
		ART=art;
		NAME=name;
		ADDART=modcode;
		TIVA=iva;
		CANT=cant;
		PRECIO=precio;
		TIPO=tipo;
		SYNC=sync;
	}
	
	public static boolean Delete(DBEmp DB, CArtMod r, boolean nosync)
	{
		return(DB.Delete(TABLE_NAME, "ART=? AND ADDART=?", new String[] {r.ART,r.ADDART}, nosync));
	}
	
	public static int DeleteAll(DBEmp DB)
	{
		return(DB.DeleteAll(TABLE_NAME));
	}
	
	
	
	/**
	 * Runs one query chosen by keys and collects every cursor row through onCursor, in the column
	 * order of fields below; the array is empty when nothing matches.
	 */
	public static CArtMod[] Get(DBEmp DB, String art, String modcode, EReadMaster keys, int max, boolean nosync)
	{
		// A null modcode becomes an empty string so it can still be bound as a parameter.
		if (modcode==null) modcode="";
		final ArrayList<CArtMod> list=new ArrayList<CArtMod>();
		DBEmp.IOnCursor onCursor=new DBEmp.IOnCursor()
        {
			@Override
			public void onCursor(Cursor c)
			{
				CArtMod r=new CArtMod(c.getString(0),c.getString(1),c.getString(2),c.getString(3),c.getDouble(4),c.getDouble(5),(byte)c.getInt(6), DBEmp.Code2Sync(c.getInt(7)));
				list.add(r);
			}
        };

		// Condiciones
		String where=null,orderby="TIPO,NAME",limit=null;
		String[] wheres=null;
		switch (keys)
		{
		case ID:
			where="ART=? AND ADDART=?";
			wheres=new String[] {art,modcode};
			break;
		// ANT and SIG fetch the neighbour of modcode within the same ART, one row each. With
		// ADDART values A, C and F and modcode C, ANT returns A and SIG returns F.
		case ANT:
			where="ART=? AND ADDART<?";
			wheres=new String[] {art,modcode};
			orderby="ADDART DESC";
			limit="1";
			break;
		case SIG:
			where="ART=? AND ADDART>?";
			wheres=new String[] {art,modcode};
			orderby="ADDART ASC";
			limit="1";
			break;
		// The filter and row limit come from CWhereRet, built around the fixed ART match, with
		// modcode matched against ADDART and NAME and capped by max.
		case BUS:
			CWhereRet where_ret=CWhereRet.CreateWhere("ART=?", new String[] {art}, new String[] {"ADDART","NAME"}, modcode, max);
			where=where_ret.Where;
			wheres=where_ret.WhereParms;
			limit=where_ret.Limit;
			break; 
		}

		// Ejecutar
		String[] fields={"ART","ADDART","NAME","TIVA","CANT","PRECIO","TIPO","SYNC"};
		DB.Get(TABLE_NAME, fields, where, wheres, orderby, limit, onCursor,nosync);
		
		CArtMod[] ans=list.toArray(new CArtMod[list.size()]);
		return(ans);
	}

	
	
	/**
	 * The key where clause is passed only when exists is true. SYNC is not among the written
	 * values. A null record returns false before the database is touched.
	 */
	public static boolean Save(DBEmp DB, CArtMod p, boolean exists, boolean nosync)
	{
		if (p==null) return(false);
		ContentValues values=new ContentValues();
		values.put("ART", p.ART);			// PRIMARY KEY
		values.put("ADDART", p.ADDART);		// PRIMARY KEY
		values.put("NAME", p.NAME);		
		values.put("TIVA", p.TIVA);		
		values.put("CANT", p.CANT);		
		values.put("PRECIO", p.PRECIO);		
		values.put("TIPO", p.TIPO);		
		return(DB.Save(TABLE_NAME,values, exists ? "ART=? AND ADDART=?" : null,new String[] {p.ART,p.ADDART},nosync));
	}

	
	public static CArtMod CreateFromMysql(ResultSet rs, DBEmp.ESync sync)
	{
		try
		{
			// Columns 1 to 7 follow GetMysqlFields; any exception, such as a missing column,
			// yields null.
			return (new CArtMod(rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4),rs.getDouble(5),rs.getDouble(6),(byte)rs.getInt(7),sync));
		}
		catch (Exception e)
		{
			return(null);
		}
	}


	
	@Override
	public CMasterCol[] GetCols(Resources res,boolean tocontrols)
	{
		// tocontrols selects the key columns ART and ADDART; otherwise the editable fields are
		// returned, with a CreateGroupTwo entry placed before CANT and PRECIO.
		if (tocontrols)
		{
			CMasterCol c1=CUtilCols.CreateInfo("ART", R.string.master_art, LIB.CURRENT.MAX_ART, false, new CArticulos());
			CMasterCol c2=CUtilCols.CreateInfo("ADDART", R.string.master_mod, LIB.CURRENT.MAX_ART, false, new CArticulos());
			CMasterCol[] cols=new CMasterCol[] {c1,c2};
			return (cols);
		}
		else
		{
			CMasterCol c1=CUtilCols.CreateTxt("NAME", R.string.master_desc, 50);
			CMasterCol c2=CUtilCols.CreateCombo("TIPO", R.string.master_tipo, R.array.tipo_modif, 0);
			CMasterCol c3=CUtilCols.CreateInfo("TIVA", R.string.master_tiva, 5, false, new CIVA());
			CMasterCol c4=CUtilCols.CreateGroupTwo();
			CMasterCol c5=CUtilCols.CreateReal("CANT", R.string.cantidad);
			CMasterCol c6=CUtilCols.CreateReal("PRECIO", R.string.precio);
			CMasterCol[] cols=new CMasterCol[] {c1,c2,c3,c4,c5,c6};
			return (cols);
		}
	}

	
	@Override
	public boolean Read(DBEmp DBL, DBEmp DBR, Map<String, String> keys, Map<String, String> values)
	{
		// Exact-key lookup; on a hit the record is copied into this object and into both maps.
		// Returns false once a row is loaded and true when none matches.
		CArtMod[] tar=CArtMod.Get(DBL,keys.get("ART").toString(),keys.get("ADDART").toString(),EReadMaster.ID,0,true);
		if (tar==null || tar.length==0) return(true);
		CopyThis(tar[0]);
		RPut(keys, values);
		return(false);
	}

	
	public void CopyThis(CArtMod r)
	{
		ART=r.ART;
		ADDART=r.ADDART;
		NAME=r.NAME;
		TIVA=r.TIVA;
		CANT=r.CANT;
		PRECIO=r.PRECIO;
		TIPO=r.TIPO;
	}
	
	
	public void RPut(Map<String, String> keys,Map<String, String> values)
	{
		keys.put("ART", ART);
		keys.put("ADDART", ADDART);
		values.put("NAME", NAME);
		values.put("TIVA", TIVA);
		values.put("CANT", String.valueOf(CANT));
		values.put("PRECIO", String.valueOf(PRECIO));
		values.put("TIPO", String.valueOf(TIPO));
	}
	
	
	@Override
	public boolean Save(DBEmp DBL, DBEmp DBR, Map<String, String> values)
	{
		// CANT and PRECIO must parse as numbers and TIPO as a byte (-128 to 127), or a
		// NumberFormatException propagates. exists is always true here, so the key clause is
		// always used.
		ART=values.get("ART");
		ADDART=values.get("ADDART");
		NAME=values.get("NAME");
		TIVA=values.get("TIVA");
		CANT=Double.parseDouble(values.get("CANT"));
		PRECIO=Double.parseDouble(values.get("PRECIO"));
		TIPO=Byte.parseByte(values.get("TIPO"));
		return(CArtMod.Save(DBL,this,true,false));
	}

	
	@Override
	public boolean Delete(DBEmp DBL, DBEmp DBR)
	{
		return(CArtMod.Delete(DBL, this, false));
	}
	
	
	@Override
	public boolean ReadNext(DBEmp DBL, DBEmp DBR, boolean isnext, Map<String, String> keys, Map<String, String> values)
	{
		// Steps to the next or previous ADDART under the same ART; the maps are reloaded only when
		// a neighbour exists and are left untouched otherwise.
		CArtMod[] tar=CArtMod.Get(DBL,keys.get("ART").toString(),keys.get("ADDART").toString(),isnext ? EReadMaster.SIG : EReadMaster.ANT, 0, true);
		if (tar==null || tar.length==0) return(false);
		CopyThis(tar[0]);
		RPut(keys, values);
		return(true);
	}

	@Override
	public byte[] GetLogo(DBEmp DB) {return null;}

	@Override
	public void CreateContextMenu(Activity ac, ContextMenu menu, Resources res) {}

	@Override
	public void SelectMenu(Activity ac, Resources res, int item_selected) {}

	@Override
	public String GetInfo(DBEmp DB, String pvp_format) {return null;}

	
	
	@Override
	public String GetCode1() {return ART;}
	@Override
	public String GetCode2() {return ADDART;}
	@Override
	public String GetCode3() {return null;}
	@Override
	public String GetInfoCode(Resources res) {return ADDART;}
	@Override
	public String GetInfo1(Resources res) {return NAME;}
	@Override
	public String GetInfo2(Resources res) {return null;}
	@Override
	public String GetInfo3(Resources res) {return null;}

	
	
	@Override
	public void CSS(TextView ltitle, TextView linfo1, TextView linfo2, TextView linfo3) {}
	public boolean HasCss() {	return(false); }
	@Override
	public boolean F2WithImage() {	return(false); }
	
	@Override
	public ISearch[] Search(DBEmp DB, String code_from, String code_to, String text, int max)
	{
		// code_from is used as the article and text as the ADDART/NAME filter; code_to is not
		// used.
		return(CArtMod.Get(DB, code_from, text, EReadMaster.BUS, max, true));
	}
	
	
		public static String GetMysqlFields() {return("ART,ADDART,NAME,TIVA,CANT,PRECIO,TIPO"); }

	public static int getMasterIndex() {return(26);}
	
	@Override
	public String		GetTableSync() {return("ARTSMOD");}

	
	
}
