/*
 * Edits one document line in place, either its price and four discount percentages or, when opened
 * for observations, its observation text. The constructor snapshots the starting price and
 * discounts; in price mode every keystroke writes the parsed value straight into the line and
 * Recall shows the resulting amount. Save sets the change flags and calls ResultOK, while cancel
 * or back restores the snapshot and calls ResultCancel. In observations mode the text reaches INFO
 * only on save.
 */
package com.velravik.droidcatalog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CDocsLin;
import com.velravik.droidcatalog.DB.CObsLin;
import com.velravik.droidcatalog.DB.DBEmp;

public class DModLinea extends Dialog{
	
	Resources res=null;

	/**
	 * Outcome callback; ResultOK receives the same line object that was edited, not a copy made
	 * here.
	 */
	public static interface OnMod {
		void ResultCancel();
		void ResultOK(CDocsLin lx);
	}

	Activity ac=null;
	final Handler HD = new Handler();

	OnMod ev;

	CDocsLin lx=null;
	/**
	 * Starting price and discounts, compared on save to detect edits and written back on cancel.
	 */
	double ini_pr=0;
	double ini_dto1=0;
	double ini_dto2=0;
	double ini_dto3=0;
	double ini_dto4=0;

	TextView tcant=null;
	TextView timp=null;

	Button bsave=null;
	Button bcancel=null;
	
	EditText eprecio=null;
	EditText edto1=null;
	EditText edto2=null;
	EditText edto3=null;
	EditText edto4=null;

	EditText eobs=null;
	Spinner spinner1=null;
	Spinner spinner2=null;

	DBEmp DB=null;
	boolean for_obs=false;
	int mx_ob=0;

    public DModLinea(Activity activity,DBEmp db,OnMod ev2,CDocsLin lx_in,boolean obs) {

        super((android.content.Context)activity);
        
        ac=activity;
        ev=ev2;
        lx=lx_in;
		DB=db;
        
        ini_dto1=lx.POR_DTO1;
        ini_dto2=lx.POR_DTO2;
        ini_dto3=lx.POR_DTO3;
        ini_dto4=lx.POR_DTO4;
        ini_pr=lx.PRECIO;
        for_obs=obs;
		// Upper bound for the quantity spinner, truncated from the line quantity, so a quantity of
		// 2.5 offers 1 and 2.
		mx_ob=(int)lx.getCANT();
    }

    /**
     * Reads the amount from the line's current bases, so it reflects whatever the watchers last
     * wrote into PRECIO and the discounts.
     */
    public void Recall(){
        timp.setText(LIB.DEC_FMT_SCREEN.format(lx.getBases().IMPORTE) + " " + LIB.CURRENT.GetMoney());
    };

    @Override
    public void onBackPressed(){
        // Back goes through the cancel handler so the starting values are restored and
        // ResultCancel fires.
        bcancel.performClick();
    }

    public void onCreate(android.os.Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.dmodlinea);

		tcant=(TextView)findViewById(R.id.tcant);
		timp=(TextView)findViewById(R.id.timp);

        eprecio=(EditText)findViewById(R.id.eprecio);

        edto1=(EditText)findViewById(R.id.edto1);
        edto2=(EditText)findViewById(R.id.edto2);
        edto3=(EditText)findViewById(R.id.edto3);
        edto4=(EditText)findViewById(R.id.edto4);

        bsave=(Button)findViewById(R.id.bsave);
		bcancel=(Button)findViewById(R.id.bcancel);

		eobs=(EditText)findViewById(R.id.eobs);
		String[] obs=null;

		// Observations mode hides the tmoda table and keeps the quick-pick controls only when the
		// truncated quantity is at least 1 and the article has predefined observations, otherwise
		// tmodc is hidden; price mode hides tmodb.
		if (for_obs){
			((TableLayout)findViewById(R.id.tmoda)).setVisibility(View.GONE);
			spinner1=(Spinner)findViewById(R.id.spinner1);
			spinner2=(Spinner)findViewById(R.id.spinner2);
			if (DB!=null)
			obs=CObsLin.GetObs(DB, lx.ART);

			if (mx_ob>0 && obs!=null && obs.length > 0){
				// Quantity choices: empty entry followed by 1..mx_ob
				String[] tt=new String[mx_ob+1];
				tt[0]="";
				for(int i=1;i<=mx_ob;i++) tt[i]=String.valueOf(i);

				// With mx_ob 3 the choices are "", 1, 2, 3; leaving the empty first entry picked
				// adds an observation without a quantity.
				ArrayAdapter<String> adapter1=new ArrayAdapter<String>(ac, android.R.layout.simple_spinner_item,tt);
				adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				spinner1.setAdapter(adapter1);

				ArrayAdapter<String> adapter2=new ArrayAdapter<String>(ac, android.R.layout.simple_spinner_item,obs);
				adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);				
				spinner2.setAdapter(adapter2);
				
				spinner2.setSelection(0);
				
				ImageButton bmams=(ImageButton)findViewById(R.id.bmams);
				bmams.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Remove the last line of the observations
						String st=eobs.getText().toString();
						// Cuts from the last newline on, so "a\nb" becomes "a"; text without a
						// newline is cleared, and a trailing newline alone is just removed.
						int pb = st.lastIndexOf("\n");

						if (pb==-1) eobs.setText("");
						else {
							st=st.substring(0, pb);
							eobs.setText(st);
						}
					}});

				ImageButton bmasu=(ImageButton)findViewById(R.id.bmasu);
				bmasu.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// Builds one entry from the picked quantity and observation, joined as "2
						// - text" when both are set or either alone; with neither nothing is
						// added. The entry starts a new line when the box already holds text not
						// ending in a newline.
						String ob=eobs.getText().toString();
						String st="";

						Object it=spinner1.getSelectedItem();
						if (it!=null) if (!it.toString().isEmpty()) st+=it.toString();

						it=spinner2.getSelectedItem();
						if (it!=null) if (!it.toString().isEmpty()){
							if (st.length()>0) st+=" - ";
							st+=it.toString();
						}
						int sl=st.length();
						if (sl<=0) return;

						if (ob.length()>0 && !ob.endsWith("\n")) ob+="\n";
						ob+=st;
						eobs.setText(ob);
					}});
			}
			else ((LinearLayout)findViewById(R.id.tmodc)).setVisibility(View.GONE);
		}
		else ((LinearLayout)findViewById(R.id.tmodb)).setVisibility(View.GONE);

		// Fields are filled before the watchers are attached, so this initial text does not write
		// back into the line.
		eprecio.setText(LIB.DEC_FMT_SCREEN.format(lx.PRECIO));
		edto1.setText(LIB.DEC_FMT_SCREEN.format(lx.POR_DTO1));
		edto2.setText(LIB.DEC_FMT_SCREEN.format(lx.POR_DTO2));
		edto3.setText(LIB.DEC_FMT_SCREEN.format(lx.POR_DTO3));
		edto4.setText(LIB.DEC_FMT_SCREEN.format(lx.POR_DTO4));

		eobs.setText(lx.INFO);
		tcant.setText(LIB.DEC_FMT_SCREEN.format(lx.getCANT()));

		setTitle(lx.NAME);

		Recall();

		eprecio.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
                    
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                // Each change is parsed straight into the line so the amount updates while typing;
                // cancel relies on the snapshot to undo these writes.
                lx.PRECIO= LIB.DoubleFromString(s.toString());
                Recall();
            }
		});
		edto1.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            	lx.POR_DTO1= LIB.DoubleFromString(s.toString());
                Recall();
            }
		});
		edto2.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            	lx.POR_DTO2= LIB.DoubleFromString(s.toString());
            	Recall();
            }
		});
		edto3.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            	lx.POR_DTO3= LIB.DoubleFromString(s.toString());
            	Recall();
            }
		});

		edto4.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
            	lx.POR_DTO4= LIB.DoubleFromString(s.toString());
            	Recall();
            }
		});

		bsave.setText(R.string.ok);

		bsave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// In observations mode IS_CHANGED only reflects whether the text differs from
				// INFO, so unchanged text sets it false. In price mode CAMBIADO stays true once
				// set and turns true when any value differs from its snapshot, while IS_CHANGED is
				// always set.
				if (for_obs){
					String ob=eobs.getText().toString();
					lx.IS_CHANGED=(ob.compareTo(lx.INFO)!=0);
					if (lx.IS_CHANGED)
						lx.INFO=ob;
				}

				else{
					lx.CAMBIADO=lx.CAMBIADO || 
							(lx.PRECIO!=ini_pr) || 
							(lx.POR_DTO1!=ini_dto1) || 
							(lx.POR_DTO2!=ini_dto2) || 
							(lx.POR_DTO3!=ini_dto3) || 
							(lx.POR_DTO4!=ini_dto4);
					lx.IS_CHANGED=true;
				}

				if (ev!=null) ev.ResultOK(lx);
				dismiss();
			}});

		bcancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only price and discounts need restoring here, because observation text is
				// written to INFO on save alone.
				lx.PRECIO=ini_pr;
				lx.POR_DTO1=ini_dto1;
				lx.POR_DTO2=ini_dto2;
				lx.POR_DTO3=ini_dto3;
				lx.POR_DTO4=ini_dto4;
				if (ev!=null)
					ev.ResultCancel();
				dismiss();
			}});
	
		// Focus the edited field and show the keyboard once the dialog is laid out
		HD.postDelayed(new Runnable() {
			public void run() { 
				// Observations mode focuses the text box, price mode the price field; selecting
				// all lets the first keystroke replace the shown value.
				EditText f = (for_obs?eobs:eprecio);
				f.requestFocus();
				f.selectAll();
				InputMethodManager mgr=(InputMethodManager) ac.getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.showSoftInput(f, InputMethodManager.SHOW_IMPLICIT);
			}
		},200);
	
	}
}
