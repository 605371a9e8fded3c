/*
 * A fragment page that shows history records in one of two layouts. The list variant is a
 * searchable, checkable list with a running money total. The account variant shows a read-only
 * account field and a monthly line chart with one series per filter. Text and spinner changes go
 * through Change, which reruns Search only when the value differs, and Search sends the filter
 * code and last_cta to the adapter as P1/P2. Ver narrows the list to one document or invoice, or
 * is held in temp_code until the next Search if the adapter does not exist yet. The total and
 * total2 fields are shared by the check callback, CheckAll, Search, Ver and UpdateText.
 */
package com.velravik.droidcatalog.DB;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.droidcatalog.AHistorico;
import com.velravik.droidcatalog.AMaster;
import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.util.ArrayList;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class HistoricPage extends Fragment
{
	/**
	 * Built only in the account variant, inside onCreateView.
	 */
	private GraphicalView mChartView;
	public EditText esearch=null;
	public Spinner sp1=null;
	/**
	 * Set to true by both Search and Ver, and never reset in this class.
	 */
	public boolean has_searched=false;
	CHistorico TB=null;
	AHistorico act=null;
	TextView tnone=null,ttot=null,sel_txt=null;
	Resources RES=null;
	ImageView ihide=null;
	/**
	 * Holds a code that Ver received before the adapter existed. The next Search(boolean) replays
	 * it and then clears it.
	 */
	String temp_code=null;
	boolean is_fac_temp_code=false;
	View rfl1=null,rfl2=null,sel_ly=null;
	public ListView ldocs=null;
	OnCreate _OnCreate=null;
	public CF2Adapter adapter=null;	
	/**
	 * Selects the record kind in onCreateView: 1 documents, 2 invoices, 3 receipts, and any other
	 * value lines.
	 */
	byte type=0;	Handler HD=null;
	/**
	 * total and total2 are running sums of TOT1 and TOT2 over the checked rows, and are shown by
	 * UpdateText.
	 */
	public List<ISearch> elige_item = null;	double total=0,total2=0;
	/**
	 * Set only by the account constructor, and selects the chart layout.
	 */
	boolean is_cta=false;
	
	/**
	 * last_cta is sent to the adapter as P2 on every normal Search. last_search and last_filter
	 * let Change skip repeated values.
	 */
	CHistoricoFil [] FILTRO=null;	String last_search="";	public String last_cta="";	int last_filter=0;
	CF2Adapter.OnCheckedChanged on_check=null;
	public View MainView=null;
	
	private XYMultipleSeriesRenderer mRenderer = new XYMultipleSeriesRenderer();
	
	/**
	 * Leaves act null, so onCreateView builds no view.
	 */
	public HistoricPage()
	{
	}
	/**
	 * List-variant constructor, and the type argument picks the record kind.
	 */
	public HistoricPage(AHistorico act, byte type, DBEmp DB, DBEmp DBI, Handler HD,OnCreate _OnCreate)
	{
		this.act=act;	this.RES=act.getResources();	this._OnCreate=_OnCreate;	this.type=type;
		this.DB=DB;	this.DBI=DBI;	this.HD=HD;
	}
	boolean is_all=false;
	/**
	 * Account-variant constructor, and type stays 0 here.
	 */
	public HistoricPage(AHistorico act, DBEmp DB, DBEmp DBI, Handler HD,OnCreate _OnCreate)
	{
		this.act=act;	this.RES=act.getResources();	this._OnCreate=_OnCreate;
		this.DB=DB;	this.DBI=DBI;	this.HD=HD;	is_cta=true;
	}
		
	/**
	 * The list variant needs this before onCreateView, because the spinner is filled from FILTRO
	 * and Search indexes it by spinner position.
	 */
	public void SetFilter(CHistoricoFil [] FILTRO)
	{
		this.FILTRO=FILTRO;
	}

	/**
	 * Compares trimmed text but stores it untrimmed. For example, going from "abc" to "abc " runs
	 * no search.
	 */
	public void Change(String txt)
	{
		boolean found=last_search.trim().compareTo(txt.trim())!=0;
		last_search=txt;
		if (found) Search(false);
	}
	public void Change(int index)
	{
		boolean found=last_filter!=index;
		last_filter=index;
		if (found) Search(false);
	}	
	/**
	 * Flips the filter rows and swaps the toggle icon. It returns whether the rows are now shown,
	 * and also returns false when the list layout was never built.
	 */
	public boolean ShowHideFilter()
	{
		if (rfl1==null)return false;
		boolean show=rfl1.getVisibility()!=View.VISIBLE;
		ShowHideFilter(show);
		ihide.setBackgroundResource( (show ? R.drawable.layer_hide : R.drawable.layer_show ));
		return show;
	}
	public void ShowHideFilter(boolean show)
	{
		if (rfl1==null)return;
		// Already in the requested state, so nothing changes.
		if ((rfl1.getVisibility()==View.VISIBLE)==show) return;
		rfl1.setVisibility( (show ? View.VISIBLE : View.GONE ) );
		rfl2.setVisibility( (show ? View.VISIBLE : View.GONE ) );
	}
	/**
	 * Toggles selection of every row. When all are checked, the totals come from a fresh aggregate
	 * over the current search and P1/P2 filters, or from summing the rows while Ver shows one
	 * document or invoice (P1 is a marker then), and unchecking resets both totals to zero.
	 */
	public void CheckAll()
	{
		if(ldocs==null) return;
		CF2Adapter adapter=(CF2Adapter)ldocs.getAdapter();
		if (adapter==null) return;
		// Flips on every call, so repeated calls alternate between select-all and clear-all.
		is_all=!is_all;
		if (adapter.CheckAll(is_all)){
			if (adapter.P1!=null && adapter.P1.startsWith("#")){
				total=total2=0;	for (ISearch s:elige_item){ total+=((CHistorico)s).TOT1;	total2+=((CHistorico)s).TOT2; }
			}
			else{
			// The aggregate's first value becomes total and its second becomes total2, covering
			// all matches of the current search, not only the visible rows.
			double []tot_all=CHistorico.GetTotal(DB, TB.TIPO, adapter.current_search, adapter.P1, adapter.P2, true);
			total=tot_all[0];	total2=tot_all[1];
			}
		}
		else{
			total=total2=0;
		}
		// The options menu is rebuilt after the totals change.
		act.invalidateOptionsMenu();
		UpdateText();
	}
	public void Search(boolean refresh)
	{
		has_searched=true;
		// A pending Ver request takes precedence over the spinner and text filters and is used
		// only once.
		if (temp_code!=null){
			Ver(temp_code, is_fac_temp_code);	temp_code=null;
			return;
		}
		// The spinner position indexes FILTRO, so this needs the list layout and SetFilter. The
		// chosen filter's COD becomes P1.
		Search(FILTRO[sp1.getSelectedItemPosition()].COD,esearch.getText().toString(),refresh);
	}
	void Search(String _COD,String TXT,boolean refresh)
	{
		if (adapter==null) return;
		// The totals restart at zero because the list is reloaded. adapter.Search returns the row
		// count, and a count of 0 swaps the list for the "none" label.
		adapter.P1=_COD;	adapter.P2=last_cta;	total=total2=0;
		int cnt=(int)adapter.Search(TXT,!refresh);
		
		if (cnt>0){
			ldocs.setVisibility(View.VISIBLE);
			tnone.setVisibility(View.GONE);
		}
		else{
			ldocs.setVisibility(View.GONE);
			tnone.setVisibility(View.VISIBLE);
		}
		
		UpdateText();
	}		
	/**
	 * Builds one series per chart filter of the activity's account. A filter is skipped when its
	 * data is null or its slot 0 is zero, and slots 1 to 12 become points x=1 to 12. Each value is
	 * rounded to cents, so 12.345 gives round(1234.5)=1235, which is 12.35.
	 */
	List<XYSeries> GetSeries()
	{
		List<XYSeries> series = new ArrayList<XYSeries>();
		CHistoricoFil [] FIL=CHistoricoFil.GetChart(act.DB,(byte)1,act.CTA);
		for(CHistoricoFil fil : FIL)
		{
			if(fil.DATA_CHART==null || fil.DATA_CHART[0]==0) continue;
			XYSeries ventasSeries = new XYSeries(fil.NAME);
			for(int i=1;i<=12;i++)
			{
				double val=Math.round(fil.DATA_CHART[i]*100);	val/=100;
				ventasSeries.add(i, val);
			}
			series.add(ventasSeries);
		}

		return series;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle inSt)
	{
		// A page recreated by the system has no activity data and shows no view.
		if (act==null) return null;
		if (is_cta){
			MainView=inflater.inflate(R.layout.historic_page_cta, container, false);
			LinearLayout sel_cta=(LinearLayout)MainView.findViewById(R.id.sel_cta);
			
			// A single account column. ON_FINISH runs after CreateControls, then makes the field
			// non-clickable and fills it with act.CTA.
			CMasterCol ve[]={CUtilCols.CreateInfo("CTA", R.string.cta_i, LIB.CURRENT.MAX_CLI, false, new CClientes(true))};
			ve[0].ON_FINISH=new CMasterCol.OnFinish() {				
				@Override
				public void Finish(Context activity, DBEmp db, DBEmp dbi, View []views) {
					ve[0].VEDIT.setClickable(false);
					ve[0].VEDIT.setFocusable(false);
					ve[0].VEDIT.setText(HistoricPage.this.act.CTA);
				}
			};
			
			AMaster.CreateControls(ve, new CClientes(), act, false,sel_cta, DB, DBI, act.res,act);
			
			// Customizing graphs
			mRenderer.setAxisTitleTextSize(16);
			mRenderer.setChartTitleTextSize(20);
			mRenderer.setLabelsTextSize(15);
			mRenderer.setLegendTextSize(15);
			mRenderer.setMargins(new int[] { 0, 40, 0, 0 });
			mRenderer.setPointSize(4);
			mRenderer.setBarSpacing(10);
			mRenderer.setZoomButtonsVisible(false);
			
			// Twenty opaque ARGB colours, given to the series in order.
			int colores[]=new int[]{0xFF008200,0xFF0000FF,0xFF840084,0xFF00FF00,0xFFFF00FF,0xFF008284,
					0xFFFFFF00,0xFF848284,0xFF00FFFF,0xFF000084,0xFF840000,
					0xFFFF0000,0xFF848200,0xFFC6C3C6,0xFFFF6142,0xFFFFE7B5,0xFFFFC6ED,
					0xFFD4A022,0xFF849EC6,0xFFFFFFFF};
			
			XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
			List<XYSeries> series = GetSeries();
			int i=0;
			for (XYSeries serie : series) {
				mDataset.addSeries(serie);				
				XYSeriesRenderer r = new XYSeriesRenderer();
				r.setColor(colores[i]);
				r.setPointStyle(PointStyle.CIRCLE);
				r.setFillPoints(true);
				r.setDisplayChartValues(true);		
				r.setLineWidth(2);
				mRenderer.addSeriesRenderer(r);
				i++;
				// Colours repeat once the palette is exhausted
				if (i>=colores.length)i=0;
			}			
			
			LinearLayout chart=(LinearLayout)MainView.findViewById(R.id.chart);
			mChartView = ChartFactory.getLineChartView(act, mDataset, mRenderer);
			
			mRenderer.setClickEnabled(true);
			// Tolerancia a pixeles para hacer click :
			mRenderer.setSelectableBuffer(10);
			
			// Tapping near a point shows a toast with its series index, point index and X/Y
			// values. A tap with no point selected does nothing.
			mChartView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SeriesSelection seriesSelection = mChartView.getCurrentSeriesAndPoint();
					if (seriesSelection != null) {
						Toast.makeText(
								act,
								"Chart element in series index " + seriesSelection.getSeriesIndex()
										+ " data point index " + seriesSelection.getPointIndex()
										+ " was clicked"
										+ " closest point value X=" + seriesSelection.getXValue()
										+ ", Y=" + seriesSelection.getValue(), Toast.LENGTH_SHORT)
								.show();
					}
				}
			}
			);

			// The chart fills the container from the layout.
			chart.addView(mChartView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
			
			mChartView.repaint();				
		}
		else{
			MainView=inflater.inflate(R.layout.historic_page, container, false);
		
			tnone=(TextView)MainView.findViewById(R.id.tnone);
			ttot=(TextView)MainView.findViewById(R.id.ttot);
			ldocs=(ListView)MainView.findViewById(R.id.ldocs);
			esearch=(EditText)MainView.findViewById(R.id.esearch);
			sp1=(Spinner)MainView.findViewById(R.id.sp1);
			
			rfl1=MainView.findViewById(R.id.rfl1);
			rfl2=MainView.findViewById(R.id.rfl2);
			sel_ly=MainView.findViewById(R.id.sel_ly);
			sel_txt=(TextView)MainView.findViewById(R.id.sel_txt);
			sel_ly.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					HideSelFilter();				
				}
			});
			
			// If the spinner reports its initial position 0, Change finds last_filter already 0
			// and runs no search.
			ArrayAdapter<CHistoricoFil> dataAdapter1 = new ArrayAdapter<CHistoricoFil>(act, android.R.layout.simple_spinner_item, FILTRO);
			dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp1.setAdapter(dataAdapter1);
			sp1.setSelection(0);
			
			ihide=(ImageView)MainView.findViewById(R.id.ihide);
			ihide.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					ShowHideFilter();				
				}
			});
			
			CHistorico.EType eType=CHistorico.EType.LINEAS;
			if (type==1)eType=CHistorico.EType.DOCUMENTOS;	if (type==2)eType=CHistorico.EType.FACTURAS;		if (type==3)eType=CHistorico.EType.RECIBOS;
			
			TB=new CHistorico(eType);
			// Needs TB, because UpdateText reads TB.TIPO to decide whether to show the second
			// total.
			UpdateText();
			elige_item = new ArrayList<ISearch>();
			
			// Adds or removes one row's amounts. For example, checking rows with TOT1 10 and 5
			// gives 15, and unchecking the first leaves 5.
			on_check=new CF2Adapter.OnCheckedChanged() {				
				@Override
				public void OnCheck(int pos, ISearch item, boolean checked) {
					CHistorico hist=(CHistorico)item;					if (hist==null) return;
					if (checked){	total+=hist.TOT1;	total2+=hist.TOT2;	}
					else{			total-=hist.TOT1;	total2-=hist.TOT2;	}
					act.invalidateOptionsMenu();
					UpdateText();				
				}
			};
			
			act.registerForContextMenu(ldocs);
			ldocs.setOnCreateContextMenuListener(act);
			// A plain tap opens the row's context menu, which the activity registered and builds.
			ldocs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int arg2, long arg3) {
					
					view.showContextMenu();
					
				}
			});
			
			ldocs.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN)
						//when user touches the list, close keyboard
						act.IMM.hideSoftInputFromWindow(esearch.getWindowToken(), 0);
			        // Returning false lets the list still scroll and handle the touch.
			        return false;
			    }
			});
			
			esearch.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Fires on every keystroke, and Change drops edits that leave the trimmed text
					// unchanged.
					Change(s.toString());				
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			sp1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		        public void onItemSelected(AdapterView<?> parent, View view, int index, long id) {
		        	Change(index);
		        }
		        public void onNothingSelected(AdapterView<?> parent) {
		        }
		    });
			
			// The adapter is created last. Until it exists, Search returns early and Ver only
			// stores its code.
			adapter=new CF2Adapter(TB,null,null,DB,DBI,act,HD,TB.F2WithImage(),true,false,elige_item,on_check,true);
			ldocs.setAdapter(adapter);
		}			
		// Runs for both variants, after the view is built.
		if (_OnCreate!=null)_OnCreate.Created(this,MainView);
		
		return MainView;
	}

	public interface OnCreate{
		public void Created(HistoricPage hp,View v);
	}
	
	public boolean IsSelFilter(){
		return sel_ly!=null && (sel_ly.getVisibility()!=View.GONE);
	}
	/**
	 * Closes the single-document bar, restores the filter controls and reruns the normal search,
	 * which replaces the "#FAC#" or "#DOC#" marker in P1.
	 */
	public void HideSelFilter(){
		sel_ly.setVisibility(View.GONE);
		rfl2.setVisibility(View.VISIBLE);
		sp1.setVisibility(View.VISIBLE);
		Search(false);
	}
	/**
	 * Shows total rounded to cents with the currency, for example 1234.567 shows as 1234.57.
	 * Receipts also show total2 after the delivered label.
	 */
	void UpdateText()	{
		double val=Math.round(total*100);	val/=100;
		String s=LIB.DEC_FMT_SCREEN.format(val)+" "+LIB.CURRENT.GetMoney();	
		if (TB.TIPO==CHistorico.EType.RECIBOS){
			val=Math.round(total2*100);	val/=100;
			s+="   -   "+act.res.getString(R.string.entregado)+": "+LIB.DEC_FMT_SCREEN.format(val)+" "+LIB.CURRENT.GetMoney();
		}
		ttot.setText(s);
	}
	/**
	 * Null or empty codes are ignored. fac selects the "#FAC#" marker and otherwise "#DOC#", and
	 * P2 carries the code itself. The search runs with empty text, and the result count toggles
	 * the list and the "none" label as Search does.
	 */
	public void Ver(String txt, boolean fac)
	{
		if (txt==null || txt.length()<=0) return;
		if (adapter==null){ temp_code=txt;	is_fac_temp_code=fac;	return;}
		has_searched=true;
		adapter.P1=(fac ? "#FAC#" : "#DOC#");
		adapter.P2=txt;
		total=total2=0;
		UpdateText();
		sel_txt.setText(txt);
		sel_ly.setVisibility(View.VISIBLE);
		rfl2.setVisibility(View.GONE);
		sp1.setVisibility(View.GONE);
		int cnt=(int)adapter.Search("",false);		
		if (cnt>0){
			ldocs.setVisibility(View.VISIBLE);
			tnone.setVisibility(View.GONE);
		}
		else{
			ldocs.setVisibility(View.GONE);
			tnone.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Passed to the adapter and to the CheckAll aggregate.
	 */
	DBEmp DB;
	DBEmp DBI;
}
