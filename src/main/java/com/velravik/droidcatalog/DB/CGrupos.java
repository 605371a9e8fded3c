/*
 * Reads and writes code-and-name group records in one of four local tables (three group levels
 * plus CGP1), chosen from the record's EType and accessed through DBEmp. Static methods build the
 * table name, ContentValues and where clauses. Instance methods drive a master form through the
 * shared fields COD, NOMBRE and GRUPO. Read and ReadNext fetch a row, copy it into this object and
 * then write it to the table and form maps. Rows from MySQL carry a group index that selects the
 * type.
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

public class CGrupos implements ITable, ISearch
{
	public enum EType
	{
		GP1, GP2, GP3, CGP1
	}

	public CGrupos(EType g)	{ GRUPO = g; }

	public CGrupos(EType g, String c, String nom, DBEmp.ESync s)
	{
		GRUPO = g;
		COD = c;
		NOMBRE = nom;
		SYNC = s;
	}

	//region Table
	static public String TABLE_NAME(EType g)
	{
		if(g==EType.GP1) return "GRUPOS1";
		if(g==EType.GP2) return "GRUPOS2";
		if(g==EType.GP3) return "GRUPOS3";
		if(g==EType.CGP1) return "CGRUPOS1";

		// A null type gives a null table name.
		return null;
	}

	static public boolean Delete(DBEmp emp, CGrupos articulo, boolean bSync)
	{
		return emp.Delete(TABLE_NAME(articulo.GRUPO),"COD=?", new String[]{articulo.COD}, bSync);
	}

	static public int DeleteAll(DBEmp emp, EType g)
	{
		return emp.DeleteAll(TABLE_NAME(g));
	}

	static public boolean Save(DBEmp emp, CGrupos arti, boolean update, boolean deleteLocal)
	{
		if(arti==null) return false;

		ContentValues v = new ContentValues();

		v.put("COD",arti.COD);
		v.put("NOMBRE",arti.NOMBRE);

		// With update true the row is matched by COD. With false the where clause is null and the
		// parameters are still passed. SYNC is never written here.
		return emp.Save(TABLE_NAME(arti.GRUPO),v,update ? "COD=?" : null, new String[]{ String.valueOf(arti.COD) }, deleteLocal);
	}

	static public CGrupos[] Get(DBEmp emp, EType g, String id, EReadMaster predicate, int top, boolean allfields)
	{
		// A null id becomes empty, so the where parameters never hold null. With SIG and an empty
		// id, "COD>''" returns the lowest code.
		if (id==null) id = "";

		ArrayList<CGrupos> actuaciones = new ArrayList<CGrupos>();

		DBEmp.IOnCursor on = new DBEmp.IOnCursor()
		                {
			                @Override
			                public void onCursor(Cursor cur)
			                {
				                // Column indexes follow the columns array below: COD, NOMBRE,
				                // SYNC.
				                CGrupos a = new CGrupos(g, cur.getString(0), cur.getString(1), DBEmp.Code2Sync(cur.getInt(2)));

				                actuaciones.add(a);
			                }
		                };

		String[] whereParms = null;
		String where = null;
		String limit = null;
		String order = null;

		// SIG and ANT return the single neighbour by string order. With codes "A" and "B" and id
		// "A", SIG gives "B" and ANT gives nothing.
		if(predicate==EReadMaster.SIG)
		{
			where = "COD>?";
			order = "COD ASC";
			limit = "1";

			whereParms = new String[]{ id };
		}
		else if(predicate==EReadMaster.ANT)
		{
			where = "COD<?";
			order = "COD DESC";
			limit = "1";

			whereParms = new String[]{ id };
		}
		else if(predicate==EReadMaster.BUS)
		{

			String[] contains = new String[]{ "NOMBRE", "COD"};

			// CWhereRet builds the where clause, its parameters and the limit from the search text
			// matched against NOMBRE and COD, with top as the row cap. No order is set.
			CWhereRet ret =  CWhereRet.CreateWhere(null,null,contains,id,top);

			where = ret.Where;
			whereParms = ret.WhereParms;
			limit = ret.Limit;
		}
		else if(predicate==EReadMaster.ID)
		{
			where = "COD=?";
			// ID sets no limit. A predicate matching no branch leaves where null and reads the
			// whole table.
			whereParms = new String[]{ id };
		}

		String[] columns = new String[] {"COD","NOMBRE","SYNC"};

		emp.Get(TABLE_NAME(g), columns, where, whereParms, order, limit, on, allfields);

		return actuaciones.toArray(new CGrupos[actuaciones.size()]);
	}

	static public CGrupos CreateFromMysql(ResultSet r, DBEmp.ESync s)
	{
		try
		{
			int grupo = r.getInt(1);

			// Index 1, 2 and 3 map to GP1, GP2 and GP3, and 10 maps to CGP1. Any other index, or
			// an exception while reading, returns null.
			if(grupo==1 || grupo==2 || grupo==3 || grupo==10)
			{
				String cod = r.getString(2);
				String nom = r.getString(3);

				EType t = EType.GP1;
				if(grupo==2) t = EType.GP2;
				if(grupo==3) t = EType.GP3;
				if(grupo==10) t=  EType.CGP1;

				return new CGrupos(t,cod,nom,s);
			}
		}
		catch(Exception ex)
		{

		}

		return null;
	}
	//endregion

	@Override
	public CMasterCol[] GetCols(Resources resources, boolean bHeader)
	{
		// The header holds only the code column. The body holds name, category and image columns.
		if(bHeader) return new CMasterCol[]{CUtilCols.CreateTxt("COD",R.string.master_cod,5,true, true)};

		return new CMasterCol[]{CUtilCols.CreateTxt("NOMBRE",R.string.master_desc,50), CUtilCols.CreateCategory(R.string.imagen), CUtilCols.CreateImage()};
	}

	@Override
	public boolean HasCss()
	{
		return false;
	}
	@Override
	public void CSS(TextView cod, TextView info1, TextView info2, TextView info3) {}

	@Override
	public boolean Read(DBEmp dbEmp, DBEmp dbSqlite, Map<String, String> table, Map<String, String> form)
	{
		// The table map must hold a COD entry. Returns true when no row is found and false after
		// loading, the reverse of ReadNext.
		CGrupos[] arti = Get(dbEmp, GRUPO,table.get("COD").toString(), EReadMaster.ID,0,true);

		if(arti==null || arti.length==0) return true;

		// GRUPO and SYNC keep their current values.
		CopyThis(arti[0]);

		RPut(table, form);

		return false;
	}

	public void CopyThis(CGrupos src)
	{
		//No fijarse en SYNC
		this.COD = src.COD;
		this.NOMBRE = src.NOMBRE;
	}

	public void RPut(Map<String, String> table, Map<String, String> form)
	{
		// The code goes to the table map and the name to the form map.
		table.put("COD", COD);
		form.put("NOMBRE", NOMBRE);
	}

	@Override
	public boolean Save(DBEmp dbEmp, DBEmp dbSqlite, Map<String, String> table)
	{
		this.COD = table.get("COD");
		this.NOMBRE = table.get("NOMBRE");

		// Always saves in update mode and never deletes locally.
		return Save(dbEmp,this,true,false);
	}

	@Override
	public boolean Delete(DBEmp dbEmp, DBEmp dbSqlite)
	{
		// Deletes with bSync false.
		return Delete(dbEmp, this, false);
	}

	@Override
	public boolean ReadNext(DBEmp dbEmp, DBEmp dbSqlite, boolean bNext, Map<String, String> table, Map<String, String> form)
	{
		CGrupos[] arti = Get(dbEmp, GRUPO, table.get("COD").toString(),bNext ? EReadMaster.SIG : EReadMaster.ANT, 0,true);

		// With no neighbour code, returns false and leaves this object and both maps unchanged.
		if(arti==null || arti.length==0) return false;

		CopyThis(arti[0]);

		RPut(table, form);

		return true;
	}

	@Override
	public void CreateContextMenu(Activity a, ContextMenu menu, Resources res) {}

	@Override
	public void SelectMenu(Activity a, Resources res, int id) {}

	@Override
	public String GetInfo(DBEmp dbEmp, String cod)
	{
		CGrupos[] arti = Get(dbEmp, GRUPO, cod, EReadMaster.ID, 0, true);

		if(arti==null || arti.length==0) return null;

		return arti[0].NOMBRE;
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
	public String GetInfoCode(Resources res){ return GetCode1(); }

	@Override
	public String GetInfo1(Resources res)
	{
		return NOMBRE;
	}

	@Override
	public String GetInfo2(Resources res)
	{
		return null;
	}

	@Override
	public String GetInfo3(Resources res)
	{
		return null;
	}

	@Override
	public String GetTableSync() { return "GRUPOS"; }

	@Override
	public byte[] GetLogo(DBEmp db)
	{
		CImg.EType t = CImg.EType.GRUPO1;
		if(GRUPO==EType.GP2) t = CImg.EType.GRUPO2;
		if(GRUPO==EType.GP3) t = CImg.EType.GRUPO3;
		// CGP1 uses the same image type as GP1.
		if(GRUPO==EType.CGP1) t = CImg.EType.GRUPO1;

		return CImg.GetData(db,t,COD,true,true);
	}

	@Override
	public ISearch[] Search(DBEmp db,String text, String col, String colText, int nmax)
	{
		// Only colText is used as search text, and nmax caps the rows. The text and col arguments
		// are ignored.
		return Get(db, GRUPO, colText, EReadMaster.BUS, nmax, true);
	}

	@Override
	public boolean F2WithImage()
	{
		// Returns false when LIB.CURRENT is null.
		return LIB.CURRENT!=null && LIB.CURRENT.HAS_GPS_IMG;
	}

	/**
	 * The order matches the columns that CreateFromMysql reads at indexes 1 to 3.
	 */
	static public String GetMysqlFields() { return "GPINDEX,COD,NAME"; }

	static public int getMasterIndex() {
		return 13;
	}

	//region alterables
	public EType GRUPO = EType.GP1;
	//Independiente de que col del cursor se recupere, si tiene o no SYNC, el campo de identificación (cod)
	public String COD = ""; //El maximo es 5

	public String NOMBRE = ""; //Descripcion corta

	/**
	 * Filled only by the constructor or a cursor read. Neither CopyThis nor Save carries it.
	 */
	public DBEmp.ESync SYNC = DBEmp.ESync.NONE;
	//endregion
}
