/*
 * Maps rows of the IVAS table, each a code with a name, two percentages and four boolean flags, to
 * CIVA objects and back, and plugs them into the generic master-edit and search screens through
 * ITable and ISearch. The static Get reads rows in one of four modes via a cursor callback, Save
 * and Delete work by COD, and CreateFromMysql builds an object from an external result set.
 * Instance methods move values between this object and string maps, storing the flags as "1" or
 * "0" so that Read and Save round-trip them.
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

public class CIVA implements ITable, ISearch
{
	public static String TABLE_NAME = "IVAS";
	 
	public String COD = "";
	public String NAME = "";
	public double IVA = 0;
	public double REC = 0;
	/**
	 * Four flags, stored as integer columns with 1 for true and 0 for false.
	 */
	public boolean IVAINC_1 = false;
	public boolean IVAINC_2 = false;
	public boolean IVAINC_3 = false;
	public boolean IVAINC_C = false;
	public DBEmp.ESync SYNC = DBEmp.ESync.NONE;
	
	public CIVA()
	{
	}
	
	public CIVA(String cod, String name, double iva, double rec, boolean i1, boolean i2, boolean i3, boolean iC, DBEmp.ESync sync)
	{ COD=cod; NAME=name; IVA=iva; REC=rec; IVAINC_1=i1; IVAINC_2=i2; IVAINC_3=i3; IVAINC_C=iC; SYNC=sync; }
	
	public static CIVA CreateFromMysql(ResultSet rs, DBEmp.ESync sync)
	{
		// Columns are read by position: 1 COD, 2 NAME, 3 and 4 the two percentages, and 5 to 8 the
		// flags in the INC1, INC2, INC3, INCC order of GetMysqlFields; only the value 1 counts as
		// true, and any exception returns null.
		try{ return new CIVA(rs.getString(1), rs.getString(2), rs.getDouble(3), rs.getDouble(4),
				rs.getInt(5)==1?true:false, rs.getInt(6)==1?true:false, rs.getInt(7)==1?true:false, rs.getInt(8)==1?true:false, sync); }
		catch( Exception ex ) { return(null); }
	}
	
	public static boolean Delete(DBEmp emp, CIVA iva, boolean sGen)
	{ return( emp.Delete( TABLE_NAME, "COD=?", new String[] {iva.COD}, sGen ) ); }
	
	public static int DeleteAll(DBEmp emp) { return( emp.DeleteAll(TABLE_NAME) ); }
	
	public static CIVA[] Get(DBEmp emp, String cod, EReadMaster rdm, int limit, boolean sGen)
	{
		if( cod==null ) cod="";
		//Read and return
		final ArrayList<CIVA> emps = new ArrayList<CIVA>();
		DBEmp.IOnCursor onCur = new DBEmp.IOnCursor() {
			@Override
			public void onCursor(Cursor c)
			{
				// Indexes follow the projection in emp.Get below; SYNC at index 8 is decoded with
				// Code2Sync, and any flag value other than 1 reads as false.
				CIVA iva = new CIVA(c.getString(0),c.getString(1),c.getDouble(2),c.getDouble(3),
					c.getInt(4)==1?true:false, c.getInt(5)==1?true:false, c.getInt(6)==1?true:false, c.getInt(7)==1?true:false, DBEmp.Code2Sync(c.getInt(8)));
				emps.add( iva );
			}
		};
		//---
		String where=null, limitStr=null, order=null;
		String[] whereParms=null;
		//---
		switch( rdm )
		{
			// SIG and ANT return at most one row, the nearest COD above or below cod in string
			// order; for cod "10" with rows 05, 10 and 21, SIG yields 21 and ANT yields 05.
			case SIG: whereParms=new String[]{cod}; where="COD>?"; order="COD ASC"; limitStr="1"; break;
			case ANT: whereParms=new String[]{cod}; where="COD<?"; order="COD DESC"; limitStr="1"; break;
			// No base clause is given, so the search covers the whole table; no ordering is
			// requested, unlike the NAME sort used by CHistoricoFil.
			case BUS: CWhereRet wRet = CWhereRet.CreateWhere(null, null, new String[]{"NAME", "COD"}, cod, limit);
				where = wRet.Where; whereParms = wRet.WhereParms; limitStr = wRet.Limit; break;
			// ID reads the single row whose COD equals cod.
			case ID: whereParms=new String[]{cod}; where="COD=?"; break;
		}
		//---
		emp.Get( TABLE_NAME, new String[]{"COD", "NAME", "IVA", "REC", "IVAINC_1", "IVAINC_2", "IVAINC_3", "IVAINC_C", "SYNC"}, where, whereParms, order, limitStr, onCur, sGen );
		return( emps.toArray(new CIVA[emps.size()]) );
	}
		
	public static boolean Save(DBEmp emp, CIVA t, boolean where, boolean sync) 
	{ 
		if( t == null ) return( false ); 
		//---
		ContentValues cv = new ContentValues();
		// Booleans are written as 1 or 0 to match how Get and CreateFromMysql decode them; SYNC is
		// not written.
		cv.put("COD",t.COD); cv.put("NAME",t.NAME); cv.put("IVA",t.IVA); 
		cv.put("REC",t.REC); cv.put("IVAINC_1",(t.IVAINC_1?1:0)); cv.put("IVAINC_2",(t.IVAINC_2?1:0)); 
		cv.put("IVAINC_3",(t.IVAINC_3?1:0)); cv.put("IVAINC_C",(t.IVAINC_C?1:0));
		
		// With where true the update targets the row whose COD equals t.COD; with false a null
		// where clause is passed.
		return( emp.Save(TABLE_NAME, cv, where?"COD=?":null, new String[]{t.COD}, sync) ); 
	}
     
	public static int getMasterIndex() { return( 10 );	}
	
    @Override
    public String GetTableSync() {  return( "IVAS" ); }
	
	@Override
	public CMasterCol[] GetCols(Resources res, boolean key)
	{
		if( key )
		{
		return new CMasterCol[] {
				CUtilCols.CreateTxt("COD",R.string.master_cod, 5, true, true) };
		}
		else
		{
		return new CMasterCol[] {
				CUtilCols.CreateTxt("NAME", R.string.master_desc, 50),
				CUtilCols.CreateCategory(R.string.master_pors),
				CUtilCols.CreateGroupTwo(),
				CUtilCols.CreateReal("IVA", R.string.master_por_iva, 0,99999),
				CUtilCols.CreateReal("REC", R.string.master_por_rec, 0,99999),
				
				CUtilCols.CreateCategory(R.string.master_iva_inc),
				CUtilCols.CreateGroupTwo(),
				CUtilCols.CreateBool("IVAINC_1", R.string.master_tar_1),
				CUtilCols.CreateBool("IVAINC_2", R.string.master_tar_2),
				
				CUtilCols.CreateGroupTwo(),
				CUtilCols.CreateBool("IVAINC_3", R.string.master_tar_3),
				CUtilCols.CreateBool("IVAINC_C", R.string.master_tar_c)
				};
		}
	}

	@Override
	public boolean Read(DBEmp Glb, DBEmp local, Map<String, String> key, Map<String, String> data)
	{
		// Returns true when no row matches and false when one was loaded, the reverse of the
		// convention ReadNext uses.
		CIVA[] arr = CIVA.Get( Glb, key.get("COD").toString(), EReadMaster.ID, 0, true );
		if( arr == null || arr.length == 0 )
		{
		return(true); //not ok
		}
		else
		{
		CopyThis( arr[0] );
		RPut( key, data ); //put return data
		return(false); //ok
		}
	}
	
	public void CopyThis(CIVA cli)
	{
		COD=cli.COD; NAME=cli.NAME; 
		IVA=cli.IVA; REC=cli.REC;
		IVAINC_1=cli.IVAINC_1; IVAINC_2=cli.IVAINC_2; IVAINC_3=cli.IVAINC_3; IVAINC_C=cli.IVAINC_C;
	}
	
	public void RPut(Map<String, String> key, Map<String, String> data)
	{
		// Percentages are written with String.valueOf, which Save reads back with
		// Double.parseDouble; flags become "1" or "0".
		key.put("COD",COD); data.put("NAME",NAME); data.put("IVA",String.valueOf(IVA)); data.put("REC",String.valueOf(REC));
		data.put("IVAINC_1", IVAINC_1?"1":"0"); data.put("IVAINC_2", IVAINC_2?"1":"0"); 
		data.put("IVAINC_3", IVAINC_3?"1":"0"); data.put("IVAINC_C", IVAINC_C?"1":"0");
	}

	@Override
	public boolean Save(DBEmp Glb, DBEmp local, Map<String, String> data)
	{
		// Every key must be present in data: a missing flag makes compareTo throw
		// NullPointerException, and a missing or malformed percentage makes Double.parseDouble
		// throw; any flag text other than "1" reads as false.
		COD = data.get("COD"); NAME=data.get("NAME");
		IVAINC_1 = data.get("IVAINC_1").compareTo("1")==0?true:false; IVAINC_2 = data.get("IVAINC_2").compareTo("1")==0?true:false;
		IVAINC_3 = data.get("IVAINC_3").compareTo("1")==0?true:false; IVAINC_C = data.get("IVAINC_C").compareTo("1")==0?true:false;
		IVA = Double.parseDouble(data.get("IVA")); REC = Double.parseDouble(data.get("REC"));
		return( Save(Glb, this, true, false) );
	}
	
	@Override
	public boolean Delete(DBEmp Glb, DBEmp local) { return( CIVA.Delete(Glb, this, false) ); }

	@Override
	public boolean ReadNext(DBEmp Glb, DBEmp local, boolean next, Map<String, String> key, Map<String, String> data)
	{
		CIVA[] ret = CIVA.Get( Glb, key.get("COD").toString(), next?EReadMaster.SIG:EReadMaster.ANT, 0, true);		
		if( ret != null && ret.length != 0 )
		{
		CopyThis( ret[0] );	RPut( key, data );	return( true );
		}
		return( false );
	}
	
	@Override
	public byte[] GetLogo(DBEmp G) { return(null);	}

	@Override
	public void CreateContextMenu(Activity act, ContextMenu menu, Resources res)
	{
		return;
	}
	@Override
	public void SelectMenu(Activity act, Resources res, int id)
	{
		return;
	}
	
	@Override
	public String GetCode1() { return( COD ); }
	
	@Override
	public String GetCode2() { return(null); }
	
	@Override
	public String GetCode3() { return(null); }
	
	@Override
	public String GetInfo(DBEmp Global, String codigo)
	{
		CIVA ei = this;
		// Looks up codigo rather than this object's COD and returns that row's NAME, or null when
		// nothing matches; this object's fields are never changed.
		CIVA[] arr = CIVA.Get( Global, codigo, EReadMaster.ID, 0, true );
		if( arr == null || arr.length == 0 )
		return(null); //not ok
		else
		ei = arr[0]; //ok		

		return( ei.NAME );
	}
	
	@Override
	public String GetInfoCode(Resources res) { return(COD); }
	
	@Override
	public String GetInfo1(Resources res) { return(NAME); }
	
	@Override
	public String GetInfo2(Resources res) { return(null); }
	
	@Override
	public String GetInfo3(Resources res) { return(null); }
	
	@Override
	public void CSS(TextView txt1, TextView txt2, TextView txt3, TextView txt4) {}
	
	@Override
	public boolean F2WithImage() { return(false); }
	
	@Override
	public ISearch[] Search(DBEmp Glb, String codFile, String param3, String cod, int limit) 
	{
		// codFile and param3 are not used; cod is passed to CreateWhere along with the NAME and
		// COD columns in BUS mode.
		return( Get(Glb, cod, EReadMaster.BUS, limit, true) );
	}
	
	@Override
	public boolean HasCss() { return false; }
    
	/**
	 * These external column names differ from the local ones, for example INC1 rather than
	 * IVAINC_1, and are tied to them only by position in CreateFromMysql.
	 */
	public static String GetMysqlFields() { return("COD,NAME,IVA,REC,INC1,INC2,INC3,INCC"); }
}
