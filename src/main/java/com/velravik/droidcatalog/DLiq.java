/*
 * Builds and shows a settlement dialog for a set of pending history rows. It prepares a CLiq with
 * the next number, the rows' codes and device info. It then lays out date, payment-method, notes,
 * amount and record-count fields through AMaster.CreateControls. The payment field is filled by
 * picking from a DF2 list opened by the search callback. The OK button checks that a payment
 * method and an amount are set before passing the CLiq and the rows to ResultOK; the cancel button
 * or back calls ResultCancel.
 */
package com.velravik.droidcatalog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velravik.droidcatalog.DB.CFpago;
import com.velravik.droidcatalog.DB.CHistorico;
import com.velravik.droidcatalog.DB.CLiq;
import com.velravik.droidcatalog.DB.CMasterCol;
import com.velravik.droidcatalog.DB.CUtilCols;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.IOnMasterSearch;
import com.velravik.droidcatalog.DB.ISearch;
import com.velravik.droidcatalog.DB.ITable;

public class DLiq {
	AHistorico ac = null;
	final Handler handler = new Handler();
	
	CHistorico[] pteliq = null;
	/**
	 * Starting value placed in the amount field.
	 */
	double total_def = 0;
	
	OnLiq ev;
	
	public static interface OnLiq {
		public void ResultOK(CLiq liq, CHistorico[] data);
		public void ResultCancel();		
	}
	
	public DLiq(AHistorico pac, OnLiq evt, CHistorico[] ptelq, double total){
		ac = pac;
		ev = evt;
		pteliq = ptelq;
		total_def = total;
	}

	public void show(){
		final CMasterCol date, importe, fpago, observ, datanum;
		final CLiq lq_ok = new CLiq();
		
		// Codes of all pending rows as text in the form <KEYS><KEY>cod</KEY>...</KEYS>, one KEY
		// per line; for example, rows A1 and B2 give four lines.
		String ln = "<KEYS>\n";
		for(CHistorico line : pteliq){
			ln += "<KEY>"+line.COD+"</KEY>\n";
		}
		ln += "</KEYS>";
		
		lq_ok.DATANUM = pteliq.length;
		String inf;
		// The configured name, email, LIB.ID and LIB.INFO, one per line.
		inf = LIB.CFG.NOMBRE +"\n"+ LIB.CFG.EMAIL +"\n"+ LIB.ID +"\n"+ LIB.INFO;
		lq_ok.INFO = inf;
		lq_ok.DATA = ln;
		lq_ok.NUM=0;
		
		// The next number is the highest NUM among rows whose SYNC is not 3, plus one. For
		// example, a maximum of 41 gives 42, which the title shows through LIB.StrCero with width
		// 5.
		lq_ok.NUM = ac.DB.GetInt("SELECT MAX(NUM) FROM "+CLiq.TABLE_NAME+" WHERE SYNC<>3", null);		
		lq_ok.NUM++;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ac);
		builder.setTitle(ac.res.getString(R.string.liquidar)+" - "+LIB.StrCero(String.valueOf(lq_ok.NUM), 5));		
		
		LinearLayout l = new LinearLayout(ac);
		l.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.leftMargin = 5;
		params.rightMargin = 5;
		l.setLayoutParams(params);
		
		date = CUtilCols.CreateDate("FECHA",R.string.date, true, true);
		fpago = CUtilCols.CreateInfo("FPAGO", R.string.master_fpago, 5, true, new CFpago());
		observ = CUtilCols.CreateMultiTxt("OBSERV", R.string.master_obs, 2);
		importe = CUtilCols.CreateReal("IMPORTE", R.string.master_imp_ent);
		datanum = CUtilCols.CreateInt("DATANUM", R.string.master_num_rec, 0, 999999, false, false);
		
		// Order of the fields on screen, with the CreateGroupTwo entry between the notes and the
		// amount and count fields.
		CMasterCol[] cols = {
				date,
				fpago,
				observ,
				CUtilCols.CreateGroupTwo(),
				importe,
				datanum,
		}; 
		
		// Fills the amount editor with total_def, which the user can still change.
		importe.ON_FINISH = new CMasterCol.OnFinish(){			
			@Override
			public void Finish(Context ac, DBEmp DB, DBEmp DBI, View[] VEXTRA) {
				importe.VEDIT.setText(String.valueOf(total_def));				
			}
		};
		datanum.ON_FINISH = new CMasterCol.OnFinish(){			
			@Override
			public void Finish(Context ac, DBEmp DB, DBEmp DBI, View[] VEXTRA) {
				// The record count is fixed to the number of rows and can't be focused or clicked.
				datanum.VEDIT.setText(String.valueOf(pteliq.length));	
				datanum.VEDIT.setFocusable(false);
				datanum.VEDIT.setClickable(false);				
			}
		};
		// Opens a DF2 picker on the column's table with no initial search. The chosen row's first
		// code goes into that column's editor and clears any error on the payment field.
		IOnMasterSearch ON_SEARCH = new IOnMasterSearch() {
			@Override
			public void DoSearch(final CMasterCol col, boolean from_text) {
				if(col.VEDIT==null) return;
				
				ITable table = col.DBINFO;
				DF2.OnF2 ev = new DF2.OnF2() {				
					@Override
					public void OnClose() {}
					
					@Override
					public void OnChoose(ISearch[] value) {
						ISearch row = value[0];
						if(col.DBINFO==null) return;			
						String cod = row.GetCode1();
						col.VEDIT.setText(cod);
						fpago.VEDIT.setError(null);
					}
				};
				DF2 d2 = new DF2(ac, ac.DB, ac.DBI, ev, table, "", "", "", false);
				d2.show();
			}
		};
		
		// The payment field can't be focused or clicked, so the picker fills it instead of typing.
		fpago.ON_FINISH = new CMasterCol.OnFinish() {
			@Override
			public void Finish(Context ac, DBEmp DB, DBEmp DBI, View[] VEXTRA) {
				fpago.VEDIT.setFocusable(false);
				fpago.VEDIT.setClickable(false);	
			}
		};
		
		CLiq lee = new CLiq();
		AMaster.CreateControls(cols, lee, ac, false, l, ac.DB, ac.DBI, ac.res, ON_SEARCH);
		
		builder.setView(l);
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	if(ev!=null) ev.ResultCancel();
		    }
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {			
			@Override
			public void onCancel(DialogInterface dialog) {
				if(ev!=null) ev.ResultCancel();				
			}
		});
		
        // The dialog must be shown before its button views can be found.
        final AlertDialog dialog = builder.create();
        dialog.show();
        
        
    	// The builder sets no positive button, so its slot is made visible and given a listener
    	// directly. Unlike a builder button, this listener does not close the dialog, so a failed
    	// check keeps it open.
    	Button bok = (Button) dialog.findViewById(android.R.id.button1); 
		bok.setText(R.string.ok);
		bok.setVisibility(View.VISIBLE);
        bok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ev!=null){
					fpago.VEDIT.setError(null);
                	// Collects the fields into lq_ok. An amount that does not parse becomes 0 and
                	// is then reported as missing.
                	lq_ok.FECHA = LIB.DataEngFromArray(LIB.Date2Array(date.VEDIT.getText().toString()));
                	lq_ok.FPAGO = fpago.VEDIT.getText().toString();
                	try {
                		lq_ok.IMPORTE = Double.parseDouble(importe.VEDIT.getText().toString());
                	} catch (NumberFormatException e) {
                		lq_ok.IMPORTE = 0;
                	}
                	lq_ok.OBSERV = observ.VEDIT.getText().toString();
                	// Only one error shows at a time, since a missing payment method is checked
                	// before a zero amount. The dialog closes only when both checks pass.
                	if(lq_ok.FPAGO.length()==0){
                		fpago.VEDIT.setError(ac.res.getString(R.string.error_req));
                	} else if(lq_ok.IMPORTE==0){
                		importe.VEDIT.setError(ac.res.getString(R.string.error_req));
                	} else {
	                	ev.ResultOK(lq_ok, pteliq);             
	                    dialog.dismiss();
                	}
				}
			}
		});
        
        // Focus and the keyboard are requested from a posted runnable, so they run after the work
        // already queued for showing the dialog.
        final Handler handler = new Handler();
		final Runnable r = new Runnable() {
		    public void run() {
		    	importe.VEDIT.requestFocus();
		    	InputMethodManager imm = (InputMethodManager) ac.getSystemService(Context.INPUT_METHOD_SERVICE);
		    	imm.showSoftInput(importe.VEDIT, InputMethodManager.SHOW_IMPLICIT);
		    }
		};
		handler.post(r);
	}
}
