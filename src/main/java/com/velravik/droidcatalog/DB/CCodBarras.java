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

/**
 * Row of CODBARRAS. Barcode EAN belongs to article ART, with a type and a quantity per read.
 */
public class CCodBarras implements ITable,ISearch
{
	public static String TABLE_NAME="CODBARRAS";
	public String ART="";
	public String EAN="";
	public byte TIPO=0;
	public double CANT=1;
	
	// GENERAL
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;

	public CCodBarras() {}
	public CCodBarras(String art,String ean,byte tipo,double cant, DBEmp.ESync sync)
	{
		ART=art;
		EAN=ean;
		TIPO=tipo;
		CANT=cant;
		SYNC=sync;
	}
	
	/**
	 * Deletes by the full key, ART and EAN. nosync is passed on to DB.Delete as is.
	 */
	public static boolean Delete(DBEmp DB, CCodBarras r, boolean nosync)
	{
		return(DB.Delete(TABLE_NAME, "ART=? AND EAN=?", new String[] {r.ART,r.EAN}, nosync));
	}
	
	public static int DeleteAll(DBEmp DB)
	{
		return(DB.DeleteAll(TABLE_NAME));
	}
	
	
	
	/**
	 * Reads the barcodes of art. ID matches exactly, ANT and SIG return the previous or next EAN
	 * of art (one row), and BUS searches the ean text over EAN and ART through CWhereRet from
	 * offset max. A null ean is treated as an empty string.
	 */
	public static CCodBarras[] Get(DBEmp DB, String art, String ean, EReadMaster keys, int max, boolean nosync)
	{
		if (ean==null) ean="";

		// Condiciones
		String where=null,orderby="ART,EAN",limit=null;
		String[] wheres=null;
		// ANT and SIG compare EAN as text, so "100" sorts before "99". Each returns at most one
		// row.
		switch (keys)
		{
		case ID:
			where="ART=? AND EAN=?";
			wheres=new String[] {art,ean};
			break;
		case ANT:
			where="ART=? AND EAN<?";
			wheres=new String[] {art,ean};
			orderby="EAN DESC";
			limit="1";
			break;
		case SIG:
			where="ART=? AND EAN>?";
			wheres=new String[] {art,ean};
			orderby="EAN ASC";
			limit="1";
			break;
		case BUS:
			// art is not used here. The text is searched in EAN and ART alike, and max goes on as
			// the offset.
			CWhereRet where_ret=CWhereRet.CreateWhere(null, null, new String[] {"EAN","ART"}, ean, max);
			where=where_ret.Where;
			wheres=where_ret.WhereParms;
			limit=where_ret.Limit;
			break; 
		}

		return(Rows(DB, where, wheres, orderby, limit, nosync));
	}

	
	/**
	 * Every row whose EAN is ean, ordered by article.
	 */
	static CCodBarras[] GetEan(DBEmp DB, String ean, boolean nosync)
	{
		// Save and Delete address rows by ART plus EAN, so one ean can belong to several articles.
		// The rows come in ART order.
		return(Rows(DB, "EAN=?", new String[] {ean}, "ART", null, nosync));
	}
	
	
	/**
	 * The rows that where selects, in orderby order.
	 */
	static CCodBarras[] Rows(DBEmp DB, String where, String[] wheres, String orderby, String limit, boolean nosync)
	{
		final ArrayList<CCodBarras> list=new ArrayList<CCodBarras>();
		DBEmp.IOnCursor onCursor=new DBEmp.IOnCursor()
        {
			@Override
			public void onCursor(Cursor c)
			{
				// Column indexes must follow the order of the fields array below.
				CCodBarras r=new CCodBarras(c.getString(0),c.getString(1),(byte)c.getInt(2),c.getDouble(3), DBEmp.Code2Sync(c.getInt(4)));
				list.add(r);
			}
        };
		String[] fields={"ART","EAN","TIPO","CANT","SYNC"};
		DB.Get(TABLE_NAME, fields, where, wheres, orderby, limit, onCursor,nosync);
		return(list.toArray(new CCodBarras[list.size()]));
	}
	
	
	/**
	 * Barcode row for ean, or null when there is none. With fallback and no row, the article
	 * whose own CODBAR is ean is returned as a CCodBarras with that ART.
	 */
	public static CCodBarras SearchEan(DBEmp DB, String ean, boolean nosync, boolean fallback)
	{
		// When several articles share the ean, the one with the lowest ART wins.
		CCodBarras[] tar=GetEan(DB, ean, nosync);
		if (tar.length>0) return(tar[0]);
		if (!fallback) return(null);
		String art=CArticulos.SearchEan(DB, ean, nosync);
		if (art==null) return(null);
		// This row exists only in memory, with TIPO 0, CANT 1 and SYNC NONE.
		return(new CCodBarras(art,ean,(byte)0,1,DBEmp.ESync.NONE));
	}
	
	
	/**
	 * Panel items for the articles read with barcode: one per CODBARRAS row whose article
	 * exists, with the row's CANT; if there is none, the article whose CODBAR is barcode. Empty
	 * array when nothing matches.
	 */
	public static CPanItem[] GetPanel(DBEmp DB, String barcode)
	{
		ArrayList<CPanItem> list=new ArrayList<CPanItem>();
		CArticulos arts=new CArticulos();
		// Reads with nosync true. Articles that GetInfo cannot name are left out.
		CCodBarras[] tar=GetEan(DB, barcode, true);
		for (CCodBarras r:tar)
		{
			String name=arts.GetInfo(DB, r.ART);
			if (name!=null) list.add(new CPanItem(null, 0, (byte)1, r.ART, name, r.CANT, 0, DBEmp.ESync.NEW));
		}
		// The CODBAR fallback runs only when no CODBARRAS row produced an item. Its quantity is
		// always 1.
		if (list.size()==0)
		{
			String art=CArticulos.SearchEan(DB, barcode, true);
			if (art!=null) list.add(new CPanItem(null, 0, (byte)1, art, arts.GetInfo(DB, art), 1.0, 0, DBEmp.ESync.NEW));
		}
		return(list.toArray(new CPanItem[list.size()]));
	}
	
	
	/**
	 * exists selects an update with a where clause; otherwise no where is passed. SYNC is not
	 * written here.
	 */
	public static boolean Save(DBEmp DB, CCodBarras p, boolean exists, boolean nosync)
	{
		if (p==null) return(false);
		ContentValues values=new ContentValues();
		values.put("ART", p.ART);			// PRIMARY KEY
		values.put("EAN", p.EAN);			// PRIMARY KEY
		values.put("TIPO", p.TIPO);		
		values.put("CANT", p.CANT);		
		return(DB.Save(TABLE_NAME,values, exists ? "ART=? AND EAN=?" : null,new String[] {p.ART,p.EAN},nosync));
	}

	
	public static CCodBarras CreateFromMysql(ResultSet rs, DBEmp.ESync sync)
	{
		try
		{
			// Column order follows GetMysqlFields. Any read error returns null.
			return (new CCodBarras(rs.getString(1),rs.getString(2),(byte)rs.getInt(3),rs.getDouble(4),sync));
		}
		catch (Exception e)
		{
			return(null);
		}
	}


	
	@Override
	public CMasterCol[] GetCols(Resources res,boolean tocontrols)
	{
		// tocontrols true gives the key columns: the article and a 25-character EAN. false gives
		// the editable data, TIPO and CANT.
		if (tocontrols)
		{
			CMasterCol c1=CUtilCols.CreateInfo("ART", R.string.master_art, LIB.CURRENT.MAX_ART, false, new CArticulos());
			CMasterCol c2=CUtilCols.CreateTxt("EAN", R.string.master_ean, 25);
			CMasterCol[] cols=new CMasterCol[] {c1,c2};
			return (cols);
		}
		else
		{
			CMasterCol c1=CUtilCols.CreateCombo("TIPO", R.string.master_tipo, R.array.tipo, 0);
			CMasterCol c2=CUtilCols.CreateReal("CANT", R.string.cantidad);
			CMasterCol[] cols=new CMasterCol[] {c1,c2};
			return (cols);
		}
	}

	
	@Override
	public boolean Read(DBEmp DBL, DBEmp DBR, Map<String, String> keys, Map<String, String> values)
	{
		// Returns true when no row is found and false when one is loaded, the opposite of
		// ReadNext.
		CCodBarras[] tar=CCodBarras.Get(DBL,keys.get("ART").toString(),keys.get("EAN").toString(),EReadMaster.ID,0,true);
		if (tar==null || tar.length==0) return(true);
		CopyThis(tar[0]);
		RPut(keys, values);
		return(false);
	}

	
	/**
	 * SYNC is not copied.
	 */
	public void CopyThis(CCodBarras r)
	{
		ART=r.ART;
		EAN=r.EAN;
		TIPO=r.TIPO;
		CANT=r.CANT;
	}
	
	
	public void RPut(Map<String, String> keys,Map<String, String> values)
	{
		keys.put("ART", ART);
		keys.put("EAN", EAN);
		values.put("TIPO", String.valueOf(TIPO));
		values.put("CANT", String.valueOf(CANT));
	}
	
	
	@Override
	public boolean Save(DBEmp DBL, DBEmp DBR, Map<String, String> values)
	{
		ART=values.get("ART");
		EAN=values.get("EAN");
		// parseDouble and parseByte throw on missing or non-numeric values.
		TIPO=Byte.parseByte(values.get("TIPO"));
		CANT=Double.parseDouble(values.get("CANT"));
		// Always an update of the row with this ART and EAN, with sync enabled (nosync false).
		return(CCodBarras.Save(DBL,this,true,false));
	}

	
	@Override
	public boolean Delete(DBEmp DBL, DBEmp DBR)
	{
		return(CCodBarras.Delete(DBL, this, false));
	}
	
	
	@Override
	public boolean ReadNext(DBEmp DBL, DBEmp DBR, boolean isnext, Map<String, String> keys, Map<String, String> values)
	{
		// Returns true when a neighbouring row was found and loaded.
		CCodBarras[] tar=CCodBarras.Get(DBL,keys.get("ART").toString(),keys.get("EAN").toString(),isnext ? EReadMaster.SIG : EReadMaster.ANT, 0, true);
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
	public String GetInfo(DBEmp DB, String id) {return null;}

	
	
	@Override
	public String GetCode1() {return ART;}
	@Override
	public String GetCode2() {return EAN;}
	@Override
	public String GetCode3() {return null;}
	@Override
	public String GetInfoCode(Resources res) {return EAN;}
	@Override
	public String GetInfo1(Resources res) {return ART;}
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
		// text is matched against EAN and ART; the key codes are not used.
		return(CCodBarras.Get(DB, code_from, text, EReadMaster.BUS, max, true));
	}
	
	
	/**
	 * Must keep the column order that CreateFromMysql reads. SYNC is not among these columns.
	 */
	public static String GetMysqlFields() {return("ART,EAN,TIPO,CANT"); }

	public static int getMasterIndex() {return(5);}
	
	@Override
	public String		GetTableSync() {return("CODBARRAS");}

	
	
}
