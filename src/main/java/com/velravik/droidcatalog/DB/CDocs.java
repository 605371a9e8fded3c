/*
 * Represents one row of the DOCS table as public fields and converts it to and from database rows.
 * The static Get builds a where clause, order and limit for the chosen lookup mode and fills an
 * array through a cursor callback. Save writes all twenty columns back, keyed by SERIE and NDOC.
 * Instance methods compute the discounted total with LIB.round and build list text for the ITable
 * and ISearch interfaces, several of which here are empty or return null or false. Printing and
 * sending pass this document to CTicket, either with a callback or synchronously.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.ContentValues;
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

public class CDocs implements ITable,ISearch
{
  /**
   * Delete, DeleteAll, Get and Save all use this name, while GetTableSync returns its own literal.
   */
  public static String TABLE_NAME="DOCS";
  public View VIEW_TAG=null;

  public int SERIE=0;
  public int NDOC=0;
  public String OBSERV="";
  public String FECHA="";
  public String CTA="";
  public String CTA_FIS="";
  public String CTA_COM="";
  public String FPAGO="";
  public String FECHA_MAKE="";
  public String DIR_ENV="";
  /**
   * A document made with the no-argument constructor starts with this flag set; Save stores it as
   * 1 or 0, and Get reads it back as true only when the column holds exactly 1.
   */
  public boolean APARCADO=true;
  public boolean ENVIADO=false;
  public boolean IS_CHANGED=false;
  public double IMP_BASE=0;
  public double IMP_IVA=0;
  public double IMP_REC=0;
  public int COMENSALES=0;
  /**
   * A percentage of the total; 0 means no discount, and getIMP_DTO then returns 0 without
   * multiplying.
   */
  public double POR_DTO=0;
  public double ENTR_EFE=0;
  public double ENTR_TAR=0;
  public double ENTR_CRE=0;

  public CDocs()
  {
    super();
  }

  /**
   * The parameters follow the same order as the cols array in Get, so cursor index i feeds
   * parameter i.
   */
  public CDocs(int serie,int ndoc,String observ,
              String fecha,String fecha_make,String cta,
              String cta_fis,String cta_com,
              String fpago,boolean aparcado, boolean enviado,
              double imp_base,double imp_iva,double imp_rec,
              double por_dto,
              double entr_efe,double entr_tar,double entr_cre,
              int comensales,String dir_env)
  {
    super();
    this.SERIE=serie;
    this.NDOC=ndoc;
    this.OBSERV=observ;
    this.FECHA=fecha;
    this.FECHA_MAKE=fecha_make;
    this.CTA=cta;
    this.CTA_FIS=cta_fis;
    this.CTA_COM=cta_com;
    this.FPAGO=fpago;
    this.APARCADO=aparcado;
    this.ENVIADO=enviado;
    this.IMP_BASE=imp_base;
    this.IMP_IVA=imp_iva;
    this.IMP_REC=imp_rec;
    this.POR_DTO=por_dto;
    this.ENTR_EFE=entr_efe;
    this.ENTR_TAR=entr_tar;
    this.ENTR_CRE=entr_cre;
    this.COMENSALES=comensales;
    this.DIR_ENV=dir_env;
  }

  @Override
  public void CSS(TextView txt1, TextView txt2, TextView txt3, TextView txt4)
  {

  }

  @Override
  public boolean F2WithImage()
  {
    // PUEDE HABER UN LOGO PARA ESE CLIENTE
    return ( LIB.CURRENT!=null && LIB.CURRENT.HAS_CTA_IMG)?true:false;
  }

  /**
   * The percentage is applied to the given total, then rounded to LIB.IROUND_TOT; for example, a
   * total of 121 with POR_DTO 10 gives 121*10/100 = 12.1.
   */
  public double getIMP_DTO(double imp_tot)
  {
      return LIB.round(( this.POR_DTO!=0)?imp_tot*this.POR_DTO/100:0,LIB.IROUND_TOT);
  }

  public double getIMP_TOT()
  {
    return LIB.round(this.IMP_BASE+this.IMP_IVA+this.IMP_REC,LIB.IROUND_TOT);
  }

  /**
   * The total is computed once and reused, so the discount and the subtraction see the same
   * rounded figure; for example, 121 - 12.1 = 108.9.
   */
  public double getIMP_WITH_DTO()
  {
    double imp_tot=getIMP_TOT();

    return LIB.round(imp_tot-getIMP_DTO(imp_tot),LIB.IROUND_TOT);
  }

  public double getIMP_DTO()
  {
    return LIB.round(getIMP_DTO(getIMP_TOT()),LIB.IROUND_TOT);
  }

  @Override
  public void SelectMenu(Activity act,Resources res,int idx)
  {

  }

  @Override
  public void CreateContextMenu(Activity act, ContextMenu menu, Resources res)
  {

  }

  @Override
  public String GetCode1()
  {
    // The numeric key is turned into text through LIB.StrCero with width 5; GetCode2 does the same
    // for NDOC with width 6.
    return  LIB.StrCero(String.valueOf(this.SERIE),5);
  }

  @Override
  public String GetCode2()
  {
    return LIB.StrCero(String.valueOf(this.NDOC),6);
  }

  @Override
  public String GetCode3() {
    return null;
  }

  public boolean SetFecha(String fecha)
  {
    // Date2Array must return at least three values, used here as year, month and day; anything
    // after them in the input is dropped.
    int []arr=LIB.Date2Array(fecha);
    String ret="";

    ret=LIB.StrCero(String.valueOf(arr[0]),4)+'/'+LIB.StrCero(String.valueOf(arr[1]),2)+'/'+LIB.StrCero(String.valueOf(arr[2]),2);

    // If the rebuilt yyyy/mm/dd string equals the current value, FECHA is left untouched and false
    // is returned.
    if( this.FECHA.compareTo(ret)==0)
      return false;

    this.FECHA=ret;

    return true;
  }

  @Override
  public String GetInfoCode(Resources res)
  {
    return GetCode1()+"\n"+GetCode2();
  }

  @Override
  public String GetInfo1(Resources res)
  {
    // FECHA needs at least ten characters, otherwise substring throws; whatever follows the first
    // ten, such as a time part, is appended after the formatted date.
    String fecha=LIB.DataEspFromArray(LIB.Date2Array(this.FECHA))+this.FECHA.substring(10);

    return this.CTA+" - "+this.CTA_FIS+"\n"+fecha+" - "+this.CTA_COM;
  }

  @Override
  public String GetInfo2(Resources res)
  {
    // Unlike F2WithImage, this does not check LIB.CURRENT for null before asking it for the
    // currency text.
    return LIB.DEC_FMT_SCREEN.format(getIMP_WITH_DTO())+" "+LIB.CURRENT.GetMoney();
  }

  @Override
  public String GetInfo3(Resources res)
  {
    String info="";

    // When both flags are set, one combined label replaces the two separate ones; otherwise each
    // label that applies is appended, sent first.
    if( this.ENVIADO && this.APARCADO)
      info="["+res.getString(R.string.aparcadoyenviado)+"]";
    else
    {
      if( this.ENVIADO )
        info="["+res.getString(R.string.enviado)+"]";
      if( this.APARCADO )
        info+="["+res.getString(R.string.aparcado)+"]";
    }
    // The observation goes on its own line only when some status label came before it.
    if( this.OBSERV.length()>0 )
    {
      if( info.length()>0 )
        info+="\n";
      info+=this.OBSERV;
    }

    return info;
  }

  @Override
  public byte[] GetLogo(DBEmp dbMaster)
  {
    CImg img[]=CImg.Get(dbMaster,CImg.EType.CLIENTES,this.CTA,true,true);

    // A logo is returned only when exactly one image matches the account; none or several give
    // null.
    return (img!=null && (img.length==1))?img[0].TLOGO:null;
  }

  @Override
  public boolean Delete(DBEmp dbSlave,DBEmp dbMaster)
  {
    return false;
  }

  @Override
  public ISearch[] Search(DBEmp dbMaster,String serie,String sql_filter,String cadena,int limit)
  {
    // The arguments are reordered: the search text becomes Get's m2 and the SQL filter becomes m3.
    return Get(dbMaster, serie, cadena, sql_filter, EReadMaster.BUS, limit);
  }

  @Override
  public CMasterCol[] GetCols(Resources res,boolean fromRes)
  {
    return null;
  }

  public static boolean Delete(DBEmp dbSlave,CDocs doc)
  {
    return dbSlave.Delete(TABLE_NAME,"SERIE=? AND NDOC=?",new String[]{ String.valueOf(doc.SERIE),String.valueOf(doc.NDOC)});
  }

  public static int DeleteAll(DBEmp dbSlave)
  {
    return dbSlave.DeleteAll(TABLE_NAME);
  }

  @Override
  public boolean HasCss() {
    return false;
  }

  /**
   * m1 is the series, m2 is the document number or the search text, and m3 is an extra SQL filter
   * used only in BUS mode; limit also matters only there, and null m1 or m2 becomes an empty
   * string.
   */
  static public CDocs[] Get(final DBEmp dbSlave,String m1,String m2,String m3,EReadMaster dir,final int limit)
  {
    String []whereParms;
    String[] cols=null;
    String where=null;
    String orderBy=null;
    String limits=null;
    String s1=(m1==null)?"":m1;
    String s2=(m2==null)?"":m2;
    String s3=m3;        // filtro sql
    ArrayList<CDocs> arrlist=new ArrayList<>();
    // Called once per result row; each row becomes a CDocs that is appended to arrlist.
    DBEmp.IOnCursor iCursor=new DBEmp.IOnCursor()
    {
      public void onCursor(Cursor mCursor)
      {
        CDocs val=new CDocs(
          mCursor.getInt(0),
          mCursor.getInt(1),
          mCursor.getString(2),
          mCursor.getString(3),
          mCursor.getString(4),
          mCursor.getString(5),
          mCursor.getString(6),
          mCursor.getString(7),
          mCursor.getString(8),

          (mCursor.getInt(9)==1)?true:false,
          (mCursor.getInt(10)==1)?true:false,

          mCursor.getDouble(11),
          mCursor.getDouble(12),
          mCursor.getDouble(13),
          mCursor.getDouble(14),
          mCursor.getDouble(15),
          mCursor.getDouble(16),
          mCursor.getDouble(17),
          mCursor.getInt(18),
          mCursor.getString(19)
        );
        arrlist.add(val);
      }
    };

    switch(dir)
    {
      // SHOW A RECORD
      case ID:
        where="SERIE=? AND NDOC=?";
        // ID mode looks up one exact document by its series and number.
        whereParms=new String[]{ s1,s2 };
        break;

      case BUS:
        // the serie filter is prepended to the caller's sql filter
        String[] serieParms=(s1.length()>0)?new String[]{s1}:null;
        String serieWhere=(s1.length()>0)?"SERIE=?":null;
        // For example, series "A" with filter "ENVIADO=0" gives "SERIE=? AND ENVIADO=0"; an empty
        // series keeps the filter alone, and an empty filter leaves only the series clause, or
        // null.
        if( m3!=null && m3.length()>0 )
        {
          if( serieWhere!=null )
            s3=serieWhere+" AND "+m3;
        }
        else
          s3=serieWhere;
        // CWhereRet.CreateWhere matches the search text s2 against FECHA, CTA, CTA_FIS and
        // CTA_COM, and also supplies the final parameters and limit.
        CWhereRet ret=CWhereRet.CreateWhere(s3,serieParms,new String[]{"FECHA","CTA","CTA_FIS","CTA_COM"},s2,limit);

        where=ret.Where;
        whereParms=ret.WhereParms;
        orderBy=CEmpresas.ORDER_DOCS;
        limits=ret.Limit;

        break;

      // FORWARD
      case SIG:
        where="SERIE=? AND NDOC>?";
        // SIG and ANT return at most one row, the nearest higher or lower NDOC within the same
        // series.
        whereParms=new String[]{ s1,s2 };

        orderBy="NDOC ASC";
        limits="1";
        break;

      // 1 BACKWARD
      case ANT:
        where="SERIE=? AND NDOC<?";
        whereParms=new String[]{ s1,s2 };

        orderBy="NDOC DESC";
        limits="1";
        break;

      default:
        // No where clause or parameters are passed for any other mode.
        whereParms=null;
        break;
    }

    // This order must match the cursor indices read in onCursor.
    cols=new String[]{ "SERIE","NDOC","OBSERV","FECHA","FECHA_MAKE","CTA","CTA_FIS","CTA_COM","FPAGO","APARCADO","ENVIADO","IMP_BASE","IMP_IVA","IMP_REC","POR_DTO","ENTR_EFE","ENTR_TAR","ENTR_CRE","COMENSALES","DIR_ENV" };
    dbSlave.Get(TABLE_NAME,cols,where,whereParms,orderBy,limits,iCursor,false);

    // When no rows match, the result is an empty array, not null.
    return arrlist.toArray(new CDocs[arrlist.size()]);
  }

  static public boolean Save(DBEmp dbSlave,CDocs val,boolean bExist)
  {
    if( val==null )
      return false;

    ContentValues valSql=new ContentValues();

    valSql.put("SERIE",val.SERIE);
    valSql.put("NDOC",val.NDOC);
    valSql.put("OBSERV",val.OBSERV);
    valSql.put("FECHA",val.FECHA);
    valSql.put("FECHA_MAKE",val.FECHA_MAKE);
    valSql.put("CTA",val.CTA);
    valSql.put("CTA_FIS",val.CTA_FIS);
    valSql.put("CTA_COM",val.CTA_COM);
    valSql.put("FPAGO",val.FPAGO);
    valSql.put("APARCADO",(val.APARCADO)?1:0);
    valSql.put("ENVIADO",(val.ENVIADO)?1:0);
    valSql.put("IMP_BASE",val.IMP_BASE);
    valSql.put("IMP_IVA",val.IMP_IVA);
    valSql.put("IMP_REC",val.IMP_REC);
    valSql.put("POR_DTO",val.POR_DTO);
    valSql.put("ENTR_EFE",val.ENTR_EFE);
    valSql.put("ENTR_TAR",val.ENTR_TAR);
    valSql.put("ENTR_CRE",val.ENTR_CRE);
    valSql.put("COMENSALES",val.COMENSALES);
    valSql.put("DIR_ENV",val.DIR_ENV);

    // The key where clause is passed only when bExist is true; with false the where is null while
    // the key parameters are still supplied.
    return dbSlave.Save(TABLE_NAME,valSql,(bExist)?"SERIE=? AND NDOC=?":null,new String[]{ String.valueOf(val.SERIE),String.valueOf(val.NDOC)});
  }

  @Override
  public String GetTableSync() {
    return("DOCS");
  }

  @Override
  public String GetInfo(DBEmp db,String code) { return null;  }

  @Override
  public boolean Read(DBEmp dbSlave,final DBEmp dbMaster, Map<String, String> wMap, Map<String, String> wUpd)
  {
    return false;
  }

  @Override
  public boolean ReadNext(DBEmp dbSlave,DBEmp dbMaster,boolean last,Map<String,String>wMap,Map<String,String>wUpd)
  {
    return false;
  }

  @Override
  public boolean Save(DBEmp dbSlave,DBEmp dbMaster,Map<String,String> wUpd)
  {
    return false;
  }

  static public CDocsLin CreateFromMysql(ResultSet rset, DBEmp.ESync typeSync)
  {
    return null;
  }

  public void PrintTicket(Activity act,DBEmp dbSlave,CTicket.OnResult onResult)
  {
    // This uses the callback form; PrintDocSync and SendDocSync below return the CTicket.ESendType
    // directly instead.
    CTicket.DocAction(act,dbSlave,this,CTicket.EActionType.PRINT_TICKET,onResult);
  }

  public void SendDoc(Activity act,DBEmp dbSlave,CTicket.OnResult onResult)
  {
    CTicket.DocAction(act,dbSlave,this,CTicket.EActionType.SEND_DOC,onResult);
  }

  static public String GetMysqlFields()
  {
    return "";
  }

  public CTicket.ESendType SendDocSync(Activity act,DBEmp dbSlave)
  {
    return CTicket.SendDocSync(act,dbSlave,this);
  }

  public CTicket.ESendType PrintDocSync(Activity act,DBEmp dbSlave)
  {
    return CTicket.PrintDocSync(act,dbSlave,this);
  }
}
