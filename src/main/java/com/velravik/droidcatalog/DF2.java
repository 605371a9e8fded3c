/*
 * A full-screen dialog that lists the rows of an ITable through a CF2Adapter, filters them as the
 * user types, and reports the picked rows to an OnF2 listener. show() opens it. It builds the
 * adapter and the text watcher and runs the first search before the dialog's onCreate binds the
 * views to them. In single mode a tap returns one row. In multiple mode taps toggle check boxes,
 * and the OK button sends the shared elige list. For article and barcode tables, key events go
 * first to a BarCodeKeyDown reader, whose callback puts the first matching item's ID in the search
 * box.
 */
package com.velravik.droidcatalog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.BarCodeKeyDown;
import com.velravik.droidcatalog.DB.CArticulos;
import com.velravik.droidcatalog.DB.CCodBarras;
import com.velravik.droidcatalog.DB.CF2Adapter;
import com.velravik.droidcatalog.DB.CPanItem;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.ISearch;
import com.velravik.droidcatalog.DB.ITable;

import java.util.ArrayList;
import java.util.List;

public class DF2 extends Dialog {
	Activity ac = null;
	final Handler handler = new Handler();
	/**
	 * Initial search text; show() searches it and onCreate puts it in the search box.
	 */
	String SR = "";
	String P1 = "";
	String P2 = "";
	ITable TB = null;
	ListView list = null;
	EditText tsearch = null;
	DBEmp DB = null;
	DBEmp DBI = null;
	TextView tnone = null;
	boolean multiple = false;
	Button bokmulti = null;
	ImageButton bscan = null;
	Resources res;
	
	OnF2 ev;
	/**
	 * Callbacks to the caller: OnChoose receives the chosen rows, and OnClose is called when the
	 * dialog closes without a choice, through back, NOKListener or an empty first search.
	 */
	public static interface OnF2 {
		public void OnChoose(ISearch[] value);
		public void OnClose();
	}
	
	/**
	 * Shared with the adapter as the list of checked rows; the OK button sends it as an array.
	 */
	List<ISearch> elige = new ArrayList<ISearch>();
	
	CF2Adapter adapter = null;
	
	TextWatcher wa_search = null;
	
	/**
	 * Created only for CArticulos and CCodBarras tables and null otherwise, so each use checks for
	 * null first.
	 */
	BarCodeKeyDown CBAR=null;
	
	public DF2(Activity pac, DBEmp dbb, DBEmp dbbi, OnF2 oev, ITable table, String pp1, String pp2, String psearch, boolean pmultiple){
		super(pac,R.style.Dialog_Fullscreen);
		multiple=pmultiple;
		res = pac.getResources();
		ac = pac;
		ev = oev;
		DB = dbb;
		DBI = dbbi;
		TB = table;
		SR = psearch;
		P1 = pp1;
		P2 = pp2;
	}	
	
	/**
	 * The adapter and watcher are built before super.show() because onCreate runs during the first
	 * show and binds the list and search box to them.
	 */
	public void show(){
		CF2Adapter.OnCheckedChanged checkon = new CF2Adapter.OnCheckedChanged() {
			@Override
			public void OnCheck(int position, ISearch row, boolean check) {
				// The OK button is visible only while at least one row is checked.
				bokmulti.setVisibility(elige.size()>0 ? View.VISIBLE : View.GONE);
			}
		};
		adapter = new CF2Adapter(TB, P1, P2, DB, DBI, ac, new Handler(), TB.F2WithImage(), multiple, false, elige, checkon, false);
		
		wa_search = new TextWatcher() {
			@Override public void afterTextChanged(Editable s) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}			
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { 
				// dispatchKeyEvent clears the box when a barcode read starts, and skipping here
				// keeps that empty text from running a search.
				if(CBAR!=null && CBAR.isInBarCode()) return;
				
				// Null text is searched as an empty string. A result above zero shows the list,
				// and any other result shows the empty-result text. tnone and list are null until
				// onCreate, hence the checks.
				int res_loc = adapter.Search((s==null ? "" : s.toString()), true);
				if (res_loc > 0) { if (tnone != null) { 	tnone.setVisibility(View.GONE); } if (list != null) { list.setVisibility(View.VISIBLE); } } 
				else { if (tnone != null) { tnone.setVisibility(View.VISIBLE); } if (list != null) { list.setVisibility(View.GONE); } }
			}
		};
		// Calling the watcher directly runs the first search with SR before any view exists, so
		// only the adapter is filled here.
		wa_search.onTextChanged(SR, 0, 0, 0);
		// The dialog opens if there was search text or the adapter's desde is at least zero.
		// Otherwise it shows an error toast, reports OnClose and never appears.
		if ((SR != null && SR.length() != 0) || adapter.desde >= 0){
			super.show();
		} else {
			LIB.ShowToast(ac, res.getString(R.string.none_reg), LIB.EToast.ERROR);
			if(ev!=null) ev.OnClose();
			DF2.this.dismiss();
		}
	}
	
	/**
	 * Click handler that reports OnClose and closes the dialog.
	 */
	class NOKListener implements android.view.View.OnClickListener{
		@Override
		public void onClick(View arg0) {
			if(ev!=null) ev.OnClose();
			DF2.this.dismiss();
		}		
	}
	
	/**
	 * Builds the long-press menu from the pressed row itself, and only for the list view.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ListAdapter adap = list.getAdapter();
		if (adap == null)
			return;
		CF2Adapter adapterx = (CF2Adapter) adap;
		if (v.getId() == R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo; 
			ISearch row = adapterx.getItem(info.position);
			row.CreateContextMenu(ac, menu,res);
		}
	}
	
	/**
	 * Passes the chosen menu item to the row the menu was opened for, found by the position in the
	 * menu info.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {		
		ListAdapter adap = list.getAdapter();
		if (adap==null) return true;
		CF2Adapter adapterx = (CF2Adapter) adap;
			
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		ISearch row = adapterx.getItem(info.position);
		row.SelectMenu(ac, res, item.getItemId());
		return super.onContextItemSelected(item);
	}	
	
	/**
	 * Each key event goes to the barcode reader first, and a key it consumes is not passed on.
	 * While a read is under way, the search box is cleared and disabled along with the scan
	 * button, so scanned characters do not land in the box. The OnEan callback in onCreate enables
	 * them again.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(CBAR!=null && CBAR.onKey(null, event.getKeyCode(), event)){
			if(CBAR.isInBarCode()){
				tsearch.setText("");
				tsearch.setEnabled(false);
				tsearch.setFocusable(false);
				bscan.setEnabled(false);
				bscan.setFocusable(false);
			}
			return true; 
		} else return super.dispatchKeyEvent(event);
	} 	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.df2);
		setTitle(null);
		
		tsearch = (EditText)findViewById(R.id.tsearch);
		tnone = (TextView)findViewById(R.id.tnone);
		bokmulti = (Button)findViewById(R.id.bok);
		bscan = (ImageButton)findViewById(R.id.bscan);
		
		// Only article and barcode tables get the barcode reader and a visible scan button.
		if((TB instanceof CArticulos) || (TB instanceof CCodBarras)){
			CBAR = new BarCodeKeyDown(ac, DB, res, new BarCodeKeyDown.OnEAN() {
				@Override
				public void OnEan(String ean, CPanItem[] items) {
					// Setting the text fires the watcher, which searches for it unless a read is
					// still under way.
					if(items!=null && items.length>0){
						tsearch.setText(items[0].ID);
					}
					tsearch.setEnabled(true);
					tsearch.setFocusable(true);
					bscan.setEnabled(true);
					bscan.setFocusable(true);
				}
			});
		} else 
			bscan.setVisibility(View.GONE);
		
		
		list = (ListView)findViewById(R.id.list);
		registerForContextMenu(list);		
		list.setOnCreateContextMenuListener(this);
		// Single mode: a tap reports that row alone and closes the dialog.
		if(!multiple){
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
				@Override
				public void onItemClick(AdapterView<?> args0, View arg1, int arg2, long arg3) {
					ListAdapter adap = list.getAdapter();
					if (adap==null) return;
					CF2Adapter adapterx = (CF2Adapter) adap;					
					ISearch row = adapterx.getItem(arg2);
					if(ev!=null){						
						ISearch[] value = {row};
						ev.OnChoose(value);
					}
					DF2.this.dismiss();
				}
			});
		} else {
			// Multiple mode: a tap toggles the row's check box instead of closing the dialog.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {		
				@Override
				public void onItemClick(AdapterView<?> args0, View arg1, int arg2, long arg3) {
					CheckBox cb = (CheckBox)arg1.findViewById(R.id.check);
					cb.setChecked(!cb.isChecked());
				}
			});
		}
		final InputMethodManager imm = (InputMethodManager) ac.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Touching the list hides the soft keyboard. Returning false leaves the touch to the list
		// for scrolling and clicks.
		list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if(action== android.view.MotionEvent.ACTION_DOWN){
					imm.hideSoftInputFromWindow(tsearch.getWindowToken(), 0);
				}
				return false;
			}
		});
		list.setAdapter(adapter);
		
		// The text is set before the watcher is attached, so the search already run in show() is
		// not repeated.
		tsearch.setText(SR);
		tsearch.addTextChangedListener(wa_search);
		tsearch.selectAll();
		// Visibility comes from the adapter state left by that search; a desde above zero shows
		// the list.
		if (adapter.desde > 0) {
			if (tnone != null) {tnone.setVisibility(View.GONE);} 
			if (list != null){ list.setVisibility(View.VISIBLE); }
		} else {
			if (tnone != null){tnone.setVisibility(View.VISIBLE); } 
			if (list != null) {list.setVisibility(View.GONE);}
		}
				
		// Sends the checked rows in the order they are held in elige.
		bokmulti.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ISearch[] res = new ISearch[elige.size()];
				res = elige.toArray(res);
				if(ev!=null) ev.OnChoose(res);
				DF2.this.dismiss();
			}
		});
		
		bscan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no app handles the scan intent, an error toast is shown and LIB.GotoApp is
				// called with the scanner's package.
				if(!LIB.isIntentAvailable(ac, "com.google.zxing.client.android.SCAN")){
					LIB.ShowToast(ac, res.getString(R.string.need_bscan), LIB.EToast.ERROR);
					LIB.GotoApp(ac, "com.google.zxing.client.android");
				} else {
					try {
						Intent intent = new Intent("com.google.zxing.client.android.SCAN");
						intent.putExtra("SCAN_MODE", "PRODUCT_MODE");
						intent.putExtra("SAVE_HISTORY", false);
						// the scan result comes back to the activity under request code 995
						ac.startActivityForResult(intent, 995);				
					} catch (Exception e) {}
				}
			}
		});
		
		// Makes the dialog fill the screen and asks for the soft keyboard to be shown.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * Back closes the dialog first, then reports OnClose.
	 */
	@Override
	public void onBackPressed() {		
		super.onBackPressed();
		if(ev!=null) ev.OnClose();
	}
	
	
	/**
	 * Needs onCreate to have run, since tsearch is null before that. Setting the text fires the
	 * watcher's search, and selecting all lets the next typed text replace it.
	 */
	public void setSearch(String txt){
		tsearch.setText(txt);
		tsearch.selectAll();
	}
}
