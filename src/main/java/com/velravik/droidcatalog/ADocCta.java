/*
 * Shows a grid of clients filtered by a search box and a zone selector, and tapping a client
 * passes it to LIB.MenuAcciones. onCreate reads every zone once and then picks the selector. With
 * one zone or none there is no selector, two to four zones get a row of buttons, and five or more
 * get a spinner with a leading all entry. Every selector path, and each edit of the search text,
 * ends in LoadData, which records the zone and rebuilds the grid adapter. The chosen zone code is
 * saved to per-company preferences on pause and read back in onCreate to preselect it.
 */
package com.velravik.droidcatalog;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CClientes;
import com.velravik.droidcatalog.DB.CWhereRet;
import com.velravik.droidcatalog.DB.CZonas;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.EReadMaster;

public class ADocCta extends Activity {

	/**
	 * Zones in the order CZonas.Get returned them; every selector index maps directly into this
	 * array.
	 */
	CZonas[] ZONAS=null;
	/**
	 * DB serves the zone and client queries; DBI is used only to read client logos in AdaptWallet.
	 */
	DBEmp DB=null,DBI=null;
	Resources RES=null;
	GridView grid=null;

	/**
	 * True means spinner position 0 is the all entry, so position n maps to ZONAS[n-1]; the button
	 * branch sets it false.
	 */
	boolean HAS_ALL=true;
	EditText tsearch=null;
	/**
	 * Code of the selected zone, or empty for all zones; matched against CZonas.COD to restore the
	 * selection.
	 */
	String LAST_ZONA="";
	SharedPreferences PREFS=null;
	/**
	 * Index last passed to LoadData, -1 for all zones; the search watcher reuses it so typing
	 * keeps the current zone.
	 */
	int last_ix=-1;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		// Five columns in landscape, three in portrait, the same rule onCreate applies at startup.
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)grid.setNumColumns(5);
		else grid.setNumColumns(3);
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
    protected void onPause(){
	    super.onPause();
	    // Stores the zone so the next onCreate can preselect it; commit writes synchronously.
	    SharedPreferences.Editor ed=PREFS.edit();
		ed.putString("LAST_ZONA", LAST_ZONA);
		ed.commit();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.adoc_cta);
		ActionBar actionBar = getActionBar();
		actionBar.show();
		actionBar.setTitle(R.string.documentos2);
				
		RES=getResources();
				
		// The preferences file name includes the current company code, so each company keeps its
		// own last zone.
		PREFS=getSharedPreferences("com.velravik.droidcatalog."+LIB.CURRENT.COD, Context.MODE_PRIVATE);	
		LAST_ZONA=PREFS.getString("LAST_ZONA", "");
		
		grid=(GridView)findViewById(R.id.grid);
		if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)grid.setNumColumns(5);
		else grid.setNumColumns(3);
		
		DB=new DBEmp(this, LIB.CURRENT, false);
		DBI=new DBEmp(this, LIB.CURRENT, true);
		
		// Read all zones without the row limit
		int save=CWhereRet.MAX;
		CWhereRet.MAX=-1;
		this.ZONAS=CZonas.Get(DB,"",EReadMaster.BUS, 0, true);	
		// The static limit is shared, so it is restored right after this one query.
		CWhereRet.MAX=save;
		
		Spinner spinner = (Spinner)findViewById(R.id.sp_zonas);
		this.tsearch=(EditText)findViewById(R.id.tsearch);
		
			grid.setOnItemClickListener(new OnItemClickListener(){
		          public void onItemClick(AdapterView parent, View v, int position, long id){
		              
		        	  // The cast to AdaptWallet gives access to its ROWS array, and position
		        	  // indexes that array directly.
		        	  final ListAdapter lista=grid.getAdapter();
		        	  if(lista==null)return;
		        	  
		        	  // ACCION
		        	  CClientes row=((AdaptWallet)lista).ROWS[position];	        
		        	  LIB.MenuAcciones(ADocCta.this,DB,row);		        	  
		      	  }
			}); 
			
			
		// Every text change reruns the client query with the current zone and replaces the
		// adapter.
		tsearch.addTextChangedListener(new TextWatcher(){
			    public void  	afterTextChanged (Editable s){}
                public void 	beforeTextChanged (CharSequence s, int start, int count, int after){}
                public void 	onTextChanged (CharSequence s, int start, int before, int count){
                       LoadData(last_ix);
                }
		 });
		 
		 final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);		 
		 // Touching the grid hides the keyboard; returning false lets the grid still scroll and
		 // receive item clicks.
		 grid.setOnTouchListener(new View.OnTouchListener(){
			   public boolean onTouch(View v, MotionEvent event){
 	         	   if(event.getAction()==MotionEvent.ACTION_DOWN) {
 	         		  imm.hideSoftInputFromWindow(tsearch.getWindowToken(), 0);
 	         	       return false;
 	         	   }
 	         	   return false;
			   }
			}); 
				
		// With one zone or none, all clients are loaded with an empty zone code.
		if(ZONAS.length<=1){
			spinner.setVisibility(View.GONE);
			LoadData(-1);
		}else{		
			if(ZONAS.length>4){
					
					// Spinner position to preselect; it stays 0, the all entry, when LAST_ZONA
					// matches no zone.
					int ip=0;
					String[] opcs=null;				
					
					
					
					if(HAS_ALL){
								opcs=new String[ZONAS.length+1];
						
								// Example: for zones A to E with LAST_ZONA equal to C's code, opcs
								// becomes [all, A, B, C, D, E] and ip is 3.
								for(int i=1,t=opcs.length;i<t;i++){					
									CZonas row=this.ZONAS[i-1];
									opcs[i]=row.NOMBRE;
									if(row.COD.compareTo(LAST_ZONA)==0)ip=i;
								}	
								opcs[0]=RES.getString(R.string.todos).toUpperCase();
					}
					else{
							opcs=new String[ZONAS.length];					
							for(int i=0,t=opcs.length;i<t;i++){					
								CZonas row=this.ZONAS[i];
								opcs[i]=row.NOMBRE;
								if(row.COD.compareTo(LAST_ZONA)==0)ip=i;
							}	
					}
					ArrayAdapter<String> adaptador=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,opcs);	
					adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adaptador);
					// No LoadData call is made here; the spinner reports its initial selection to
					// the listener set below, which does the first load.
					spinner.setSelection(ip);
					spinner.setOnItemSelectedListener(new OnItemSelectedListener(){
						public void onItemSelected(AdapterView<?> av, View v, int ix, long id){	
							// Removes the all entry's offset: position 3 loads ZONAS[2], and
							// position 0 gives -1, meaning all zones.
							LoadData(HAS_ALL==true?ix-1:ix);					
						}
						public void onNothingSelected(AdapterView<?> av){
							
						}
					});
			}
			else{
				HAS_ALL=false;
				spinner.setVisibility(View.GONE);					
				
				// Index of the button whose zone matches LAST_ZONA, or -1 when none does.
				int ip=-1;
				LinearLayout sp_bot=(LinearLayout)findViewById(R.id.sp_bot);
				// The shared weight-1 parameters split sp_bot evenly among the buttons.
				LinearLayout.LayoutParams laparams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				laparams.weight=1.0f;
				
				for(int i=0,t=ZONAS.length;i<t;i++){					
					final CZonas row=this.ZONAS[i];
					           
					Button nuevo=null;
					nuevo=new Button(this);
					nuevo.setLayoutParams(laparams);
					nuevo.setText(row.NOMBRE);
					
					// Black marks the current zone and dark gray marks the others.
					if(LAST_ZONA.compareTo(row.COD)!=0)nuevo.setTextColor(RES.getColor(android.R.color.darker_gray));
					else{ nuevo.setTextColor(RES.getColor(android.R.color.black)); ip=i; } 
					
					final int ix=i;
					
					nuevo.setOnClickListener(new OnClickListener() {	
							@Override
							public void onClick(View v) {								 
								LoadData(ix);								 
								// After loading, every child of sp_bot is recoloured so only the
								// tapped button is black.
								for(int ir=sp_bot.getChildCount()-1;ir>=0;ir--){
									View child=sp_bot.getChildAt(ir);
									Button bt=(Button)child;
									if(child==v)bt.setTextColor(RES.getColor(android.R.color.black));
									else bt.setTextColor(RES.getColor(android.R.color.darker_gray));
								}
							}
					});
							
					sp_bot.addView(nuevo);	
				}
				
				// With no saved match, the first button is highlighted and zone 0 is loaded, so
				// the button view never shows all clients.
				if(ip==-1 && ZONAS.length>0){
					Button bt=(Button)sp_bot.getChildAt(0);
					bt.setTextColor(RES.getColor(android.R.color.black));
					ip=0;
				}
				LoadData(ip);							
			}					
			
			
		}
	}
	
	public void LoadData(int ix){
		// -1 selects all zones with an empty code; any other value must be a valid ZONAS index.
		this.last_ix=ix;
		this.LAST_ZONA=(ix>=0?ZONAS[ix].COD:"");
		
		// Read all clients without the row limit
		int save=CWhereRet.MAX;
		CWhereRet.MAX=-1;
		// Both the search text and the zone code filter the query, and each call builds a new
		// adapter over the fresh array.
		CClientes[] ROWS= CClientes.Get(DB,tsearch.getText().toString(), EReadMaster.BUS, LAST_ZONA, 0,false,true);
		CWhereRet.MAX=save;
		
		AdaptWallet adaptador=new AdaptWallet(ADocCta.this,ROWS);	
		grid.setAdapter(adaptador);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.adoc_cta, menu);
		return true;
	}
	
	public boolean onMenuItemSelected (int featureId, MenuItem item){
		// The back item closes the activity; every other item goes to the default handling.
		if (item.getItemId()== R.id.menu_back){
			this.finish();
			return true;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}

	
	/**
	 * Keeps its own ROWS array public so the grid click handler can fetch a client by position.
	 */
	class AdaptWallet extends ArrayAdapter<CClientes>{
	   
	   Activity context;	   	  	 
  	   public CClientes[] ROWS=null;

      public AdaptWallet(Activity context,CClientes[] ROWS){
            // The row layout depends on whether the current company shows client images.
            super(context,(LIB.CURRENT.HAS_CTA_IMG==true?R.layout.list_adoc_cta:R.layout.list_adoc_cta_nimg),ROWS);
            this.context=context;
            this.ROWS=ROWS;
       }
            
       @Override
       public View getView(int position, View convertView, ViewGroup parent){

            LayoutInflater inflater=context.getLayoutInflater();
            // A new row view is inflated on every call, and convertView is not reused.
            View item= inflater.inflate(LIB.CURRENT.HAS_CTA_IMG==true?R.layout.list_adoc_cta:R.layout.list_adoc_cta_nimg, null);           
            
            final CClientes row=ROWS[position];
            TextView lname=(TextView)item.findViewById(R.id.lname);
            ImageView logo=(ImageView)item.findViewById(R.id.logo);
	  	             
            if(lname!=null){
            	lname.setText(row.NOM_FIS);
            }
            
            if(logo!=null){	
	            	if(LIB.CURRENT.HAS_CTA_IMG==true){
			        	// The logo bytes are read through DBI and decoded each time a row is
			        	// drawn; null bytes leave the image empty.
			        	byte[] fotovend = row.GetLogo(DBI);
			        	if(logo!=null && fotovend!=null)logo.setImageBitmap(BitmapFactory.decodeByteArray(fotovend, 0, fotovend.length));
	            	}
	            	else logo.setVisibility(View.GONE);            	

            }
            
            return item;         
        }

	    
  }
}
