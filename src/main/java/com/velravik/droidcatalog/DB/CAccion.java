/*
 * Describes one menu action as an icon, a short and a long label, voice keywords and an OnRun
 * callback that decides whether the action is enabled and what it does. The numeric-code
 * constructor maps each code to its resources and behaviour. Most codes open AMaster through
 * RunMaster with a master index; others start a specific activity, open a dialog or run a backup.
 * Callers use IsEnabled and Run, which defer to the callback only when actions were requested and
 * a callback exists. GetAll builds the full list, and EsSuyo matches recognised speech against the
 * keywords. A backup goes from RunBackup's confirmation to IRunBackup, which works on a background
 * thread and posts progress and the result back through a Handler.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;

import com.velravik.droidcatalog.ADocCta;
import com.velravik.droidcatalog.ADocList;
import com.velravik.droidcatalog.AEmp;
import com.velravik.droidcatalog.AHistorico;
import com.velravik.droidcatalog.AMaster;
import com.velravik.droidcatalog.DF2;
import com.velravik.droidcatalog.DSync;
import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

public class CAccion
{
	/**
	 * IsEnabled gates Run, and CAccion.Run checks it again before calling Run. Run receives the
	 * activity to act on and the CAccion that owns the callback.
	 */
	public interface OnRun
	{
		boolean IsEnabled( Activity ac );
		void Run( Activity ac, CAccion acc );
	}

	/**
	 * Code passed to the numeric constructor. The resource constructor leaves it at 0.
	 */
	public int					COD				= 0;
	public String				NAME			= "";
	public String				LONG_NAME		= "";
	public Drawable				LOGO			= null;
	/**
	 * When false, Run does nothing and IsEnabled reports true whatever the callback would say, so
	 * the action is shown without doing anything.
	 */
	boolean						_with_action	= false;
	/**
	 * Keywords EsSuyo looks for in recognised text. A null array means the action never matches.
	 */
	String []					SPEECH			= null;

	/**
	 * Behaviour callback. It is set by both constructors, but only consulted when _with_action is
	 * true.
	 */
	OnRun						ev				= null;
	public View					VIEW_TAG		= null;

	// parametrizadas
	public CAccion( Activity ac, int name, int ico, OnRun ev )
	{
		Resources res = ac.getResources();

		LOGO = res.getDrawable( ico );

		if( name != -1 )
			NAME = res.getString( name );

		LONG_NAME = NAME;

		this.ev = ev;
		// Actions are enabled exactly when a callback is given, so passing a null ev gives a
		// display-only action.
		_with_action = ev != null;
	}

	/**
	 * Fills icon, labels, keywords and callback from the code. Codes without a case, including 0,
	 * fall to the default exit action.
	 */
	public CAccion( final Activity ac, int cod, boolean with_action )
	{
		_with_action = with_action;
		COD = cod;

		Resources res = ac.getResources();
		switch( cod )
		{
		case 1: // sync gestor
		case 43: // sync gestor
			LOGO = res.getDrawable( R.drawable.sync );
			// Code 1 uses sync_m and code 43 uses sync_ms; the two otherwise share icon and
			// keywords.
			NAME = res.getString( (cod == 1) ? R.string.sync_m : R.string.sync_ms );
			LONG_NAME = NAME;
			SPEECH = new String[] { "stock" };
			// Captured as final so the anonymous callback can read it; code 43 passes true to
			// DSync and code 1 passes false.
			final boolean __quick = (cod == 43);
			ev = new OnRun()
			{ // listener
				// Created once per CAccion and reused on every run. ResultOK refers to the
				// activity given to the constructor, not the one given to Run, so AEmp data
				// reloads only when that constructor activity is an AEmp.
				final DSync.OnSync click_sync = new DSync.OnSync()
				{ // listener

					@Override
					public void ResultOK()
					{
						if( ac instanceof AEmp )
							( (AEmp) ac ).LoadData();
					}

					@Override
					public void ResultCancel()
					{
					}
				};

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					// LIB.CURRENT is read when the action runs, not when it is built.
					DSync dlg = new DSync( ac, __quick, click_sync, LIB.CURRENT );
					dlg.show();
				}

				@Override
				public boolean IsEnabled( Activity Ac )
				{
					return true;
				}
			};
			break;

		case 2: // clientes
			LOGO = res.getDrawable( R.drawable.clientes );
			NAME = res.getString( R.string.clientes );
			LONG_NAME = NAME;
			SPEECH = new String[] { "cliente", "proveedor", "acreedor" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					// Pattern used by most cases: master index from the table class, 0 as the
					// second number and two empty strings, with LONG_NAME as the screen title.
					RunMaster( ac, CClientes.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 3: // articulos
			LOGO = res.getDrawable( R.drawable.productos );
			NAME = res.getString( R.string.articulos );
			LONG_NAME = NAME;
			SPEECH = new String[] { "articulo", "producto", "item" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CArticulos.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 4: // NOTAS
			LOGO = res.getDrawable( R.drawable.notas );
			NAME = res.getString( R.string.notas );
			LONG_NAME = NAME;
			SPEECH = new String[] { "nota" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CNotas.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 5: // EANs
			LOGO = res.getDrawable( R.drawable.ean );
			NAME = res.getString( R.string.ean );
			LONG_NAME = NAME;
			SPEECH = new String[] { "ean", "barcode", "codebar", "barras" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CCodBarras.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 6: // zonas
			LOGO = res.getDrawable( R.drawable.zonas );
			NAME = res.getString( R.string.zonas );
			LONG_NAME = NAME;
			SPEECH = new String[] { "zona" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CZonas.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 7: // vencimientos
			LOGO = res.getDrawable( R.drawable.recibos );
			NAME = res.getString( R.string.liquidaciones );
			LONG_NAME = NAME;
			SPEECH = new String[] { "recibo", "vencimiento", "deuda", "liquida" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CLiq.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 8: // pedido
			LOGO = res.getDrawable( R.drawable.shopping_cart_1 );
			NAME = res.getString( R.string.crear_pedido );
			LONG_NAME = NAME;
			SPEECH = new String[] { "documento", "pedido" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					// Same call as code 31 except the last flag, which is false here and true
					// there.
					LIB.NuevoDocumento( ac, null, null, false );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 9: // fpago
			LOGO = res.getDrawable( R.drawable.fpagos );
			NAME = res.getString( R.string.fpagos );
			LONG_NAME = NAME;
			SPEECH = new String[] { "forma", "pago" };
			ev = new OnRun()
			{
				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CFpago.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 10: // ivas
			LOGO = res.getDrawable( R.drawable.tivas );
			NAME = res.getString( R.string.tivas );
			LONG_NAME = NAME;
			SPEECH = new String[] { "iva", "impuesto", "recargo" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CIVA.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 11: // dtoesp
			LOGO = res.getDrawable( R.drawable.dtosesp );
			NAME = res.getString( R.string.descuentos );
			LONG_NAME = NAME;
			SPEECH = new String[] { "descuento", "oferta" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CDtosEsp.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 12: // gastos
			LOGO = res.getDrawable( R.drawable.gastos );
			NAME = res.getString( R.string.gastos );
			LONG_NAME = NAME;
			SPEECH = new String[] { "dieta", "gasto" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CGastos.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 13: // grupos 1
		case 14: // grupos 2
		case 15: // grupos 3
		case 44: // grupos 10
			// Maps the code to the group type: 13 gives 1, 14 gives 2, 44 gives 10, and 15 falls
			// through both tests to 3.
			final int __tipo = (cod == 13) ? 1 : ( (cod == 14) ? 2 : ( ( cod == 44 ) ? 10 : 3 ) );

			// Code 44 reuses the grupo1 icon rather than having its own.
			int __logo = ( cod == 13 ) ? R.drawable.grupo1 : ( (cod == 14) ? R.drawable.grupo2 : ( (cod == 44) ? R.drawable.grupo1 : R.drawable.grupo3 ) );
			LOGO = res.getDrawable( __logo );
			// The label comes from the current company's group description at construction time,
			// not from resources. If the company changes afterwards, the label still shows the old
			// description.
			NAME = CEmpresas.GetGrupoDesc( __tipo, LIB.CURRENT );
			LONG_NAME = NAME;
			SPEECH = new String[] { "grupo", "familia", "marca", "gama", "grupo cuenta" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					// Unlike the other master actions, this one passes the group type as the
					// second number, so one master index serves all four group codes.
					RunMaster( ac, CGrupos.getMasterIndex(), __tipo, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 16: // backup ftp lite
		case 17: // backup ftp plus
			// Code 17 is the full variant. NAME is identical for 16 and 17, so only the icon and
			// LONG_NAME tell them apart.
			final boolean __ftp_with_files = ( cod == 17 );
			LOGO = res.getDrawable( __ftp_with_files ? R.drawable.backup_ftp_full : R.drawable.backup_ftp );
			NAME = res.getString( R.string.backup_ftp );
			LONG_NAME = res.getString( __ftp_with_files ? R.string.backup_ftp_full : R.string.backup_ftp );
			SPEECH = new String[] { "copia", "seguridad", "backup", "ftp" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunBackup( ac, false, __ftp_with_files );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					// Enabled only when a current company exists and its FTP backup has a host.
					// The null test must come first, because the second test reads a field of
					// LIB.CURRENT.
					return LIB.CURRENT != null && LIB.CURRENT.FTP_BAK.HasHost();
				}
			};
			break;

		case 18: // backup sd lite
		case 19: // backup sd full
			// Code 19 is the full variant; as with FTP, only the icon and LONG_NAME differ.
			final boolean __sd_with_files = ( cod == 19 );
			LOGO = res.getDrawable( __sd_with_files ? R.drawable.backup_sd_full : R.drawable.backup_sd );
			NAME = res.getString( R.string.backup_sd );
			LONG_NAME = res.getString( __sd_with_files ? R.string.backup_sd_full : R.string.backup_sd );
			SPEECH = new String[] { "copia", "seguridad", "backup", "sd" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunBackup( ac, true, __sd_with_files );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					// Enabled only while external storage is reported available at the moment of
					// the check.
					return LIB.isExternalStorageAvailable();
				}
			};
			break;

		case 20: // dir envios
			LOGO = res.getDrawable( R.drawable.direnvios );
			NAME = res.getString( R.string.dir_envios );
			LONG_NAME = NAME;
			SPEECH = new String[] { "direccion", "envio", "direcci\u00f3n" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CDirEnvio.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 21: // speech
			// This case sets no SPEECH, so EsSuyo never matches it.
			LOGO = res.getDrawable( R.drawable.voz );
			NAME = res.getString( R.string.voz );
			LONG_NAME = NAME;
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					LIB.Speech( ac, 100 );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 22: // paneles
			LOGO = res.getDrawable( R.drawable.paneles );
			NAME = res.getString( R.string.paneles );
			LONG_NAME = NAME;
			SPEECH = new String[] { "panel" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CPanel.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 23: // acciones documentos
			LOGO = res.getDrawable( R.drawable.acmenu );
			NAME = res.getString( R.string.menudoc );
			LONG_NAME = res.getString( R.string.menudocl );
			SPEECH = new String[] { "accion", "acci\u00f3n" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CDocAcc.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 24: // tipo datos
			LOGO = res.getDrawable( R.drawable.cta_tdat );
			NAME = res.getString( R.string.cta_tdat );
			LONG_NAME = res.getString( R.string.cta_tdatl );
			SPEECH = new String[] { "tipo" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CCtaDat.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 25: // datos
			LOGO = res.getDrawable( R.drawable.cta_dat );
			NAME = res.getString( R.string.cta_dat );
			LONG_NAME = res.getString( R.string.cta_datl );
			SPEECH = new String[] { "dato", "interes" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CCtaDatItm.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 26: // art mod
			LOGO = res.getDrawable( R.drawable.art_mod );
			NAME = res.getString( R.string.art_modif );
			LONG_NAME = res.getString( R.string.art_modifl );
			SPEECH = new String[] { "modificador", "materia", "prima" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CArtMod.getMasterIndex(), 0, "", "" );

				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 27: // series
			LOGO = res.getDrawable( R.drawable.series );
			NAME = res.getString( R.string.series );
			LONG_NAME = res.getString( R.string.seriesl );
			SPEECH = new String[] { "serie"  };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CSerie.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 28: // documentos
			LOGO = res.getDrawable( R.drawable.shopping_cart_2 );
			// Shares its short label and keywords with code 8, but opens ADocCta instead of
			// creating a document directly.
			NAME = res.getString( R.string.crear_pedido );
			LONG_NAME = res.getString( R.string.documentos2 );
			SPEECH = new String[] { "documento", "pedido" };
			ev = new OnRun()
			{
				@Override
				public void Run( Activity ac, CAccion acc )
				{
					ac.startActivity( new Intent( ac, ADocCta.class ) );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 29: // aparcados
			LOGO = res.getDrawable( R.drawable.cata_aparcados );
			NAME = res.getString( R.string.cata_aparcados );
			LONG_NAME = res.getString( R.string.cata_aparcados );
			SPEECH = new String[] { "aparcado" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					LIB.VerAparcados( ac, null );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 30: // sectores
			LOGO = res.getDrawable( R.drawable.sectores );
			NAME = res.getString( R.string.sectores );
			LONG_NAME = res.getString( R.string.sectores );
			SPEECH = new String[] { "SECTOR", "IMPRESORA", "PRINT" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CSectores.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 31: // modo foto
			LOGO = res.getDrawable( R.drawable.no_photo );
			NAME = res.getString( R.string.cata_modo_foto );
			LONG_NAME = res.getString( R.string.cata_modo_foto );
			SPEECH = new String[] { "foto" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					LIB.NuevoDocumento( ac, null, null, true );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 32: // doc list
			LOGO = res.getDrawable( R.drawable.doc_list );
			NAME = res.getString( R.string.doc_list );
			LONG_NAME = res.getString( R.string.doc_list );
			SPEECH = new String[] { "documentos", "lista", "pedido" };
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					ac.startActivity( new Intent( ac, ADocList.class ) );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 33: // nueva copia
			LOGO = res.getDrawable( R.drawable.download );
			NAME = res.getString( R.string.emp_base );
			LONG_NAME = res.getString( R.string.emp_base );
			SPEECH = new String[] { "base", "nueva", "descarga" };
			ev = new OnRun()
			{
				@Override
				public void Run( Activity ac, CAccion acc )
				{
					// The Handler is created on the thread calling Run. Code 33 passes true and
					// code 34 passes false; otherwise the two actions are identical.
					LIB.CargarCopiaFTP( ac, true, new Handler() );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 34: // restore copia
			LOGO = res.getDrawable( R.drawable.restore );
			NAME = res.getString( R.string.rest_bak );
			LONG_NAME = res.getString( R.string.rest_bak );
			SPEECH = new String[] { "restaurar", "cargar" };
			ev = new OnRun()
			{
				@Override
				public void Run( Activity ac, CAccion acc )
				{
					LIB.CargarCopiaFTP( ac, false, new Handler() );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 35:	// filtro historico
			LOGO = res.getDrawable( R.drawable.filter );
			NAME = res.getString( R.string.his_filter );
			LONG_NAME = res.getString( R.string.his_filter );
			SPEECH = new String[] { "FILTRO" };
			ev = new OnRun()
			{
				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CHistoricoFil.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 36:	// hislin
			LOGO = res.getDrawable( R.drawable.historico_l );
			NAME = res.getString( R.string.his_lines );
			LONG_NAME = res.getString( R.string.his_lines );
			SPEECH = new String[] { "LINEA" };
			ev = new OnRun()
			{
				@Override
				public void Run( Activity ac, CAccion acc )
				{
					// The four history codes 36 to 39 share the CHistorico table and differ only
					// in the EType used to pick the master index.
					RunMaster( ac, CHistorico.getMasterIndex( CHistorico.EType.LINEAS ), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 37:	// hisdoc
			LOGO = res.getDrawable( R.drawable.historico_d );
			NAME = res.getString( R.string.his_docs );
			LONG_NAME = res.getString( R.string.his_docs );
			SPEECH = new String[] {"DOCUMENTO", "ALBARAN"};
			ev = new OnRun()
			{
				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CHistorico.getMasterIndex( CHistorico.EType.DOCUMENTOS ), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 38:	// hisfac
			LOGO = res.getDrawable( R.drawable.historico_f );
			NAME = res.getString( R.string.his_facs );
			LONG_NAME = res.getString( R.string.his_facs );
			SPEECH = new String[] { "FACTURA"};
			ev = new OnRun()
			{
				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CHistorico.getMasterIndex( CHistorico.EType.FACTURAS ), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 39:	// hisvto
			LOGO = res.getDrawable( R.drawable.historico_v );
			NAME = res.getString( R.string.his_vtos );
			LONG_NAME = res.getString( R.string.his_vtos );
			SPEECH = new String[] { "RECIBO" };
			ev = new OnRun()
			{
				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CHistorico.getMasterIndex( CHistorico.EType.RECIBOS ), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 40:	// his
			LOGO = res.getDrawable( R.drawable.historico );
			NAME = res.getString( R.string.historico );
			LONG_NAME = res.getString( R.string.historico );
			SPEECH = new String[] { "HISTORI" };
			ev = new OnRun()
			{
				@Override
				public void Run( Activity ac, CAccion acc )
				{
					ac.startActivity(new Intent(ac, AHistorico.class));
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 41:	// his x cta
			LOGO = res.getDrawable( R.drawable.historico_cta );
			NAME = res.getString( R.string.historico );
			LONG_NAME = res.getString( R.string.historico_cta );
			SPEECH = new String[] { "HISTORI" };
			ev = new OnRun()
			{
				@Override
				public void Run( final Activity ac, CAccion acc )
				{
					// Two DBEmp handles on the current company, opened with opposite flags and
					// both handed to DF2.
					final DBEmp db_int = new DBEmp( ac, LIB.CURRENT, true );
					final DBEmp db_ext = new DBEmp( ac, LIB.CURRENT, false );

					// Both callbacks close both handles, so the databases are released whether the
					// dialog is closed or a choice is made.
					DF2.OnF2 click = new DF2.OnF2()
					{
						@Override
						public void OnClose()
						{
							db_int.Close();
							db_ext.Close();
						}

						@Override
						public void OnChoose( ISearch [] keys )
						{
							db_int.Close();
							db_ext.Close();

							Intent ii = new Intent(ac, AHistorico.class);
							// Only the first chosen key is used; its GetCode1 value becomes the
							// CTA extra for AHistorico.
							ii.putExtra( "CTA", keys[0].GetCode1() );
							ac.startActivity( ii );
						}
					};


					DF2 df2 = new DF2( ac, db_ext, db_int, click, new CClientes( true ), null, null, "", false );
					df2.show();
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		case 42: // conceptos lin
			LOGO = res.getDrawable( R.drawable.conceptos_lin );
			NAME = res.getString( R.string.conceptos_lin );
			LONG_NAME = res.getString( R.string.conceptos_lin );
			SPEECH = new String[] {"OBSERVACION"};
			ev = new OnRun()
			{

				@Override
				public void Run( Activity ac, CAccion acc )
				{
					RunMaster( ac, CObsLin.getMasterIndex(), 0, "", "" );
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;

		// Reached by code 0 and any code without its own case; Run finishes the activity passed to
		// it.
		default: // exit
			LOGO = res.getDrawable( R.drawable.exit );
			NAME = res.getString( R.string.exit );
			LONG_NAME = NAME;
			SPEECH = new String[] { "salir", "exit", "cerrar", "fuera" };
			ev = new OnRun()
			{
				@Override
				public void Run( Activity ac, CAccion acc )
				{
					ac.finish();
				}

				@Override
				public boolean IsEnabled( Activity ac )
				{
					return true;
				}
			};
			break;
		}
	}


	/**
	 * Starts AMaster with the given arguments under the extra keys NM, P1, P2, S1 and S2, and
	 * LONG_NAME as NM. Changing a key name changes what AMaster receives.
	 */
	void RunMaster( Activity ac, int p1, int p2, String s1, String s2 )
	{
		Intent ii = new Intent( ac, AMaster.class );

		ii.putExtra( "NM", LONG_NAME );
		ii.putExtra( "P1", p1 );
		ii.putExtra( "P2", p2 );
		ii.putExtra( "S1", s1 );
		ii.putExtra( "S2", s2 );

		ac.startActivity( ii );
	}



	/**
	 * Shows a progress dialog, runs the SD or FTP backup on a new thread and reports the outcome
	 * with a toast. It is reached only from RunBackup's confirmation dialog.
	 */
	void IRunBackup( final Activity ac, final boolean sd, final boolean full )
	{

		final Resources res = ac.getResources();

		final ProgressDialog pd = new ProgressDialog( ac );
		// The title follows the two flags: sd and full gives backup_sd_full, sd alone gives
		// backup_sd, full alone gives backup_ftp_full, and neither gives backup_ftp.
		pd.setTitle( res.getString( sd ? ( full ? R.string.backup_sd_full : R.string.backup_sd ) : ( full ? R.string.backup_ftp_full : R.string.backup_ftp ) ) );
		pd.setMessage( res.getString( R.string.backup_msg ) );

		pd.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
		// The bar runs from 0 to 100, matching the percentage that onProgress receives.
		pd.setMax( 100 );
		// Not cancellable, so the dialog stays up while the worker thread runs.
		pd.setCancelable( false );
		pd.show();

		// Bound to the thread calling IRunBackup; coming from the dialog click, that is the main
		// thread, where the dialog and toast updates run.
		final Handler handler = new Handler();

		LIB.IProgress progress = new LIB.IProgress()
		{
			@Override
			public void onProgress( Context ct, final int perc )
			{
				// The backup reports progress from the worker thread, so each value is posted to
				// the handler's thread; for example, perc 40 moves the bar to 40 of 100.
				handler.post( new Runnable()
				{
					public void run()
					{
						pd.setProgress( perc );
					}
				} );
			}

			// Nothing happens here; the result is handled after the backup call returns on the
			// worker thread.
			@Override
			public void onEnd( Context ct )
			{
			}
		};

		// Final copy so the anonymous Runnable below can capture it.
		final LIB.IProgress __progress = progress;

		new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				// Blocks the worker thread until the backup finishes. The FTP branch reads
				// LIB.CURRENT.FTP_BAK at this point, after the confirmation, not when the action
				// was built.
				final boolean fdv = sd ? LIB.BackupDB_SD( ac, full, __progress ) : LIB.BackupDB_FTP( ac, full, LIB.CURRENT.FTP_BAK, __progress );

				pd.dismiss();

				// The result is posted to the handler's thread so the toast is shown there; fdv is
				// final so the Runnable can read it.
				handler.post( new Runnable()
				{
					public void run()
					{
						LIB.ShowToast( ac, res.getString( fdv ? R.string.backup_ok : R.string.backup_error ), fdv ? LIB.EToast.OK : LIB.EToast.ERROR );
					}
				} );
			}
		} ).start();
	}



	/**
	 * Asks for confirmation with the same title matrix as the progress dialog. Yes starts
	 * IRunBackup, and No just closes the dialog because it has no listener.
	 */
	void RunBackup( final Activity ac, final boolean sd, final boolean full )
	{
		new AlertDialog.Builder( ac ).setIcon( android.R.drawable.ic_dialog_alert ).setTitle( sd ? ( full ? R.string.backup_sd_full : R.string.backup_sd ) : ( full ? R.string.backup_ftp_full : R.string.backup_ftp ) ).setMessage( R.string.backup_ask ).setPositiveButton( R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialog, int which )
			{
				IRunBackup( ac, sd, full );
			}
		} ).setNegativeButton( R.string.no, null ).show();
	}

	public boolean IsEnabled(Activity ac)
	{
		// Display-only actions, or those without a callback, are reported as enabled so lists show
		// them normally.
		if( ev == null || !_with_action )
			return true;

		return ev.IsEnabled( ac );
	}

	public void Run(Activity ac)
	{
		// The action check comes first, so a display-only action never reaches the callback.
		if( ev == null || !_with_action )
			return;

		// Repeats the enablement check so a disabled action cannot run even if the caller skipped
		// IsEnabled.
		if( !IsEnabled( ac ) )
			return;

		ev.Run( ac, this );
	}

	/**
	 * Builds one action per code in list order. Code 0 becomes the exit action through the default
	 * case. Codes 0 to 32 and 34 to 44 are built, 44 entries in all; code 33 is skipped, so it
	 * never appears here.
	 */
	public static CAccion [] GetAll( Activity ac, boolean with_action )
	{

		CAccion [] ret = new CAccion[] {
				new CAccion( ac, 0, with_action ),
				new CAccion( ac, 1, with_action ),
				new CAccion( ac, 2, with_action ),
				new CAccion( ac, 3, with_action ),
				new CAccion( ac, 4, with_action ),
				new CAccion( ac, 5, with_action ),
				new CAccion( ac, 6, with_action ),
				new CAccion( ac, 7, with_action ),
				new CAccion( ac, 8, with_action ),
				new CAccion( ac, 9, with_action ),
				new CAccion( ac, 10, with_action ),
				new CAccion( ac, 11, with_action ),
				new CAccion( ac, 12, with_action ),
				new CAccion( ac, 13, with_action ),
				new CAccion( ac, 14, with_action ),
				new CAccion( ac, 15, with_action ),
				new CAccion( ac, 16, with_action ),
				new CAccion( ac, 17, with_action ),
				new CAccion( ac, 18, with_action ),
				new CAccion( ac, 19, with_action ),
				new CAccion( ac, 20, with_action ),
				new CAccion( ac, 21, with_action ),
				new CAccion( ac, 22, with_action ),
				new CAccion( ac, 23, with_action ),
				new CAccion( ac, 24, with_action ),
				new CAccion( ac, 25, with_action ),
				new CAccion( ac, 26, with_action ),
				new CAccion( ac, 27, with_action ),
				new CAccion( ac, 28, with_action ),
				new CAccion( ac, 29, with_action ),
				new CAccion( ac, 30, with_action ),
				new CAccion( ac, 31, with_action ),
				new CAccion( ac, 32, with_action ),
				new CAccion( ac, 34, with_action ),
				new CAccion( ac, 35, with_action ),
				new CAccion( ac, 36, with_action ),
				new CAccion( ac, 37, with_action ),
				new CAccion( ac, 38, with_action ),
				new CAccion( ac, 39, with_action ),
				new CAccion( ac, 40, with_action ),
				new CAccion( ac, 41, with_action ),
				new CAccion( ac, 42, with_action ),
				new CAccion( ac, 43, with_action ),
				new CAccion( ac, 44, with_action )
		};

		return ret;
	}


	/**
	 * Reports whether the recognised text matches this action: true if txt contains any SPEECH
	 * keyword as a substring, false when SPEECH is null (only case 21 and the resource constructor
	 * leave it null). Matching ignores case. A null txt throws once SPEECH is non-null.
	 */
	public boolean EsSuyo( String txt )
	{
		// Several actions share keywords; for example, "pedido" is in codes 8, 28 and 32. The same
		// text can therefore match more than one CAccion.
		if( SPEECH == null )
			return false;

		// Stops at the first keyword found, so the scan order only affects speed, not the result.
		for( int i = SPEECH.length - 1 ; i >= 0 ; i-- )
		{
			// Both sides are lowercased for every keyword. For example, "Ver Sectores" becomes
			// "ver sectores", which contains "sector" from "SECTOR", so code 30 matches.
			if( txt.toLowerCase().contains( SPEECH[i].toLowerCase() ))
				return true;
		}

		return false;
	}
}
