/*
 * Builds one catalog page as a fragment that shows an X by Y grid of article cells, each inflated
 * from a shared cell layout with name, image, price and order information. Each article carries
 * its cell view in VIEW_TAG and a two-string order summary in LINES_TAG. The static Refresh
 * methods first rebuild LINES_TAG from document lines and then, when asked, copy it into the
 * stored view. onCreateView has to run before any painting, because GetItem is what sets VIEW_TAG.
 * Free drops the grid and the references to the activity and database.
 */
package com.velravik.droidcatalog.DB;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.velravik.droidcatalog.ACatalog;
import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.util.Calendar;
import java.util.List;

public class CatalogItem extends Fragment {
	/**
	 * Grid width and height in cells; ART is indexed [x][y] within these bounds.
	 */
	int X=1,Y=1;
	CArticulos[][] ART=null;
	DBEmp DB=null;
	ACatalog act=null;
	int black=0;
	int tarifa=0;
	/**
	 * Requested width and height passed to LIB.decodeSampledBitmapFromBuffer when a cell's logo is
	 * decoded.
	 */
	int IW=0,IH=0;
	public View MainView=null;

	/**
	 * Leaves ART and act null, so onCreateView returns no view for an instance built this way.
	 */
	public CatalogItem() {
		super();
		black=android.R.color.black;
	}
	public CatalogItem(ACatalog _act,DBEmp _DB,CArticulos[][] _ART,int _TARIFA,int _X,int _Y,int IminW,int IminH) {
		super();
		DB=_DB;
		act=_act;
		ART=_ART;
		X=_X;
		Y=_Y;
		IW=IminW;
		IH=IminH;
		tarifa=_TARIFA;
		black=android.R.color.black;
	}
	/**
	 * Frees every non-null article in the grid, then clears the references so the fragment no
	 * longer holds the activity, the database or its view.
	 */
	public void Free() {
		for(int x=0;x<X;x++)for(int y=0;y<Y;y++){
			if(ART[x][y]==null)continue;
			ART[x][y].Free();
			ART[x][y]=null;
		}
		ART=null;
		act=null;
		DB=null;
		if(MainView!=null)
			MainView=null;
	}
	/**
	 * The loop returns on its first pass, so when Y is at least 1 the result is ART[0][0];
	 * otherwise it is null.
	 */
	public CArticulos GetFirst() {
		for(int x=0;x<X;x++)if(Y>0){
			return ART[x][0];
		}
		return null;
	}
	/**
	 * Rebuilds the order summary of each cell column by column; a null cell ends the whole pass,
	 * so the cells after it are not refreshed.
	 */
	public 	void Refresh(List<CDocsLin> lins,boolean paint){
		for(int x=0;x<X;x++)for(int y=0;y<Y;y++){
			CArticulos art=ART[x][y];
			if(art==null)return;
			Refresh(art,lins,paint);
		}
	}
	/**
	 * Collects every document line that matches art.COD into one row each, shown as quantity x
	 * unit price, where the unit price is the amount divided by the quantity; a discounted line
	 * gets a "% " prefix. Example: lines of 2 units for 10 and 3 units for 6 give rows 2x 5 and 3x
	 * 2 and a total of 16. A quantity of 0 makes the division yield an infinite or NaN double.
	 */
	public static void Refresh(CArticulos art,List<CDocsLin> lins,boolean paint){
		int size=lins.size();
		String txt="";
		double totlin=0.0;
		boolean any=false;
		for(int i=0;i<size;i++){
			CDocsLin lin=lins.get(i);
			if(!lin.IsThisLine(art.COD,true))continue;
			double cant=lin.getCANT();
			double importe=lin.getBases().IMPORTE;
			totlin+=importe;
			if(txt.length()>0)txt+="\n";
			if(lin.HasDto())txt+="% ";
			txt+=LIB.DEC_FMT_SCREEN.format(cant)+"x "+LIB.DEC_FMT_SCREEN.format(importe/cant)+" "+LIB.CURRENT.GetMoney();
			any=true;
		}
		// When nothing matches, LINES_TAG is cleared, which hides the order block. Otherwise slot
		// 0 holds the row text and slot 1 the formatted total.
		if(!any)art.LINES_TAG=null;
		else{
			art.LINES_TAG=new String[]{txt,LIB.DEC_FMT_SCREEN.format(totlin)+" "+LIB.CURRENT.GetMoney()};
		}
		// Painting is optional, so a caller can update the data of many articles without touching
		// any views.
		if(paint)Refresh(art);
	}
	/**
	 * Copies LINES_TAG into the cell view that GetItem stored; it does nothing while the article
	 * has no view.
	 */
	public static void Refresh(CArticulos art) {
		View v=art.VIEW_TAG;
		if(v==null)return;
		if(art.LINES_TAG!=null){
			((LinearLayout)v.findViewById(R.id.llin)).setVisibility(View.VISIBLE);
			TextView l=(TextView)v.findViewById(R.id.tlin);
			if(l!=null){
				String txt=art.LINES_TAG[0];
				// Empty row text hides the row list while the total stays visible.
				if(txt.length()==0)l.setVisibility(View.GONE);
				else{
					l.setText(txt);
					l.setVisibility(View.VISIBLE);
				}
			}
			l=(TextView)v.findViewById(R.id.tlint);
			if(l!=null)l.setText(art.LINES_TAG[1]);
		}else{
			LinearLayout l=(LinearLayout)v.findViewById(R.id.llin);
			if(l!=null)l.setVisibility(View.GONE);
		}
	}
	/**
	 * A 1x1 page returns the single cell directly. Larger grids inflate the container layout for
	 * the exact size and put each cell into the LinearLayout tagged with its 1-based column and
	 * row; for example, ART[1][2] goes into the slot tagged "2x3".
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fragment recreated by the system has no catalog data and shows no view.
		if(ART==null||act==null)return null;
		if(X==1&&Y==1){
			MainView=GetItem(act,ART[0][0],tarifa,inflater,container);
			return MainView;
		}
		View main=null;
		if(X==1&&Y==2)main = inflater.inflate(R.layout.catalogitems1x2, container, false);
		if(X==2&&Y==2)main = inflater.inflate(R.layout.catalogitems2x2, container, false);
		if(X==2&&Y==3)main = inflater.inflate(R.layout.catalogitems2x3, container, false);
		if(X==3&&Y==3)main = inflater.inflate(R.layout.catalogitems3x3, container, false);
		if(X==4&&Y==4)main = inflater.inflate(R.layout.catalogitems4x4, container, false);
		for(int x=0;x<X;x++)for(int y=0;y<Y;y++){
			View item=GetItem(act,ART[x][y],tarifa,inflater,container);
			LinearLayout tv=(LinearLayout)main.findViewWithTag((x+1)+"x"+(y+1));
			// A null article adds no view, and its slot only gets a background colour.
			if(item==null)tv.setBackgroundColor(black);
			else tv.addView(item);
		}
		MainView=main;
		return main;

	}
	/**
	 * Inflates one article cell, fills in the pre-order notes, order summary, price and image, and
	 * wires the image taps. It records the view in art.VIEW_TAG so the static Refresh can repaint
	 * it later. Returns null for a null article.
	 */
	View GetItem(final ACatalog ac, final CArticulos art, int tarifa, LayoutInflater inflater, ViewGroup container){
		if(art==null)return null;
		View v = inflater.inflate(R.layout.catalogitem, container, false);
		ImageView iv=(ImageView)v.findViewById(R.id.image);
		TextView nombre=(TextView)v.findViewById(R.id.tname);
		art.VIEW_TAG=v;
		// A note with TIPO above 0 is bold, with TIPO 2 it is red, and with 3 or more it is blue.
		// A single note is styled on the TextView itself; several notes are joined with newlines
		// into one spannable text styled note by note.
		if(art.PPED_TAG!=null){
			int size=art.PPED_TAG.size();
			if(size>0){
				TextView l=(TextView)v.findViewById(R.id.tpped);
				l.setVisibility(View.VISIBLE);
				if(size==1){
					CPrePed p=art.PPED_TAG.get(0);
					l.setText(p.INFO);
					if(p.TIPO>0){
						l.setTypeface(null, Typeface.BOLD);
						if(p.TIPO>=2)l.setTextColor(p.TIPO==2?Color.RED:Color.BLUE);
					}
				}
				else{
					SpannableStringBuilder sb = new SpannableStringBuilder();
					for(int i=0;i<size;i++){
						CPrePed p=art.PPED_TAG.get(i);
						SpannableString ss =new SpannableString((i==0?"":"\n")+p.INFO); 
						if(p.TIPO>0){
							ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), 0);
							if(p.TIPO>=2)ss.setSpan(new ForegroundColorSpan((p.TIPO==2?Color.RED:Color.BLUE)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						sb.append(ss);
					}
					l.setText(sb,BufferType.SPANNABLE);
				}
			}
		}
		if(art.LINES_TAG!=null){
			((LinearLayout)v.findViewById(R.id.llin)).setVisibility(View.VISIBLE);
			TextView l=(TextView)v.findViewById(R.id.tlin);
			if(l!=null){
				String txt=art.LINES_TAG[0];
				if(txt.length()==0)l.setVisibility(View.GONE);
				else{
					l.setText(txt);
					l.setVisibility(View.VISIBLE);
				}
			}
			l=(TextView)v.findViewById(R.id.tlint);
			l.setText(art.LINES_TAG[1]);
		}
		// In photo mode the price is hidden; otherwise RefreshDtos fills it.
		if(!ac.MODO_FOTO)RefreshDtos(art);
		else{
			TextView ttar=(TextView)art.VIEW_TAG.findViewById(R.id.ttar);
			ttar.setVisibility(View.GONE);
		}
		nombre.setText(art.NOMBRE);
		final byte[] BT=art.LOGO_TAG;
		// Without logo bytes the image view keeps its layout default, and a tap either captures a
		// photo (photo mode) or calls showCant.
		if(BT==null||BT.length<=0){
			iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(ac.MODO_FOTO)ac.CaptureFoto(art);
					else ac.showCant(art,false);
				}
			});
			return v;
		}
		try{
			// The decoded bitmap is also kept on the article in IMAGE_TAG.
			art.IMAGE_TAG=LIB.decodeSampledBitmapFromBuffer(BT, 0, BT.length, IW, IH);
			iv.setImageBitmap(art.IMAGE_TAG);
			// In photo mode the context-menu callback, which a long press raises, starts a new
			// capture.
			if(ac.MODO_FOTO)
				iv.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
					public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
						ac.CaptureFoto(art);
					}
				});
			iv.setOnClickListener(new OnClickListener() {
				// Time of this listener's previous tap in milliseconds; it starts at 0, so the
				// first tap is never taken as a double tap.
				long click_image=0;
				@Override
				public void onClick(View v) {
					long current=Calendar.getInstance().getTime().getTime();
					// a second tap within 600 ms opens the zoomed image
					if(ac.ALLOW_ZOOM&&(current-click_image)<600){
						// When ShowImage360 returns false, the bytes fetched through art.GetImage
						// are shown instead.
						if(!LIB.ShowImage360(ac, ac.DBI, art.COD)){
							byte[] zoom=art.GetImage(ac.DBI,false);
							LIB.ShowImage(ac, zoom );
						}
					}else{
						if(!ac.MODO_FOTO)ac.showCant(art,false);
					}
					// Stored after every tap, so three quick taps open the zoom on both the second
					// and the third.
					click_image=current;
				}
			});
		}catch(Exception e){
			
		}
		
		return v;
	}
	
	/**
	 * Sets the price text: the special price from CDtosEsp.Find when discounts are allowed outside
	 * photo mode, and otherwise the article's tariff price string.
	 */
	void RefreshDtos(final CArticulos art){
		TextView ttar=(TextView)art.VIEW_TAG.findViewById(R.id.ttar);
		CDtosEsp de=act.ALLOW_DTOS&&!act.MODO_FOTO?CDtosEsp.Find(art.DTOS_TAG, art, act.CTA, 1.0, act.DOC.FECHA):null;
		if(de!=null){
			double pr=art.getPr(tarifa);
			double impesp=0.0;
			// The discounts chain on the already reduced price: 100 with 10% and then 5% gives 90,
			// then 85.5.
			if(de.IsDto()){
				impesp=pr;
				impesp-=(impesp*de.POR_DTO1)/100.0;
				impesp-=(impesp*de.POR_DTO2)/100.0;
				impesp-=(impesp*de.POR_DTO3)/100.0;
				impesp-=(impesp*de.POR_DTO4)/100.0;
			}else{
				impesp=de.IMP_ESP;
			}
			String pvp=LIB.DEC_FMT_SCREEN.format(impesp)+" "+LIB.CURRENT.GetMoney();
			// The before/now layout appears only for an offer that actually lowers the price; in
			// every other case only the new price is shown.
			if(!de.OFERTA||pr<=impesp)ttar.setText(pvp);
			else{
				// Dimension values are divided by LIB.SCREEN_DPI, and the results are applied
				// below as dip sizes.
				int sz0=(int) (act.RES.getDimension(R.dimen.txt_cata)/LIB.SCREEN_DPI);
				int sz1=(int) (act.RES.getDimension(R.dimen.txt_cata_antes)/LIB.SCREEN_DPI);
				SpannableStringBuilder sb = new SpannableStringBuilder();
				SpannableString ss =new SpannableString(act.RES.getString(R.string.antes)+"\n"); 
				ss.setSpan(new AbsoluteSizeSpan(sz1,true), 0, ss.length(),0);
				sb.append(ss);
				ss=new SpannableString(LIB.DEC_FMT_SCREEN.format(pr)+" "+LIB.CURRENT.GetMoney()+"\n"); 
				ss.setSpan(new AbsoluteSizeSpan(sz1,true), 0, ss.length(),0);
				sb.append(ss);
				ss=new SpannableString(act.RES.getString(R.string.ahora)+"\n"); 
				ss.setSpan(new AbsoluteSizeSpan(sz1,true), 0, ss.length(),0);
				sb.append(ss);
				ss=new SpannableString(pvp);
				ss.setSpan(new AbsoluteSizeSpan(sz0,true), 0, ss.length(),0);
				sb.append(ss);
				ttar.setText(sb,BufferType.SPANNABLE);
			}
		}else ttar.setText(art.getPrStr(tarifa,true));
	}
}
