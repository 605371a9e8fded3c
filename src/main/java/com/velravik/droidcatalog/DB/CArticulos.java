package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CArticulos implements ITable, ISearch
{
	public CIVA IVA_TAG			= null;
	public CDtosEsp DTOS_TAG[]	= null;
	public CArtMod MODS_TAG[]	= null;
	public String[] LINES_TAG	= null;
	public View VIEW_TAG		= null;
	public byte[] LOGO_TAG		= null;						
	public List<CPrePed> PPED_TAG	= null;
	public boolean TAG_MULTI_IS_RET= false;
	public Bitmap IMAGE_TAG		= null;
	
	public static String TABLE_NAME = "ARTS";
	
	public String COD				= "";
	public String NOMBRE			= "";
	public String REFPRV			= "";
	public byte TIPO				= 0;
	public String TIVA				= "";
	public String GP1				= "";
	public String GP2				= "";
	public String GP3				= "";
	public double PR1				= 0;
	public double PR2				= 0;
	public double PR3				= 0;
	public double PRC				= 0;
	public String NOVEDAD_F			= "";
	public double UCAJA				= 0;
	public double URET				= 0;
	public String CODBAR			= "";
	public String INFO			= "";
	public String INFO2			= "";
	public double STOCK1 = 0;
	public double STOCK2 = 0;
	public double UPESO = 0;
	public double CPESO = 0;
	public int PRIORIDAD = 1;
	public byte SECTOR = 0;
	public DBEmp.ESync SYNC = DBEmp.ESync.NONE;

	public CArticulos()
	{
	}
	public CArticulos(String cod, String nombre, String refProv, byte tipo, String tiva, String gp1, String gp2, String gp3,
			double pr1, double pr2, double pr3, double prc, String novFin, double uCaja, double uRet, String codBar, String info, String info2,
			double stock1, double stock2, double uPeso, double cPeso, int priori, byte sector, DBEmp.ESync sync)
	{
		COD = cod;
		NOMBRE = nombre;
		REFPRV = refProv;
		TIPO = tipo;
		TIVA = tiva;
		GP1 = gp1;
		GP2 = gp2;
		GP3 = gp3;
		PR1 = pr1;
		PR2 = pr2;
		PR3 = pr3;
		PRC = prc;
		NOVEDAD_F = novFin;
		URET = uRet;
		UCAJA = uCaja;
		CODBAR = codBar;
		INFO = info;
		INFO2 = info2;
		STOCK1 = stock1;
		STOCK2 = stock2;
		UPESO = uPeso;
		CPESO = cPeso;
		PRIORIDAD = priori;
		SECTOR = sector;
		SYNC = sync;
	}
	
	public CArticulos(String cod, String nombre, String info, String info2,
			  double pr1, double pr2, double pr3, double stock1, double stock2)
	{
		COD = cod;
		NOMBRE = nombre;
		INFO = info;
		INFO2 = info2;
		PR1 = pr1;
		PR2 = pr2;
		PR3 = pr3;
		STOCK1 = stock1;
		STOCK2 = stock2;
	}
	public String toString()
	{
		return(COD + " - "  + NOMBRE);
	}
	public void AddDtos(CDtosEsp pDto)
	{
		// Grows the array by one on each call and keeps the insertion order; duplicates are not
		// checked.
		if(DTOS_TAG == null)
		{
			//no hay ninguno.
			DTOS_TAG = new CDtosEsp[] { pDto };
		}
		else
		{
			//crear array mas grande, copiar los viejos y meter el nuevo
			CDtosEsp[] newTag = new CDtosEsp[DTOS_TAG.length + 1];
			System.arraycopy(DTOS_TAG, 0, newTag, 0, DTOS_TAG.length);
			DTOS_TAG = newTag;
			DTOS_TAG[newTag.length - 1] = pDto;
		}
	}
	/**
	 * Releases the image and clears all cached tags so the article no longer holds views or
	 * bitmaps.
	 */
	public void Free()
	{
		if(VIEW_TAG != null)
		{
			ImageView img = (ImageView) VIEW_TAG.findViewById(R.id.image);
			if(img != null)
			{
				// The view is detached from the bitmap before it is recycled below, so the view
				// never draws a recycled bitmap.
				img.setImageBitmap(null);
				((ViewGroup) img.getParent()).removeAllViews();
			}
		}
		if(IMAGE_TAG != null)
		{
			// After recycle the bitmap cannot be drawn again, so the field is set to null next.
			IMAGE_TAG.recycle();
		}
		IMAGE_TAG = null;
		LINES_TAG = null;
		VIEW_TAG = null;
		LOGO_TAG = null;
		PPED_TAG = null;
		MODS_TAG = null;
		DTOS_TAG = null;
		IVA_TAG = null;
	}
	public static String GetMysqlFields()
	{
		// The order of these names must match the column indexes read in CreateFromMysql, 1 to 24.
		return("COD,NAME,REF_PROV,TIPO,IVA,GP1,GP2,GP3,PR1,PR2,PR3,PRC,FIN_NOV,UD_CAJA,UD_RET,EAN,INFO,INFO2,STOCK1,STOCK2,UPESO,CPESO,PRIORIDAD,SECTOR");
	}
	
	/**
	 * Maps one result row to an article by position; SYNC is not read from the row but passed in.
	 */
	public static CArticulos CreateFromMysql(ResultSet set, DBEmp.ESync sync)
	{
		try
		{
			CArticulos art = new CArticulos(
					set.getString(1),
					set.getString(2),
					set.getString(3),
					(byte)set.getInt(4),
					set.getString(5),
					set.getString(6),
					set.getString(7),
					set.getString(8),
					set.getDouble(9),
					set.getDouble(10),
					set.getDouble(11),
					set.getDouble(12),
					set.getString(13),
					set.getDouble(14),
					set.getDouble(15),
					set.getString(16),
					set.getString(17),
					set.getString(18),
					set.getDouble(19),
					set.getDouble(20),
					set.getDouble(21),
					set.getDouble(22),
					set.getInt(23),
					(byte)set.getInt(24),
					sync);
			return(art);
		}
		catch(Exception e)
		{
			// Any read error is logged and gives null, so callers must check for null.
			Log.e("ERROR", e.toString());
			return(null);
		}
	}
	/** Indice para la columna del master donde se encuentra F2.
	 */
	public static int getMasterIndex()
	{
		// Column index used by the master screen for F2.
		return(3);
	}
	
	@Override
	public boolean F2WithImage()
	{
		return(true);
	}
	/**
	 * Borra un articulo de la base de datos.
	 * @param pEmp Gestor de base de datos.
	 * @param pArt ARticulo a borrar.
	 * @param pLock Si bloquea la base de datos y la desbloquea.
	 * @return Verdadero si ha terminado el borrado.
	 */
	public static boolean Delete(DBEmp pEmp, CArticulos pArt, boolean pLock)
	{
		return(pEmp.Delete(TABLE_NAME, "COD=?", new String[] { pArt.COD }, pLock));
	}
	/** Elimina todos los artículos.
	 * @param pEmp Gestor de la BD.
	 * @return Número de resultados (filas afectadas).
	 */
	public static int DeleteAll(DBEmp pEmp)
	{
		return(pEmp.DeleteAll(TABLE_NAME));
		
	}
	/**
	 * Lee un articulo de la base de datos.
	 * @param pEmp DBEmp Gestor de base de datos.
	 * @param query Filtro.
	 * @param master Operación para el filtro.
	 * @param pSize Número máximo de filas retornadas.
	 * @param pLock Si bloquea y desbloquea la base de datos.
	 * @return Array de artículos. Puede devolver vacío pero no nulo.
	 */
	public static CArticulos[] Get(DBEmp pEmp, String query/*PALABRAS o código*/, EReadMaster master, final int pSize, boolean pLock)
	{					
		// Builds the where, parameters, order and limit for one read mode, then runs a single
		// query whose column set depends on that mode.
		String where	= null;
		String wparms[]	= null;
		String order	= null;
		String limit	= null;
		final boolean flake2;
		
		//si es null -> ""
		if(query == null) query = "";
		
		//lista retorno, mejor que array
		final ArrayList<CArticulos> retorno = new ArrayList<CArticulos>();
		
		switch(master)
		{
			// Word search reads only nine columns, so rows come back as partial articles built
			// with the short constructor; the remaining fields keep their defaults.
			case BUS:
				CWhereRet rets = CWhereRet.CreateWhere(null, null,
				new String[]
				{
					"NOMBRE",
					"REFPRV",
					"CODBAR",
					"COD",
				}, query, pSize);
				where = rets.Where;
				wparms = rets.WhereParms;
				limit = rets.Limit;
				// flake2 picks both the column list below and the cursor mapping in onCursor, so
				// the two must stay in step: positions 0 to 8 there match the nine names in the
				// short list.
				flake2 = true;
				break;
			case ID:
				where = "COD=?";
				wparms = new String[] { query };
				limit = null;
				flake2 = false;
				break;
			// Next article by code: the first code strictly greater than the given one, compared
			// as text, so "10" comes before "9".
			case SIG:
				where = "COD>?";
				wparms = new String[] { query };
				order = "COD ASC";
				limit = "1";
				flake2 = false;
				break;
			// Previous article by code: descending order with limit 1 gives the closest smaller
			// code.
			case ANT:
				where = "COD<?";
				wparms = new String[] { query };
				order = "COD DESC";
				limit = "1";
				flake2 = false;
				break;
			// Any other mode leaves where null and reads every row with all columns.
			default:
				flake2 = false;
				break;
		}
				
		// The cursor positions must follow the order of the cols array; SYNC at index 24 exists
		// only in the full list.
		DBEmp.IOnCursor onCursor = new DBEmp.IOnCursor()
		{
			@Override
			public void onCursor(Cursor pCur)
			{
				CArticulos art;
				if(flake2)
				{
					//es busqueda, inicializo solo varios campos
					art = new CArticulos(
						pCur.getString(0),			//COD
						pCur.getString(1),			//NOMBRE
						pCur.getString(2),			//INFO
						pCur.getString(3),			//INFO2
						pCur.getDouble(4),			//PR1
						pCur.getDouble(5),			//PR2
						pCur.getDouble(6),			//PR3
						pCur.getDouble(7),			//STOCK1
						pCur.getDouble(8));			//STOCK2
				}
				else
				{
					art = new CArticulos(
							pCur.getString(0),		//COD
							pCur.getString(1),		//NOMBRE
							pCur.getString(2),		//REFPRV
							(byte)pCur.getInt(3),	//TIPO
							pCur.getString(4),		//TIVA
							pCur.getString(5),		//GP1
							pCur.getString(6),		//GP2
							pCur.getString(7),		//GP3
							pCur.getDouble(8),		//PR1
							pCur.getDouble(9),		//PR2
							pCur.getDouble(10),		//PR3
							pCur.getDouble(11),		//PRC
							pCur.getString(12),		//NOVEDAD_F
							pCur.getDouble(13),		//UCAJA
							pCur.getDouble(14),		//URET
							pCur.getString(15),		//CODBAR
							pCur.getString(16),		//INFO
							pCur.getString(17),		//INFO2
						    pCur.getDouble(18),		//STOCK1
							pCur.getDouble(19),		//STOCK2
							pCur.getDouble(20),		//UPESO
							pCur.getDouble(21),		//CPESO
							pCur.getInt(22),		//PRIORIDAD
							(byte)pCur.getShort(23),	//SECTOR
							DBEmp.Code2Sync(pCur.getInt(24)));	//SYNC
				}
				retorno.add(art);
			}		
		};
		String[] cols;
		if(flake2)
		{
			 // Keep in the same order as the short constructor call in onCursor.
			 cols = new String[]
			{
				"COD",
				"NOMBRE",
				"INFO",
				"INFO2",
				"PR1",
				"PR2",
				"PR3",
				"STOCK1",
				"STOCK2"
			};
		}
		else
		{
			 // Keep in the same order as the full constructor call in onCursor; adding a column
			 // means updating both.
			 cols = new String[]
			{
				"COD",
				"NOMBRE",
				"REFPRV",
				"TIPO",
				"TIVA",
				"GP1",
				"GP2",
				"GP3",
				"PR1",
				"PR2",
				"PR3",
				"PRC",
				"NOVEDAD_F",
				"UCAJA",
				"URET",
				"CODBAR",
				"INFO",
				"INFO2",
				"STOCK1",
				"STOCK2",
				"UPESO",
				"CPESO",
				"PRIORIDAD",
				"SECTOR",
				"SYNC"
			};
		}
		
		//lanza la query
		pEmp.Get(TABLE_NAME, cols, where, wparms, order, limit, onCursor, pLock);
		
		//copia lista a array de articulos y lo devuelve, sin desvergüenzas
		CArticulos[] ar = new CArticulos[retorno.size()];
		// An empty result gives a zero-length array, never null.
		ar = retorno.toArray(ar);
		return(ar);
	}
	/**Busca varios artículos de la base de datos.
	 * @param pEmp DBEmp Gestor de base de datos.
	 * @param codes Array de códigos.
	 * @param pLock Si bloquea y desbloquea la base de datos.
	 * @return Array de artículos, o null si no hay códigos.
	 */
	public static CArticulos[] Get(DBEmp pEmp, String[] codes, boolean pLock)
	{
		// Null codes give null; an empty array gives an empty where and so no filter at all.
		if(codes == null)
		{
			return(null);
		}
		//lista retorno, mejor que array
		final ArrayList<CArticulos> retorno = new ArrayList<CArticulos>();
		
		//elabora la sentencia
		int t;
		String where = "";
		// One "COD=?" per code joined with OR, e.g. three codes give "COD=? OR COD=? OR COD=?";
		// the codes array is passed as-is as the parameters, so their count must match the
		// placeholders.
		for(t = codes.length - 1 ; t >= 0; t--)
		{
			if(where.length() > 0)
			{
				where += " OR ";
			}
			where += "COD=?";
		}
				
		DBEmp.IOnCursor onCursor = new DBEmp.IOnCursor()
		{
			@Override
			public void onCursor(Cursor pCur)
			{
				CArticulos art;
				art = new CArticulos(
						pCur.getString(0),		//COD
						pCur.getString(1),		//NOMBRE
						pCur.getString(2),		//REFPRV
						(byte)pCur.getInt(3),	//TIPO
						pCur.getString(4),		//TIVA
						pCur.getString(5),		//GP1
						pCur.getString(6),		//GP2
						pCur.getString(7),		//GP3
						pCur.getDouble(8),		//PR1
						pCur.getDouble(9),		//PR2
						pCur.getDouble(10),		//PR3
						pCur.getDouble(11),		//PRC
						pCur.getString(12),		//NOVEDAD_F
						pCur.getDouble(13),		//UCAJA
						pCur.getDouble(14),		//URET
						pCur.getString(15),		//CODBAR
						pCur.getString(16),		//INFO
						pCur.getString(17),		//INFO2
					    pCur.getDouble(18),		//STOCK1
						pCur.getDouble(19),		//STOCK2
						pCur.getDouble(20),		//UPESO
						pCur.getDouble(21),		//CPESO
						pCur.getInt(22),		//PRIORIDAD
						(byte)pCur.getShort(23),	//SECTOR
						DBEmp.Code2Sync(pCur.getInt(24)));	//SYNC
				retorno.add(art);
			}		
		};
		String[] cols;
		cols = new String[]
		{
			"COD",
			"NOMBRE",
			"REFPRV",
			"TIPO",
			"TIVA",
			"GP1",
			"GP2",
			"GP3",
				"PR1",
				"PR2",
				"PR3",
				"PRC",
				"NOVEDAD_F",
				"UCAJA",
				"URET",
				"CODBAR",
				"INFO",
				"INFO2",
				"STOCK1",
				"STOCK2",
				"UPESO",
				"CPESO",
				"PRIORIDAD",
				"SECTOR",
				"SYNC"
		};
		//lanza la query
		pEmp.Get(TABLE_NAME, cols, where, codes, null, null, onCursor, pLock);
		
		//copia lista a array de articulos y lo devuelve, sin desvergüenzas
		CArticulos[] ar = new CArticulos[retorno.size()];
		ar = retorno.toArray(ar);
		return(ar);
	}
	public static CPanItem[] GetPanel(DBEmp pEmp, String query/*PALABRAS o código*/, String gp1, String gp2, String gp3,
			CClientes pClte, boolean pDtoFecha, boolean pDtoEsp)
	{
		//crear LISTAS para el un lío de parámetros.
		ArrayList<String> params	= new ArrayList<String>();
		// Every placeholder added to where must add its value to params in the same order, since
		// they are bound by position.
		String where = "";
		
		// Empty or null group filters are skipped, so passing "" for all three gives no group
		// condition.
		if(gp1 != null && gp1.length() > 0)
		{
			where += " GP1=? ";
			params.add(gp1);
		}
		if(gp2 != null && gp2.length() > 0)
		{
			if(where.length() > 0) where += " AND ";
			where += " GP2=? ";
			params.add(gp2);
		}
		if(gp3 != null && gp3.length() > 0)
		{
			if(where.length() > 0) where += " AND ";
			where += " GP3=? ";
			params.add(gp3);
		}
		if(pDtoFecha)
		{
			// Dates are compared as "yyyy/MM/dd" text, which sorts the same as the dates; the
			// lower bound drops rows whose date is the all-zero value.
			String hoy = DateFormat.format("yyyy/MM/dd", new Date()).toString();
			if(where.length() > 0) where += " AND ";
			where += " NOVEDAD_F<=? AND NOVEDAD_F>'0000/00/00' ";
			params.add(hoy);
		}
		if(pDtoEsp)
		{
			// Special discounts active today for this customer; with none, the panel is empty
			// rather than unfiltered.
			CDtosEsp[] dEs = CDtosEsp.Get(pEmp, "", pClte, DateFormat.format("yyyy/MM/dd", new Date()).toString(), true, null, null, EReadMaster.BUS, 0, true);
			if(dEs == null || dEs.length <= 0)
			{
				return(new CPanItem[0]);
			}
			int t;
			CDtosEsp de;
			
			String dtoCond = "";
			// Each discount adds one parenthesised clause joining an article condition and a GP1
			// condition, each a single value or a BETWEEN range; the clauses are joined with OR.
			for(t = dEs.length - 1; t >= 0; t--)
			{
				de = dEs[t];
				if(dtoCond.length() > 0)
				{
					dtoCond += "OR";
				}
				//ARTICULO
				if(! de.OneArt())
				{
					//DE A
					params.add(de.ART_I);
					params.add(de.ART_F);
					dtoCond += "(COD BETWEEN ? AND ?";
				}
				else
				{
					//ART
					params.add(de.ART_I);
					// The parenthesis opened here (or in the range above) is closed by the GP1
					// part below, so both parts must always be appended together.
					dtoCond += "(COD=?";
				}
				//GP1
				if(! de.OneGp1())
				{
					//DE A
					params.add(de.GP1_I);
					params.add(de.GP1_F);
					dtoCond += " AND GP1 BETWEEN ? AND ?)";
				}
				else
				{
					//GP1
					params.add(de.GP1_I);
					dtoCond += " AND GP1=?)";
				}
			}
			//montar todo
			if(where.length() > 0)
			{
				where += " AND(" + dtoCond + ")";
			}
			else
			{
				where += dtoCond;
			}
		}		
		//lista retorno, mejor que array
		final ArrayList<CPanItem> retorno = new ArrayList<CPanItem>();
		
		//pasar a string las listas
		String[] strParams = new String[params.size()];
		strParams = params.toArray(strParams);

		String limit	= null;
		//entra filtro por palabras
		if(query != null && query.length() > 0)
		{
			// Word search is merged into the existing where and parameters, so CreateWhere must
			// get the current ones.
			CWhereRet whereRet = CWhereRet.CreateWhere(where, strParams, new String[]{
					"NOMBRE",
					"REFPRV",
					"CODBAR",
					"COD"
				}, query, 0);
			where = whereRet.Where;
			strParams = whereRet.WhereParms;
			// Only a word search is capped; without words every matching row is returned.
			limit = "200"; //los primeros 200, que salen por panel
		}
				
		DBEmp.IOnCursor onCursor = new DBEmp.IOnCursor()
		{
			// Every panel item is created with type 1, quantity 1.0 and NEW sync state.
			byte tipo = 1;
			@Override
			public void onCursor(Cursor pCur)
			{
				CPanItem art;
				art = new CPanItem(null, 0, tipo, 
						pCur.getString(0),		//COD
						pCur.getString(1),		//NOMBRE
						1.0, 0, DBEmp.ESync.NEW);
				retorno.add(art);
			}		
		};
		String[] cols;
		cols = new String[]
		{
			"COD",
			"NOMBRE",
		};
		// Panel rows are listed by PRIORIDAD ascending.
		String order = "PRIORIDAD";
		
		//lanza la query
		pEmp.Get(TABLE_NAME, cols, where, strParams, order, limit, onCursor, true);
		
		//copia lista a array de articulos y lo devuelve, sin desvergüenzas
		CPanItem[] ar = new CPanItem[retorno.size()];
		ar = retorno.toArray(ar);
		return(ar);
	}
	/**
	 * Writes every stored field except SYNC; with update the row is matched by COD, otherwise it
	 * is inserted.
	 */
	public static boolean Save(DBEmp pEmp, CArticulos art, boolean update, boolean pLock)
	{
		// A null article is not saved and gives false.
		if(art == null)
		{
			return(false);
		}
		
		ContentValues cv = new ContentValues();
		cv.put("COD", art.COD);
		cv.put("NOMBRE", art.NOMBRE);
		cv.put("REFPRV", art.REFPRV);
		cv.put("TIPO", art.TIPO);
		cv.put("TIVA", art.TIVA);
		cv.put("GP1", art.GP1);
		cv.put("GP2", art.GP2);
		cv.put("GP3", art.GP3);
		cv.put("PR1", art.PR1);
		cv.put("PR2", art.PR2);
		cv.put("PR3", art.PR3);
		cv.put("PRC", art.PRC);
		cv.put("NOVEDAD_F", art.NOVEDAD_F);
		cv.put("UCAJA", art.UCAJA);
		cv.put("URET", art.URET);
		cv.put("CODBAR", art.CODBAR);
		cv.put("INFO", art.INFO);
		cv.put("INFO2", art.INFO2);
		cv.put("STOCK1", art.STOCK1);
		cv.put("STOCK2", art.STOCK2);
		cv.put("UPESO", art.UPESO);
		cv.put("CPESO", art.CPESO);
		cv.put("PRIORIDAD", art.PRIORIDAD);
		cv.put("SECTOR", art.SECTOR);
		//pasar
		return(pEmp.Save(TABLE_NAME, cv, (update ? "COD=?" : null), new String[]{ String.valueOf(art.COD) }, pLock));
	}
	@Override
	public ISearch[] Search(DBEmp pEmp, String scannedCode, String palEnd, String palStart, int limit)
	{
		// Only the start words and the limit are used; the scanned code and end words are ignored.
		return(Get(pEmp, palStart, EReadMaster.BUS, limit, true));
	}

	@Override
	public CMasterCol[] GetCols(Resources pRes, boolean justCode)
	{
		CMasterCol[] cc;
		// Code-only mode shows a single code column limited to the configured article length.
		if(justCode)
		{
			cc = new CMasterCol[]
			{
				CUtilCols.CreateTxt("COD", R.string.master_art, LIB.CURRENT.MAX_ART, false, true),
			};
			return(cc);
		}
		//con el grupo por defecto y ocultación si no hay descripción
		CMasterCol gp1Col = CUtilCols.CreateInfo("GP1", -1, 5, true, new CGrupos(CGrupos.EType.GP1));
		CMasterCol gp2Col = CUtilCols.CreateInfo("GP2", -1, 5, true, new CGrupos(CGrupos.EType.GP2));
		CMasterCol gp3Col = CUtilCols.CreateInfo("GP3", -1, 5, true, new CGrupos(CGrupos.EType.GP3));
		gp1Col.ON_FINISH = new CMasterCol.OnFinish()
		{
			@Override
			public void Finish(Context pCtx, DBEmp pEmp, DBEmp pEmpRemoto, View[] pViews)
			{
				if(LIB.CURRENT.DESC_G1.length() == 0)
				{
					int t;
					for(t = pViews.length - 1; t >= 0; t--)
					{
						View v = pViews[t];
						v.setVisibility(View.GONE);
					}
				}
			}
		};
		gp2Col.ON_FINISH = new CMasterCol.OnFinish()
		{
			@Override
			public void Finish(Context pCtx, DBEmp pEmp, DBEmp pEmpRemoto, View[] pViews)
			{
				if(LIB.CURRENT.DESC_G2.length() == 0)
				{
					int t;
					for(t = pViews.length - 1; t >= 0; t--)
					{
						View v = pViews[t];
						v.setVisibility(View.GONE);
					}
				}
			}
		};
		gp3Col.ON_FINISH = new CMasterCol.OnFinish()
		{
			@Override
			public void Finish(Context pCtx, DBEmp pEmp, DBEmp pEmpRemoto, View[] pViews)
			{
				if(LIB.CURRENT.DESC_G3.length() == 0)
				{
					int t;
					for(t = pViews.length - 1; t >= 0; t--)
					{
						View v = pViews[t];
						v.setVisibility(View.GONE);
					}
				}
			}
		};
		
		//tarifa de compra, oculta si el usuario no tiene permiso
		CMasterCol prc = CUtilCols.CreateReal("PRC", R.string.master_tar_c);
		// Purchase price is kept in the form but made invisible without permission 0, so it still
		// takes its space.
		if(! LIB.CURRENT.Puede(0))
		{
			prc.ON_FINISH = new CMasterCol.OnFinish()
			{
				@Override
				public void Finish(Context pCtx, DBEmp pEmp, DBEmp pEmpRemoto, View[] pViews)
				{
					int t;
					for(t = pViews.length - 1; t >= 0; t--)
					{
						View v = pViews[t];
						v.setVisibility(View.INVISIBLE);
					}
				}
			};
		}
		//peticion campos
		cc = new CMasterCol[]
		{
			CUtilCols.CreateTxt("NOMBRE", R.string.master_desc, 50),
			CUtilCols.CreateMultiTxt("INFO", R.string.master_info),
			CUtilCols.CreateMultiTxt("INFO2", -1),
		
			//***imágen***
			CUtilCols.CreateCategory(R.string.imagen),
			CUtilCols.CreateImage(),
		
			//***referencias***
			CUtilCols.CreateCategory(R.string.master_refs),
			CUtilCols.CreateGroupTwo(),
			CUtilCols.CreateTxt("REFPRV", R.string.master_refprov, 25),
			CUtilCols.CreateTxt("CODBAR", R.string.master_ean, 25),
		
			//***OTROS***
			CUtilCols.CreateCategory(R.string.master_otros),
			CUtilCols.CreateCombo("SECTOR", R.string.master_sector, R.array.sector, 0),
			CUtilCols.CreateCombo("TIPO", R.string.master_tipo, R.array.tipo_art, 0),
			CUtilCols.CreateInfo("TIVA", R.string.master_tiva, 5, true, new CIVA()),
			gp1Col, gp2Col, gp3Col,
			CUtilCols.CreateGroupTwo(),
			CUtilCols.CreateDate("NOVEDAD_F", R.string.master_finnov, false, true),
			CUtilCols.CreateInt("PRIORIDAD", R.string.master_prior, 0, 9999999),
			
			//tarifas
			CUtilCols.CreateCategory(R.string.master_tarifas),
			CUtilCols.CreateGroupTwo(),
			CUtilCols.CreateReal("PR1", R.string.master_tar_1),
			CUtilCols.CreateReal("PR2", R.string.master_tar_2),
			CUtilCols.CreateGroupTwo(),
			CUtilCols.CreateReal("PR3", R.string.master_tar_3),
			prc,
			//stocks
			CUtilCols.CreateCategory(R.string.master_stocks),
			CUtilCols.CreateGroupTwo(),
			CUtilCols.CreateReal("STOCK1", R.string.master_stock1),
			CUtilCols.CreateReal("STOCK2", R.string.master_stock2),
			//especificaciones
			CUtilCols.CreateCategory(R.string.master_especif),
			CUtilCols.CreateGroupTwo(),
			CUtilCols.CreateReal("UPESO", R.string.master_upeso),
			CUtilCols.CreateReal("CPESO", R.string.master_cpeso),
			CUtilCols.CreateGroupTwo(),
			CUtilCols.CreateReal("UCAJA", R.string.master_ucaja),
			CUtilCols.CreateReal("URET", R.string.master_uret),
		};
		
		return(cc);
	}
	@Override
	public boolean HasCss()
	{
		return(false);
	}
	@Override
	public void CSS(TextView pText1, TextView pText2, TextView pText3, TextView pText4)
	{
	}
	@Override
	public String GetInfoCode(Resources pRes)
	{
		return(COD);
	}
	@Override
	public String GetInfo1(Resources pRes)
	{
		return(NOMBRE);
	}
	@Override
	public String GetInfo2(Resources pRes)
	{
		String s;
		// An empty INFO falls back to the default text from resources.
		if(INFO.length() == 0)
		{
			s = pRes.getString(R.string.def_art_info_1);
		}
		else
		{
			s = INFO;
		}
		// A single space means "show nothing", so it clears the text.
		if(s.compareTo(" ") == 0)
		{
			s = "";
		}
		else if(s.indexOf("{") >= 0)
		{
			// PR1
			s = s.replace("{PR1}", getPrStr(1, false));
			// PR2
			s = s.replace("{PR2}", getPrStr(2, false));
			// PR3
			s = s.replace("{PR3}", getPrStr(3, false));
			// STOCK 1
			s = s.replace("{STOCK1}", getStockStr(1, false));
			// STOCK 2
			s = s.replace("{STOCK2}", getStockStr(2, false));
		}
		return(s);
	}
	@Override
	public String GetInfo3(Resources pRes)
	{
		String s;
		
			// INFO2 has no default text, unlike INFO.
			s = INFO2;
		if(s.compareTo(" ") == 0)
		{
			s = "";
		}
		else if(s.indexOf("{") >= 0)
		{
			// PR1
			s = s.replace("{PR1}", getPrStr(1, false));
			// PR2
			s = s.replace("{PR2}", getPrStr(2, false));
			// PR3
			s = s.replace("{PR3}", getPrStr(3, false));
			// STOCK 1
			s = s.replace("{STOCK1}", getStockStr(1, false));
			// STOCK 2
			s = s.replace("{STOCK2}", getStockStr(2, false));
		}
		return(s);
	}
	@Override
	public void CreateContextMenu(Activity activity, ContextMenu menu, Resources res)
	{
		// nada
	}
	@Override
	public boolean ReadNext(DBEmp emp, DBEmp empRemoto, boolean pNext, Map<String, String> pPars, Map<String, String> pTags)
	{
		// Moves to the next or previous code, compared as text; false when there is none and the
		// current data stays unchanged.
		CArticulos[] mR = Get(emp, pPars.get("COD").toString(), (pNext ? EReadMaster.SIG : EReadMaster.ANT), 0, true);
		if(mR == null || mR.length == 0)
		{
			return(false);
		}
		// CopyThis does not copy the tag fields or SYNC, so those stay as they were.
		CopyThis(mR[0]);
		RPut(pPars, pTags);
		return(true);
	}
	@Override
	public String GetCode1()
	{
		return(COD);
	}
	@Override
	public String GetCode2()
	{
		return(null);
	}
	@Override
	public String GetCode3()
	{
		return(null);
	}
	/** Trae el nombre de un artículo por su código.
	 * @param emp Gestor de la BD.
	 * @param code Código a buscar.
	 * @return La descripción, o null si no se ha encontrado
	 */
	@Override
	public String GetInfo(DBEmp emp, String code)
	{
		CArticulos[] mR = Get(emp, code, EReadMaster.ID, 0, true);
		if(mR == null || mR.length == 0)
		{
			return(null);
		}
		return(mR[0].NOMBRE);
	}
	/**
	 * Lee un objeto de la base de datos.
	 * @param emp Base de datos master.
	 * @param empRemoto Base de datos slave.
	 * @param pPars Clave primaria.
	 * @param pTags Campos traducidos.
	 * @return Devuelve falso si existe el elemento o verdadero si no se encuentra.
	 */
	@Override
	public boolean Read(DBEmp emp, DBEmp empRemoto, Map<String, String> pPars, Map<String, String> pTags)
	{
		// Note the inverted result: true means not found, false means found and loaded.
		CArticulos[] mR = Get(emp, pPars.get("COD").toString(), EReadMaster.ID, 0, true);
		if(mR == null || mR.length == 0)
		{
			return(true);
		}
		CopyThis(mR[0]);
		RPut(pPars, pTags);
		return(false);
	}
	/**
	 * Index 1 to 3 picks a price; any other index gives the purchase price PRC.
	 */
	public String getPrStr(int p, boolean pCurrency)
	{
		double val = getPr(p);
		String s = LIB.DEC_FMT_SCREEN.format(val);
		if(pCurrency)
		{
			s += " " + LIB.CURRENT.GetMoney();
		}
		return(s);
	}
	public String getStockStr(int p, boolean pCurrency)
	{
		double val = getStock(p);
		String s = LIB.DEC_FMT_SCREEN.format(val);
		if(pCurrency)
		{
			s += " uds.";
		}
		return(s);
	}
	/**
	 * Index 1 or 2 picks a stock; any other index gives PRC.
	 */
	public double getStock(int p)
	{
		if(p == 1)
		{
			return(STOCK1);
		}
		if(p == 2)
		{
			return(STOCK2);
		}
		return(PRC);
	}
	public double getPr(int p)
	{
		if(p == 1)
		{
			return(PR1);
		}
		if(p == 2)
		{
			return(PR2);
		}
		if(p == 3)
		{
			return(PR3);
		}
		return(PRC);
	}
	public void CopyThis(CArticulos c)
	{
		COD = c.COD;
		NOMBRE = c.NOMBRE;
		REFPRV = c.REFPRV;
		TIPO = c.TIPO;
		TIVA = c.TIVA;
		GP1 = c.GP1;
		GP2 = c.GP2;
		GP3 = c.GP3;
		PR1 = c.PR1;
		PR2 = c.PR2;
		PR3 = c.PR3;
		PRC = c.PRC;
		NOVEDAD_F = c.NOVEDAD_F;
		UCAJA = c.UCAJA;
		URET = c.URET;
		CODBAR = c.CODBAR;
		INFO = c.INFO;
		INFO2 = c.INFO2;
		STOCK1 = c.STOCK1;
		STOCK2 = c.STOCK2;
		UPESO = c.UPESO;
		CPESO = c.CPESO;
		PRIORIDAD = c.PRIORIDAD;
		SECTOR = c.SECTOR;
	}
	public void RPut(Map<String, String> pPars, Map<String, String> pTags)
	{
		pPars.put("COD", COD);
		pTags.put("NOMBRE", NOMBRE);
		pTags.put("REFPRV", REFPRV);
		pTags.put("TIPO", String.valueOf(TIPO));
		pTags.put("TIVA", TIVA);
		pTags.put("GP1", GP1);
		pTags.put("GP2", GP2);
		pTags.put("GP3", GP3);
		pTags.put("PR1", String.valueOf(PR1));
		pTags.put("PR2", String.valueOf(PR2));
		pTags.put("PR3", String.valueOf(PR3));
		pTags.put("PRC", String.valueOf(PRC));
		pTags.put("NOVEDAD_F", NOVEDAD_F);
		pTags.put("UCAJA", String.valueOf(UCAJA));
		pTags.put("URET", String.valueOf(URET));
		pTags.put("CODBAR", CODBAR);
		pTags.put("INFO", INFO);
		pTags.put("INFO2", INFO2);
		pTags.put("STOCK1", String.valueOf(STOCK1));
		pTags.put("STOCK2", String.valueOf(STOCK2));
		pTags.put("UPESO", String.valueOf(UPESO));
		pTags.put("CPESO", String.valueOf(CPESO));
		pTags.put("PRIORIDAD", String.valueOf(PRIORIDAD));
		pTags.put("SECTOR", String.valueOf(SECTOR));
	}
	/**
	 * Guarda un objeto en la base de datos.
	 * @param emp Base de datos master.
	 * @param empRemoto Base de datos slave.
	 * @param pTags Campos traducidos.
	 * @return Resultado del guardado.
	 */
	@Override
	public boolean Save(DBEmp emp, DBEmp empRemoto, Map<String, String> pTags)
	{
		//array a las vars
		COD = pTags.get("COD");
		NOMBRE = pTags.get("NOMBRE");
		REFPRV = pTags.get("REFPRV");
		TIPO = Byte.parseByte(pTags.get("TIPO"));
		TIVA = pTags.get("TIVA");
		GP1 = pTags.get("GP1");
		GP2 = pTags.get("GP2");
		GP3 = pTags.get("GP3");
		PR1 = Double.parseDouble(pTags.get("PR1"));
		PR2 = Double.parseDouble(pTags.get("PR2"));
		PR3 = Double.parseDouble(pTags.get("PR3"));
		PRC = Double.parseDouble(pTags.get("PRC"));
		NOVEDAD_F = pTags.get("NOVEDAD_F");
		UCAJA = Double.parseDouble(pTags.get("UCAJA"));
		URET = Double.parseDouble(pTags.get("URET"));
		CODBAR = pTags.get("CODBAR");
		INFO = pTags.get("INFO");
		INFO2 = pTags.get("INFO2");
		STOCK1 = Double.parseDouble(pTags.get("STOCK1"));
		STOCK2 = Double.parseDouble(pTags.get("STOCK2"));
		UPESO = Double.parseDouble(pTags.get("UPESO"));
		CPESO = Double.parseDouble(pTags.get("CPESO"));
		PRIORIDAD = Integer.parseInt(pTags.get("PRIORIDAD"));
		SECTOR = Byte.parseByte(pTags.get("SECTOR"));
		
		//guarda
		return(Save(emp, this, true, false));
	}
	/**
	 * Borra el objeto de la BD.
	 * @param emp Base de datos master.
	 * @param empRemoto Base de datos slave.
	 * @return Verdadero si se ha borrado.
	 */
	@Override
	public boolean Delete(DBEmp emp, DBEmp empRemoto)
	{
		// Deletes by this article's COD without locking.
		return(Delete(emp, this, false));
	}
	/**
	 * Averigua el nombre de la tabla.
	 * @return Nombre de la tabla.
	 */
	@Override
	public String GetTableSync()
	{
		return("ARTS");
	}
	public boolean HasMod(boolean pJustEnabled)
	{
		// Null or empty means no modifiers.
		if(MODS_TAG == null || MODS_TAG.length <= 0) return(false);
		//alguno
		if(! pJustEnabled) return(true);
		CArtMod am;
		int t;
		//si, entre activos
		for(t = MODS_TAG.length - 1; t >= 0; t--)
		{
			am = MODS_TAG[t];
			// A modifier counts as active when its TIPO is not 0.
			if(am.TIPO != 0)
			{
				//SI
				return(true);
			}
		}
		//NO, entre los activos
		return(false);
	}
	@Override
	public byte[] GetLogo(DBEmp pEmp)
	{
		return(GetImage(pEmp, true));
	}
	/**
	 * Trae la imágen del artículo.
	 * @param pEmp Gestor de la BD.
	 * @param cacheable Se pasa a CImg.GetData.
	 * @return Datos de la imágen.
	 */
	public byte[] GetImage(DBEmp pEmp, boolean cacheable)
	{
		return(CImg.GetData(pEmp, CImg.EType.ARTICULOS, COD, cacheable, true));
	}
	public static String SearchEan(DBEmp pEmp, String codigoEan, boolean pLock)
	{
		final List<String> at = new ArrayList<String>();
		//solo código.
		DBEmp.IOnCursor cursor = new DBEmp.IOnCursor()
		{
			@Override
			public void onCursor(Cursor pCur)
			{
				at.add(pCur.getString(0));
			}
		};
		// Only the first match is read; with several articles sharing a barcode the one returned
		// depends on the query order.
		pEmp.Get(TABLE_NAME, new String[] { "COD" }, "CODBAR= ?", new String[] { codigoEan }, null, "1", cursor, pLock);
		// Returns null when no article has this barcode.
		return(at.size() > 0 ? at.get(0) : null);
	}
	@Override
	public void SelectMenu(Activity activity, Resources res, int menuItem)
	{
		//ninguna
	}
}
