/*
 * Reads and writes rows of the HISFIL table, keyed by a TIPO byte plus a COD string, and exposes
 * them to the generic master-edit and search screens through ITable and ISearch. The static Get
 * builds a where clause for one of four read modes and collects rows through a cursor callback.
 * The instance methods Read, ReadNext, Save and Delete copy values between this object and string
 * maps keyed by column name. GetChart combines these rows with CHistorico document rows and totals
 * each entry's figures by month into DATA_CHART.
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

public class CHistoricoFil implements ITable, ISearch
{
	/**
	 * Display name of the placeholder entry that Get puts first when addAll is true; that entry
	 * has an empty COD.
	 */
	public static String ALL_STR = "";
	public static String TABLE_NAME = "HISFIL";
	 
	public byte TIPO = 0;
	public String COD = "";
	public String NAME = "";
	/**
	 * Thirteen slots filled by GetChart: slot 0 counts matched history records, and the slot
	 * chosen by Date2Array(FECHA)[1] accumulates their TOT1.
	 */
	public double[] DATA_CHART = {0,0,0,0,0,0,0,0,0,0,0,0,0};
	public DBEmp.ESync SYNC = DBEmp.ESync.NONE;
	
	public CHistoricoFil() {}
	
	public CHistoricoFil(byte tipo, String codigo, String nombre, DBEmp.ESync sync)
	{
		TIPO=tipo; COD=codigo; NAME=nombre;
		SYNC=sync; 
	}
	
    public String toString() { return NAME; }
 	
	public static boolean Delete(DBEmp emp, CHistoricoFil inf, boolean sGen)
	{
		// Matches on both key parts, so an entry with the same COD under another TIPO is left
		// untouched.
		return( emp.Delete( TABLE_NAME, "TIPO=? AND COD=?", new String[] {String.valueOf(inf.TIPO),inf.COD}, sGen )	);	
	}
	
	public static int DeleteAll(DBEmp emp) 
	{ 
		return( emp.DeleteAll(TABLE_NAME) ); 
	}
	
	public static CHistoricoFil[] Get(DBEmp emp, String cod, byte tipo, EReadMaster rdm, int limit, boolean sGen, boolean addAll)
	{
		if( cod==null ) cod="";
		//Read and return
		final ArrayList<CHistoricoFil> emps = new ArrayList<CHistoricoFil>();
		// Final copy so the anonymous callback can read the type; every row built gets this TIPO,
		// since TIPO is not among the selected columns.
		final byte tipo2 = tipo;
		// Added before any database row, so callers find it at index 0.
		if( addAll ) emps.add( new CHistoricoFil(tipo, "", ALL_STR, DBEmp.ESync.NONE) ); //add "ALL"
		//---
		DBEmp.IOnCursor onCursor = new DBEmp.IOnCursor() {
			@Override
			public void onCursor(Cursor c)
			{
				// Column indexes follow the projection passed to emp.Get below: 0 COD, 1 NAME, 2
				// SYNC.
				CHistoricoFil age = new CHistoricoFil(tipo2, c.getString(0),c.getString(1),DBEmp.Code2Sync(c.getInt(2)));
				emps.add( age );
			}
		};
		//---
		String where=null, limitStr=null, order=null;
		String[] whereParms=null;
		where = "TIPO="+String.valueOf(tipo)+" "; 
		//---
		switch( rdm )
		{
			// SIG and ANT fetch the single neighbour within the same TIPO: for COD "B" with rows
			// A, B and C, SIG returns C and ANT returns A, and an empty result means there is no
			// neighbour.
			case SIG: where+=" AND COD>?"; whereParms=new String[]{cod}; order="COD ASC"; limitStr="1"; break;
			case ANT: where+=" AND COD<?"; whereParms=new String[]{cod}; order="COD DESC"; limitStr="1"; break;
			// The TIPO filter is handed to CreateWhere as the base clause, and CreateWhere returns
			// the final where text, its parameters and the row limit for matching cod against NAME
			// and COD; results are sorted by NAME.
			case BUS: CWhereRet wRet = CWhereRet.CreateWhere(where,null,new String[]{"NAME", "COD"},cod,limit);
				where = wRet.Where; whereParms = wRet.WhereParms; limitStr = wRet.Limit; order="NAME"; 
				break;
			// ID reads one exact key; no order or limit is set because TIPO and COD together pick
			// the row.
			case ID: where+=" AND COD=?"; whereParms=new String[]{cod}; break;
		}
		//---
		emp.Get( TABLE_NAME, new String[]{"COD", "NAME", "SYNC"}, where, whereParms, order, limitStr, onCursor, sGen );
		CHistoricoFil[] ret = emps.toArray(new CHistoricoFil[emps.size()]);
		return( ret );	
	}
		
	public static boolean Save(DBEmp emp, CHistoricoFil cli, boolean where, boolean syncTerminal) 
	{ 
		if( cli == null ) return( false ); 
		//---
		ContentValues cv = new ContentValues();
		// SYNC is not written; only the two key columns and NAME are saved.
		cv.put("TIPO",cli.TIPO); cv.put("COD",cli.COD); cv.put("NAME",cli.NAME); 
		// When where is true the row is located by TIPO and COD; when it is false a null where
		// clause is passed, although the parameter array is still supplied.
		return( emp.Save(TABLE_NAME, cv, where?"TIPO=? AND COD=?":null, new String[]{String.valueOf(cli.TIPO),String.valueOf(cli.COD)}, syncTerminal) ); 
	}
    
	public static CHistoricoFil CreateFromMysql(ResultSet rs, DBEmp.ESync sync)
	{
		// Result-set columns are read by position and must follow the TIPO,COD,NAME order of
		// GetMysqlFields; any exception yields null instead of propagating.
		try{ return new CHistoricoFil((byte)rs.getInt(1), rs.getString(2), rs.getString(3), sync); }
		catch( Exception ex ) { return(null); }
	}
	
    @Override //ITable
	public String GetTableSync() { return "HISFIL"; }
	
	@Override //ISearch //ITable
	public boolean HasCss() { return(false); }
	
	public static int getMasterIndex() { return( 35 );	}

	public static String GetMysqlFields() { return("TIPO,COD,NAME"); }

	@Override
	public CMasterCol[] GetCols(Resources res, boolean key)
	{
		if( key )
		{
		return new CMasterCol[] {
				CUtilCols.CreateCombo("TIPO",R.string.master_cod, R.array.hist_type, 0),
				CUtilCols.CreateTxt("COD",R.string.master_cod, 10, false, true) };
		}
		else
		{
		return new CMasterCol[] {
				CUtilCols.CreateTxt("NAME", R.string.master_desc, 50) };
		}
	}

	@Override
	public boolean Read(DBEmp Glb, DBEmp local, Map<String, String> key, Map<String, String> data)
	{
		// Byte.parseByte throws NumberFormatException if TIPO is absent or is not a number in byte
		// range.
		byte tipo = Byte.parseByte( key.get("TIPO") );
		CHistoricoFil[] arr = CHistoricoFil.Get( Glb, key.get("COD").toString(), tipo, EReadMaster.ID, 0, true, false );
		if( arr == null || arr.length == 0 )
		{
		return(true); //not ok
		}
		else
		{
		// Loads the found row into this object before publishing it, so a later Save or Delete
		// acts on this key.
		CopyThis( arr[0] );
		RPut( key, data ); //put return data
		return(false); //ok
		}
	}
	
	public void CopyThis(CHistoricoFil cli)
	{
		TIPO=cli.TIPO; COD=cli.COD; NAME=cli.NAME; 
	}
	
	public void RPut(Map<String, String> key, Map<String, String> data)
	{
		// TIPO and COD go into the key map and NAME into the data map, mirroring the key and
		// non-key split in GetCols.
		key.put("TIPO",String.valueOf(TIPO)); key.put("COD",COD); data.put("NAME",NAME); 
	}

	@Override
	public boolean Save(DBEmp Glb, DBEmp local, Map<String, String> data) 
	{
		// Overwrites this object's fields from the form data, then saves with the key filter and
		// without terminal sync.
		TIPO=Byte.parseByte( data.get("TIPO") );
		COD=data.get("COD"); NAME=data.get("NAME");
		return( Save(Glb, this, true, false) );
	}
	
	@Override
	public boolean Delete(DBEmp Glb, DBEmp local) 
	{
		return( CHistoricoFil.Delete(Glb, this, false) );
	}

	/**
	 * Unlike Read, returns true when a neighbouring row was found and false at either end of the
	 * range.
	 */
	@Override
	public boolean ReadNext(DBEmp Glb, DBEmp local, boolean next, Map<String, String> key, Map<String, String> data)
	{
		byte tipo = Byte.parseByte( key.get("TIPO") );
		CHistoricoFil[] ret = CHistoricoFil.Get( Glb, key.get("COD").toString(), tipo, next?EReadMaster.SIG:EReadMaster.ANT, 0, true, false);		
		if( ret != null && ret.length != 0 )
		{
		CopyThis( ret[0] );
		RPut( key, data );	
		return( true );
		}
		else
		{
		return( false );
		}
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
	public String GetCode1() { return( String.valueOf(TIPO) ); }
	
	@Override
	public String GetCode2() { return( COD ); }
	
	@Override
	public String GetCode3() { return(null); }
	
	@Override
	public String GetInfo(DBEmp Global, String codigo) { return(null); }
	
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
		// codFile carries the TIPO as text and is parsed to a byte, so a non-numeric value throws
		// NumberFormatException.
		return( Get(Glb, cod, Byte.parseByte(codFile), EReadMaster.BUS, limit, true, false) );
	}
	
	public static CHistoricoFil[] GetChart(DBEmp Glb, byte tipo, String tipoDoc)
	{
		//Popular cursores
		int max = CWhereRet.MAX;
		// CWhereRet.MAX is shared static state; it is set to -1 only for the two reads below and
		// put back immediately after them.
		CWhereRet.MAX = -1;
		//---
		CHistoricoFil[] arr = CHistoricoFil.Get(Glb, "", tipo, EReadMaster.BUS, 0, true, true);		
		CHistorico[] hists = CHistorico.Get(Glb, CHistorico.EType.DOCUMENTOS, "", "", "", "", tipoDoc, EReadMaster.BUS, 0, true); 
		//---
		CWhereRet.MAX = max;
		//---
		for( CHistorico reg : hists )
		{
			// Example: a record with FILTRO "A", TOT1 25.0 and a month element of 3 adds 1 to slot
			// 0 and 25.0 to slot 3 of entry A's DATA_CHART.
			int mes = LIB.Date2Array( reg.FECHA )[1];
			// Linear search for the first entry whose COD equals FILTRO; a record with no matching
			// entry is skipped.
			CHistoricoFil ref = null;
			for(CHistoricoFil reg2: arr )
			if( reg2.COD.compareTo( reg.FILTRO )==0)
			{ ref=reg2; break; }
			//---
			if( ref != null )
			{
			ref.DATA_CHART[0]+=1; //total del control
			ref.DATA_CHART[mes]+=reg.TOT1; 
			}
		}
		return( arr );	
	}
}
