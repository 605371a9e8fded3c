package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velravik.droidcatalog.AMaster;
import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

/**
 * Clase para manejar la tabla SECTORES y sus metodos
 */
public class CSectores implements ITable, ISearch {
	public static String TABLE_NAME="SECTORES";
	public byte COD=0;
	public boolean ONLY_SEC=false;
	public String URL="";
	public String HEAD="";
	public String LINE="";
	public String MLINE="";
	public String FOOT="";
	public DBEmp.ESync SYNC=DBEmp.ESync.NONE;
	
	
	/**
	 * Ctor vacio
	 */
	public CSectores() {

	}

	/**
	 * Ctor con todos los valores de la tabla
	 * @param COD
	 * @param URL
	 * @param HEAD
	 * @param LINE
	 * @param MLINE
	 * @param FOOT
	 * @param ONLY_SEC
	 * @param SYNC
	 */
	public CSectores(byte COD,String URL,String HEAD,String LINE,String MLINE,String FOOT,boolean ONLY_SEC,DBEmp.ESync SYNC) {
		this.COD=COD;
		this.URL=URL;
		this.HEAD=HEAD;
		this.LINE=LINE;
		this.MLINE=MLINE;
		this.FOOT=FOOT;
		this.ONLY_SEC=ONLY_SEC;
		this.SYNC=SYNC;
	}
	
	/**
	 * Devuelve el COD del master-detail
	 */
	public static int getMasterIndex() {
		return 30;
	}	
	
	/**
	 * Guarda este registro en la BD
	 * @param useKey indica si utilizar la llave
	 * @param onlyNotSync indica si solo los no sincronizados
	 * @return true si todo correcto
	 */
	public static boolean Save(DBEmp db,CSectores obj, boolean useKey,boolean onlyNotSync) {
		// A null object is rejected before any values are built, so callers get false instead of
		// an exception.
		if(obj==null) return false;
		
		//Valores
		ContentValues values=new ContentValues();
		values.put("COD",obj.COD);
		values.put("URL",obj.URL);
		values.put("HEAD",obj.HEAD);
		values.put("LINE",obj.LINE);
		values.put("MLINE",obj.MLINE);
		values.put("FOOT",obj.FOOT);
		// The boolean is stored as 1 or 0. Get and CreateFromMysql read it back as true only when
		// the value is exactly 1.
		values.put("ONLY_SEC",obj.ONLY_SEC?1:0);
		
		//Where
		String where=(useKey==true)?"COD=?":null;
		String[] parms=new String[]{String.valueOf(obj.COD)};
		
		//Save en la BD
		return db.Save(TABLE_NAME, values, where, parms,onlyNotSync);		
	}
	
	/**
	 * Borra un sector en la BD
	 * @param oSec El sector a borrar
	 * @param onlyNotSync indica si solo los no sincronizados
	 * @return true si todo correcto
	 */
	public static boolean Delete(DBEmp db,CSectores oSec,boolean onlyNotSync) {
		// Rows are matched by COD alone, so oSec must not be null.
		return db.Delete(TABLE_NAME,"COD=?",new String[]{String.valueOf(oSec.COD)},onlyNotSync);
	}	
	
	/**
	 * Devuelve los campos necesarios para la consulta a mysql
	 * @return - CAMPO1,CAMPO2...
	 */
	public static String GetMysqlFields() {
		// The order here must match the 1-based column indexes read in CreateFromMysql. Reordering
		// one without the other shifts every field.
		return "COD,URL,HEAD,LINE,MLINE,FOOT,ONLY_SEC";
	}	
	
	/**
	 * Obtenemos el objeto desde un cursor creado con la tira "GetMysqlFields"
	 * @param resut El cursor resultado
	 * @param sync Indica el origen
	 * @return El objeto o null si hay error
	 */
	public static CSectores CreateFromMysql(ResultSet resut,DBEmp.ESync sync) {
		// Any failure while reading a column, including a bad index or a conversion error, yields
		// null rather than a partial object. Callers must check for null.
		try {
			// COD is narrowed to a byte, so a remote value outside -128..127 wraps. For example,
			// 200 becomes -56.
			return new CSectores((byte)resut.getInt(1),
								resut.getString(2),
								resut.getString(3),
								resut.getString(4),
								resut.getString(5),
								resut.getString(6),
								resut.getInt(7)==1,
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
	 * Obtenemos los sectores segun el tipo de lectura
	 * @param cod El codigo o el texto a buscar
	 * @param tipo El tipo de lectura
	 * @param maxReg Numero de reg a leer en la busqueda
	 * @return Array con los sectores leidos
	 */	
	public static CSectores[] Get(DBEmp db,String cod,EReadMaster tipo,int maxReg,boolean next) {
		//Control de datos
		String tmpTxt=(cod==null)?"":cod;
		
		//Creamos un arrayList para guardar todos los datos
		ArrayList<CSectores> listaDatos=new ArrayList<CSectores>();
		
		//Objeto para recuperar el cursor
		DBEmp.IOnCursor cur=new DBEmp.IOnCursor() {
			
			// The cursor indexes are 0-based and follow the column array passed to db.Get. SYNC at
			// index 7 exists only in the local table, not in the remote field list.
			@Override
			public void onCursor(Cursor resut) {
				//Creamos el objeto
				CSectores datos=new CSectores((byte)resut.getInt(0), resut.getString(1), resut.getString(2), resut.getString(3), resut.getString(4), resut.getString(5), resut.getInt(6)==1,DBEmp.Code2Sync(resut.getInt(7)));
				//Lo añadimos a la lista
				listaDatos.add(datos);
			}
		};
		
		//Where
		CWhereRet where=null;
		
		//Hay que dartle trato diferente segun la forma de busqueda
		String sWhere=null,sWhereParms[]=null,sLimit=null,sOrden=null;
		// SIG and ANT return at most one row, the nearest COD above or below the given code. ID
		// has no limit. Any other type leaves the where clause null and reads the whole table.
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
				where=CWhereRet.CreateWhere(null, null, new String[]{"URL","COD"}, tmpTxt,maxReg);
				
				// BUS takes its filter, parameters and limit from CWhereRet over URL and COD, so
				// maxReg only affects this branch.
				sWhere=where.Where;
				sWhereParms=where.WhereParms;
				sLimit=where.Limit;
				sOrden="URL";
				break;
			case ID:
				sWhere="COD=?";
				sWhereParms=new String[]{tmpTxt};
				break;
			default:
				
				break;
		}		
		
		//Ejecutamos la consulta
		db.Get(TABLE_NAME, new String[]{"COD","URL","HEAD","LINE","MLINE","FOOT","ONLY_SEC","SYNC"},sWhere,sWhereParms,sOrden, sLimit,cur,next);

		//Nos creamos un array del tamaño de la lista y lo pasamos
		CSectores[] vDatos=new CSectores[listaDatos.size()];				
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
		//Indicamos si es solo el valor
		if(soloKey==true) {
			// In key-only mode the sector code is chosen from a combo backed by R.array.sector
			// instead of being typed.
			return new CMasterCol[] {CUtilCols.CreateCombo("COD", R.string.master_sector, R.array.sector,0)};
		}
		
		//Campo boton para imprimir prueba
		CMasterCol printTst=CUtilCols.CreateManualBoton(R.string.test);
		
		//Columnas que utilizaremos a parte
		CMasterCol colLines=CUtilCols.CreateMultiTxt("HEAD", R.string.sector_head,5);
		// LINE and MLINE use the default height, while HEAD and FOOT are created with 5.
		CMasterCol colDet=CUtilCols.CreateMultiTxt("LINE", R.string.sector_line);
		CMasterCol colMlines=CUtilCols.CreateMultiTxt("MLINE", R.string.sector_mline);
		CMasterCol colFoot=CUtilCols.CreateMultiTxt("FOOT", R.string.sector_foot,5);
	
		//Por defecto
		colLines.DEFAULT_TXT=res.getString(R.string.def_head);
		colDet.DEFAULT_TXT=res.getString(R.string.def_lines);
		colMlines.DEFAULT_TXT=res.getString(R.string.def_mlines);
		colFoot.DEFAULT_TXT=res.getString(R.string.def_foot);		
		
		//Acciones al fijar
		printTst.ON_FINISH=new CMasterCol.OnFinish() {			
			@Override
			public void Finish(final Context context, DBEmp db, DBEmp db_sync, View[] cols) {
				// cols[0] is assumed to be the Button created for this manual column.
				Button col=(Button)cols[0];
				col.setOnClickListener(new View.OnClickListener() {			
					@Override
					public void onClick(View arg0) {
						//Creamos la lineas 1
						AMaster mastr=(AMaster)context;
						// The test ticket uses the URL and the HEAD, LINE, MLINE and FOOT
						// templates taken from this map, so edits can be tried on fixed sample
						// data before saving.
						Map<String, String> keyMap=mastr.GetKeyMap(true);
						// This is a fixed sample line used only to render the test ticket. Its
						// values are not read from the database.
						CDocsLin linOne=new CDocsLin(1, 10001, 1, "9990", "COCACOLA",0,1,10,0,0,2, 10,5,0,0,(byte)0,"",(byte)0, 21.00,0,true,(byte)1, (byte)0,false,"");
						//Linea 2
						CDocsLin linTwo=new CDocsLin(1, 10001, 2, "9991", "HAMBURGUESA", 2,0,1,0,0,3.55, 0,0,0,0,(byte)0,"",(byte)0, 21.00,0,true,(byte)1, (byte)0,false,"");
						//Mat
						linTwo.MAT_PRIMA.add(new CDocsLinMat((short)0, "9992", "TOMATE", (byte)0,1,0 ,true, 21.00,0));
						// Two raw-material entries share the same product, so the template is
						// exercised with repeated materials.
						linTwo.MAT_PRIMA.add(new CDocsLinMat((short)1, "9992", "TOMATE", (byte)0,1,0 ,true, 21.00,0));
						linTwo.MAT_PRIMA.add(new CDocsLinMat((short)1, "9993", "CEBOLLA", (byte)0,1,0 ,true, 21.00,0));						
						
						//Bases de una mas la otra
						CBases basesA=linOne.getBases();
						CBases basesB=linTwo.getBases();
						// The document totals are the sums of the two lines' bases, so the header
						// figures agree with the printed lines.
						double BASE_IMP=basesA.BASE_IMP+basesB.BASE_IMP;
						double IMP_IVA= basesA.IMP_IVA+basesB.IMP_IVA;
						double IMP_REC= basesA.IMP_REC+basesB.IMP_REC;
						
						//El documento
						CDocs docs=new CDocs(1, 10001, "NOTAS", "2013/01/31", "2013/01/31 08:30:59", "43000000","CONTADO","CONTADO" , "00001", true, false, BASE_IMP, IMP_IVA, IMP_REC, 10, 50, 10, 0, 5, "");
						
						//Creamos el cliente para pasar a la impresion
						CClientes ccta=new CClientes("43000000", "CONTADO", "CONTADO", "B45123456", "CONTACTO", "POLIG.IND", "Clientes varios", "", "", "00001", "ESPA\u00d1A", "45600", "TOLEDO", "TALAVERA DE LA REINA", "CALLE DE LA PRUEBA N\u00ba52,3A", "", "925-11-11-11", "925-22-22-22", "666-66-66-66", "925-33-33-33", "", "", "",(byte) 0, (byte)1, 0, (byte)0,DBEmp.ESync.NONE,"");
						
						//Obtenemos el ticket para pasarlo a la impresion
						final String ticket=CTicket.GetTicket(docs, ccta, new CDocsLin[]{linOne,linTwo}, keyMap.get("HEAD"),keyMap.get("LINE"),keyMap.get("MLINE"),keyMap.get("FOOT"),(byte)0,false);
						
						//URL de envio
						final String url=keyMap.get("URL");						
						
						//Creamos el dialogo
						AlertDialog.Builder alert=new AlertDialog.Builder(mastr);
						
						//Mostramos el contenido del ticket
						TextView lbl=new TextView(mastr);
						// A monospace font keeps the template columns aligned as they will print.
						lbl.setText(ticket);
						lbl.setTypeface(Typeface.MONOSPACE);
						lbl.setTextSize(12f);
						//Metemos texto en un scroll
						ScrollView scrollLbl=new ScrollView(mastr);
						// The label fills the width with a 5-pixel side margin and wraps its
						// height so the ScrollView can scroll long tickets.
						FrameLayout.LayoutParams margin=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
						margin.setMargins(5, 0, 5, 0);
						scrollLbl.addView(lbl,margin);
						//Metemos el scroll al alert
						alert.setView(scrollLbl);
						//El boton de aceptar
						alert.setNeutralButton(R.string.ok, null);
						//Si es impresion
						alert.setPositiveButton(R.string.print, new DialogInterface.OnClickListener() {
							// Sending runs on a separate thread while a progress dialog stays up,
							// since the upload blocks.
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//Los recursos
								final Resources res=mastr.getResources();
								//La barrita
								final ProgressDialog pgd=ProgressDialog.show(mastr, null,res.getString(R.string.waiting),true);						
								pgd.show();
								
								//Handler para mostrar msg
								final Handler hdn=new Handler();
								
								//El proceso
								Runnable worker=new Runnable() {				
									@Override
									public void run() {
										//Resultado del envio
										boolean okOut=false;
										// The ticket is sent as UTF-8 bytes. The file name is
										// "PRN", then SERIE padded to 5, then NDOC padded to 6,
										// with "_0" at the end.
										try {
											//Intentamos enviar el ticket a imprimir
											okOut=CTicket.SendFile(mastr, url, ticket.getBytes("UTF-8"), "PRN"+LIB.StrCero(String.valueOf(docs.SERIE),5)+"_"+LIB.StrCero(String.valueOf(docs.NDOC),6)+"_"+String.valueOf(0), docs, ccta, true)!=CTicket.ESendType.ERROR;
										} catch (Exception e) {
											//Error al enviar
											okOut=false;
										}
										//Quitamos la barra de proceso
										pgd.dismiss();
										// The send counts as failed both on an ESendType.ERROR
										// result and on any exception.
										if(okOut==false) {
											// The Handler was created in the click callback on the
											// UI thread, so the error toast is posted back to that
											// thread.
											hdn.post(new Runnable() {										
												@Override
												public void run() {
													LIB.ShowToast(mastr, res.getString(R.string.error_print),LIB.EToast.ERROR);
												}
											});																
										}
									}
								};
								//Creamos el hilo
								Thread thread=new Thread(worker);
								//Iniciamos proceso
								thread.start();					
							}
						});
						
						//Mostramos
						AlertDialog alertShow=alert.create();
						// Touching outside the dialog closes it the same way as the neutral
						// button.
						alertShow.setCanceledOnTouchOutside(true);	
						alertShow.show();					
					}
				});
			}
		};
		
		//Scroll horizontal en los textos del ticket
		CMasterCol.OnFinish finishScroll=new CMasterCol.OnFinish() {
			@Override
			public void Finish(Context context, DBEmp db, DBEmp db_sync, View[] cols) {
				//La vista 1 es el area de texto
				EditText line=(EditText)cols[1];
				line.setHorizontallyScrolling(true);
			}
		};
		
		//Aplicamos a las columnas de memo
		colLines.ON_FINISH=finishScroll;	
		colDet.ON_FINISH=finishScroll;	
		colMlines.ON_FINISH=finishScroll;
		colFoot.ON_FINISH=finishScroll;
		
		//Fichero completo
		return new CMasterCol[]{
								 	CUtilCols.CreateTxt("URL", R.string.url_send,255),
								 	CUtilCols.CreateGroupTwo(),//Agrupamos en dos
								 	CUtilCols.CreateLabel(R.string.send_format),
								 	//Boton de prueba de impresion
								 	printTst,
								 	CUtilCols.CreateCategory(R.string.ticket),
								 	//Metemos los textos del ticket
								 	colLines,
								 	colDet,
								 	colMlines,
								 	colFoot,
								 	CUtilCols.CreateBool("ONLY_SEC", R.string.sector_onlysec),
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
		CSectores[] lista=Get(dbMain,cod,EReadMaster.ID,0,true);
		
		//Si hay error o no encuentra nada error
		if(lista==null || lista.length==0) {
			// Read returns true on failure, which is the opposite of ReadNext. A missing COD key
			// in mapKeys throws before this point.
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
	public void CopyThis(CSectores cpy) {
		// SYNC is not copied, so this object keeps its own sync state.
		COD=cpy.COD;
		URL=cpy.URL;
		HEAD=cpy.HEAD;
		LINE=cpy.LINE;
		MLINE=cpy.MLINE;
		FOOT=cpy.FOOT;
		ONLY_SEC=cpy.ONLY_SEC;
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
		mapData.put("URL",URL);
		mapData.put("HEAD",HEAD);
		mapData.put("LINE",LINE);
		mapData.put("MLINE",MLINE);
		mapData.put("FOOT",FOOT);
		// ONLY_SEC goes into the map as "1" or "0", which is the form Save parses back with
		// Integer.parseInt.
		mapData.put("ONLY_SEC",ONLY_SEC?"1":"0");
	}
	
	/**
	 * Obtenemos el texto de la busqueda
	 * @return La URL
	 */
	public String GetInfo1(Resources res) {
		return URL;
	}

	/**
	 * Obtenemos la col de la busqueda o combo para mostrar en el encabezado
	 * @return La columna
	 */
	public String GetInfoCode(Resources res) {
		return String.valueOf(COD);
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
		COD=Byte.parseByte(mapData.get("COD"));
		// Byte.parseByte above throws when COD is missing, is not numeric, or falls outside
		// -128..127, so nothing is saved in those cases.
		URL=mapData.get("URL");
		HEAD=mapData.get("HEAD");
		LINE=mapData.get("LINE");
		MLINE=mapData.get("MLINE");
		FOOT=mapData.get("FOOT");
		ONLY_SEC=Integer.parseInt(mapData.get("ONLY_SEC"))==1;
		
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
		CSectores[] lista=Get(dbMain,code,(siguiente==true)?EReadMaster.SIG:EReadMaster.ANT,0,true);
		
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
		CSectores[] lista=Get(dbMain,code,EReadMaster.ID,0,true);		
		//Si no encuentra nada
		if(lista==null || lista.length==0) {
			// For sectors the URL serves as the description shown for a code.
			return null;
		}		
		//La descripcion
		return lista[0].URL;		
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
		return "SECTORES";
	}
	
	@Override
	public String GetCode1() {
		return String.valueOf(COD);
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
	 * Buscamos sectores por cod o URL
	 * @param dBMain La db de lectura
	 * @param tipoBusqueda Tipo de busqueda
	 * @param search Datos a buscar
	 * @param maxReg El tope de registros a devolver
	 * @return Array de datos
	 */
	public ISearch[] Search(DBEmp dBMain,String tipoBusqueda,String extra,String search,int maxReg) {
		// This returns at most maxReg sectors matching the text in URL or COD.
		return Get(dBMain,search,EReadMaster.BUS,maxReg,true);
	}	
}
