/*
 * Dialog that collects a password typed twice, four option checkboxes and a set of companies, then
 * reports them through OnQR. onCreate loads the company list from DBGen and adds one checkbox per
 * company, whose listener keeps ELIGE in step with its checked state. It hides the company section
 * when there are none. OKListener checks the input and reports it, while the cancel button and the
 * back key report ResultCancel.
 */
package com.velravik.droidcatalog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.DBGen;

import java.util.ArrayList;
import java.util.List;

public class DQR extends Dialog
{
	Activity ac=null;
	final Handler handler = new Handler();
	boolean lpwd=false;
	Button buttonOK, buttonNOK;
	OnQR ev;
	Resources res;
	EditText tpwd_admin1,tpwd_admin2;
	CheckBox qrc1,qrc2,qrc3,qrc4;
	LinearLayout qrempl;
	TextView qremp;
	CEmpresas[] EMP=null;
	/**
	 * ELIGE itself is handed to ResultOK, not a copy; the contains checks keep each company in it
	 * at most once.
	 */
	final List<CEmpresas> ELIGE=new ArrayList<CEmpresas>();
	
	public interface OnQR {
		public void ResultOK(String pwd, boolean qrc1ok,boolean qrc2ok,boolean qrc3ok,boolean qrc4ok,List<CEmpresas> el);
		public void ResultCancel();
	}
	
	public DQR(Activity a, OnQR aev)
	{
		super(a);
		res=a.getResources();
		ac=a;
		ev=aev;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dqr);
		
		DBGen DB=new DBGen(ac);
		EMP=DB.EmpGet(null);
		// The database is opened only to read the companies and is closed before the views are set
		// up.
		DB.Close();
		
		setTitle(res.getString(R.string.cfg_qrc1));
		qrc1=(CheckBox)findViewById(R.id.qrc1);
		qrc2=(CheckBox)findViewById(R.id.qrc2);
		qrc3=(CheckBox)findViewById(R.id.qrc3);
		qrc4=(CheckBox)findViewById(R.id.qrc4);

		qrempl=(LinearLayout)findViewById(R.id.qrempl);
		qremp=(TextView)findViewById(R.id.qremp);
		
		tpwd_admin1=(EditText)findViewById(R.id.tpwd_admin1);
		tpwd_admin2=(EditText)findViewById(R.id.tpwd_admin2);
		buttonOK = (Button) findViewById(R.id.bsave);
		buttonOK.setOnClickListener(new OKListener());
		buttonNOK = (Button) findViewById(R.id.bcancel);
		buttonNOK.setOnClickListener(new NOKListener());
		
		if (EMP!=null && EMP.length>0)
		{
			for (final CEmpresas empresa:EMP)
			{
				CheckBox qrc = new CheckBox(getContext());
				qrc.setText(empresa.NAME);
				LinearLayout.LayoutParams lparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				lparams.weight=1;
				qrc.setLayoutParams(lparams);
				qrc.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						if (isChecked)
						{
							// Añadir a la selección 
							if (!ELIGE.contains(empresa)) ELIGE.add(empresa);
						}
						else
						{
							// Quitar de la selección
							if (ELIGE.contains(empresa)) ELIGE.remove(empresa);
						}
					}
				});
				// The listener is attached before this call, so each company starts checked and is
				// already in ELIGE when the dialog appears. Reversing the order would leave ELIGE
				// empty while every box shows checked.
				qrc.setChecked(true);
				qrempl.addView(qrc);
			}
		}
		else
		{
			qremp.setVisibility(View.GONE);
			qrempl.setVisibility(View.GONE);
		}
		
		// Quitar la etiqueta de error en pwd al escribir
		TextWatcher textEditorWatcher = new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before,  int count) {
				// One watcher serves both fields, so typing in either clears the mismatch error
				// shown on the second.
				if (tpwd_admin2.getError()!=null) tpwd_admin2.setError(null);
			}
			public void afterTextChanged(Editable  s) {
			}
		};
		tpwd_admin1.addTextChangedListener(textEditorWatcher);
		tpwd_admin2.addTextChangedListener(textEditorWatcher);
	}

	
	class OKListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v) {

			// password
			String pwd=tpwd_admin1.getText().toString();
			// Both fields must match, also when the first one is empty.
			if (pwd.compareTo(tpwd_admin2.getText().toString())!=0)
			{
				tpwd_admin2.setError(res.getString(R.string.pwd_noigual));
				return;
			}
	
			// Salida
			if (ev!=null)
			{
				// ResultOK fires only when at least one option or company is checked. With nothing
				// checked, neither callback runs, and dismiss below still closes the dialog.
				boolean qrc1ok=qrc1.isChecked();
				boolean qrc2ok=qrc2.isChecked();
				boolean qrc3ok=qrc3.isChecked();
				boolean qrc4ok=qrc4.isChecked();
				// Almenos una opcion
				if (qrc2ok || qrc1ok || qrc3ok || qrc4ok || ELIGE.size()>0) ev.ResultOK(pwd,qrc1ok,qrc2ok,qrc3ok,qrc4ok,ELIGE);
			}
			dismiss();
		}
	}
	
	
	@Override
	public void onBackPressed()
	{
		// super.onBackPressed closes the dialog before the cancel callback runs.
		super.onBackPressed();
		if (ev!=null) ev.ResultCancel();
	}
	
	
	class NOKListener implements android.view.View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if (ev!=null) ev.ResultCancel();
			dismiss();
		}
	}
	
	

}
