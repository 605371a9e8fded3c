/*
 * Holds one PREPED row, an entry of INFO and TIPO for an article ART under an account CTA, and
 * reads and writes it through static helpers. The ITable and ISearch methods do no work and return
 * null or false. The rows are therefore handled only by the static Save and Delete keyed on CTA
 * and ART, the MySQL import and the two queries. Get with an article filter returns matching rows
 * for the account plus those with an empty CTA, and GetPanel turns an account's rows into CPanItem
 * objects.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.TextView;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

public class CPrePed implements ITable, ISearch {
	static public String TABLE_NAME = "PREPED";
	
	public String CTA = "";
	public String ART = "";
	public String INFO="";
	public byte TIPO=0;
	
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;
	
	public CPrePed(){
		
	}
	public CPrePed(String cta,String art,String info,byte tipo,DBEmp.ESync sync){
		CTA=cta;
		ART=art;
		// A null info is stored as an empty string, so INFO is never null after this constructor.
		INFO=(info==null)?"":info;
		TIPO=tipo;
		SYNC=sync;
	}

	
	//ITable implements
	@Override
	public String GetTableSync() {
		return "PREPED";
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
	@Override
	public byte[] GetLogo(DBEmp db) {
		return null;
	}
	@Override
	public CMasterCol[] GetCols(Resources r, boolean detail) {
		return null;
	}
	@Override
	public boolean F2WithImage() {
		return false;
	}
	

	@Override
	public boolean ReadNext(DBEmp db, DBEmp dbc, boolean Next, Map<String, String> extra_pre,
			Map<String, String> extra_post) {
		return false;
	}
	

	@Override
	public boolean Read(DBEmp dbl, DBEmp dbc, Map<String, String> extra_pre,
			Map<String, String> extra_post) {
		return false;
	}
	

	@Override
	public boolean Save(DBEmp db, DBEmp dbc,Map<String, String> pack) {
		return false;
	}
	

	@Override
	public boolean Delete(DBEmp db, DBEmp dbc) {
		return false;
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
	public static  boolean Delete(DBEmp db,CPrePed i,boolean CANCEL_CONFIG) {
		return db.Delete(TABLE_NAME, "CTA=? AND ART=?", new String[]{i.CTA,i.ART},CANCEL_CONFIG);
	}
	public static  int DeleteAll(DBEmp db) {return db.DeleteAll(TABLE_NAME);}
	public static boolean Save(DBEmp db,CPrePed i,boolean WHERE_KEYS,boolean CANCEL_CONFIG){
		if(i==null)return false;
		ContentValues cvs=new ContentValues();
		cvs.put("CTA", i.CTA);
		cvs.put("ART", i.ART);
		cvs.put("INFO", i.INFO);
		cvs.put("TIPO", i.TIPO);
		// With WHERE_KEYS false no key clause is passed to db.Save.
		return db.Save(TABLE_NAME, cvs, WHERE_KEYS?"CTA=? AND ART=?":null, new String[]{i.CTA,i.ART},CANCEL_CONFIG);
	}
	
	
	public static String GetMysqlFields() {
		return "CTA,ART,INFO,TIPO";
	}
	
	public static CPrePed CreateFromMysql(ResultSet r,DBEmp.ESync sync){
		try {
			// Reads columns 1 to 4 in the GetMysqlFields order; any exception yields null.
			return new CPrePed(r.getString(1),r.getString(2),r.getString(3),(byte)r.getInt(4),sync);
		} catch (Exception e) {}
		return null;
	}
	
// functions de tabla prepedido
	
	public static CPrePed [] Get(DBEmp db,String COD,EReadMaster ordenar_tipo,int MAX_ROWS,boolean CANCEL_COMFIG){
		return null;
	}
	
	/**
	 * Builds one ART=? per filter entry joined by OR; for ART_FILTER {"A","B"} the clause is
	 * (CTA=? OR CTA='')AND(ART=? OR ART=?) with parameters CTA, "A", "B".
	 */
	public static CPrePed [] Get(DBEmp db,String CTA,String[] ART_FILTER){
		// Slot 0 is the CTA parameter, so filter entry i-1 goes to slot i.
		String [] where_parms=new String[ART_FILTER.length+1];
		where_parms[0]=CTA;
		String where="(CTA=? OR CTA='')AND(";
		for(int i=1;i<where_parms.length;i++){
			where_parms[i]=ART_FILTER[i-1];
			if(i>1)where+=" OR ";
			where+="ART=?";
		}
		where+=")";
		final ArrayList<CPrePed>list=new ArrayList<CPrePed>();
		// Sorting ascending by CTA puts rows with an empty CTA ahead of the account's own rows.
		db.Get(TABLE_NAME, new String[]{"CTA","ART","INFO","TIPO"}, where, where_parms, "CTA", "", new DBEmp.IOnCursor(){
			@Override
			public void onCursor(Cursor cur) {
				// Every row read is marked NEW whatever its stored state.
				CPrePed i=new CPrePed(cur.getString(0), cur.getString(1), cur.getString(2), (byte)cur.getInt(3), DBEmp.ESync.NEW);
				list.add(i);
			}},true);
		
		
		CPrePed[] ret=list.toArray(new CPrePed [list.size()]);
		
		return ret;
	}
	
	/**
	 * Returns each ART of the account as an article item with quantity 1 and NUM and ORDEN 0.
	 */
	public static CPanItem [] GetPanel(DBEmp db,String CTA){
		String WHERE="CTA=?";
		String WHERE_PAR[]=new String[]{CTA};
		final byte TIPO_FORM=1;
		final ArrayList<CPanItem>list=new ArrayList<CPanItem>();
		db.Get(TABLE_NAME, new String[]{"ART"}, WHERE, WHERE_PAR, "", "", new DBEmp.IOnCursor(){
			@Override
			public void onCursor(Cursor cur) {
				// TIPO 1 marks an article; COD stays empty, so GetLogo on these items skips the
				// image lookup and returns null.
				CPanItem i=new CPanItem("", 0, TIPO_FORM, cur.getString(0), "", 1, 0, DBEmp.ESync.NEW);
				list.add(i);
			}},true);
		
		CPanItem[] ret=list.toArray(new CPanItem[list.size()]);
		
		return ret;
	}
}
