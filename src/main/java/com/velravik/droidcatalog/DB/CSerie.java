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
 * Clase para manejar la tabla SERIES y sus metodos
 */
public class CSerie implements ITable,ISearch {
	public int COD=0;
	public String NAME="";
	public String URL="";
	public byte REQ_OBS=0;
	public String XMLADD="";
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;
	public static String TABLE_NAME="SERIES";
	
	/**
	 * Devuelve el COD del master-detail
	 */
	public static int getMasterIndex() {
		return 27;
	}	
	
	
	/**
	 * Ctor vacio
	 */
	public CSerie() {

	}	
	
	/**
	 * Ctor con todo
	 * @param COD
	 * @param NAME
	 * @param URL
	 * @param REQ_OBS
	 * @param XMLADD
	 * @param SYNC
	 */
	public CSerie(int COD,String NAME,String URL,byte REQ_OBS,String XMLADD,DBEmp.ESync SYNC) {
		this.COD=COD;
		this.NAME=NAME;
		this.SYNC=SYNC;
		this.URL=URL;
		this.XMLADD=XMLADD;
		this.REQ_OBS=REQ_OBS;
	}
	
	/**
	 * Guarda este registro en la BD
	 * @param useKey indica si utilizar la llave
	 * @param onlyNotSync indica si solo los no sincronizados
	 * @return true si todo correcto
	 */
	public static boolean Save(DBEmp db,CSerie obj, boolean useKey,boolean onlyNotSync) {
		// A null object is rejected before any values are built, so callers get false instead of
		// an exception.
		if(obj==null) return false;
		
		//Valores
		ContentValues values=new ContentValues();
		values.put("COD",obj.COD);
		values.put("NAME",obj.NAME);
		values.put("URL",obj.URL);
		values.put("REQ_OBS",obj.REQ_OBS);
		values.put("XMLADD",obj.XMLADD);
		
		//Where
		String where=(useKey==true)?"COD=?":null;
		String[] parms=new String[]{String.valueOf(obj.COD)};
		
		//Save en la BD
		return db.Save(TABLE_NAME, values, where, parms,onlyNotSync);		
	}
	
	/**
	 * Borra una serie en la BD
	 * @param oBar La serie a borrar
	 * @param onlyNotSync indica si solo los no sincronizados
	 * @return true si todo correcto
	 */
	public static boolean Delete(DBEmp db,CSerie oBar,boolean onlyNotSync) {
		// Rows are matched by COD alone, so oBar must not be null.
		return db.Delete(TABLE_NAME,"COD=?",new String[]{String.valueOf(oBar.COD)},onlyNotSync);
	}	
	
	/**
	 * Devuelve los campos necesarios para la consulta a mysql
	 * @return - CAMPO1,CAMPO2...
	 */
	public static String GetMysqlFields() {
		// The order here must match the 1-based indexes read in CreateFromMysql.
		return "COD,NAME,URL,REQ_OBS,XMLADD";
	}	
	
	/**
	 * Obtenemos el objeto desde un cursor creado con la tira "GetMysqlFields"
	 * @param resut El cursor resultado
	 * @param sync Indica el origen
	 * @return El objeto o null si hay error
	 */
	public static CSerie CreateFromMysql(ResultSet resut,DBEmp.ESync sync) {
		try {
			// Any read or conversion error returns null. REQ_OBS is narrowed to a byte.
			return new CSerie(resut.getInt(1),
					resut.getString(2),
					resut.getString(3),
					(byte)resut.getInt(4),
					resut.getString(5),
							sync);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Borra todas las lineas de esta tabla
	 * @return el numero de registos borrados
	 */
	public static int DeleteAll(DBEmp db) {
		return db.DeleteAll(TABLE_NAME);
	}
	
	/**
	 * Obtenemos las series segun el tipo de lectura
	 * @param cod El codigo o el texto a buscar
	 * @param tipo El tipo de lectura
	 * @param maxReg Numero de reg a leer en la busqueda
	 * @return Array con las series leidas
	 */	
	public static CSerie[] Get(DBEmp db,String cod,EReadMaster tipo,int maxReg,boolean next) {
		//Control de datos
		String tmpTxt=(cod==null)?"":cod;
		
		//Creamos un arrayList para guardar todos los datos
		ArrayList<CSerie> listaDatos=new ArrayList<CSerie>();
		
		//Objeto para recuperar el cursor
		DBEmp.IOnCursor cur=new DBEmp.IOnCursor() {
			
			// The 0-based cursor indexes follow the column array passed to db.Get. SYNC at index 5
			// exists only locally.
			@Override
			public void onCursor(Cursor resut) {
				//Creamos el objeto
				CSerie datos=new CSerie(resut.getInt(0),
						resut.getString(1),
						resut.getString(2),
						(byte)resut.getInt(3),
						resut.getString(4),
							DBEmp.Code2Sync(resut.getInt(5)));
				//Lo añadimos a la lista
				listaDatos.add(datos);
			}
		};
		
		//Where
		CWhereRet where=null;
		
		//Hay que dartle trato diferente segun la forma de busqueda
		String sWhere=null,sWhereParms[]=null,sLimit=null,sOrden=null;
		// SIG and ANT return at most one neighbouring row. ID has no limit. Any other type reads
		// the whole table.
		switch (tipo) {
			case SIG:
				//Siguiente registro
				sWhere="COD>?";
				sWhereParms=new String[]{tmpTxt};
				sOrden="COD ASC";
				sLimit="1";
				break;
			case ANT:
				sWhere="COD<?";
				sWhereParms=new String[]{tmpTxt};
				sOrden="COD DESC";
				sLimit="1";				
				break;
			case BUS:
				//Obtenemos el resultado del where a partir del string
				where=CWhereRet.CreateWhere(null, null, new String[]{"NAME","COD"}, tmpTxt, maxReg);
				
				// BUS searches NAME and COD and takes its limit from maxReg through CWhereRet.
				sWhere=where.Where;
				sWhereParms=where.WhereParms;
				sLimit=where.Limit;
				break;
			case ID:
				sWhere="COD=?";
				sWhereParms=new String[]{tmpTxt};
				break;
			default:
				break;
		}		
		
		//Ejecutamos la consulta
		db.Get(TABLE_NAME, new String[]{"COD","NAME","URL","REQ_OBS","XMLADD","SYNC"},sWhere,sWhereParms,sOrden, sLimit,cur,next);

		//Nos creamos un array del tamaño de la lista y lo pasamos
		CSerie[] vDatos=new CSerie[listaDatos.size()];				
		// An empty result gives a zero-length array, never null.
		vDatos=listaDatos.toArray(vDatos);		
		
		//Out
		return vDatos;
	}

	/**
	 * Obtenemos los campos necesarios para la ficha
	 */
	@Override
	public CMasterCol[] GetCols(Resources res,boolean soloKey) {
		
		//Solo la key
		if(soloKey==true) {
			// The key is limited to 0..99999, which fits the five digits used by GetCode1. Its
			// default "00001" is the padded form of 1.
			CMasterCol col=CUtilCols.CreateInt("COD", R.string.master_cod,0,99999,true,true);  
			col.DEFAULT_TXT="00001";
			return new CMasterCol[]{col};
		}
		
		// REQ_OBS is stored as the selected index of the obs_serie combo.
		return new CMasterCol[]{
				CUtilCols.CreateTxt("NAME", R.string.master_desc,50),
				CUtilCols.CreateCombo("REQ_OBS", R.string.req_observ, R.array.obs_serie, 0),
				CUtilCols.CreateTxt("URL", R.string.url_send,255),
				CUtilCols.CreateLabel(R.string.send_format),
				CUtilCols.CreateCategory(R.string.xml_add),
				CUtilCols.CreateMultiTxt("XMLADD",-1,5),  
		};
	}

	/**
	 * Lectura de los campos del master detail
	 * @param dbMain  La base de datos principal
	 * @param dbSync  La de sincronizacion de subida
	 * @param mapKeys El mapa con los campos clave
	 * @param mapData El mapa con todos los campos del objeto
	 * @return true si hay error
	 */
	@Override
	public boolean Read(DBEmp dbMain,DBEmp dbSync,Map<String, String> mapKeys,Map<String, String> mapData) {
		//Leemos del mapa el cod
		String cod=mapKeys.get("COD").toString();
		//Obtenemos los datos en una lista
		CSerie[] lista=Get(dbMain,cod,EReadMaster.ID,0,true);
		
		//Si hay error o no encuentra nada error
		if(lista==null || lista.length==0) {
			// Read returns true on failure, which is the opposite of ReadNext. A missing COD key
			// throws before this point.
			return true;
		}
		
		//Copiamos
		CopyThis(lista[0]);
		//Guardamos a los mapas
		RPut(mapKeys, mapData);
		
		//Sin error
		return false;
	}

	/**
	 * Copia los valores de un objeto al actual
	 */
	public void CopyThis(CSerie cpy) {
		// SYNC is not copied, so this object keeps its own sync state.
		COD=cpy.COD;
		NAME=cpy.NAME;
		URL=cpy.URL;
		REQ_OBS=cpy.REQ_OBS;
		XMLADD=cpy.XMLADD;
	}

	/**
	 * Rellena en un map los datos actuales del objeto
	 * @param mapKeys Mapa con todas las claves
	 * @param mapData Mapa con todos los datos
	 */
	public void RPut(Map<String, String> mapKeys, Map<String, String> mapData) {
		//Cargamos las claves
		mapKeys.put("COD", String.valueOf(COD));
		
		//Ahora todo
		mapData.put("NAME",NAME);
		mapData.put("URL",URL);
		mapData.put("XMLADD",XMLADD);
		// REQ_OBS is written as its decimal text so Save can read it back with Byte.parseByte.
		mapData.put("REQ_OBS",String.valueOf(REQ_OBS));
	}
	
	/**
	 * Obtenemos el texto de la busqueda
	 * @return El nombre
	 */
	public String GetInfo1(Resources res) {
		return NAME;
	}

	/**
	 * Obtenemos la col de la busqueda o combo para mostrar en el encabezado
	 * @return La columna
	 */
	public String GetInfoCode(Resources res) {
		return GetCode1();
	}
	
	/**
	 * Rellena del mapa la info del objeto y lo guarda
	 * @param dbMain  La base de datos principal
	 * @param dbSync  La de sincronizacion de subida
	 * @param mapData El mapa con todos los campos del objeto
	 * @return true si todo ok
	 */
	@Override
	public boolean Save(DBEmp dbMain,DBEmp dbSync,Map<String, String> mapData) {		
		//Los datos del mapa los pasamos al objeto
		COD=Integer.parseInt(mapData.get("COD"));
		NAME=mapData.get("NAME");
		URL=mapData.get("URL");
		XMLADD=mapData.get("XMLADD");
		// Integer.parseInt and Byte.parseByte throw on missing or non-numeric values, so nothing
		// is saved in those cases.
		REQ_OBS=Byte.parseByte(mapData.get("REQ_OBS"));
		
		//True si todo ok
		return Save(dbMain,this,true,false);
	}
	
	/**
	 * Borra el actual de la metadata
	 * @param dbMain  La base de datos principal
	 * @param dbSync  La de sincronizacion de subida
	 * @return true si todo ok
	 */
	@Override
	public boolean Delete(DBEmp dbMain,DBEmp dbSync) {
		// The record is deleted by COD regardless of its sync state.
		return Delete(dbMain,this,false);
	}	
	
	/**
	 * Obtenemos siguiente o ant
	 * @param dbMain  La base de datos principal
	 * @param dbSync  La de sincronizacion de subida
	 * @param siguiente Si es sig
	 * @param mapKeys Los campos claves
	 * @param mapData El mapa con todos los campos del objeto
	 * @return true si todo ok
	 */
	@Override
	public boolean ReadNext(DBEmp dbMain,DBEmp dbSync,boolean siguiente,Map<String, String> mapKeys,Map<String, String> mapData) {
		//Obtenemos el actual
		String code=mapKeys.get("COD").toString();
				
		//Obtenemos los datos en una lista
		CSerie[] lista=Get(dbMain,code,(siguiente==true)?EReadMaster.SIG:EReadMaster.ANT,0,true);
		
		//Si no encuentra nada
		if(lista==null || lista.length==0) {
			// No neighbour in the requested direction returns false and leaves the maps untouched.
			return false;
		}
		
		//Copiamos
		CopyThis(lista[0]);
		//Recuperamos todo
		RPut(mapKeys, mapData);	
		
		//Todo correcto
		return true;
	}	
	
	/**
	 * Obtenemos la descripcion para el campo del master
	 * @param dbMain la DB main
	 * @param code El codigo a leer
	 * @return El TXT o null si no se encuentra el doc
	 */
	@Override
	public String GetInfo(DBEmp dbMain,String code) {
		//Obtenemos lo datos
		CSerie[] lista=Get(dbMain,code,EReadMaster.ID,0,true);		
		//Si no encuentra nada
		if(lista==null || lista.length==0) {
			return null;
		}		
		//La descripcion
		return lista[0].NAME;		
	}

	/**
	 * Menu contextual (sin opciones)
	 * @param act La activity
	 * @param menu Sus menus
	 */	
	@Override
	public void CreateContextMenu(Activity act,ContextMenu menu,Resources res) {
		
	}
	
	/**
	 * Seleccion de un menu
	 * @param act La activity
	 * @param res Los resources
	 * @param opcion La opcion
	 */
	@Override
	public void SelectMenu(Activity act,Resources res,int opcion) {
		
	}	
	
	/**
	 * Para colores
	 * @param txtHead El TXT de cabecera
	 * @param txtLines El TXT de las lineas
	 * @param txtMLines El TXT de las multilineas
	 * @param txtFoot El TXT del pie
	 */
	@Override
	public void CSS(TextView txtHead,TextView txtLines,TextView txtMLines,TextView txtFoot) {
		
	}
	
	/**
	 * Devuelve el logo para un listado
	 * @param dbMain la BD principal
	 * @return null, no tiene logo
	 */
	public byte[] GetLogo(DBEmp dbMain) {
		return null;
	}	

	/**
	 * Si la busqueda F2 muestra imagen
	 * @return Si dibuja imagen
	 */
	@Override
	public boolean F2WithImage() {
		return false;
	}

	/**
	 * Para saber si tiene CSS propio
	 * @return true si tiene
	 */
	@Override
	public boolean HasCss() {
		return false;
	}
	
	@Override
	public String GetTableSync() {
		return "SERIES";
	}

	@Override
	public String GetCode1() {
		// The code is padded with LIB.StrCero to five characters, matching the key's default
		// "00001" and its range up to 99999.
		return LIB.StrCero(String.valueOf(COD), 5);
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
	public String GetInfo2(Resources res) {
		return null;
	}
	
	@Override
	public String GetInfo3(Resources res) {
		return null;
	}
	
	/**
	 * Buscamos series por cod o nombre
	 * @param dBMain La db de lectura
	 * @param tipoBusqueda Tipo de busqueda
	 * @param search Datos a buscar
	 * @param maxReg El tope de registros a devolver
	 * @return Array de datos
	 */
	public ISearch[] Search(DBEmp dBMain,String tipoBusqueda,String extra,String search,int maxReg) {
		// This returns at most maxReg series matching the text in NAME or COD.
		return Get(dBMain,search,EReadMaster.BUS,maxReg,true);
	}	
	
}
