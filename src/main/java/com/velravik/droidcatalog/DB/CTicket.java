package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelUuid;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Xml;

import com.velravik.droidcatalog.APrintDialog;
import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;
import com.mysql.jdbc.PreparedStatement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlSerializer;

public class CTicket {
	
	/**
	 * Returns gzip-compressed bytes, or null if compression fails; a null array throws inside the
	 * try and also returns null.
	 */
	public static byte[] Compress(byte[] data){
		try{
		    ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);
		    GZIPOutputStream gzos = new GZIPOutputStream(baos);
		    gzos.write(data);
		    // The gzip stream is closed before reading the buffer because close writes the
		    // trailer; reading earlier would give a truncated stream.
		    gzos.close();
		    baos.close();
		    return baos.toByteArray();
		}catch(Exception ex){
			return null;
		}
	}
	
	/** The data as text for the text targets; a gzipped document (see GetTicketFormat) is inflated first. */
	static String Text(byte[] data) throws IOException{
		if (data.length > 1 && data[0] == (byte)0x1f && data[1] == (byte)0x8b)
			data = LIB.readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
		return new String(data,"UTF-8");
	}
	
	/**
	 * Enviar el documento de forma sincronizada
	 * @param ac
	 * @param db
	 * @param doc
	 */
	public static ESendType SendDocSync(Activity ac,DBEmp db,CDocs doc){
		// Buscamos las lineas de documento
		CDocsLin docs_lins[] = CDocsLin.Get(db,String.valueOf(doc.SERIE),String.valueOf(doc.NDOC),"",EReadMaster.ID,0);
		if (docs_lins == null || docs_lins.length == 0)
			return ESendType.ERROR;
		// Obtener los datos generales del cliente de envio
		CClientes cta = null;
		CClientes ctas[] = CClientes.Get(db,String.valueOf(doc.CTA),EReadMaster.ID,null,0,false,false);
		if (ctas != null && ctas.length == 1)
			cta = ctas[0];
		if (cta == null) return ESendType.ERROR;
		// Obtener las configuracion de envio
		CSerie serie = null;
		CSerie[] seriesList = CSerie.Get(db,String.valueOf(doc.SERIE),EReadMaster.ID,0,false);
		if (seriesList != null && seriesList.length == 1)
			serie = seriesList[0];
		if (serie == null) return ESendType.ERROR;
		// Crear el fichero XML o texto con el formato que toque
		byte[] data = GetTicketFormat(doc,cta,serie.XMLADD,docs_lins);
		if (data == null || data.length <= 0) return ESendType.ERROR;
		// Nombre del fichero
		String nom_fichero = "TKT" + LIB.StrCero(String.valueOf(doc.SERIE), 5) + "_" + LIB.StrCero(String.valueOf(doc.NDOC),6);
		// Envíar el fichero de forma sincronizada
		ESendType ret;
		// ENVIADO is stored only on OK; PUEDE, a hand-off to another app, leaves the document
		// unsent.
		if ((ret = SendFile(ac,serie.URL,data,nom_fichero,doc,cta,false)) == ESendType.OK){
			ContentValues values = new ContentValues();
			values.put("ENVIADO",1);
			db.Update(CDocs.TABLE_NAME,values,"SERIE= ? AND NDOC= ?",new String[]{String.valueOf(doc.SERIE),String.valueOf(doc.NDOC)});		
			doc.ENVIADO = true;
		}
		return ret;
	}
	
	/**
	 * Imprimir el ticket ahora
	 * @param ac
	 * @param db
	 * @param doc
	 */
	public static ESendType PrintDocSync(Activity ac,DBEmp db,CDocs doc){
		// Buscamos las lineas de documento
		CDocsLin docs_lins[] = CDocsLin.Get(db,String.valueOf(doc.SERIE),String.valueOf(doc.NDOC),"",EReadMaster.ID,0);
		if (docs_lins == null || docs_lins.length == 0)
			return ESendType.ERROR;
		// Obtener los datos generales del cliente de envio
		CClientes cta = null;
		CClientes ctas[] = CClientes.Get(db,String.valueOf(doc.CTA),EReadMaster.ID,null,0,false,false);
		if (ctas != null && ctas.length == 1)
			cta = ctas[0];
		if (cta == null) return ESendType.ERROR;
		// ID=0-General , ID>0-Sector
		List<Byte> sec_printer = new ArrayList<Byte>();
		// Añadir tiquet general
		sec_printer.add((byte)0);
		// Ir obteniendo el resto de sector de línea
		for (CDocsLin docs_lin : docs_lins){
			byte id_prt = docs_lin.SECTOR;
			if (!sec_printer.contains(id_prt))
				sec_printer.add(id_prt);
		}
		// Recorremos cada uno de los ID's de impresora que hemos leido
		boolean sync_print_error = false;
		// A failure on one sector is recorded and the remaining sectors are still printed; the
		// combined result is ERROR if any sector failed.
		for (int i = 0, mx = sec_printer.size();i<mx;++i){
			// Obtenemos el ID del sector de impresora
			byte id_sec = sec_printer.get(i);
			// Obtener las configuracion de envio
			CSectores seccion = null;
			CSectores[] seccionList = CSectores.Get(db,String.valueOf(id_sec),EReadMaster.ID,0,false);
			if (seccionList != null && seccionList.length == 1)
				seccion = seccionList[0];
			if (seccion == null){
				sync_print_error = true;
				continue;
			}
			try{
				// Obtenemos las cabeceras, cuerpo y leyenda
				byte[] data = GetTicket(doc, cta, docs_lins, seccion.HEAD, seccion.LINE, seccion.MLINE, seccion.FOOT,id_sec,seccion.ONLY_SEC).getBytes("UTF-8");
				// Sin datos no se envía nada
				if (data == null || data.length <= 0)
					continue;
				// Nombre del fichero
				String nom_fichero = "PRN" + LIB.StrCero(String.valueOf(doc.SERIE), 5) + "_" + LIB.StrCero(String.valueOf(doc.NDOC),6) + "_" + String.valueOf(id_sec);
				// Envíar el fichero de forma sincronizada si es necesario
				if (SendFile(ac,seccion.URL,data,nom_fichero,doc,cta,true) == ESendType.ERROR)
					sync_print_error = true;
			}catch(Exception ex){
				sync_print_error = true;
			}
		}
		return (sync_print_error?ESendType.ERROR:ESendType.OK);
	}
	
	public static interface OnResult{
		public void Raise(ESendType result);
	}
	
	public enum EActionType{PRINT_TICKET,SEND_DOC}
	public static void DocAction(final Activity ac,final DBEmp db,final CDocs doc,final EActionType action,final OnResult on_ok){
		final CDocsLin[] lines = CDocsLin.Get(db,String.valueOf(doc.SERIE),String.valueOf(doc.NDOC),"",EReadMaster.ID,0);
		if (lines == null || lines.length == 0) return;
		// Buscamos los sectores a gestinar
		final List<Byte> secs_found = new ArrayList<Byte>();
		// Sending a document needs no sector list; only printing fills one, starting with the
		// general sector 0.
		if (action != EActionType.SEND_DOC){
			// Tiquet general
			secs_found.add((byte)0);
			// Agregar el resto de sectores
			for (CDocsLin lin : lines){
				byte id_sec = lin.SECTOR;
				if (!secs_found.contains(id_sec))
					secs_found.add(id_sec);
			}
		}
		final int mx = secs_found.size();
		// Obtener los datos generales del cliente de envio
		CClientes[] ctas = CClientes.Get(db,String.valueOf(doc.CTA),EReadMaster.ID,null,0,false,false);
		final CClientes cta = (ctas != null && ctas.length == 1 ? ctas[0] : null);
		if (cta == null) return;
		// Creamos un PoopUp
		final Resources res = ac.getResources();
		// The dialog is shown here on the calling thread and dismissed from the worker; error
		// toasts are posted through hdn, which is bound to this thread.
		final ProgressDialog pgd = ProgressDialog.show(ac,null,res.getString(R.string.waiting),true);
		pgd.show();
		final Handler hdn = new Handler();
		// Lanzamos el trabajo
		Runnable run = new Runnable(){
			@Override
			public void run(){
				// Indicador de error
				boolean is_error = false;
				int err_id;
				// ¿Enviar el documento o imprimir?
				if (action != EActionType.SEND_DOC){
					// Recorremos cada uno de los ID's de impresora que hemos leido
					for (int i = 0;i<mx;++i){
						// Obtenemos el ID del sector de impresora
						byte id_sec = secs_found.get(i);
						// Obtener las configuracion de envio
						CSectores seccion = null;
						CSectores[] seccionList = CSectores.Get(db,String.valueOf(id_sec),EReadMaster.ID,0,false);
						if (seccionList != null && seccionList.length == 1)
							seccion = seccionList[0];
						if (seccion == null)
							is_error = true;
						else{
							try{
								// Obtenemos las cabeceras, cuerpo y leyenda
								byte[] data = GetTicket(doc, cta, lines, seccion.HEAD, seccion.LINE, seccion.MLINE, seccion.FOOT,id_sec,seccion.ONLY_SEC).getBytes("UTF-8");
								// Sin datos no se envía nada
								if (data != null && data.length > 0){
									// Nombre del fichero
									String nom_fichero = "PRN" + LIB.StrCero(String.valueOf(doc.SERIE), 5) + "_" + LIB.StrCero(String.valueOf(doc.NDOC),6) + "_" + String.valueOf(id_sec);
									// Envíar el fichero de forma sincronizada si es necesario
									ESendType ret_msg;
									if ((ret_msg = SendFile(ac,seccion.URL,data,nom_fichero,doc,cta,true)) == ESendType.ERROR)
										is_error = true;
									// The callback runs on the worker thread once for each sector
									// that produced data, not once in all.
									if (on_ok != null)
										on_ok.Raise(ret_msg);
								}
							}catch(Exception ex){
								is_error = true;
							}
						}
					}
					err_id = R.string.error_print;
				}
				else{
					err_id = R.string.error_send_doc;
					// Obtener las configuracion de envio
					CSerie serie = null;
					CSerie[] seriesList = CSerie.Get(db,String.valueOf(doc.SERIE),EReadMaster.ID,0,false);
					if (seriesList != null && seriesList.length == 1)
						serie = seriesList[0];
					if (serie == null)
						is_error = true;
					else{
						// Crear el fichero XML o texto con el formato que toque
						byte[] data = GetTicketFormat(doc,cta,serie.XMLADD,lines);
						// Not data is a error
						if (data == null || data.length <= 0)
							is_error = true;
						else{
							// Nombre del fichero
							String nom_fichero = "TKT" + LIB.StrCero(String.valueOf(doc.SERIE), 5) + "_" + LIB.StrCero(String.valueOf(doc.NDOC),6);
							// Envíar el fichero de forma sincronizada
							ESendType ret_msg;
							if ((ret_msg = SendFile(ac,serie.URL,data,nom_fichero,doc,cta,false)) == ESendType.ERROR)
								is_error = true;
							else if (ret_msg == ESendType.OK){
								ContentValues values = new ContentValues();
								values.put("ENVIADO",1);
								db.Update(CDocs.TABLE_NAME,values,"SERIE= ? AND NDOC= ?",new String[]{String.valueOf(doc.SERIE),String.valueOf(doc.NDOC)});		
								doc.ENVIADO = true;
							}
							if (on_ok != null)
								on_ok.Raise(ret_msg);
						}
					}
				}
				// Ocultar la tarea
				pgd.dismiss();
				// Enviar error
				if (is_error){
					final int fid_error = err_id;
					hdn.post(new Runnable(){
						@Override
						public void run(){
							LIB.ShowToast(ac,res.getString(fid_error),LIB.EToast.ERROR);
						}
					});
				}
			}
		};
		new Thread(run).start();
	}
	
	static byte[] GetFileDTIS(byte[] data,String print_name,String nom_fichero){
		try{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
	        byte[] sz = new byte[]{-1,18,-26,-67,-76};
	        // tag2 counts the five sz bytes plus the single zero byte written right after them,
	        // before the tag3 payload is added.
	        int tag2_sz = sz.length + 1;
	        out.write(FromInt24(2));
	        out.write(new byte[]{0,-1});
	        byte[] print_sz = SocketString(print_name);
	        byte[] nom_fichero_sz = SocketString(nom_fichero);
			byte[] tmp_1 = new byte[]{4,10,10,10,9,1,0,0,0,1,0,0,0};
			byte[] tmp_2 = SocketString(LIB.INFO);
			byte[] tmp_3 = SocketString(LIB.CFG.EMAIL);
			byte[] tmp_6 = new byte[]{0};
			// The payload length must equal the bytes written after the tag2 header: both
			// length-prefixed strings, the fixed blocks, the zero byte, 4 for the Int32 data
			// length, and the data itself.
			int tag3_sz = print_sz.length+nom_fichero_sz.length + tmp_1.length + tmp_2.length + tmp_3.length + tmp_6.length + 4 + data.length;
	        tag2_sz += tag3_sz;
	        // Written as a 24-bit little-endian field by FromInt24.
	        out.write(FromInt24(tag2_sz));
	        out.write(sz);
	        out.write(new byte[]{0});
	        out.write(print_sz);
	        out.write(nom_fichero_sz);
	        out.write(tmp_1);
			out.write(tmp_2);
			out.write(tmp_3);
			out.write(tmp_6);
			out.write(FromInt32(data.length));
			out.write(data);
			byte[] output = out.toByteArray();
			out.close();
			return output;
		}catch(Exception ex){
			return null;
		}
	}
	
	static byte[] SocketString(String v){
		byte[] sz = v.getBytes();
		byte[] ret = new byte[sz.length+1];
		// Longitud en un solo byte seguida del texto
		ret[0] = (byte)sz.length;
		System.arraycopy(sz, 0, ret, 1, sz.length);
		return ret;
	}
	
	static byte[] FromInt32(int value){
		byte[] data = ByteBuffer.allocate(4).putInt(value).array();
		// Emits the low three bytes in little-endian order, so the int must fit in 0..16777215;
		// for example 0x00012345 gives 45 23 01.
		byte[] ret = new byte[]{data[3],data[2],data[1],data[0]};
		return ret;
	}
	
	static byte[] FromInt24(int value){
		byte[] data = ByteBuffer.allocate(4).putInt(value).array();
		// The three low bytes in little-endian order; for example 0x012C2C gives 2C 2C 01.
		byte[] ret = new byte[]{data[3],data[2],data[1]};
		return ret;
	}
	
	static public enum ESendType{OK,ERROR,PUEDE}
	/**
	 * Envíar un fichero con los datos indicados al destinatario desado
	 * @param ac			Activity asociado al documento (parametro para una actividad de email)
	 * @param url			Destinatario del envio
	 * @param data			Datos del fichero o impresión
	 * @param nom_fichero	Nombre del fichero (se añade el sufijo según sea impresión o documento)
	 * @param doc			Documento asociado al envio
	 * @param cta			Cliente de envio
	 * @param is_print		Indica si es una impresión (texto) o un documento (XML)
	 * @return 
	 */
	public static ESendType SendFile(Activity ac,String url,final byte[] data,final String nom_fichero,final CDocs doc,final CClientes cta,boolean is_print){
		// Configuración de envio
		String nom_envio = url,ext_fichero;
		// nom_envio keeps the original case for use in addresses, host names and device names; url
		// is upper-cased only to match the keywords.
		url = url.toUpperCase().trim(); // Permite escribir la palabra google con mayusculas
		if (is_print)
			ext_fichero = nom_fichero + "_" + android.text.format.DateFormat.format("yyyyMMdd_hhmmss",new java.util.Date()).toString() + ".txt";
		else
			ext_fichero = nom_fichero + ".xml";
		// VARIOS
        if (url.length() == 0){
			try{
				Uri myUri = null;
				if (cta != null)
					myUri = Uri.fromParts("mailto",cta.EMAIL, null);
				else
					myUri = Uri.fromParts("mailto","", null);
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO,myUri);
				emailIntent.putExtra(Intent.EXTRA_TEXT,Text(data));
				ac.startActivity(Intent.createChooser(emailIntent,"Envio email"));
			}catch(Exception e){
				return ESendType.ERROR;
			}
			return ESendType.PUEDE;
		}
		else if (url.compareTo("MYSQL") == 0){
			DBMysql db = null;
			try{
				boolean is_conex = false;
				TextUtils.StringSplitter pathSplitter = new TextUtils.SimpleStringSplitter('/');
				pathSplitter.setString(LIB.CURRENT.SYNC_HOST);
				// Tries each '/'-separated host in turn and stops at the first one that opens.
				for (String path : pathSplitter){
					try{
						db = new DBMysql(path,LIB.CURRENT.SYNC_PORT,LIB.CURRENT.SYNC_BBDD,LIB.CURRENT.SYNC_LOGIN,LIB.CURRENT.SYNC_PWD);
						is_conex = db.Open();
						if (is_conex) break;
					}catch(Exception e){
						continue;
					}
				}
				if (!is_conex)
					return ESendType.ERROR;
				final int ID_ACT = db.GetInt("SELECT ID FROM dc_moviles WHERE ID_MOVIL='" + LIB.ID + "'");
				// The device must already be registered in dc_moviles; a missing or non-positive
				// ID fails before anything is inserted.
				if (ID_ACT <= 0){
					db.Close();
					return ESendType.ERROR;
				}
				String TYPE = (is_print ? "PRINT" : "TICKET");
				String params = String.valueOf(ID_ACT) + ",";
				params += "'" + LIB.CURRENT.SYNC_FILTER + "',";
				params += "USER(),'" + TYPE + "',1,1, ";
				// These ten placeholders are filled as C1..C9 and B1; the fixed values before them
				// fill the first six columns.
				params += "? , ? , ? , ? , ? , ? ,? , ? , ? ,? ";
				boolean err = (db.ExecSQL("INSERT INTO dc_cambios(ID_MOVIL,FILTER,CONEX,TABLA,CONFIRMADO,ESTADO,C1,C2,C3,C4,C5,C6,C7,C8,C9,B1)VALUES(" + params + ")",new DBMysql.OnParameters(){
					public void OnSQL(PreparedStatement prepare){
						try{
							if (doc == null){
								prepare.setString(1,null);
								prepare.setString(2,null);
								prepare.setString(3,null);
								prepare.setString(4,null);
								prepare.setString(5,null);
								prepare.setString(6,null);
								prepare.setString(7,null);
								prepare.setString(8,null);
								prepare.setString(9,null);
							}
							else{
								prepare.setInt(1,doc.SERIE);			// C1
								prepare.setInt(2,doc.NDOC);				// C2
								prepare.setString(3,nom_fichero);		// C3
								prepare.setString(4,doc.CTA);			// C4
								prepare.setString(5,doc.FECHA);			// C5
								prepare.setDouble(6,doc.POR_DTO);		// C6
								prepare.setDouble(7,doc.IMP_BASE);		// C7
								prepare.setDouble(8,doc.IMP_IVA);		// C8
								prepare.setDouble(9,doc.IMP_REC);		// C9
							}
							prepare.setBytes(10,data);				// B1
						}catch(Exception ex){}
					}
				}) == 1);
				// Only exactly one inserted row counts as success; the connection is closed
				// whatever the result.
				db.Close();
				if (!err) return ESendType.ERROR;
			}catch(Exception ex){
				return ESendType.ERROR;
			}
			return ESendType.OK;
		}
		else if (url.compareTo("GOOGLE") == 0){
			try{
				Intent intent = new Intent(ac,APrintDialog.class);                        
				intent.setType("text/plain");
				intent.putExtra("title", nom_fichero);
				intent.putExtra("data",data);
				ac.startActivity(intent);
			}catch(Exception e){
				return ESendType.ERROR;
			}
			return ESendType.PUEDE;
		}
		// SERVIDORES ESPECIALES
		else if ((url.indexOf("@") != -1) && (url.indexOf(".") != -1) && (url.indexOf(",") == -1) && (url.indexOf(":") == -1)){// Es una cuenta de correo -> XXXXXXX@hotmail.com
			try{
				String msg_txt = Text(data);
				if (is_print)
					msg_txt = "<span style='font-family:courier new' >" + msg_txt.replace("\n","<br>").replace(" ", "&nbsp;") + "</span>";
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType((is_print?"text/html":"text/plane"));
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{nom_envio});
				emailIntent.putExtra(Intent.EXTRA_SUBJECT,nom_fichero);
				emailIntent.putExtra(Intent.EXTRA_TEXT,Html.fromHtml(msg_txt));
				ac.startActivity(Intent.createChooser(emailIntent,"Send mail..."));				
			}catch(Exception ex){
				return ESendType.ERROR;
			}
			return ESendType.PUEDE;
		}
		else if (url.startsWith("BLUE=")){
			// Device names are compared to the text after "BLUE=", taken from the original-case
			// string because Bluetooth names are case sensitive.
			String blue_name = nom_envio.substring(5,nom_envio.length());
			ESendType ret = ESendType.ERROR;
			BluetoothSocket bt_sock = null;
			try{
				boolean is_found = false;
				// Obtenemos todos los dispositivos emparejados
				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
				Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
				for (BluetoothDevice dev : pairedDevices){
					if (dev.getName().compareTo(blue_name) != 0) continue;
					// Esta registrado -> nos conectamos
					Class<?>[] uuidMethod_1 = new Class[0];
					// getUuids is called through reflection; only the first advertised service
					// UUID is used for the RFCOMM socket.
					Method getUuidsMethod = dev.getClass().getMethod("getUuids",uuidMethod_1);
					Object[] uuidMethod_2 = new Object[0];
					ParcelUuid[] uuidArray = (ParcelUuid[]) getUuidsMethod.invoke(dev,uuidMethod_2);
					// Obtenemos la conexión con el buletooth
					UUID uuid = null;
					if (uuidArray.length > 0)
						uuid = uuidArray[0].getUuid();
					if (uuid == null) return ESendType.ERROR;
					bt_sock = dev.createRfcommSocketToServiceRecord(uuid);
					is_found = true;
					break;
				}
				if (!is_found) return ESendType.ERROR;
				// Conectar
				bt_sock.connect();
				// Escribir todos los datos
				OutputStream out = bt_sock.getOutputStream();
				out.write(data);
				out.flush();
				out.close();
				// Todo fue bien
				ret = ESendType.OK;
			}catch(Exception ex){
				Log.e("ERROR",ex.toString());
				ret = ESendType.ERROR;
			}
			finally{
				if (bt_sock != null)
					try{
						bt_sock.close();
					}catch(Exception e1){}
			}
			return ret;
		}
		else if (url.startsWith("HTTP://")){
			List http_params = new ArrayList<>();
			try{
				http_params.add(new BasicNameValuePair("TXT",Text(data)));
			}catch(Exception ex){
				return ESendType.ERROR;
			}
			http_params.add(new BasicNameValuePair("TYPE",(is_print ? "PRINT" : "TICKET")));
			http_params.add(new BasicNameValuePair("ID",LIB.ID));
			http_params.add(new BasicNameValuePair("IN",LIB.INFO));
			http_params.add(new BasicNameValuePair("NM",LIB.CFG.NOMBRE));
			http_params.add(new BasicNameValuePair("ML",LIB.CFG.EMAIL));
			http_params.add(new BasicNameValuePair("CIF",LIB.CURRENT.CIF));
			http_params.add(new BasicNameValuePair("EMP",LIB.CURRENT.NAME));
			String resp_server = LIB.DownloadWithPost(nom_envio,http_params);
			// The server's first line has to be "OK", ignoring case; any other answer, or no
			// response, counts as an error.
			if (resp_server != null && resp_server.split("\r?\n")[0].toUpperCase().equals("OK"))
				return ESendType.OK;
			return ESendType.ERROR;
		}
		ExBixolonPrinter bxl_prt = null;
		if (url.startsWith("BIXOLON=")||url.startsWith("BIXOLON_A=")||url.startsWith("BIXOLON_B=")||url.startsWith("BIXOLON_C=")){
			String[] tmp_tag = LIB.SeparaEnDos(nom_envio,"=");
			try{
				// BIXOLON_B gives "B" and BIXOLON_C gives "C"; both BIXOLON= and BIXOLON_A= fall
				// back to "A".
				String typ = (url.startsWith("BIXOLON_B=") ? "B":"A");
				typ = (url.startsWith("BIXOLON_C=") ? "C":typ);
				bxl_prt = new ExBixolonPrinter(ac,tmp_tag[1],Text(data),typ);
				// Esperar a la impresion de los datos
				long max_time = 5000;
				long inc_step = 10;
				while (max_time > 0){
					Thread.sleep(inc_step);
					max_time -= inc_step;
					if (bxl_prt.HasPrint()) return ESendType.OK;
				}
			}catch(Exception ex){
				return ESendType.ERROR;
			}
			return ESendType.ERROR;
		}
		// FTP + PRINTER
		// -------------------------------------------------
        String ip = nom_envio, username = "", print_name;
        int port;
        try{
	        // Destination syntax is [user[:pwd]@]ip[,port[,printer]]; with no port the raw printer
	        // port 9100 is used, and a printer name switches to the framed GetFileDTIS protocol.
	        if (nom_envio.indexOf("@") != -1){
	        	// Separamos -> usuario@ip
	        	String cad[] = LIB.SeparaEnDos(nom_envio,"@");
	        	username = cad[0];
	        	ip = cad[1];
	        }
	        if (ip.indexOf(",") != -1){
	        	// Separamos -> ip,port
	        	String cad[] = LIB.SeparaEnDos(ip,",");
	        	ip = cad[0];
	        	// Comprobamos si se indica el nombre de impresora
		        if (cad[1].indexOf(",") != -1){
		        	// Separamos -> port,impresora
		        	cad = LIB.SeparaEnDos(cad[1],",");
		        	port = Integer.parseInt(cad[0]);
		        	print_name = cad[1];
		        }
		        else{
		        	port = Integer.parseInt(cad[1]);
		        	print_name = null;
		        }
	        }
	        else{
	        	port = 9100;
	        	print_name = null;
	        }
        }catch(Exception ex){
        	return ESendType.ERROR;
        }
        try{
        	boolean is_ftp_tipe = (ip.toUpperCase().trim().compareTo("FTP") == 0);
			// Ports 21 and 2121 or a host written as "FTP" pick the FTP path; any other port is
			// sent to as a raw printer socket.
			if (port==21 || port==2121 || is_ftp_tipe){
                // A host of "FTP" uses the company backup FTP settings as they are; otherwise a
                // new config is built from the parsed host, port and "user:password".
                FTPConfig doc_file = LIB.CURRENT.FTP_BAK;
                if (!is_ftp_tipe){
                    doc_file = new FTPConfig();
                    doc_file.HOST = ip;
                    doc_file.PORT = port;
                    if (username.indexOf(":") != -1){
                        String cad[] = LIB.SeparaEnDos(username,":");
                        doc_file.USER = cad[0];
                        doc_file.PASSWORD = cad[1];
                    }
                    else doc_file.USER = username;
                }
                FTPClient con = new FTPClient();
                con.setRemoteVerificationEnabled(false);
                boolean is_conex = false;
                TextUtils.StringSplitter pathSplitter = new TextUtils.SimpleStringSplitter('/');
                // Several hosts may be listed, separated by '/'; the first one that connects is
                // used and the rest are skipped.
                pathSplitter.setString(doc_file.HOST);
                for (String path : pathSplitter){
                    try{
                        con.connect(InetAddress.getByName(path),doc_file.PORT);
                        is_conex = true;
                        break;
                    }catch(Exception e){
                        continue;
                    }
				}
				if (!is_conex || !con.login(doc_file.USER,doc_file.PASSWORD))
					return ESendType.ERROR;
				// Comprobamos si hay que buscar un directorio
				if (doc_file.HasPath()){
					// Ejecutamos el comando CWD
					con.changeWorkingDirectory(doc_file.PATH.replace("#FILTER#",LIB.StrCero(String.valueOf(LIB.CURRENT.SYNC_FILTER),5)));
					// Obtenemos la respuesta
					String resp_server = con.getReplyString();
					// Only a reply containing "250" counts as a successful change of directory;
					// any other reply aborts before any upload.
					if (!resp_server.contains("250"))
						return ESendType.ERROR;	// There are a error
				}
		        con.setBufferSize(4096);
		        con.setReceiveBufferSize(4096);
		        con.setSendBufferSize(4096);
		        con.enterLocalPassiveMode();
		        con.setFileType(org.apache.commons.net.ftp.FTP.BINARY_FILE_TYPE);
				InputStream is_stream = new ByteArrayInputStream(data);
				// The name stored on the server is ext_fichero, which carries the .xml suffix or,
				// for prints, a timestamp and .txt; an upload the server refuses is an error.
				if (!con.storeFile(ext_fichero, is_stream)) return ESendType.ERROR;
				is_stream.close();
				con.logout();
				con.disconnect();
			}
			// PRINTER
			else{
				InetSocketAddress sockaddr = new InetSocketAddress(ip, port);
				Socket sock = new Socket();
				sock.connect(sockaddr);
				OutputStream out = sock.getOutputStream();
                if (print_name == null){
                    if (port == 9100){
                        char esc = 27;
                        // On the default raw port 9100 an ESC "E" sequence goes before the text,
                        // which goes out as UTF-8.
                        String getByte = esc + "E" + Text(data);
                        out.write(getByte.getBytes("UTF-8"));
                    }
                    else out.write(data);
                    // Send data as we can
                    out.flush();
                }
                else{
                        byte[] file = GetFileDTIS(data,print_name,ext_fichero);
                        out.write(file);
                        out.flush();
                        InputStream in =  sock.getInputStream();
                        sock.setSoTimeout(5000);
                        // We are waiting for data
                        byte[] tmp = new byte[15];
                        int got = 0, n;
                        while (got < 15 && (n = in.read(tmp,got,15-got)) != -1) got += n;
                        in.close(); in = null;
                        // A reply counts as accepted only when bytes 13 and 14 are both 1; a
                        // reply that ends before 15 bytes leaves the rest at 0, which is treated
                        // as an error, and so is no reply within 5 s.
                        if (tmp[13]!=1 || tmp[14]!=1){
                                out.close(); out = null;
                                sock.close();sock = null;
                                return ESendType.ERROR;
                        }
                }
				// Cerramos el Stream
				out.close(); out = null;
				sock.close();sock = null;
			}
        }catch(Exception ex){
                Log.e("ERROR",ex.toString());
                return ESendType.ERROR;
        }
        return ESendType.OK;
	}
	
	static void WriteXMLValue(XmlSerializer ser,String tag_name,double value) throws IllegalArgumentException, IllegalStateException, IOException{
		WriteXMLValue(ser,tag_name,String.valueOf(value));
	}
	
	static void WriteXMLValue(XmlSerializer ser,String tag_name, int value) throws IllegalArgumentException, IllegalStateException, IOException{
		WriteXMLValue(ser,tag_name,String.valueOf(value));
	}
	
	static void WriteXMLValue(XmlSerializer ser,String tag_name, String value) throws IllegalArgumentException, IllegalStateException, IOException{
		ser.attribute("",tag_name,value);
	}
	
	public static byte[] GetTicketFormat(CDocs doc,CClientes cta,String xml_addon,CDocsLin[] lines){
		byte[] ret = null;
		String xml_txt;
		try{
			XmlSerializer serializer = Xml.newSerializer();
			StringWriter writer = new StringWriter();
				serializer.setOutput(writer);
				serializer.startDocument("UTF-8", true);
				serializer.startTag("","PED");
				// Lineas de documento
				WriteXMLValue(serializer,"LINES",lines.length);
				serializer.startTag("","D");
					WriteXMLValue(serializer,"NDOC",doc.NDOC);
					WriteXMLValue(serializer,"SERIE",doc.SERIE);
					WriteXMLValue(serializer,"FECHA",doc.FECHA);
					WriteXMLValue(serializer,"FECHA_MAKE",doc.FECHA_MAKE);
					WriteXMLValue(serializer,"COMENSALES",doc.COMENSALES);
					WriteXMLValue(serializer,"FPAGO",doc.FPAGO);
					WriteXMLValue(serializer,"POR_DTO",doc.POR_DTO);
					WriteXMLValue(serializer,"DIR_ENV",doc.DIR_ENV);
					WriteXMLValue(serializer,"OBSERV",doc.OBSERV);
					WriteXMLValue(serializer,"IMP_BASE",doc.IMP_BASE - doc.getIMP_DTO(doc.IMP_BASE));
					WriteXMLValue(serializer,"IMP_IVA",doc.IMP_IVA - doc.getIMP_DTO(doc.IMP_IVA));
					WriteXMLValue(serializer,"IMP_REC",doc.IMP_REC - doc.getIMP_DTO(doc.IMP_REC));
					WriteXMLValue(serializer,"ENTR_EFE",doc.ENTR_EFE);
					WriteXMLValue(serializer,"ENTR_TAR",doc.ENTR_TAR);
					WriteXMLValue(serializer,"ENTR_CRE",doc.ENTR_CRE);
					// Cliente de envío
					WriteXMLValue(serializer,"CTA",doc.CTA);
					WriteXMLValue(serializer,"CTA_COM",doc.CTA_COM);
					WriteXMLValue(serializer,"CTA_FIS",doc.CTA_FIS);
					// Datos del cliente
					WriteXMLValue(serializer,"CTA_BCTA",cta.BCTA);
					WriteXMLValue(serializer,"CTA_BNAME", cta.BNAME);
					WriteXMLValue(serializer,"CTA_EMAIL", cta.EMAIL);
					WriteXMLValue(serializer,"CTA_CONTACTO", cta.CONTACTO);
					WriteXMLValue(serializer,"CTA_DIR", cta.DIR);
					WriteXMLValue(serializer,"CTA_PAIS", cta.PAIS);
					WriteXMLValue(serializer,"CTA_NIF_CLI", cta.NIF_CLI);
					WriteXMLValue(serializer,"CTA_COD_POSTAL", cta.COD_POSTAL);
					WriteXMLValue(serializer,"CTA_PROVINCIA", cta.PROVINCIA);
					WriteXMLValue(serializer,"CTA_POLIG_IND", cta.POLIG_IND);
					WriteXMLValue(serializer,"CTA_TLF_1", cta.TLF_1);
					WriteXMLValue(serializer,"CTA_TLF_2", cta.TLF_2);
					WriteXMLValue(serializer,"CTA_TLF_F", cta.TLF_F);
					WriteXMLValue(serializer,"CTA_TLF_M", cta.TLF_M);
					WriteXMLValue(serializer,"CTA_TARIFA", cta.TARIFA);				
				serializer.endTag("","D");
				// Recorremos todas las líneas
				for (CDocsLin lin : lines){
					serializer.startTag("","L");
						// A null MAT_PRIMA counts as zero; MODS and the M elements are written
						// only when there are entries.
						int mat_len = (lin.MAT_PRIMA == null ? 0 : lin.MAT_PRIMA.size());
                        // Marcar solo si hay
                        if (mat_len > 0)
						WriteXMLValue(serializer,"MODS",String.valueOf(mat_len));
						WriteXMLValue(serializer,"NLIN",lin.NLIN);
						WriteXMLValue(serializer,"ART",lin.ART);
						WriteXMLValue(serializer,"NAME",lin.NAME);
						WriteXMLValue(serializer,"CANT_U",lin.CANT_U);
						WriteXMLValue(serializer,"CANT_C",lin.CANT_C);
						WriteXMLValue(serializer,"CANT_R",lin.CANT_R);
						WriteXMLValue(serializer,"UD_CAJA",lin.UD_CAJA);
						WriteXMLValue(serializer,"UD_RET",lin.UD_RET);
						WriteXMLValue(serializer,"TARIFA",lin.TARIFA);
						WriteXMLValue(serializer,"TPRECIO",lin.TPRECIO);
						WriteXMLValue(serializer,"SECTOR",lin.SECTOR);
						WriteXMLValue(serializer,"PRECIO",lin.PRECIO);
						WriteXMLValue(serializer,"POR_DTO1",lin.POR_DTO1);
						WriteXMLValue(serializer,"POR_DTO2",lin.POR_DTO2);
						WriteXMLValue(serializer,"POR_DTO3",lin.POR_DTO3);
						WriteXMLValue(serializer,"POR_DTO4",lin.POR_DTO4);
						WriteXMLValue(serializer,"CAMBIA",lin.CAMBIADO?1:0);
						WriteXMLValue(serializer,"IVA_INC",lin.IVA_INC?1:0);
						WriteXMLValue(serializer,"POR_IVA",lin.POR_IVA);
						WriteXMLValue(serializer,"POR_REC",lin.POR_REC);
						WriteXMLValue(serializer,"ESTADO",lin.ESTADO);
						WriteXMLValue(serializer,"INFO",lin.INFO);
                        // Marcar solo si hay
                        if (mat_len > 0){
						for (CDocsLinMat mat : lin.MAT_PRIMA){
					serializer.startTag("","M");
						WriteXMLValue(serializer,"INDEX",mat.INDEX);
						WriteXMLValue(serializer,"TIPO",mat.TIPO);
						WriteXMLValue(serializer,"ART",mat.ART);
						WriteXMLValue(serializer,"NAME",mat.NAME);
						WriteXMLValue(serializer,"CANT",mat.CANT);
						WriteXMLValue(serializer,"PRECIO",mat.PRECIO);
						WriteXMLValue(serializer,"IVA_INC",mat.IVA_INC?1:0);
						WriteXMLValue(serializer,"POR_IVA",mat.POR_IVA);
						WriteXMLValue(serializer,"POR_REC",mat.POR_REC);
					serializer.endTag("","M");
						}
                        }
					serializer.endTag("","L");
				}
				// Cerramos el ticket para enviar
				serializer.endTag("", "PED");
				serializer.endDocument();
			serializer.flush();
			xml_txt = writer.toString();
			// See if we can to add more content
			if (xml_addon != null && xml_addon.length() > 0){
				// The add-on is inserted just before the closing PED tag.
				int pos = xml_txt.lastIndexOf("</PED>");
				if (pos != -1){
					// We insert addColumns from XML
					String nom_fis = URLEncoder.encode(cta.NOM_FIS,"UTF-8");
					String nom_com = URLEncoder.encode(cta.NOM_COM,"UTF-8");
					xml_addon = xml_addon.replace("#NOMBF#",nom_fis)
										.replace("#NOMBC#", nom_com);
					xml_txt = xml_txt.substring(0,pos) + xml_addon + xml_txt.substring(pos,xml_txt.length());
				}
			}
			// Convertimos los datos en un array de datos para enviar
			ret = xml_txt.getBytes("UTF-8");
		}catch(Exception ex){}
		// Any serializer failure leaves ret null, and the caller treats null as an error.
		if (ret == null) return null;
		byte[] rret = Compress(ret);
		// Compression could not be many.
		if (rret != null && rret.length < ret.length) ret = rret;
		// Returned the data
		return ret;
	}
			
	/** <b>DOCUMENTACION DE USUARIO</b><br>
	 * Metodo que devuelve la cadena de impresion/envio de un albaran basamos en el
	 * tamaño indicado asi como de las estructuras a imprimir/enviar.<br>
	 * El tamaño determinado con lleva el procesa de alieneacion automatico tanto por la izquierda,
	 * dercha y centrado de forma automatica.<br>
	 * @param doc			Documento a imprimir
	 * @param cta			Cliente del documento
	 * @param lines			Lineas del documento
	 * @param line_head		Formato del encabezado
     * @param line_datas	Formato de la linea que vamos a añadir
     * @param line_mat	    Formato del detalle de matertia prima
     * @param line_foot	    Formato del final la hoja
	 * @param sector	    Indicamos el sector a imprimir o cero
	 * @param only_sec		Imprimir solo las lineas del sector indicado
	 * @return
	 */
	public static String GetTicket(CDocs doc,CClientes cta,CDocsLin[] lines,String line_head,String line_datas,String line_mat,String line_foot,byte sector,boolean only_sec){
		String fmtLine = line_head;
		String[] head_foot = ReplacesForTicket(fmtLine,line_foot,doc,cta,lines,sector,only_sec);
        String ret = "" + head_foot[0];
		if (lines != null && line_datas != null && line_datas.length() > 0){
    		for (CDocsLin line : lines){
                // With only_sec, lines from other sectors are skipped; otherwise they are printed,
                // and sec_is passes whether the line belongs to this sector.
                if (only_sec && line.SECTOR != sector)
                    continue;
                boolean sec_is = (line.SECTOR == sector);
				ret += ReplacesForTicket(line_datas,line,sec_is);
                // Hay documento definido para la generación del detalle
                if (line_mat != null && line_mat.length() > 0){
                    // MAT_PRIMA must not be null here when a detail format is given, unlike the
                    // XML export, which checks for null.
                    int mx = line.MAT_PRIMA.size();
                    short last_tipo = 0;
                    for (int i = 0;i<mx;++i){
                        CDocsLinMat lin_mat = line.MAT_PRIMA.get(i);
                        // A blank line separates each new group of raw-material entries, keyed on
                        // INDEX, except before the first group.
                        if (lin_mat.INDEX != last_tipo){
                            last_tipo = lin_mat.INDEX;
                            if (i != 0)
                                ret += "\r\n";
                        }
                        ret += ReplacesForTicket(line_mat,lin_mat,sec_is);
                    }
                }
            }
        }
		return ret + head_foot[1];
	}
	
	static String ReplacesForTicket(String fmtLine,CDocsLin line,boolean is_ok){
		return ReplacesForTicket(fmtLine,line.ART,line.NAME,line.CANT_U+line.CANT_R*line.UD_RET,line.CANT_C,line.UD_CAJA,line.PRECIO,line.POR_DTO1,line.POR_DTO2,line.POR_DTO3,line.POR_DTO4,is_ok);
	}
	
	static String ReplacesForTicket(String fmtLine,CDocsLinMat lin_mat,boolean is_ok){
        return ReplacesForTicket(fmtLine,lin_mat.ART,lin_mat.NAME,lin_mat.CANT,0,0,lin_mat.PRECIO,0,0,0,0,is_ok);
	}
	
	static String ReplacesForTicket(String fmtLine,String ART,String DSC,double CT_U,double CT_C,double UC,double PR,double DTO1,double DTO2,double DTO3,double DTO4,boolean is_ok){
		// Buscamos todos los #[...]#
		if (fmtLine == null || fmtLine.length() == 0) return "";
		// Total units are loose units plus cases times units per case; for example 2 units and 3
		// cases of 12 give 38.
		double US = CT_U + CT_C * UC;
		double IMP = PR*US;
		double IMP_DTO_F = IMP,IMP_DTO_FX = 0;
		String DTO = "";
		if (DTO1 != 0 || DTO2 != 0 ||DTO3 != 0 || DTO4 != 0){
			double value_tmp = IMP_DTO_F;
			// Proceso de descuentoc
			DecimalFormat formatter = new DecimalFormat("###,###,##0.####;-###,###,##0.####");
			if (DTO1 != 0){
				// Discounts are chained, each taken from the amount left by the previous ones; for
				// example 100 with 10 and 5 gives 90 and then 85.5, labelled "10+5 %".
				IMP_DTO_F -= (value_tmp*DTO1)/100;
				DTO += "" + formatter.format(DTO1);
			}
			if (DTO2 != 0){
				value_tmp = IMP_DTO_F;
				IMP_DTO_F -= (value_tmp*DTO2)/100;	
				DTO += (DTO.length() > 0 ? "+" : "") + formatter.format(DTO2);		
			}
			if (DTO3 != 0){
				value_tmp = IMP_DTO_F;
				IMP_DTO_F -= (value_tmp*DTO3)/100;	
				DTO += (DTO.length() > 0 ? "+" : "") + formatter.format(DTO3);		
			}
			if (DTO4 != 0){
				value_tmp = IMP_DTO_F;
				IMP_DTO_F -= (value_tmp*DTO4)/100;	
				DTO += (DTO.length() > 0 ? "+" : "") + formatter.format(DTO4);		
			}
			IMP_DTO_FX = IMP-IMP_DTO_F;
		}
		// With no discounts the label reads "0 %".
		DTO += (DTO.length() == 0 ? "0" : "") + " %";
		String ret = fmtLine;
		int sec_pso = ret.indexOf("#");
		String tmp,val;
		// Hay coincidencia en los tag???
		while (sec_pso != -1){
			// A tag is the text between two '#' marks, in the form #TYPE[,length[,align or
			// decimals]]#; an unpaired '#' ends the scan.
			int tk_e = ret.indexOf("#",sec_pso+1);
			// Ya no hay más tag
			if (tk_e == -1) break;
			// Comenzamos a sacar los datos
			tmp = ret.substring(sec_pso, tk_e+1);
			// Separamos todos los parametros
			int id_par = 0,align_f=0,length_f=0;
			TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(tmp.substring(1,tmp.length()-1));
			String tipo = "",sz_arg = "";
			for (String s_arg : splitter){
				++id_par;	// Contador de parametros
				switch(id_par){
					case 1:tipo = s_arg;break;
					case 2:
						length_f = 0;
						// A non-numeric second argument is taken as the alignment (as in #DSC,C#),
						// leaving the length at 0.
						try{length_f = Integer.parseInt(s_arg);}
						catch(Exception ex){ sz_arg = s_arg;}
					break;
									case 3:
										sz_arg = s_arg.toUpperCase().trim();
										// A third argument of C, L or R is an alignment for text;
										// a number is the count of decimals for numeric values.
										if (!((sz_arg.compareTo("C")==0) || (sz_arg.compareTo("L")==0) || (sz_arg.compareTo("R")==0))){
											align_f = 0;
											try{align_f = Integer.parseInt(sz_arg);}
											catch(Exception ex){}
										}
									break;
				}
			}
			// Ahora obtenemos el valor formateado segun las caracteristicas
			if (tipo.compareTo("COD")==0)				val = TicketValue(ART,length_f,sz_arg);
							else if (tipo.compareTo("DSC")==0)	val = TicketValue(DSC,length_f,sz_arg);
			else if (tipo.compareTo("UD")==0)			val = TicketValue(CT_U,length_f,align_f);
			else if (tipo.compareTo("CJ")==0)			val = TicketValue(CT_C,length_f,align_f);
			else if (tipo.compareTo("UC")==0)			val = TicketValue(UC,length_f,align_f);
			else if (tipo.compareTo("PR")==0)			val = TicketValue(PR,length_f,align_f);
							else if (tipo.compareTo("PRX")==0)	val = TicketValue(IMP_DTO_F/US,length_f,align_f);
			else if (tipo.compareTo("DTO")==0)			val = TicketValue(DTO,length_f,sz_arg);
			else if (tipo.compareTo("DTO1")==0)			val = TicketValue(DTO1,length_f,align_f);
			else if (tipo.compareTo("DTO2")==0)			val = TicketValue(DTO2,length_f,align_f);
			else if (tipo.compareTo("DTO3")==0)			val = TicketValue(DTO3,length_f,align_f);
			else if (tipo.compareTo("DTO4")==0)			val = TicketValue(DTO4,length_f,align_f);
			else if (tipo.compareTo("IMP_DTO")==0)		val = TicketValue(IMP_DTO_FX,length_f,align_f);
			else if (tipo.compareTo("CT")==0)			val = TicketValue(US,length_f,align_f);
			else if (tipo.compareTo("IMP")==0)			val = TicketValue(IMP,length_f,align_f);
			else if (tipo.compareTo("TOT")==0)			val = TicketValue(IMP_DTO_F,length_f,align_f);
			else val = "?";			
			// Sustituir el dato
			ret = ret.replace(tmp,val);
			// Buscamos nueva concidencia
			sec_pso = ret.indexOf("#");
		}
		return ret + "\r\n";
	}
	
	static String TicketValue(String value,int len,String type){
		// "C" centres, "R" right-aligns, and anything else, including an empty string,
		// left-aligns; every branch pads or cuts to exactly len.
		boolean is_center = (type.compareTo("C")==0);
		boolean is_left = ((!is_center) && (type.compareTo("R") != 0));
		if (is_center){
			boolean is_l = true;
			if (value.length() >= len) return value.substring(0,len);
			else{
				// When centring, spaces are added alternately on the left and then the right; for
				// example "ab" at 5 gives "  ab ".
				while (value.length() != len){
					if (is_l) value = " " + value;
					else value += " ";
					is_l = !is_l;
				}
			}
		}
		else if (is_left)
			return (value + LIB.Replicate(" ", len)).substring(0,len);
		else{
			// Right-alignment keeps the last len characters, so a value that is too long loses its
			// leading characters.
			value = LIB.Replicate(" ", len) + value;
			int left = value.length();
			return value.substring(left-len,left);			
		}
		return value;
	}
	
	static String TicketValue(double value,int len,int dec){
		// Numbers are right-aligned with grouping and dec fixed decimals; for example 1234.5 with
		// 2 decimals gives "1,234.50".
		String format = "###,###,##0";
		if (dec > 0)
			format += "." + LIB.Replicate("0", dec);
		DecimalFormat formatter = new DecimalFormat(format+";-" + format);
		return TicketValue(formatter.format(value),len,"R");
	}
	
	static String[] ReplacesForTicket(String oFmt,String fmtLine,CDocs doc,CClientes cta,CDocsLin[] lines,byte sector,boolean only_sec){
        double IMP_IVA = 0,IMP_REC = 0,IMP_BASE = 0;
        double IMP_IVA_X = 0,IMP_REC_X = 0,IMP_BASE_X = 0;
        CBases base;
        for (CDocsLin line : lines){
            base = line.getBases();
            // Lines of the requested sector add to the main totals; other lines add to the _X
            // totals unless only this sector's lines are wanted, and BASE, IVA and REC print the
            // sum of both.
            if (line.SECTOR == sector){
                IMP_IVA += base.IMP_IVA;
                IMP_REC += base.IMP_REC;
                IMP_BASE += base.BASE_IMP;
            }
            else if (!only_sec){
                IMP_IVA_X += base.IMP_IVA;
                IMP_REC_X += base.IMP_REC;
                IMP_BASE_X += base.BASE_IMP;
            }
        }
        // Obtenemos la fecha
        String DOC_DATE = LIB.DataEspFromArray(LIB.Date2Array(doc.FECHA));
        // Takes the first six characters and then characters 8–9, which turns a dd/mm/yyyy date
        // into dd/mm/yy.
        String DOC_DATE2 = DOC_DATE.substring(0,6) + DOC_DATE.substring(8,10);
		String tmp,val;
        // Obtenemos los importes de los documentos
        double IMP_TOT_DOC = doc.getIMP_WITH_DTO();
        double IMP_DTO_DOC = doc.getIMP_DTO();
        // TIQUET DE LA CABECERA Y DEL PIE
        String[] flds = new String[]{oFmt,fmtLine};
        for (int i_fld = 0;i_fld<2;++i_fld){
            fmtLine = flds[i_fld];
            int sec_pso = fmtLine.indexOf("#");
			// Hay coincidencia en los tag???
			while (sec_pso != -1){
				int tk_e = fmtLine.indexOf("#",sec_pso+1);
				// Ya no hay más tag
				if (tk_e == -1) break;
				// Comenzamos a sacar los datos
				tmp = fmtLine.substring(sec_pso, tk_e+1);
				// Separamos todos los parametros
				int id_par = 0,align_f=0,length_f=0;
				TextUtils.StringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
				splitter.setString(tmp.substring(1,tmp.length()-1));
				String tipo = "",sz_arg = "";
				for (String s_arg : splitter){
					++id_par;	// Contador de parametros
					switch(id_par){
						case 1:tipo = s_arg;break;
						case 2:
							length_f = 0;
							try{length_f = Integer.parseInt(s_arg);}
							catch(Exception ex){ sz_arg = s_arg;}
						break;
										case 3:
											sz_arg = s_arg.toUpperCase().trim();
											if (!((sz_arg.compareTo("C")==0) || (sz_arg.compareTo("L")==0) || (sz_arg.compareTo("R")==0))){
												align_f = 0;
												try{align_f = Integer.parseInt(sz_arg);}
												catch(Exception ex){}
											}
										break;
					}
				}
				// Ahora obtenemos el valor formateado segun las caracteristicas
				if (tipo.compareTo("OWNER")==0) 			val = TicketValue(LIB.CFG.NOMBRE,length_f,sz_arg);
				else if (tipo.compareTo("NSER")==0)			val = LIB.StrCero(String.valueOf(doc.SERIE),length_f);
				else if (tipo.compareTo("NDOC")==0)			val = LIB.StrCero(String.valueOf(doc.NDOC),length_f);
				else if (tipo.compareTo("DOC_DATE")==0)		val = TicketValue(DOC_DATE,10,"L");
				else if (tipo.compareTo("DOC_DATE2")==0)	val = TicketValue(DOC_DATE2,8,"L");
				else if (tipo.compareTo("DATE")==0){ 
					val = "ERROR";
					try{
						// For DATE, the non-numeric argument is used as the DateFormat pattern
						// applied to the current time; a bad pattern prints "ERROR".
						val = DateFormat.format(sz_arg, new Date()).toString();
					}catch(Exception ex){}
				}
				else if (tipo.compareTo("CTA_FIS")==0) 	val = TicketValue(cta.NOM_FIS,length_f,sz_arg);
				else if (tipo.compareTo("CTA_COM")==0) 	val = TicketValue(cta.NOM_COM,length_f,sz_arg);
				else if (tipo.compareTo("CTA_CIF")==0) 	val = TicketValue(cta.NIF_CLI,length_f,sz_arg);
    			else if (tipo.compareTo("CTA_DIR")==0) 	val = TicketValue(cta.DIR,length_f,sz_arg);
        		else if (tipo.compareTo("CTA_LOC")==0)  val = TicketValue(cta.POBLACION,length_f,sz_arg);
        		else if (tipo.compareTo("CTA_PRV")==0)  val = TicketValue(cta.PROVINCIA,length_f,sz_arg);
                else if (tipo.compareTo("CTA_CPS")==0)  val = TicketValue(cta.COD_POSTAL,length_f,sz_arg);
                else if (tipo.compareTo("CTA_PRC")==0)  val = TicketValue(cta.COD_POSTAL + " - " + cta.PROVINCIA,length_f,sz_arg);
                else if (tipo.compareTo("CTA_TL1")==0)  val = TicketValue(cta.TLF_1,length_f,sz_arg);
                else if (tipo.compareTo("CTA_TL2")==0)  val = TicketValue(cta.TLF_2,length_f,sz_arg);
                else if (tipo.compareTo("CTA_TLF")==0)  val = TicketValue(cta.TLF_F,length_f,sz_arg);
                else if (tipo.compareTo("CTA_TLM")==0)  val = TicketValue(cta.TLF_M,length_f,sz_arg);
    			else if (tipo.compareTo("CTA_PLG")==0)  val = TicketValue(cta.POLIG_IND,length_f,sz_arg);
                else if (tipo.compareTo("ENT_TOT")==0)  val = TicketValue(doc.ENTR_EFE + doc.ENTR_TAR ,length_f,align_f);
                else if (tipo.compareTo("ENT_EFE")==0)  val = TicketValue(doc.ENTR_EFE,length_f,align_f);
                else if (tipo.compareTo("ENT_TAR")==0)  val = TicketValue(doc.ENTR_TAR,length_f,align_f);
                else if (tipo.compareTo("ENT_DEV")==0)  val = TicketValue(doc.ENTR_EFE - (IMP_TOT_DOC - doc.ENTR_TAR),length_f,align_f);
				else if (tipo.compareTo("IMP_TOT")==0) 	val = TicketValue(IMP_TOT_DOC,length_f,align_f);
    			else if (tipo.compareTo("IMP_DTO")==0) 	val = TicketValue(IMP_DTO_DOC,length_f,align_f);
    			else if (tipo.compareTo("IMP_SUM")==0) 	val = TicketValue(doc.getIMP_TOT(),length_f,align_f);
        		else if (tipo.compareTo("POR_DTO")==0) 	val = TicketValue(doc.POR_DTO,length_f,align_f);
        		else if (tipo.compareTo("BASE")==0) 	val = TicketValue(IMP_BASE+IMP_BASE_X,length_f,align_f);
        		else if (tipo.compareTo("IVA")==0) 		val = TicketValue(IMP_IVA+IMP_IVA_X,length_f,align_f);
        		else if (tipo.compareTo("REC")==0) 		val = TicketValue(IMP_REC+IMP_REC_X,length_f,align_f);
                else val = "?";
                // Sustituir el dato
				fmtLine = fmtLine.replace(tmp,val);
				// Buscamos nueva concidencia
				sec_pso = fmtLine.indexOf("#");
			}
            // Asignamos el cambio
            flds[i_fld] = fmtLine + (fmtLine != null && fmtLine.length() > 0 ? "\r\n" : "");
        }
        return flds;
	}
}
