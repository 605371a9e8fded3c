/*
 * Runs a two-way synchronisation between the device's local databases and a remote MySQL server,
 * from a dialog with send, receive and combined buttons. A button asks for confirmation; DoAction
 * then disables the controls and starts a worker thread. That thread connects to the first
 * reachable host and registers the device in dc_moviles. It uploads rows flagged with a nonzero
 * SYNC into dc_cambios, may confirm the upload through a URL, and then re-imports each remote
 * table whose content hash differs from the one stored locally. The worker touches views only
 * through handler posts, SetPg turns a shared row counter into progress, and OnSync listeners
 * learn the outcome.
 */
package com.velravik.droidcatalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.C360;
import com.velravik.droidcatalog.DB.CArtMod;
import com.velravik.droidcatalog.DB.CArticulos;
import com.velravik.droidcatalog.DB.CClientes;
import com.velravik.droidcatalog.DB.CCodBarras;
import com.velravik.droidcatalog.DB.CCtaDat;
import com.velravik.droidcatalog.DB.CCtaDatItm;
import com.velravik.droidcatalog.DB.CDirEnvio;
import com.velravik.droidcatalog.DB.CDocAcc;
import com.velravik.droidcatalog.DB.CDtosEsp;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.CFpago;
import com.velravik.droidcatalog.DB.CGastos;
import com.velravik.droidcatalog.DB.CGrupos;
import com.velravik.droidcatalog.DB.CHistorico;
import com.velravik.droidcatalog.DB.CHistoricoFil;
import com.velravik.droidcatalog.DB.CIVA;
import com.velravik.droidcatalog.DB.CImg;
import com.velravik.droidcatalog.DB.CImg.EType;
import com.velravik.droidcatalog.DB.CImg360;
import com.velravik.droidcatalog.DB.CLiq;
import com.velravik.droidcatalog.DB.CNotas;
import com.velravik.droidcatalog.DB.CObsLin;
import com.velravik.droidcatalog.DB.CPanItem;
import com.velravik.droidcatalog.DB.CPanel;
import com.velravik.droidcatalog.DB.CPrePed;
import com.velravik.droidcatalog.DB.CSectores;
import com.velravik.droidcatalog.DB.CSerie;
import com.velravik.droidcatalog.DB.CZonas;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.DBEmp.ESync;
import com.velravik.droidcatalog.DB.DBEmp.IOnCursor;
import com.velravik.droidcatalog.DB.DBGen;
import com.velravik.droidcatalog.DB.DBMysql;
import com.velravik.droidcatalog.DB.DBMysql.OnCursor;
import com.velravik.droidcatalog.DB.DBMysql.OnParameters;
import com.velravik.droidcatalog.DB.ITable;
import com.velravik.droidcatalog.DB.MD5Table;
import com.mysql.jdbc.PreparedStatement;

import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DSync extends Dialog
{
	/**
	 * Listener for the outcome; may be null, and every call on it is guarded.
	 */
	OnSync ev;
	Button bsend;
	Button brecive;
	Button bsend_recive;
	Button bcancel;
	TextView llast;
	TextView tinfo;
	ProgressBar pBar = null;
	Activity ac = null;
	/**
	 * Created while the constructor runs, so it is bound to the constructing thread's Looper; the
	 * worker thread posts every view change through it.
	 */
	final Handler handler = new Handler();
	/**
	 * Company whose last send and receive dates RecallLast shows, and which the action buttons
	 * pass to DoAction as the connection source.
	 */
	CEmpresas _cemp = null;
	/**
	 * Quick mode hides the separate send and receive buttons and limits the import phase to the
	 * company data, article, VAT, barcode and pre-order tables.
	 */
	boolean _is_quick = false;
	Resources res;
	
	public DSync(Activity activity, boolean is_quick, OnSync listener, CEmpresas def)
	{
		super(activity);
		res = activity.getResources();
		this.ac = activity;
		this.ev = listener;
		_cemp = def;
		_is_quick = is_quick;
    }
	
	/**
	 * Last percentage posted to the progress bar; -1 makes the first SetPg call of a phase always
	 * post.
	 */
	int LP = -1;
	/**
	 * Rows processed since the last ResetVal; SetPg raises it by one for each row.
	 */
	int _VA = 0;
	/**
	 * Expected number of rows for the current phase, the divisor SetPg uses.
	 */
	int _MAX = 0;
	/**
	 * With inc the count is added to the running total, so per-table counts add up (3 article rows
	 * then 2 client rows give 5); without it the total is replaced.
	 */
	public void SetMax(int max, boolean inc)
	{
		if ( inc )
			_MAX += max;
		else
			_MAX = max;
	}
	
	/**
	 * Resets only the counter; callers also reset LP and _MAX so each phase starts its progress
	 * from zero.
	 */
	public void ResetVal()
	{
		_VA = 0;
	}
	
	/**
	 * Any exception, such as a missing Wi-Fi NetworkInfo, yields false, which leaves the Wi-Fi
	 * warning label visible.
	 */
	boolean HasWifi()
	{
		try
		{
			ConnectivityManager connManager = (ConnectivityManager) ac.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			return mWifi.isConnected();
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	boolean HasBat()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Registering a null receiver returns the sticky battery broadcast without subscribing, so
		// nothing needs to be unregistered.
		Intent batteryStatus = ac.registerReceiver(null, ifilter);
		
		//Si se está cargando, no mostrar aviso.
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		// Charging or full counts as enough battery whatever the level.
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;		
		if ( isCharging )
			return true;
		
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// The float cast avoids integer division; level 25 of scale 100 gives 0.25, below 0.3, so
		// false, while 31 of 100 gives 0.31 and true.
		float res = (float)level / scale;
		return res > 0.3;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dsync);
        setTitle(res.getString(R.string.sync));
        
        // Views must be looked up here, after setContentView, because DoAction and SetPg use them
        // later.
        pBar = (ProgressBar)findViewById(R.id.progressBar);
        tinfo = (TextView)findViewById(R.id.tinfo);
        // The battery and Wi-Fi warning labels are hidden only when their check passes, so a
        // missing condition leaves a visible warning.
        if ( HasBat() )
        	((TextView)findViewById(R.id.lbat)).setVisibility(View.GONE);
        
        if ( HasWifi() )
        	((TextView)findViewById(R.id.lwifi)).setVisibility(View.GONE);
        
        bsend = (Button)findViewById(R.id.bsend);
        brecive = (Button)findViewById(R.id.brecive);
        bsend_recive = (Button)findViewById(R.id.bsend_recive);
        bcancel = (Button)findViewById(R.id.bcancel);
        llast= (TextView)findViewById(R.id.llast);
        // When sending is not allowed, or in quick mode, only the combined button stays visible
        // and it is relabelled as receive.
        if ( !LIB.CURRENT.SYNC_SEND || _is_quick )
        {
        	bsend.setVisibility(View.GONE);
        	brecive.setVisibility(View.GONE);
        	bsend_recive.setText(R.string.recibir);
        }
        RecallLast();        
        
        // Each listener carries its own send and receive flags: send only, receive only, or both.
        bsend.setOnClickListener( new OKListener(true, false));
        brecive.setOnClickListener( new OKListener(false, true));
        bsend_recive.setOnClickListener( new OKListener(true, true));
        bcancel.setOnClickListener( new NOKListener());
    }
    
    /**
     * Builds up to two lines, the send date first and the receive date second, by replacing the %0
     * placeholder in each string resource; the newline is added only when both dates exist.
     */
    public void RecallLast()
    {
    	String last = "";
    	if ( _cemp.hasDateSync(true) )
    		last += res.getString(R.string.last_send).replace("%0", _cemp.SYNC_EDATE);
    	if ( _cemp.hasDateSync(false) )
    		last += (last.compareTo("") != 0 ? "\n" : "") + res.getString(R.string.last_reci).replace("%0", _cemp.SYNC_RDATE);
        llast.setText(last);    	
    }

    /**
     * During a sync DoAction disables bcancel, so Back is ignored until the worker enables it
     * again; otherwise the dialog closes and the listener gets ResultCancel.
     */
    @Override
    public void onBackPressed()
    {
    	if ( !bcancel.isEnabled() )
    		return;
    	
        super.onBackPressed();
    	if ( ev != null )
    		ev.ResultCancel();
    }
    
    /**
     * One instance per button, whose flags decide which phases DoAction runs after the user
     * confirms.
     */
    class OKListener implements Button.OnClickListener
    {
    	boolean send = false;
    	boolean recive= false;
    	public OKListener(boolean send, boolean recive)
    	{
    		this.send = send;
    		this.recive = recive;
    	}
    	
    	@Override
    	public void onClick(View view)
    	{
    		// Send only picks sync_msge, send and receive picks sync_msger, and anything else
    		// picks sync_msgr.
    		int msg = send && !recive ? R.string.sync_msge : (send && recive ? R.string.sync_msger : R.string.sync_msgr);
    		// The override writes into this listener's own fields, so later clicks on the same
    		// button stay receive-only as well.
    		if ( !LIB.CURRENT.SYNC_SEND )
    		{
    			msg = R.string.sync_msgr2;
    			send = false;
    			recive = true;
    		}
    		new AlertDialog.Builder(ac).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.sync).setMessage(msg).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
    		{
    			@Override
    			public void onClick(DialogInterface dialog, int which)
    			{
    				// Turned off before the work starts so Back cannot dismiss the dialog
    				// mid-sync; the worker's final post turns it on again.
    				setCancelable(false);
    				DoAction(_cemp, send, recive);
    			}
    		}).setNegativeButton(R.string.no, null).show();
    	}
    }
    
    /**
     * Reports cancellation to the listener before closing the dialog.
     */
    class NOKListener implements Button.OnClickListener
    {
		@Override
		public void onClick(View view)
		{
	    	if ( ev != null )
	    		ev.ResultCancel();
			dismiss();
		}
    }
    
    /**
     * Returns at once: the first post disables the controls on the handler's thread, and all
     * network and database work runs on a new thread started at the end. Results come back through
     * tinfo, the progress bar and ev.ResultOK, not through a return value.
     */
    public void DoAction(final CEmpresas emp, final boolean send, final boolean recibe)
    {
    	handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				bsend.setEnabled(false);
				brecive.setEnabled(false);
				bsend_recive.setEnabled(false);
				bcancel.setEnabled(false);
				tinfo.setText(R.string.conectando);
			}
		});    	
    	
		Runnable r = new Runnable()
		{
			@Override
			public void run()
			{
				// sallok tracks export and confirmation success, salimp tracks import success, and
				// salload records whether any host connected.
				boolean sallok = true;
				boolean salimp = true;
				boolean salload = false;
				DBMysql fdb = null;
				
				// SYNC_HOST may list several hosts separated by '/'; for "h1/h2", h1 is tried
				// first and h2 only if h1 fails to open or throws.
				TextUtils.StringSplitter ss = new TextUtils.SimpleStringSplitter('/');
				ss.setString(emp.SYNC_HOST);
				for (String host : ss)
				{
					try
					{
						fdb = new DBMysql(host, emp.SYNC_PORT, emp.SYNC_BBDD, emp.SYNC_LOGIN, emp.SYNC_PWD);
						if ( !fdb.Open() )
							continue;
						
						salload = true;
						// Sets the connection to UTF-8 so text matches the utf8 charset of the
						// tables created below.
						fdb.ExecSQL("SET NAMES 'UTF8'");
						break;
					}
					catch (Exception e)
					{
						Log.e("ERROR", e.toString());
					}					
				}
				
				// With no host reachable the controls are enabled again and the thread returns
				// before any local database is opened.
				if ( !salload )
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							bsend.setEnabled(true);
							brecive.setEnabled(true);
							bsend_recive.setEnabled(true);
							bcancel.setEnabled(true);							
							tinfo.setText(R.string.conex_error);
						}
					});
					return;
				}
				
				// The second DBEmp, opened with true, holds the image tables; every is_img check
				// below routes image tables to fidb and the rest to fldb.
				DBEmp fldb = new DBEmp(ac, emp, false);
				DBEmp fidb = new DBEmp(ac, emp, true);
				
				fldb.LAST_ERROR = fidb.LAST_ERROR = "";
				
				//Comprobar si hay que crear tablas para esta conexión.
				if ( fdb.ExecSQL("CREATE TABLE IF NOT EXISTS `dc_moviles`(" +
								 "`ID_MOVIL` char(32) CHARACTER SET latin1 NOT NULL DEFAULT ''," +
								 "`ID` smallint unsigned NOT NULL AUTO_INCREMENT,"+
								 "`NOMBRE` varchar(255) NOT NULL DEFAULT ''," +
								 "`TELEFONO` varchar(255) NOT NULL DEFAULT '',"+
								 "`EMAIL` varchar(255) NOT NULL DEFAULT '',"+
								 "`FEC_ALTA` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"+
								 "`INFO` varchar(255) NOT NULL DEFAULT '',"+
								 "PRIMARY KEY(`ID`),"+
								 "KEY `IX_ID`(`ID_MOVIL`)" +
								")"+
								"ENGINE=MyISAM DEFAULT CHARSET=utf8") )
				{
					// dc_cambios is created only when the dc_moviles statement reports success.
					// Its 35 LONGTEXT columns C1 to C35 and 2 MEDIUMBLOB columns B1 and B2 are the
					// slots that an uploaded row's columns are mapped onto.
					String fields = "";
					for (int a=1;a<=35;a++) fields += "`C" + String.valueOf(a) + "` LONGTEXT,";
					for (int a=1;a<=2;a++) fields += "`B" + String.valueOf(a) + "` MEDIUMBLOB,";				
					fdb.ExecSQL("CREATE TABLE IF NOT EXISTS `dc_cambios`(" +
								"`ID` integer unsigned NOT NULL AUTO_INCREMENT," +
								"`ID_MOVIL` smallint unsigned NOT NULL," +
								"`FECHA` timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"+
								"`FILTER` varchar(5) NOT NULL DEFAULT '',"+
								"`TABLA` varchar(255) NOT NULL DEFAULT ''," +
								"`ESTADO` tinyint unsigned NOT NULL DEFAULT 0," +
								"`CONFIRMADO` tinyint unsigned NOT NULL DEFAULT 0," +
								"`CONEX` varchar(100) NOT NULL DEFAULT ''," +
								"`APLICADO` tinyint unsigned NOT NULL DEFAULT 0," +
								"`ERRORES` varchar(255) NOT NULL DEFAULT ''," +
								fields +
								"PRIMARY KEY (`ID`)," +
								"KEY `IX_ID` (`ID_MOVIL`)" +
								")" +
								"ENGINE=MyISAM DEFAULT CHARSET=utf8");
				}

				//Guardar registro, si no existe el ID movil
				int ID = fdb.GetInt("SELECT ID FROM dc_moviles WHERE ID_MOVIL='"+LIB.ID+"'");
				// A negative result means this device ID has no row yet; after the insert the ID
				// is read again to obtain the AUTO_INCREMENT value.
				if ( ID < 0)
				{
					//Insertar
					fdb.ExecSQL("INSERT INTO dc_moviles(ID_MOVIL,NOMBRE,TELEFONO,EMAIL) VALUES ( ? , ? , ? , ? ) ", new OnParameters()
					{
						@Override
						public void OnSQL(PreparedStatement ps)
						{
							try
							{
								// Parameter positions follow the column list ID_MOVIL, NOMBRE,
								// TELEFONO, EMAIL.
								ps.setString(1, LIB.ID);
								ps.setString(2, LIB.CFG.NOMBRE);
								ps.setString(3, LIB.INFO);
								ps.setString(4, LIB.CFG.EMAIL);
							}
							catch(Exception e){}
						}
					});
					ID = fdb.GetInt("SELECT ID FROM dc_moviles WHERE ID_MOVIL='"+LIB.ID+"'");
				}
				else
				{
					//Actualizar.
					OnParameters p = new OnParameters()
					{
						@Override
						public void OnSQL(PreparedStatement ps)
						{
							try
							{
								ps.setString(1, LIB.CFG.NOMBRE);
								ps.setString(2, LIB.INFO);
								ps.setString(3, LIB.CFG.EMAIL);
							}
							catch(Exception e){}
						}
					};
					// Refreshes the stored name, TELEFONO and email of an already registered
					// device, selected by its numeric ID.
					fdb.ExecSQL("UPDATE dc_moviles SET NOMBRE= ?,TELEFONO= ?,EMAIL= ? WHERE ID="+String.valueOf(ID), p);
				}
				
				//EXPORTAR (SEND)
				String sID_MOV = String.valueOf(ID);
				
				// AllTXok becomes true once any table's local rows are marked as sent and gates
				// the send date; confirmed turns false only when the confirmation URL does not
				// answer OK.
				boolean AllTXok = false;
				boolean confirmed = true;
				if ( send )
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							tinfo.setText(R.string.exportando);
						}
					});
					
					// A negative ID means registration failed, so no table is uploaded, though the
					// URL confirmation below still runs.
					if ( ID >= 0 )
					{
						// The progress state is reset so the bar measures only the rows about to
						// be uploaded.
						LP = -1;
						ResetVal();
						SetMax(0, false);
							
						//Control para mostrar máximo a enviar.
						List<String> s_enviar = new ArrayList<String>();
						s_enviar.add(CArticulos.TABLE_NAME);
						s_enviar.add(CIVA.TABLE_NAME);
						s_enviar.add(CImg.TABLE_NAME(EType.ARTICULOS));
						s_enviar.add(CImg.TABLE_NAME(EType.CLIENTES));
						s_enviar.add(CImg.TABLE_NAME(EType.PANELES));
						s_enviar.add(CImg.TABLE_NAME(EType.GRUPO1));
						s_enviar.add(CImg.TABLE_NAME(EType.GRUPO2));
						s_enviar.add(CImg.TABLE_NAME(EType.GRUPO3));
						s_enviar.add(CImg.TABLE_NAME(EType.GASTOS));
						s_enviar.add(CImg.TABLE_NAME(EType.INTERES));
						s_enviar.add(CCodBarras.TABLE_NAME);
						s_enviar.add(CZonas.TABLE_NAME);
						s_enviar.add(CFpago.TABLE_NAME);
						s_enviar.add(CClientes.TABLE_NAME);
						s_enviar.add(CDocAcc.TABLE_NAME);						
						s_enviar.add(CCtaDat.TABLE_NAME);
						s_enviar.add(CCtaDatItm.TABLE_NAME);						
						s_enviar.add(CArtMod.TABLE_NAME);
						s_enviar.add(CSerie.TABLE_NAME);
						s_enviar.add(CLiq.TABLE_NAME);
						s_enviar.add(CNotas.TABLE_NAME);
						s_enviar.add(CGrupos.TABLE_NAME(CGrupos.EType.GP1));
						s_enviar.add(CGrupos.TABLE_NAME(CGrupos.EType.GP2));
						s_enviar.add(CGrupos.TABLE_NAME(CGrupos.EType.GP3));
						s_enviar.add(CDirEnvio.TABLE_NAME);
						s_enviar.add(CDtosEsp.TABLE_NAME);
						s_enviar.add(CGastos.TABLE_NAME);
						s_enviar.add(CPanItem.TABLE_NAME);
						s_enviar.add(CPanel.TABLE_NAME);
						s_enviar.add(CPrePed.TABLE_NAME);
						s_enviar.add(CSectores.TABLE_NAME);
						
						// Runs backwards so removing an empty table does not shift the indices
						// still to be visited; each table's pending-row count is added to _MAX.
						for (int a=s_enviar.size()-1; a>=0; a--)
						{
							String sync = s_enviar.get(a);

							//Las tablas de imágenes van en la otra base de datos.
							boolean is_img = CImg.IsTable(EType.ARTICULOS, sync) || CImg.IsTable(EType.CLIENTES, sync) ||
											 CImg.IsTable(EType.PANELES, sync) || CImg.IsTable(EType.INTERES, sync) ||
											 CImg.IsTable(EType.GASTOS, sync) ||
											 CImg.IsTable(EType.GRUPO1, sync) || CImg.IsTable(EType.GRUPO2, sync) ||
											 CImg.IsTable(EType.GRUPO3, sync);
							
							// Counts rows whose SYNC is nonzero in whichever database holds the
							// table.
							int c = 0;
							if ( is_img )
								c = fidb.GetInt("SELECT COUNT(*) FROM "+sync+" WHERE SYNC<>0", null);
							else
								c = fldb.GetInt("SELECT COUNT(*) FROM "+sync+" WHERE SYNC<>0", null);
							
							SetMax(c, true);
							if ( c <= 0 )
								s_enviar.remove(a);
						}
						
						//Enviar las tablas.
						for (int a=s_enviar.size()-1; a>=0; a--)
						{
							String sync = s_enviar.get(a);
							//Registro de cambios.
							boolean is_img = CImg.IsTable(EType.ARTICULOS, sync) || CImg.IsTable(EType.CLIENTES, sync) ||
											 CImg.IsTable(EType.PANELES, sync) || CImg.IsTable(EType.INTERES, sync) ||
											 CImg.IsTable(EType.GRUPO1, sync) || CImg.IsTable(EType.GRUPO2, sync) ||
											 CImg.IsTable(EType.GRUPO3, sync) || CImg.IsTable(EType.GASTOS, sync);
							// For image tables the LOGO and TLOGO columns are sent as binary into
							// the B columns instead of as text.
							String []fix_blob = null;
							if ( is_img )
								fix_blob = new String[]{"LOGO", "TLOGO"};
									
							// Fixed leading values for each inserted row; for device ID 7, filter
							// 2 and table T it reads 7,'2',USER(),'T', matching
							// ID_MOVIL,FILTER,CONEX,TABLA.
							final String SV = sID_MOV +"," + "'"+LIB.CURRENT.SYNC_FILTER+"',USER(),'"+sync+"'";
							// IDS_INS collects the remote IDs of rows inserted for this table, so
							// they can be confirmed or deleted together; IDS_ERR is used only for
							// its size, one entry per failed insert.
							final List<String> IDS_INS = new ArrayList<String>();
							final List<Integer> IDS_ERR = new ArrayList<Integer>();
							final String []ffix_blob = fix_blob;
							final DBMysql ffdb = fdb;
							IOnCursor oc = new IOnCursor()
							{
								// Cursor column indices that must be bound as bytes rather than
								// strings.
								final List<Integer> fintx_blob = new ArrayList<Integer>();

								int maxcc = 0;
								String fields = null;
								String qms = null;
								
								@Override
								public void onCursor(final Cursor cur)
								{
									// The column list and placeholders are built once, from the
									// first row's cursor, and reused for every later row of the
									// same table.
									if ( fields == null )
									{
										fields = "";
										qms = "";
										
										String []cn = cur.getColumnNames();
										maxcc = cn.length;
										int ixb = 1;
										int ixt = 1;										
										// For a table with columns COD, NOMBRE, SYNC this yields
										// fields ",C1,C2,ESTADO" and qms ", ? , ? , ? ". Blob
										// columns take B1 and B2 in order, and other columns take
										// C1 onward.
										for (int a=0;a<maxcc;a++)
										{
											String nom = cn[a];
											// The local SYNC flag goes into ESTADO, so the server
											// can tell what kind of change each row carries.
											if ( nom.compareTo("SYNC") == 0  )
												fields += ",ESTADO";
											else
											{
												boolean is_blob = false;
												if ( ffix_blob != null )
													for (int b=ffix_blob.length-1;b>=0 && !is_blob; b--)
														if ( ffix_blob[b].compareTo(nom) == 0 ) is_blob = true;

												if ( is_blob )
												{
													fields += ",B"+String.valueOf(ixb);
													fintx_blob.add(a);
													ixb++;												
												}
												else
												{
													fields +=  ",C"+String.valueOf(ixt);
													ixt++;
												}
											}
											// One placeholder per cursor column, SYNC included, so
											// parameter b+1 always lines up with cursor column b.
											qms += ", ? ";
										}
									}
									
									// A result of exactly 1 counts as success; LAST_INSERT_ID,
									// queried on the same connection, then gives the new
									// dc_cambios row's ID.
									if ( ffdb.ExecSQL("INSERT INTO dc_cambios(" +
											  		  "ID_MOVIL,FILTER,CONEX,TABLA" + fields +
											  		  ")VALUES("+SV+qms+")", new OnParameters()
									{
										@Override
										public void OnSQL(PreparedStatement ps)
										{
											try
											{
												for (int b = 0; b < maxcc; b++)
												{
													// Columns listed in fintx_blob are bound with
													// setBytes, and every other column is bound as a
													// string.
													if ( fintx_blob.contains(b) )
														ps.setBytes(b + 1, cur.getBlob(b));
													else
														ps.setString(b + 1, cur.getString(b));
												}													
											}
											catch (Exception e)
											{
											}
										}
									}) == 1 )
										IDS_INS.add(String.valueOf(ffdb.GetInt("SELECT LAST_INSERT_ID()")));
									else
										IDS_ERR.add(1);
									
									SetPg();
								}
							};
							
							// Walks only the pending rows, those with SYNC<>0, feeding each to the
							// cursor callback above.
							if ( is_img )
								fidb.Get(sync, new String[]{"*"}, "SYNC<>0", null, null, null, oc, false);
							else
								fldb.Get(sync, new String[]{"*"}, "SYNC<>0", null, null, null, oc, false);
							
							// Local rows are marked as sent (SYNC=0) only when every row of this
							// table reached the server; rows deleted on the device (SYNC=3) are
							// dropped first.
							if ( IDS_ERR.size() > 0 ) sallok = false;
							// Inside one local transaction, rows flagged ESync.DEL are removed
							// first and every remaining row gets SYNC=0, so neither kind is sent
							// again.
							if ( sallok )
							{
								ContentValues cv = new ContentValues();
								cv.put("SYNC", 0);
								if ( is_img )
								{
									fidb.StartTransaction();
									fidb.DeleteAll(sync, ESync.DEL);
									fidb.Update(sync, cv, null, null);
									fidb.EndTransaction(true);									
								}
								else
								{
									fldb.StartTransaction();
									fldb.DeleteAll(sync, ESync.DEL);
									fldb.Update(sync, cv, null, null);
									fldb.EndTransaction(true);									
								}
								AllTXok = true;
							}
							
							//Lista de IDs insertados.
							int b = IDS_INS.size();
							String sList = "";
							for (int x=0;x<b;x++)
								sList += (x == 0 ? "" : ",") + IDS_INS.get(x);
							
							IDS_INS.clear();
							// On success the uploaded rows are marked CONFIRMADO=1; on failure the
							// rows already inserted for this table are deleted from the server.
							if ( sallok )
							{
								//La tabla se ha transmitido correctamente.
								fdb.ExecSQL("UPDATE dc_cambios SET CONFIRMADO=1 WHERE ID IN(" + sList + ")", null);
							}
							else if ( sList.length() > 0 )
								fdb.ExecSQL("DELETE FROM dc_cambios WHERE ID IN("+sList+")", null);
							
							// Once a table fails no later table is sent; sallok stays false, which
							// also skips the import phase.
							if ( !sallok ) break;
						}						
					}
						
					// An optional HTTP confirmation step, reached only when sending was requested,
					// posts the direction flags, filter and device identity.
					if ( emp.SYNC_URLOK != null && emp.SYNC_URLOK.length() > 0 )
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								tinfo.setText(R.string.confirmando);
							}
						});
						
						List<NameValuePair> data = new ArrayList<NameValuePair>();
						data.add(new BasicNameValuePair("S", send ? "1" : "0"));
						data.add(new BasicNameValuePair("R", recibe ? "1" : "0"));
						data.add(new BasicNameValuePair("FL", String.valueOf(emp.SYNC_FILTER)));
						data.add(new BasicNameValuePair("ID", LIB.ID));
						data.add(new BasicNameValuePair("IN", LIB.INFO));
						data.add(new BasicNameValuePair("NM", LIB.CFG.NOMBRE));
						data.add(new BasicNameValuePair("ML", LIB.CFG.EMAIL));
						// This local res shadows the Resources field for the rest of this block.
						String res = LIB.DownloadWithPost(emp.SYNC_URLOK, data);
						//El servidor no confirma la transferencia (solo cuenta la primera línea).
						if ( res == null || res.split("\r?\n", 2)[0].compareTo("OK") != 0 )
						{
							sallok = false;
							confirmed = false;
						}
					}
				}
					
				// Import runs only if it was requested and nothing in the send phase failed.
				if ( recibe && sallok )
				{
					// Every table on the server is listed and then kept only if it matches a known
					// sync table.
					List<String> tlist = fdb.GetList("SHOW TABLES");
					CArticulos carticulos = new CArticulos();
					CIVA civa = new CIVA();
					CCodBarras ccod = new CCodBarras();
					CZonas czonas = new CZonas();
					CGrupos cgr1 = new CGrupos(CGrupos.EType.GP1);
					CFpago cpago = new CFpago();
					CDirEnvio direnvio = new CDirEnvio();
					CClientes cclientes = new CClientes();
					CDtosEsp cdtosesp = new CDtosEsp();
					CPanel cpanel = new CPanel();
					CPanItem cpanitem = new CPanItem();
					CDocAcc cdacc = new CDocAcc();
					CCtaDat cdat = new CCtaDat();
					CCtaDatItm cdatitm = new CCtaDatItm();
					CArtMod cmod = new CArtMod();
					CSerie cserie = new CSerie();
					CLiq cliq = new CLiq();
					CNotas cnotas = new CNotas();
					CPrePed pedido = new CPrePed();					
					CSectores csectores = new CSectores();
					CHistoricoFil chilfil = new CHistoricoFil();
					CObsLin cobslin = new CObsLin();

					//MD5.
					String FFILTER = "";					
					// With filter 4 this becomes " WHERE FILTER=0 OR FILTER=4", so shared rows and
					// this filter's rows are read; filter 0 reads every row.
					if ( emp.SYNC_FILTER != 0 ) FFILTER =" WHERE FILTER=0 OR FILTER="+String.valueOf(emp.SYNC_FILTER);
					final Map<String, MD5Table> MD5_tengo = new HashMap<String, MD5Table>();
					final Map<String, MD5Table> MD5_enviar = new HashMap<String, MD5Table>();
					// Loads the locally stored hash of each table, keyed by the upper-cased table
					// name so that lookups with tablecmp match.
					IOnCursor ICS_MD5 = new IOnCursor()
					{
						@Override
						public void onCursor(Cursor cur)
						{
							MD5Table m = new MD5Table();
							m.TABLA = cur.getString(0).toUpperCase();
							m.MD5 = cur.getString(1);
							MD5_tengo.put(m.TABLA, m);
						}
					};					

					fldb.Get(MD5Table.TABLE_NAME, new String[]{"TABLA","MD5"}, null, null, null, null, ICS_MD5, false);
					
					// _MAX starts at 1 and each changed table's row count is added to it.
					LP = -1;
					ResetVal();
					SetMax(1, false);					
					
					// Backward again so unmatched or unchanged tables can be removed in place; the
					// first check that matches decides the field list.
					for (int a=tlist.size()-1;a>=0;a--)
					{
						final String tablecmp_o = tlist.get(a);
						String fields = "COD,CRC";
						String tablecmp = tablecmp_o.toUpperCase();
						boolean findTab = false;
						
						if ( !findTab && CEmpresas.IsSync(tablecmp) )
						{
							fields = CEmpresas.GetMysqlFields();
							findTab = true;
						}						
						if ( !findTab && IsSync(tablecmp, carticulos) )
						{
							fields = CArticulos.GetMysqlFields();
							findTab = true;
						}
						if ( !findTab && IsSync(tablecmp, civa) )
						{
							fields = CIVA.GetMysqlFields();
							findTab = true;
						}
						if ( !findTab && IsSync(tablecmp, ccod) )
						{
							fields = CCodBarras.GetMysqlFields();
							findTab = true;
						}
						if ( !findTab && IsSync(tablecmp, pedido) )
						{
							fields = CPrePed.GetMysqlFields();
							findTab = true;
						}
						// Quick mode skips every remaining table kind, so those tables fall to the
						// removal below.
						if ( !_is_quick )
						{
							if ( !findTab && IsSync(tablecmp, cgr1) )
							{
								fields = CGrupos.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cclientes) )
							{
								fields = CClientes.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cdtosesp) )
							{
								fields = CDtosEsp.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cpanel) )
							{
								fields = CPanel.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cpanitem) )
							{
								fields = CPanItem.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, czonas) )
							{
								fields = CZonas.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cpago) )
							{
								fields = CFpago.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, direnvio) )
							{
								fields = CDirEnvio.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cobslin) )
							{
								fields = CObsLin.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cserie) )
							{
								fields = CSerie.GetMysqlFields();
								findTab = true;
							}		
							if ( !findTab && IsSync(tablecmp, cliq) )
							{
								fields = CLiq.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cnotas) )
							{
								fields = CNotas.GetMysqlFields();
								findTab = true;
							}	
							if ( !findTab && IsSync(tablecmp, csectores) )
							{
								fields = CSectores.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, chilfil) )
							{
								fields = CHistoricoFil.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cdat) )
							{
								fields = CCtaDat.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cdatitm) )
							{
								fields = CCtaDatItm.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cmod) )
							{
								fields = CArtMod.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && CImg360.IsSync(tablecmp) )
							{
								fields = "COD,CRC";
								findTab = true;
							}
							if ( !findTab && IsSync(tablecmp, cdacc) )
							{
								fields = CDocAcc.GetMysqlFields();
								findTab = true;
							}
							if ( !findTab && CImg.IsSync(EType.GRUPO1, tablecmp) )
							{
								fields = "COD,CRC";
								findTab = true;
							}
							if ( !findTab && CImg.IsSync(EType.GRUPO2, tablecmp) )
							{
								fields = "COD,CRC";
								findTab = true;
							}
							if ( !findTab && CImg.IsSync(EType.GRUPO3, tablecmp) )
							{
								fields = "COD,CRC";
								findTab = true;
							}
							if ( !findTab && CImg.IsSync(EType.INTERES, tablecmp) )
							{
								fields = "COD,CRC";
								findTab = true;
							}
							if ( !findTab && CImg.IsSync(EType.PANELES, tablecmp) )
							{
								fields = "COD,CRC";
								findTab = true;
							}
							if ( !findTab && CImg.IsSync(EType.ARTICULOS, tablecmp) )
							{
								fields = "COD,CRC";
								findTab = true;
							}
							// Client image tables keep the default "COD,CRC" field list.
							if ( !findTab && CImg.IsSync(EType.CLIENTES, tablecmp) )
								findTab = true;
							if ( !findTab && CHistorico.IsSync(CHistorico.EType.LINEAS, tablecmp) )
							{
								fields = CHistorico.GetMysqlFields(CHistorico.EType.LINEAS);
								findTab = true;
							}
							if ( !findTab && CHistorico.IsSync(CHistorico.EType.DOCUMENTOS, tablecmp) )
							{
								fields = CHistorico.GetMysqlFields(CHistorico.EType.DOCUMENTOS);
								findTab = true;
							}
							if ( !findTab && CHistorico.IsSync(CHistorico.EType.FACTURAS, tablecmp) )
							{
								fields = CHistorico.GetMysqlFields(CHistorico.EType.FACTURAS);
								findTab = true;
							}
							if ( !findTab && CHistorico.IsSync(CHistorico.EType.RECIBOS, tablecmp) )
							{
								fields = CHistorico.GetMysqlFields(CHistorico.EType.RECIBOS);
								findTab = true;
							}
						}
						// Tables that are not recognised, or have no field list, are dropped from
						// the import.
						if ( !findTab || fields.length() <= 0)
						{
							tlist.remove(a);
							continue;
						}

						MD5Table md5L = MD5_tengo.get(tablecmp);
						// Hashes each row as the MD5 of "FILTER,field1,field2,…", concatenates the
						// binary hashes and hashes the result; an empty table gives the MD5 of ''.
						// COUNT supplies the rows for progress.
						String mdsq = "SELECT SQL_CACHE"+
									  " CAST(MD5(IFNULL((GROUP_CONCAT(UNHEX(MD5(CONCAT_WS(',',CAST(FILTER AS CHAR),"+fields+"))))),''))AS CHAR)MD5,"+
									  "COUNT(*) COUNT" +
									  " FROM "+tablecmp_o+ FFILTER;
						
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								tinfo.setText(res.getString(R.string.check_md5).replace("%0", "'"+tablecmp_o+"'"));
							}
						});					
						Object []mmd5 =	fdb.GetRow(mdsq);
						String md5_REMOTO = mmd5 == null ? null : mmd5[0].toString();
						// A table is imported when there is no stored hash, no remote hash, or the
						// two differ; a matching hash skips it.
						if ( md5L == null || md5_REMOTO == null || md5_REMOTO.compareTo(md5L.MD5) != 0 )
						{
							// The remote hash is stored after a successful import so an unchanged
							// table is skipped next time; without it SaveMd5 receives "" and
							// clears the stored hash.
							if ( md5_REMOTO != null )
								MD5_enviar.put(tablecmp, new MD5Table(tablecmp, md5_REMOTO));
							if ( mmd5 != null )
							{
								int n = Integer.parseInt(mmd5[1].toString());
								SetMax(n, true);
							}
						}
						else
							tlist.remove(a);
					}
					
					// faddmd5 is true only when at least one remote hash was gathered; without
					// one, no hash is saved after import.
					final boolean faddmd5 = MD5_enviar.size() > 0;
					final DBMysql ffdb = fdb;
					final DBEmp ffldb = fldb;
					final DBEmp ffidb = fidb;
					// The sync state passed to every imported object, for rows that come from the
					// server.
					final ESync fetp = ESync.NONE;
					String accion_eb = "";
					int ntablas = 0;
					int nfilas = 0;
					
					// Both local transactions start before any table is cleared, so each
					// delete-and-reload is ended together by EndTransaction(salimp) below.
					if ( tlist.size() > 0 )
					{
						fldb.StartTransaction();
						fidb.StartTransaction();							
						// The loop stops at the first table whose import fails.
						for (int a=tlist.size()-1; a>=0 && salimp; a--)
						{
							final String tabla_orig = tlist.get(a);
							final String tabla = tabla_orig.toUpperCase();
							// The hash to store after this table imports, or "" when none was
							// gathered.
							final String FMD5 = faddmd5 && MD5_enviar.containsKey(tabla) ? MD5_enviar.get(tabla).MD5 : "";
							
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									tinfo.setText(res.getString(R.string.importando_tab).replace("%0", "'"+tabla_orig+"'"));
								}
							});
							// -1 stays when no branch runs a query, and any negative count is
							// treated as a failed import.
							int filas = -1;
							String del_tab = null;
							String SELW = " FROM "+tabla_orig + FFILTER;
							if ( CEmpresas.IsSync(tabla) )
							{
								// Company data overwrites LIB.CURRENT by JDBC column position 1 to
								// 24, so the order of CEmpresas.GetMysqlFields must match these
								// indices; null text columns keep the current value.
								filas = ffdb.Get("SELECT SQL_CACHE "+CEmpresas.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										DBGen fdb = null;
										boolean read = false;
										try
										{
											String q1 = cur.getString(1);
											if (q1 != null ) LIB.CURRENT.NAME = q1;

											String q2 = cur.getString(2);
											if (q2 != null ) LIB.CURRENT.INFO = q2;
											
											String q3 = cur.getString(3);
											if (q3 != null ) LIB.CURRENT.CIF = q3;
											
											String q4 = cur.getString(4);
											if (q4 != null ) LIB.CURRENT.WEB = q4;
											
											String q5 = cur.getString(5);
											if (q5 != null ) LIB.CURRENT.PHONE = q5;
											
											String q6 = cur.getString(6);
											if (q6 != null ) LIB.CURRENT.PWD_ENTER = q6;

											String q7 = cur.getString(7);
											if (q7 != null ) LIB.CURRENT.MENUS = q7;

											String q8 = cur.getString(8);
											if (q8 != null ) LIB.CURRENT.DESC_G1 = q8;
											
											String q9 = cur.getString(9);
											if (q9 != null ) LIB.CURRENT.DESC_G2 = q9;
											
											String q10 = cur.getString(10);
											if (q10 != null ) LIB.CURRENT.DESC_G3 = q10;

											String q11 = cur.getString(11);
											if (q11 != null ) LIB.CURRENT.SYNC_URLOK = q11;
											
											String q12 = cur.getString(12);
											if (q12 != null ) LIB.CURRENT.PUEDES = q12;
											
											String q13 = cur.getString(13);
											if (q13 != null ) LIB.CURRENT.FTP_BAK.HOST = q13;
											
											String q14 = cur.getString(14);
											if (q14 != null ) LIB.CURRENT.FTP_BAK.PORT = Integer.parseInt(q14);
											
											String q15 = cur.getString(15);
											if (q15 != null ) LIB.CURRENT.FTP_BAK.USER = q15;
											
											String q16 = cur.getString(16);
											if ( q16 != null ) LIB.CURRENT.FTP_BAK.PASSWORD = q16;
											
											String q17 = cur.getString(17);
											if ( q17 != null ) LIB.CURRENT.FTP_BAK.PATH = q17;
												 
											// The logo is replaced even when the column is null.
											byte []q18 = cur.getBytes(18);
											LIB.CURRENT.LOGO = q18;
											
											// JDBC getInt returns 0 for SQL NULL, so missing
											// limits become 0.
											LIB.CURRENT.MAX_CLI = cur.getInt(19);
											LIB.CURRENT.MAX_ART = cur.getInt(20);
											
											String q21 = cur.getString(21);
											if (q21 != null) LIB.CURRENT.PWD_ADMIN = q21;
											
											String q22 = cur.getString(22);
											if (q22 != null) LIB.CURRENT.PWD_LOCK = q22;

											String q23 = cur.getString(23);
											// Only the text "1" enables sending; any other number
											// disables it.
											if (q23 != null) LIB.CURRENT.SYNC_SEND = Integer.parseInt(q23) == 1;

											String q24 = cur.getString(24);
											if (q24 != null) LIB.CURRENT.SYNC_HDOWN = q24;
											
											// A separate DBGen saves the company, and the finally
											// block closes it even when the save throws.
											fdb = new DBGen(ac);
											read = fdb.EmpSave(LIB.CURRENT, false, true, true);
										}
										catch(Exception e)
										{
											// Any exception while reading the row, a number parse
											// included, returns false for this row.
											return false;
										}
										finally
										{
											if ( fdb != null ) fdb.Close();
										}
										SetPg();
										return read;
									}
								});
							}
							else if ( IsSync(tabla, carticulos) )
							{
								//Opción de eliminar todo.
								CArticulos.DeleteAll(ffldb);
								// Each standard table follows the same pattern: local rows are
								// removed, then every remote row is built with CreateFromMysql and
								// saved. A failed save returns false, and a negative count later
								// marks the import failed.
								filas = ffdb.Get("SELECT SQL_CACHE "+CArticulos.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CArticulos ce = CArticulos.CreateFromMysql(cur, fetp);
										boolean br = CArticulos.Save(ffldb, ce, false, true);
										if ( !br )
											return false;
										SetPg();
										return true;
									}
								});							
							}
							else if( IsSync(tabla, direnvio) )
							{
								CDirEnvio.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CDirEnvio.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CDirEnvio ce = CDirEnvio.CreateFromMysql(cur, fetp);
										boolean br = CDirEnvio.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}							
							else if( IsSync(tabla, cdacc) )
							{
								CDocAcc.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CDocAcc.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CDocAcc ce = CDocAcc.CreateFromMysql(cur, fetp);
										boolean br = CDocAcc.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if( IsSync(tabla, cliq) )
							{
								CLiq.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CLiq.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CLiq ce = CLiq.CreateFromMysql(cur, fetp);
										boolean br = CLiq.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if( IsSync(tabla, pedido) )
							{
								CPrePed.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CPrePed.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CPrePed ce = CPrePed.CreateFromMysql(cur, fetp);
										boolean br = CPrePed.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if( IsSync(tabla, cserie) )
							{
								CSerie.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CSerie.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CSerie ce = CSerie.CreateFromMysql(cur, fetp);
										boolean br = CSerie.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if( IsSync(tabla, cobslin) )
							{
								CObsLin.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CObsLin.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										// Observation lines also receive the row number as an
										// extra argument.
										CObsLin ce = CObsLin.CreateFromMysql(cur, fetp, record);
										boolean br = CObsLin.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if( IsSync(tabla, chilfil) )
							{
								CHistoricoFil.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CHistoricoFil.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CHistoricoFil ce = CHistoricoFil.CreateFromMysql(cur, fetp);
										boolean br = CHistoricoFil.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if( IsSync(tabla, cdatitm) )
							{
								CCtaDatItm.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CCtaDatItm.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CCtaDatItm ce = CCtaDatItm.CreateFromMysql(cur, fetp);
										boolean br = CCtaDatItm.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if( IsSync(tabla, cpago) )
							{
								CFpago.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CFpago.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CFpago ce = CFpago.CreateFromMysql(cur, fetp);
										boolean br = CFpago.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});								
							}
							else if( IsSync(tabla, czonas) )
							{
								CZonas.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CZonas.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CZonas ce = CZonas.CreateFromMysql(cur, fetp);
										boolean br = CZonas.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});	
							}
							else if( IsSync(tabla, cmod) )
							{
								CArtMod.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CArtMod.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CArtMod ce = CArtMod.CreateFromMysql(cur, fetp);
										boolean br = CArtMod.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if ( IsSync(tabla, cgr1) )
							{
								// One remote group table feeds four local group kinds, so all four
								// are cleared before reloading.
								CGrupos.DeleteAll(ffldb, CGrupos.EType.GP1);
								CGrupos.DeleteAll(ffldb, CGrupos.EType.GP2);
								CGrupos.DeleteAll(ffldb, CGrupos.EType.GP3);
								CGrupos.DeleteAll(ffldb, CGrupos.EType.CGP1);
								
								filas = ffdb.Get("SELECT SQL_CACHE "+CGrupos.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CGrupos ce = CGrupos.CreateFromMysql(cur, fetp);
										boolean br = CGrupos.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if ( IsSync(tabla, cclientes) )
							{
								CClientes.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CClientes.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CClientes ce = CClientes.CreateFromMysql(cur, fetp);
										boolean br = CClientes.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});	
							}
							else if ( IsSync(tabla, civa) )
							{
								CIVA.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CIVA.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CIVA ce = CIVA.CreateFromMysql(cur, fetp);
										boolean br = CIVA.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if( IsSync(tabla, cdat) )
							{
								CCtaDat.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CCtaDat.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CCtaDat ce = CCtaDat.CreateFromMysql(cur, fetp);
										boolean br = CCtaDat.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if( IsSync(tabla, cnotas) )
							{
								CNotas.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CNotas.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										// Notes take the row number as well.
										CNotas ce = CNotas.CreateFromMysql(cur, fetp, record);
										boolean br = CNotas.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});								
							}
							else if( IsSync(tabla, csectores) )
							{
								CSectores.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CSectores.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CSectores ce = CSectores.CreateFromMysql(cur, fetp);
										boolean br = CSectores.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});								
							}
							else if( IsSync(tabla, cdtosesp) )
							{
								CDtosEsp.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CDtosEsp.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										// Special discounts are also built with the row number.
										CDtosEsp ce = CDtosEsp.CreateFromMysql(cur, fetp, record);
										boolean br = CDtosEsp.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}
							else if( IsSync(tabla, cpanel) )
							{
								CPanel.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CPanel.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CPanel ce = CPanel.CreateFromMysql(cur, fetp);
										boolean br = CPanel.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});								
							}
							else if( IsSync(tabla, cpanitem) )
							{
								CPanItem.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CPanItem.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										// Panel items take the row number too.
										CPanItem ce = CPanItem.CreateFromMysql(cur, fetp, record);
										boolean br = CPanItem.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});								
							}
							else if ( CImg.IsSync(EType.ARTICULOS, tabla) ||
									  CImg.IsSync(EType.CLIENTES, tabla) ||
									  CImg.IsSync(EType.PANELES, tabla) ||
									  CImg.IsSync(EType.INTERES, tabla) ||
									  CImg.IsSync(EType.GRUPO1, tabla) ||
									  CImg.IsSync(EType.GRUPO2, tabla) ||
									  CImg.IsSync(EType.GRUPO3, tabla) ||
									  CImg360.IsSync(tabla)
									)
							{
								// The first image type that matches is chosen; ARTICULOS is the
								// fallback, and a 360 table also lands on it but only uses the
								// CImg360 path.
								final EType fitp = 
									CImg.IsSync(EType.GRUPO1, tabla) ? EType.GRUPO1 :
									CImg.IsSync(EType.GRUPO2, tabla) ? EType.GRUPO2 :
									CImg.IsSync(EType.GRUPO3, tabla) ? EType.GRUPO3 :
								    CImg.IsSync(EType.CLIENTES, tabla) ? EType.CLIENTES :
									CImg.IsSync(EType.PANELES, tabla) ? EType.PANELES : 
									CImg.IsSync(EType.INTERES, tabla) ? EType.INTERES : EType.ARTICULOS;

								// A 360 table stores each frame as its own row under
								// CImg360.TABLE_NAME.
								final boolean is360 = CImg360.IsSync(tabla);
								final String fnametab = is360 ? CImg360.TABLE_NAME : CImg.TABLE_NAME(fitp);
								//Marcar todos para eliminar.
								ContentValues cvm = new ContentValues();
								// Every local image is first marked SYNC=3; rows confirmed below
								// are set back to 0, and any still at 3 afterwards are deleted.
								cvm.put("SYNC", 3);
								ffidb.Update(fnametab, cvm, null, null);
								OnCursor oc = new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										try
										{
											String cod = cur.getString(1);
											long crc = cur.getLong(2);

											// Images are downloaded only when the local CRC
											// differs from the remote one. With local A and B and
											// remote A (same CRC) and C, A is kept, C is
											// downloaded, and B keeps SYNC=3 and is deleted.
											if ( (is360 ? CImg360.GetCRC(ffidb, cod) : CImg.GetCRC(ffidb, fitp, cod))  != crc )
											{
												// The blob is fetched per code with a bound
												// parameter, and only for changed images.
												byte []im = ffdb.GetBytes("SELECT SQL_CACHE IMG FROM "+tabla_orig+" WHERE COD= ?", new String[]{cod});
												if ( im != null )
												{
													if ( is360 )
													{
														// The 360 payload is split into frames and each
														// frame is saved with its index a; a null split
														// result saves nothing.
														C360 fp = C360.Create(im);
														if ( fp != null )
														{
															int maxb = fp.getCount();
															for (int a=0;a<maxb;a++)
															{
																CImg360 cie = new CImg360(cod, a, fp.GetBuffer(a), crc, fetp);
																if ( !CImg360.Save(ffidb, cie, true, true) )
																	return false;
															}
														}
													}
													else
													{
														CImg ci = new CImg(fitp, cod, im, null, crc, fetp);
														boolean br = CImg.Save(ac, ffidb, ci, true, true);
														if ( !br ) return false;
													}
												}
											}
											else
											{
												//Marcar para no eliminar.
												ContentValues cv = new ContentValues();
												cv.put("SYNC", 0);
												ffidb.Update(fnametab, cv, "COD= ?", new String[]{cod});
											}
										}
										catch(Exception e)
										{
											// An image exception is logged and fails that row.
											Log.e("IMAGE", e.toString());
											return false;
										}										
										SetPg();
										return true;
									}
								};
								// Only codes and CRCs are listed from the server; the image bytes
								// come separately per changed code.
								filas = ffdb.Get("SELECT SQL_CACHE COD,CRC"+SELW, oc);
								del_tab = fnametab;
							}
							else if ( IsSync(tabla, ccod) )
							{
								CCodBarras.DeleteAll(ffldb);
								filas = ffdb.Get("SELECT SQL_CACHE "+CCodBarras.GetMysqlFields()+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CCodBarras ce = CCodBarras.CreateFromMysql(cur, fetp);
										boolean br = CCodBarras.Save(ffldb, ce, false, true);
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}							
							else if ( CHistorico.IsSync(CHistorico.EType.LINEAS, tabla) ||
									  CHistorico.IsSync(CHistorico.EType.DOCUMENTOS, tabla) ||
									  CHistorico.IsSync(CHistorico.EType.FACTURAS, tabla) ||
									  CHistorico.IsSync(CHistorico.EType.RECIBOS, tabla)
									)
							{
								//Delete All.
								CHistorico.EType htp = CHistorico.EType.LINEAS;
								// LINEAS is the default, and each later match overrides it.
								if ( CHistorico.IsSync(CHistorico.EType.DOCUMENTOS, tabla) )  htp = CHistorico.EType.DOCUMENTOS;
								if ( CHistorico.IsSync(CHistorico.EType.FACTURAS, tabla) )  htp = CHistorico.EType.FACTURAS;
								if ( CHistorico.IsSync(CHistorico.EType.RECIBOS, tabla) )  htp = CHistorico.EType.RECIBOS;
								CHistorico.DeleteAll(ffldb, htp);
								final CHistorico.EType fhtp = htp;
																
								filas = ffdb.Get("SELECT SQL_CACHE "+CHistorico.GetMysqlFields(htp)+SELW, new OnCursor()
								{
									@Override
									public boolean OnRow(ResultSet cur, int record)
									{
										CHistorico ce = CHistorico.CreateFromMysql(fhtp, cur, fetp);
										boolean br = CHistorico.Save(ffldb, ce, false, true); 
										if ( !br ) return false;
										SetPg();
										return true;
									}
								});
							}							
							else
								continue;
							
							// Appends a line "table=rows" for each imported table, giving for
							// example "T1=120\nT2=3" in the log.
							accion_eb += (accion_eb.length() == 0 ? "" : "\n") + tabla_orig + "=" + String.valueOf(filas);
							ntablas++;
							// Failed tables add 0 to the total row count.
							nfilas += filas < 0 ? 0 : filas;

							// A negative count ends the import loop and rolls both transactions
							// back through EndTransaction(false); on success the new hash is
							// stored.
							if ( filas < 0 )
								salimp = false;
							else if ( faddmd5 )
							{
								//Evitar descargar la tabla de nuevo
								SaveMd5(ffldb, tabla, FMD5);
							}

							//Eliminar imagenes que ya no están.
							if ( del_tab != null )
								ffidb.Delete(del_tab, "SYNC=3", null, true);
						}
					}
					
					// The last error of each of the three databases is appended to the summary as
					// an "ERROR=" line.
					String accion_bd = fdb.GetLastError();
					if ( accion_bd != null && accion_bd.length() > 0 )
						accion_eb += (accion_eb.length() == 0 ? "" : "\n") + "ERROR="+accion_bd;
					
					accion_bd = fldb.GetLastError();
					if ( accion_bd != null && accion_bd.length() > 0 )
						accion_eb += (accion_eb.length() == 0 ? "" : "\n") + "ERROR="+accion_bd;
					
					accion_bd = fidb.GetLastError();
					if ( accion_bd != null && accion_bd.length() > 0 )
						accion_eb += (accion_eb.length() == 0 ? "" : "\n") + "ERROR="+accion_bd;

					//Generar LOG en MySQL.
					String iSQL =
							  "INSERT INTO dc_cambios(" +
							  "ID_MOVIL,FILTER,CONEX,TABLA,ESTADO,APLICADO,C1,C2,B1,B2" +
							  ")VALUES("+
							  sID_MOV + "," + "'"+LIB.CURRENT.SYNC_FILTER+"',USER(),'SYNC',1,1,"+
							  String.valueOf(ntablas)+","+
							  String.valueOf(nfilas)+","+
							  "'"+accion_eb.replace('\'', '"')+"',"+
							  "NULL"+
							  ")";
					fdb.ExecSQL(iSQL, null);
					
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							tinfo.setText(R.string.aplicando);
						}
					});					
					//Confirmar transacciones.
		    		fldb.EndTransaction(salimp);
		    		fidb.EndTransaction(salimp);
		    		SetPg();					
				}
				else
					salimp = true;

	    		// Dates are saved only if the server confirmation, when one ran, answered OK.
	    		if ( (sallok || salimp) && confirmed )
	    		{
            		//Guardar fecha de sincronización.
	    			Calendar c = Calendar.getInstance();
	    			// Formatted with the device's default locale date-time style, the same text
	    			// RecallLast later shows.
	    			String fecha = DateFormat.getDateTimeInstance().format(c.getTime());
	    			
	    			DBGen fldbe = new DBGen(ac);
	    			// The send date is set only after at least one table's local rows were marked
	    			// as sent.
	    			if ( AllTXok )
	    				LIB.CURRENT.SYNC_EDATE = fecha;
	    			
	    			if ( salimp && recibe )
	    			{
	    				// Must run before the local databases are closed below, since it receives
	    				// both of them.
	    				LIB.CURRENT.RecallImgF2(fldb, fidb);
	    				LIB.CURRENT.SYNC_RDATE = fecha;
	    			}
	    			fldbe.EmpSave(LIB.CURRENT, false, false, true);
	    			fldbe.Close();
	    		}
				// All three connections are closed here on every path that reached the local
				// databases.
				fdb.Close();
				fldb.Close();
				fidb.Close();
				
				final boolean fsallok = sallok;
				final boolean fsalimp = salimp;
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// On full success the info text is cleared and Cancel becomes Exit;
						// otherwise an error is shown, and when both phases failed the import
						// error wins because it is set last.
						if ( fsallok && fsalimp )
						{
							tinfo.setText("");
							bcancel.setText(R.string.exit);
						}
						else
						{
							if ( !fsallok ) tinfo.setText(R.string.exp_error);
							if ( !fsalimp ) tinfo.setText(R.string.imp_error);
						}
						bcancel.setEnabled(true);
						RecallLast();
						
						// ResultOK is called after every finished run, failed ones included.
						if ( ev != null )
							ev.ResultOK();
						
						setCancelable(true);
					}
				});
			}
		};
		new Thread(r).start();
    }
    
    /**
     * Matches a server table name against the sync name of a table class, ignoring case.
     */
    boolean IsSync(String table, ITable tt)
	{
		return tt.GetTableSync().compareToIgnoreCase(table) == 0;
	}
    
    /**
     * An empty or null hash deletes the stored entry, so the next run finds no local hash and
     * imports the table again; otherwise the row keyed by TABLA is written with the new hash.
     */
    void SaveMd5(DBEmp fdb, String tabla, String MD5)
    {
    	if ( MD5 == null || MD5.length() == 0 )
    		fdb.Delete(MD5Table.TABLE_NAME, "TABLA=?", new String[]{tabla});
    	else
    	{
	    	ContentValues cv = new ContentValues();
	    	cv.put("TABLA", tabla);
	    	cv.put("MD5", MD5);    	
	    	fdb.Save(MD5Table.TABLE_NAME, cv, "TABLA=?", new String[]{tabla});
    	}
    }
    
    /**
     * Called once per processed row from the worker thread. With _MAX 200, the third call gives
     * 3*100/200 = 1 percent; a zero _MAX gives 100 without dividing. A post is made only when the
     * percentage changes.
     */
    void SetPg()
    {
		_VA++;
		int pg = _VA >= _MAX ? 100 : (_VA * 100 / _MAX);
		if ( pg != LP )
		{
			LP = pg;
			final int ffpg = pg;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					pBar.setProgress(ffpg);
				}
			});					
		}
    }
    
    /**
     * ResultOK follows every completed sync run, and ResultCancel follows the cancel button or
     * Back.
     */
    public interface OnSync
    {
    	public void ResultOK();
    	public void ResultCancel();
    }
}
