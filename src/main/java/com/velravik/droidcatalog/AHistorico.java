/*
 * Shows an account's history as five swipeable pages, kept in step with five action-bar tabs:
 * account, then three filtered record lists, then lines. A context menu on a list row can jump to
 * related records on another page, download a PDF from a URL template, or start a liquidation.
 * Liquidation gathers the rows selected on page 1, asks for confirmation and saves the result.
 * Picking a different account in the search dialog restarts the activity with that account. Pages
 * are created lazily by MyAdapter and cached, so every other method reaches them through
 * PAGES.getItem.
 */
package com.velravik.droidcatalog;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velravik.droidcatalog.DB.CF2Adapter;
import com.velravik.droidcatalog.DB.CHistorico;
import com.velravik.droidcatalog.DB.CHistoricoFil;
import com.velravik.droidcatalog.DB.CLiq;
import com.velravik.droidcatalog.DB.CMasterCol;
import com.velravik.droidcatalog.DB.CustomViewPager;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.EReadMaster;
import com.velravik.droidcatalog.DB.HistoricPage;
import com.velravik.droidcatalog.DB.IOnMasterSearch;
import com.velravik.droidcatalog.DB.ISearch;
import com.velravik.droidcatalog.DB.ITable;

public class AHistorico extends FragmentActivity implements IOnMasterSearch
{
	/**
	 * Action bar in tab mode; its selected tab is kept in sync with vpage.
	 */
	ActionBar 	AC=null;
	public Resources 	res=null;
	/**
	 * Two DBEmp instances on the same current company, built with the last constructor flag false
	 * here and true for DBI; both are passed to every page and dialog.
	 */
	public DBEmp DB=null;
	DBEmp DBI=null;
	MyAdapter PAGES=null;
    CustomViewPager vpage = null;
    public Handler HD = new Handler();
    
    public InputMethodManager IMM = null;
    /**
     * Account code the activity is showing, read from the "CTA" extra; pages 1 to 4 copy it into
     * last_cta when created.
     */
    public String CTA="";
    /**
     * Gates the liquidation entries in both the options menu and the row context menu.
     */
    boolean ALLOW_LIQ = true;
    
    /**
     * Row under the last opened context menu; onContextItemSelected reads it and does nothing
     * while it is null.
     */
    CHistorico item_sel = null;
    
    @Override
    public void DoSearch(final CMasterCol col, boolean search_or_ir_codigo)                       
    {        
        // A column with no edit box has nothing to show the chosen code in, so no dialog is
        // opened.
        if(col.VEDIT==null) return;
        ITable Maestro=col.DBINFO;        
    	DF2.OnF2 Res=new DF2.OnF2()
    		{
				@Override public void OnClose(){}				
				@Override public void OnChoose(ISearch[] list) 		
				{
					// Only the first chosen entry is used.
					ISearch R=list[0];
					if(col.DBINFO==null) return;
					String code1=R.GetCode1();
					// Choosing the account already shown does nothing; any other code restarts
					// this activity for it.
					if(code1.compareTo(CTA)==0) return;
					col.VEDIT.setText(code1);
					CTA=code1;
					
					Intent intent = new Intent(AHistorico.this, AHistorico.class);
				    intent.putExtra("CTA", code1);
				    // INI 0 makes the new instance open on the account tab instead of the default
				    // tab 3.
				    intent.putExtra("INI", 0);
				    startActivity(intent);
					// The current instance finishes, so back does not return to the previous
					// account.
					finish();
				}				
			};
        DF2 F=new DF2(this,DB,DBI,Res,Maestro,"","","",false);
        F.show();
    }
    
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ahistorico);
		res=getResources();

		// Tab 3 is the default when no "INI" extra is given.
		int initTab = 3;
		Bundle extras = getIntent().getExtras(); 		
		if(extras !=null)
		{
			CTA=extras.getString("CTA","");
			initTab=extras.getInt("INI",3);
		}
		
		AC=getActionBar();
		AC.show();
		AC.setDisplayShowTitleEnabled(false);
		
	    DB = new DBEmp(this,LIB.CURRENT,false);
	    DBI = new DBEmp(this,LIB.CURRENT,true);
	    IMM=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    
		PAGES=new MyAdapter(this);
		vpage=(CustomViewPager)findViewById(R.id.vpage);
		vpage.setAdapter(PAGES);

		vpage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
			{
				@Override public void onPageScrollStateChanged(int state){}
				@Override public void onPageSelected(int position){}
				@Override public void onPageScrolled(int position,float positionOffset,int positionOffsetPixels) 
				{
					// Acts only when the pager has settled on a page (offset exactly 0 or 1), not
					// during a swipe. Selecting the tab calls onTabSelected, which sets the same
					// pager item, so the two do not loop. Rebuilding the menu refreshes the
					// liquidation item for the new page.
					if(positionOffset!=0 && positionOffset!=1.0f) return;
					AC.setSelectedNavigationItem(position);
					invalidateOptionsMenu();					
				}            
			});
		
		//Creamos las pestañas
  		ActionBar.Tab tabCTA = AC.newTab();
   		ActionBar.Tab tabFAC = AC.newTab();
   		ActionBar.Tab tabREC = AC.newTab();
   		ActionBar.Tab tabHJS = AC.newTab();
   		ActionBar.Tab tabLINS = AC.newTab();

   		AC.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
   		
   		tabCTA.setText(R.string.cuenta);
   		tabFAC.setText(R.string.recibos);
   		tabREC.setText(R.string.facturas);
   		tabHJS.setText(R.string.documentos);
   		tabLINS.setText(R.string.lineas);
   		
       	//Asignamos el listener a cada pestaña
    	tabCTA.setTabListener(new MyTabsListener(0,null,(HistoricPage)PAGES.getItem(0))); 
    	// The filter type byte matches the page type set in MyAdapter.getItem: position 1 uses 3,
    	// position 2 uses 2, position 3 uses 1 and position 4 uses 0.
    	tabFAC.setTabListener(new MyTabsListener(1,CHistoricoFil.Get(DB,"",(byte)3,EReadMaster.BUS,0,true,true),(HistoricPage)PAGES.getItem(1)));
    	tabREC.setTabListener(new MyTabsListener(2,CHistoricoFil.Get(DB,"",(byte)2,EReadMaster.BUS,0,true,true),(HistoricPage)PAGES.getItem(2)));
    	tabHJS.setTabListener(new MyTabsListener(3,CHistoricoFil.Get(DB,"",(byte)1,EReadMaster.BUS,0,true,true),(HistoricPage)PAGES.getItem(3)));        	
    	tabLINS.setTabListener(new MyTabsListener(4,CHistoricoFil.Get(DB,"",(byte)0,EReadMaster.BUS,0,true,true),(HistoricPage)PAGES.getItem(4)));        	
        	
    	AC.addTab(tabCTA, false);
    	AC.addTab(tabFAC, false);
    	AC.addTab(tabREC, false);
    	// Tab 3 is added selected, so the pager starts on page 3 before initTab is applied.
    	AC.addTab(tabHJS, true);
    	AC.addTab(tabLINS, false);
		
    	// Any initTab outside 0 to 4 leaves tab 3 selected.
    	if(initTab==0)
 		   AC.selectTab(tabCTA);
 		   else
 		  if(initTab==1)
    	   AC.selectTab(tabFAC);
    	   else
 		  if(initTab==2)
    	   AC.selectTab(tabREC);
    	   else
    		  if(initTab==3)
   	    	   AC.selectTab(tabHJS);
    	   else
    		  if(initTab==4)
    		  	 AC.selectTab(tabLINS);

    	// The soft keyboard is kept hidden when the screen opens.
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    	
    	//Comprobamos la licencia si es necesario
    	DLicencia.ShowIfNeed(this,HD,false);
    	
	}
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ahistorico, menu);		
		
		boolean enabled_liq=false;
	    // The liquidation item shows only while page 1 is current and that page has selected rows.
	    if(ALLOW_LIQ && vpage.getCurrentItem()==1)
	    {
	    	HistoricPage P = (HistoricPage)PAGES.getItem(1);
			if(P.elige_item!=null && P.elige_item.size()>0) enabled_liq=true;
	    }		
	    
		// Items are addressed by position, so this depends on the item order in R.menu.ahistorico.
		menu.getItem(0).setVisible(enabled_liq && true);
		menu.getItem(1).setVisible(true);
		menu.getItem(2).setVisible(true);
		menu.getItem(3).setVisible(true);
	
		return true;
	}
	@Override public void onBackPressed() { CloseByBack(); }
	/**
	 * A first back press only closes an open filter panel and returns false; the activity finishes
	 * only when no filter is shown.
	 */
	boolean CloseByBack()
	{
		HistoricPage P=(HistoricPage)PAGES.getItem(vpage.getCurrentItem());
		if(P.IsSelFilter())
		{
			P.HideSelFilter();
			return false;
		}
        finish();
		return true;
	}
	@Override public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		switch(item.getItemId())
		  {
			case R.id.menu_back:CloseByBack();return true;
		  	case R.id.menu_show_hide : 
		  	{
		  		// getItemIfExists does not create a page, so a page that was never built is
		  		// skipped.
		  		HistoricPage P=(HistoricPage)PAGES.getItemIfExists(vpage.getCurrentItem());
		  		if(P!=null) P.ShowHideFilter();
		  		return true;
		  	}
		  	case R.id.menu_check_all : 
		  	{
		  		HistoricPage P=(HistoricPage)PAGES.getItemIfExists(vpage.getCurrentItem());
		  		if(P!=null) P.CheckAll();
		  		return true;
		  	}
		  	case R.id.menu_liq:
		  	{
		  		Liquidar();
		  		return true;
		  	}
				
		  }
		return super.onMenuItemSelected(featureId, item);
	}

	
	@Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// The menu is built for the row list of the page on screen.
		HistoricPage p = (HistoricPage) PAGES.getItem(vpage.getCurrentItem());
		ListView filas = p.ldocs;
		if(filas==null) return;
		ListAdapter adapt = filas.getAdapter();
		if(adapt==null) return;
		CF2Adapter adapter = (CF2Adapter)adapt;
		if(adapter==null) return;
		// Only rows of the ldocs list get a menu; other views leave it empty.
		if (v.getId() == R.id.ldocs)
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

			item_sel=(CHistorico)adapter.getItem(info.position);

			menu.setHeaderTitle(item_sel.INFO1);
			boolean va_linea = false;
			boolean va_doc = false;
			boolean va_rec = false;
			boolean va_fac = false;
			boolean va_recibo = false;
			// va_rec is true when the row has an invoice number or is itself an invoice, and it
			// gates invoice, receipt and, for receipts, line and document navigation. Example: a
			// receipt with an empty FAC gets va_rec false, so va_linea and va_doc are false. Item
			// 12 also needs va_rec, so only the download entry 3 can appear.
			if(item_sel.FAC.length()>0 || item_sel.TIPO==CHistorico.EType.FACTURAS) va_rec=true;
				
			switch(item_sel.TIPO)
			{
				case FACTURAS: va_linea=va_doc=va_recibo=true; break;
				case RECIBOS: va_linea=va_doc=va_rec; va_fac=true; break;
				case DOCUMENTOS: va_fac=va_linea=va_recibo=true; break;
				case LINEAS: va_doc=va_fac=va_recibo=true; break;
				
			}
			
			// Download entries (ids 1 to 3) appear only when a download URL template is
			// configured.
			if(LIB.CURRENT.SYNC_HDOWN.length()>0)
			{
				boolean up=item_sel.DOC.length()>0 || item_sel.TIPO==CHistorico.EType.DOCUMENTOS;
				boolean ur=item_sel.TIPO==CHistorico.EType.RECIBOS;
				
				if(up) 	menu.add(0, 1, 1, getResources().getString(R.string.down_doc));
				if(va_rec) 	menu.add(0, 2, 2, getResources().getString(R.string.down_fac));
				if(ur) 	menu.add(0, 3, 3, getResources().getString(R.string.down_rec));
			}
				
			// Ids 10 to 13 switch to another page; onContextItemSelected handles them by id.
			if(va_linea) 	menu.add(0, 10, 10, getResources().getString(R.string.ver_lin));
			if(va_doc) 		menu.add(0, 11, 11, getResources().getString(R.string.ver_doc));
			if(va_fac && va_rec) 		menu.add(0, 12, 12, getResources().getString(R.string.ver_fac));
			if(va_recibo && va_rec) 		menu.add(0, 13, 13, getResources().getString(R.string.ver_rec));
			// The liquidation entry depends on the selection on page 1, whatever page is on
			// screen.
			if(ALLOW_LIQ)
			{
				HistoricPage pliq = (HistoricPage)PAGES.getItem(1);
				if(pliq.elige_item!=null && pliq.elige_item.size()>0)
					menu.add(0, 14, 14, getResources().getString(R.string.liquidar));
			}
			
	  }
	}
	
    @Override 
    public boolean onContextItemSelected(MenuItem item) 
    {
    	if(item_sel==null) return true;
    	String url_base=LIB.CURRENT.SYNC_HDOWN;
    	
    	String num="";
    	switch(item.getItemId())
	  	{
		  	// Ids 1 to 3 only choose the number to download and then break out to the download
		  	// code below. Ids 10 to 14 return early.
		  	case 1:{
		  				// A row of the downloaded type uses its own code; other rows use the
		  				// linked document or invoice number.
		  				if(item_sel.TIPO==CHistorico.EType.DOCUMENTOS)
		  						num = item_sel.COD;
		  						else
		  						num = item_sel.DOC;
		  				break;
		  			}
		  	case 2:{
		  				if(item_sel.TIPO==CHistorico.EType.FACTURAS)	
		  						num = item_sel.COD;
		  						else
		  						num = item_sel.FAC;
		  				break;
		  			}
		  	case 3:{
		  				if(item_sel.TIPO==CHistorico.EType.RECIBOS)		
		  						num = item_sel.COD;
		  				break;
		  			}
		  				
		  	// Shows page 4 with the lines of the row's document or invoice. The boolean passed to
		  	// Ver is false only when a document code is given.
		  	case 10:{
		  				HistoricPage pliq = (HistoricPage)PAGES.getItem(4);
		  				if(item_sel.TIPO==CHistorico.EType.DOCUMENTOS)	
		  						pliq.Ver(item_sel.COD,false); 
		  						else 
		  					if(item_sel.TIPO==CHistorico.EType.FACTURAS)	
		  						pliq.Ver(item_sel.COD,true); 
		  						else 
		  							pliq.Ver(item_sel.FAC,true);
		  				vpage.setCurrentItem(4); 
		  				return true;
		  			}
		  	// Shows the related document list on page 3. Line rows use their document number;
		  	// other rows use their own code (invoices) or the invoice number.
		  	case 11:{
		  				HistoricPage pliq = (HistoricPage)PAGES.getItem(3);
		  				if(item_sel.TIPO==CHistorico.EType.LINEAS)		
		  					pliq.Ver(item_sel.DOC,false); 
	  						else 
	  						if(item_sel.TIPO==CHistorico.EType.FACTURAS)		
	  							pliq.Ver(item_sel.COD,true); 
	  							else 
	  							pliq.Ver(item_sel.FAC,true); 
		  				vpage.setCurrentItem(3);
		  				return true;
		  			}
		  	// Shows page 2 filtered on the row's invoice number.
		  	case 12:{
		  				((HistoricPage)PAGES.getItem(2)).Ver(item_sel.FAC,true); 
		  				vpage.setCurrentItem(2); 
		  				return true;
		  			}
		  	// Shows page 1 for the row's invoice: the row's own code when it is an invoice,
		  	// otherwise its FAC.
		  	case 13:{
		  				HistoricPage pliq = (HistoricPage)PAGES.getItem(1);
		  				if(item_sel.TIPO==CHistorico.EType.FACTURAS) 
		  					pliq.Ver(item_sel.COD,true); 
	  					else
	  						pliq.Ver(item_sel.FAC,true); 
		  				vpage.setCurrentItem(1); 
		  				return true;
		  			}
		  	case 14:{
		  				Liquidar();
		  				return true;
		  			}
	  	}
    	
    	// The URL is built from the configured template by replacing #ID# with the chosen number,
    	// #FL# with the sync filter and #PFL# with a double MD5 of the filter plus a fixed suffix,
    	// in lower case.
    	String html = url_base;
    	String fil = String.valueOf(LIB.CURRENT.SYNC_FILTER);
    	html = html.replace("#ID#", num);
    	html = html.replace("#FL#", fil);
    	html = html.replace("#PFL#", LIB.MD5(LIB.MD5(fil)+"SALT_PLACEHOLDER").toLowerCase());
    	
    	final ProgressDialog D = new ProgressDialog(this);
    	D.setMessage(res.getString(R.string.downloading));
    	D.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	D.setMax(100);
    	// The dialog cannot be cancelled; only onEnd from the download callback dismisses it.
    	D.setCancelable(false);
    	D.show();
    	
    	LIB.IProgress ival = new LIB.IProgress()
    		{
				@Override public void onProgress(Context ctx, int pro){ D.setProgress(pro); }
				@Override public void onEnd(Context ctx){ D.dismiss(); }
    		};
    		
    	LIB.DonwloadAndOpenPDF(this,html,item_sel.COD,ival,HD);
    	return true;
    }
    /**
     * Takes every row selected on page 1. If any row already has a liquidation number, an error
     * toast is shown and nothing is liquidated.
     */
    void Liquidar()
    {
    	HistoricPage pliq = (HistoricPage)PAGES.getItem(1);
		if(pliq.elige_item==null) return;
		if(pliq.elige_item.size()<=0) return;
		
		// Copies the selection to an array, so the loop and the dialog work on a fixed snapshot.
		CHistorico[] rec = pliq.elige_item.toArray(new CHistorico[pliq.elige_item.size()]);
		for(CHistorico r:rec)if(r.NUM_LIQ>0)
			{
				LIB.ShowToast(this,res.getString(R.string.rec_ya_liq),LIB.EToast.ERROR);
				return;
			}
		
		Liquidar(rec);
    }
    /**
     * Opens the liquidation dialog with the selected rows and their total pending amount; saving
     * waits for a second confirmation.
     */
    void Liquidar(final CHistorico[] rec)
    {
    	DLiq.OnLiq ival = new DLiq.OnLiq(){@Override public void ResultCancel(){}
    							// The rec parameter here is the array the dialog returns and hides
    							// the outer one.
    							@Override public void ResultOK(final CLiq liq, final CHistorico[] rec) 
    							{
    								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() 
											{ 
    											public void onClick(DialogInterface dialogInterface, int i) 
    											{    												
    												// The liquidation is saved first, then each row is
    												// stamped with its number and its settled amount
    												// TOT1 minus TOT2, and saved in turn.
    												CLiq.Save(DB, liq, true, false);    												
    												for(CHistorico r:rec)
    												{
    													r.NUM_LIQ=liq.NUM;
    													r.TOT_LIQ=r.TOT1-r.TOT2;
    													CHistorico.Save(DB, r, true, false);
    												}

    												 HistoricPage pliq = (HistoricPage)PAGES.getItem(1);

    												 // Page 1's list is invalidated so the stamped rows
    												 // are redrawn.
    												 pliq.adapter.notifyDataSetInvalidated();
    												 
    												 LIB.ShowToast(AHistorico.this, res.getString(R.string.liq_ok).replaceAll("%0",String.valueOf(liq.NUM)), LIB.EToast.OK);
    											}
											};
									// "%0" in the confirmation text is replaced by the number of
									// rows.
									String msg = res.getString(R.string.preg_liquidar).replaceAll("%0", String.valueOf(rec.length));
									LIB.ShowConfirm(AHistorico.this, res.getString(R.string.liquidar), msg, true, listener, null);
    							}
    		};
    	// Sums TOT1 minus TOT2 over the rows. Example: rows of 100 with 20 paid and 50 with 0 paid
    	// give 80 plus 50, which is 130.
    	double tot=0;
    	for(CHistorico r:rec)
    		tot+=(r.TOT1-r.TOT2);
    		
    		
			DLiq d = new DLiq(this,ival,rec,tot);
			d.show();
    }
    
    
	
	/**
	 * Pages are built once per position and kept in historyPages, so getItem always returns the
	 * same instance for a position. The activity depends on this when it calls getItem to reach a
	 * page's state.
	 */
	public class MyAdapter   extends  FragmentStatePagerAdapter
	{    
	    AHistorico activity=null;
	    /**
	     * Cache of created pages by position; it has at most 5 entries.
	     */
	    SparseArray<HistoricPage> historyPages = new SparseArray<HistoricPage>();
	    public MyAdapter(AHistorico A) 
	    {
	        super(A.getSupportFragmentManager());
	        activity=A;
	    }

	    /**
	     * Returns the cached page or null, without creating one.
	     */
	    public Fragment getItemIfExists(int position) 
	    {
	    	HistoricPage R=historyPages.get(position);	    	
	        if(R!=null) return R; else return null;
	    }	    
	    @Override public Fragment getItem(int position) 
	    {
	    	HistoricPage F=historyPages.get(position);
	        if(F!=null) return F;
	    	// Position 0 is the account page; it is built without a type and without the
	    	// first-search callback.
	    	if(position==0)
	    	{
	    		F=new HistoricPage(activity,activity.DB,activity.DBI,activity.HD,null);
	    		historyPages.append(position,F);
	            return F;
	    	}
	    	
	        HistoricPage.OnCreate ival=new HistoricPage.OnCreate()
	        	{
	        		public void Created(HistoricPage F, View R)
	        		{
	        			// Once the page view is created, the first search runs only if the page
	        			// has not searched yet.
	        			if(!F.has_searched) F.Search(false);
	        		}
	        	};
	        	
	        // Tipo de histórico de cada página
	        byte tipo=0;
	        if(position == 3) tipo = 1;
	        else
	        	if(position == 2) tipo = 2;
	        	else
	        		if(position == 1) tipo = 3;
	        	
	        F=new HistoricPage(activity,tipo,activity.DB,activity.DBI,activity.HD,ival);
	        // Pages 1 to 4 start on the activity's current account.
	        F.last_cta=activity.CTA;
	        
	        historyPages.append(position,F);
	        return F;
	    }
	    /**
	     * Must match the five tabs added in onCreate.
	     */
	    @Override public int getCount() { return 5; }
	    /**
	     * The empty overrides keep the superclass from removing fragments, so cached pages stay
	     * attached while the user swipes.
	     */
	    @Override public void destroyItem(View container, int position, Object object) {}
	    @Override public void destroyItem(ViewGroup container, int position, Object object) {}
	}
	
	/**
	 * Links one action-bar tab to its pager position and sets its page's filter once, when built.
	 */
	class MyTabsListener implements ActionBar.TabListener
    {
    	int index=0;
    	HistoricPage page=null;
    	public MyTabsListener(int i, CHistoricoFil f[],HistoricPage p)        	
    	{
    		index=i;
    		page=p;
    		if(f!=null) p.SetFilter(f);    		
    	}    	
        @Override public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) { vpage.setCurrentItem(index); }
        @Override public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft){}
        @Override public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft){}
    }
}
