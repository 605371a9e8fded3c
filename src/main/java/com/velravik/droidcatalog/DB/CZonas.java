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

/**
 * Zone table: code and name, plus a sync state kept only in memory.
 */
public class CZonas implements ITable, ISearch
{
	public static String TABLE_NAME = "ZONAS";

	// Nuevos campos se deberán incluir al final para no descuadrar índices de campos en la carga de registro.
	public String	COD = "";		// Código
	public String	NOMBRE = "";	// Nombre
	
	// Auxiliares éstos no entran en la BBDD.
	public 	DBEmp.ESync SYNC = DBEmp.ESync.NONE;
	

	public CZonas()
	{
		
	}
	
	public CZonas(String _cod,String _nombre,DBEmp.ESync _sync)
	{
		COD = _cod;
		NOMBRE = _nombre;
		SYNC = _sync;
	}	
	
	/**
	 * Fixed master index for zones.
	 */
	public static int getMasterIndex()
	{return 6;}	
	
	
	//==========================================================================================
	// FUNCIONES STATIC, accesibles desde otras clases sin necesidad de instanciación de objetos.
	//==========================================================================================

	/**
	 * Borra una zona.
	 * 
	 * @param dbu
	 *            BBDD.
	 * @param C
	 *            Zona a borrar.
	 * @return true si el borrado ha resultado ser Ok.
	 */
	public static boolean Delete(DBEmp dbu, CZonas C, boolean addDel)
	{
		// Deletes by COD; addDel is handed on to DBEmp.Delete.
		return dbu.Delete(TABLE_NAME,"COD=?",new String[]{C.COD},addDel);	
	}	
	
	public static int DeleteAll(DBEmp dbu)
	{
		return dbu.DeleteAll(TABLE_NAME)	;
	}		
	

	/**
	 * Genera un array de objetos que corresponden a la búsqueda en la tabla
	 * ZONAS
	 * 
	 * @param dbu
	 *            BBDD User.
	 * @param _FILTRO_TEXT 	Texto de búsqueda o código.
	 * 						Cuando se usa para leer el siguiente se usa COD siguiente de FILTRO_TEXT.
	 * @param READ_MASTER Optimizar la Búsqueda por búsqueda Master.
	 * @param MAX_RECORDS Offset de la búsqueda.
	 * 
	 * @return Array de objetos CZonas
	 */	
	public static CZonas[] Get(DBEmp dbu, final String _FILTRO_TEXT, EReadMaster READ_MASTER, int MAX_RECORDS,boolean _WRITE_ENABLED)
	{
		// Valor por defecto.
		final String FILTRO_TEXT = _FILTRO_TEXT==null?"":_FILTRO_TEXT;

		String _WHERE = null; 		String [] _WHERE_PARMS = null;
		String _ORDER = null; 		String _LIMIT = null;

		 
		switch(READ_MASTER)
		{
			case	SIG:
				// Next record: the first code after the given one in ascending order.
				_WHERE = "COD>?";_WHERE_PARMS= new String[]{FILTRO_TEXT};
				_ORDER = "COD ASC";_LIMIT = "1";
				break;
			case	ANT:
				// Previous record: the nearest lower code, sorted descending with limit 1.
				_WHERE = "COD<?";_WHERE_PARMS= new String[]{FILTRO_TEXT};
				_ORDER = "COD DESC";_LIMIT = "1";
				break;
			case	BUS:				
				
				String[] cols = new String[]{"NOMBRE","COD"};
				
				// Free search on name and code; MAX_RECORDS is used as the page offset, not a
				// count.
				CWhereRet ret = CWhereRet.CreateWhere(null, null, cols,FILTRO_TEXT , MAX_RECORDS);

				_WHERE = ret.Where;		_WHERE_PARMS= ret.WhereParms; _LIMIT = ret.Limit;
				_ORDER = "NOMBRE"; 
				
				break;
			case	ID:
				// Exact code lookup with no order or limit.
				_WHERE = "COD=?";_WHERE_PARMS= new String[]{FILTRO_TEXT};
				break;			
		}
		
		final ArrayList<CZonas> emps = new ArrayList<CZonas>();
		// Columns are read by index, so this list must match the getters in onCursor.
		dbu.Get(TABLE_NAME, new String[]{"COD","NOMBRE","SYNC"},_WHERE,_WHERE_PARMS,_ORDER,_LIMIT,new DBEmp.IOnCursor()
		{
			@Override
			public void onCursor(Cursor c)
			{
				CZonas emp = new CZonas(c.getString(0),c.getString(1),DBEmp.Code2Sync(c.getInt(2)));
				emps.add(emp);
			}
		},_WRITE_ENABLED);	

		return (CZonas[]) emps.toArray(new CZonas[emps.size()]);
	}
	
	public static boolean Save(DBEmp dbu, CZonas emp, boolean edit,
			boolean ALLOW_ABORT)
	{
		if (emp == null)
			return false;
		
		ContentValues cv = new ContentValues();	
		cv.put("COD", emp.COD);
		cv.put("NOMBRE", emp.NOMBRE);
		
		// With edit the row matching COD is updated; otherwise the WHERE is null and the arguments
		// are passed without it.
		return dbu.Save(TABLE_NAME, cv, edit ? "COD=?" : null, new String[]{String.valueOf(emp.COD)}, ALLOW_ABORT);
	}	

	
	/**
	 * Crea un objeto desde un ResultSet de MySQL.
	 * 
	 * @param rs	ResultSet a cargar en objeto.
	 * @param _SYNC	Sync con el que se actualiza.
	 * @return		Objeto CZonas
	 */
	public static CZonas CreateFromMysql(ResultSet rs,DBEmp.ESync _SYNC)
	{
		CZonas emp = null;
		try 
		{
			// "COD,NAME"
			int i=1;
			emp = new CZonas(rs.getString(i++),
					rs.getString(i++),		
					_SYNC);
		}
		catch(Exception E)
		{
			emp = null;
		}
		return emp;
	}
	public static String GetMysqlFields()
	{
		return "COD,NAME";
	}
		
	//========================================================
	// FUNCIONES OBJETO, se requiere instancia del objeto para su uso.
	//========================================================

	public void CopyThis(CZonas ORIGEN)
	{
		this.COD = ORIGEN.COD;
		this.NOMBRE = ORIGEN.NOMBRE;		
	}
	
	@Override
	public boolean ReadNext(DBEmp dbu, DBEmp dbi, boolean HACIA_DELANTE, Map<String, String> oLLAVE, Map<String, String> oDATA)
	{
		// Needs a "COD" key in oLLAVE; a missing key throws. Returns false when there is no
		// neighbour, leaving this object unchanged.
		CZonas[] emp = CZonas.Get(dbu, oLLAVE.get("COD").toString(), HACIA_DELANTE?EReadMaster.SIG:EReadMaster.ANT, 0, true);
		if(emp==null || emp.length==0)
			return false;
		else
		{
			this.CopyThis(emp[0]);
			this.RPut(oLLAVE,oDATA);
		}
		return true;						
	}	
	
	/**
	 * Lee los datos de zona en la BBDD.
	 */
	@Override
	public boolean Read(DBEmp dbu, DBEmp dbi, Map<String, String> oLLAVE, Map<String, String> oDATA)
	{
		CZonas[] emp = CZonas.Get(dbu, oLLAVE.get("COD").toString(), EReadMaster.ID, 0, true);
		if(emp==null || emp.length==0)
		{
			return true;
		}
		else
		{
			this.CopyThis(emp[0]);
			this.RPut(oLLAVE,oDATA);
		}
		return false;
	}
	
	/**
	 * A partir de los datos del objeto monta los valores de búsqueda y los valores objeto (se administran desde objeto master).
	 * @param oLLAVE	Valores para recerca de objeto.
	 * @param oDATA		Data de objeto.
	 */
	public void RPut(Map<String, String> oLLAVE, Map<String, String> oDATA)
	{
		oLLAVE.put("COD",this.COD);
		oDATA.put("NOMBRE",this.NOMBRE);
	}
	
	@Override
	public boolean Save(DBEmp dbu, DBEmp dbi, Map<String, String> oDB)
	{
		this.COD = oDB.get("COD");
		this.NOMBRE = oDB.get("NOMBRE");
		// Always saves as an edit of the row whose COD is in oDB.
		return CZonas.Save(dbu, this, true, false);
	}
	
	@Override
	public boolean Delete(DBEmp dbu, DBEmp dbi)
	{
		return CZonas.Delete(dbu, this, false);
	}

	/**
	 * A partir del objeto construye la presentación. Utilizado por patrón master/detail.
	 * @param _LABEL			TextView Información LABEL (ocultos si vacíos).
	 * @param _INFO_2			TextView Información Principal.
	 * @param _INFO_3			TextView Información Secundaria.
	 * @param _REGISTRO_ACTIVO 	TextView Campo con el tipo registro.
	 */	
	@Override
	public void CSS(TextView _LABEL, TextView _INFO_2, TextView _INFO_3,TextView _REGISTRO_ACTIVO)
	{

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
	public String GetInfoCode(Resources r)
	{
		return COD;
	}	
	@Override
	public String GetInfo1(Resources r)
	{
		return NOMBRE;
	}
	@Override
	public String GetInfo2(Resources r)
	{
		return null;
	}
	@Override
	public String GetInfo3(Resources r)
	{
		return null;
	}	
	
	@Override
	public byte[] GetLogo(DBEmp dbi)
	{
		return null;
	}
	
	@Override
	public CMasterCol[] GetCols(Resources _r,boolean MINI_FORM)
	{
		// The mini form shows only the zero padded code; the full form shows only the name.
		if(MINI_FORM)
		{
			CMasterCol[] cols = 
				{ 	CUtilCols.CreateTxt("COD",R.string.master_cod,5,true,true),
				};
			return cols;
		}		
		else
		{
			CMasterCol[] cols = 
				{ 	CUtilCols.CreateTxt("NOMBRE",R.string.master_desc,50),
				};
			return cols;
		}
	}

	@Override
	public String GetInfo(DBEmp dbu, String ID)
	{
		CZonas[] emp = CZonas.Get(dbu, ID, EReadMaster.ID, 0, true);
		if(emp==null || emp.length==0)
			return null;
		else
			return emp[0].NOMBRE;
	}		
		
	@Override
	public void SelectMenu(Activity _mapp, Resources _r, int _id)
	{
	}
	
	@Override
	public void CreateContextMenu(Activity _mapp, ContextMenu _menu, Resources _r)
	{
	}
	
	@Override
	public ISearch[] Search(DBEmp _DBU,String _ID1, String _ID2, String _TEXT,int _MAX)
	{
		// _MAX becomes the offset of the BUS search.
		return CZonas.Get(_DBU, _TEXT, EReadMaster.BUS, _MAX, true);
	}
	
	@Override
	public boolean HasCss()
	{
		return false;
	}
	
	@Override
	public boolean F2WithImage()	
	{
		return false;
	}

	/**
	 * Retorna la tabla en el Sync a la que pertenece.
	 */
	@Override
	public String GetTableSync()
	{
		return "ZONAS";
	}
}
