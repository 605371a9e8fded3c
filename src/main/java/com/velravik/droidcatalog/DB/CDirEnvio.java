/*
 * Moves contact and address records of the DENVIOS table, keyed by the account string CTA plus the
 * integer COD, between SQLite cursors, a JDBC ResultSet, ContentValues and the string maps of a
 * master editing screen. The static Get, Save and Delete methods do the database work through
 * DBEmp. The instance methods implement ITable and ISearch: a row is loaded into this object's
 * public fields with CopyThis, and RPut then copies those fields into the O key map and the N
 * value map. Read and ReadNext fill the maps from stored rows, and Save reads N back into the
 * fields and updates the row matching CTA and COD.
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

public class CDirEnvio implements ITable,ISearch
{		
	/**
	 * Every static database call uses this name; GetTableSync returns its own literal, so renaming
	 * one does not change the other.
	 */
	static public String TABLE_NAME="DENVIOS";
	
	public String      CTA="";		
	public int         COD=0;
	public String      NAME="";
	public String      CONTACTO="";
	public String      POLIG_IND="";
	public String      EMAIL="";		
	public String      PAIS="";
	public String      COD_POSTAL="";
	public String      PROVINCIA="";
	public String      POBLACION="";				
	public String      DIR="";
	public String      TLF_1="";
	public String      TLF_2="";
	public String      TLF_M="";
	public String      TLF_F="";		
	public String      FPAGO="";
	public String      ZONA="";				
	public String      INFO="";
	public String      BNAME="";
	public String      BCTA="";		
	/**
	 * Only Get fills this, decoding cursor column 20 with Code2Sync. Save does not write it and
	 * CopyThis does not copy it.
	 */
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;
	
	public CDirEnvio(){}


	/**
	 * Parameter order puts PROVINCIA before POBLACION, the same order as GetMysqlFields and the
	 * cursor columns in Get, so positional callers must keep that order.
	 */
	public CDirEnvio(String _CTA,int _COD,String _NAME,String _CONTACTO,String _POLIG_IND,String _EMAIL,String _PAIS,
				String _COD_POSTAL,String _PROVINCIA,String _POBLACION,String _DIR,String _TLF_1,String _TLF_2,
				String _TLF_M,String _TLF_F,String _FPAGO,String _ZONA,String _INFO,String _BNAME,String _BCTA,
				DBEmp.ESync _SYNC)
	{
		CTA=_CTA;
		COD=_COD;
		NAME=_NAME;
		CONTACTO=_CONTACTO;
		POLIG_IND=_POLIG_IND;
		EMAIL=_EMAIL;
		PAIS=_PAIS; 
		COD_POSTAL=_COD_POSTAL;
		POBLACION=_POBLACION;
		PROVINCIA=_PROVINCIA;
		DIR=_DIR;
		TLF_1=_TLF_1;
		TLF_2=_TLF_2;
		TLF_M=_TLF_M;
		TLF_F=_TLF_F;		
		FPAGO=_FPAGO;
		ZONA=_ZONA;				
		INFO=_INFO;
		BNAME=_BNAME;
		BCTA=_BCTA;		
		SYNC=_SYNC;
	}	

	/**
	 * Reads columns 1 to 20 by position (JDBC indexes start at 1), so the query must select them
	 * in GetMysqlFields order. The ResultSet has no SYNC column, so NEW_SYNC supplies it. Any
	 * exception yields null, which callers must check.
	 */
	static public CDirEnvio CreateFromMysql(ResultSet RS,DBEmp.ESync NEW_SYNC)
	{
		try
		{
			return new CDirEnvio(RS.getString(1),RS.getInt(2),RS.getString(3),RS.getString(4),RS.getString(5),RS.getString(6),RS.getString(7),RS.getString(8),RS.getString(9),RS.getString(10),RS.getString(11),RS.getString(12),RS.getString(13),RS.getString(14),RS.getString(15),RS.getString(16),RS.getString(17),RS.getString(18),RS.getString(19),RS.getString(20),NEW_SYNC);		
		}catch (Exception ex){return null;}		
	}
	
	static public String GetMysqlFields()
	{
		return("CTA,COD,NAME,CONTACTO,POLIG_IND,EMAIL,PAIS,COD_POSTAL,PROVINCIA,POBLACION,DIR,TLF_1,TLF_2,TLF_M,TLF_F,FPAGO,ZONA,INFO,BNAME,BCTA");
	}	
	
	/**
	 * Matches on both key parts; COD becomes a string because the where arguments are strings.
	 * DELETE_REAL is passed through to DBEmp.Delete unchanged.
	 */
	static public boolean Delete(DBEmp DB,CDirEnvio Row,boolean DELETE_REAL)
	{
		return DB.Delete(TABLE_NAME,"CTA=? AND COD=?",new String[] {Row.CTA,String.valueOf(Row.COD)}, DELETE_REAL);
	}
	
	static public int DeleteAll(DBEmp DB)
	{
		return DB.DeleteAll(TABLE_NAME);
	}	
	
	/**
	 * MASTER picks the query. SIG and ANT step to the neighbouring COD within the same CTA, BUS
	 * runs a text search and ID matches one key. For example, with STARTING "7" and codes 5, 7 and
	 * 9 stored, SIG gives COD>7 ordered ascending with limit 1, so only COD 9 is returned. An
	 * empty array, not null, comes back when nothing matches.
	 */
	static public CDirEnvio[] Get(DBEmp DB,String CTA,String STARTING,EReadMaster MASTER,int MAX_ROWS,boolean FOR_SHOW)
	{				
		String   WHERE=null,ORDER_BY=null,LIMIT=null;
		String[] WHEREARGS=null;
		final    ArrayList<CDirEnvio> ALIST=new ArrayList<CDirEnvio>();

		// Runs once per cursor row. Each index must match the position of its name in the column
		// array passed to DB.Get, with SYNC at index 20.
		DBEmp.IOnCursor CURSORREADER=new DBEmp.IOnCursor()
			{
				@Override
				public void onCursor(Cursor C)
				{
					CDirEnvio NEW_ROW=new CDirEnvio
					(
						C.getString (0),C.getInt (1) ,C.getString(2),C.getString(3),C.getString(4),C.getString(5), 
						C.getString(6),C.getString (7),C.getString(8),C.getString(9),C.getString(10),C.getString(11),
						C.getString(12),C.getString(13),C.getString(14),C.getString(15),C.getString(16),C.getString(17),
						C.getString(18),C.getString(19),DBEmp.Code2Sync(C.getInt(20))						
					);
					ALIST.add(NEW_ROW);
				}
			};		
						
		// A null MASTER makes this enum switch throw a NullPointerException.
		switch (MASTER)
		{
			case SIG:
				WHERE="CTA=? AND COD>?";
				ORDER_BY="COD ASC";
				LIMIT="1";
				WHEREARGS=new String[] {CTA,STARTING};
			break;
				
			case ANT:
				WHERE="CTA=? AND COD<?";
				ORDER_BY="COD DESC";
				LIMIT="1";
				WHEREARGS=new String[] {CTA,STARTING};
			break;

			case BUS:
				// CWhereRet builds the CTA filter plus a search on NAME, POBLACION and PROVINCIA
				// for the STARTING text, and derives the limit from MAX_ROWS; ORDER_BY stays null
				// here.
				CWhereRet WHERE_RESULT=CWhereRet.CreateWhere("CTA=?", new String[] {CTA}, new String[] {"NAME","POBLACION","PROVINCIA"},STARTING, MAX_ROWS);
				WHERE     =WHERE_RESULT.Where;
				WHEREARGS =WHERE_RESULT.WhereParms;				
				LIMIT     =WHERE_RESULT.Limit;								
			break;	
		
			case ID:
				// ORDER_BY and LIMIT stay null because the key is exact.
				WHERE="CTA=? AND COD=?";						
				WHEREARGS=new String[] {CTA,STARTING};
			break;					
		}
		
		DB.Get
		(
			TABLE_NAME,		
			new String[] {
			"CTA",		
			"COD",			
			"NAME",			
			"CONTACTO",		
			"POLIG_IND",	
			"EMAIL",		
			"PAIS",			
			"COD_POSTAL",	
			"PROVINCIA",	
			"POBLACION",	
			"DIR",
			"TLF_1",
			"TLF_2",
			"TLF_M",
			"TLF_F",			
			"FPAGO",
			"ZONA",			
			"INFO",
			"BNAME",
			"BCTA",
			"SYNC"}, WHERE, WHEREARGS, ORDER_BY, LIMIT, CURSORREADER, FOR_SHOW
		);		
		
		CDirEnvio[] RESULT=ALIST.toArray(new CDirEnvio[ALIST.size()]);
		return RESULT;		
	}
		
	/**
	 * A null row returns false without touching the database. SYNC is not part of the written
	 * values.
	 */
	static public boolean Save(DBEmp DB,CDirEnvio Row,boolean UPDATE,boolean DELETE_REAL)
	{
		if (Row==null)
			return false;
		
		ContentValues INSERT_VALUES=new ContentValues();
		INSERT_VALUES.put("CTA",Row.CTA);		
		INSERT_VALUES.put("COD",Row.COD);
		INSERT_VALUES.put("NAME",Row.NAME);
		INSERT_VALUES.put("CONTACTO",Row.CONTACTO);
		INSERT_VALUES.put("POLIG_IND",Row.POLIG_IND);
		INSERT_VALUES.put("EMAIL",Row.EMAIL);
		INSERT_VALUES.put("PAIS",Row.PAIS);
		INSERT_VALUES.put("COD_POSTAL",Row.COD_POSTAL);
		INSERT_VALUES.put("PROVINCIA",Row.PROVINCIA);
		INSERT_VALUES.put("POBLACION",Row.POBLACION);
		INSERT_VALUES.put("DIR",Row.DIR);
		INSERT_VALUES.put("TLF_1",Row.TLF_1);
		INSERT_VALUES.put("TLF_2",Row.TLF_2);
		INSERT_VALUES.put("TLF_M",Row.TLF_M);
		INSERT_VALUES.put("TLF_F",Row.TLF_F);
		INSERT_VALUES.put("FPAGO",Row.FPAGO);
		INSERT_VALUES.put("ZONA",Row.ZONA);
		INSERT_VALUES.put("INFO",Row.INFO);
		INSERT_VALUES.put("BNAME",Row.BNAME);
		INSERT_VALUES.put("BCTA",Row.BCTA);				

		// With UPDATE true the CTA and COD clause targets the existing row; with UPDATE false the
		// where clause is null while the argument array is still passed.
		return DB.Save(TABLE_NAME,INSERT_VALUES, UPDATE ? "CTA=? AND COD=?":null,new String[] {Row.CTA,String.valueOf(Row.COD)},DELETE_REAL);
	}

	//*************************
	//		ITABLE
	//*************************  


	@Override
	public String GetTableSync()
	{
		return "DENVIOS";
	}
	
	/**
	 * With USE_IN_DET true, only the two key columns come back: CTA as a lookup against CClientes,
	 * and COD as an integer from 0 to 99999. Otherwise the editable layout comes back. Its column
	 * names must match the keys that Save reads from N.
	 */
	@Override
  public CMasterCol[] GetCols(Resources Res,boolean USE_IN_DET)
  {
    CMasterCol CTA_COL;
    if (USE_IN_DET==true)
    {    
      CTA_COL=CUtilCols.CreateInt("COD",R.string.master_cod, 0, 99999, true,true);
      CTA_COL.DEFAULT_TXT="00001";
      
      return new CMasterCol[] 
      {
        CUtilCols.CreateInfo("CTA",R.string.master_cta, LIB.CURRENT.MAX_CLI,false,new CClientes()),
        CTA_COL,                            
      };
    }else
      return new CMasterCol[] 
      {
      
        CUtilCols.CreateTxt("NAME",R.string.master_desc, 50),
        CUtilCols.CreateTxt("INFO",R.string.master_info, 50),
        CUtilCols.CreateCategory(R.string.master_datcont),
        CUtilCols.CreateTxt("CONTACTO",R.string.master_contacto,50),
        CUtilCols.CreateMail("EMAIL", R.string.master_email),
        CUtilCols.CreateCategory(R.string.master_dir),        
        CUtilCols.CreateDir("DIR"),
        CUtilCols.CreateTxt("POLIG_IND",R.string.master_polig,50),
        
        CUtilCols.CreateGroupTwo(),
        
        CUtilCols.CreateTxt("PAIS",R.string.master_pais, 20,false,false),
        CUtilCols.CreateTxt("COD_POSTAL",R.string.master_cpos, 6,false,true),
        
        CUtilCols.CreateTxt("POBLACION",R.string.master_pobl, 50),
        CUtilCols.CreateTxt("PROVINCIA",R.string.master_prov, 50),        
              
        CUtilCols.CreateCategory(R.string.master_tlfs),
        CUtilCols.CreateGroupTwo(),
        
        CUtilCols.CreatePhone("TLF_1",R.string.master_tlf1),
        CUtilCols.CreatePhone("TLF_2",R.string.master_tlf2),
        
        CUtilCols.CreateGroupTwo(),
        
        CUtilCols.CreatePhone("TLF_F",R.string.master_tlff),
        CUtilCols.CreatePhone("TLF_M",R.string.master_tlfm),                
        
        CUtilCols.CreateCategory(R.string.master_otros),        
        CUtilCols.CreateInfo("FPAGO",R.string.master_fpago,5,true,new CFpago()),
        CUtilCols.CreateInfo("ZONA",R.string.master_zona,  5,true,new CZonas()),        
        
        CUtilCols.CreateCategory(R.string.master_banco),
        CUtilCols.CreateTxt("BNAME",R.string.master_bname, 50),        
        CUtilCols.CreateTxt("BCTA", R.string.master_bcta,  50),
      };    
  }

	@Override
	public boolean Delete(DBEmp DB_MOBILE, DBEmp WEB_DB)
	{
		// WEB_DB is ignored. The row with this object's CTA and COD is deleted from the mobile
		// database with DELETE_REAL false.
		return Delete(DB_MOBILE,this,false);
	}    

	static public int getMasterIndex()
	{
		return 20;
	}	
	
	// Returns true when no matching row was found
	@Override
	public boolean Read(DBEmp DBMaster,DBEmp WEB_DB,Map<String,String> O,Map<String,String> N)
	{
		// O must hold both CTA and COD; a missing key makes toString throw a NullPointerException.
		String CTA=O.get("CTA").toString();
		String COD=O.get("COD").toString();
		// COD is passed as the STARTING text, and ID mode matches it exactly.
		CDirEnvio[] DirEnvio=CDirEnvio.Get(DBMaster,CTA,COD,EReadMaster.ID,0,true);
		if ((DirEnvio==null) || (DirEnvio.length==0))
		{
			return true;
		}else
		{
			// RPut also rewrites O's keys with the stored values, so O and N then describe the
			// same row.
			CopyThis(DirEnvio[0]);
			RPut(O,N);
			return false;
		}
	}
	
	@Override
	public boolean Save(DBEmp DBMaster,DBEmp WEB_DB, Map<String,String> N)
	{
		CTA=N.get("CTA");
		// A missing or non-numeric COD makes parseInt throw NumberFormatException before anything
		// is saved.
		COD=Integer.parseInt(N.get("COD"));
		NAME=N.get("NAME");
		CONTACTO=N.get("CONTACTO");
		POLIG_IND=N.get("POLIG_IND");
		ZONA=N.get("ZONA");
		FPAGO=N.get("FPAGO");
		
		PAIS=N.get("PAIS");
		
		COD_POSTAL=N.get("COD_POSTAL");
		PROVINCIA=N.get("PROVINCIA");
		POBLACION=N.get("POBLACION");
		DIR=N.get("DIR");
		EMAIL=N.get("EMAIL");
		TLF_1=N.get("TLF_1");
		TLF_2=N.get("TLF_2");      
		TLF_M=N.get("TLF_M");
		TLF_F=N.get("TLF_F");
		BNAME=N.get("BNAME");
		BCTA=N.get("BCTA");
		INFO=N.get("INFO");
		
		// Always runs in update mode, so this changes an existing CTA and COD row; any key left
		// absent from N stores null.
		return Save(DBMaster,this,true,false);
	}

	@Override
	public boolean ReadNext(DBEmp DBMaster,DBEmp WEB_DB,boolean NEXT,Map<String,String> O,Map<String,String> N)
	{
		String CTA=O.get("CTA").toString();
		String COD=O.get("COD").toString();
		// NEXT true steps to the next higher COD and false to the next lower one. At either end it
		// returns false, leaving the fields and both maps unchanged.
		CDirEnvio[] Envio=CDirEnvio.Get(DBMaster,CTA, COD,NEXT ? EReadMaster.SIG:EReadMaster.ANT,0,true);			
	
		if ((Envio!=null) && (Envio.length!=0))
		{
			CopyThis(Envio[0]);
			RPut(O,N);
			return true;
		}else
			return false;
	}	
	
	
  @Override
	public String GetInfo(DBEmp DB,String IDIOMA)
	{
  	// Looks the row up again by the current CTA and COD and returns the stored NAME, not the one
  	// in memory; it returns "" when no row exists.
  	CDirEnvio[] D=CDirEnvio.Get(DB,CTA,String.valueOf(COD),EReadMaster.ID,0,true);
  	if ((D==null) || (D.length==0)) 
  		return "";
  	else
  		return D[0].NAME;
	}
	/**
	 * Copies every data field except SYNC.
	 */
	public void CopyThis(CDirEnvio _O)
	{
		CTA=_O.CTA;
		COD=_O.COD;                                    
		NAME=_O.NAME;                                    
		CONTACTO=_O.CONTACTO;                           
		POLIG_IND=_O.POLIG_IND;                           
		ZONA=_O.ZONA;                              
		FPAGO=_O.FPAGO;                              
		
		PAIS=_O.PAIS;
		     
		COD_POSTAL=_O.COD_POSTAL;                     
		PROVINCIA=_O.PROVINCIA;                        
		POBLACION=_O.POBLACION;                           
		DIR=_O.DIR;                                 
		EMAIL=_O.EMAIL;                                                 
		TLF_1=_O.TLF_1;                                                 
		TLF_2=_O.TLF_2;                                                    
		TLF_M=_O.TLF_M;                        
		TLF_F=_O.TLF_F;                        
		BNAME=_O.BNAME;                    
		BCTA=_O.BCTA;                
		INFO=_O.INFO;                                
		

	}
	/**
	 * Key fields go to O and all other fields to N; SYNC goes to neither map.
	 */
	public void RPut(Map<String,String> O,Map<String,String> N)
	{
		O.put("CTA",CTA);		
		O.put("COD",String.valueOf(COD));
		N.put("NAME",NAME);
		N.put("CONTACTO",CONTACTO);
		N.put("POLIG_IND",POLIG_IND);
		N.put("ZONA",ZONA);
		N.put("FPAGO",FPAGO);
		N.put("PAIS",PAIS);
		N.put("COD_POSTAL",COD_POSTAL);
		N.put("PROVINCIA",PROVINCIA);
		N.put("POBLACION",POBLACION);
		N.put("DIR",DIR);
		N.put("EMAIL",EMAIL);
		N.put("TLF_1",TLF_1);
		N.put("TLF_2",TLF_2);
		N.put("TLF_M",TLF_M);
		N.put("TLF_F",TLF_F);
		N.put("BNAME",BNAME);
		N.put("BCTA",BCTA);
		N.put("INFO",INFO);
		
	}
	@Override
	public String GetCode1()
	{
		return CTA;
	}
	@Override
	public String GetCode2()
	{
		return String.valueOf(COD);
	}
	@Override
	public String GetCode3()
	{
		return null;
	}
	@Override
	public String GetInfoCode(Resources R)
	{
		return LIB.StrCero(String.valueOf(COD),5);
  }
	@Override
	public String GetInfo1(Resources R)
	{
		return NAME;
	}
	@Override
	public String GetInfo2(Resources R)
	{
		return INFO;
	}
	@Override
	public String GetInfo3(Resources R)
	{
		// For example, POBLACION "Lugo", PROVINCIA "Galicia" and DIR "Calle 1" give "Lugo (
		// Galicia )" followed by a newline and "Calle 1". A null field appears as the text "null".
		return POBLACION +" ( "+PROVINCIA+" )\n"+DIR;
	}
	@Override
	public boolean HasCss()
	{
		return false;
	}
	@Override
	public void CSS(TextView T1,TextView T2,TextView T3,TextView T4)
	{
	}
	@Override
	public void CreateContextMenu(Activity A, ContextMenu Menu, Resources Res)
	{
		// The item ids 0 to 3 added here are the OPT values that SelectMenu switches on. trim
		// throws if EMAIL or a phone field was set to null by Get or Save.
		if (EMAIL.trim().length()>0)
			Menu.add(0,0,0,Res.getString(R.string.send_mail));
      
      // Phone items are added only when LIB.HasPhone reports true for the activity. TLF_F never
      // gets a call item.
      if (LIB.HasPhone(A))
      {
      	if (TLF_1.trim().length()>0)
        	Menu.add(0, 1, 1,Res.getString(R.string.emp_call).replace("%0",TLF_1));
      	if (TLF_2.trim().length()>0)
        	Menu.add(0, 2, 2,Res.getString(R.string.emp_call).replace("%0",TLF_2));
      	if (TLF_M.trim().length()>0)
        	Menu.add(0, 3, 3,Res.getString(R.string.emp_call).replace("%0",TLF_M));
      }
      
      // The header is set only when at least one item was added.
      if (Menu.hasVisibleItems())
      	Menu.setHeaderTitle(NAME);
	}
	@Override
	public void SelectMenu(Activity A,Resources R, int OPT)
	{
    // OPT values other than 0 to 3 do nothing.
    switch (OPT)
    {
      case 0:
        LIB.CallEmail(A,EMAIL);
      break;
      
      case 1:
        LIB.CallPhone(A,TLF_1);
      break;
        
      case 2:
        LIB.CallPhone(A,TLF_2);
      break;

      case 3:
        LIB.CallPhone(A,TLF_M);
      break;
    }
	}

	@Override
	public byte[] GetLogo(DBEmp DB_MOBILE)
	{
		return null;
	}

	@Override
	public boolean F2WithImage()
	{
		return false;
	}

	@Override
	public ISearch[] Search(DBEmp DB, String CTA, String idioma, String valor,int MaxRows)
	{
		// Runs a BUS query with valor as the search text. The CDirEnvio[] result is returned
		// directly as ISearch[], which Java array covariance allows.
		return CDirEnvio.Get(DB, CTA, valor, EReadMaster.BUS, MaxRows, true);
	}

}
