/*
 * Keeps account data types as code and name rows and serves them to the generic master screens
 * through ITable and ISearch. The static Get builds one of four queries (exact code, next code,
 * previous code, text search) and turns each cursor row, with its SYNC code, into a CCtaDat; the
 * static Save and Delete key on COD alone. The instance methods work on this object's fields: Read
 * and ReadNext copy the row they find in through CopyThis and publish it through RPut into the key
 * and data maps, and Save fills the fields from a map before it writes.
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

/**
 * Tipos de datos de cuenta: código y nombre. CCtaDatItm.TIPO apunta a COD.
 */
public class CCtaDat implements ITable, ISearch
{
	/**
	 * Name of the table that every static query and write uses; GetTableSync returns the same text
	 * as a separate literal, so the two must change together.
	 */
	public static String TABLE_NAME = "CTADAT";

	public String	COD = "";		// Código
	public String	NAME = "";		// Nombre
	
	// Auxiliares éstos no entran en la BBDD.
	public 	DBEmp.ESync SYNC = DBEmp.ESync.NONE;
	

	public CCtaDat()
	{
		
	}
	
	/**
	 * Used by Get with the SYNC value decoded from the cursor and by CreateFromMysql with whatever
	 * sync state the caller passes.
	 */
	public CCtaDat(String _cod,String _name,DBEmp.ESync _sync)
	{
		COD = _cod;
		NAME = _name;
		SYNC = _sync;
	}	
	
	public static int getMasterIndex()
	{return 24;}	
	
	
	//==========================================================================================
	// FUNCIONES STATIC, accesibles desde otras clases sin necesidad de instanciación de objetos.
	//==========================================================================================

	public static boolean Delete(DBEmp dbu, CCtaDat C, boolean addDel)
	{
		// The row is matched by COD only, and addDel goes straight through as DBEmp.Delete's last
		// flag; the instance Delete always passes false.
		return dbu.Delete(TABLE_NAME,"COD=?",new String[]{C.COD},addDel);	
	}	
	
	public static int DeleteAll(DBEmp dbu)
	{
		return dbu.DeleteAll(TABLE_NAME)	;
	}		
	

	/**
	 * Lee tipos de datos. ID por código, SIG/ANT el código siguiente o anterior, BUS por texto
	 * sobre nombre y código con MAX_RECORDS como offset.
	 */	
	public static CCtaDat[] Get(DBEmp dbu, final String _FILTRO_TEXT, EReadMaster READ_MASTER, int MAX_RECORDS,boolean _WRITE_ENABLED)
	{
		// A null filter becomes the empty string, so SIG with no code returns the lowest COD and
		// ANT returns nothing, since no text sorts before the empty string.
		final String FILTRO_TEXT = _FILTRO_TEXT==null?"":_FILTRO_TEXT;

		String _WHERE = null; 		String [] _WHERE_PARMS = null;
		String _ORDER = null; 		String _LIMIT = null;

		switch(READ_MASTER)
		{
			// SIG takes the single row with the smallest COD above the given one, which is how
			// ReadNext steps forward in code order.
			case	SIG:
				_WHERE = "COD>?";_WHERE_PARMS= new String[]{FILTRO_TEXT};
				_ORDER = "COD ASC";_LIMIT = "1";
				break;
			// ANT mirrors SIG: descending order with a limit of 1 picks the largest COD below the
			// given one.
			case	ANT:
				_WHERE = "COD<?";_WHERE_PARMS= new String[]{FILTRO_TEXT};
				_ORDER = "COD DESC";_LIMIT = "1";
				break;
			case	BUS:				
				String[] cols = new String[]{"NAME","COD"};
				// The where clause, its parameters and the limit all come from one CWhereRet and
				// must be used together.
				CWhereRet ret = CWhereRet.CreateWhere(null, null, cols,FILTRO_TEXT , MAX_RECORDS);

				_WHERE = ret.Where;		_WHERE_PARMS= ret.WhereParms; _LIMIT = ret.Limit;
				// Search results are sorted by NAME, not by code as the other cases are.
				_ORDER = "NAME"; 
				break;
			case	ID:
				// The exact code is matched with no order or limit; every caller uses element 0 of
				// the result.
				_WHERE = "COD=?";_WHERE_PARMS= new String[]{FILTRO_TEXT};
				break;			
		}
		
		// Filled from inside the callback, so it must be final for the anonymous IOnCursor to add
		// to it.
		final ArrayList<CCtaDat> emps = new ArrayList<CCtaDat>();
		// The column order fixes the cursor indexes read below: 0 is COD, 1 is NAME and 2 is SYNC.
		// _WRITE_ENABLED is passed on as DBEmp.Get's last flag.
		dbu.Get(TABLE_NAME, new String[]{"COD","NAME","SYNC"},_WHERE,_WHERE_PARMS,_ORDER,_LIMIT,new DBEmp.IOnCursor()
		{
			@Override
			public void onCursor(Cursor c)
			{
				// SYNC is stored as an int code and is turned back into an ESync by
				// DBEmp.Code2Sync.
				CCtaDat emp = new CCtaDat(c.getString(0),c.getString(1),DBEmp.Code2Sync(c.getInt(2)));
				emps.add(emp);
			}
		},_WRITE_ENABLED);	

		// When no row matches, the result is an empty array rather than null.
		return (CCtaDat[]) emps.toArray(new CCtaDat[emps.size()]);
	}
	
	/**
	 * With edit true the write targets the row whose COD is emp.COD; with false, no where clause
	 * is passed to DBEmp.Save. SYNC is never written here, and ALLOW_ABORT goes through as the
	 * last flag.
	 */
	public static boolean Save(DBEmp dbu, CCtaDat emp, boolean edit,
			boolean ALLOW_ABORT)
	{
		// A null object writes nothing and returns false.
		if (emp == null)
			return false;
		
		ContentValues cv = new ContentValues();	
		cv.put("COD", emp.COD);
		cv.put("NAME", emp.NAME);
		
		return dbu.Save(TABLE_NAME, cv, edit ? "COD=?" : null, new String[]{String.valueOf(emp.COD)}, ALLOW_ABORT);
	}	

	
	/**
	 * Crea un objeto desde un ResultSet de MySQL ("COD,NAME").
	 */
	public static CCtaDat CreateFromMysql(ResultSet rs,DBEmp.ESync _SYNC)
	{
		CCtaDat emp = null;
		try 
		{
			// Columns are read by position, 1 and then 2, matching the COD,NAME order of
			// GetMysqlFields; any failure while reading returns null instead of throwing.
			int i=1;
			emp = new CCtaDat(rs.getString(i++),
					rs.getString(i++),		
					_SYNC);
		}
		catch(Exception E)
		{
			emp = null;
		}
		return emp;
	}
	/**
	 * The order of this column list must match the positions that CreateFromMysql reads.
	 */
	public static String GetMysqlFields()
	{
		return "COD,NAME";
	}
		
	//========================================================
	// FUNCIONES OBJETO, se requiere instancia del objeto para su uso.
	//========================================================

	public void CopyThis(CCtaDat ORIGEN)
	{
		// Only the stored columns are copied; this object's SYNC is left as it was.
		this.COD = ORIGEN.COD;
		this.NAME = ORIGEN.NAME;		
	}
	
	@Override
	public boolean ReadNext(DBEmp dbu, DBEmp dbi, boolean HACIA_DELANTE, Map<String, String> oLLAVE, Map<String, String> oDATA)
	{
		// Steps from the COD in the key map, forward with SIG and back with ANT. It returns false
		// when there is no row in that direction and leaves both maps unchanged.
		CCtaDat[] emp = CCtaDat.Get(dbu, oLLAVE.get("COD").toString(), HACIA_DELANTE?EReadMaster.SIG:EReadMaster.ANT, 0, true);
		if(emp==null || emp.length==0)
			return false;
		else
		{
			this.CopyThis(emp[0]);
			this.RPut(oLLAVE,oDATA);
		}
		return true;						
	}	
	
	@Override
	public boolean Read(DBEmp dbu, DBEmp dbi, Map<String, String> oLLAVE, Map<String, String> oDATA)
	{
		// The return value is the reverse of ReadNext's: true when the code is not found, and
		// false when it is found and the maps have been refreshed.
		CCtaDat[] emp = CCtaDat.Get(dbu, oLLAVE.get("COD").toString(), EReadMaster.ID, 0, true);
		if(emp==null || emp.length==0)
		{
			return true;
		}
		else
		{
			this.CopyThis(emp[0]);
			this.RPut(oLLAVE,oDATA);
		}
		return false;
	}
	
	/**
	 * COD goes into the key map and NAME into the data map, under the same keys that Read,
	 * ReadNext and Save use.
	 */
	public void RPut(Map<String, String> oLLAVE, Map<String, String> oDATA)
	{
		oLLAVE.put("COD",this.COD);
		oDATA.put("NAME",this.NAME);
	}
	
	@Override
	public boolean Save(DBEmp dbu, DBEmp dbi, Map<String, String> oDB)
	{
		// Both COD and NAME are taken from the single map passed in. The row is then always saved
		// as an edit of that COD, with ALLOW_ABORT false.
		this.COD = oDB.get("COD");
		this.NAME = oDB.get("NAME");
		return CCtaDat.Save(dbu, this, true, false);
	}
	
	@Override
	public boolean Delete(DBEmp dbu, DBEmp dbi)
	{
		return CCtaDat.Delete(dbu, this, false);
	}

	@Override
	public void CSS(TextView _LABEL, TextView _INFO_2, TextView _INFO_3,TextView _REGISTRO_ACTIVO)
	{

	}

	@Override
	public String GetCode1()
	{
		return COD;
	}
	@Override
	public String GetCode2()
	{
		return null;
	}
	@Override
	public String GetCode3()
	{
		return null;
	}
	
	@Override
	public String GetInfoCode(Resources r)
	{
		return COD;
	}	
	@Override
	public String GetInfo1(Resources r)
	{
		return NAME;
	}
	@Override
	public String GetInfo2(Resources r)
	{
		return null;
	}
	@Override
	public String GetInfo3(Resources r)
	{
		return null;
	}	
	
	@Override
	public byte[] GetLogo(DBEmp dbi)
	{
		return null;
	}
	
	@Override
	public CMasterCol[] GetCols(Resources _r,boolean MINI_FORM)
	{
		// The mini form shows only the key column COD with width 5; the full form shows only NAME
		// with width 50.
		if(MINI_FORM)
		{
			CMasterCol[] cols = 
				{ 	CUtilCols.CreateTxt("COD",R.string.master_cod,5,true,true),
				};
			return cols;
		}		
		else
		{
			CMasterCol[] cols = 
				{ 	CUtilCols.CreateTxt("NAME",R.string.master_desc,50),
				};
			return cols;
		}
	}

	@Override
	public String GetInfo(DBEmp dbu, String ID)
	{
		// Looks the code up exactly and returns its NAME, or null when the code is not stored.
		CCtaDat[] emp = CCtaDat.Get(dbu, ID, EReadMaster.ID, 0, true);
		if(emp==null || emp.length==0)
			return null;
		else
			return emp[0].NAME;
	}		
		
	@Override
	public void SelectMenu(Activity _mapp, Resources _r, int _id)
	{
	}
	
	@Override
	public void CreateContextMenu(Activity _mapp, ContextMenu _menu, Resources _r)
	{
	}
	
	@Override
	public ISearch[] Search(DBEmp _DBU,String _ID1, String _ID2, String _TEXT,int _MAX)
	{
		// Only the text is used. Both code bounds are ignored, and the results come back in NAME
		// order.
		return CCtaDat.Get(_DBU, _TEXT, EReadMaster.BUS, _MAX, true);
	}
	
	@Override
	public boolean HasCss()
	{
		return false;
	}
	
	@Override
	public boolean F2WithImage()	
	{
		return false;
	}

	@Override
	public String GetTableSync()
	{
		return "CTADAT";
	}
}
