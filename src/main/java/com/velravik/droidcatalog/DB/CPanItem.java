/*
 * Holds one row of the PITEMS table, an item of a panel keyed by COD and NUM, and moves it between
 * SQLite, MySQL result sets and string maps. Static Get builds a query for each EReadMaster mode
 * and fills CPanItem objects through a cursor callback. Read and ReadNext copy the first result
 * into this instance with CopyThis, then write its fields into the caller's maps with RPut.
 * Save(pack) parses such a map back into fields before the static Save writes them keyed on COD
 * and NUM. GetLogo looks up an image once and caches the outcome.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

public class CPanItem implements ITable, ISearch {
	static public String TABLE_NAME = "PITEMS";
	/**
	 * Copies every stored column field from i, leaving SYNC, VIEW and this instance's logo cache
	 * unchanged.
	 */
	public void CopyThis(CPanItem i){
		this.COD=i.COD;
		this.NUM=i.NUM;
		this.TIPO=i.TIPO;
		this.ID=i.ID;
		this.NAME=i.NAME;
		this.CANT=i.CANT;
		this.ORDEN=i.ORDEN;
	}
	
	public String COD = "";
	public String ID = "";
	public String NAME = "";
	public int NUM=0;//num de item
	public int ORDEN=0;//orden de item
	/*0=IS PANEL
	  1=IS ART      */
	public byte TIPO=0;
	public double CANT=1;
	
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;
	public View VIEW=null;
	
	public CPanItem(){
		
	}
	public CPanItem(String cod,int num,byte tipo,String id,String name,double cant,int orden,DBEmp.ESync sync){
		this.COD=cod;
		this.NAME=name;
		this.NUM=num;
		this.TIPO=tipo;
		this.ID=id;
		this.CANT=cant;
		this.SYNC=sync;
		this.ORDEN=orden;
	}

	
	//ITable implements
	@Override
	public String GetTableSync() {
		return "PITEMS";
	}

	@Override
	public String GetInfo(DBEmp db, String extra) {
		return null;
	}

	@Override
	public String GetCode1() {
		return null;
	}
	@Override
	public String GetCode2() {
		return null;
	}
	@Override
	public String GetCode3() {
		return null;
	}
	@Override
	public String GetInfo1(Resources r) {
		return null;
	}
	@Override
	public String GetInfo2(Resources r) {
		return null;
	}
	@Override
	public String GetInfo3(Resources r) {
		return null;
	}
	@Override
	public String GetInfoCode(Resources r) {
		return null;
	}
	@Override
	public boolean HasCss() {
		return false;
	}
	@Override
	public void CSS(TextView tvCode, TextView tvInfo1, TextView tvInfo2,
			TextView tvInfo3) {
		
	}
	
	/**
	 * Once set, GetLogo returns LOGO_HASH without querying again, even when that cached value is
	 * null.
	 */
	boolean has_searched_img=false;
	byte [] LOGO_HASH=null;
	@Override
	public byte[] GetLogo(DBEmp db) {
		if(has_searched_img)return LOGO_HASH;
		has_searched_img=true;
		// An empty COD skips the lookup; otherwise TIPO 0 searches panel images and any other TIPO
		// searches article images, by ID.
		CImg [] list=this.COD.length()==0?null: CImg.Get(db, TIPO==0?CImg.EType.PANELES:CImg.EType.ARTICULOS, this.ID, true, true);
		// Only a single matching image yields a logo; none or several leave it null.
		LOGO_HASH=list==null || list.length!=1?null:list[0].TLOGO;
		return LOGO_HASH;
	}
	@Override
	public CMasterCol[] GetCols(Resources r, boolean detail) {
		return null;
	}
	@Override
	public boolean F2WithImage() {
		return false;
	}
	
	//ITable implements
	
	public static int GetLast(DBEmp db,String cod,boolean num){
		// Reads the highest NUM (num true) or ORDEN (num false) for the panel COD and returns the
		// next value, e.g. a maximum of 4 gives 5, while a negative result from GetInt gives 1.
		int ret=db.GetInt("SELECT MAX("+(num?"NUM":"ORDEN")+") FROM "+TABLE_NAME+" WHERE COD=?", new String[]{cod});
		return (ret<0)?1:(1+ret);
	}
	

	@Override
	public boolean ReadNext(DBEmp db, DBEmp dbc, boolean Next, Map<String, String> extra_pre,
			Map<String, String> extra_post) {
		// extra_pre must hold "COD"; SIG asks for the first row whose COD sorts after it and ANT
		// for the first before it, so this steps between panels, not between items of one panel.
		CPanItem [] list= Get(db, extra_pre.get("COD").toString(), "", Next?EReadMaster.SIG:EReadMaster.ANT, 0, true,false);
		if(list==null || list.length==0)return false;
		CopyThis(list[0]);
		RPut(extra_pre, extra_post);
		return true;
	}
	

	@Override
	public boolean Read(DBEmp dbl, DBEmp dbc, Map<String, String> extra_pre,
			Map<String, String> extra_post) {
		CPanItem [] list= Get(dbl, extra_pre.get("COD").toString(), "", EReadMaster.ID, 0, true, false);
		// Reports true when no row matches and false after loading the panel's first item by
		// ORDEN.
		if(list==null || list.length==0)return true;
		CopyThis(list[0]);
		RPut(extra_pre, extra_post);
		return false;
	}


	/**
	 * Key fields COD and NUM go to extra_pre, the remaining columns to extra_post, all as strings.
	 */
	public void RPut(Map<String, String> extra_pre,Map<String, String> extra_post) {
		extra_pre.put("COD", this.COD);
		extra_pre.put("NUM", ""+this.NUM);
		extra_post.put("TIPO", ""+this.TIPO);
		extra_post.put("ID", this.ID);
		extra_post.put("NAME", this.NAME);
		extra_post.put("CANT", ""+this.CANT);
		extra_post.put("ORDEN", ""+this.ORDEN);
	}
	

	@Override
	public boolean Save(DBEmp db, DBEmp dbc,Map<String, String> pack) {
		this.COD=pack.get("COD");
		// Every numeric entry in pack must be present and parseable, or parseInt, parseByte or
		// parseDouble throws before anything is written.
		this.NUM=Integer.parseInt(pack.get("NUM"));
		this.TIPO=Byte.parseByte(pack.get("TIPO"));
		this.ID=pack.get("ID");
		this.NAME=pack.get("NAME");
		this.CANT=Double.parseDouble(pack.get("CANT"));
		this.ORDEN=Integer.parseInt(pack.get("ORDEN"));
		// WHERE_KEYS true ties the write to the row with this COD and NUM.
		return Save(db,this,true,false);
	}
	

	@Override
	public boolean Delete(DBEmp db, DBEmp dbc) {
		return Delete(db, this,false);
	}
	
	//ISearch implements
	@Override
	public void CreateContextMenu(Activity a, ContextMenu menu, Resources r) {
	}

	@Override
	public void SelectMenu(Activity a, Resources r, int CONTEXT_MENU_PRESED) {
	}

	@Override
	public ISearch[] Search(DBEmp db, String COD, String ID, String NAME, int ROWS) {
		return null;
	}
	//ISearch implements
	public static CPanItem[] Get(DBEmp db,String COD,String NAME,EReadMaster tipo_consulta,int consulta_rows,boolean CANCEL_CONFIG,boolean ADD_ONTOP){
		// Null filters become empty strings so the BUS branch can test their length.
		if(COD==null)COD="";
		if(NAME==null)NAME="";
		final ArrayList<CPanItem>list=new ArrayList<CPanItem>();
		DBEmp.IOnCursor on_cursor=new DBEmp.IOnCursor(){
			@Override
			public void onCursor(Cursor cur) {
				CPanItem i=new CPanItem(cur.getString(0), cur.getInt(1), (byte)cur.getInt(2), cur.getString(3), cur.getString(4), cur.getDouble(5), cur.getInt(6),DBEmp.Code2Sync(cur.getInt(7)));
				list.add(i);
			}};
		String WHERE=null;
		String WHERE_PAR[]=null;
		// ID and BUS return a panel's items by ORDEN; ANT and SIG return at most one row from the
		// neighbouring COD.
		String ORDER="ORDEN";
		String LIMIT=null;
		switch(tipo_consulta){
		case ANT:ORDER="COD DESC";WHERE="COD<?";LIMIT="1";WHERE_PAR=new String[]{COD};break;
		case SIG:ORDER="COD ASC";WHERE="COD>?";LIMIT="1";WHERE_PAR=new String[]{COD};break;
		case ID:ORDER="ORDEN";WHERE="COD=?";WHERE_PAR=new String[]{COD};break;
		case BUS:
			ORDER="ORDEN";
			if(COD.length()>0){
				WHERE="COD=?";
				WHERE_PAR=new String[]{COD};
			}
			// CWhereRet adds a condition over NAME and COD for the NAME text and a row limit from
			// consulta_rows, starting from any COD filter built above.
			CWhereRet ret=CWhereRet.CreateWhere(WHERE, WHERE_PAR, new String[]{"NAME","COD"}, NAME,consulta_rows);
			WHERE=ret.Where;
			WHERE_PAR=ret.WhereParms;
			LIMIT=ret.Limit;
			break;
		}
		
		// The column order here must match the indices read in onCursor.
		db.Get(TABLE_NAME, new String[]{"COD","NUM","TIPO","ID","NAME","CANT","ORDEN","SYNC"}, WHERE, WHERE_PAR, ORDER,LIMIT, on_cursor,CANCEL_CONFIG);
		boolean need_add_first=false;
		// one extra empty slot when the first item is a panel
		if(ADD_ONTOP)need_add_first= list.size()!=0 && list.get(0).TIPO==0;
		// When the array is longer than the list, toArray fills it from index 0 and sets the slot
		// after the last item to null, so the extra slot is the final element.
		CPanItem[] ret=list.toArray(new CPanItem [list.size()+(need_add_first?1:0)]);
		
		return ret;
	}
	
	public static  boolean Delete(DBEmp db,CPanItem i,boolean CANCEL_CONFIG) {
		return db.Delete(TABLE_NAME, "COD=? AND NUM=?", new String[]{i.COD,String.valueOf(i.NUM)},CANCEL_CONFIG);
	}
	public static  boolean Delete(DBEmp db,String COD,boolean CANCEL_CONFIG) {
		return db.Delete(TABLE_NAME, "COD=?", new String[]{COD},CANCEL_CONFIG);
	}
	public static  int DeleteAll(DBEmp db) {return db.DeleteAll(TABLE_NAME);}
	public static boolean Save(DBEmp db,CPanItem i,boolean WHERE_KEYS,boolean CANCEL_CONFIG){
		if(i==null)return false;
		ContentValues cvs=new ContentValues();
		cvs.put("COD", i.COD);
		cvs.put("NUM", i.NUM);
		cvs.put("TIPO", i.TIPO);
		cvs.put("ID", i.ID);
		cvs.put("NAME", i.NAME);
		cvs.put("CANT", i.CANT);
		cvs.put("ORDEN", i.ORDEN);
		// With WHERE_KEYS false no key clause is passed to db.Save.
		return db.Save(TABLE_NAME, cvs, WHERE_KEYS?"COD=? AND NUM=?":null, new String[]{i.COD,String.valueOf(i.NUM)},CANCEL_CONFIG);
	}
	public static int getMasterIndex() {
		return -1;
	}
	
	
	public static String GetMysqlFields() {
		return "COD,NUM,TIPO,ID,NAME,CANT,ORDEN";
	}
	
	/**
	 * Reads columns 1 to 7 in the GetMysqlFields order; a negative NUM is replaced by
	 * automatic_orden, and any exception from the ResultSet yields null.
	 */
	public static CPanItem CreateFromMysql(ResultSet r,DBEmp.ESync sync,int automatic_orden){
		try {
			int NUM=r.getInt(2);if(NUM<0)NUM=automatic_orden;
			CPanItem pan=new CPanItem(r.getString(1), NUM, r.getByte(3), r.getString(4), r.getString(5), r.getDouble(6), r.getInt(7), sync);
			return pan;
		} catch (Exception e) {
		}
		return null;
	}
}
