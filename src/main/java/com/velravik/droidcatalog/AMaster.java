/*
 * Edits one record of a master table chosen by the launching intent's P1 extra (and P2 for
 * groups), in two phases. First the user types the key fields. TongleMaster then validates them,
 * loads the record with Read and shows the remaining fields. CreateControls turns each CMasterCol
 * array into views and stores the widgets back into the columns (VEDIT, VCHECK, VCOMBO, BOT),
 * where GetKeyMap, GetImageKey, Read and Validate later read and write them. Save writes the row
 * through the ITable only when HasChanged finds a difference from LAST_NKEY, then stores or
 * removes the image and drops the MD5 rows of the affected tables.
 */
package com.velravik.droidcatalog;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CArtMod;
import com.velravik.droidcatalog.DB.CArticulos;
import com.velravik.droidcatalog.DB.CClientes;
import com.velravik.droidcatalog.DB.CCodBarras;
import com.velravik.droidcatalog.DB.CCtaDat;
import com.velravik.droidcatalog.DB.CCtaDatItm;
import com.velravik.droidcatalog.DB.CDirEnvio;
import com.velravik.droidcatalog.DB.CDocAcc;
import com.velravik.droidcatalog.DB.CDtosEsp;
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
import com.velravik.droidcatalog.DB.CMasterCol;
import com.velravik.droidcatalog.DB.CMasterCol.EMasterType;
import com.velravik.droidcatalog.DB.CNotas;
import com.velravik.droidcatalog.DB.CObsLin;
import com.velravik.droidcatalog.DB.CPanel;
import com.velravik.droidcatalog.DB.CSectores;
import com.velravik.droidcatalog.DB.CSerie;
import com.velravik.droidcatalog.DB.CZonas;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.IOnMasterSearch;
import com.velravik.droidcatalog.DB.ISearch;
import com.velravik.droidcatalog.DB.ITable;
import com.velravik.droidcatalog.DB.MD5Table;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

public class AMaster extends Activity implements GestureDetector.OnGestureListener,IOnMasterSearch
{
	/**
	 * Horizontal travel, in pixels, that a fling must exceed in onFling to count as a swipe.
	 */
	static final int SWIPE_MIN_DISTANCE = 120;

	/**
	 * A fling whose vertical travel exceeds this many pixels is ignored, so diagonal drags do not
	 * change records.
	 */
	static final int SWIPE_MAX_OFF_PATH = 250;

	/**
	 * Minimum horizontal fling speed, in pixels per second as GestureDetector reports it, for a
	 * swipe to count.
	 */
	static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Fed by onTouchEvent; calls back onFling, which is the only gesture callback here that acts.
	 */
	GestureDetector gestureScanner;
	
	/**
	 * lay_mas holds the non-key fields and is visible only while IN_KEY is false; lay_key holds
	 * the key fields.
	 */
	LinearLayout lay_mas=null;
	LinearLayout lay_key=null;
	
	/**
	 * Extras from the launching intent, set to empty strings when absent; NM becomes the action
	 * bar title.
	 */
	String NM="";
	String SP1="";
	String SP2="";
	
	/**
	 * Table whose columns, reads, saves and deletes drive the screen; if onCreate cannot pick one,
	 * the activity finishes.
	 */
	public ITable tb=null;
	
	/**
	 * Moves from the key phase to the record phase; Validate(true, ...) enables it only while
	 * every key column is valid.
	 */
	Button bgomas=null;
	
	Resources RES=null;
	
	/**
	 * P1 selects the table and P2 the group level for CGrupos; both are -1 when the bundle lacks
	 * them.
	 */
	int P1=0; 
	int P2=0; 
	
	/**
	 * IMG holds the encoded bytes of the image shown in IMGC, and HAS_IMG tells whether a stored
	 * image exists for the current key.
	 */
	byte[] IMG=null;
	ImageView IMGC=null;
	boolean HAS_IMG=false;
	
	/**
	 * DB serves the table rows and MD5 entries, and DBI serves the images; both are passed to the
	 * table and the column callbacks.
	 */
	DBEmp DB=null;
	DBEmp DBI=null;
	
	/**
	 * Set when an image is chosen or removed but not yet saved; Save uses it to decide between
	 * storing and deleting, then clears it.
	 */
	boolean SAVE_IMG=false;
	
	Handler handler=new Handler();
	
	/**
	 * Image type for the current table; NONE means Read loads no image and Save stores under no
	 * image table.
	 */
	CImg.EType TIMG=EType.NONE;
	
	/**
	 * IN_KEY is true during the key phase; IS_NEW holds tb.Read's result for the current key and
	 * decides whether Read fills key controls and Delete is enabled.
	 */
	boolean IN_KEY=true;
	boolean IS_NEW=true;
		
	/**
	 * Key and non-key column descriptors from tb.GetCols; CreateControls attaches widgets to them.
	 */
	CMasterCol[] _key=null;
	CMasterCol[] _nkey=null;

	/**
	 * First EditText built for each phase; it receives focus after each phase switch.
	 */
	EditText FIRST_NKEY=null;
	EditText FIRST_KEY=null;
	
	/**
	 * Editing permission from LIB.CURRENT.Puede(1); without it, non-key fields are read-only and
	 * the image menu and save/delete are hidden.
	 */
	boolean PUEDE_EDIT=false;
	
	/**
	 * Currently open search dialog, kept so that a barcode scan result can be pushed into its
	 * search box; OnClose resets it to null.
	 */
	DF2 df2=null;
	
	/**
	 * Non-key column values as the last Read returned them; HasChanged compares the controls
	 * against this map.
	 */
	Map<String,String> LAST_NKEY=null;
	
	/**
	 * Offers image actions only for the view with id logo and only with edit permission. Gallery
	 * and camera entries appear always but are disabled without SD or camera; delete, share (also
	 * needs SD) and view appear only when an image is loaded.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu C_MENU, View view, ContextMenu.ContextMenuInfo info) {	
		if (PUEDE_EDIT==false) return;
	    if (view.getId()==R.id.logo) {
	        C_MENU.setHeaderTitle(RES.getString(R.string.imagen_set));
	        C_MENU.setHeaderIcon(android.R.drawable.ic_menu_slideshow);
			boolean sd=LIB.HasSD();
	        if (IMG!=null)
				C_MENU.add(0, 33, 4, RES.getString(R.string.imagen_del)).setIcon(android.R.drawable.ic_menu_delete);
			C_MENU.add(1, 999, 3, RES.getString(R.string.imagen_set_gal)).setEnabled(sd);
			C_MENU.add(1, 998, 2, RES.getString(R.string.imagen_set_cam)).setEnabled(LIB.HasCamera(this));
			if (IMG!=null)
			{
				if (sd) C_MENU.add(1, 997, 1, RES.getString(R.string.imagen_share)).setIcon(android.R.drawable.ic_menu_share);
				C_MENU.add(1, 996, 0, RES.getString(R.string.imagen_view)).setIcon(android.R.drawable.ic_menu_zoom);
			}
	    }
	}
	
	/**
	 * LIB.LaunchGetMedia handles the media entries first. Only when it returns false is item 33
	 * treated as delete: the image is cleared and SAVE_IMG is set, so the next Save removes the
	 * stored image.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{	
		if (LIB.LaunchGetMedia(this,item,IMG)==false)
		{
			//Es el menu de imagen
			if (item.getItemId()==33)
			{
				IMG=null;
				SAVE_IMG=true;
				SetImage(null);
			}
		}
	    
	    return super.onContextItemSelected(item);
	} 
	
    /**
     * Back returns from the record phase to the key phase, or closes the activity from the key
     * phase. Search opens a lookup for the focused field: key columns are checked first, and
     * non-key columns only if they have a DBINFO table.
     */
    @Override 
    public boolean onKeyDown(int keyCode, KeyEvent event) 	
	{ 
    	if (keyCode==KeyEvent.KEYCODE_BACK)
    	{
    		if (IN_KEY==false)
    			TongleMaster();
    		else 
    			finish();
    		return true;
    	}
        if (keyCode==KeyEvent.KEYCODE_SEARCH)
        {
        	View VCURR=getCurrentFocus();
        	if (VCURR!=null && VCURR instanceof EditText)
        	{
        		EditText EVC=(EditText)VCURR;
				for (int i=_key.length-1;i>=0;i--)
				{
					CMasterCol CMAS=_key[i];
					if (EVC==CMAS.VEDIT)
					{
						DoSearch(CMAS,true);
						return true;
					}
				}
				for (int i=_nkey.length-1;i>=0;i--)
				{
					CMasterCol CMAS=_nkey[i];
					if (EVC==CMAS.VEDIT && CMAS.DBINFO!=null)
					{
						DoSearch(CMAS,false);
						return true;
					}				
				}
        	}
        	
        	// The search key is consumed even when no column owns the focused view, so it never
        	// reaches the default handling.
        	return true;
        }
       
		return false; 
	} 

	/**
	 * Opens the DF2 search dialog over the column's DBINFO table, or over the master table when it
	 * has none. For a key search, the first two key columns that have a control give its initial
	 * filter. For example, with key columns SERIE and NUM holding "A" and "12", PRIM is "A" and
	 * SEG is "12".
	 */
	@Override
	public void DoSearch(CMasterCol CMAS,boolean isKey)
	{
		if (CMAS.VEDIT==null) return;
		ITable TB=tb;
		if (CMAS.DBINFO!=null) TB=CMAS.DBINFO;
		
		//Los dos primeros valores de la clave sirven de filtro inicial
		String PRIM="";
		String SEG="";
		if (isKey==true)
		{
			for (CMasterCol CM:_key)
			{
				if (CM.HasControl()==true )
				{
					String V="";
					if (CM.VEDIT!=null) V=CM.VEDIT.getText().toString();
					// Later assignments win, so a checkbox yields "1" or "0" and a combo yields
					// its selected index as text; a date key is converted through Date2Array and
					// DataEngFromArray.
					if (CM.VCHECK!=null) if (CM.VCHECK.isChecked()==true) V="1"; else V="0";
					if (CM.VCOMBO!=null) V=String.valueOf(CM.VCOMBO.getSelectedItemPosition());
					if (CM.TIPO==EMasterType.DATE) V=LIB.DataEngFromArray(LIB.Date2Array(V));
					if (PRIM.length()==0)
						PRIM=V;
					else
					{
						SEG=V;
						// Only two filter values are passed, so any further key columns are
						// ignored here.
						break;
					}
				}
			}
		}
		
		DF2.OnF2 F2C=null;
		final CMasterCol MCOL=CMAS; 
		
		// Without edit permission, a non-key search opens the dialog with a null listener, so it
		// only browses and changes nothing.
		if (PUEDE_EDIT==true || isKey==true)
		{
			F2C=new DF2.OnF2()
			{
				@Override
				public void OnClose()
				{
					df2=null;
				}
	
				@Override
				public void OnChoose(ISearch[] SB)
				{
					// Only the first chosen result is used.
					ISearch COD=SB[0];
					if (MCOL.DBINFO!=null)
					{
						//Estamos en tabla columnas -> asignamos valor siempre
						MCOL.VEDIT.setText(COD.GetCode1());
					}
					else
					{
						//Sino..
						int PRIMERO=0;
						for (CMasterCol CM:_key)
						{
							if (CM.HasControl()==true)
							{
								String CODE="";
								// Key columns get GetCode1, GetCode2 and GetCode3 in order; the
								// fourth and later key columns all receive GetCode3.
								if (PRIMERO==0) CODE=COD.GetCode1();
								else if (PRIMERO==1) CODE=COD.GetCode2();
								else CODE=COD.GetCode3();
								
								if (CM.TIPO==EMasterType.DATE) CODE=LIB.DataEspFromArray(LIB.Date2Array(CODE));
								
								if (CM.VEDIT!=null) CM.VEDIT.setText(CODE);
								if (CM.VCHECK!=null) CM.VCHECK.setChecked(CODE.compareTo("1")==0);
								// A combo key column needs the code to be an integer index;
								// parseInt throws NumberFormatException on anything else.
								if (CM.VCOMBO!=null) CM.VCOMBO.setSelection(Integer.parseInt(CODE), false);
								CM.Validate(AMaster.this,true,true);
								PRIMERO++;
							}
						}
	
						// Picking a key from the search moves straight to the record phase, which
						// validates the key and reads the record.
						if (IN_KEY==true) TongleMaster();
					}
				}
			};
			
		}
				
		// The dialog is stored in df2 before it is shown, so onActivityResult can reach it while
		// it is open.
		df2=new DF2(this,DB,DBI,F2C,TB,PRIM,SEG,"",false);
		df2.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	    
		// Cancelled or failed results are ignored for both barcode scans and media.
		if (resultCode != Activity.RESULT_OK) return;
		
		// Request 995 returns a scanned code in SCAN_RESULT. Unless the dialog is searching the
		// barcode table itself, a code that SearchEan knows is replaced by its article code. Any
		// exception drops the scan silently.
		if (requestCode==995)
		{
			//Codigo EAN
			try
			{
	    	    String contents = intent.getStringExtra("SCAN_RESULT");
	    	    if (df2!=null)
	    	    {
	    	    	if (df2.TB instanceof CCodBarras==false)
	    	    	{
		    	    	CCodBarras EAN=CCodBarras.SearchEan(DB,contents,true,true);
		    	    	if (EAN!=null) contents=EAN.ART;
	    	    	}
	    	    	df2.setSearch(contents);
	    	    }
			}
			catch (Exception X) {}
		}
		else
		{
			// Every other request code is treated as a media pick, and a decoded bitmap replaces
			// the current image.
			Bitmap B=LIB.GetMediaResult(this,requestCode,intent);
			if (B!=null) SetImage(B);
		}
	}
	
	/**
	 * A non-null bitmap is shrunk by LIB.Thumbnail with 1000 by 1000 limits into IMG and shown
	 * decoded from those bytes, so the screen shows exactly what Save will store. Null shows the
	 * placeholder and leaves IMG and SAVE_IMG to the caller.
	 */
	void SetImage(Bitmap Bmp)
	{
		if (Bmp!=null)
		{
			IMG=LIB.Thumbnail(Bmp,1000,1000,false);
			Bmp = BitmapFactory.decodeByteArray(
					this.IMG, 0, this.IMG.length);
			this.IMGC.setImageBitmap(Bmp);
			SAVE_IMG=true;
		}
		else
			this.IMGC.setImageResource(R.drawable.no_photo);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
      super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Picks the table from P1, builds the key and non-key controls, and wires the key fields so
	 * that each edit revalidates the key and the keyboard Done action opens the record.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);								
		
		gestureScanner=new GestureDetector(this);
		
		setContentView(R.layout.amaster);
		
		
		RES=getResources();
		
		Bundle bundle=this.getIntent().getExtras();
		
		
		PUEDE_EDIT=LIB.CURRENT.Puede(1);
		
		if (bundle!=null)
		{
			// Missing ints become -1, which matches no table unless a getMasterIndex returns -1.
			P1=bundle.getInt("P1",-1);
			P2=bundle.getInt("P2",-1);
			NM=bundle.getString("NM");
			SP1=bundle.getString("SP1");
			SP2=bundle.getString("SP2");
			
			if (NM==null) NM="";
			if (SP1==null) SP1="";
			if (SP2==null) SP2="";

			// Each P1 test is independent, so if two tables shared an index the later assignment
			// would win. Tables without an image branch keep TIMG at NONE.
			if (P1==CArticulos.getMasterIndex())
			{
				tb=new CArticulos(); 
				TIMG=EType.ARTICULOS;
			}
			if (P1==CClientes.getMasterIndex()) 
			{
				tb=new CClientes(); 
				TIMG=EType.CLIENTES;
			}
			if (P1==CCtaDatItm.getMasterIndex()) 
			{
				tb=new CCtaDatItm();
				TIMG=EType.INTERES;
			}
			if (P1==CPanel.getMasterIndex()) 
			{
				tb=new CPanel();
				TIMG=EType.PANELES;
			}
			// P2 values other than 1, 2, 3 and 10 keep GP1 and leave TIMG at NONE; for example, P2
			// = 5 edits level-one groups without images.
			if (P1==CGrupos.getMasterIndex()) 
			{
				CGrupos.EType PP=CGrupos.EType.GP1;
				if (P2==1) { PP=CGrupos.EType.GP1; TIMG=EType.GRUPO1; };
				if (P2==2) { PP=CGrupos.EType.GP2; TIMG=EType.GRUPO2; };
				if (P2==3) { PP=CGrupos.EType.GP3; TIMG=EType.GRUPO3; };
				// P2 value 10 uses the CGP1 group type and the first group's image type, where CGrupos.GetLogo reads it.
				if (P2==10) { PP=CGrupos.EType.CGP1; TIMG=EType.GRUPO1; };
				
				tb=new CGrupos(PP);
			}
			if (P1==CCtaDat.getMasterIndex()) tb=new CCtaDat();
			if (P1==CArtMod.getMasterIndex()) tb=new CArtMod();
			
			if (P1==CDocAcc.getMasterIndex()) tb=new CDocAcc();
			if (P1==CLiq.getMasterIndex()) tb=new CLiq();
			if (P1==CCodBarras.getMasterIndex()) tb=new CCodBarras();
			if (P1==CDirEnvio.getMasterIndex()) tb=new CDirEnvio();		
			
			if (P1==CIVA.getMasterIndex()) tb=new CIVA();
			if (P1==CSerie.getMasterIndex()) tb=new CSerie();
			if (P1==CNotas.getMasterIndex()) tb=new CNotas();
			if (P1==CSectores.getMasterIndex()) tb=new CSectores();
			if (P1==CObsLin.getMasterIndex()) tb=new CObsLin();
			
			if (P1==CDtosEsp.getMasterIndex()) tb=new CDtosEsp();
			if (P1==CFpago.getMasterIndex()) tb=new CFpago();
			if (P1==CZonas.getMasterIndex()) tb=new CZonas();
			
			if (P1==CHistoricoFil.getMasterIndex()) tb=new CHistoricoFil();
			if (P1==CHistorico.getMasterIndex(CHistorico.EType.LINEAS)) tb=new CHistorico(CHistorico.EType.LINEAS);
			if (P1==CHistorico.getMasterIndex(CHistorico.EType.DOCUMENTOS)) tb=new CHistorico(CHistorico.EType.DOCUMENTOS);
			if (P1==CHistorico.getMasterIndex(CHistorico.EType.FACTURAS)) tb=new CHistorico(CHistorico.EType.FACTURAS);
			if (P1==CHistorico.getMasterIndex(CHistorico.EType.RECIBOS)) tb=new CHistorico(CHistorico.EType.RECIBOS);
			
			if (P1==CGastos.getMasterIndex())
			{
				tb=new CGastos(); 
				TIMG=EType.GASTOS;
			}
		}
		
		// A missing bundle or an unknown P1 leaves tb null, and the activity closes before any
		// database is opened.
		if (tb==null)
		{
			finish();
			return;
		}
		
		DB=new DBEmp(this,LIB.CURRENT,false);
		DBI=new DBEmp(this,LIB.CURRENT,true);
	    
		ActionBar bar=getActionBar();
		bar.show();
		bar.setTitle(R.string.emp_sel);
		
		lay_mas=(LinearLayout)findViewById(R.id.lay_mas);
		lay_key=(LinearLayout)findViewById(R.id.lay_key);
		bgomas=(Button)findViewById(R.id.bgomas);
		bgomas.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) 
            {
            	if (IN_KEY==true) TongleMaster();
           }   
        });

	    
		bar.setTitle(NM);
		
		_key=tb.GetCols(RES, true);
		_nkey=tb.GetCols(RES,false);		
		// CreateControls also stores the image view in IMGC when the columns include one;
		// FIRST_KEY stays null if no key column is text-like.
		FIRST_KEY=CreateControls(_key,tb,this,true,lay_key,DB,DBI,RES,this);
		FIRST_NKEY=CreateControls(_nkey,tb,this,false,lay_mas,DB,DBI,RES,this);
			
		if (FIRST_KEY!=null) FIRST_KEY.requestFocus();
		
		//Validate Key Change
		TextWatcher TW=new TextWatcher() 
		{
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			// Every keystroke in any key field revalidates all key columns, which toggles bgomas,
			// and rebuilds the menu so that the OK item follows.
			public void onTextChanged(CharSequence s, int start, int before,int count)	{ Validate(true,false); invalidateOptionsMenu(); }
			public void afterTextChanged(Editable s) {}
		};
		TextView.OnEditorActionListener OEAL=new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				// TongleMaster validates the key before leaving the key phase, so Done on an
				// invalid key does nothing.
				if (actionId == EditorInfo.IME_ACTION_DONE) 
				{
	                TongleMaster();
	                return true;
	            }
			    return false;
			}
		};
		
		// Both listeners are attached only to key fields, and those fields are disabled during the
		// record phase.
		for (int i=_key.length-1;i>=0;i--)
		{
			CMasterCol CM=_key[i];
			if (CM.VEDIT!=null)
			{
				CM.VEDIT.addTextChangedListener(TW);
				CM.VEDIT.setOnEditorActionListener(OEAL);
			}
		}
		// Sets bgomas' initial enabled state from the default key values before the user types.
		Validate(true,false); 
	}
	
	/**
	 * Builds views for each non-null column in array order. Each view goes into layout, or into
	 * the pending two-cell row opened by NEXT_TWO. The widget is stored into the column, and
	 * CM.Finish receives the views created for it. Returns the first text-like field, or null. An
	 * IMAGE column casts context to AMaster, so it only works inside this activity.
	 */
	public static EditText CreateControls(CMasterCol[] cols,ITable tb,Activity context,boolean asKey,LinearLayout layout,DBEmp DB,DBEmp DBI,Resources RES,IOnMasterSearch OMS)
	{
		// Reads the permission itself, since the method is static and receives no activity state.
		final boolean PUEDE_EDIT=LIB.CURRENT.Puede(1);
		
		// One LayoutParams instance is shared by every label in this pass.
		LinearLayout.LayoutParams LPL=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		LPL.leftMargin=5;
		LPL.rightMargin=5;
		
		LinearLayout.LayoutParams LP=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		// Weight 1 with fill width makes two AUTO_SIZE cells share the row equally.
		LinearLayout.LayoutParams LPE_M=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		LPE_M.weight=1;
		
		boolean haspho=LIB.HasPhone(context);

		//Fila de dos celdas abierta por NEXT_TWO y la celda en curso
		LinearLayout LH=null;
		// While LH is set, controls fill cell CELL; after the second cell LH becomes null, so
		// later controls go full width. For example, NEXT_TWO, TEXT A, BOOL B, TEXT C puts A left,
		// B right and C on its own line.
		int CELL=0;
		
		EditText FIRST=null;
		
		boolean es_dtos_esp=(tb!=null && tb instanceof CDtosEsp);
		
		for (final CMasterCol CM:cols)
		{
			if (CM==null) continue;
			switch (CM.TIPO)
			{
			case CATEGORY:
			{
				LinearLayout.LayoutParams LPTC=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				LPTC.weight=1;
				// The header for the image section gets no bottom margin, so the picture sits
				// directly under it.
				LPTC.setMargins(0, 0, 0, CM.LABEL==R.string.imagen ? 0 : 10);
				TextView TVC=new TextView(context);
				TVC.setTextAppearance(context, android.R.style.TextAppearance_Medium);
			    TVC.setPadding(5,5,5,5);
			    TVC.setLayoutParams(LPTC);
			    TVC.setBackgroundColor(0x301EFF00);
			    TVC.setText(CM.LABEL);
			    
			    layout.addView(TVC);
			    CM.Finish(context, DB, DBI, new View[] {TVC});
				break;
			}
			case NEXT_TWO:
			{
				// Starting a new pair abandons any half-filled earlier row, leaving its empty cell
				// in place.
				CELL=0;
				LH=new LinearLayout(context);
				LH.setOrientation(LinearLayout.HORIZONTAL);
				LH.setBaselineAligned(false);
				LH.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));

				LinearLayout LH1=new LinearLayout(context);
				LinearLayout LH2=new LinearLayout(context);				
				
				LH1.setOrientation(LinearLayout.VERTICAL);
				LH2.setOrientation(LinearLayout.VERTICAL);
				
				if (CM.AUTO_SIZE==true)
				{
					LH1.setLayoutParams(LPE_M);
					LH2.setLayoutParams(LPE_M);

				}
				else
				{
					LH1.setLayoutParams(LP);
					LH2.setLayoutParams(LP);
				}
				LH.addView(LH1);
				LH.addView(LH2);
					    
				layout.addView(LH);
				CM.Finish(context, DB, DBI, new View[] {LH});
				break;
			}
			case LABEL:
			{
				// A LABEL column with LABEL -1 creates nothing and does not use a cell.
				if (CM.LABEL!=-1)
				{
					TextView		TV			=new TextView(context);	TV.setText(CM.LABEL);					TV.setLayoutParams(LPL);
					if (LH==null)
						layout.addView(TV);//Separar el layout
					else if (CELL==0 || CELL==1)
					{
						((LinearLayout)LH.getChildAt(CELL)).addView(TV);
						CELL++;
						if (CELL==2) LH=null;
					}
					CM.Finish(context, DB, DBI, new View[] {TV});

				}
				break;
			}
			case BOOL:
			{
			    CheckBox CK=new CheckBox(context);
			    // Without permission, the checkbox still shows its value but ignores focus and
			    // touches.
			    if (PUEDE_EDIT==false) { CK.setFocusable(false); CK.setClickable(false); }
			    LinearLayout.LayoutParams LCK=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			    LCK.leftMargin=5;
			    LCK.rightMargin=5;
			    LCK.weight=1;
				CK.setLayoutParams(LCK);
				CK.setText(CM.LABEL);
				CK.setChecked(CM.DEFAULT_TXT.compareTo("1")==0);
				CM.VCHECK=CK;
				if (LH==null)
					layout.addView(CK);//Separar el layout
				else if (CELL==0 || CELL==1)
				{
					((LinearLayout)LH.getChildAt(CELL)).addView(CK);
					CELL++;
					if (CELL==2) LH=null;
				}
				CM.Finish(context, DB, DBI, new View[] {CK});
				break;
			}
			case COMBO:
			{
				TextView TV=null;
				if (CM.LABEL!=-1)
				{ TV=new TextView(context); TV.setText(CM.LABEL); TV.setLayoutParams(LPL); }
				
				Spinner SPN=new Spinner(context);
				if (PUEDE_EDIT==false) { SPN.setFocusable(false); SPN.setClickable(false); }
				final ArrayAdapter<CharSequence> ADAP=ArrayAdapter.createFromResource(context, CM.COMBO, android.R.layout.simple_spinner_item); 
				ADAP.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
				SPN.setAdapter(ADAP);
						
				if (CM.ON_COMBO_CHANGE!=null) SPN.setOnItemSelectedListener(CM.ON_COMBO_CHANGE);
				
				// DEFAULT_TXT must be an integer index into the COMBO array resource.
				SPN.setSelection(Integer.parseInt(CM.DEFAULT_TXT), false);
				CM.VCOMBO=SPN;
			    if (LH==null)
					{ if (TV!=null) layout.addView(TV); layout.addView(SPN); }//Separar el layout
				else if (CELL==0 || CELL==1)
				{ 
					if (TV!=null) ((LinearLayout)LH.getChildAt(CELL)).addView(TV);
					((LinearLayout)LH.getChildAt(CELL)).addView(SPN); 
					CELL++;
					if (CELL==2) LH=null;
				}
				if (TV!=null)
					CM.Finish(context, DB, DBI, new View[] {TV, SPN});
				else
					CM.Finish(context, DB, DBI, new View[] {SPN});

				break;
			}
			case TEXT:
			case INT:
			case REAL:
			case DATE:
			case PHONE:
			case EMAIL:
			case DIR:
			{
				// For CDtosEsp, GP1_I and GP1_F get labels built from a resource template with %0
				// replaced by the level-one group description.
				boolean letras_peq=(es_dtos_esp==true && (CM.NAME.compareTo("GP1_I")==0 || CM.NAME.compareTo("GP1_F")==0));
				// GP1, GP2 and GP3 columns take the company's group descriptions as labels instead
				// of CM.LABEL, subject to the table-sync check.
				boolean es_grupo=(tb!=null && tb.GetTableSync()!="CTAS" && (CM.NAME.compareTo("GP1")==0 || CM.NAME.compareTo("GP2")==0 || CM.NAME.compareTo("GP3")==0));
				TextView TV=null;
				// A label is created when the column has one or when a group description replaces
				// it.
				if (CM.LABEL!=-1 || es_grupo==true || letras_peq==true)
				{
					TV=new TextView(context);
					if (es_grupo==true)
					{
						if (CM.NAME.compareTo("GP1")==0) TV.setText(LIB.CURRENT.DESC_G1);
						if (CM.NAME.compareTo("GP2")==0) TV.setText(LIB.CURRENT.DESC_G2);
						if (CM.NAME.compareTo("GP3")==0) TV.setText(LIB.CURRENT.DESC_G3);
					}
					else if (letras_peq==true)
					{
						if (CM.NAME.compareTo("GP1_I")==0) TV.setText(RES.getString(R.string.master_gpi).replace("%0", LIB.CURRENT.DESC_G1));
						if (CM.NAME.compareTo("GP1_F")==0) TV.setText(RES.getString(R.string.master_gpf).replace("%0", LIB.CURRENT.DESC_G1));
					}
					else
						TV.setText(CM.LABEL);
					
					TV.setLayoutParams(LPL);
				}
				
				String[] AUTO=null;
			
				// When the column has an AUTO source, its array feeds an AutoCompleteTextView
				// whose suggestions appear after one typed character.
				if (CM.AUTO!=null) AUTO=CM.AUTO.GetArray(DB);
							
				final EditText TXT=(AUTO==null ? new EditText(context) : new AutoCompleteTextView(context));				
				if (AUTO!=null) 
				{
					((AutoCompleteTextView)TXT).setAdapter(new ArrayAdapter<String>(context,android.R.layout.simple_dropdown_item_1line,AUTO)); 
					((AutoCompleteTextView)TXT).setThreshold(1);
				}
				
				// Non-key fields become read-only without permission; key fields stay editable so
				// records can still be looked up.
				boolean puede_perder=(asKey==false && PUEDE_EDIT==false);
				if (puede_perder==true) 
				{ 						
					TXT.setKeyListener(null);
					TXT.setFocusable(false);				
					TXT.setClickable(false);					
				}
				
				View VT=TXT;
				int ANCHO=(int)RES.getDimension(R.dimen.bot_width);			

				boolean wb=false;//CON BOTON?
				boolean alinear_derecha=false;

				// Numbers are right-aligned and accept a sign only when MIN is negative. INT gets
				// a candidate button in the key phase or when editable, REAL never does, DATE
				// follows the same rule as INT, and the remaining text-like types always do.
				switch (CM.TIPO)
				{
				case REAL: 
				case INT: 
					alinear_derecha=true;//siempre
					wb=(CM.TIPO==EMasterType.INT && (asKey==true || PUEDE_EDIT==true));
					
					if (CM.TIPO==EMasterType.REAL)
					{
						if (CM.MIN<0) TXT.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
						else TXT.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					}
					else 
					{
						if (CM.MIN<0) TXT.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
						else TXT.setInputType(InputType.TYPE_CLASS_NUMBER);
					}
					break;
				case DATE:
				{
					wb=(asKey==true || PUEDE_EDIT==true);
					break;
				}
				case TEXT: 
				case PHONE:
				case EMAIL:
				case DIR:
				{
					wb=true;
					break;
				}
				default: 
					TXT.setInputType(InputType.TYPE_CLASS_TEXT);
					break;
				}
				
				boolean es_busqueda=(CM.TIPO==EMasterType.TEXT || CM.TIPO==EMasterType.INT);
				
				//Los de busqueda solo llevan boton en la clave sin tabla de informacion
				wb=(wb==true && ((asKey==true && CM.DBINFO==null) || es_busqueda==false));
				
				final CMasterCol CMP=CM;
				if (wb==true)
				{
					//BOTON---------------------------------------------------------------
					final ImageButton IB=new ImageButton(context);
					
					boolean pho=(CM.TIPO==EMasterType.PHONE);
					// On devices where HasPhone is false, the call button is shown dimmed and
					// disabled.
					if (pho==true && haspho==false) { IB.setEnabled(false); IB.setAlpha(50); }
					IB.setLayoutParams(new LinearLayout.LayoutParams(ANCHO,LinearLayout.LayoutParams.FILL_PARENT));
					IB.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					if (pho==true) IB.setImageResource(R.drawable.call);
					
					boolean ec=(CM.TIPO==EMasterType.EMAIL);
					if (ec==true) IB.setImageResource(R.drawable.email);
					
					boolean di=(CM.TIPO==EMasterType.DIR);
					if (di==true) IB.setImageResource(R.drawable.dir);
					
					boolean da=(CM.TIPO==EMasterType.DATE);
					if (da==true) IB.setImageResource(R.drawable.date);

					// The search icon overrides any icon set above for TEXT and INT columns.
					if (es_busqueda==true) IB.setImageResource(R.drawable.search);					
					
					// Only action buttons change the input type; search fields keep the type set
					// earlier.
					if (es_busqueda==false)
					{
						if (di==true) TXT.setInputType(InputType.TYPE_CLASS_TEXT);
						else if (da==true) TXT.setInputType(InputType.TYPE_CLASS_DATETIME);
						else TXT.setInputType(ec==true ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_CLASS_PHONE);
					}
					
					final boolean isKey=asKey;
					final Activity ACT=context;
					
					IB.setOnClickListener(new View.OnClickListener() { 
			            public void onClick(View v) 
			            {
		            		// An EditText tagged "NO_BOT" makes its button do nothing.
		            		Object TAG=TXT.getTag();
		            		if (TAG!=null && TAG.toString().compareTo("NO_BOT")==0)
		            			return;
			            	
			            	// Search buttons hand off to OMS, which is the activity itself when
			            	// called from AMaster.
			            	if (es_busqueda==true) 
			            	{
			            		OMS.DoSearch(CMP, isKey);
			        		    return;
			            	}			            		
			            	
							
			        		String V=TXT.getText().toString();
							if (pho==true)
								LIB.CallPhone(ACT,V);
							if (ec==true)
								LIB.CallEmail(ACT, V);
							// The address query appends COD_POSTAL and PAIS from sibling columns,
							// and the loop stops once both are non-empty. For example, "Main 5",
							// "1000" and "XX" become "Main 5 1000 XX"; trim removes the spaces
							// left by missing parts.
							if (di==true)
							{
								//Coger el codigo postal y el pais de los controles adjuntos
								String PAS="";
								String POST="";
								for (int i=cols.length-1;i>=0;i--)
								{
									CMasterCol CM=cols[i];
									if (CM==null || CM.VEDIT==null) continue;
									if (CM.NAME.compareTo("PAIS")==0)
									{
										PAS=CM.VEDIT.getText().toString();
										if (POST.length()>0) break;
									}
									if (CM.NAME.compareTo("COD_POSTAL")==0)
									{
										POST=CM.VEDIT.getText().toString();
										if (PAS.length()>0) break;
									}
								}
								V=(V+" "+POST+" "+PAS).trim();
								LIB.CallDir(ACT,V);	
							}

							if (da==true)
							{
								int[] V2=LIB.Date2Array(TXT.getText().toString());
								final EditText fTXT=TXT;
								Calendar C = Calendar.getInstance(); 
								// Date2Array yields year, month, day; any part that is 0 is filled
								// from today. The month is 1-based here, but DatePickerDialog
								// wants 0-based, hence the -1 below.
								if (V2[0]==0) V2[0]=C.get(Calendar.YEAR);
								if (V2[1]==0) V2[1]=C.get(Calendar.MONTH)+1;
								if (V2[2]==0) V2[2]=C.get(Calendar.DATE);
								DatePickerDialog.OnDateSetListener listener=new DatePickerDialog.OnDateSetListener() {
	                                    @Override
	                                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	                                    {
	                                    	// The chosen date is written as zero-padded
	                                    	// day/month/year; for example, day 5 with monthOfYear
	                                    	// 2 becomes "05/03/" followed by the four-digit year.
	                                    	fTXT.setText(LIB.StrCero(String.valueOf(dayOfMonth),2)+"/"+LIB.StrCero(String.valueOf(monthOfYear+1),2)+"/"+LIB.StrCero(String.valueOf(year),4));
	                                    }
	                            };
	                          
	                            (new DatePickerDialog(context,listener,V2[0],V2[1]-1,V2[2])).show();
							}
			            }
			        });
					
					// Call, email and address buttons are hidden while their field is empty; this
					// watcher updates their visibility on each text change.
					if (da==false && es_busqueda==false)
					{
						final EditText TXTC=TXT;
						final ImageButton botonCopy=IB;
						TextWatcher TW=new TextWatcher() 
						{
							public void beforeTextChanged(CharSequence s, int start,int count, int after){}
							public void onTextChanged(CharSequence s, int start, int before,int count)	{botonCopy.setVisibility(TXTC.getText().length()>0 ? View.VISIBLE :View.GONE);}
							public void afterTextChanged(Editable s) {}
						};
						TXT.addTextChangedListener(TW);
					}

					LinearLayout LH3=new LinearLayout(context);					
					LH3.setOrientation(LinearLayout.HORIZONTAL);
					LH3.setBaselineAligned(false);

					//Parar o no parar el wrap_content
					LinearLayout.LayoutParams LPWIEXE_M=new LinearLayout.LayoutParams(CM.AUTO_SIZE==true ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					LPWIEXE_M.rightMargin=5;
					LPWIEXE_M.leftMargin=5;
					LH3.setLayoutParams(LPWIEXE_M);

					LH3.addView(VT);
					LH3.addView(IB);
					CM.BOT=IB;

					// VT now refers to the wrapper, so the placement code below moves the field
					// and its button together.
					VT=LH3;
				}
				
				LinearLayout.LayoutParams LPE=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				int ADCH=0;
				// The wrapper already carries the side margins, so the field gets margins only
				// when it has no button.
				if (wb==false) 
				{
					LPE.leftMargin=5;
					LPE.rightMargin=5;
				}
				LPE.weight=1;

				// Monospace makes SIZE copies of "M" a bound for any SIZE-character value. For
				// example, SIZE 6 measures "MMMMMM" and adds both horizontal paddings plus 2
				// pixels.
				TXT.setTypeface(Typeface.MONOSPACE);
				
				if (CM.SIZE>0)
				{
					//Ajusta el ancho del texto al numero de caracteres de la columna
					if (CM.AUTO_SIZE==true) 
					{
						Paint paint = new Paint();
						Rect bounds = new Rect();
	
						paint.setTypeface(TXT.getTypeface());
						paint.setTextSize(TXT.getTextSize());
						String text = LIB.Replicate("M", CM.SIZE);
						paint.getTextBounds(text, 0, text.length(), bounds);
	
						ADCH=TXT.getPaddingLeft()+TXT.getPaddingRight()+2 ;
						int WIDTH=bounds.width()+ADCH;
						
						// DBINFO fields go into a TableRow below, so they need
						// TableRow.LayoutParams.
						if (CM.DBINFO!=null)
							LPE=new TableRow.LayoutParams(WIDTH,ViewGroup.LayoutParams.WRAP_CONTENT);
						else
						{
							LPE=new LinearLayout.LayoutParams(WIDTH,ViewGroup.LayoutParams.WRAP_CONTENT);
							if (wb==false) 
							{
								LPE.leftMargin=5;
								LPE.rightMargin=5;
							}
							LPE.weight=1;
						}

					}
					
					final EditText fTXT=TXT;
					final int FSIZE=CM.SIZE;
				    // Truncates text longer than SIZE and puts the cursor at the end. For example,
				    // pasting "ABCDEF" with SIZE 4 leaves "ABCD". The inner setText re-enters with
				    // length equal to SIZE, so the watcher does not loop.
				    TXT.addTextChangedListener(new TextWatcher() 
					{				      
				      public void onTextChanged(CharSequence sequence,int start,int before,int count)
				      {
				        if (sequence.length()>FSIZE)
				        {
					        fTXT.setText(sequence.subSequence(0, FSIZE));
					        fTXT.setSelection(FSIZE);
				        }
				      }
 				      
					  public void afterTextChanged(Editable s)	{}
					  public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
				    });
				}
				if (alinear_derecha==true) 
				{
					TXT.setGravity(Gravity.RIGHT);
				}
				
				TXT.setLayoutParams(LPE);
				// The default is set after the size limit and button visibility watchers are
				// attached, so both already apply to it.
				TXT.setText(CM.DEFAULT_TXT);
				
				// MAX_LINES 1 forces a single line. MIN, which sets the sign for numbers, doubles
				// here as a minimum line count with top-left gravity.
				if (CM.MAX_LINES>0)
				{
					TXT.setMaxLines(CM.MAX_LINES);
					if (CM.MAX_LINES<=1) TXT.setSingleLine(true);
					if (CM.MIN>0) { TXT.setMinLines((int)CM.MIN);TXT.setGravity(Gravity.TOP | Gravity.LEFT); }
				}
				
				CM.VEDIT=TXT;
				if (FIRST==null) FIRST=TXT;
				
				// DBINFO fields always take a full-width row of their own, even while a two-cell
				// row is pending, and do not use a cell.
				if (LH==null || CM.DBINFO!=null)
				{
					if (TV!=null) layout.addView(TV);
					View CTRL=null;
					if (CM.DBINFO!=null)
					{
						// One table row holds the code field and a button that shows the code's
						// description; pressing the button opens the lookup.
						TableLayout TL=new TableLayout(context);
				        TableLayout.LayoutParams LPTL=new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				        TL.setLayoutParams(LPTL);
				        TableRow TR=new TableRow(context);
				        TableRow.LayoutParams LPTLTR=new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
				        TR.setLayoutParams(LPTLTR);
				        
				        TL.addView(TR);
				        
						TableRow.LayoutParams LPTLTRBOT=new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
						LPTLTRBOT.rightMargin=5;
						LPTLTRBOT.weight=1;
						
						final Button BT=new Button(context);
						BT.setBackgroundResource(R.drawable.info_bot);
						BT.setLayoutParams(LPTLTRBOT);
						BT.setGravity(Gravity.LEFT);
						BT.setEllipsize(TextUtils.TruncateAt.END);
						BT.setMaxLines(1);
						BT.setTextColor(RES.getColor(android.R.color.black));
						TR.addView(VT);
						TR.addView(BT);
						CM.BOT=BT;
						CTRL=TL;
						layout.addView(TL);
						
				        final CMasterCol CMAS=CM;
				        final IOnMasterSearch IOMS=OMS;
				        final boolean ISKEY=asKey;
				        
			        	BT.setOnClickListener(new View.OnClickListener() { 
			           		public void onClick(View v) 
			           		{
			           			IOMS.DoSearch(CMAS,ISKEY);	
			           		}
			           	});
				        		       	
				        //Muestra en el boton la descripcion del codigo tecleado
			        	TXT.addTextChangedListener(new TextWatcher() 
						{				      
				      		public void onTextChanged(CharSequence sequence,int start,int before,int count)
				      		{
				      			String C=sequence.toString();
				      			String N=null;
				      			if (C.length()!=0)
				      			{
				      				N=CMAS.DBINFO.GetInfo(DB, C);
				      			}
				      	        BT.setText(N==null ? "" : N);
				      		}
 				      
				      		public void afterTextChanged(Editable s)	{}
				      		public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
						});
					}
					else
						layout.addView(VT);
						
				    // TV may be null in the array passed to Finish when the column has no label.
				    CM.Finish(context, DB, DBI, (CTRL==null ? new View[] {TV,VT} :new View[] {TV, CTRL}));			    

				}
				else if (LH!=null)
				{
					if (CELL==0 || CELL==1)
					{
						if (TV!=null) ((LinearLayout)LH.getChildAt(CELL)).addView(TV);
						((LinearLayout)LH.getChildAt(CELL)).addView(VT);
						CELL++;
						if (CELL==2) LH=null;
					    CM.Finish(context, DB, DBI, new View[] {TV, VT});
					}
				}
				
				// Focus selects the whole value so typing replaces it; leaving the field validates
				// the column with the phase it was built for.
				TXT.setSelectAllOnFocus(true);
				TXT.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						//Validar al salir del campo
						if (hasFocus) return;
						CMP.Validate(context, asKey, true);
					}
				});
			    
			    break;
			}
			case IMAGE:
			{
				// A 250-pixel-high image whose context menu is registered only with edit
				// permission. Two taps less than 1000 ms apart open the current IMG full size
				// through LIB.ShowImage.
				ImageView IM=new ImageView(context);
				LinearLayout.LayoutParams PL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,250);
				PL.setMargins(5, 5, 5, 5);
				PL.gravity=Gravity.CENTER;
				IM.setScaleType(ImageView.ScaleType.CENTER_INSIDE);//No Recortar
				IM.setLayoutParams(PL);
				IM.setMinimumHeight(70);
				IM.setId(R.id.logo);		
				if (PUEDE_EDIT==true) context.registerForContextMenu(IM);
				IM.setOnClickListener(new View.OnClickListener() 
				{
					// Time of this view's previous tap, starting at 0.
					long click_image=0;
					@Override
					public void onClick(View arg0) 
					{
						//Doble pulsacion en menos de un segundo muestra la imagen
						long fs=Calendar.getInstance().getTime().getTime();
						
						if (fs-click_image<1000)
							LIB.ShowImage(context, ((AMaster)context).IMG);
						
						click_image=fs;
					}
					
				});
				if (LH==null)
					layout.addView(IM);
				else if (CELL==0 || CELL==1)
				{
					((LinearLayout)LH.getChildAt(CELL)).addView(IM);
					CELL++;
					if (CELL==2) LH=null;
				}
			    CM.Finish(context, DB, DBI, new View[] {IM});
			    
			    ((AMaster)context).IMGC=IM;
				break;
			}
			case BOTON:
			{
				Button BT=new Button(context);
				LinearLayout.LayoutParams LPt=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				BT.setText(CM.LABEL);
				BT.setLayoutParams(LPt);
				if (LH==null)
					layout.addView(BT);
				else if (CELL==0 || CELL==1)
				{
					((LinearLayout)LH.getChildAt(CELL)).addView(BT);
					CELL++;
					if (CELL==2) LH=null;
				}
			    CM.Finish(context, DB, DBI, new View[] {BT});
			    
				break;
			}
			// Other column types create no view and get no Finish call.
			default:
				break;
			}
		}
		
		return FIRST;
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.amaster, menu);
    
	    return true;
	}

	/**
	 * Depends on the item order in R.menu.amaster: items 0 and 1 show only in the record phase,
	 * item 2 only in the key phase, and items 3 and 4 in the record phase with permission. Item 2
	 * follows key validity; delete needs an existing record.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		menu.getItem(0).setVisible(!IN_KEY);
    	menu.getItem(1).setVisible(!IN_KEY);
    	menu.getItem(2).setVisible(IN_KEY);
    	
    	menu.getItem(3).setVisible( !IN_KEY && PUEDE_EDIT);//GUARDAR
    	menu.getItem(4).setVisible( !IN_KEY && PUEDE_EDIT);//BORRAR
    	
		if (IN_KEY)
			menu.getItem(2).setEnabled(Validate(true,false));
		else
		{	
			menu.getItem(3).setEnabled(true);//SAVE
			menu.getItem(4).setEnabled(IS_NEW==false);//DELETE
		}
		
		return true;
	}
	
	/**
	 * Back behaves like the hardware key, and OK acts only in the key phase. Save, delete and the
	 * previous/next items act only in the record phase; menu_ant reads with asce false and
	 * menu_sig with asce true.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		int ItID=item.getItemId();
						
		if (ItID==R.id.menu_back)
		{
			if (IN_KEY==false)
				TongleMaster();
    		else 
    			finish();
			return true;
		}
		if (ItID==R.id.menu_ok)
		{
			if (IN_KEY==true)
				TongleMaster();
			return true;
		}
		if (IN_KEY==false)
		{
			int IDGUAR=R.id.menu_save;
			if (ItID==IDGUAR) { Save(true); return true; }
			if (ItID==R.id.menu_delete)	{ Delete(); return true; }
			if (ItID==R.id.menu_ant) { Read(false); return true; }
			if (ItID==R.id.menu_sig) { Read(true); return true; }
		}
	    return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * Returns false, with no image work and no toast, when permission is missing, a non-key column
	 * fails validation, or tb.Save fails. backtokey returns to the key phase after a successful
	 * save.
	 */
	boolean Save(boolean backtokey)
	{
		if (LIB.CURRENT.Puede(1)==false) return false;
		if (Validate(false,true)==false) return false;
		
		boolean sv=true;
		boolean uptabs=false;
		
		// The map holds key and non-key values by column NAME, so tb.Save receives the whole
		// record.
		Map<String,String> static_key_map=GetKeyMap(true);
		
		// check_img is false, so an image-only edit skips tb.Save but still reaches the image
		// block below.
		if (HasChanged(static_key_map,false)==true)
		{
			sv=tb.Save(DB,DBI,static_key_map);
			uptabs=true;
		}
		
		if (sv==true)
		{
				
			//SAVE IMG
			if (SAVE_IMG==true)
			{
				if (IMG!=null)
				{
					//SAVE IMG
					CRC32 CRC = new CRC32();
					CRC.update(IMG);
					long LCRC = CRC.getValue();
					
					final String fs=GetImageKey();
						
					CImg.Save(this, DBI, new CImg(TIMG,fs,IMG,null, LCRC,DBEmp.ESync.NEW), true,false);
					HAS_IMG=true;
				}
				else
				{
					//DELETE IMG (estabamos en MOD y seleccionaron borrar)	
					CImg.Delete(DBI,new CImg(TIMG,GetImageKey()),false);
					HAS_IMG=false;
				}
				SAVE_IMG=false;
				LIB.CURRENT.RecallImgF2(null, DBI);
				
				// When only the image changed, or the image was removed, that image table's MD5
				// entries are dropped here. When the row was saved, DeleteMD5 below clears the row
				// entries, and the image entries while the record still has an image.
				if (uptabs==false || HAS_IMG==false)
					DB.Delete(MD5Table.TABLE_NAME,"TABLA=?",new String[] {CImg.TABLE_NAME(TIMG)},true);
			}
			
			// Row MD5 entries are dropped only when the row was actually written.
			if (uptabs==true) DeleteMD5();
			
			if (backtokey==true) TongleMaster();
			
			LIB.ShowToast(this, RES.getString(R.string.reg_save),LIB.EToast.OK);
		}
				
		return sv;
	}
	
	/**
	 * Asks for confirmation first. If tb.Delete fails, nothing else happens. Otherwise the image
	 * goes too (and for articles, the 360 images under the same code), MD5 entries are dropped,
	 * every column's OnDelete runs, and the screen returns to the key phase.
	 */
	void Delete()
	{
		if (LIB.CURRENT.Puede(1)==false) return;
		(new AlertDialog.Builder(this))
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setTitle(R.string.atencion)
		.setMessage(R.string.master_del)   
		.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
		{
	        public void onClick(DialogInterface dialog, int whichButton)
	        {	        
		        		    		        		    
	        	if (tb.Delete(DB,DBI)==false) return;
	        	
	        	//BORRAMOS LA IMAGEN (si corresponde) AL MISMO TIEMPO QUE BORRAMOS EL REGISTRO
	        	if (HAS_IMG==true) 
	        	{ 
	        		CImg IMAGE=new CImg(TIMG,GetImageKey());
	        		CImg.Delete(DBI,IMAGE,false); 
	        		if (TIMG==EType.ARTICULOS)
	        			CImg360.Delete(DBI, IMAGE.COD, false);

	        		LIB.CURRENT.RecallImgF2(null, DBI);
	        	}
	        	
	        	//Borramos todas las MD5 de la tabla en curso y de imagenes
	    		DeleteMD5();
	        	
	        	// Columns are notified from last to first, keys before non-keys, as in the other
	        	// Raise loops.
	        	for (int i=_key.length-1;i>=0;i--)
	        	{
	        		CMasterCol CM=_key[i];
	        		CM.RaiseOnDelete(AMaster.this,DB,DBI,tb);
	        	}
	        	for (int i=_nkey.length-1;i>=0;i--)
				{
					CMasterCol CM=_nkey[i];
					CM.RaiseOnDelete(AMaster.this, DB, DBI, tb);
				}
	        		
	        	TongleMaster();
				
				LIB.ShowToast(AMaster.this, RES.getString(R.string.reg_del),LIB.EToast.OK);		       					
		        
	        }
	    })
	    .setNegativeButton(R.string.no, null)
	    .show();
	}
	
	/**
	 * Removes the MD5 rows whose TABLA names the master table, plus the image table when HAS_IMG
	 * is set, plus the 360 table for articles.
	 */
	void DeleteMD5()
	{
		if (HAS_IMG==true)
		{
			if (TIMG==EType.ARTICULOS) //INCLUIDO LOS 360
				DB.Delete(MD5Table.TABLE_NAME,"TABLA=? OR TABLA=? OR TABLA=?",new String[] {tb.GetTableSync(), CImg.TABLE_NAME(TIMG), CImg360.SYNC_TABLE()},true);
			else
				DB.Delete(MD5Table.TABLE_NAME,"TABLA=? OR TABLA=?",new String[] {tb.GetTableSync(), CImg.TABLE_NAME(TIMG)},true);
		}
		else
			DB.Delete(MD5Table.TABLE_NAME,"TABLA=?",new String[] {tb.GetTableSync()},true);
		
		// Sectors additionally call RecallImgF2 with DB, where the image paths above pass DBI.
		if (tb instanceof CSectores)
			LIB.CURRENT.RecallImgF2(DB, null);
	}
	
	/**
	 * New records, and pending images when check_img is set, always count as changed; nothing read
	 * yet counts as unchanged. Otherwise each LAST_NKEY entry must exist in key with an equal
	 * value. For example, NOMBRE "A" read and "B" typed gives true. Names absent from LAST_NKEY
	 * are not compared.
	 */
	public boolean HasChanged(Map<String,String> key,boolean check_img)
	{
		if (IS_NEW==true || (check_img==true && SAVE_IMG==true)) return true;
		if (LAST_NKEY==null) return false;
		// A null map is built from the current controls, keys and non-keys.
		if (key==null) key=GetKeyMap(true);
		for (String S:LAST_NKEY.keySet())
		{
			if (key.containsKey(S)==false) return true;
			String ST=(String)LAST_NKEY.get(S);
			if (key.get(S).compareTo(ST)!=0) return true;
		}
		
		return false;
	}
		
	/**
	 * With next false, the row matching the typed key is read and IS_NEW takes tb.Read's result.
	 * With next true, ReadNext moves in the asce direction, and a false result leaves screen and
	 * state untouched. Then the controls are refilled, the image is reloaded, and every column
	 * gets OnRead.
	 */
	void Read(boolean next,boolean asce)
	{
		Map<String,String> keyfiltro=GetKeyMap(false);//solo la clave
		Map<String,String> keytabla=new HashMap<String,String>();
		
		if (next==false)
			IS_NEW=tb.Read(DB,DBI,keyfiltro, keytabla);	 						
		else
		{
			if (tb.ReadNext(DB, DBI, asce, keyfiltro, keytabla)==false) return;
			IS_NEW=false;
		}
		
		// The image state is reset before loading, so a record without an image shows the
		// placeholder and Save does not rewrite the old picture.
		LAST_NKEY=keytabla;
		HAS_IMG=false;
		IMG=null;		
		SAVE_IMG=false;
		
		// For a new record, i starts at 1: the typed key stays and only non-key fields are reset
		// to their defaults.
		for (int i=(IS_NEW==true ? 1 : 0);i<=1;i++)
		{
			CMasterCol[] MCOLS=null;
			if (i==0) MCOLS=_key; else MCOLS=_nkey;
			Map<String,String> VALS=null;
			if (i==0) VALS=keyfiltro; else VALS=keytabla;
			
			for (CMasterCol CM:MCOLS)
			{
				if (CM==null) continue;
				String TXT=CM.DEFAULT_TXT;

				// Columns the table did not return keep DEFAULT_TXT.
				if (IS_NEW==false && VALS.containsKey(CM.NAME)) TXT=(String)VALS.get(CM.NAME);
				
				if (CM.TIPO==EMasterType.DATE)
				{
					// Maps hold dates as year/month/day, and the control shows them as zero-padded
					// day/month/year from the Date2Array parts in reverse.
					int[] V2=LIB.Date2Array(TXT);
					TXT=String.valueOf(LIB.StrCero(String.valueOf(V2[2]),2)+"/"+LIB.StrCero(String.valueOf(V2[1]),2)+"/"+LIB.StrCero(String.valueOf(V2[0]),4));
				}
										
				if (CM.VEDIT!=null) CM.VEDIT.setText(TXT);
				if (CM.VCHECK!=null) CM.VCHECK.setChecked(TXT.compareTo("1")==0);
				// Combo values must be integer indices; parseInt throws otherwise.
				if (CM.VCOMBO!=null) CM.VCOMBO.setSelection(Integer.parseInt(TXT), false);				
				
				CM.Validate(this, i==0, true);
			}
			
		}
				
		if (TIMG!=EType.NONE && IMGC!=null)
		{	
			// Images are looked up in DBI under the concatenated key, and only the first result is
			// shown.
			CImg[] IMGS=CImg.Get(DBI, TIMG, GetImageKey(), false, true);
			if (IMGS!=null && IMGS.length>0)
			{
				HAS_IMG=true;
				IMG=IMGS[0].LOGO;
				Bitmap Bmp = BitmapFactory.decodeByteArray(IMG, 0, IMG.length);
				IMGC.setImageBitmap(Bmp);
			}
			if (HAS_IMG==false)
			{
				IMGC.setImageResource(R.drawable.no_photo);
			}
		}
		
		for (int i=_key.length-1;i>=0;i--)
		{
			CMasterCol CM=_key[i];
			CM.RaiseOnRead(this, DB, DBI, tb,IS_NEW);
		}
		for (int i=_nkey.length-1;i>=0;i--)
		{
			CMasterCol CM=_nkey[i];
			CM.RaiseOnRead(this, DB, DBI, tb,IS_NEW);
		}
		
	}
	
	/**
	 * Moves to the next record when asce is true and the previous one when false; onFling and the
	 * menu call this.
	 */
	void Read(boolean asce)
	{
		Read(true,asce);
	}
	
	/**
	 * Concatenates the values of all key columns in order with no separator, dates as yyyy/MM/dd;
	 * for example, SERIE "A" and NUM "12" give "A12". Save, Delete and Read use this as the image
	 * code.
	 */
	String GetImageKey()
	{
		String fs="";
		for (CMasterCol CM:_key)
		{
			if (CM==null) 
				continue;
			
			String V="";
			if ((CM.VEDIT!=null)) V=CM.VEDIT.getText().toString();
			if (CM.VCHECK!=null) if (CM.VCHECK.isChecked()==true) V="1"; else V="0";
			if (CM.VCOMBO!=null) V=String.valueOf(CM.VCOMBO.getSelectedItemPosition());
			if (CM.TIPO==EMasterType.DATE) { int[] V2=LIB.Date2Array(V); V=String.valueOf(LIB.StrCero(String.valueOf(V2[0]),4)+"/"+LIB.StrCero(String.valueOf(V2[1]),2)+"/"+LIB.StrCero(String.valueOf(V2[2]),2)); }
			
			fs+=V;
		}
		return fs;
	}
	
	/**
	 * Returns values keyed by column NAME, taken as checkbox "1"/"0", combo index or text, with
	 * dates as zero-padded yyyy/MM/dd. Read uses it with false to filter by key, and Save and
	 * HasChanged use it with true to compare and write. If two columns share a NAME, the later one
	 * overwrites the earlier.
	 */
	public Map<String,String> GetKeyMap(boolean add_nkey_too)
	{
		Map<String,String> keyfiltro=new HashMap<String,String>();
		for (CMasterCol CM:_key)
		{
			if (CM==null) 
				continue;
			
			String V="";
			if (CM.VEDIT!=null) V=CM.VEDIT.getText().toString();
			if (CM.VCHECK!=null) if (CM.VCHECK.isChecked()==true) V="1"; else V="0";
			if (CM.VCOMBO!=null) V=String.valueOf(CM.VCOMBO.getSelectedItemPosition());
			if (CM.TIPO==EMasterType.DATE)
			{
				int[] V2=LIB.Date2Array(V);
				V=String.valueOf(LIB.StrCero(String.valueOf(V2[0]),4)+"/"+LIB.StrCero(String.valueOf(V2[1]),2)+"/"+LIB.StrCero(String.valueOf(V2[2]),2));
				
			}
			
			keyfiltro.put(CM.NAME,V);
		}
		
		if (add_nkey_too==true)
		{
			for (CMasterCol CM:_nkey)
			{
				if (CM==null) continue;
				String KC="";
				if (CM.VEDIT!=null) KC=CM.VEDIT.getText().toString();
				if (CM.VCHECK!=null) if (CM.VCHECK.isChecked()==true) KC="1"; else KC="0";
				if (CM.VCOMBO!=null) KC=String.valueOf(CM.VCOMBO.getSelectedItemPosition());
				if (CM.TIPO==EMasterType.DATE)
				{
					int[] V2=LIB.Date2Array(KC);
					KC=String.valueOf(LIB.StrCero(String.valueOf(V2[0]),4)+"/"+LIB.StrCero(String.valueOf(V2[1]),2)+"/"+LIB.StrCero(String.valueOf(V2[2]),2));
				}
				
				keyfiltro.put(CM.NAME,KC);
			}
		}
		
		return keyfiltro;
	}
	
	/**
	 * Every column is checked even after a failure, so each can update its own state; the result
	 * is the AND of all checks. key selects the key or non-key columns, and only a key check
	 * updates bgomas.
	 */
	boolean Validate(boolean key,boolean mms)
	{
		boolean T=true;
		CMasterCol[] COLS=(key==true?_key:_nkey);
		for (int i=COLS.length-1;i>=0;i--)
		{
			CMasterCol CM=COLS[i];
			if (CM==null) continue;
			if (CM.Validate(this,key,mms)==false) T=false;
		}
		if (key==true) bgomas.setEnabled(T);
		return T;
	}
	
	/**
	 * Locks or unlocks every key widget, including its button, so the key cannot change under a
	 * loaded record.
	 */
	void EnableKey(boolean Enable)
	{
		for (int i=_key.length-1;i>=0;i--)
		{
			CMasterCol CM=_key[i];
			if (CM.BOT!=null)
				CM.BOT.setEnabled(Enable);
			if (CM.VCHECK!=null)
				CM.VCHECK.setEnabled(Enable);
			if (CM.VEDIT!=null)
				CM.VEDIT.setEnabled(Enable);
			if (CM.VCOMBO!=null)
				CM.VCOMBO.setEnabled(Enable);

		}
	}
		
	/**
	 * From the key phase, it validates the key, shows the record fields, locks the key and reads
	 * the record. From the record phase, it returns without validating and discards pending image
	 * changes. In both cases it then flips IN_KEY, notifies every column and rebuilds the menu.
	 */
	void TongleMaster()
	{
		boolean act=IN_KEY;
		
		if (act==true)
		{
			if (Validate(IN_KEY,true)==false) return;
			
			bgomas.setVisibility(View.GONE);
			lay_mas.setVisibility(View.VISIBLE);//Master
			EnableKey(false);
			// Read runs while IN_KEY is still true, so OnRead handlers see the key phase; IN_KEY
			// flips only after this block.
			Read(false,false);
			
			if (IS_NEW==false)
			{
				// Focus is posted to the next loop pass so it lands after the visibility change;
				// FIRST_NKEY must exist, or the post throws.
				Handler hand=new Handler();
			
				//NO SE PONE EL KEYBOARD
				hand.post(new Runnable() 
				{
					@Override public void run() 
					{
						FIRST_NKEY.requestFocus();
					}
				});
			}
			else//EN CASO DE NUEVO LE PEGAMOS UNA TOQUETEADA PARA QUE SALGA EL KEYBOARD
			{
				Handler hand=new Handler();
				
				hand.post(new Runnable() 
				{
					@Override public void run() 
					{
						// A new record also toggles the soft keyboard so the user can start typing
						// immediately.
						FIRST_NKEY.requestFocus();
						((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(1, 0);
					}
				});
			}

		}
		else//Liberar key menu, no podemos hacer un validate
		{
			EnableKey(true);

			HAS_IMG=false;
			IMG=null;
			
			bgomas.setVisibility(View.VISIBLE);
			lay_mas.setVisibility(View.GONE);			
			
			Handler hand=new Handler();
			
			hand.post(new Runnable() 
			{
				@Override public void run() 
				{
					if (FIRST_KEY!=null) FIRST_KEY.requestFocus();
					((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).toggleSoftInput(1, 0);
				}
			});
		}
		
		// OnKey below receives the new phase: false for the record phase and true for the key
		// phase.
		IN_KEY=act==true ? false : true;
				
		for (int i=_key.length-1;i>=0;i--)		
		{
			CMasterCol CM=_key[i];
			CM.RaiseOnKey(this, DB, DBI, tb,IN_KEY);
		}
		for (int i=_nkey.length-1;i>=0;i--)
		{
			CMasterCol CM=_nkey[i];
			CM.RaiseOnKey(this, DB, DBI, tb,IN_KEY);
		}		
				
		invalidateOptionsMenu();
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * Acts only in the record phase. A right-to-left fling longer than 120 pixels at over 200
	 * pixels per second reads the next record, and the opposite direction reads the previous one.
	 * Any exception is swallowed and the fling is reported unhandled.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		try {
			if (IN_KEY==true) return false;
			
			if (Math.abs(e1.getY()-e2.getY())>SWIPE_MAX_OFF_PATH) return false;
	     
			// right to left swipe
			if((e1.getX() - e2.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				Read(true);
				return true;
			}else if ((e2.getX() - e1.getX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
				Read(false);
				return true;
			}	

		} catch (Exception X) { }
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Only touches that child views do not consume reach here and the gesture detector.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		return gestureScanner.onTouchEvent(event);
		}
	
	/**
	 * Listener with one hook each for a phase change, a delete and a read, receiving the context,
	 * the master object untyped as MST, both databases and the table.
	 */
	public interface OnMaster
	{
		public void OnKey(Context CONTEXT,Object MST,DBEmp DB,DBEmp DBI,ITable tb,boolean keyopen);
		public void OnDelete(Context CONTEXT,Object MST,DBEmp DB,DBEmp DBI,ITable tb);
		public void OnRead(Context CONTEXT,Object MST,DBEmp DB,DBEmp DBI,ITable tb,boolean is_new);
	}
}
