/*
 * Lets the user assign modifier articles to each unit of a document line, one unit at a time. Grid
 * taps go through ClickItem and PutInList, which keep the working copy's MAT_PRIMA entries for the
 * current unit VA_POR in step with each modifier's TMP_CANT counter. Advance steps through units
 * 1..CANT_TOT and reloads those counters from the list. Only Close(true) writes the copy back over
 * the caller's line; cancel or back discards it.
 */
package com.velravik.droidcatalog;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CArtMod;
import com.velravik.droidcatalog.DB.CArticulos;
import com.velravik.droidcatalog.DB.CClientes;
import com.velravik.droidcatalog.DB.CDocsLin;
import com.velravik.droidcatalog.DB.CDocsLinMat;
import com.velravik.droidcatalog.DB.CIVA;
import com.velravik.droidcatalog.DB.CImg;
import com.velravik.droidcatalog.DB.CatalogItem;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.EReadMaster;

import java.util.Collections;

public class DMatPrima extends Dialog {
	Resources res=null;
	ACatalog ac=null;

	DBEmp DB=null;
	DBEmp DBI=null;
	CDocsLin linea=null;
	CDocsLin mlinea=null;
	
	TextView ttop=null;
	TextView tbot=null;

	ImageButton bobserv=null;
    ImageButton bnext=null;
    ImageButton bprev=null;
	ImageButton bmasu=null;
	Button bok=null;
	Button bcancel=null;

	CArticulos art=null;

	GridView grid=null;

	public DMatPrima(ACatalog activity,DBEmp dbc,DBEmp dbi,CArticulos ar,CDocsLin lin) {
		super(activity);
		res = activity.getResources();
		ac=activity;
		DB=dbc;
		DBI=dbi;

		// Work on a copy; the original line is only updated on OK
		linea=new CDocsLin();
		linea.CopyThis(lin);
		mlinea=lin;
		art=ar;

		CANT_TOT=linea.getCANT();
	}

	public void onCreate(android.os.Bundle savedInstanceState){

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.dmat_prima);
		setTitle(null);

		TextView ttic=null;
		ttic=(TextView)findViewById(R.id.ttit);
		ttic.setText(linea.NAME);

		ttop=(TextView)findViewById(R.id.ttop);
		tbot=(TextView)findViewById(R.id.tbot);

		bok=(Button)findViewById(R.id.bok);

		bcancel=(Button)findViewById(R.id.bcancel);

		bobserv=(ImageButton)findViewById(R.id.bobserv);
		grid=(GridView)findViewById(R.id.grid);

		bnext = (ImageButton) findViewById(R.id.bnext);
		bnext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {Advance(true);
			}});
		bprev = (ImageButton) findViewById(R.id.bprev);
		bprev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {Advance(false);
			}});
		bok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {Close(true);
			}});
		bcancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {Close(false);
			}});
		bobserv.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {EditObs();
			}});

		bmasu=(ImageButton)findViewById(R.id.bmasu);
		bmasu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {TongleAc();
			}});

		// RecallMod gives the highest unit already in MAT_PRIMA, or 0 for an empty list; in that
		// case the decrement below is skipped and Advance(true) starts at unit 1.
		VA_POR=RecallMod();
		RecallXY();

        if (LIB.IS_BIG)	grid.setNumColumns(5);

		// Step back one so that Advance(true) lands on the last used unit
		if (VA_POR>0) VA_POR--;
		// ADAP is still null here, so Advance skips the grid refresh; the adapter built next reads
		// the counters Advance just loaded.
		Advance(true);		
		ADAP=new AdaptMatPr(ac,art.MODS_TAG);
		grid.setAdapter(ADAP);
	};
	
	short VA_POR=0;
	double CANT_TOT=0;
	
	AdaptMatPr ADAP=null;
	
	/**
	 * Applies one tap in the current add or subtract mode and returns the new count; counts are
	 * not clamped, so subtracting from 0 gives -1, which is stored as a negative quantity.
	 */
	int ClickItem(CArtMod ro){
		int cn=ro.TMP_CANT;
		if (IS_ADD) cn++; else cn--;
		ro.TMP_CANT=cn;
		// Type 0 items are exclusive: clear the other type 0 items
		if (ro.TIPO==0)
		for(CArtMod m:art.MODS_TAG){
			if (m==ro) continue;
			if (m.TIPO!=0) continue;
			if (m.TMP_CANT==0) continue;
			m.TMP_CANT=0;
			PutInList(m,0);
		}
		if (ro.TIPO==0){
			AdaptMatPr ll=(AdaptMatPr) grid.getAdapter();
			if (ll!=null) ll.notifyDataSetInvalidated();
		}
		PutInList(ro,cn);
		return cn;
	};

	/**
	 * Syncs the current unit's entry for this modifier: a count of 0 removes it, an existing entry
	 * takes the new quantity, otherwise a new entry is added. Each removal is followed at once by
	 * return, so the loop never resumes after it.
	 */
	void PutInList(CArtMod ro,double cn){
		if (cn==0){
			for(CDocsLinMat m:linea.MAT_PRIMA)
			if (m.INDEX==VA_POR)
			if (m.ART.compareTo(ro.ADDART)==0){
				linea.MAT_PRIMA.remove(m);
				return;
			}
		}
		else {
			for(CDocsLinMat m:linea.MAT_PRIMA)
			if (m.INDEX==VA_POR)
			if (m.ART.compareTo(ro.ADDART)==0){
				m.CANT=cn;return;
			}

			// VAT starts from the current article's record; the modifier's own code replaces it
			// when set and different, and whenever no single record results, the article's own VAT
			// code is looked up instead.
			CClientes CC=ac.CTA;
			CIVA cv=ac.ART_ACTUAL.IVA_TAG;

			if (ro.TIVA!=null)
			if (ro.TIVA.length()!=0)
			if (cv==null||ro.TIVA.compareTo(cv.COD)!=0){
				CIVA[] cva=CIVA.Get(DB,ro.TIVA,EReadMaster.ID,0,true);
				if (cva==null||cva.length!=1) cv=null;
				else cv=cva[0];
			}

			if (cv==null)
			if (ac.ART_ACTUAL.TIVA!=null)
			if (ac.ART_ACTUAL.TIVA.length()!=0){
				CIVA[] cva=CIVA.Get(DB,ac.ART_ACTUAL.TIVA,EReadMaster.ID,0,true);
				if (cva==null||cva.length!=1) cv=null;
				else cv=cva[0];
			}

			boolean ii=false;
			double iva=0;
			double rec=0;

			// Client tariff 0, 1 or 2 picks the VAT-included flag and other tariffs leave it
			// false; the surcharge applies only for regime 1. With no VAT record all three stay
			// false or 0.
			if (cv!=null){
				if (CC.TARIFA==0) ii=cv.IVAINC_1;
				else if (CC.TARIFA==1) ii=cv.IVAINC_2;
				else if (CC.TARIFA==2) ii=cv.IVAINC_3;
				iva=cv.IVA;
				if (CC.REGIMEN==1) rec=cv.REC;
			}

			linea.MAT_PRIMA.add(new CDocsLinMat(VA_POR, ro.ADDART, ro.NAME, ro.TIPO, cn, ro.PRECIO, ii, iva, rec));
		}
	}

	/**
	 * A count of 0 hides the badge, negatives read -2 and positives x2. The background is swapped
	 * only when the sign changes, judged from the previous text, and padding is set again because
	 * a new background can replace it.
	 */
	void SetText(TextView tt,int cant){

		boolean ng=tt.getText().toString().startsWith("-");

		if (cant==0) tt.setVisibility(View.GONE);
		else tt.setVisibility(View.VISIBLE);

		int dp5=(int)(LIB.SCREEN_DPI*5.);
		if (cant<0) {
			String s=String.valueOf(cant);
			tt.setText(s);
			if (!ng) tt.setBackgroundResource(R.drawable.catalog_mprcant_ng);
		}
		else {
			String s="x" + String.valueOf(cant);
			tt.setText(s);
			if (ng) tt.setBackgroundResource(R.drawable.catalog_mprcant_ps);
		}

		tt.setPadding(dp5,dp5,dp5,dp5);
	}

	void RecallXY(){
		// Shows for example 2/5; next works below the total, previous above 1, and disabled
		// buttons are dimmed to alpha 50.
		ttop.setText(ac.Dec2Text(VA_POR, false)+"/"+ac.Dec2Text(CANT_TOT, false));
		boolean n=(VA_POR<CANT_TOT);
		bnext.setAlpha(n?255:50);
		bnext.setEnabled(n);
		n=(VA_POR>1);
		bprev.setAlpha(n?255:50);
		bprev.setEnabled(n);
	}

	short RecallMod(){
		short t,tot=0;
		for(CDocsLinMat l:linea.MAT_PRIMA) {t=l.INDEX;if (t>tot) tot=t;}
		tbot.setText(res.getString(R.string.mod_mat).replace("%0",String.valueOf(tot)));
		return tot;
	}

	/**
	 * Stays within 1..CANT_TOT, then rebuilds every modifier's counter from the new unit's
	 * entries, 0 where none exist, with fractional quantities truncated by the int cast.
	 */
	void Advance(boolean n){

		if (n){
			if (VA_POR==CANT_TOT) return;
			VA_POR++;
		}
		else {
			if (VA_POR==1) return;
			VA_POR--;
		}

		int i;

		for(CArtMod m:art.MODS_TAG){
			i=0;
			for(CDocsLinMat l:linea.MAT_PRIMA)
			if (l.INDEX==VA_POR)
			if (l.ART.compareTo(m.ADDART)==0) {i=(int)l.CANT;break;}
			m.TMP_CANT=i;
		}

		RecallXY();
		RecallMod();
		if (ADAP!=null) ADAP.notifyDataSetInvalidated();
	};

	/**
	 * On OK the copy replaces the caller's line, its materials are sorted, the line is flagged
	 * changed and its catalog cell refreshed.
	 */
	void Close(boolean n){
		if (n) {
			mlinea.CopyThis(linea);
			Collections.sort(mlinea.MAT_PRIMA);
			mlinea.IS_CHANGED=true;
			CatalogItem.Refresh(art,ac.LIN,true);
		}
		dismiss();
	}
	public void onBackPressed(){
		super.onBackPressed();
		Close(false);
	}

	class AdaptMatPr extends ArrayAdapter<CArtMod> {

		public CArtMod[] ROWS=null;
		Activity context;

		public AdaptMatPr(Activity ac,CArtMod[] ro){

			super(ac,R.layout.list_mpr,ro);

			context=ac;
			ROWS=ro;
		}

		/**
		 * Inflates a new cell on each call; TIPO picks the background and type 2 also shows the
		 * fixed quantity CANT. The image is left unset when DBI returns no data.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inf=context.getLayoutInflater();
			View item=inf.inflate(R.layout.list_mpr, null);

			final CArtMod ro=ROWS[position];
			int rid=0;

			if (ro.TIPO==0) rid=R.drawable.mat_prima_0;
			if (ro.TIPO==1) rid=R.drawable.mat_prima_1;
			if (ro.TIPO==2) {
				rid=R.drawable.mat_prima_2;
				TextView ttt=(TextView)item.findViewById(R.id.tfix);
				ttt.setVisibility(View.VISIBLE);
				String sr=LIB.DEC_FMT_SCREEN.format(ro.CANT);
				if (ro.CANT>0) ttt.setText(sr); else ttt.setText(sr);
			}

			item.setBackgroundResource(rid);

			TextView lname=null;
			ImageView limg=null;
			lname=(TextView)item.findViewById(R.id.lname);
			limg=(ImageView)item.findViewById(R.id.logo);
			if (lname!=null) lname.setText(ro.NAME);
			byte[] bd=CImg.GetData(DBI, CImg.EType.ARTICULOS, ro.ADDART, true, true);
			if (bd!=null){
				Bitmap bmp=LIB.decodeSampledBitmapFromBuffer(bd,0,bd.length,0,0);
				limg.setImageBitmap(bmp);
			}

			final TextView tcant=(TextView)item.findViewById(R.id.tcant);
			SetText(tcant,ro.TMP_CANT);

			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					ClickItem(ro);
					SetText(tcant,ro.TMP_CANT);
				}});

			return(item);
		}
	}

	boolean IS_ADD=true;

	void TongleAc(){
		IS_ADD=!IS_ADD;
		bmasu.setImageResource(IS_ADD?R.drawable.bot_mas:R.drawable.bot_menos);
	}

	/**
	 * Observations are edited on the working copy with empty callbacks, so they reach the caller's
	 * line only through Close(true).
	 */
	void EditObs(){

		DModLinea.OnMod ev2=new DModLinea.OnMod() {
			public void ResultCancel() {}
			public void ResultOK(CDocsLin li) {}
		};

		DModLinea lin=new DModLinea(ac,DB,ev2,linea,true);
		lin.show();

	}
}
