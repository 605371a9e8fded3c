/*
 * Holds one history record of one of four kinds (invoices, documents, lines, receipts), each kept
 * in its own local table with a shared set of columns plus extra columns per kind. A row can come
 * in from a MySQL ResultSet through GetMysqlFields and CreateFromMysql, or from the local database
 * through Get. The row is written back by Save, and the Read, ReadNext, Save and Delete overrides
 * support editing it through string maps. TIPO picks the table, the extra columns and which list
 * columns, colours and logo are shown. Get is the single query path: master reads, neighbour
 * navigation, lookups and free-text searches all build their conditions through it.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.view.ContextMenu;
import android.widget.TextView;

import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CHistorico implements ITable,ISearch {
  public enum EType  { FACTURAS,DOCUMENTOS,LINEAS,RECIBOS }
  /**
   * Fixed for the record's life except through CopyThis; every static helper and instance method
   * picks its table name and extra columns from it.
   */
  public EType TIPO;		
  /**
   * Common text columns plus FAC, DOC and ART, which only some kinds store; unused ones stay "".
   */
  public String COD,FAC,DOC,ART,FECHA,CTA,INFO1,INFO2,FILTRO;
  /**
   * TOT2, TOT_LIQ and NUM_LIQ are stored only for RECIBOS; other kinds keep them at 0.
   */
  public double TOT1,TOT2,TOT_LIQ;
  public int NUM_LIQ;
  /**
   * Set from the local SYNC column in Get or passed in by CreateFromMysql; Save never writes it.
   */
  public DBEmp.ESync SYNC;
  
  public CHistorico(EType _type) { 
    // Every text field starts as "" and every number as 0, so a blank record used only as a column
    // lookup target never holds null text.
    TIPO=_type; COD=FAC=DOC=ART=FECHA=CTA=INFO1=INFO2=FILTRO="";TOT1=TOT2=TOT_LIQ=0;NUM_LIQ=0;
    SYNC=DBEmp.ESync.NONE;
  }
  public CHistorico(EType _tipo,String _cod,String _fecha,String _cta,String _info1,String _info2,double _tot1,
      String _filtro,DBEmp.ESync _sync,String _factura,String _doc,String _art,double _tot2,int _listypago,double _total){ 
    // Defaults are set first, then overwritten, so fields the caller passes as null stay null
    // except INFO1 and INFO2.
    TIPO=_tipo; COD=FAC=DOC=ART=FECHA=CTA=INFO1=INFO2=FILTRO="";TOT1=TOT2=TOT_LIQ=0;NUM_LIQ=0;
    SYNC=DBEmp.ESync.NONE;
    COD=_cod;FAC=_factura;SYNC=_sync;DOC=_doc;FECHA=_fecha;CTA=_cta;ART=_art;
    INFO1=_info1==null?"":_info1;INFO2=_info2==null ?"":_info2;TOT1=_tot1;
    // _listypago fills NUM_LIQ and _total fills TOT_LIQ.
    TOT2=_tot2;FILTRO=_filtro;NUM_LIQ=_listypago;TOT_LIQ=_total;
  }  
  //------------------- MYSQL -------------------------------  
  public static String GetMysqlFields(EType _tipo) {
    // Every list starts with the same seven columns, so CreateFromMysql can read positions 1 to 7
    // the same way for every kind before switching on the extra ones.
    if (_tipo==EType.FACTURAS) return "COD,FECHA,CTA,INFO1,INFO2,TOT1,FILTRO";
    if (_tipo==EType.DOCUMENTOS) return "COD,FECHA,CTA,INFO1,INFO2,TOT1,FILTRO,FAC";
    if (_tipo==EType.LINEAS) return "COD,FECHA,CTA,INFO1,INFO2,TOT1,FILTRO,FAC,DOC,ART";
    if (_tipo==EType.RECIBOS) return "COD,FECHA,CTA,INFO1,INFO2,TOT1,FILTRO,FAC,TOT2,NUM_LIQ,TOT_LIQ";
    return null;
  }  
  /**
   * Columns are read by 1-based position in the order GetMysqlFields gives, so the query must
   * select exactly that list. Any read failure, such as too few columns, makes the method return
   * null instead of throwing.
   */
  public static CHistorico CreateFromMysql(EType _tipo,ResultSet _rs,DBEmp.ESync _sincro) { try {
    String cod=_rs.getString(1);
    String fecha=_rs.getString(2); 
    String cta=_rs.getString(3);    
    String info1=_rs.getString(4);
    String info2=_rs.getString(5);
    double tot1=_rs.getDouble(6);   
    String filtro=_rs.getString(7);  
    String fac,doc,art;
    double tot2,totliq;
    int listypago;
    switch(_tipo) { 
      case DOCUMENTOS : { fac=_rs.getString(8);doc=art="";tot2=totliq=0;
                          listypago=0;
                          break; }          
      case LINEAS     : { fac=_rs.getString(8);doc=_rs.getString(9);art=_rs.getString(10);
                          tot2=totliq=0;
                          listypago=0;
                          break; }            
      // For RECIBOS, positions 9 to 11 are TOT2, NUM_LIQ and TOT_LIQ; DOC and ART are not part of
      // that list.
      case RECIBOS    : { fac=_rs.getString(8);art=doc="";tot2=_rs.getDouble(9);
                          listypago=_rs.getInt(10);totliq=_rs.getDouble(11);
                          break; }      
      // FACTURAS lands here and uses only the seven common columns.
      default         : { fac=art=doc="";tot2=totliq=0;listypago=0;}
    }
    return new CHistorico(_tipo,cod,fecha,cta,info1,info2,tot1,filtro,_sincro,fac,doc,art,tot2,listypago,totliq);
  } catch(Exception ex) { return null; }
  }
  //----------------------------------------------------------
  public static String TABLE_NAME(EType _tipo) {
    if (_tipo==EType.FACTURAS) return "HISFAC";
    if (_tipo==EType.DOCUMENTOS) return "HISDOC";
    if (_tipo==EType.LINEAS) return "HISLIN";
    if (_tipo==EType.RECIBOS) return "HISREC";
    return null;
  }


  public static String SYNC_TABLE(EType _tipo) { return TABLE_NAME(_tipo); }
  /**
   * Unlike IsTable, the name is compared exactly, without changing its case.
   */
  public static boolean IsSync(EType _tipo,String _table) { return _table.compareTo(SYNC_TABLE(_tipo))==0; }
  

  /**
   * _table is upper-cased first, so "hisfac" matches FACTURAS.
   */
  public static boolean IsTable(EType _tipo,String _table) { return _table.toUpperCase().compareTo(TABLE_NAME(_tipo))==0; }
  
  //------ delete y save ----------------------------------------------------------------
  public static boolean Delete(DBEmp mD, CHistorico _KF, boolean _async) {
    // Deletes by COD only, so the key must identify the row within its kind's table.
    return mD.Delete(TABLE_NAME(_KF.TIPO),"COD=?", new String[] { _KF.COD },_async);
  }
  public static int DeleteAll(DBEmp mD,EType _tipo) {
    return mD.DeleteAll(TABLE_NAME(_tipo));  
  }
  
  
  /**
   * Returns two sums in one query: SUM(TOT1) and, only for RECIBOS, SUM(TOT2); other kinds select
   * the constant 0 as the second value.
   */
  public static double[] GetTotal(DBEmp _emp,EType _tipo,String _text,String _filtro,String _cta,boolean _async) {
    String fields[]= { "SUM(TOT1)","0" };
    if (_tipo==EType.RECIBOS) fields[1]="SUM(TOT2)";
    List<String> parms=new ArrayList<String>();    
    String where="";
    // Conditions are joined with AND and their parameters are appended in the same order. For
    // example, filtro "X" and cta "C1" give "FILTRO=? AND CTA=?" with parameters [X, C1].
    if (_filtro!=null && _filtro.length()>0) { where=where+""+"FILTRO=?"; parms.add(_filtro); }
    if (_cta!=null && _cta.length()>0) {
      where=where+(where.length()>0?" AND ":"")+"CTA=?"; parms.add(_cta); }    
    // With no condition, where and its parameters become null before the free-text part is added.
    if (where.length()==0) where=null;
    String[] pxls=where==null ? null : (String[]) parms.toArray(new String[parms.size()]);       
    String[] busfields= { "INFO1","INFO2","COD" };        
    // CWhereRet.CreateWhere merges the base condition with the search text over INFO1, INFO2 and
    // COD; its result replaces both where and its parameters. A limit of 0 is passed because the
    // query is a sum.
    CWhereRet wr=CWhereRet.CreateWhere(where,pxls,busfields,_text,0);
    where=wr.Where;    
    pxls=wr.WhereParms; 
    return _emp.Get2Double(TABLE_NAME(_tipo),fields,where,pxls);

  }
  
  
  
  /**
   * _master selects the query shape. BUS filters and searches, ANT and SIG step to the
   * neighbouring COD, and ID reads one code or the first _max rows. Each row reaches the callback
   * and is appended to emps, and the method returns the array built from emps once mD.Get returns.
   */
  public static CHistorico[] Get(DBEmp mD,EType _tipo,String _cod,String _doc,String _factura,String _filtro,String _cta,EReadMaster _master,int _max,boolean _async) {
    final EType tipo=_tipo;    
    // Local queries add SYNC at index 7, so the extra columns begin at cursor index 8, while in
    // the MySQL layout they start at 1-based position 8. The two index sets differ by this one
    // column.
    String[] fields = { "COD","FECHA","CTA","INFO1","INFO2","TOT1","FILTRO","SYNC" };
    if (_tipo==EType.LINEAS) fields=new String [] { "COD","FECHA","CTA","INFO1","INFO2","TOT1","FILTRO","SYNC","FAC","DOC","ART" };
    if (_tipo==EType.DOCUMENTOS) fields=new String [] { "COD","FECHA","CTA","INFO1","INFO2","TOT1","FILTRO","SYNC","FAC" };
    if (_tipo==EType.RECIBOS) fields=new String [] { "COD","FECHA","CTA","INFO1","INFO2","TOT1","FILTRO","SYNC","FAC","TOT2","NUM_LIQ","TOT_LIQ" };
    final ArrayList<CHistorico> emps=new ArrayList<CHistorico>();    
    DBEmp.IOnCursor func=new DBEmp.IOnCursor() {      
      @Override public void onCursor(Cursor _cursor) {
        String cod,fecha,cta,info1,info2,filtro,fac,doc,art;
        double tot1,tot2,tot_liq;
        int listypago;
        cod=_cursor.getString(0);fecha=_cursor.getString(1);cta=_cursor.getString(2);
        info1=_cursor.getString(3);info2=_cursor.getString(4);tot1=_cursor.getDouble(5);filtro=_cursor.getString(6);
        // The stored SYNC number is turned back into the enum through DBEmp.Code2Sync.
        DBEmp.ESync sincro=DBEmp.Code2Sync(_cursor.getInt(7));
        fac=doc=art="";tot2=tot_liq=0;
        listypago=0;
        // Uses the final copy tipo because the anonymous callback cannot read a parameter that is
        // not final.
        switch(tipo) { 
          case LINEAS     : { fac=_cursor.getString(8);doc=_cursor.getString(9);art=_cursor.getString(10);
          								listypago=0;
                          break; }                 
          case DOCUMENTOS : { fac=_cursor.getString(8);
                          listypago=0;
                          break; }      
          case RECIBOS    : { fac=_cursor.getString(8); tot2=_cursor.getDouble(9);
                          listypago=_cursor.getInt(10);tot_liq=_cursor.getDouble(11); break; }      
          default         : { fac=doc=art="";tot2=tot_liq=0;listypago=0;}
        }
        emps.add(new CHistorico(tipo,cod,fecha,cta,info1,info2,tot1,filtro,sincro,fac,doc,art,tot2,listypago,tot_liq));
      }
    };  
    String where="",wherefields[]=null,limit=null,order=null;    
    switch(_master) {
      case BUS       : { List<String> parms=new ArrayList<String>();        
                         // Each non-empty argument adds one "COL=?" term. For example, _doc "D1"
                         // and _cta "C1" give "DOC=? AND CTA=?" with parameters [D1, C1]. Null or
                         // empty arguments are skipped.
                         if (_doc!=null && _doc.length()>0) { where=where+""+"DOC=?"; parms.add(_doc); }
                         if (_factura!=null && _factura.length()>0) { 
                            where=where+(where.length()>0?" AND ":"")+"FAC=?"; parms.add(_factura); }
                         if (_filtro!=null && _filtro.length()>0) {
                           where=where+(where.length()>0?" AND ":"")+"FILTRO=?"; parms.add(_filtro); }
                         if (_cta!=null && _cta.length()>0) {
                           where=where+(where.length()>0?" AND ":"")+"CTA=?"; parms.add(_cta); }                         
                         if (where.length()==0) { where=null;wherefields=null; }
                         else wherefields=(String[]) parms.toArray(new String[parms.size()]);        
                         String[] busfields= { "INFO1","INFO2","COD" };        
                         // In this mode _cod is the free-text search, not a key, and _max is
                         // passed so the helper can supply the row limit.
                         CWhereRet wr=CWhereRet.CreateWhere(where,wherefields,busfields,_cod,_max);
                         where=wr.Where;    
                         wherefields=wr.WhereParms;        
                         limit=wr.Limit;
                         break; }
      // The largest COD below the current one, found by sorting descending and keeping one row.
      // COD values are compared by the database's ordering for the column.
      case ANT       : { where="COD<?";wherefields=new String[] { _cod };order="COD DESC";limit="1";break; }
      case SIG       : { where="COD>?";wherefields=new String[] { _cod };order="COD ASC";limit="1";break; }      
      // An empty code means there is no condition, and up to _max rows are read. If _max is 0, the
      // limit string is "0".
      case ID        : { if (_cod.length()>0) { where="COD=?";wherefields=new String[] { _cod }; }       
                         else {
                           limit=String.valueOf(_max);       
                         }
                         break; }             
    }
    mD.Get(TABLE_NAME(_tipo), fields, where, wherefields, order,limit, func, _async);
    return emps.toArray(new CHistorico[emps.size()]);
  }  
  /**
   * Type-specific columns are added only for the kinds that own them, so FACTURAS writes just the
   * seven common columns. An existing record is matched by its COD; for a new one no condition is
   * passed.
   */
  public static boolean Save(DBEmp mD, CHistorico _R, boolean _isExistent,boolean _forceSync) {
    if (_R==null) return false;    
    ContentValues vls=new ContentValues();
    
    vls.put("COD",_R.COD);
    vls.put("FECHA",_R.FECHA);
    vls.put("CTA",_R.CTA);
    vls.put("INFO1",_R.INFO1);
    vls.put("INFO2",_R.INFO2);
    vls.put("TOT1",_R.TOT1);
    vls.put("FILTRO",_R.FILTRO);
    switch(_R.TIPO) { 
      case LINEAS     : {
          vls.put("FAC",_R.FAC);
          vls.put("DOC",_R.DOC);
          vls.put("ART",_R.ART); break; }      
      case DOCUMENTOS : {
          vls.put("FAC",_R.FAC); break; }
      case RECIBOS    : {
          vls.put("FAC",_R.FAC);
          vls.put("TOT2",_R.TOT2);
          vls.put("NUM_LIQ",_R.NUM_LIQ);
          vls.put("TOT_LIQ",_R.TOT_LIQ);
          break; }     
    }
    String where=_isExistent ? "COD=?" : null;
    String whereFields[]=_isExistent ? new String[] { _R.COD } : null;
    return mD.Save(TABLE_NAME(_R.TIPO), vls, where, whereFields, _forceSync);
  }
  
  @Override public String GetCode1() { return COD; }
  @Override public String GetCode2() { return null; }
  @Override public String GetCode3() { return null; }
  //  -------------------- informaciones de una linea del master ----------
  @Override public String GetInfoCode(Resources _res) { return COD; }
  @Override public String GetInfo1(Resources _res) { return INFO1; }
  @Override public String GetInfo2(Resources _res) { return INFO2; }
  @Override public String GetInfo3(Resources _res) {     
    // FECHA is split with LIB.Date2Array and formatted by LIB.DataEspFromArray before being shown
    // after the localized date label.
    String txt=_res.getString(R.string.date)+": "+LIB.DataEspFromArray(LIB.Date2Array(FECHA),true)+"   ";
    String moneda=LIB.CURRENT.GetMoney();
    // Receipts also show the amount delivered and the pending amount, computed as TOT1 minus TOT2
    // minus TOT_LIQ. For example, 100, 30 and 20 give a pending amount of 50.
    if (TIPO==EType.RECIBOS) {
      return txt+_res.getString(R.string.total)+": "+LIB.StrCero(LIB.DEC_FMT_SCREEN.format(TOT1),9,' ')+moneda+"   "+
                 _res.getString(R.string.entregado)+": "+LIB.StrCero(LIB.DEC_FMT_SCREEN.format(TOT2),9,' ')+moneda+"   "+
                 _res.getString(R.string.imp_pte)+": "+LIB.StrCero(LIB.DEC_FMT_SCREEN.format(TOT1-TOT2-TOT_LIQ),9,' ')+moneda;
    }
    else {
      return txt+_res.getString(R.string.total)+": "+LIB.StrCero(LIB.DEC_FMT_SCREEN.format(TOT1),9,' ')+moneda;      
    }
  }  
  //  -------------------- imagen ----------------------------------------  
  public boolean HasLogo() { return true; }
  @Override public byte[] GetLogo(DBEmp mD) {
    boolean linea=(TIPO==EType.LINEAS);
    // Lines show the article's image and every other kind shows the account's image; with no code,
    // no lookup is made.
    String code=linea ? ART:CTA;
    if (code.length()==0) return null;
    CImg[] imgs=CImg.Get(mD,linea ? CImg.EType.ARTICULOS : CImg.EType.CLIENTES,code,true,true);
    // A logo is returned only when the lookup gives exactly one image.
    return imgs!=null && imgs.length==1 ? imgs[0].TLOGO:null;            
  }
  //  -------------------- menu -----------------------------------------  
  @Override public void CreateContextMenu(Activity _A,ContextMenu _menu,Resources _res) {
  }
  @Override public void SelectMenu(Activity _A,Resources _res,int _index) {
  }
  /**
   * Gives a fixed index for each kind; FACTURAS has no case of its own and takes the default 39.
   */
  public static int getMasterIndex(EType _tipo) {
    switch (_tipo) {
      case  LINEAS      : { return 36; }
      case  DOCUMENTOS  : { return 37; }
      case  RECIBOS     : { return 38; }
      default           : { return 39; }
    }
  }
  //  -------------------- columnas master --------------------------------  
  @Override public CMasterCol[] GetCols(Resources _res,boolean _small) { 
    // The compact layout shows only the COD column.
    if (_small) return new CMasterCol[] { CUtilCols.CreateTxt("COD",R.string.master_cod,30,false,true)
    };
    CMasterCol c_cta=CUtilCols.CreateInfo("CTA",R.string.master_cta,LIB.CURRENT.MAX_CLI,false,new CClientes());
    CMasterCol c_fecha=CUtilCols.CreateDate("FECHA",R.string.date,false,true);
    CMasterCol c_info1=CUtilCols.CreateTxt("INFO1",R.string.master_info,50);
    CMasterCol c_info2=CUtilCols.CreateTxt("INFO2",-1,50);
    CMasterCol c_filtro=CUtilCols.CreateTxt("FILTRO",R.string.filtro,50);
    // FAC and DOC columns refer to blank history records of the invoice or document kind,
    // presumably for lookups into those tables.
    CMasterCol c_fac=CUtilCols.CreateInfo("FAC",R.string.master_fac,30,false,new CHistorico(EType.FACTURAS));
    CMasterCol c_doc=CUtilCols.CreateInfo("DOC",R.string.master_doc,30,false,new CHistorico(EType.DOCUMENTOS));
    CMasterCol c_art=CUtilCols.CreateInfo("ART",R.string.master_art,LIB.CURRENT.MAX_ART,false,new CArticulos());
    CMasterCol c_tot1=CUtilCols.CreateReal("TOT1",R.string.total,-9.9999999E07,9.9999999E07);
    CMasterCol c_tot2=CUtilCols.CreateReal("TOT2",R.string.entregado,-9.9999999E07,9.9999999E07);    
    CMasterCol cExtra=CUtilCols.CreateCategory(R.string.extra);
    switch (TIPO) {
      case FACTURAS   : { return new CMasterCol[] { c_fecha,c_cta,c_info1,c_info2,c_filtro,
           cExtra,c_tot1
      }; }      
      case DOCUMENTOS : { return new CMasterCol[] { c_fecha,c_cta,c_info1,c_info2,c_filtro,
           cExtra,c_fac,c_tot1
      }; }      
      case LINEAS     : { return new CMasterCol[] { c_fecha,c_cta,c_info1,c_info2,c_filtro,
           cExtra,c_fac,c_doc,c_art,c_tot1
      }; }      
      // Receipts insert a group element from CUtilCols.CreateGroupTwo before the two totals.
      case RECIBOS    : { return new CMasterCol[] { c_fecha,c_cta,c_info1,c_info2,c_filtro, 
           cExtra,c_fac,CUtilCols.CreateGroupTwo(),c_tot1,c_tot2
      }; }      
    }
    return null;
  }
  @Override public String GetTableSync() { return null; }
  // ------------------ edicion -------------------------------------------------------
  @Override public boolean Read(DBEmp mD,DBEmp mDExt,Map<String,String> _R,Map<String,String> _Ext) {
    // Loads the record whose COD is in _R. The return value is true when no row is found, and
    // false once the record has been copied and its values put into the maps.
    CHistorico[] sts=Get(mD,TIPO,_R.get("COD").toString(),null,null,null,null,EReadMaster.ID,0,true);
    if (sts==null || sts.length==0) return true;
    CopyThis(sts[0]);
    RPut(_R,_Ext);
    return false;
  }
  public void CopyThis(CHistorico _from) {
    // SYNC is not copied, so the target keeps its own state.
    COD=_from.COD;FAC=_from.FAC;DOC=_from.DOC;ART=_from.ART;FECHA=_from.FECHA;CTA=_from.CTA;
    INFO1=_from.INFO1;INFO2=_from.INFO2;FILTRO=_from.FILTRO;TIPO=_from.TIPO;
    TOT1=_from.TOT1;TOT2=_from.TOT2;NUM_LIQ=_from.NUM_LIQ;TOT_LIQ=_from.TOT_LIQ;
  }
  public void RPut(Map<String,String> _R,Map<String,String> _Ext) {
    // Only COD goes into _R; all other fields go into _Ext, with numbers turned into text by
    // String.valueOf.
    _R.put("COD",COD);
    _Ext.put("FECHA",FECHA);_Ext.put("CTA",CTA);_Ext.put("INFO1",INFO1);
    _Ext.put("INFO2",INFO2);_Ext.put("FILTRO",FILTRO);_Ext.put("TOT1",String.valueOf(TOT1));
    _Ext.put("FAC",FAC);_Ext.put("DOC",DOC);_Ext.put("ART",ART);_Ext.put("TOT2",String.valueOf(TOT2));
    _Ext.put("NUM_LIQ",String.valueOf(NUM_LIQ));_Ext.put("TOT_LIQ",String.valueOf(TOT_LIQ));
    
  }
  @Override public boolean ReadNext(DBEmp mD,DBEmp mDExt,boolean _next,Map<String,String> _R, Map<String,String> _Ext) {
    // _next picks the following COD and otherwise the preceding one. True means the record moved
    // and the maps were refreshed; false leaves both unchanged.
    CHistorico[] sts=Get(mD,TIPO,_R.get("COD").toString(),null,null,null,null,_next ? EReadMaster.SIG:EReadMaster.ANT,0,true);
    if (sts==null || sts.length==0) return false;
    CopyThis(sts[0]);
    RPut(_R,_Ext);
    return true;    
  }
  @Override public boolean Save(DBEmp mD,DBEmp mDExt,Map<String,String> _R) {
    // The common keys are read without checks, so a missing or non-numeric TOT1 makes parseDouble
    // throw.
    COD=_R.get("COD");FECHA=_R.get("FECHA");CTA=_R.get("CTA");INFO1=_R.get("INFO1");INFO2=_R.get("INFO2");FILTRO=_R.get("FILTRO");
    TOT1=Double.parseDouble(_R.get("TOT1"));
    // Optional keys overwrite a field only when present, so a map for a kind without FAC, DOC or
    // ART keeps the current values.
    if (_R.containsKey("FAC")) FAC=_R.get("FAC");
    if (_R.containsKey("DOC")) DOC=_R.get("DOC");
    if (_R.containsKey("ART")) ART=_R.get("ART");
    if (_R.containsKey("TOT2")) TOT2=Double.parseDouble(_R.get("TOT2"));
    if (_R.containsKey("NUM_LIQ")) NUM_LIQ=Integer.parseInt(_R.get("NUM_LIQ"));
    if (_R.containsKey("TOT_LIQ")) TOT_LIQ=Double.parseDouble(_R.get("TOT_LIQ"));
    // Always saved as an existing row keyed by COD, without forcing sync.
    return Save(mD, this, true, false);
  }

  @Override public boolean HasCss() { return true; }
  
  @Override public void CSS(TextView _c1, TextView _c2, TextView _c3, TextView _c4) {    
    // Red when TOT2 is larger than TOT1.
    if (TOT1-TOT2<0) {
      _c1.setTextColor(Color.RED);
      _c2.setTextColor(Color.RED);
      _c3.setTextColor(Color.RED);
      _c4.setTextColor(Color.RED);
    }    
    // Checked after the red rule, so when NUM_LIQ is positive this colour replaces the red.
    if (NUM_LIQ>0) {
      _c1.setTextColor(-13750530);
      _c2.setTextColor(-13750530);
      _c3.setTextColor(-13750530);
      _c4.setTextColor(-13750530);
    }
  }  
  
  @Override public boolean Delete(DBEmp mD, DBEmp mDExt) {

    return Delete(mD,this,false);
  }
  //------------ mapas de search -----------------------------------------
  @Override public String GetInfo(DBEmp mD,String _cod) {
    // Looks up the code in this record's kind by exact COD and gives its INFO1, or null when there
    // is no such row.
    CHistorico[] sts=Get(mD,TIPO,_cod,null,null,null,null,EReadMaster.ID,0,true);
    if (sts==null || sts.length==0) return null;
    return sts[0].INFO1;
  }
  //  -------------------------------------------------------------------  
  @Override public ISearch[] Search(DBEmp mD,String _tag,String _text,String _tag2,int _max)  {
    EReadMaster nBus=EReadMaster.BUS;
    String doc="";
    String factura="";
    String cta="";
    String cod=_tag2;
    
    // "#DOC#" on the documents table becomes a direct lookup of _text as COD; on other kinds it
    // filters by the DOC column. The tag is then cleared so it does not reach Get as a FILTRO
    // value.
    if (_tag.compareTo("#DOC#")==0) {
      if (TIPO==EType.DOCUMENTOS) {
        nBus=EReadMaster.ID;cod=_text;
      }
      else {
        doc=_text;
      }
      _tag="";
    } 
    else if (_tag.compareTo("#FAC#")==0) {
      if (TIPO==EType.FACTURAS) {
        nBus=EReadMaster.ID;cod=_text;
      }
      else {
        factura=_text;
      }
      _tag="";
    }
    else cta=_text;
    return Get(mD,TIPO,cod,doc,factura,_tag,cta,nBus,_max,true);    
  }
  @Override public boolean F2WithImage() {
    // Lines always use images; other kinds use them only when the current configuration's
    // HAS_CTA_IMG flag is set.
    return (TIPO==EType.LINEAS || LIB.CURRENT.HAS_CTA_IMG);
  }
}
