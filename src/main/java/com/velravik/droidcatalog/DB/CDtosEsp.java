/*
 * Models one special discount rule: inclusive ranges of article codes, customer codes, dates,
 * article groups (GP1), customer groups (CGP1) and quantities, plus four discount values, a
 * special amount and an offer flag. Rules arrive from a MySQL result set, are stored in a local
 * table through DBEmp, and are read back by Get, which builds a parameterised WHERE clause from a
 * read mode and optional filters. The master-screen methods (GetCols, Read, ReadNext, Save,
 * Delete) move the public fields to and from string maps. At pricing time Find loads the rules for
 * an article once, caches them on the article, and scores each candidate to pick the most specific
 * one.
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

/**
 * Fields are public and overwritten in place by the constructors, CopyThis and the instance Save,
 * so one instance serves as the current record of a master screen.
 */
public class CDtosEsp implements ITable, ISearch
{
	public static String TABLE_NAME="DTOS";
	/**
	 * Primary key; every key-based WHERE clause and every delete and update selects on it.
	 */
	public int COD=0;
	public String NAME="";
	/**
	 * Each _I/_F pair is an inclusive range compared with String.compareTo, so ordering is
	 * lexicographic, not numeric.
	 */
	public	String ART_I="";
	public	String ART_F="";
	public	String CLI_I="";
	public	String CLI_F="";
	public	String DAT_I="";
	public	String DAT_F="";
	public	String GP1_I="";
	public	String GP1_F="";
	public	String CGP1_I="";
	public	String CGP1_F="";
	/**
	 * Find checks the quantity range only when CANT_F is nonzero.
	 */
	public	double CANT_I=0;
	public	double CANT_F=0;
	/**
	 * Stored in the local column POR_DTO, while the MySQL field list calls it POR_DTO1.
	 */
	public	double POR_DTO1=0;
	public	double POR_DTO2=0;
	public	double POR_DTO3=0;
	public	double POR_DTO4=0;
	public double IMP_ESP=0;
	public boolean OFERTA=false;
	/**
	 * Filled from column 20 through DBEmp.Code2Sync when read locally; the static Save does not
	 * write it and CopyThis does not copy it.
	 */
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;
	public CDtosEsp(){}

	public CDtosEsp(int COD,String NAME,
					String ART_I,String ART_F,
					String CLI_I,String CLI_F,
					String DAT_I,String DAT_F,
					String GP1_I,String GP1_F,
					String CGP1_I,String CGP1_F,
					double CANT_I,double CANT_F,
					double DTO1,double DTO2,double DTO3,double DTO4,double IMP,boolean OFERTA, DBEmp.ESync SYNC)
	{
		this.COD=COD;
		this.NAME=NAME;
		this.ART_I=ART_I;
		this.ART_F=ART_F;
		this.CLI_I=CLI_I;
		this.CLI_F=CLI_F;
		this.DAT_I=DAT_I;
		this.DAT_F=DAT_F;
		this.GP1_I=GP1_I;
		this.GP1_F=GP1_F;
		this.CGP1_I=CGP1_I;
		this.CGP1_F=CGP1_F;
		this.CANT_I=CANT_I;
		this.CANT_F=CANT_F;
		POR_DTO1=DTO1;
		POR_DTO2=DTO2;
		POR_DTO3=DTO3;
		POR_DTO4=DTO4;
		IMP_ESP=IMP;
		this.OFERTA=OFERTA;
		this.SYNC=SYNC;
	}
	/**
	 * True when both bounds are the same code, since compareTo returns 0 only for equal strings.
	 */
	public boolean OneArt()
	{
		return ART_I.compareTo(ART_F)==0;
	}
	public boolean OneGp1()
	{
		return GP1_I.compareTo(GP1_F)==0;
	}
	public boolean OneCGp1()
	{
		return CGP1_I.compareTo(CGP1_F)==0;
	}
	public boolean OneCta()
	{
		return CLI_I.compareTo(CLI_F)==0;
	}
	/**
	 * Only the four discount values count; IMP_ESP and OFERTA are ignored here.
	 */
	public boolean IsDto()
	{
		return POR_DTO1!=0||POR_DTO2!=0||POR_DTO3!=0||POR_DTO4!=0;
	}
	public boolean IsForArt(String art,String gp1)
	{
		// Both bounds are inclusive and compared as strings: with ART_I "A100" and ART_F "A200",
		// "A150" is inside, and so is "A1500", because "A1500" sorts before "A200".
		return ART_I.compareTo(art)<=0&&ART_F.compareTo(art)>=0&&GP1_I.compareTo(gp1)<=0&&GP1_F.compareTo(gp1)>=0;
	}
	public boolean IsForCta(String cta,String cgp1)
	{
		return CLI_I.compareTo(cta)<=0&&CLI_F.compareTo(cta)>=0&&CGP1_I.compareTo(cgp1)<=0&&CGP1_F.compareTo(cgp1)>=0;
	}
	/**
	 * Reads the columns in GetMysqlFields order, 1-based: NAME is 1, the dates are 6 and 7, OFERTA
	 * is 19 as a byte. COD is not in the result set and comes from the caller. The dates are
	 * converted through LIB.Date2Array and LIB.DataEngFromArray. Any exception during reading or
	 * conversion returns null, so callers must check the result.
	 */
	public static CDtosEsp CreateFromMysql(ResultSet rs, DBEmp.ESync state, int cod)
	{
		try
		{
			int [] di0=LIB.Date2Array(rs.getString(6));
			int [] di1=LIB.Date2Array(rs.getString(7));
			return new CDtosEsp(cod,rs.getString(1),rs.getString(2),rs.getString(3),rs.getString(4),rs.getString(5),LIB.DataEngFromArray(di0),
					LIB.DataEngFromArray(di1),rs.getString(8),rs.getString(9),rs.getString(10),rs.getString(11), rs.getDouble(12),rs.getDouble(13),
					rs.getDouble(14),rs.getDouble(15),rs.getDouble(16),rs.getDouble(17),rs.getDouble(18),rs.getByte(19) == 1, state);
		} catch (Exception ex){return null;}
	}
	//region db
	public static boolean Delete(DBEmp dbEmp, CDtosEsp o, boolean transaction)
	{
		// Deletes by COD alone; the other fields of o are not consulted.
		return dbEmp.Delete(CDtosEsp.TABLE_NAME, "COD=?", new String[]{String.valueOf(o.COD) }, transaction);
	}
	public static int DeleteAll(DBEmp dbEmp)
	{
		return dbEmp.DeleteAll(CDtosEsp.TABLE_NAME);
	}

	/**
	 * Modes: ID reads one COD, SIG and ANT read the next or previous COD (limit stays "1"), BUS
	 * combines the optional customer, date, offer, article and group filters, and any other mode
	 * reads the whole table. Rows are collected by the cursor callback into emps, so an empty
	 * array, never null, is returned when nothing matches.
	 */
	public static CDtosEsp [] Get(DBEmp dbEmp, String key, CClientes cta, String fecha, boolean onlyOfertas, String []articulos_grupos, String [] gp1, EReadMaster what, int count, boolean transaction)
	{
		String where_clause="",order=null, limit="1";;
		String [] whereArgs=null;
		ArrayList<CDtosEsp> emps=new ArrayList();
		final ArrayList<CDtosEsp> _emps=emps;
		DBEmp.IOnCursor onCursor=new DBEmp.IOnCursor()
		{
			@Override
			public void onCursor(Cursor c)
			{
				// The cursor indexes follow the projection array passed to dbEmp.Get below;
				// reordering either one requires changing the other. OFERTA is stored as an int
				// and only 1 means true.
				CDtosEsp o=new CDtosEsp(c.getInt(0), c.getString(1), c.getString(2),
						c.getString(3), c.getString(4), c.getString(5),
						c.getString(6), c.getString(7), c.getString(8),
						c.getString(9), c.getString(10), c.getString(11),
						c.getDouble(12), c.getDouble(13), c.getDouble(14),
						c.getDouble(15), c.getDouble(16), c.getDouble(17), c.getDouble(18), c.getInt(19) == 1, DBEmp.Code2Sync(c.getInt(20)));
				_emps.add(o);
			}
		};
		// true while no filter has been set, so the generic search on COD/NAME applies
		boolean clean=false;
		boolean has_date=false;
		switch (what)
		{
			case ID:
				where_clause="COD=?";
				whereArgs= new String[]{key};
				limit=null;
				break;
			case SIG:
				where_clause="COD>?";
				whereArgs=new String[]{key};
				order = "COD ASC";
				break;
			case ANT:
				where_clause="COD<?";
				whereArgs=new String[]{key};
				order = "COD DESC";
				break;
			case BUS:
				clean=true;
				// A date filter applies only when fecha has exactly 10 characters; null, "" or any
				// other length is ignored.
				has_date=(fecha!=null&&fecha.length()==10);
				if (cta!=null&&cta.COD.length()>0)
				{
					if (has_date)
					{
						// Placeholder order must match whereArgs: customer code first, then date.
						where_clause="(? BETWEEN CLI_I AND CLI_F)AND(? BETWEEN DAT_I AND DAT_F)";
						whereArgs=new String[]{cta.COD, fecha};
					}
					else
					{
						where_clause="(? BETWEEN CLI_I AND CLI_F)";
						whereArgs=new String[]{cta.COD};
					}
					clean=false;
				}
				else
				{
					// With no customer and no usable date, the clause stays empty and clean stays
					// true.
					if (!has_date)
					{
						where_clause="";
						whereArgs=null;
					}
					else
					{
						where_clause="(? BETWEEN DAT_I AND DAT_F)";
						whereArgs=new String[]{fecha};
						clean=false;
					}
				}
				if (onlyOfertas)
				{
					// Added as a literal with no placeholder, so whereArgs is untouched and clean
					// is not reset.
					where_clause=where_clause+(where_clause.length()>0?" AND ":"")+   "OFERTA=1 ";
				}
				if (articulos_grupos!=null)
				{
					int size=articulos_grupos.length;
					String args="";
					if (size>0)
					{
						// Adds one BETWEEN per code, joined with OR. For codes "A1" and "A2" after
						// a customer and date filter, the clause ends AND((? BETWEEN ART_I AND
						// ART_F)OR(? BETWEEN ART_I AND ART_F)) and the arguments become {cta,
						// fecha, "A1", "A2"}.
						for (int i=0;i<size;i++)
						{
							args+=(args.length()>0?"OR":"")+"(? BETWEEN ART_I AND ART_F)";
						}
					}
					where_clause=(where_clause.length()>0)?where_clause+"AND("+args+")":args;
					if(whereArgs==null||whereArgs.length==0)
					{
						whereArgs=articulos_grupos;
					}
					else
					{
						// Builds a new array with the existing arguments first, keeping them
						// aligned with the placeholders already in the clause.
						int sa1=whereArgs.length;
						int sa2=articulos_grupos.length;
						String []vals = new String[sa1 + sa2];
						System.arraycopy(whereArgs, 0, vals, 0, sa1);
						System.arraycopy(articulos_grupos, 0, vals, sa1, sa2);
						whereArgs=vals;
					}
					clean=false;
				}
				if (cta!=null&&cta.GP1!=null)
				{
					// A single placeholder for the customer's own group; unlike the other filters,
					// this does not clear clean.
					String args="(? BETWEEN CGP1_I AND CGP1_F)";
					where_clause=(where_clause.length()>0)?where_clause+"AND("+args+")":args;
					if(whereArgs==null||whereArgs.length==0)
					{
						whereArgs=new String[]{cta.GP1};
					}
					else
					{
						int sa1=whereArgs.length;
						String []vals = new String[sa1 + 1];
						System.arraycopy(whereArgs, 0, vals, 0, sa1);
						vals[sa1]=cta.GP1;
						whereArgs=vals;
					}
				}
				if (gp1!=null)
				{
					int size=gp1.length;
					String args="";
					if (size>0)
					{
						for (int i=0;i<size;i++)
						{
							// Same pattern as the article codes, matched against the GP1 range
							// instead.
							args+=(args.length()>0?"OR":"")+"(? BETWEEN GP1_I AND GP1_F)";
						}
					}
					where_clause=(where_clause.length()>0)?where_clause+"AND("+args+")":args;
					if(whereArgs==null||whereArgs.length==0)
					{
						whereArgs=gp1;
					}
					else
					{
						int sa1=whereArgs.length;
						int sa2=gp1.length;
						String []vals = new String[sa1 + sa2];
						System.arraycopy(whereArgs, 0, vals, 0, sa1);
						System.arraycopy(gp1, 0, vals, sa1, sa2);
						whereArgs=vals;
					}
					clean=false;
				}
				if (clean)
				{
					// With no filter set, the clause, its arguments, the searched columns COD and
					// NAME, the key and count are handed to CWhereRet.CreateWhere, and its clause,
					// arguments and limit replace the local ones.
					CWhereRet llret = CWhereRet.CreateWhere(where_clause, whereArgs, new String[]{"COD", "NAME"},key,count);
					where_clause=llret.Where;
					whereArgs=llret.WhereParms;
					if( clean)
					{
						limit=llret.Limit;
					}
				}
				else
				{
					// Any filter removes the row limit, so every matching rule is returned.
					limit=null;
				}
				break;
			default:
				// No clause and no limit, so the whole table is read.
				where_clause=null;
				whereArgs=null;
				order=null;
				limit=null;
				break;
		}

		// Projection order defines the cursor indexes used in onCursor; the first discount is read
		// from the POR_DTO column.
		dbEmp.Get(CDtosEsp.TABLE_NAME, new String[]{"COD", "NAME", "ART_I", "ART_F", "CLI_I", "CLI_F", "DAT_I", "DAT_F", "GP1_I", "GP1_F", "CGP1_I", "CGP1_F", "CANT_I", "CANT_F", "POR_DTO", "POR_DTO2", "POR_DTO3", "POR_DTO4","IMP_ESP","OFERTA","SYNC"}, where_clause, whereArgs, order, limit, onCursor, transaction);
		return emps.toArray(new CDtosEsp[emps.size()]);
	}

	public static boolean Save(DBEmp dbEmp, CDtosEsp o, boolean update, boolean transaction)
	{
		// The selector "COD=?" is passed only when update is true; COD is also written among the
		// values.
		if (o == null) return false;
		ContentValues values = new ContentValues();
		values.put("NAME", o.NAME);
		values.put("ART_I", o.ART_I);
		values.put("ART_F", o.ART_F);
		values.put("CLI_I", o.CLI_I);
		values.put("CLI_F", o.CLI_F);
		values.put("DAT_I", o.DAT_I);
		values.put("DAT_F", o.DAT_F);
		values.put("CANT_I", o.CANT_I);
		values.put("CANT_F", o.CANT_F);
		values.put("GP1_I", o.GP1_I);
		values.put("GP1_F", o.GP1_F);
		values.put("CGP1_I", o.CGP1_I);
		values.put("CGP1_F", o.CGP1_F);
		values.put("COD", o.COD);
		values.put("POR_DTO", o.POR_DTO1);
		values.put("POR_DTO2", o.POR_DTO2);
		values.put("POR_DTO3", o.POR_DTO3);
		values.put("POR_DTO4", o.POR_DTO4);
		values.put("IMP_ESP", o.IMP_ESP);
		values.put("OFERTA", o.OFERTA);
		// SYNC is not included in the values, so a local save leaves that column as DBEmp.Save
		// handles it.
		return dbEmp.Save(CDtosEsp.TABLE_NAME, values, (update)?"COD=?":null, new String[]{ String.valueOf(o.COD)}, transaction);
	}
	//endregion
//region master
	public static int getMasterIndex() { return 11; }
	@Override
	public CMasterCol[] GetCols(Resources resources, boolean modoBusqueda)
	{
		// Search mode shows a single COD field limited to 0–99999, with "00001" as the default
		// text.
		if (modoBusqueda==true)
		{
			CMasterCol col = CUtilCols.CreateInt("COD", R.string.master_cod, 0, 99999, true, true);
			col.DEFAULT_TXT = "00001";
			return new CMasterCol[]{ col };
		}
		// The column keys must match the map keys that RPut writes and the instance Save reads,
		// e.g. POR_DTO for the first discount.
		CMasterCol[] result = { CUtilCols.CreateTxt("NAME", R.string.master_desc, 50),
								CUtilCols.CreateCategory(R.string.articulos),
								CUtilCols.CreateInfo("ART_I", R.string.articulo_i, LIB.CURRENT.MAX_ART, false, new CArticulos()),
								CUtilCols.CreateInfo("ART_F", R.string.articulo_f, LIB.CURRENT.MAX_ART, false, new CArticulos()),
								CUtilCols.CreateInfo("GP1_I", -1, 5, true, new CGrupos(CGrupos.EType.GP1)),
								CUtilCols.CreateInfo("GP1_F", -1, 5, true, new CGrupos(CGrupos.EType.GP1)),
								CUtilCols.CreateCategory(R.string.clientes),
								CUtilCols.CreateInfo("CLI_I", R.string.cta_i, LIB.CURRENT.MAX_CLI, false, new CClientes()),
								CUtilCols.CreateInfo("CLI_F", R.string.cta_f, LIB.CURRENT.MAX_CLI, false, new CClientes()),
								CUtilCols.CreateInfo("CGP1_I", R.string.cta_gp1i, 5, true, new CGrupos(CGrupos.EType.CGP1)),
								CUtilCols.CreateInfo("CGP1_F", R.string.cta_gp1f, 5, true, new CGrupos(CGrupos.EType.CGP1)),
								CUtilCols.CreateCategory(R.string.dates),
								CUtilCols.CreateGroupTwo(),
								CUtilCols.CreateDate("DAT_I", R.string.date_i, false, true),
								CUtilCols.CreateDate("DAT_F", R.string.date_f, false, true),
								CUtilCols.CreateCategory(R.string.cants),
								CUtilCols.CreateGroupTwo(),
								CUtilCols.CreateReal("CANT_I", R.string.cant_i, -99999999.0,99999999.0, false),
								CUtilCols.CreateReal("CANT_F", R.string.cant_f, -99999999.0, 99999999.0, false),
								CUtilCols.CreateCategory(R.string.descuentos),
								CUtilCols.CreateGroupTwo(),
								CUtilCols.CreateReal("POR_DTO", R.string.por_dto1,-9999.0,9999.0,true ),
								CUtilCols.CreateReal("POR_DTO2", R.string.por_dto2,-9999.0,9999.0,true ),
								CUtilCols.CreateGroupTwo(),
								CUtilCols.CreateReal("POR_DTO3", R.string.por_dto3,-9999.0,9999.0,true ),
								CUtilCols.CreateReal("POR_DTO4", R.string.por_dto4,-9999.0,9999.0,true ),
								CUtilCols.CreateGroupTwo(),
								CUtilCols.CreateReal("IMP_ESP", R.string.imp_esp,-99999999.0,99999999.0,true ),
								CUtilCols.CreateBool("OFERTA", R.string.esoferta)
							  };
		return result;
	}
	@Override
	public boolean Read(DBEmp dbData, DBEmp dbEmp, Map<String, String> keysMapIn, Map<String, String> infoMapOut )
	{
		// The date argument is irrelevant in ID mode. Returns true when no row is found and false
		// after loading the row into this instance and the maps.
		CDtosEsp [] emps = CDtosEsp.Get(dbData, keysMapIn.get("COD").toString(), null, "", false, null, null, EReadMaster.ID, 0, true);
		if (emps == null || emps.length == 0)
		{
			return true;
		}
		CopyThis(emps[0]);
		RPut(keysMapIn, infoMapOut);
		return false;
	}
	/**
	 * Copies every field except SYNC.
	 */
	public void CopyThis(CDtosEsp other)
	{ 	COD=other.COD;
		NAME=other.NAME;
		ART_I=other.ART_I;
		ART_F=other.ART_F;
		CLI_I=other.CLI_I;
		CLI_F=other.CLI_F;
		DAT_I=other.DAT_I;
		DAT_F=other.DAT_F;
		CANT_I=other.CANT_I;
		CANT_F=other.CANT_F;
		POR_DTO1 =other.POR_DTO1;
		POR_DTO2 =other.POR_DTO2;
		POR_DTO3 =other.POR_DTO3;
		POR_DTO4 =other.POR_DTO4;
		IMP_ESP =other.IMP_ESP;
		OFERTA =other.OFERTA;
		GP1_I =other.GP1_I;
		GP1_F =other.GP1_F;
		CGP1_I =other.CGP1_I;
		CGP1_F =other.CGP1_F;
	}
	public void RPut(Map<String, String> keysMapIn, Map<String, String> infoMapOut)
	{
		keysMapIn.put("COD", String.valueOf(COD));
		infoMapOut.put("NAME", NAME);
		infoMapOut.put("ART_I", ART_I);
		infoMapOut.put("ART_F", ART_F);
		infoMapOut.put("CLI_I", CLI_I);
		infoMapOut.put("CLI_F", CLI_F);
		infoMapOut.put("DAT_I", DAT_I);
		infoMapOut.put("DAT_F", DAT_F);
		infoMapOut.put("GP1_I", GP1_I);
		infoMapOut.put("GP1_F", GP1_F);
		infoMapOut.put("CGP1_I", CGP1_I);
		infoMapOut.put("CGP1_F", CGP1_F);
		// Doubles are written with String.valueOf, so 5 becomes "5.0", which Double.parseDouble in
		// Save reads back unchanged.
		infoMapOut.put("CANT_I", String.valueOf(CANT_I));
		infoMapOut.put("CANT_F", String.valueOf(CANT_F));
		infoMapOut.put("POR_DTO", String.valueOf(POR_DTO1));
		infoMapOut.put("POR_DTO2", String.valueOf(POR_DTO2));
		infoMapOut.put("POR_DTO3", String.valueOf(POR_DTO3));
		infoMapOut.put("POR_DTO4", String.valueOf(POR_DTO4));
		infoMapOut.put("IMP_ESP", String.valueOf(IMP_ESP));
		// "1"/"0" matches the comparison with "1" in Save.
		infoMapOut.put("OFERTA", (OFERTA==false)?"0":"1");
	}
	//endregion
//region rsource
	@Override
	public boolean Save(DBEmp dbData, DBEmp dbEmp, Map<String, String> valuesMap)
	{
		// Every key must be present: parseInt and parseDouble throw on a missing or malformed
		// value, and a missing OFERTA throws when compareTo is called.
		COD = Integer.parseInt(valuesMap.get("COD"));
		NAME = valuesMap.get("NAME");
		ART_I = valuesMap.get("ART_I");
		ART_F = valuesMap.get("ART_F");
		CLI_I = valuesMap.get("CLI_I");
		CLI_F = valuesMap.get("CLI_F");
		DAT_I = valuesMap.get("DAT_I");
		DAT_F = valuesMap.get("DAT_F");
		GP1_I = valuesMap.get("GP1_I");
		GP1_F = valuesMap.get("GP1_F");
		CGP1_I = valuesMap.get("CGP1_I");
		CGP1_F = valuesMap.get("CGP1_F");
		CANT_I = Double.parseDouble(valuesMap.get("CANT_I"));
		CANT_F = Double.parseDouble(valuesMap.get("CANT_F"));
		POR_DTO1 = Double.parseDouble(valuesMap.get("POR_DTO"));
		POR_DTO2 = Double.parseDouble(valuesMap.get("POR_DTO2"));
		POR_DTO3 = Double.parseDouble(valuesMap.get("POR_DTO3"));
		POR_DTO4 = Double.parseDouble(valuesMap.get("POR_DTO4"));
		IMP_ESP = Double.parseDouble(valuesMap.get("IMP_ESP"));
		OFERTA = valuesMap.get("OFERTA").compareTo("1")==0;
		// Always saved as an update keyed by the parsed COD.
		return CDtosEsp.Save(dbData, this, true, false);
	}
	@Override
	public boolean Delete(DBEmp dbData, DBEmp dbEmp)
	{
		return CDtosEsp.Delete(dbData, this, false);
	}

	@Override
	public boolean ReadNext(DBEmp dbData, DBEmp dbEmp, boolean next, Map<String, String> keysMapIn, Map<String, String> infoMapOut)
	{
		// SIG or ANT with the default limit of "1" gives the nearest neighbour by COD. Returns
		// true only when a neighbour was found and loaded.
		CDtosEsp[] ks = CDtosEsp.Get(dbData, keysMapIn.get("COD").toString(), null, null, false, null, null, next?EReadMaster.SIG:EReadMaster.ANT, 0, true);
		if (ks != null && ks.length>0)
		{
			CopyThis(ks[0]);
			RPut(keysMapIn, infoMapOut);
			return true;
		}
		return false;
	}
//endregion
//region CODEBAR
	@Override
	public String GetCode1(){ return String.valueOf(COD); }
//endregion
//region COMBO
	@Override
	public String GetCode2(){ return null; }
	@Override
	public String GetCode3(){ return null; }
	@Override
	public String GetInfoCode(Resources resources){ return LIB.StrCero(String.valueOf(COD), 5); }
	@Override
	public String GetInfo1(Resources resources){ return NAME; }
	@Override
	public String GetInfo2(Resources resources){ return null; }
	@Override
	public String GetInfo3(Resources resources){ return null; }
	@Override
	public String GetInfo(DBEmp dbEmp, String data){ return null; }
//endregion
	@Override
	public void CSS(TextView tvInfo1, TextView tvInfo2, TextView tvInfo3, TextView tvComments) {}
	@Override
	public boolean HasCss() {return false;}
	@Override
	public byte[] GetLogo(DBEmp dbData) { return null; }
	@Override
	public String GetTableSync() { return "DTOS"; }
	//region Menu contextual
	@Override
	public void CreateContextMenu(Activity act, ContextMenu menu, Resources rs) { }
	@Override
	public void SelectMenu(Activity act, Resources rs, int id) { }
//endregion
	@Override
	public boolean F2WithImage(){ return false; }
	//region ISearcher
	@Override
	public ISearch[] Search(DBEmp dbEmp, String data1, String data2, String type, int count)
	{
		// The type argument is used as the search key; data1 and data2 are ignored. With no
		// filters, Get takes the CreateWhere path limited by count.
		return CDtosEsp.Get(dbEmp, type, null, null, false, null, null, EReadMaster.BUS, count, true);
	}
	public static CDtosEsp Find(CArticulos art, CClientes cta, double cant, DBEmp dbEmp, String fecha)
	{
		// Loaded only when the article has no cached list and a database is given. The list is
		// filtered by the customer and date of that first call, and later calls reuse it. Find
		// below re-checks every range against the current arguments.
		if (art.DTOS_TAG == null && dbEmp!=null)
		{
			art.DTOS_TAG = CDtosEsp.Get(dbEmp, null, cta, fecha, false, new String[]{art.COD }, new String[]{art.GP1}, EReadMaster.BUS, 0, true);
		}
		return CDtosEsp.Find(art.DTOS_TAG, art, cta, cant, fecha);
	}
	// Returns the applicable discount with the most specific criteria (exact article, customer, group, quantity range)
	public static CDtosEsp Find(CDtosEsp [] dtos, CArticulos art, CClientes cta, double cant, String fecha)
	{
		if(dtos==null)
		{
			return null;
		}
		// cta and art must be non-null, since their codes and groups are read directly.
		String cc = cta.COD;
		String aa = art.COD;
		String ag = art.GP1;
		String cg = cta.GP1;
		int puntaje = -1;
		CDtosEsp res = null;
		for (CDtosEsp dto : dtos)
		{
			// Each range is inclusive and compared as strings; failing any range drops the rule.
			if (dto.DAT_I.compareTo(fecha) > 0 || dto.DAT_F.compareTo(fecha) < 0) continue;
			if (dto.ART_I.compareTo(aa) > 0 || dto.ART_F.compareTo(aa) < 0) continue;
			if (dto.CLI_I.compareTo(cc) > 0 || dto.CLI_F.compareTo(cc) < 0) continue;
			if (dto.GP1_I.compareTo(ag) > 0 || dto.GP1_F.compareTo(ag) < 0) continue;
			if (dto.CGP1_I.compareTo(cg) > 0 || dto.CGP1_F.compareTo(cg) < 0) continue;

			int p = 0;
			// A quantity range is only checked when the upper bound is nonzero. If the upper bound is 0,
			// the entry applies to any quantity and earns no quantity point.
			if (dto.CANT_F != 0)
			{
				if (dto.CANT_I <= cant && dto.CANT_F >= cant)
				{
					p++;
				}
				else
				{
					continue;
				}
			}
			// Scores: exact article 8, exact customer 4, exact article group 2, matching quantity
			// range 1. A single-article rule with a matching quantity range scores 9 and beats a
			// rule exact on customer and group, which scores 6. CGP1 earns no points.
			if (dto.ART_I.compareTo(aa) == 0 && dto.ART_F.compareTo(aa) == 0) p += 8;
			if (dto.CLI_I.compareTo(cc) == 0 && dto.CLI_F.compareTo(cc) == 0) p += 4;
			if (dto.GP1_I.compareTo(ag) == 0 && dto.GP1_F.compareTo(ag) == 0) p += 2;
			// Using >= means that among equal scores the later rule in the array wins, and a rule
			// scoring 0 still beats the initial -1.
			if (p >= puntaje)
			{
				puntaje = p;
				res = dto;
			}
		}
		return res;
	}
	//endregion
	//region Mysql
	public static String GetMysqlFields()
		{
			// The order must match the 1-based indexes read in CreateFromMysql; COD is not
			// included.
			return "NAME,ART_I,ART_F,CLI_I,CLI_F,DAT_I,DAT_F,GP1_I,GP1_F,CGP1_I,CGP1_F,CANT_I,CANT_F,POR_DTO1,POR_DTO2,POR_DTO3,POR_DTO4,IMP_ESP,OFERTA";
		}
//endregion
}
