/*
 * Drives an order-taking screen: a paged catalog of articles where tapping an article opens a
 * floating quantity box, and edits in that box are written straight into document lines. Side
 * panels hold a menu grid, a line list with the document header, a finish panel with payments, and
 * an action grid. onCreate resolves series, customer, document and payment method from the intent
 * extras or the locked document, loads and renumbers the lines into LIN, wires every listener and
 * opens the root menu. DOC, LIN, CTA and ART_ACTUAL are shared: showCant sets ART_ACTUAL, the box
 * watcher calls CantChangeBox to add, update or delete lines, and Save recomputes header totals on
 * pause and before the finish panel. Menu panels pass through NavigateMenu into PutItems, which
 * rebuilds the catalog adapter; search and barcode results also use PutItems but keep the menu
 * list cached for the back key.
 */
package com.velravik.droidcatalog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.BarCodeKeyDown;
import com.velravik.droidcatalog.DB.CAccion;
import com.velravik.droidcatalog.DB.CArtMod;
import com.velravik.droidcatalog.DB.CArticulos;
import com.velravik.droidcatalog.DB.CBases;
import com.velravik.droidcatalog.DB.CClientes;
import com.velravik.droidcatalog.DB.CDirEnvio;
import com.velravik.droidcatalog.DB.CDocs;
import com.velravik.droidcatalog.DB.CDocsLin;
import com.velravik.droidcatalog.DB.CFpago;
import com.velravik.droidcatalog.DB.CImg;
import com.velravik.droidcatalog.DB.CMasterCol;
import com.velravik.droidcatalog.DB.CPanItem;
import com.velravik.droidcatalog.DB.CPanel;
import com.velravik.droidcatalog.DB.CPrePed;
import com.velravik.droidcatalog.DB.CSerie;
import com.velravik.droidcatalog.DB.CTicket;
import com.velravik.droidcatalog.DB.CWhereRet;
import com.velravik.droidcatalog.DB.CatalogAdapter;
import com.velravik.droidcatalog.DB.CatalogItem;
import com.velravik.droidcatalog.DB.CatalogPage;
import com.velravik.droidcatalog.DB.CustomViewPager;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.DBGen;
import com.velravik.droidcatalog.DB.EReadMaster;
import com.velravik.droidcatalog.DB.IOnMasterSearch;
import com.velravik.droidcatalog.DB.ISearch;
import com.velravik.droidcatalog.DB.ITable;
import com.velravik.droidcatalog.DB.KeyPad;
import com.velravik.droidcatalog.DB.MD5Table;
import com.velravik.droidcatalog.DB.NoImeEditText;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Implements Handler.Callback so HTWOCLICK delivers the two press messages to handleMessage on the
 * main thread, and IOnMasterSearch through DoSearch.
 */
public class ACatalog extends FragmentActivity implements IOnMasterSearch, Handler.Callback
{
	/**
	 * Used by Dec2Text for decimal-capable fields: at least one decimal and up to five, so 2
	 * prints as 2.0 and 2.125 as 2.125; the second pattern gives negatives the same shape.
	 */
	static DecimalFormat DEC_FMT											= new DecimalFormat("########0.0####;-########0.0####");
	/**
	 * Used for integer-style fields and the box total: no forced decimal and up to five when
	 * present, so 2 prints as 2 and 2.5 as 2.5.
	 */
	static DecimalFormat NDEC_FMT											= new DecimalFormat("########0.#####;-########0.#####");

	LinearLayout lbotones													= null;
	LinearLayout lroot														= null;
	/**
	 * On-screen keypad used instead of the system keyboard on wide screens (see use_kpad in
	 * onCreate); the visibility of its VIEW tells ShowKeyPad and hideKeypad whether it is open.
	 */
	KeyPad KPAD																= null;
	GridView gridb1															= null;
	GridView gridb4															= null;
	/**
	 * Pager of catalog pages; PutItems replaces its adapter every time the item list changes.
	 */
	CustomViewPager lbcat													= null;
	/**
	 * Panels switched by Change: lb0 is the catalog, ib1 shows lb1 (menu), ib2 shows lb2 (list),
	 * ib3 shows lb3 (finish, where acatalog_finalize is added), ib4 shows lb4 (actions); lbcant is
	 * the floating quantity box.
	 */
	View lb0																= null;
	View lb1																= null;
	View lb2																= null;
	View lb3																= null;
	View lb4																= null;
	View lbcant																= null;
	/**
	 * Opened in onCreate with DBEmp(...,false) and closed in onDestroy; line and header reads and
	 * writes go through it. The second handle, opened with true, is the one passed where logos and
	 * article photos are read or saved.
	 */
	public DBEmp DB															= null;
	public DBEmp DBI														= null;
	TextView tpagecur														= null;
	TextView tpagemax														= null;
	TextView pg2_t1															= null;
	TextView pg2_t2															= null;
	TextView tuds															= null;
	TextView tcaja															= null;
	TextView esum															= null;
	TextView tfin_cam														= null;

	TableRow row_tot														= null;		//Fila completa con total comprado
	TableRow row_caj														= null;		//Fila de cajas
	TableRow row_cant														= null;		//Fila de unidades

	NoImeEditText ecaja														= null;
	NoImeEditText euds														= null;
	TextView tfin_tot														= null;
	TextView tfin_bas														= null;
	NoImeEditText tfin_efe													= null;
	NoImeEditText tfin_cre													= null;
	NoImeEditText tfin_tar													= null;
	NumberPicker tfin_com													= null;
	TableLayout tMoney														= null;
	ImageButton ib1															= null;
	ImageButton ib2															= null;			//Boton listado
	ImageButton ib3															= null;
	ImageButton ib4															= null;
	ImageButton ib5															= null;
	/**
	 * In-memory lines of DOC, numbered 1..n in list order; CantChangeBox, AddLin and DeleteLin
	 * keep it in step with the database, and Save sums it.
	 */
	public List<CDocsLin> LIN												= new ArrayList<CDocsLin>();
	public Resources RES													= null;
	public CDocs DOC														= null;
	public CClientes CTA													= null;
	public CFpago FPAGO														= null;
	public CSerie SERIE														= null;
	/**
	 * Grid size handed to CatalogAdapter, set by the 1x1 to 4x4 actions, loaded per company from
	 * preferences and kept in 1..4; -1 until onCreate reads it.
	 */
	int X																	= -1;
	int Y																	= -1;
	/**
	 * Set when the MODO_FOTO extra is "1"; in this mode Save writes nothing, showCant only records
	 * the article, and the list, finish, ordering and discount options are hidden.
	 */
	public boolean MODO_FOTO												= false;
	//BOOLEANOS
	public boolean ALLOW_SUMAR_EAN											= true;
	/**
	 * ALLOW_PPED, ALLOW_DTOS and ALLOW_ZOOM are read from and written to the company's XY
	 * preferences; photo mode forces the first two off.
	 */
	public boolean ALLOW_PPED												= true;
	public boolean ALLOW_DTOS												= true;
	/**
	 * True once DOC is known to exist in the database; Save uses it to decide whether an unchanged
	 * or empty document still needs writing or deleting.
	 */
	public boolean DOC_SAVED												= false;
	public boolean ALLOW_ZOOM												= true;			//Permite zoom con click sobre foto articulo
	////////////////
	//cantidad PARA APARECER CERCA DEL ARTICULO el cuadro de cantidades
	CArticulos ART_ACTUAL													= null;
	ImageButton bmnsu														= null;
	ImageButton bmnsc														= null;
	ImageButton bmasu														= null;
	ImageButton bmasc														= null;
	ImageButton bmnds1														= null;
	/**
	 * Main-thread handler used to post delayed UI work from the barcode callback and from the send
	 * result.
	 */
	public Handler HND														= new Handler();
	BarCodeKeyDown CBAR														= null;

	//Detectar pulsar ambos botones
	int BUTTON_ONE															= 9991234;
	/**
	 * Message codes for HTWOCLICK: the minus buttons send BUTTON_ONE and the plus buttons
	 * BUTTON_TWO, and the press times stored below are compared by checkIfBothPressed.
	 */
	int BUTTON_TWO															= 8881234;
	long mButtonTwoPressed													= 0;
	long mButtonOnePressed													= 0;
	Handler HTWOCLICK														= new Handler(this);


	/**
	 * -1 means not yet measured; showCant fills these from the visible quantity box and ChangeOri
	 * resets them.
	 */
	int h_box																= -1;		//Alto del cuadro de cantidades
	int w_box																= -1;		//Ancho del cuadro de cantidades
	int r_box																= -1;		//Alto de la fila de cantidades del cuadro


	/**
	 * Copied into DOC.APARCADO by Save; FFinalizar sets it false for action 3.
	 */
	boolean put_inparking													= true;		//Se marca el aparcado por defecto



	/// MENU
	public MyAdapter2 HEAD_PAG												= null;
	

	String last_panel_check													= null;		//Ultimo panel (si es tipo2) chequeado para refrescar cuando se cambie
	TextView last_txt_check													= null;
	CPanel FirstMenu														= null;
	List<CPanel> menu_order													= new ArrayList<CPanel>();	//Panel del menu
	public CatalogAdapter PAGES												= null;	//Paginas visibles catalogo
	/**
	 * True while search, barcode or line results replace the menu list, so onBackPressed restores
	 * item_cache at item_cache_page.
	 */
	boolean item_allow_cache												= false;//Activar cache del contenido menu
	int item_cache_page														= 0;	//Numero pagina catalogo de cache menu
	CPanItem[] item_cache													= null;	//Cache del menu
	View CurrentPage														= null;	//Pagina visible
	DF2 df2																	= null;	//Dialogo de busqueda abierto

	@Override
	public boolean handleMessage(Message msg) { 
		// Each press stamps its time and then checks the pair; other message codes return false
		// and are ignored.
		if(msg.what == BUTTON_ONE) {
			mButtonOnePressed = System.currentTimeMillis();
			checkIfBothPressed();
			return true;
		}
		if(msg.what == BUTTON_TWO) {
			mButtonTwoPressed = System.currentTimeMillis();
			checkIfBothPressed();
			return true;
		}
		return false;
	}
	/**
	 * Both stamps must be set and at most 200 ms apart: minus at 1000 ms and plus at 1150 ms
	 * counts, plus at 1250 ms does not. A match clears both stamps so the pair cannot fire twice,
	 * then asks whether to toggle the parked state of the current article's line.
	 */
	public void checkIfBothPressed() {
		if(mButtonOnePressed > 0 && mButtonTwoPressed > 0) {
			if((Math.abs(mButtonOnePressed-mButtonTwoPressed) > 200)) {
				// se produjo un lapso demasiado grande entre una pulsacion y otra,
				//por lo que no se considera que se hayan pulsado ambos botones
				return;
			}
			//reiniciar pulsacion
			mButtonOnePressed=0;
			mButtonTwoPressed=0;

			final CDocsLin line=GetCurrentLine(false);
			if(line==null) {return;}
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Parked is a flag on top of pending (0) and sent (1): 0 and 2 swap, 1 and 3
					// swap, so the sent part is kept.
					switch(line.ESTADO) {
					case	0:	line.ESTADO	= 2;	break;	//Estado pendiente pasa a ser aparcado
					case	1:	line.ESTADO	= 3;	break;	//Estado enviado pasa a ser aparcado+enviado
					case	2:	line.ESTADO	= 0;	break;	//Estado aparcado pasa a ser pendiente
					case	3:	line.ESTADO	= 1;	break;	//Estado aparcado+enviado pasa a ser solo enviado
	}

	line.IS_CHANGED	= true;
	// ART_ACTUAL is cleared first because showCant returns early when called with the article it
	// already holds.
	CArticulos i	= ART_ACTUAL;
	ART_ACTUAL		= null;
	showCant(i,false);	//Para refrescar el estado del tag si esta abierto
	InvalidateCatalog();
	}
	}	;
	// %0 in the question text is replaced with the line's name.
	LIB.ShowConfirm(this,RES.getString(R.string.atencion),RES.getString(R.string.ask_aparcar).replace("%0",line.NAME),true,listener,null);
	}
	}


	@Override
	public void onBackPressed() {
		// When search or barcode results are shown, back restores the cached menu list at the page
		// left; PutItems with save=true clears the flag, so the next back leaves the screen.
		if(item_allow_cache) {
			PutItems(item_cache,true,item_cache_page);
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Both database handles are closed after the activity is torn down.
		if(DB!=null) {DB.Close();	DB	= null;}
		if(DBI!=null) {DBI.Close();	DBI	= null;}
	}

	@Override
	public void onConfigurationChanged(Configuration config)
	{
		// Rotation reaches this method, so the side button bar is laid out again here.
		this.ChangeOri(config.orientation);
		super.onConfigurationChanged(config);
	}

	void ChangeOri(int orientation) {
		// The bar is 85 times LIB.SCREEN_DPI pixels thick: a full-width row of that height in
		// portrait, a full-height column of that width in landscape; e.g. SCREEN_DPI 2 gives 170
		// pixels.
		int size_pix	= (int)(85.0*LIB.SCREEN_DPI);
		int ori			= orientation;
		if(ori!=Configuration.ORIENTATION_LANDSCAPE) {
			lbotones.setOrientation(LinearLayout.HORIZONTAL);
			lbotones.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,size_pix));
			lroot.setOrientation(LinearLayout.VERTICAL);
		}
		else {
			lbotones.setOrientation(LinearLayout.VERTICAL);
			lbotones.setLayoutParams(new LinearLayout.LayoutParams(size_pix,ViewGroup.LayoutParams.MATCH_PARENT));
			lroot.setOrientation(LinearLayout.HORIZONTAL);
		}
		//Estado cuadro cantidad LIMPIAR
		h_box		= -1;	//Alto del cuadro de cantidades
		w_box		= -1;	//Ancho del cuadro de cantidades
		r_box		= -1;	//Alto de la fila de cantidades del cuadro

		// Box sizes change with orientation, so an open quantity box is hidden rather than left at
		// a stale spot.
		if(ART_ACTUAL==null) {return;}
		hideCant();//Ocultar en caso de cambiar entre portrait y landscape
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Every pause writes changed lines and the header, which is how finish() in FFinalizar and
		// the park action persist the document.
		Save();
	}

	public void Save()
	{
		// Photo mode never writes documents.
		if(MODO_FOTO) {return;}
		// A locked document keeps its header even with no lines.
		boolean is_temp			= LIB.CURRENT.IsLocked();
		int n_lin				= LIN.size();
		double base_sum			= 0;
		double iva_sum			= 0;
		double rec_sum			= 0;
		boolean is_update		= false;
		int i;

		//Sumar bases e impuestos de todas las lineas y guardar las que hayan cambiado
		for(i=0;i<n_lin;i++) {
			// Each line adds its own bases plus the three amounts from getImpMatPr, so the header
			// totals include both; lines flagged IS_CHANGED are written here and unflagged only if
			// the save succeeds.
			CDocsLin li		= LIN.get(i);
			CBases b		= li.getBases();
			base_sum		+= b.BASE_IMP;
			iva_sum			+= b.IMP_IVA;
			rec_sum			+= b.IMP_REC;
			double[] mats	= li.getImpMatPr();
			base_sum		+= mats[0];	//Imp total
			iva_sum			+= mats[1];	//Iva total
			rec_sum			+= mats[2];	//Rec total
			if(li.IS_CHANGED && CDocsLin.Save(DB,li,true)) {
				li.IS_CHANGED		= false;
				is_update			= true;
			}
		}

		//Redondeo del importe
		int dec		= LIB.ROUND_LINE.length();
		// Only the base is rounded before the comparison below, using the length of LIB.ROUND_LINE
		// as the number of decimals.
		base_sum	= LIB.round(base_sum,dec);
		// With an unchanged base the write is skipped in two cases: nothing needs a first save, no
		// line was written and the header is clean; or there are no lines, no lock and the
		// document was never stored.
		if(DOC.IMP_BASE==base_sum) {
			boolean need_save	= (!DOC_SAVED && n_lin>0);		//Si aun no esta guardado y hay lineas entonces a guardar
			if(!need_save && !is_update && !DOC.IS_CHANGED) {
				return;//Sin cambios
			}
			if(!need_save && n_lin==0 && !is_temp && !DOC_SAVED) {
				return;//Sin lineas y nunca guardado
			}
		}
		// Otherwise the totals and the parked flag are copied into the header before it is written
		// or, when empty and unlocked, deleted.
		DOC.IMP_BASE		= base_sum;
		DOC.IMP_IVA			= LIB.round(iva_sum,dec);
		DOC.IMP_REC			= LIB.round(rec_sum,dec);
		DOC.APARCADO		= this.put_inparking;
		if(n_lin>0) {
			CDocs.Save(DB,DOC,true);
		}
		else {//No hay lineas
			if(!is_temp) {
				CDocs.Delete(DB,DOC);//Sin lineas se elimina la cabecera
			}
			else {
				CDocs.Save(DB,DOC,true);//Guardar para indicar que estoy bloqueado
			}
		}

		//Volver el doc a poder actualizar de nuevo
		DOC.IS_CHANGED			= false;
		// DOC_SAVED becomes true even after the delete branch, so a later Save of an empty,
		// unchanged document returns early.
		DOC_SAVED				= true;
	}
	@Override public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Removing title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);				//SIN TITULO
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// requestWindowFeature above must run before setContentView, since Android refuses window
		// features once content is set.
		setContentView(R.layout.acatalog);	//Mostrar vista

		lbotones	= (LinearLayout)findViewById(R.id.lbotones);
		lroot		= (LinearLayout)findViewById(R.id.lroot);
		//Orientacion inicial
		int ori			= LIB.getScreenOrientation(this);
		// Only non-landscape starts call ChangeOri, so the landscape arrangement comes from the
		// inflated layout.
		if(ori!=Configuration.ORIENTATION_LANDSCAPE) {
			ChangeOri(ori);
		}
		//////////////////////////


		boolean is_temp					= LIB.CURRENT.IsLocked();
		Intent in						= this.getIntent();
		Bundle extras					= (in!=null) ? in.getExtras() : null;
		// Without extras only a locked document can be opened; otherwise there is nothing to load
		// and the screen closes.
		if(extras==null && !is_temp) {	finish();	return; }


		//Abrir base de datos de la empresa
		DB				= new DBEmp(this,LIB.CURRENT,false);
		DBI				= new DBEmp(this,LIB.CURRENT,true);
		RES				= getResources();
		// Grid size and option flags come from a preferences file named XY plus the company code;
		// the defaults are 2 by 3, and a stored value outside 1..4 becomes 1, e.g. X=5 gives 1.
		if(X<1 || Y<1) {
			SharedPreferences pref	= this.getSharedPreferences("XY"+String.valueOf(LIB.CURRENT.COD),Context.MODE_PRIVATE);
			X=pref.getInt("X", 2);//Valor por defecto
			Y=pref.getInt("Y", 3);//Valor por defecto	
			if(X<1 || X>4) {
				X=1;
			}
			if(Y<1 || Y>4) {
				Y=1;
			}
			ALLOW_PPED			= pref.getBoolean("PPED", ALLOW_PPED);
			ALLOW_DTOS			= pref.getBoolean("DTOS", ALLOW_DTOS);
			ALLOW_ZOOM			= pref.getBoolean("ZOOM", ALLOW_ZOOM);
		}

		//Seleccionar serie y documento (si tiene)
		String v_ser_cod		= "";
		String v_doc_cod		= "";
		String v_cta_cod		= "";
		// A locked document comes back from LOCK_SER and LOCK_DOC, leaving the customer to be read
		// from the document; otherwise SER, DOC and CTA come from the extras.
		if(is_temp) {
			v_ser_cod			= String.valueOf(LIB.CURRENT.LOCK_SER);
			v_doc_cod			= String.valueOf(LIB.CURRENT.LOCK_DOC);
		}
		else {
			v_ser_cod			= extras.getString("SER");
			v_doc_cod			= extras.getString("DOC");
			v_cta_cod			= extras.getString("CTA");
			String prepedidos	= extras.getString("MODO_FOTO");						//Es modo foto ? Para ver fotos del catalogo, tomar fotos, etc..
			MODO_FOTO			= (prepedidos!=null && prepedidos.compareTo("1")==0) ? true : false;
		}
		if(MODO_FOTO) {
			this.ALLOW_PPED	= false;
			this.ALLOW_DTOS = false;
		}

		if(v_ser_cod!=null) {
			// The series must resolve to exactly one row, or the screen closes.
			CSerie[] lser	= CSerie.Get(DB,v_ser_cod,EReadMaster.ID,0,true);
			if(lser==null || lser.length!=1) {finish();	return;}
			SERIE			= lser[0];
		}
		if(v_doc_cod!=null) {//NO ES NUEVO
			CDocs[] ld		= CDocs.Get(DB,v_ser_cod,v_doc_cod,null,EReadMaster.ID,0);
			DOC				= (ld!=null && ld.length>0) ? ld[0] : null;	//Buscar documento con ese numero
			if(DOC!=null) {
				v_cta_cod	= DOC.CTA;
			}
		}


		// The customer is looked up last because an existing document overrides the CTA extra; an
		// empty result closes the screen.
		CClientes[] lcta	= CClientes.Get(DB,v_cta_cod,EReadMaster.ID,"",0,false,true);
		if(lcta==null || lcta.length==0) {finish();	return;}
		CTA					= lcta[0];
		if(CTA==null || SERIE==null) {
			finish();
			return;
		}

		if(DOC==null) {//NUEVO DOC
			// The first 10 characters give the date "yyyy/MM/dd".
			String d				= new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
			DOC						= new CDocs();
			DOC.SERIE				= SERIE.COD;
			DOC.CTA					= CTA.COD;
			DOC.CTA_FIS				= CTA.NOM_FIS;
			DOC.CTA_COM				= CTA.NOM_COM;
			DOC.FPAGO				= CTA.FPAGO;
			DOC.FECHA				= d.substring(0,10);
			DOC.FECHA_MAKE			= d;
			// A new document takes the next number in its series, MAX(NDOC) plus one; it is not
			// stored until Save finds lines or a lock.
			DOC.NDOC				= DB.GetInt("SELECT MAX(NDOC) FROM "+CDocs.TABLE_NAME+" WHERE SERIE=?",new String[]{String.valueOf(SERIE.COD)});
			DOC.NDOC++;
		}
		else {//Documento ya existente (antes estaba guardado)
			this.DOC_SAVED	= true;	//Para que actualice la base imponible y los tipos de iva
		}

		// A payment method is required; without one an error toast is shown and the screen closes.
		CFpago[] lfp				= CFpago.Get(DB,DOC.FPAGO,EReadMaster.ID,0,true);
		if(lfp==null || lfp.length==0) {
			LIB.ShowToast(this,getString(R.string.no_fpago), LIB.EToast.ERROR);
			finish();
			return;
		}
		FPAGO	= lfp[0];
		if(FPAGO==null) {
			finish();
			return;
		}

		int n			= 0;
		CDocsLin[] ll	= CDocsLin.Get(DB,String.valueOf(DOC.SERIE),String.valueOf(DOC.NDOC),"",EReadMaster.ID,0);
		boolean renum	= false;
		for (CDocsLin li : ll)
		{
			if(li.NLIN!=++n) {
				li.NLIN			= n;
				li.IS_CHANGED	= true;
				renum			= true;//Numerar lineas
			}
			LIN.add(li);
		}
		// On a gap every line is flagged, all stored lines are deleted and Save writes them back
		// under their new numbers; this runs before any view is looked up, and Save uses no views.
		if(renum) {
			for (CDocsLin li : ll)
			{
				li.IS_CHANGED	= true;
			}
			CDocsLin.Delete(DB,DOC);//Borrar las existentes
			Save();//Y volver a guardar todas con IS_CHANGED	= true
		}

		lbcat		= (CustomViewPager)findViewById(R.id.lbcat);
		//Para que no se guarde estado en el adapter
		lbcat.setSaveEnabled(false);
		lb0			= findViewById(R.id.lb0);
		lb1			= findViewById(R.id.lb1);
		lb2			= findViewById(R.id.lb2);
		lb3			= findViewById(R.id.lb3);
		lb4			= findViewById(R.id.lb4);
		lbcant		= findViewById(R.id.lbcant);
		LinearLayout lp	= (LinearLayout)findViewById(R.id.lpage);
		tpagecur	= (TextView)findViewById(R.id.tpagecur);
		tpagemax	= (TextView)findViewById(R.id.tpagemax);

		pg2_t1		= (TextView)findViewById(R.id.pg2_t1);
		pg2_t2		= (TextView)findViewById(R.id.pg2_t2);

		tcaja		= (TextView)findViewById(R.id.tcaja);
		tuds		= (TextView)findViewById(R.id.tuds);

		//Teclado normal
		KPAD		= new KeyPad(this,(LinearLayout)findViewById(R.id.kpad));
		//Finalizar
		View VF		= View.inflate(this,R.layout.acatalog_finalize,null);
		((ViewGroup)lb3).addView(VF);
		////////////
		if(LIB.CURRENT.HAS_SECTORES==false) {
			// Without sectors the print row of the finish panel is hidden.
			TableRow tf	= (TableRow)VF.findViewById(R.id.tFinalPrint);
			if(tf!=null) {
				tf.setVisibility(View.GONE);
			}
		}
		tfin_tot		= (TextView)VF.findViewById(R.id.tfin_tot);
		tfin_bas		= (TextView)VF.findViewById(R.id.tfin_bas);
		tfin_efe		= (NoImeEditText)VF.findViewById(R.id.tfin_efe);
		tfin_cre		= (NoImeEditText)VF.findViewById(R.id.tfin_cre);
		tfin_tar		= (NoImeEditText)VF.findViewById(R.id.tfin_tar);
		tfin_cam		= (TextView)VF.findViewById(R.id.tfin_cam);
		//Comensales
		tfin_com		= (NumberPicker)VF.findViewById(R.id.tfin_com);
		{
			// The picker runs from 1 to 51 but shows "0" to "50", so its value is diners plus one;
			// e.g. COMENSALES 4 is value 5 showing 4, and the listener subtracts the 1 back.
			String[] nums	= new String[51];
			for(int i=0; i<nums.length; i++)
				nums[i]		= Integer.toString(i);
			tfin_com.setMinValue(1);
			tfin_com.setMaxValue(51);
			tfin_com.setWrapSelectorWheel(true);
			tfin_com.setDisplayedValues(nums);
			//Poner valor actual comensales (el selector empieza en 1)
			tfin_com.setValue(DOC.COMENSALES+1);
			//Evento cuando cambie
			tfin_com.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					DOC.COMENSALES		= newVal-1;
					DOC.IS_CHANGED		= true;
				}
			});
		}

		//Finalizar eventos (custom por TAG)
		final View.OnClickListener FIN	= new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Finalizar(v);
			}
		};

		// Swiping past the last or first catalog page offers the next or previous panel of the
		// current menu grid.
		lbcat.setOnSwipeOutListener(new CustomViewPager.OnSwipeOutListener() {

			@Override
			public void onSwipeOutAtEnd() {
				GotoSig(last_panel_check,true);
			}

			@Override
			public void onSwipeOutAtStart() {
				GotoSig(last_panel_check,false);
			}

		});


		//Eventos a botones finalizar
		TableLayout tf	= (TableLayout)findViewById(R.id.tFinal);
		// Every Button in the tFinal table routes to Finalizar; the button's tag holds the action
		// number.
		for(int i=tf.getChildCount()-1;i>=0;i--) {
			TableRow tr	= (TableRow)tf.getChildAt(i);
			for(int j=tr.getChildCount()-1;j>=0;j--) {
				View b	= tr.getChildAt(j);
				if(b instanceof Button) {
					b.setOnClickListener(FIN);
				}
			}
		}

        gridb1		= (GridView)findViewById(R.id.gridb1);
		gridb4		= (GridView)findViewById(R.id.gridb4);
		ib1			= (ImageButton)findViewById(R.id.ib1);
		ib2			= (ImageButton)findViewById(R.id.ib2);
		ib3			= (ImageButton)findViewById(R.id.ib3);
		ib4			= (ImageButton)findViewById(R.id.ib4);
		ib5			= (ImageButton)findViewById(R.id.ib5);

		//Si la pantalla es pequeña y no estoy en modo foto entonces ocultar el boton de busqueda
		boolean no_b5	= false;
		// no_b5 ends true when the search button stays visible; when it is hidden, a search entry
		// is added to the action grid instead.
		if(LIB.SCREEN_HEIGHT<650 && !MODO_FOTO) {
			ib5.setVisibility(View.GONE);
			no_b5	= false;
		}
		else {
			no_b5	= true;
		}
		if(MODO_FOTO) {
			ib2.setVisibility(View.GONE);
			ib3.setVisibility(View.GONE);
		}

		if(is_temp) {
			ib3.setVisibility(View.GONE);//Base imponible
		}

		row_tot				= (TableRow)findViewById(R.id.row_tot);
		row_cant			= (TableRow)findViewById(R.id.row_cant);
		row_caj				= (TableRow)findViewById(R.id.row_caj);
		esum				= (TextView)findViewById(R.id.esum);
		ecaja				= (NoImeEditText)findViewById(R.id.ecaja);
		euds				= (NoImeEditText)findViewById(R.id.euds);
		bmnsu				= (ImageButton)findViewById(R.id.bmnsu);	//Restar unidades
		bmnsc				= (ImageButton)findViewById(R.id.bmnsc);	//Restar cajas
		bmasu				= (ImageButton)findViewById(R.id.bmasu);	//Sumar unidades
		bmasc				= (ImageButton)findViewById(R.id.bmasc);	//Sumar cajas
		// Minus buttons send BUTTON_ONE and plus buttons BUTTON_TWO on touch-down; returning false
		// lets the normal click, and so SumarBox, still run.
		View.OnTouchListener tb1 = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_DOWN) {
					HTWOCLICK.sendEmptyMessage(BUTTON_ONE);
				}
				return false;
			}
		};

		View.OnTouchListener tb2 = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				if(arg1.getAction() == MotionEvent.ACTION_DOWN) {
					HTWOCLICK.sendEmptyMessage(BUTTON_TWO);
				}
				return false;
			}
		};

		bmnsu.setOnTouchListener(tb1);
		bmnsc.setOnTouchListener(tb1);
		bmasu.setOnTouchListener(tb2);
		bmasc.setOnTouchListener(tb2);

		bmnds1				= (ImageButton)findViewById(R.id.bmnds1);	//Materias primas de la linea
		bmnds1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CDocsLin li	= GetCurrentLine(false);
				if(li==null) {
					return;
				}
				// The raw-material dialog opens only when the current article already has a line.
				DMatPrima VPI = new DMatPrima(ACatalog.this,DB,DBI,ART_ACTUAL,li);
				VPI.show();
			}
		});
		//Eventos creados a mano a cada boton de dinero
		View.OnClickListener click_money = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each money button's tag is an amount: 0 makes the card cover what is still owed,
				// e.g. total 50, cash 20, credit 10 gives card 20; any other value is added to
				// cash.
				double value	= LIB.DoubleFromString(v.getTag().toString());
				if(value==0) {//Tag 0: la tarjeta cubre lo que falta por entregar
					double tot	= DOC.getIMP_WITH_DTO();
					DOC.ENTR_TAR	= tot-(DOC.ENTR_CRE + DOC.ENTR_EFE);
					tfin_tar.setText(Dec2Text(DOC.ENTR_TAR,true));
					if(tfin_tar.isFocused()) {
						tfin_tar.selectAll();
					}
				}
				else {
					//Sumar
					DOC.ENTR_EFE	+= value;
					tfin_efe.setText(Dec2Text(DOC.ENTR_EFE,true));
					if(tfin_efe.isFocused()) {
						tfin_efe.selectAll();
					}
				}
			}
		};
		tMoney	= (TableLayout)findViewById(R.id.tMoney);
		// The quick-cash buttons are wired only when SCREEN_WIDTH divided by SCREEN_DPI reaches
		// 720; narrower screens hide the table.
		if((double)LIB.SCREEN_WIDTH/LIB.SCREEN_DPI<720) {	//Pantalla estrecha
			tMoney.setVisibility(View.GONE);
		}
		else {
			for(int i=tMoney.getChildCount()-1; i>=0; i--) {
				final TableRow tr	= (TableRow) tMoney.getChildAt(i);
				for(int j=tr.getChildCount()-1; j>=0; j--)
				{
					final View b	= tr.getChildAt(j);
					if(b instanceof ImageButton) {
						b.setOnClickListener(click_money);//Asignar evento
					}
				}
			}
		}
		//Eventos cambio de texto de los importes para cambiar total de entrega
		TextWatcher c_money = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any payment edit reads all three amounts again and shows change as paid minus
				// total plus the currency, e.g. 30 + 25 + 0 - 50 shows 5.0.
				double tot		= DOC.getIMP_WITH_DTO();//Importe total con descuentos
				DOC.ENTR_EFE	= LIB.DoubleFromString(tfin_efe.getText().toString());
				DOC.ENTR_TAR	= LIB.DoubleFromString(tfin_tar.getText().toString());
				DOC.ENTR_CRE	= LIB.DoubleFromString(tfin_cre.getText().toString());
				tfin_cam.setText(Dec2Text(DOC.ENTR_EFE+DOC.ENTR_TAR+DOC.ENTR_CRE-tot,true)+" "+LIB.CURRENT.GetMoney());
			}
		};
		tfin_efe.addTextChangedListener(c_money);
		tfin_tar.addTextChangedListener(c_money);
		tfin_cre.addTextChangedListener(c_money);
		TextWatcher c_cam = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Change is shown red when negative, meaning the payment is still short. The
				// currency after the space is left out of the number.
				if(LIB.DoubleFromString(tfin_cam.getText().toString().split(" ")[0])>=0) {
					tfin_cam.setTextColor(RES.getColor(android.R.color.black));
				}
				else {
					tfin_cam.setTextColor(0xFFFF0000);
				}
			}
		};
		tfin_cam.addTextChangedListener(c_cam);

		//Mas o menos cantidad
		bmnsu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the field's text fires c_box, which writes the line.
				SumarBox(-1,true);
			}
		});
		//Mas o menos cantidad
		bmnsc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SumarBox(-1,false);
			}
		});
		bmasu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SumarBox(+1,true);
			}
		});
		//Mas o menos cantidad
		bmasc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SumarBox(+1,false);
			}
		});

		// Rebuilds the line from both fields on every edit: a hidden row counts as 0, the box
		// field becomes returnables or boxes according to TAG_MULTI_IS_RET from BoxOrUnit, and the
		// total is units plus boxes times UCAJA or returnables times URET, e.g. 3 units and 2
		// boxes of 12 give 27.
		TextWatcher c_box = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double uds		= 0;
				double cjs		= 0;
				if(row_cant.getVisibility()==View.VISIBLE) {
					uds	= LIB.DoubleFromString(euds.getText().toString());
				}
				if(row_caj.getVisibility()==View.VISIBLE) {
					cjs	= LIB.DoubleFromString(ecaja.getText().toString());
				}
				double total	= uds;
				CArticulos a		= ART_ACTUAL;	//Copia local del articulo actual
				if(a!=null) {
					//Multi-unidades de almacen con retornable?
					double cajas		= 0;
					double retor		= 0;
					if(a.TAG_MULTI_IS_RET) {	//Retornable marcado aqui
						retor		= cjs;
					}
					else {
						cajas		= cjs;
					}

					double t_cajas	= cajas * a.UCAJA;
					double t_retor	= retor * a.URET;
					// The line is written before the total is shown, so each keystroke reaches the
					// database while an article is current.
					CantChangeBox(a,uds,cajas,retor);
					total			+= t_cajas;
					total			+= t_retor;
				}
				esum.setText(NDEC_FMT.format(total));
				// The raw-material button works only once the quantity is positive.
				bmnds1.setEnabled(total>0);
				bmnds1.setAlpha((total>0) ? 255 : 50);
			}
		};
		////////////
		ecaja.addTextChangedListener(c_box);
		euds.addTextChangedListener(c_box);
		// Side buttons act on touch-down and consume the event; Change goes back to the catalog if
		// that panel is already shown.
		ib1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				int k = event.getAction();
				if(k!=MotionEvent.ACTION_DOWN) {
					return true;
				}
				Change(lb1);
				return true;
			}
		});	//Menu
		ib2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				int k = event.getAction();
				if(k!=MotionEvent.ACTION_DOWN) {
					return true;
				}
				Change(lb2);
				return true;
			}
		});	//Listado
		ib3.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				int k = event.getAction();
				if(k!=MotionEvent.ACTION_DOWN) {
					return true;
				}
				Change(lb3);
				return true;
			}
		});	//Finalizar
		ib4.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				int k = event.getAction();
				if(k!=MotionEvent.ACTION_DOWN) {
					return true;
				}
				Change(lb4);
				return true;
			}
		});	//Acciones

		ib5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Search(false);
			}
		});	//Busqueda
		// An empty click handler makes the box clickable, so taps inside it are taken by the box
		// rather than by views beneath.
		lbcant.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
			}
		});
		///////////
		List<CAccion> ACT	= new ArrayList<CAccion>();
		// Grid-size actions; ChangeCR stores the size and rebuilds the pages only when it differs.
		ACT.add((new CAccion(this,-1,R.drawable.cata_1x1,new CAccion.OnRun() {@Override public void Run(Activity context, CAccion o){ChangeCR(1,1,true);} @Override public boolean IsEnabled(Activity context){return true;}})));
		ACT.add((new CAccion(this,-1,R.drawable.cata_1x2,new CAccion.OnRun() {@Override public void Run(Activity context, CAccion o){ChangeCR(1,2,true);} @Override public boolean IsEnabled(Activity context){return true;}})));
		ACT.add((new CAccion(this,-1,R.drawable.cata_2x2,new CAccion.OnRun() {@Override public void Run(Activity context, CAccion o){ChangeCR(2,2,true);} @Override public boolean IsEnabled(Activity context){return true;}})));
		ACT.add((new CAccion(this,-1,R.drawable.cata_2x3,new CAccion.OnRun() {@Override public void Run(Activity context, CAccion o){ChangeCR(2,3,true);} @Override public boolean IsEnabled(Activity context){return true;}})));
		ACT.add((new CAccion(this,-1,R.drawable.cata_3x3,new CAccion.OnRun() {@Override public void Run(Activity context, CAccion o){ChangeCR(3,3,true);} @Override public boolean IsEnabled(Activity context){return true;}})));
		ACT.add((new CAccion(this,-1,R.drawable.cata_4x4,new CAccion.OnRun() {@Override public void Run(Activity context, CAccion o){ChangeCR(4,4,true);} @Override public boolean IsEnabled(Activity context){return true;}})));
		//Par anadir pedidos o no
		if(!MODO_FOTO && !is_temp) {
			// Each toggle action flips its flag, persists it, swaps its check icon through the
			// VIEW_TAG set by AdaptWallet.getView, and refreshes the catalog.
			ACT.add((new CAccion(this,R.string.cata_verpped,ALLOW_PPED ? R.drawable.check_on: R.drawable.check_off,new CAccion.OnRun() {
				@Override
				public void Run(Activity context, CAccion o)
				{
					ALLOW_PPED				= !ALLOW_PPED;
					SaveVars();
					ImageView im			= (ImageView) o.VIEW_TAG.findViewById(R.id.logo);
					if(im!=null) {
						im.setImageResource(ALLOW_PPED ? R.drawable.check_on: R.drawable.check_off);
					}
					//Refrescar
					InvalidateCatalog();
					if(PAGES!=null) {PutItems(PAGES.ITEMS,true);}
					Change(lb0);
				}

				@Override public boolean IsEnabled(Activity context) {  return true;}
			}
			)));
			ACT.add((new CAccion(this,R.string.cata_verdtos,ALLOW_DTOS ? R.drawable.check_on: R.drawable.check_off,new CAccion.OnRun() {
				@Override
				public void Run(Activity context, CAccion o)
				{
					ALLOW_DTOS				= !ALLOW_DTOS;
					SaveVars();
					ImageView im			= (ImageView) o.VIEW_TAG.findViewById(R.id.logo);
					if(im!=null) {
						im.setImageResource(ALLOW_DTOS ? R.drawable.check_on: R.drawable.check_off);
					}
					//Refrescar
					if(PAGES!=null) {PutItems(PAGES.ITEMS,true);}
					Change(lb0);
				}

				@Override public boolean IsEnabled(Activity context) {  return true;}
			}
			)));
			ACT.add((new CAccion(this,R.string.cata_verzoom,!ALLOW_ZOOM ? R.drawable.check_off: R.drawable.check_on,new CAccion.OnRun() {
				@Override
				public void Run(Activity context, CAccion o)
				{
					ALLOW_ZOOM				= !ALLOW_ZOOM;
					SaveVars();
					ImageView im			= (ImageView) o.VIEW_TAG.findViewById(R.id.logo);
					if(im!=null) {
						im.setImageResource(ALLOW_ZOOM ? R.drawable.check_on: R.drawable.check_off);
					}
					//Refrescar
					Change(lb0);
				}

				@Override public boolean IsEnabled(Activity context) {  return true;}
			}
			)));
			ACT.add((new CAccion(this,R.string.cata_aparcados,R.drawable.cata_aparcados,new CAccion.OnRun() {
				@Override
				public void Run(Activity context, CAccion o)
				{
					LIB.VerAparcados(context, DOC);
				}

				@Override public boolean IsEnabled(Activity context) {  return true;}
			}
			)));
		}

		//Dejar accion de busqueda si se oculto el boton
		if(!no_b5) {
			ACT.add((new CAccion(this,R.string.search,R.drawable.search,new CAccion.OnRun() {
				@Override
				public void Run(Activity context, CAccion o)
				{
					Search(false);
				}

				@Override public boolean IsEnabled(Activity context) {  return true;}
			}
			)));
		}
		if(!is_temp && !MODO_FOTO) {
			ACT.add((new CAccion(this,R.string.historico,R.drawable.historico,new CAccion.OnRun() {
				@Override
				public void Run(Activity context, CAccion o)
				{
					Intent in	= new Intent(context, AHistorico.class);
					in.putExtra("CTA",DOC.CTA);
					in.putExtra("START","DOC");	//Empezar en documentos
					context.startActivity(in);
				}

				@Override public boolean IsEnabled(Activity context) {  return true;}
			}
			)));
			ACT.add((new CAccion(this,R.string.cata_aparcar,R.drawable.cata_aparcar,new CAccion.OnRun() {
				@Override
				public void Run(Activity context, CAccion o)
				{
					ACatalog.this.finish();//onPause ya graba como aparcado
				}

				@Override public boolean IsEnabled(Activity context) {  return true;}
			}
			)));
		}
		// Lock and unlock appear only when the company has a lock password; the label follows the
		// current lock state.
		if(LIB.CURRENT.HasPwdLock() && !MODO_FOTO) {
			int ind	= !LIB.CURRENT.IsLocked() ? R.string.doc_lock: R.string.doc_unlock;
			ACT.add((new CAccion(this,ind,R.drawable.user_lock,new CAccion.OnRun() {
				@Override
				public void Run(Activity context, CAccion o)
				{	
					if(!LIB.CURRENT.IsLocked()) {//Coger y salir al menu
						String t	= RES.getString(R.string.atencion);
						String m	= RES.getString(R.string.doc_lock_info);
						DialogInterface.OnClickListener lis	= new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int arg1) {
								// Locking records this document's number and series on
								// LIB.CURRENT, persists the company, and marks DOC changed so that
								// Save in onPause writes a header that is kept even with no lines.
								LIB.CURRENT.LOCK_DOC				= DOC.NDOC;
								LIB.CURRENT.LOCK_SER				= DOC.SERIE;
								DBGen gen							= new DBGen(ACatalog.this);
								gen.EmpSave(LIB.CURRENT,false,false,true);
								gen.Close();
								DOC.IS_CHANGED						= true;
								ACatalog.this.finish();
								LIB.ShowToast(ACatalog.this,RES.getString(R.string.doc_lock_msg), LIB.EToast.OK);
							}
						}	;
						LIB.ShowConfirm(ACatalog.this,t,m,true,lis,null);//Confirmar bloqueo
					}
					else {
						DPassword.OnPwd on_pwd	= new DPassword.OnPwd() {
							@Override public void ResultCancel() {}
							@Override public void ResultOK(String pwd) {
								// A wrong password only closes the screen, and the lock stays.
								if(LIB.CURRENT.PWD_LOCK.compareTo(pwd)==0) {
									///Si es OK
									LIB.CURRENT.LOCK_DOC			= 0;
									LIB.CURRENT.LOCK_SER			= 0;
									DBGen gen						= new DBGen(ACatalog.this);
									gen.EmpSave(LIB.CURRENT,false,false,true);
									gen.Close();
									ACatalog.this.finish();
									LIB.ShowToast(ACatalog.this,RES.getString(R.string.doc_unlock_msg), LIB.EToast.OK);
								}
								else {
									ACatalog.this.finish();
								}
							}
						};
						new DPassword(ACatalog.this,on_pwd,false).show();//Pedir clave para desbloquear
					}
				}


				// A sent document cannot be locked or unlocked; AdaptWallet fades this action's
				// icon.
				@Override public boolean IsEnabled(Activity context) {  return !DOC.ENVIADO; }
			}
			)));
		}
		// Grid clicks run the CAccion stored at the clicked position.
		gridb4.setAdapter(new AdaptWallet(this, (CAccion[]) ACT.toArray(new CAccion[ACT.size()])));
		AdapterView.OnItemClickListener h5 = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				ListAdapter a = (ListAdapter) adapterView.getAdapter();
				if(a==null) {
					return;
				}
				CAccion o = ((AdaptWallet) a).ROWS[i];
				o.Run(ACatalog.this);
			}
		};
		gridb4.setOnItemClickListener(h5);
		// Menu grid clicks: a null row means back, and a row of TIPO 0 opens the panel with that
		// ID.
		AdapterView.OnItemClickListener h1 = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				ListAdapter a = (ListAdapter) adapterView.getAdapter();
				if(a==null) {
					return;
				}
				CPanItem P	= ((AdaptWallet2) a).ROWS[i];
				if(P==null) {//RETROCEDER
					// Back pops the current menu and the one before it, then navigates to the
					// earlier one, which NavigateMenu pushes again if it lists menus; e.g. [M0,
					// M1, M2] becomes [M0] and then [M0, M1].
					int ns	= menu_order.size();
					menu_order.remove(ns-1);//Quitar el menu actual
					CPanel P_GO	= menu_order.get(ns-2);//Menu anterior
					menu_order.remove(ns-2);
					NavigateMenu(P_GO);//Ir al panel
					return;
				}
				if(P!=null && P.TIPO==0) {//Si es un menu
					CPanel[] p	= CPanel.Get(DB,P.ID,EReadMaster.ID,0,true);
					if(p==null || p.length!=1) {
						return;
					}
					NavigateMenu(p[0]);
				}
			}
		};
		gridb1.setOnItemClickListener(h1);
		lbcat.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// While results are shown the menu page is not overwritten, so back returns to
				// where the menu was left.
				if(PAGES!=null) {
					if(!item_allow_cache) {
						item_cache_page			= position;
					}
					tpagecur.setText(String.valueOf(position+1));
					tpagemax.setText("/"+String.valueOf(PAGES.MAXPAGE));
				}
				// The quantity box is anchored to an article view, so any scroll hides it.
				hideCant();
			}

			@Override
			public void onPageSelected(int position)
			{
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
				lbcat.ProcessSwip(state);
			}
		});

        //Pulsar sobre el numero de pagina para ir a otra pagina
        lp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IrA();
            }
        });

		//Colocarlo en la pagina 1 (estando ya bien creado)
		this.CurrentPage						= lb0;
		// Panel 00000 is the root menu; if its first entry is itself a menu that entry is opened
		// too, leaving the root in menu_order for back.
		CPanel[] P	= CPanel.Get(DB, "00000",EReadMaster.ID, 0, true);
		if(P!=null && P.length==1) {
			FirstMenu	= P[0];
			CPanItem[] ITEMS	= NavigateMenu(FirstMenu);
			if(ITEMS!=null && ITEMS.length>0) {
				if(ITEMS[0].TIPO==0) {
					//Si es un menu a su vez entonces intentar cargar
					//(dejando el primer menu ya creado) para,
					//que cuando le demos a atras se vuelva al menu 0
					CPanel[] p2	= CPanel.Get(DB,ITEMS[0].ID,EReadMaster.ID,0,true);
					if(p2!=null && p2.length==1) {
						NavigateMenu(p2[0]);
					}
				}
			}
		}
		//Pantalla principal con pestañas
		ViewPager header_pag		= (ViewPager)findViewById(R.id.header_pag);
		// Two header pages, cut to one when locked; page 1 holds the document fields that
		// SetEnviado and DoSearch reach through getItem(1).
		HEAD_PAG		= new MyAdapter2(this,is_temp);
		header_pag.setAdapter(HEAD_PAG);
		header_pag.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
				// The first tab is highlighted while position 0 scrolls, the second otherwise.
				if(i==0) {
					pg2_t1.setTextAppearance(ACatalog.this, R.style.CataPageSel1);
					pg2_t2.setTextAppearance(ACatalog.this, R.style.CataPageSel0);
				}
				else {
					pg2_t1.setTextAppearance(ACatalog.this, R.style.CataPageSel0);
					pg2_t2.setTextAppearance(ACatalog.this, R.style.CataPageSel1);
				}
			}

			@Override public void onPageSelected(int i) {}
			@Override public void onPageScrollStateChanged(int i) {}
		});
		pg2_t1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				header_pag.setCurrentItem(0);
			}
		});
		pg2_t2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				header_pag.setCurrentItem(1);
			}
		});
		if(is_temp) {
			pg2_t1.setVisibility(View.GONE);
			pg2_t2.setVisibility(View.GONE);
		}

		//En pantallas anchas se usa el teclado propio en vez de escribir sobre los campos
		boolean use_kpad	= LIB.SCREEN_WIDTH>=700;
		ecaja.SetIsEditor(!use_kpad);
		euds.SetIsEditor(!use_kpad);
		// A non-null tag marks a field as decimal for Dec2Text, SumarBox and ShowKeyPad; the
		// payment fields are always decimal.
		tfin_efe.setTag(true);
		tfin_tar.setTag(true);
		tfin_cre.setTag(true);
		tfin_efe.SetIsEditor(!use_kpad);
		tfin_tar.SetIsEditor(!use_kpad);
		tfin_cre.SetIsEditor(!use_kpad);

		if(use_kpad) {
			// Touch-down opens the keypad on the field; quantity fields also move the box, payment
			// fields do not. Returning false leaves the touch to the field.
			ecaja.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						ShowKeyPad(ecaja,true);
					}
					return false;
				}
			});
			euds.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						ShowKeyPad(euds,true);
					}
					return false;
				}
			});
			tfin_efe.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						ShowKeyPad(tfin_efe,false);
					}
					return false;
				}
			});
			tfin_tar.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						ShowKeyPad(tfin_tar,false);
					}
					return false;
				}
			});
			tfin_cre.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction()==MotionEvent.ACTION_DOWN) {
						ShowKeyPad(tfin_cre,false);
					}
					return false;
				}
			});
		}

		//Si esta enviado entonces bloquear
		if(DOC.ENVIADO) {
			SetEnviado();
		}

		//Mostrar aviso de licencia si hace falta
		DLicencia.ShowIfNeed(this,HND,false);

		///////////////
		CBAR	= new BarCodeKeyDown(this,DB,RES,new BarCodeKeyDown.OnEAN() {
			@Override
			public void OnEan(String ean, CPanItem[] items) {
				//Si lo leido no es el articulo de la pagina actual, mostrar los articulos leidos
				CatalogItem item	= (PAGES!=null) ? (CatalogItem)PAGES.getItem(ACatalog.this.lbcat.getCurrentItem()) : null;//Pagina actual del catalogo
				CArticulos art_abr	= (item!=null) ? item.GetFirst() : null;
				// When the scan is exactly the article on the current page, the pages are kept so
				// repeated scans keep adding to it.
				if(items!=null && items.length==1 && art_abr!=null && (items[0].ID==art_abr.COD || (items[0].ID!=null && items[0].ID.equals(art_abr.COD)))) {}
				else {
					PutItems(items,false);//Refrescar catalogo con items leidos por codigo barras
				}
				Change(lb0);
				/////////Botones del menu LATERAL que se bloquean al leer cb
				if(ib1!=null) {ib1.setEnabled(true);ib1.setFocusable(true);}
				if(ib2!=null) {ib2.setEnabled(true);ib2.setFocusable(true);}
				if(ib3!=null) {ib3.setEnabled(true);ib3.setFocusable(true);}
				if(ib4!=null) {ib4.setEnabled(true);ib4.setFocusable(true);}
				if(ib5!=null) {ib5.setEnabled(true);ib5.setFocusable(true);}
				// With adding on scan, the first article of the current page gets +1, posted 50 ms
				// after the pager change above; units are used when that row is visible, boxes
				// otherwise.
				if(!ALLOW_SUMAR_EAN) {
					return;
				}
				CatalogItem ca	= (CatalogItem)PAGES.getItem(ACatalog.this.lbcat.getCurrentItem());
				if(ca==null) {
					return;
				}
				final CArticulos xx	= ca.GetFirst();
				if(xx==null) {
					return;
				}
				//Sumar en modo foto y en modo documentos
				HND.postDelayed(new Runnable() {

					@Override
					public void run() {
						showCant(xx,false);
						ACatalog.this.SumarBox(+1,row_cant.getVisibility()==View.VISIBLE);
					}	
				},50);
			}
		});
		if(PAGES==null || PAGES.ITEMS==null || PAGES.ITEMS.length<=0) {
			Change(lb1);//Esta en esta pagina para calcular tamaño al inicio
		}
	}

	/////////////////////////////
	//Para detectar leido por codigo de barras
	// y controlar cuando se pulsa cualquier tecla
	@Override
	public boolean dispatchKeyEvent(KeyEvent K)
	{
		// Every key goes to the barcode reader first; while a code is being read the side buttons
		// are disabled so scanner keystrokes cannot navigate, and OnEan in onCreate enables them
		// again.
		int key		= K.getKeyCode();
		if(CBAR.onKey(null,key,K)) {
			if(CBAR.isInBarCode()) {//Desabilitar los botones laterales de la app para no ir a ningun sitio
				if(ib1!=null) {ib1.setEnabled(false);ib1.setFocusable(false);}
				if(ib2!=null) {ib2.setEnabled(false);ib2.setFocusable(false);}
				if(ib3!=null) {ib3.setEnabled(false);ib3.setFocusable(false);}
				if(ib4!=null) {ib4.setEnabled(false);ib4.setFocusable(false);}
				if(ib5!=null) {ib5.setEnabled(false);ib5.setFocusable(false);}
			}
			return true;//Consumido
		}
		return super.dispatchKeyEvent(K);//Pasar al manejador normal
	}

	/////////
	void SetEnviado() {
		//Desactivar botones de enviado y enviado+imprimir y todas las opciones documento
		TableLayout tf	= (TableLayout)findViewById(R.id.tFinal);
		// Finish buttons tagged 1 (send) and 2 (park) are disabled; print (0) and 3 stay enabled.
		for(int i=tf.getChildCount()-1;i>=0;i--) {
			TableRow tr	= (TableRow)tf.getChildAt(i);
			for(int j=tr.getChildCount()-1;j>=0;j--) {
				View b	= tr.getChildAt(j);
				if(b instanceof Button) {
					String tag	= b.getTag().toString();
					if(tag.compareTo("1")==0 || tag.compareTo("2")==0) {
						b.setEnabled(false);
					}
				}
			}
		}
		//Desactivar todos los botones de dinero
		for(int i=tMoney.getChildCount()-1; i>=0; i--) {
			final TableRow tr	= (TableRow) tMoney.getChildAt(i);
			for(int j=tr.getChildCount()-1; j>=0; j--)
			{
				final View b	= tr.getChildAt(j);
				if(b instanceof ImageButton) {
					b.setFocusable(false);
					b.setEnabled(false);
					b.setAlpha(0.5f);					//Desvanecer los botones disponibles
				}
			}
		}
		//Importes y comensales
		tfin_cre.setFocusable(false);tfin_efe.setFocusable(false);tfin_tar.setFocusable(false);tfin_com.setFocusable(false);
		tfin_cre.setEnabled(false);tfin_efe.setEnabled(false);tfin_tar.setEnabled(false);tfin_com.setEnabled(false);
		tfin_cre.setClickable(false);tfin_efe.setClickable(false);tfin_tar.setClickable(false);tfin_com.setClickable(false);
		//Ficha
		CatalogPage PP	= (CatalogPage)HEAD_PAG.getItem(1);
		if(PP!=null) {
			if(PP.fecha!=null && PP.fecha.VEDIT!=null) {
				PP.fecha.VEDIT.setTag("NO_BOT");//Para marcar que si se pulsa en avanzada u otro campo no muestre acciones (botones)
			}
			if(PP.info!=null && PP.info.VEDIT!=null) {
				PP.info.VEDIT.setEnabled(false);
				PP.info.VEDIT.setFocusable(false);
				PP.info.VEDIT.setClickable(false);
			}
			if(PP.dto!=null && PP.dto.VEDIT!=null) {
				PP.dto.VEDIT.setEnabled(false);
				PP.dto.VEDIT.setFocusable(false);
				PP.dto.VEDIT.setClickable(false);
			}
		}
		//Refrescar las acciones
		AdaptWallet a	= (AdaptWallet)gridb4.getAdapter();
		if(a!=null) {
			// Invalidating the action grid runs IsEnabled again, which fades the lock action.
			a.notifyDataSetInvalidated();
		}
	}
	void IrA()
	{
		if(PAGES==null) {return;}
		// Lists pages 1..getCount with the current one checked; picking one jumps there and shows
		// the catalog.
		String[] px	= new String[PAGES.getCount()];
		for(int i=px.length-1;i>=0;i--) {
			px[i]	= String.valueOf(i+1);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(RES.getString(R.string.goto_page));
		builder.setSingleChoiceItems(px, this.lbcat.getCurrentItem(),new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				lbcat.setCurrentItem(which,true);//Ir a
				Change(lb0);
			}
		}
		);
		builder.show();
	}

	void GotoSig(String ref,final boolean next)
	{
		AdaptWallet2 a	= (AdaptWallet2)gridb1.getAdapter();
		if(a==null) {
			return;
		}
		// Finds ref in the menu grid and takes its neighbour, wrapping at the ends: with rows [A,
		// B, C], next from C gives A and previous from A gives C; null rows never match, and a
		// null neighbour falls back to the wrap value.
		CPanItem the	= null;
		CPanItem[] all	= a.ROWS;
		int ni			= all.length;
		for(int i=0; i<ni; i++) {
			if(all[i]==null || all[i].ID.compareTo(ref)!=0) {
				continue;
			}
			if(next) {	//Buscar el de la siguiente
				if(i+1<ni) {
					the	= all[i+1];
				}
				if(the==null) {
					the	= all[0];
				}
			}
			else {
				if(i-1>=0) {
					the	= all[i-1];
				}
				if(the==null) {
					the	= all[ni-1];
				}
			}
			break;//Terminar
		}
		if(the==null) {
			return;
		}
		//Mostrar mensaje para confirmar continua
		final CPanel[] p	= CPanel.Get(DB,the.ID,EReadMaster.ID,0,true);
		if(p==null || p.length!=1) {
			return;
		}
		DialogInterface.OnClickListener CLICK_YES = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//Ir al menu indicado
				CPanItem[] it	= NavigateMenu(p[0]);
				// An empty panel moves straight on to the next one in the same direction; a loaded
				// one gives a 100 ms vibration.
				if(it==null) {//Sin registros: pasar al siguiente
					GotoSig(p[0].COD,next);
				}
				else {
					Vibrator v = (Vibrator) ACatalog.this.getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(100);
				}
			}
		};
		String msg	= RES.getString(R.string.goto_cata_msg).replace("%0",p[0].NAME);
		LIB.ShowConfirm(this,RES.getString(R.string.goto_cata),msg,false,CLICK_YES,null);

	}
	CPanItem[] NavigateMenu(CPanel P)
	{
		CPanItem[] ITEMS	= null;
		// ord is true once any menu is on the stack and is passed to CPanItem.Get.
		boolean ord			= menu_order.size()>0;
		int old				= CWhereRet.MAX;	//Guardar limite de registros
		CWhereRet.MAX		= -1;				//Cambiar sin limites
		// Panel TIPO picks the source: 0 articles of the panel's groups, 1 menu entries, 2 the
		// same groups with GetPanel's last flag set, 3 no groups with the previous flag set, 4
		// CPrePed for the customer.
		switch(P.TIPO)
		{
		case 0:{//Articulos
			ITEMS	= CArticulos.GetPanel(DB,"",P.GP1,P.GP2,P.GP3,CTA,false,false);
		}break;
		case 1:{//Menu
			ITEMS	= CPanItem.Get(DB, P.COD,"", EReadMaster.BUS, 0,true,ord);
		}break;
		case 2:{//Favoritos
			ITEMS	= CArticulos.GetPanel(DB,"",P.GP1,P.GP2,P.GP3,CTA,false,true);
		}break;
		case 3:{//Historico
			ITEMS	= CArticulos.GetPanel(DB,"","","","",CTA,true,false);
		}break;
		case 4:{//Prepedidos
			ITEMS	= CPrePed.GetPanel(DB,CTA.COD);
		}break;
		}
		CWhereRet.MAX	= old;//Restaurar limite de registros
		// An empty result shows a toast and returns null, which GotoSig uses to skip panels.
		if(ITEMS==null || ITEMS.length==0) {
			LIB.ShowToast(this,RES.getString(R.string.none_reg), LIB.EToast.ERROR);
			return null;//Si no hay registros devolver null
		}
		// A first item of TIPO 0 marks a submenu, pushed and shown in the menu grid; otherwise the
		// items go to the catalog, the panel becomes last_panel_check, the grid is redrawn so
		// AdaptWallet2 bolds it, and the list is cached for back.
		if(ITEMS[0].TIPO==0) {//Menu
			this.menu_order.add(P);
			gridb1.setAdapter(new AdaptWallet2(this, ITEMS));
		}
		else {
			if(last_panel_check!=null) {
				AdaptWallet2 a	= (AdaptWallet2)gridb1.getAdapter();
				a.notifyDataSetInvalidated();
			}
			last_panel_check	= P.COD;
			PutItems(ITEMS, true);
			Change(lb0);
		}
		return ITEMS;
	}
	////////////

	void Search(boolean salir_click_click) {
		Change(lb0);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.search);
		final EditText v							= new EditText(this);
        // This key listener is replaced below by a dedicated BarCodeKeyDown once the dialog
        // exists.
        v.setOnKeyListener(CBAR);
		v.setSingleLine();
		final LinearLayout layout					= new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams Inf2layoutParams	= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		Inf2layoutParams.setMargins(15, 0, 15, 0);
		layout.addView(v,Inf2layoutParams);
		builder.setView(layout);
		builder.setNegativeButton(R.string.cancel, null);	//Cancelar
		builder.setNeutralButton(R.string.ok, null);		//Buscar solo al llenar y pulsar
		final AlertDialog dg					= builder.create();
		dg.setCanceledOnTouchOutside(true);	//Salir al pulsar una vez fuera
		dg.show();
        // A scan inside the dialog closes it and shows the scanned items.
        v.setOnKeyListener(new BarCodeKeyDown(this, DB, RES, new BarCodeKeyDown.OnEAN() {
            @Override
            public void OnEan(String ean, CPanItem[] items) {
                dg.dismiss();
                PutItems(items,false);
                Change(lb0);
            }
        }));
		// The positive button is not set on the builder; it is taken from the shown dialog,
		// relabelled Apply, made visible and kept disabled until the text changes.
		final Button b							= dg.getButton(AlertDialog.BUTTON_POSITIVE);
		final Button b_search					= dg.getButton(AlertDialog.BUTTON_NEUTRAL);	//Boton central
		// The centre button searches only when Apply is enabled, that is when the text changed
		// since the last apply, and always closes the dialog.
		b_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(b.isEnabled()) {
					CPanItem[] px				= CArticulos.GetPanel(DB, v.getText().toString(),null,null,null, CTA,false,false);
					if(px!=null && px.length!=0) {
						PutItems(px,false);
					}
					else {
						LIB.ShowToast(ACatalog.this,RES.getString(R.string.none_reg),LIB.EToast.NONE);
					}
				}
				dg.dismiss();//Siempre salir
			}
		});
		b.setEnabled(false);
		b.setText(R.string.apply);
		b.setVisibility(View.VISIBLE);
		// Apply shows the results but keeps the dialog open, then disables itself until the next
		// edit.
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CPanItem[] px				= CArticulos.GetPanel(DB, v.getText().toString(),null,null,null, CTA,false,false);
				if(px!=null && px.length!=0) {
					PutItems(px,false);
				}
				else {
					LIB.ShowToast(ACatalog.this,RES.getString(R.string.none_reg),LIB.EToast.NONE);
				}
				b.setEnabled(false);
			}
		});

		v.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				b.setEnabled(true);
			}
		});
	}

	public boolean showLinesInCat(String historico_factura_read)
	{
		//Ir a todos los registros de cantidades
		int n							= LIN.size();
		if(n<=0) {
			return false;
		}
		// Each line becomes a catalog item carrying its article code, name and index, in line
		// order, and is shown as results, so back returns to the menu list.
		List<CPanItem> P				= new ArrayList<CPanItem>();
		List<String> als				= new ArrayList<String>();//Codigos de articulo de las lineas
		for(int i=0; i<n; i++) {
			CDocsLin li	= LIN.get(i);
			als.add(li.ART);
			CPanItem p		= new CPanItem(null,i,(byte)1, li.ART, li.NAME, 1.0, i, DBEmp.ESync.NONE);
			P.add(p);
		}
		PutItems((CPanItem[])P.toArray(new CPanItem [P.size()]),false);
		return true;
	}
	public void PutItems(CPanItem[] items, boolean save) {
		this.PutItems(items,save,0);
	}
	public void PutItems(CPanItem[] items, boolean save, int def_pagina)
	{
		if(save) {//Guardar cambio de menu
			this.item_cache			= items;
			this.item_allow_cache	= false;//Primera vez que se crea, no hay que cargar cache
			this.item_cache_page	= def_pagina;
		}
		else {
			this.item_allow_cache	= true;	//No guardar menu al salir, dejar el existente
		}

		// A new adapter is built every time and takes X, Y and CTA at this moment, which is why
		// grid, customer and date changes call PutItems again.
		PAGES	= new CatalogAdapter(this,DB,DBI,items,X,Y,CTA);
		lbcat.setAdapter(PAGES);
		lbcat.setCurrentItem(def_pagina);
		tpagecur.setText(String.valueOf(def_pagina+1));
		tpagemax.setText("/"+String.valueOf(PAGES.MAXPAGE));
		// The box belonged to a view of the old adapter.
		this.hideCant();//Ocultar campo de cantidades
	}
	void ChangeCR(int x, int y,boolean go)
	{
		// Preferences are written and pages rebuilt only when the size changes; go still shows the
		// catalog.
		boolean eq	= (x==X && y==Y);//Iguales valores?
		X			= x;
		Y			= y;
		if(!eq) {//Solo guardar y recrear si cambian
			SaveVars();
		}
		if(PAGES!=null) {
			if(!eq) {
				PutItems(PAGES.ITEMS,true);
			}
			if(go) {
				Change(lb0);
			}
		}
	}
	void SaveVars()
	{
		SharedPreferences pref	= this.getSharedPreferences("XY"+String.valueOf(LIB.CURRENT.COD),Context.MODE_PRIVATE);
		SharedPreferences.Editor edit				= pref.edit();
		edit.putInt("X", X);
		edit.putInt("Y", Y);
		// Photo mode keeps the flags out of storage, since it forces two of them off.
		if(!MODO_FOTO) {
			edit.putBoolean("PPED", ALLOW_PPED);
			edit.putBoolean("DTOS", ALLOW_DTOS);
			edit.putBoolean("ZOOM", ALLOW_ZOOM);
		}
		edit.commit();
	}

	void Finalizar(final View v)
	{
		// The button tag is the action: 0 print, 1 send, 2 park, 3 finish without parking; only 0
		// and 1 may ask for remarks.
		final int act	= Integer.parseInt(v.getTag().toString());

		boolean signal	= false;
		if(this.SERIE.REQ_OBS!=0 && act<=1){

			byte q=this.SERIE.REQ_OBS;
			//Con tipos 1, 3 y 5 solo se piden observaciones si aun no hay
			final boolean obs=!((q==1 || q==3 || q==5) && this.DOC.OBSERV.length()!=0);

			if(obs)
			{
				// With REQ_OBS q, sending asks for remarks unless q is 3 or 4, and printing asks
				// only when q is 3 or more; e.g. q=4 asks on print but not on send, q=2 on send
				// only, q=5 on both.
				boolean imp=act==0;
				boolean req_imp=(q==3 || q>=4);
				signal=true;
				if(req_imp && q<5) {
					signal=false;
				}
				if(imp) {
					signal=req_imp;
				}
			}
		}
		if(signal) {
			AlertDialog.Builder builder	= new AlertDialog.Builder(this);
			final EditText v_obs		= new EditText(this);
			v_obs.setText(DOC.OBSERV);
			v_obs.setLines(5);
			v_obs.setSingleLine(false);
			v_obs.setGravity(Gravity.TOP|Gravity.LEFT);
			v_obs.selectAll();		//Seleccionar todo
			builder.setTitle(R.string.info);
			builder.setView(v_obs);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String newOBS = v_obs.getText().toString();
					// The document is flagged only when the text changed; the chosen action runs
					// after OK, while back cancels it.
					if(DOC.OBSERV.compareTo(newOBS)!=0) {
						DOC.OBSERV			= newOBS;
						DOC.IS_CHANGED		= true;
					}
					FFinalizar(v,act);
				}
			});
			builder.setNegativeButton(R.string.menu_back,null);
			builder.show();
		}
		else {
			this.FFinalizar(v,act);
		}
	}

	void FFinalizar(View v,int act) {
		switch(act) {
		// Print and send save first so the ticket or sent document carries current totals.
		case 0:
			Save();
			DOC.PrintTicket(this,DB,null);
			break;
		case 1:
			Save();
			DOC.SendDoc(this,DB,new CTicket.OnResult() {
				@Override public void Raise(CTicket.ESendType result) {
					if(result!=CTicket.ESendType.OK) {
						return;//Si hay algun error (que ya muestra), salir
					}
					// SetEnviado is posted to HND so it runs on the main thread.
					HND.post(new Runnable() {
						@Override public void run() {// Desactivar todos los elementos porque se ha enviado
							SetEnviado();
						}			
					});
				}
			});
			break;
		case 2:
			// Cases 2 and 3 set the parked flag and mark DOC changed, so Save in onPause writes
			// the header even when nothing else changed.
			this.put_inparking=true;
			DOC.IS_CHANGED=true;
			finish();
			//guardar en caso de que aun no esté guardado
			break;
		case 3:
			this.put_inparking=false;
			DOC.IS_CHANGED=true;
			finish();
			break;
		}
	}
	///////////
	// MENU PRO
	/////
	void Change(View newv)
	{
		// Any panel switch hides the quantity box and clears the current article.
		hideCant();
		///////////////////

		//Animar cambio
		if(this.CurrentPage!=null) {
			// Pressing the button of the panel already shown returns to the catalog; reselecting
			// the catalog does nothing.
			if(newv==this.CurrentPage) {
				if(newv!=lb0) {
					this.Change(lb0);	//Volver a pantalla principal si se pulsa sobre el mismo
				}
				return;
			}
			final Animation ou = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			ou.setDuration(300);
			this.CurrentPage.startAnimation(ou);
			this.CurrentPage.setVisibility(View.GONE);
		}

		//En la pantalla principal ningun boton marcado
		if(newv==this.lb0) {
			ib1.setPressed(false);
			ib2.setPressed(false);
			ib3.setPressed(false);
			ib4.setPressed(false);
		}

		if(newv==this.lb1)
		{
			ib1.setPressed(true);
			ib2.setPressed(false);
			ib3.setPressed(false);
			ib4.setPressed(false);
		}
		if(newv==this.lb2)
		{
			ib1.setPressed(false);
			ib2.setPressed(true);
			ib3.setPressed(false);
			ib4.setPressed(false);
		}
		if(newv==this.lb3)
		{
			ib1.setPressed(false);
			ib2.setPressed(false);
			ib3.setPressed(true);
			ib4.setPressed(false);
			//Refrescar datos
			Save();
			// Save runs first so IMP_BASE and taxes are current; the change field is paid minus
			// total with discounts, turned red by c_cam when negative.
			double imp		= DOC.getIMP_WITH_DTO();
			tfin_tot.setText(CatalogPage.FormatI2(imp," "+LIB.CURRENT.GetMoney()));
			tfin_bas.setText(CatalogPage.FormatI2(DOC.IMP_BASE," "+LIB.CURRENT.GetMoney()));
			tfin_efe.setText(Dec2Text(DOC.ENTR_EFE,true));
			tfin_tar.setText(Dec2Text(DOC.ENTR_TAR,true));
			tfin_cre.setText(Dec2Text(DOC.ENTR_CRE,true));
			tfin_cam.setText(Dec2Text(DOC.ENTR_EFE+DOC.ENTR_TAR+DOC.ENTR_CRE-imp,true)+" "+LIB.CURRENT.GetMoney());
		}
		if(newv==this.lb4)
		{
			ib1.setPressed(false);
			ib2.setPressed(false);
			ib3.setPressed(false);
			ib4.setPressed(true);
		}
		//Animar cambio
		final Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		in.setDuration(300);
		newv.startAnimation(in);
		newv.setVisibility(View.VISIBLE);

		this.CurrentPage=newv;
		// The header pages refresh each time the list panel opens.
		if(newv==this.lb2)
		{
			CatalogPage PG	= (CatalogPage)HEAD_PAG.getItem(0);
			if(PG!=null) {
				PG.RefreshList(this,true);
			}	
			CatalogPage PG2	= (CatalogPage)HEAD_PAG.getItem(1);
			if(PG2!=null) {
				PG2.RefreshList(this,false);
			}
		}
	}

	@Override
	public void DoSearch(final CMasterCol col, boolean show)
	{
		// Sent documents are read-only, and a column without an editor has nothing to fill.
		if(DOC.ENVIADO) {
			return;
		}
		if(col.VEDIT==null) {
			return;
		}
		// The search runs on the column's own table, or on DOC when it has none; shipping
		// addresses are limited to the document's customer.
		ITable table	= (col.DBINFO!=null) ? col.DBINFO : DOC;
		String cta		= (col.NAME.compareTo("DIR_ENV")==0) ? DOC.CTA : "";	//Para direcciones de envio se pasa el cliente del documento
		DF2.OnF2 on_f2	= new DF2.OnF2() {
			@Override
			public void OnClose() {
				df2	= null;
			}

			@Override
			public void OnChoose(ISearch[] list) {
				ISearch sel	= list[0];
				// Only the first chosen row is used, and nothing is written when the column has no
				// table.
				if(col.DBINFO==null) {
					return;
				}
				String code	= sel.GetCode1();
				col.VEDIT.setText(code);
				// A customer pick resets shipping address and payment method from the customer
				// record and updates the header page; the catalog is rebuilt only when the code
				// actually changed.
				if(col.NAME.compareTo("CTA")==0) {
					DOC.CTA				= code;
					boolean changed		= false;
					if(code.compareTo(CTA.COD)!=0) {
						CTA			= CClientes.Get(DB,code,EReadMaster.ID,null,0,false,true)[0];
						changed		= true;
					}
					DOC.CTA_FIS			= CTA.NOM_FIS;
					DOC.CTA_COM			= CTA.NOM_COM;
					DOC.FPAGO			= CTA.FPAGO;
					DOC.DIR_ENV			= "";
					CatalogPage PP		= (CatalogPage)HEAD_PAG.getItem(1);
					PP.clien.VEDIT.setText(code);
					PP.fpago.VEDIT.setText(CTA.FPAGO);
					PP.direnv.VEDIT.setText("");
					CDirEnvio env		= (CDirEnvio)PP.direnv.DBINFO;
					env.CTA				= code;
					env.COD				= 0;
					DOC.IS_CHANGED		= true;
					if(changed) {//Nuevo cliente: refrescar catalogo
						if(PAGES!=null) {
							PutItems(PAGES.ITEMS,true);
						}
					}
				}
				else if(col.NAME.compareTo("FPAGO")==0) {
					DOC.FPAGO			= code;
					FPAGO				= CFpago.Get(DB,code,EReadMaster.ID,0,true)[0];
					((CatalogPage)HEAD_PAG.getItem(1)).fpago.VEDIT.setText(code);
					DOC.IS_CHANGED		= true;
				}
				else if(col.NAME.compareTo("DIR_ENV")==0) {
					// GetCode2 goes through LIB.StrCero with width 5 for storage, and is parsed
					// back into the address editor's COD; a parse failure leaves COD unchanged.
					DOC.DIR_ENV			= LIB.StrCero(String.valueOf(sel.GetCode2()),5);
					CatalogPage PP		= (CatalogPage)HEAD_PAG.getItem(1);
					CDirEnvio env		= (CDirEnvio)PP.direnv.DBINFO;
					if(DOC.DIR_ENV.length()>0) {
						try
						{
							env.COD		= Integer.parseInt(DOC.DIR_ENV);
						}
						catch(Exception e) {}
					}
					PP.direnv.VEDIT.setText(DOC.DIR_ENV);
					DOC.IS_CHANGED		= true;
				}
			}
		};
		df2	= new DF2(this,DB,DBI,on_f2,table,cta,"","",false);
		df2.show();
	}
	/////////////
	/////BOTONERA
	class AdaptWallet extends ArrayAdapter<CAccion>
	{
		public CAccion[] ROWS							= null;
		Activity context;
		public AdaptWallet(Activity context,CAccion[] ROWS) {
			super(context, R.layout.list_acatalog1, ROWS);
			this.context	= context;
			this.ROWS		= ROWS;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater	= context.getLayoutInflater();
			// A new view is inflated for each position and stored in the action's VIEW_TAG, which
			// the toggle actions use to find their icon.
			View item				= inflater.inflate(R.layout.list_acatalog1, null);
			CAccion row				= ROWS[position];
			row.VIEW_TAG			= item;
			TextView logo			= (TextView)item.findViewById(R.id.lname);
			ImageView image			= (ImageView)item.findViewById(R.id.logo);
			if(logo!=null) {
				if(row.NAME==null || row.NAME.length()==0) {
					logo.setVisibility(View.GONE);
				}
				else {
					logo.setText(row.NAME);
				}
			}
			//Poner el icono si la accion lo tiene
			if(image!=null && row.LOGO!=null) {
				image.setImageDrawable(row.LOGO);
			}
			// Disabled actions are drawn faded.
			if(!row.IsEnabled(ACatalog.this)) {
				image.setAlpha(50);
			}
			return item;
		}
	}

	class AdaptWallet2 extends ArrayAdapter<CPanItem>
	{
		public CPanItem[] ROWS							= null;
		Activity context;
		public AdaptWallet2(Activity context,CPanItem[] ROWS) {
			super(context, R.layout.list_acatalog1, ROWS);
			this.context	= context;
			this.ROWS		= ROWS;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater	= context.getLayoutInflater();
			View item				= inflater.inflate(R.layout.list_acatalog1, null);
			CPanItem row			= ROWS[position];
			TextView logo			= (TextView)item.findViewById(R.id.lname);
			ImageView image			= (ImageView)item.findViewById(R.id.logo);
			if(logo!=null) {
				String name			= (row==null) ? null : row.NAME;
				if(name==null || name.length()==0) {
					logo.setVisibility(View.GONE);
				}
				else {
					logo.setText(name);
				}
				if(row!=null) {
					// Only the panel equal to last_panel_check is drawn bold and black; the rest
					// are grey and normal.
					boolean eq	= last_panel_check==null || last_panel_check.compareTo(row.ID)!=0;
					logo.setTypeface(null ,eq ? Typeface.NORMAL : Typeface.BOLD);
					logo.setTextColor(eq ? 0xFF848484 : 0xFF000000);
				}
			}
			if(image!=null) {
				// A null row is the back entry.
				if(row==null) {
					image.setImageResource(R.drawable.cata_aparcar);
				}
				else {
					byte[] arr	= row.GetLogo(DBI);
					if(arr!=null && arr.length>0) {
						try
						{
							image.setImageBitmap(BitmapFactory.decodeByteArray(arr, 0, arr.length));
						}
						catch(Exception E)
						{}
					}
					else {
						// INVISIBLE, unlike GONE, keeps the icon's space when there is no logo.
						image.setVisibility(View.INVISIBLE);//Dejar hueco
					}	
				}
			}
			return item;
		}
	}
	public class MyAdapter2 extends FragmentStatePagerAdapter
	{
		boolean is_lock			= false;
		ACatalog _ac			= null;
		SparseArray<Fragment> PAG	= new SparseArray<Fragment>();
		public MyAdapter2(ACatalog o,boolean is_lock) {
			super(o.getSupportFragmentManager());
			_ac			= o;
			this.is_lock= is_lock;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Fragments are cached by position, so getItem(0) and getItem(1) from Change,
			// SetEnviado and DoSearch return the instances the pager was given.
			Fragment o	= PAG.get(position);
			if(o!=null) {
				return o;
			}
			o	= new CatalogPage(_ac, position, null);
			PAG.append(position, o);
			return o;
		}
		@Override
		public int getCount()
		{
			// Locked documents show only the first page.
			return is_lock ? 1 : 2;
		}
	}

	public void ChangeDate(String r)
	{
		// A date rejected by SetFecha is ignored; an accepted one marks the header and rebuilds
		// the pages.
		if(!DOC.SetFecha(r)) {
			return;
		}
		DOC.IS_CHANGED		= true;
		if(PAGES!=null) {PutItems(PAGES.ITEMS,true);}//Refrescar
	}

	public void hideCant()
	{
		if(lbcant.getVisibility()!=View.INVISIBLE) {
			Animation ou	= AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			ou.setDuration(100);
			lbcant.startAnimation(ou);
			lbcant.setVisibility(View.INVISIBLE);
		}
		// The keypad is hidden without moving the box, and ART_ACTUAL is cleared so the next
		// showCant for the same article is not skipped.
		hideKeypad(false);
		ART_ACTUAL		= null;
	}

	void ShowKeyPad(NoImeEditText v,boolean show_can)
	{
		// In editor mode the field uses the system keyboard instead.
		if(v.isEditor()) {
			return;
		}
		// The tag flag is passed to SetEdit; if the pad is already open and SetEdit reports a
		// change, the pad closes and the box moves back down.
		boolean is_int		= v.getTag()!=null;
		boolean is_change	= KPAD.SetEdit(v,is_int);
		View view			= KPAD.VIEW;
		if(view.getVisibility()==View.VISIBLE) {
			if(is_change) {		//Se cambia de euds a ecaja? ocultar el mismo
				this.hideKeypad(true);
			}
			return;
		}
		view.setVisibility(View.VISIBLE);
		if(show_can) {
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showCant(ART_ACTUAL,true);//Colocar arriba
				}
			}
			,50);	//Retardo para que calcule tamaño del teclado al abrirse

		}
	}
	public void hideKeypad(boolean show_can)
	{
		View view			= KPAD.VIEW;
		if(view.getVisibility()==View.GONE) {
			return;
		}
		view.setVisibility(View.GONE);
		if(show_can) {
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					showCant(ART_ACTUAL,true);//Colocar arriba
				}
			}
			,50);	//Retardo para que calcule tamaño del teclado al cerrarse

		}
	}
	/////////////////////
	//Cantidades
	///////////////
	public boolean DeleteAllLin()
	{
		// Returns whether there were lines; stored lines are deleted first, then Save updates or
		// removes the header.
		boolean b	= LIN.size()>0;
		LIN.clear();
		CDocsLin.Delete(DB,DOC);//Borrar todas las lineas
		Save();//Intentar guardar (a lo mejor DOC.IS_CHANGED=true)
		return b;
	}
	public void GoToCatalog()
	{
		Change(lb0);
	}
	public void InvalidateCatalog()
	{
		if(PAGES==null) {
			return;
		}
		PAGES.Invalidate(LIN,true);//Refrescar el texto
	}
	public boolean DeleteLin(CDocsLin l)
	{
		int n				= LIN.size();
		boolean refresh		= false;
		boolean action		= false;
		for(int i=0; i<n; i++) {
			final CDocsLin A	= LIN.get(i);
			if(action) {//Ya renumerar? dejar todo como esta y solo restar 1
				if(CDocsLin.ChangeLin(DB,A.SERIE,A.NDOC,A.NLIN,A.NLIN-1)) {
					A.NLIN--;
				}
			}
			else {
				if(A.NLIN==l.NLIN && A.ART.compareTo(l.ART)==0) {
					if(CDocsLin.Delete(DB,A)) {
						LIN.remove(i);	//Eliminar
						action	= true;	//Renumerar
						refresh	= true;
						n--;			//Ahora hay 1 menos, al estar eliminado
						i--;			//Para quedarme en el mismo
					}
				}
			}
		}
		return refresh;
	}
	void SumarBox(int add,boolean is_uds)
	{
		final NoImeEditText edit	= is_uds ? euds : ecaja;
		// The field is parsed, moved by add and formatted by its decimal tag, e.g. "2" plus 1
		// gives "3", or "3.0" on a decimal field; select-all lets the next typed digit replace it.
		double val					= LIB.DoubleFromString(edit.getText().toString());
		val					+= add;
		edit.setText(Dec2Text(val, edit.getTag()!=null));
		if(edit.isEditor()) {
			edit.selectAll();
		}
	}
	void CantChangeBox(CArticulos a, double uds, double cjs,double rets)
	{
		// All three zero removes the first line of the article; otherwise the last matching line
		// is updated and saved, and with no match a new line is added.
		boolean delete			= uds==0 && cjs==0 && rets==0;
		int n					= LIN.size();
		boolean updated			= false;
		if(delete) {//Se debe eliminar
			for(int i=0; i<n; i++) {
				CDocsLin LN		= LIN.get(i);
				if(LN.IsThisLine(a.COD,false)) {
					updated			= DeleteLin(LN);
					break;
				}
			}
		}
		else {
			for(int i=n-1;i>=0;i--) {
				CDocsLin LN		= LIN.get(i);
				if(LN.IsThisLine(a.COD,false)) {
					LN.PutCant(a, CTA, uds, cjs,rets, DB,DOC.FECHA);
					/////////////////////
					if(CDocsLin.Save(DB, LN, true)) {
						LN.IS_CHANGED	= false;
						CatalogItem.Refresh(a,LIN,true);//Refrescar el texto
						return;
					}
					break;
				}	
			}
		}
		if(!updated && !delete) {
			AddLin(a,uds,cjs,rets);
		}
		else {
			CatalogItem.Refresh(a,LIN,true);//Refrescar el texto
		}
	}
	//Buscar la linea del articulo actual
	CDocsLin GetCurrentLine(boolean por_modelo)
	{
		// Searches from the end, so the newest matching line wins; por_modelo is handed to
		// IsThisLine.
		CArticulos a		= this.ART_ACTUAL;
		for(int i=LIN.size()-1; i>=0; i--) {
			CDocsLin LN		= LIN.get(i);
			if(LN.IsThisLine(a.COD,por_modelo)) {
				return LN;
			}
		}
		return null;
	}
	public int AddLin(CArticulos a,double uds, double cjs,double rets)
	{
		CDocsLin N	= new CDocsLin();
		N.SERIE		= DOC.SERIE;
		N.NDOC		= DOC.NDOC;
		N.ART		= a.COD;
		N.NAME		= a.NOMBRE;
		// A new line is numbered after the last; it joins LIN only if the save succeeds, but its
		// number is returned either way.
		N.NLIN		= LIN.size()+1;
		//Update db y refrescar datos del articulo y linea
		N.PutCant(a, CTA, uds, cjs,rets, DB, DOC.FECHA);
		if(CDocsLin.Save(DB, N, true)) {
			N.IS_CHANGED	= false;
			LIN.add(N);//Meter en la lista despues de guardar
			CatalogItem.Refresh(a,LIN,true);//Refrescar el texto
		}
		return N.NLIN;
	}
	//Mostrar el cuadro de cantidades junto al articulo con los valores existentes para ese articulo
	public void showCant(CArticulos a,boolean in_scroll_change)
	{
		// Nothing is shown for sent documents.
		if(DOC.ENVIADO || a==null) {
			return;
		}
		// in_scroll_change repositions the box for the same article, e.g. after the keypad opens,
		// without filling the fields again.
		if(this.ART_ACTUAL==a && !in_scroll_change) {
			return;//Evitar hacer nada si es el mismo articulo y ya esta activo
		}
		// Photo mode only records the article as current.
		if(MODO_FOTO) {
			ART_ACTUAL							= a;
			return;
		}
		if(!in_scroll_change) {		//Si cambio el scroll no preguntar (por eso usar->in_scroll_change)
			ART_ACTUAL							= null;	//Evitar colocar articulo actual para que no llamara al GUI de nuevo al colocarla, usar solo en local
		}
		// pos is the article view's position in the window; h and w its visible size, 0 when none
		// of it is visible.
		int[] pos=new int[2];
		a.VIEW_TAG.getLocationInWindow(pos);
		Rect A=new Rect();
		Rect B=new Rect();
		int h			= 0;
		int w			= 0;
		if(a.VIEW_TAG.getLocalVisibleRect(A)) {
			h=A.height();//calcular punto final
			w=A.width();// ancho de imagen +nombre
		}


		//mostrar tipo uds y tipo cajas si tiene segun el método, colocar margen con x e y
		boolean[] b		= BoxOrUnit(DB, a, this.CTA);
		boolean is_uds	= b[0];
		boolean is_caja	= b[1];


		//Si tiene modificadores se trata como modelo (sin cuadro de cajas)
		if(is_uds && a.HasMod(true)) {
			b[2]		= false;
			b[3]		= false;
			is_caja		= false;

			bmnds1.setVisibility(View.VISIBLE);
			tuds.setVisibility(View.GONE);						//Rotulo UDS
		}
		else {
			bmnds1.setVisibility(View.GONE);
			tuds.setVisibility(View.VISIBLE);					//Rotulo UDS
		}

		// Box and row heights are measured once after each reset; the width every time.
		if(lbcant.getLocalVisibleRect(B)) {						//Recalcular el nuevo sitio si cambia
			if(h_box==-1) {
				h_box	= B.height();
			}
			w_box	= B.width();
			if(r_box==-1) {
				if(row_cant.getLocalVisibleRect(B)) {
					r_box	= B.height();
				}
			}
		}

		// In landscape the 85-scaled-pixel side bar sits on the left, in portrait on top; i_width
		// takes SCREEN_WIDTH in landscape and SCREEN_HEIGHT otherwise.
		boolean land		= LIB.getScreenOrientation(this) == Configuration.ORIENTATION_LANDSCAPE;
		int i_width			= land ? LIB.SCREEN_WIDTH : LIB.SCREEN_HEIGHT;
		int s_w				= land ? (int)(85.0*LIB.SCREEN_DPI) : 0;
		int s_h				= land ? 0 : (int)(85.0*LIB.SCREEN_DPI);
		int x2				= i_width-s_w-1;		//Punto maximo en eje X
		// The box goes above the article name, centred on the view and kept inside 1..x2: e.g.
		// portrait, DPI 2, view at y 600 and 300 high, name 40 high gives y2 = 600 - 170 + 300 =
		// 730, then 688, and with both rows and h_box 200 it ends at 488.
		int xf				= pos[0]-s_w;
		int y2				= (pos[1]-s_h+h);		//Coordenada Y
		////sobre texto nombre
		TextView tv			= (TextView)a.VIEW_TAG.findViewById(R.id.tname);
		if(tv.getLocalVisibleRect(B)) {
			y2							= (y2-B.height()-2);		//Coordenada Y
		}
		if(w!=0 && w_box!=0) {//Si he podido calcular, ajustar a centrado
			xf							= xf+(w/2-w_box/2);
		}
		if(xf<1) {
			xf							= 1;//Nunca menor
		}
		if(xf+w_box>x2) {
			xf							= x2-w_box;//Ajustar
		}
		// With both rows the full box height is lifted; with one row, that row plus 9 pixels, and
		// 23 scaled pixels more when only boxes show; y2 never goes above 5.
		if(is_uds && is_caja) {
			y2							= y2-h_box;
		}
		else {
			y2							= y2-(r_box+9);
			if(is_caja && !is_uds) {
				int pix					= (int)(23.0*LIB.SCREEN_DPI);
				y2						= y2-pix;
			}
		}
		if(y2<5) {
			y2							= 5;
		}

		RelativeLayout.LayoutParams params	= new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin					= xf;
		params.topMargin					= y2;
		lbcant.setLayoutParams(params);

		if(in_scroll_change) {		//Si cambio el scroll no preguntar
			return;
		}
		double c			= 0;
		if(a.TAG_MULTI_IS_RET) {	//En este punto ya se calculó bien en BoxOrUnit
			c				= a.URET;
		}
		else {
			c				= a.UCAJA;
		}
		tcaja.setText((RES.getString(R.string.cant_cj).replace("%0",Dec2Text(c,false))));
		// The total row follows the box row, since its condition reduces to is_caja.
		row_cant.setVisibility((is_uds==true) ? View.VISIBLE : View.GONE);
		row_caj.setVisibility((is_caja==true) ? View.VISIBLE : View.GONE);
		row_tot.setVisibility((is_uds && is_caja) || is_caja ? View.VISIBLE : View.GONE);

		double old_uds		= 0;
		double old_caj		= 0;
		int IS_FIRST		= 0;
		// Values come from the newest line of the article, boxes and returnables added together
		// because the box field edits whichever one TAG_MULTI_IS_RET selects.
		for(int i=LIN.size()-1; i>=0; i--) {
			CDocsLin LI		= LIN.get(i);
			if(LI.IsThisLine(a.COD,false)) {	//Tomar la ultima linea del articulo
				IS_FIRST++;
				old_uds+=LI.CANT_U;
				old_caj+=(LI.CANT_C+LI.CANT_R);
				break;
			}
		}
		//OPCIONES y modelo elegido
		if(IS_FIRST<=1) {
			boolean is_unidades	= b[2];
			boolean is_box		= b[3];
			ecaja.setTag((is_box==true) ? true : null);		//Tag booleano indica true es flotante y no es true es entero
			euds.setTag((is_unidades==true) ? true : null);	//Tag booleano indica true es flotante y no es true es entero
			ecaja.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | (is_box ? android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL : 0) | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);
			euds.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | (is_unidades ? android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL : 0) | android.text.InputType.TYPE_NUMBER_FLAG_SIGNED);

			// ART_ACTUAL is still null here, so the c_box runs fired by these texts only update
			// the total and write no line; the article becomes current at the end.
			euds.setText(Dec2Text(old_uds,is_unidades));
			ecaja.setText(Dec2Text(old_caj,is_box));
			double tot_show		= old_uds+(old_caj*c);
			esum.setText(NDEC_FMT.format(tot_show));
			bmnds1.setEnabled(tot_show>0);
			bmnds1.setAlpha((tot_show>0) ? 255 : 50);

			if(lbcant.getVisibility()!=View.VISIBLE) {
				Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				in.setDuration(150);
				lbcant.startAnimation(in);
				lbcant.setVisibility(View.VISIBLE);
			}
			// The field to edit prefers units when that row exists, and the keypad is pointed at
			// it.
			boolean prev		= euds.isEditor();
			//Dar prioridad al tipo unidades si fuera necesario
			if(is_uds) {
				if(prev) {
					euds.selectAll();
				}
				KPAD.SetEdit(euds,is_unidades);//Activar en las unidades
			}
			else {
				if(prev) {
					ecaja.selectAll();
				}
				KPAD.SetEdit(ecaja,is_box);
			}
			ART_ACTUAL	= a;
		}
	}
	String Dec2Text(double v, boolean is_dec)
	{
		DecimalFormat F	= is_dec ? DEC_FMT : NDEC_FMT;
		return F.format(v);
	}
	//Indica que campos mostrar en el cuadro de cantidades:
	//[0] unidades, [1] cajas, [2] unidades con decimales, [3] cajas con decimales
	public static boolean[] BoxOrUnit(DBEmp DB,CArticulos a,CClientes cta)
	{
		// A customer TIPO other than 0 overrides the article's, shifted down by one: customer TIPO
		// 5 acts as article type 4.
		boolean[] r		= new boolean[4];
		byte tipo		= a.TIPO;
		if(cta.TIPO!=0) {
			tipo		= (byte)(cta.TIPO-1);//Si tiene tipo, entonces forzar
		}
		////////Mirar si se admite unidades
		boolean is_uds=(tipo==0 || tipo==3 || tipo>=6);
		///////MIrar si se admite cajas
		boolean is_caja	= (tipo==1 || tipo==2 || tipo==4 || tipo>=5);

		// e.g. type 3 gives decimal units and no boxes; type 4 decimal boxes only; type 7 both
		// rows, both decimal, multiplied by UCAJA; type 2 boxes of returnables multiplied by URET.
		boolean is_box2=(tipo==3 || tipo==7 || tipo==9);
		boolean is_box3=(tipo==4 || tipo==5 || tipo==7 || tipo==9);
		boolean is_ret=(tipo==2 || tipo==5 || tipo>=8);
		double is_box_cant	= (is_ret==true) ? a.URET : a.UCAJA;

		//me quito el cuadro de cajas, si no hay tamaño
		if(is_caja && is_box_cant<=0) {
			is_caja	= false;
		}
		// Models are loaded once per article with the record limit lifted, and kept in MODS_TAG.
		if(a.MODS_TAG==null) {//Cargar una vez
			//Buscar modelos mira tanto el tipo como si tiene modelos
			int ox				= CWhereRet.MAX;
			CWhereRet.MAX		= -1;
			a.MODS_TAG			= CArtMod.Get(DB, a.COD, "", EReadMaster.BUS, 0, true);
			CWhereRet.MAX		= ox;
		}
		if(a.MODS_TAG.length>0 && is_caja) {
			is_caja		= false;//Si tiene modelos entonces no mostrar el de tipo cajas
		}

		// Units are the fallback so the box always has a field, e.g. type 1 with UCAJA 0 shows
		// units only.
		r[0]		= !is_caja && !is_uds ? true : is_uds;		//En ultimo caso, mostrar unidades
		r[1]		= is_caja;
		r[2]		= is_box2;
		r[3]		= is_box3;
		a.TAG_MULTI_IS_RET		= is_ret;							//Temporal para indicar en local si se multiplica por caja o retornable
		return r;
	}

	////////////////////////////////
	public void CaptureFoto(CArticulos a)
	{
		// The article is remembered in ART_ACTUAL so onActivityResult knows where the picture
		// belongs.
		ART_ACTUAL		= a;
		LIB.LaunchGetMedia(this, 998, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode !=RESULT_OK)
		{
			return;
		}

		// Any successful result is handled whatever its request code; the bitmap goes through
		// LIB.Thumbnail with 1000 by 1000, and its CRC32 is stored with the image.
		Bitmap bitmap	= LIB.GetMediaResult(this, requestCode, data);
		if(bitmap!=null) {
			CArticulos a	= ART_ACTUAL;
			byte[] arr	= LIB.Thumbnail(bitmap, 1000, 1000, false);
			if(arr!=null && arr.length!=0) {
				a.LOGO_TAG	= arr;
				CRC32 crc	= new CRC32();
				crc.update(arr);

				//Guardar en local
				CImg IMG	= new CImg(CImg.EType.ARTICULOS, a.COD, arr,null, crc.getValue(), DBEmp.ESync.NEW);
				// After the local save, the MD5Table rows for the article image table are deleted
				// and the new picture is shown on the article's view.
				if(CImg.Save(this, DBI, IMG,true, false)) {
					//Borrar MD5
					DB.Delete(MD5Table.TABLE_NAME,"TABLA=?",new String[] {CImg.SYNC_TABLE(CImg.EType.ARTICULOS)},true);
					//Poner foto del articulo
					ImageView im	= (ImageView) a.VIEW_TAG.findViewById(R.id.image);
					try
					{
						im.setImageBitmap(BitmapFactory.decodeByteArray(arr, 0, arr.length));
					}
					catch(Exception e) {}
				}

			}
		}	
	}
}
