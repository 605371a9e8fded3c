/*
 * Lists the stored companies and lets the user open, add, edit, reset or make a home-screen
 * shortcut for each one. onCreate wires up the views. With no configuration (LIB.CFG null) it
 * sends the user to AConfig; otherwise it starts or stops the GPS service and fills the list,
 * asking for the entry password first when one is set. It then checks the licence serial. LoadData
 * builds an AdaptWallet, and the click, context-menu and item handlers all index its ROWS array by
 * list position. Password-guarded actions run through DPassword callbacks, and many paths that
 * open another screen also finish this one.
 */
package com.velravik.droidcatalog;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CConfig;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.DBGen;

public class AMain extends Activity
{
    /**
     * Has no adapter until LoadData finds at least one row, so handlers must check for a null
     * adapter.
     */
    ListView lista;  //Listado principal
    /**
     * Shows a message in place of the list when the query fails or returns no companies.
     */
    TextView lnada;
    /**
     * Visible only while the list is empty.
     */
    Button bot_new;
    
    /**
     * Created in onCreate and closed in onStop.
     */
    DBGen DB = null;
    Resources res = null;
        
    /** Cargado inicial */
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amain);        
        
        res = getResources();
        // Set before any company record is loaded, so the records pick up the localized currency.
        CEmpresas.DEFAULT_MONEY = res.getString(R.string.eur);
        
        ActionBar bar = getActionBar();
    	bar.show();
    	bar.setTitle(R.string.emp_sel);	
    	
    	LIB.CURRENT = null;
    	LIB.InitAct(this);
    	DB = new DBGen(this);
    	// Stays null. It is only the fallback in the offline locked-licence branch, where no
    	// config means S is null and no dialog appears.
    	CConfig.Serial SER_TEMP = null;    	    	    	    	
    	
	    lista = (ListView) findViewById(R.id.lista);
	    lnada = (TextView) findViewById(R.id.lnada);
	    bot_new = (Button) findViewById(R.id.bot_new);
	    bot_new.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {SelectNewEmp();}        
	    });	    
	    // A long press on a row then builds its menu in onCreateContextMenu.
	    registerForContextMenu(lista);
	    
	    //Accion del listado   
	    lista.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{	
				// The adapter is null until LoadData has found rows, and clicks before then are
				// ignored.
				ListAdapter la = lista.getAdapter();				
				if (la == null) return;			
				
				// The position maps straight into ROWS because the adapter is backed by that same
				// array.
				CEmpresas line = ((AdaptWallet)la).ROWS[position];
				Intent iEmp = new Intent(AMain.this, AEmp.class);
				// The company code goes in the "ID" extra, the same key the home-screen shortcut
				// intent uses.
				iEmp.putExtra("ID",line.COD);        											
				startActivity(iEmp);   
				// Finishing here means Back from the company screen does not return to this list.
				AMain.this.finish();
	        }
	    });	  	    
        
        //Sino hay config, vamos a config
        if(LIB.CFG!=null)
        {
        	//Consultamos si GPS esta activado para iniciar servicio
        	if(LIB.CFG.ENABLE_GPS)
        		startService(new Intent(this, SvGPS.class));
        	else
        		stopService(new Intent(this, SvGPS.class));
        	
       		//Consultamos si hay pwd
        	if(LIB.CFG.HasPwd(true))
        	{
        		//PWD del motor configuracion
        		DPassword.OnPwd listener = new DPassword.OnPwd() {			
					@Override
					public void ResultOK(String pwd) {
						// Any mismatch with PWD_ENTER closes this screen instead of asking again.
						if(LIB.CFG.PWD_ENTER.compareTo(pwd)==0)
							LoadData();
						else 
							AMain.this.finish();
					}						
					@Override
					public void ResultCancel() {AMain.this.finish();}			
				};
        		// The list is loaded only from the ResultOK callback, so nothing is shown until
        		// the password is accepted.
        		new DPassword(this,listener,true).show();
        		
        	}else
        		LoadData();        	        	
        }else
        {
        	// The rest of onCreate still runs after this, with LIB.CFG null.
        	Intent iCfg = new Intent(this, AConfig.class);
        	startActivity(iCfg);
        	this.finish();
        }        
        
        // Both are refreshed before the licence check reads LIB.HAS_CONNECTIVITY and
        // LIB.LICENCIA_BLOQUEADA.
        LIB.CheckConnectivity(getApplicationContext());
    	LIB.LoadPreferences(getApplicationContext());
        // Cannot be cancelled and its only button finishes the activity, so a blocked licence
        // leaves no way into the list. The message is set later to the serial number.
        final AlertDialog.Builder warnLicencia = new AlertDialog.Builder(this)
    									.setCancelable(false)
    									.setTitle(R.string.licenciaBloqueada)    									
        								.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {	
        									public void onClick(DialogInterface dialog, int which) {
        										AMain.this.finish();
        									}
        								});        
        if(LIB.HAS_CONNECTIVITY) 
        {
			Runnable r = new Runnable() {  
			    public void run() {  
			    			    	
			        //Vamos a comprobarla y si es estamos bien
			    	CConfig.Serial serie = LIB.CFG==null ? null : LIB.CFG.GetSerial(true);
			    	// A null serial, from missing config or none returned, counts as not blocked
			    	// and clears the flag.
			    	if(serie!=null && serie.Bloqueado)
			    	{		    		
			    		// The saved flag lets the offline branch below still block the app on a
			    		// later launch without connectivity.
			    		LIB.LICENCIA_BLOQUEADA = true;  	
			    		LIB.SavePreferences(getApplicationContext());		    		
			        	warnLicencia.setMessage(serie.NumSerial).show();
			    	}else
			    	{		    		
			    		LIB.LICENCIA_BLOQUEADA = false;
			    		LIB.SavePreferences(getApplicationContext());
			    	}			    			    	
			    }  
			};  
			// run() is called directly, so the serial check runs synchronously on the calling
			// thread inside onCreate.
			r.run();	            	
        } else if(LIB.LICENCIA_BLOQUEADA){        	
	    	// Offline, the stored flag decides, and the message comes from GetSerial(false) when a
	    	// config exists.
	    	CConfig.Serial S = LIB.CFG!=null ? LIB.CFG.GetSerial(false) : SER_TEMP;
	    	if(S!=null) warnLicencia.setMessage(S.NumSerial).show();
	    }    
    }
    
    @Override
	protected void onStop() {
		super.onStop();
		// Closes the database helper created in onCreate each time the activity stops.
		DB.Close();
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	getMenuInflater().inflate(R.menu.amain, menu);
    	return true;
    }
    
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {    	
    	return super.onMenuOpened(featureId, menu);
    }
    
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) 
    {
    	int idItem = item.getItemId();
    	if(idItem == R.id.menu_exit)
    	{
    		finish();    		
    		return true;
    	}else if(idItem == R.id.menu_config)
    	{    		
    		// Here the admin password is checked (HasPwd(false) and PWD_ADMIN), whereas onCreate
    		// checks the entry password (HasPwd(true) and PWD_ENTER).
    		if(LIB.CFG.HasPwd(false))
    		{    			
    			//PWD del motor configuracion
    			DPassword.OnPwd listener = new DPassword.OnPwd() {			
					@Override
					public void ResultOK(String pwd) {
						if(LIB.CFG.PWD_ADMIN.compareTo(pwd)==0)
						{
							Intent iCfg = new Intent(AMain.this, AConfig.class);    		
				    		startActivityForResult(iCfg, 0);					        				    	
			        	}	
						// Runs whether or not the password matched, so a wrong password closes
						// this screen without opening configuration.
						AMain.this.finish(); 
					}						
					@Override
					public void ResultCancel() { AMain.this.finish(); }			
				};
        		new DPassword(this,listener,true).show();
        		
    		} else
    		{
    			Intent iCfg = new Intent(this, AConfig.class); 	    							
	    		// Request code 0 is the same code onActivityResult treats as "reload the list".
	    		startActivityForResult(iCfg, 0);	    		
	    		this.finish();
    		}
    		return true;
    	} else if(idItem == R.id.new_emp)
    	{
    		SelectNewEmp();
    		return true;	    	
    	} else return super.onMenuItemSelected(featureId, item);
    }
    
    void SelectNewEmp()
    {
    	// The order matters: index 1 creates an empty company through SaveEmp(null), index 2 calls
    	// AConfig.DecodeBarcode, and any other index (0) calls LIB.CargarCopiaFTP.
    	final CharSequence[] items = {res.getString(R.string.newe_bas),res.getString(R.string.newe_0),res.getString(R.string.newe_qr)};																				
		AlertDialog.Builder alert = new AlertDialog.Builder(this);			
		alert.setCancelable(true);	    			
		alert.setTitle(res.getString(R.string.new_emp));
		alert.setItems(items,new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int item) {
			if(item==1) SaveEmp(null);
			else if(item==2) AConfig.DecodeBarcode(AMain.this);
			else LIB.CargarCopiaFTP(AMain.this, true, new Handler());			
		}});
		AlertDialog a = alert.create();
		// Touching outside the dialog dismisses it without choosing anything.
		a.setCanceledOnTouchOutside(true);
		a.show();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	//newConfig contiene la nueva configuracion.
    	super.onConfigurationChanged(newConfig);            
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored entirely.
		if(resultCode != RESULT_OK) return;
		// Both the configuration screen and the company editor are started with code 0, so
		// returning from either reloads the list.
		if(requestCode == 0) LoadData();
		
		Runnable runReload = new Runnable() { 
	        @Override 
	        public void run() { LoadData();}
	    };
		// QR_Result receives every OK result, including code 0, together with runReload so it can
		// refresh the list itself.
		AConfig.QR_Result(AMain.this, requestCode, resultCode, data, DB, runReload);  			
    }
        
    public void LoadData( )
    {
    	// A null result is shown as a connection error and an empty array as "no companies".
    	CEmpresas[] rows = DB.EmpGet(null);
    	if(rows!=null && rows.length>0)
	    {		    		    	
    		// A fresh adapter on each load keeps ROWS in step with the latest query.
    		AdaptWallet adapter = new AdaptWallet(this,rows);
    		lista.setAdapter(adapter);
    		lista.setVisibility(View.VISIBLE);
    		lnada.setVisibility(View.GONE);        		
    		bot_new.setVisibility(View.GONE);
	    }else
	    {
	    	lnada.setText(rows==null ? R.string.conex_error : R.string.no_emp);
	    	lista.setVisibility(View.GONE);
    		lnada.setVisibility(View.VISIBLE);        		
    		bot_new.setVisibility(View.VISIBLE);
	    }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{				
		ListAdapter la = lista.getAdapter();
		// No adapter means no rows, so no menu is built.
		if(la==null) return;		
		
		AdaptWallet adapt = (AdaptWallet)la;		
		
		if(adapt.ROWS==null) return;
		if(v.getId()==R.id.lista)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;			
			// Only list rows get a menu, and info.position indexes ROWS just as a click does.
			CEmpresas row = adapt.ROWS[info.position];
			
			menu.setHeaderTitle(row.NAME);
			// Item ids 0 to 4 must match the switch in onContextItemSelected. The website and call
			// entries are always added but hidden when WEB or PHONE is empty, or when LIB.HasPhone
			// says the device cannot call. The "%0" placeholder is replaced with the phone number.
			menu.add(0, 0, 0, getResources().getString(R.string.emp_www)).setVisible(row.WEB.length()>0);
			menu.add(0, 1, 1, getResources().getString(R.string.emp_call).replace("%0", row.PHONE)).setVisible(row.PHONE.length()>0 && LIB.HasPhone(AMain.this));			
			// Locked companies offer only the website and call entries.
			if(!row.IsLocked())
			{
				menu.add(0, 2, 2, getResources().getString(R.string.emp_shortcut));
				menu.add(0, 3, 3, getResources().getString(R.string.emp_edit));				
				
				//Opcion de resetear
				boolean existsDB = false;
				// The reset entry appears only when a database named "EMP" plus the code exists
				// (code 12 gives "EMP12"). ResetEmpNoPwd deletes that same name.
				String _id = String.valueOf(row.COD);
		        for(String nombre : databaseList())
		        	if(nombre.compareTo("EMP"+_id)==0)
		        	{
		        		existsDB = true;
		        		break;
		        	}
		    												
				if(existsDB) menu.add(0, 4, 4, getResources().getString(R.string.emp_reset));
			}			
		}		
	}
    
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {    	
    	ListAdapter la = lista.getAdapter();
		// Returning true consumes the selection even though nothing is done.
		if(la==null) return true;
		
		AdaptWallet adapt = (AdaptWallet)la; 
		if(adapt.ROWS==null) return true;
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();				
		CEmpresas row = adapt.ROWS[info.position];	
    	
		switch (item.getItemId()) {
			// Any failure to open the address, such as no app for the URL, is silently ignored.
			case 0: try { startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(row.WEB))); } catch(Exception e){}
				break;			
			case 1: LIB.CallPhone(this, row.PHONE);
				break;
			case 2:				
				// Asks the launcher to add a shortcut. The "duplicate" false extra asks it not to
				// add a second copy.
				Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				addIntent.putExtra("android.intent.extra.shortcut.INTENT", getIntentShortcut(row.COD));
		        addIntent.putExtra("android.intent.extra.shortcut.NAME", row.NAME);
		        addIntent.putExtra("duplicate", false);
		        // A company with no logo bytes gets the app's launcher icon.
		        if(row.LOGO==null || row.LOGO.length==0)
		        {
		        	addIntent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(this,R.drawable.ic_launcher));
		        	
		        }else		        
		        {
		        	Bitmap img_tmp = BitmapFactory.decodeByteArray(row.LOGO, 0, row.LOGO.length); 
		        	
		        	DisplayMetrics dm = new DisplayMetrics();
		            getWindowManager().getDefaultDisplay().getMetrics(dm);
		            
		            // The logo is scaled to a fixed 128×128 pixels without filtering, whatever the
		            // screen density.
		            addIntent.putExtra("android.intent.extra.shortcut.ICON", Bitmap.createScaledBitmap(img_tmp, 128, 128, false));
		        }		        		        		        
		        sendBroadcast(addIntent);
		        // Finishes this screen after the broadcast is sent.
		        this.finish();				
				break;
			case 3:
				SaveEmp(row);
				break;
			case 4:
				ResetEmp(row);
				break;
		}
		
		return super.onContextItemSelected(item);
    }
    
    /**
     * Builds the intent a home-screen shortcut fires. It opens AEmp with the company code in "ID".
     * NEW_TASK is needed when launching from outside an activity, and CLEAR_TOP removes activities
     * above an existing AEmp in that task.
     */
    public Intent getIntentShortcut(int _id)
    {
	    Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
	    shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
	    shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    shortcutIntent.putExtra("ID", _id);
	    String n_1 = getPackageName();
		Object n_2 = new AEmp();
		// The component is this package plus AEmp's class name, so the shortcut opens AEmp
		// directly.
		ComponentName n_3 = new ComponentName(n_1,n_2.getClass().getName()); 
		shortcutIntent.setComponent(n_3);
	    return shortcutIntent;
    }  
    
    void SaveEmp(final CEmpresas edit)
    {
    	// -1 tells AEmpresa to create a new company, while an edit passes the existing code.
    	final int id = edit!=null ? edit.COD : -1;
    	// An edit checks the company's own admin password, and a new company checks the global
    	// one.
    	String pwd = edit!=null ? edit.PWD_ADMIN : LIB.CFG.PWD_ADMIN;    	
    	
    	// A null or empty password skips the prompt and opens the editor without the "REL" extra.
    	if(pwd!=null && pwd.length()>0)
		{
    		// The listener's own parameter is also named pwd, so the expected value is kept under
    		// another name.
    		final String pwd_shadow = pwd;
			//PWD del motor configuracion
			DPassword.OnPwd listener = new DPassword.OnPwd() {			
				@Override
				public void ResultOK(String pwd) {
					if(pwd_shadow.compareTo(pwd)==0)
					{						
						Intent iAdm = new Intent(AMain.this, AEmpresa.class);
						iAdm.putExtra("ID", id);						
						iAdm.putExtra("REL", true);
						AMain.this.startActivityForResult(iAdm,0);      	        	
		        	}	
					// Finishes whether or not the password matched, and on a match right after
					// starting the editor.
					AMain.this.finish();
				}								
				@Override
				public void ResultCancel() { AMain.this.finish(); }			
			};
    		// New companies pass the configured email to DPassword, and edits pass null.
    		new DPassword(this,listener, edit==null ? LIB.CFG.EMAIL : null).show();    		
		}else
		{					
			Intent iAdm = new Intent(AMain.this, AEmpresa.class);
			iAdm.putExtra("ID", id);						
			this.startActivityForResult(iAdm,0); 	
		}
    }
    
    void ResetEmp(final CEmpresas edit)
    {    	
    	// A null company is ignored.
    	if(edit==null) return;
    	
    	if(edit.HasPwd(false))
		{
    		//PWD del motor configuracion
			DPassword.OnPwd listener = new DPassword.OnPwd() {			
				@Override
				public void ResultOK(String pwd) {
					// On a mismatch nothing happens and the activity stays open, while cancelling
					// finishes it.
					if(edit.PWD_ADMIN.compareTo(pwd)==0)					
						ResetEmpNoPwd(edit.COD);							
				}								
				@Override
				public void ResultCancel() { AMain.this.finish(); }			
			};
    		new DPassword(this,listener, true).show();
		}else
    		ResetEmpNoPwd(edit.COD);    		    		
    }
    
    /**
     * Two confirmations: the first deletes "EMP" plus the code. The second, offered only if that
     * deletion returned true, also deletes "IMG" plus the code.
     */
    void ResetEmpNoPwd(final int _id)
    {
    	DialogInterface.OnClickListener cReset = new DialogInterface.OnClickListener() {            
            public void onClick(DialogInterface dlg, int sumthin) 
            { 
            	final String __id = String.valueOf(_id);	            	
            	if(deleteDatabase("EMP"+__id))
            	{
            		LIB.ShowToast(AMain.this, res.getString(R.string.emp_reset_ok),LIB.EToast.OK);	            		
            		//Borrar tambien las imagenes?
            		DialogInterface.OnClickListener cImg = new DialogInterface.OnClickListener() {            
                        public void onClick(DialogInterface dlg, int sumthin) 
                        { 
                        	deleteDatabase("IMG"+__id);
                        }                     
        	        };
            		LIB.ShowConfirm(AMain.this, res.getString(R.string.emp_reset), res.getString(R.string.emp_reset_img), true, cImg, null);
            	}
            }                     
	    };
    	LIB.ShowConfirm(AMain.this, res.getString(R.string.emp_reset), res.getString(R.string.emp_reset_info), true, cReset, null);
    }        
          
    /**
     * Keeps the array it displays in ROWS so the handlers can map a list position back to its
     * company.
     */
    class AdaptWallet extends ArrayAdapter<CEmpresas>
    {
    	Activity context;
    	public CEmpresas[] ROWS=null;
        public AdaptWallet(Activity context,CEmpresas[] array) { 
        	super(context, R.layout.list_amain, array);                        
            this.context = context;
            ROWS = array;
        }
 
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {	        	
            // Each row shows the name and info, and the logo decoded from its bytes, or the
            // launcher icon when there are none.
            View fila = context.getLayoutInflater().inflate(R.layout.list_amain, null);
            CEmpresas line = ROWS[position];  

            TextView lname = (TextView)fila.findViewById(R.id.lname);
              TextView linfo = (TextView)fila.findViewById(R.id.linfo1);
              ImageView logo = (ImageView)fila.findViewById(R.id.logo);
              
              lname.setText(line.NAME);            
              linfo.setText(line.INFO);
            
              if(line.LOGO==null || line.LOGO.length==0)            	
                  logo.setImageResource(R.drawable.ic_launcher);          
              else
              {            
                  Bitmap img_tmp = BitmapFactory.decodeByteArray(line.LOGO, 0, line.LOGO.length);
                  logo.setImageBitmap(img_tmp);
              } 
            return(fila);            
        }         
    }
}
