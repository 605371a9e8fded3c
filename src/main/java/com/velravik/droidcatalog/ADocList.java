/*
 * Shows stored documents on two pager pages: page 0 lists them with a filter and checkboxes, and
 * page 1 shows the lines of the document last tapped on page 0. Tapping a document reads its lines
 * into the cached last/lastl pair and slides to page 1, and back returns to page 0 before
 * finishing. Checked documents can be deleted, sent or printed as a batch through Accion, which
 * runs DocAcc on a worker thread and posts progress to HD. RecallAll then rebuilds the list, the
 * lines and the title count. Menu visibility depends on the current page and the number of checked
 * documents.
 */
package com.velravik.droidcatalog;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CDocs;
import com.velravik.droidcatalog.DB.CDocsLin;
import com.velravik.droidcatalog.DB.CF2Adapter;
import com.velravik.droidcatalog.DB.CTicket;
import com.velravik.droidcatalog.DB.CatalogPage;
import com.velravik.droidcatalog.DB.CustomViewPager;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.EReadMaster;
import com.velravik.droidcatalog.DB.ISearch;

public class ADocList  extends FragmentActivity
{
	/**
	 * Created while the activity is constructed on the UI thread, so runnables that the worker in
	 * Accion posts here run on the UI thread.
	 */
	Handler HD=new Handler();
	/**
	 * Both connections target LIB.CURRENT and differ only in the last constructor flag; DB does
	 * the reads, deletes, sends and prints, and DBI is only handed to the pages.
	 */
	DBEmp DB=null;
	DBEmp DBI=null;
	MyAdapter PAGES=null;
	CustomViewPager vpage=null;
	Resources RES=null;
	ActionBar BAR=null;
	MyCheck CHECKER=null;
	/**
	 * Set by the context menu and read by menu item 6.
	 */
	CDocs doc_sel=null;
	/**
	 * The document shown on page 1 and its lines, cached so RefreshLines() can redraw without
	 * another read.
	 */
	CDocs last=null;
	CDocsLin[] lastl=null;

	@Override
    public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
		// Rotation can rebuild page 1, so the cached lines are fed to it again.
		RefreshLines();
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.adoclist);
      DB=new DBEmp(this,LIB.CURRENT,false);
      DBI=new DBEmp(this,LIB.CURRENT,true);
      RES=getResources();
      CHECKER=new MyCheck();
      this.BAR=getActionBar();
      BAR.setTitle(R.string.doc_list);
      BAR.show();
      
      PAGES=new MyAdapter(this);
      vpage=(CustomViewPager)findViewById(R.id.vpage);
	  vpage.setAdapter(PAGES);
	  vpage.setPagingEnabled(false);//le quito ESTO PARA QUE NO MUEVA CON EL DEDO ENTRE PAGINAS
      vpage.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{      
			public void onPageScrollStateChanged(int arg0){}
			public void onPageSelected(int arg0){}
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{    			
	        	// Intermediate scroll offsets are ignored, so this acts only once the pager rests
	        	// on a page. Swiping is allowed only from page 1, so reaching page 1 takes a tap
	        	// on a document.
	        	if(arg1!=0 && arg1!=1) return;
	        	if(arg0==0) vpage.setPagingEnabled(false);
	        	else vpage.setPagingEnabled(true);
	        	invalidateOptionsMenu();
			}
		});
	  
	  DLicencia.ShowIfNeed(this,HD,false);
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Cleared first so that any early return leaves no stale selection for item 6.
		doc_sel=null;
		CF2Adapter a=(CF2Adapter)((ListView)v).getAdapter();
		if(a==null) return;
		if(v.getId()!=R.id.ldocs) return;
		
		doc_sel=(CDocs)a.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		if(doc_sel==null) return;
        // Group, id and order are all 6, and onMenuItemSelected handles id 6.
        menu.add(6,6,6,RES.getString(R.string.abrir_doc));
	}
	
	void RefreshLines()
	{
		// There is nothing to redraw until a document has been tapped.
		if(last==null || lastl==null) return;
		
		// getItemIfExists avoids creating page 1 only to refresh it.
		CatalogPage page=(CatalogPage) PAGES.getItemIfExists(1);
		if(page!=null) page.RefreshList(last,lastl,DBI);
	}
	
	void RefreshLines(ISearch li)
	{
		// getItem creates page 1 if the pager has not built it yet.
		CatalogPage page=(CatalogPage) PAGES.getItem(1);
		CDocs doc=(CDocs)li; 

		// Tapping the same document again (equal SERIE and NDOC) keeps the cached lines and skips
		// the database read.
		if(last!=null && last.SERIE==doc.SERIE && last.NDOC==doc.NDOC) return;
		last=doc;
		lastl=CDocsLin.Get(DB,String.valueOf(doc.SERIE),String.valueOf(doc.NDOC),"",EReadMaster.ID,0); 
		page.RefreshList(doc,lastl,DBI);
	} 
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater=getMenuInflater();		
		inflater.inflate(R.menu.adoclist,menu);

		// Menu items are addressed by position. Items 0 and 2 need page 0 with at least one
		// checked document, and item 1 also needs HAS_SECTORES. Items 3 and 4 need only page 0.
		// With 3 checked and no sectors, items 0, 2, 3 and 4 show; on page 1 all five are hidden.
		CatalogPage page=(CatalogPage) PAGES.getItemIfExists(0);
		boolean isf=(vpage.getCurrentItem()==0);
		boolean isf0=(isf && page!=null && page.elige!=null && page.elige.size()>0);
		
		menu.getItem(0).setVisible(isf0);
		menu.getItem(1).setVisible(isf0 && LIB.CURRENT.HAS_SECTORES);
		menu.getItem(2).setVisible(isf0);
		menu.getItem(3).setVisible(isf);
		menu.getItem(4).setVisible(isf);
		return true;
	}
	
	@Override
	public void onBackPressed()
	{
		this.CloseByBack();
	}
	
	/**
	 * Returns false when it only moved back to the list, or true when it finished the activity.
	 */
	boolean CloseByBack()
	{
		if(vpage.getCurrentItem()==1)
		{
			vpage.setCurrentItem(0,true);
			return false;
		}
		finish();
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId,MenuItem item)
	{
		int id=item.getItemId();
		switch(id)
		{
			case 6:
				if(doc_sel==null) return true;
				// Opens the selected document by series and number; request code 666 makes
				// onActivityResult reload afterwards.
				Intent intent=new Intent(this,ACatalog.class);
				intent.putExtra("SER",String.valueOf(doc_sel.SERIE));
				intent.putExtra("DOC",String.valueOf(doc_sel.NDOC)); 
				startActivityForResult(intent,666);
				return true;
			case  R.id.menu_back:
				CloseByBack();
				return true;
			case  R.id.menu_send:
				Accion(1);
				return true;
			case  R.id.menu_delete:
				Accion(0);
				return true;
			case  R.id.menu_print:
				Accion(2); 
				return true;
			case  R.id.menu_show_hide:
				CatalogPage page=(CatalogPage) PAGES.getItemIfExists(0);
				page.ShowHideFilter();
				return true;
			case  R.id.menu_check_all:
				page=(CatalogPage) PAGES.getItemIfExists(0);
				page.CheckAll();
				return true;
			default:
				return super.onMenuItemSelected(featureId,item);
		}
	}
   
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		// Any result code reloads, because the opened document may have changed.
		if(requestCode==666) RecallAll();
	}
	
	/**
	 * acc selects the action: 0 deletes, 1 sends, 2 prints, matching DocAcc.
	 */
	void Accion(final int acc)
	{
		final CatalogPage page=(CatalogPage) PAGES.getItemIfExists(0);
		if(page==null || page.elige==null) return;
		final int s=page.elige.size();
		if(s<=0) return;
		// The checked documents are copied into an array, so the worker processes the set that
		// existed when the dialog opened.
		final CDocs[] monitor=page.elige.toArray(new CDocs[s]);
		final String ftit=RES.getString(R.string.atencion);
		String tit="";
		String f="";
		int ti=0;
		String fmsg;
		
		switch(acc)
	    {
			case 0:
				f=RES.getString(R.string.del_docs);
				ti=R.string.menu_del;
				break;
			case 1:
				f=RES.getString(R.string.send_docs);
				ti=R.string.enviar;
				break;
			case 2:
				f=RES.getString(R.string.print_docs);
				ti=R.string.print;
	    	break;
	    }		
		// %0 becomes the count, and %1/%2 become lower- and upper-case plural suffixes. For
		// example, a template "Delete %0 document%1?" with s=3 yields "Delete 3 documents?", and
		// with s=1 "Delete 1 document?".
		tit=f.replace("%0",String.valueOf(s));
		if (s==1) f=tit.replace("%1","").replace("%2","");
		else f=tit.replace("%1","s").replace("%2","S");
		
		fmsg=f;
		AlertDialog.Builder bu1=new AlertDialog.Builder(this);
		bu1.setCancelable(false); 
		bu1.setTitle(RES.getString(ti));
		View vdlg=View.inflate(this,R.layout.adoclist_dialog_send,null);
		final ProgressBar pg_bar=(ProgressBar)vdlg.findViewById(R.id.pg_bar);
		final View tyasend=vdlg.findViewById(R.id.tyasend);
		boolean enviado=false;
		pg_bar.setMax(monitor.length);
		TableLayout tb=(TableLayout)vdlg.findViewById(R.id.tb_lay);
		// Rows are added in reverse array order, and the worker walks the same order. Each row's
		// status view is kept in VIEW_TAG so the worker can mark it.
		for(int i=monitor.length-1;i>=0;i--)
		{
			CDocs l=monitor[i];
			TableRow row=new TableRow(this);
			row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT));
			// "*" flags documents already sent.
			tit=l.GetCode1()+"-"+l.GetCode2()+" "+(l.ENVIADO ? "*" : "")+" "+l.CTA_FIS;
			if(l.ENVIADO) enviado=true;
			TextView t=new TextView(this);
			t.setText(tit);
			TextView r=new TextView(this);
			r.setText("--");
			r.setTypeface(null,Typeface.BOLD);
			r.setPadding(20,0,0,0);
			row.addView(t);
			row.addView(r);
			tb.addView(row);
			l.VIEW_TAG=r;
		}
		// The warning appears only when sending and at least one document was already sent.
		if(acc==1 && enviado) tyasend.setVisibility(View.VISIBLE);
			
		bu1.setNegativeButton(R.string.cancel,null);
		bu1.setView(vdlg);
		// The dialog must be shown before getButton can return its buttons.
		final AlertDialog alert=bu1.show(); 
		alert.setCanceledOnTouchOutside(true);

		final Button ngButton=alert.getButton(DialogInterface.BUTTON_NEGATIVE);
		// Runs on a worker thread; UI updates are posted to the handler
		final Runnable r = new Runnable()
		{ 
			int mx=monitor.length;
			
			@Override 
			public void run() {
				Runnable incrementProgress = new Runnable() {
					public void run() {
						pg_bar.incrementProgressBy(1);
					}
				};
				// DocAcc blocks on this worker thread. Progress and the OK/ERROR mark for each
				// document are posted to the UI thread.
				for(int i=this.mx-1;i>=0;i--)
				{ 
					CDocs l=monitor[i];
					boolean ok=DocAcc(l,acc);
					HD.post(incrementProgress);
					
					final TextView r=(TextView)l.VIEW_TAG;
					Runnable upd = ok ? new Runnable() { @Override public void run(){r.setText("OK");}} :
						new Runnable() {@Override public void run(){r.setText("ERROR");}};
					HD.post(upd); 
				}
				// After the last document, the list is reloaded and only Cancel is re-enabled, so
				// OK stays disabled and the batch cannot run twice.
				HD.post(new Runnable(){@Override public void run(){ RecallAll();alert.setCanceledOnTouchOutside(true);ngButton.setEnabled(true);}}); 
			}
		};
		
		
		final String fftit=ftit;
		// No positive button was set on the builder, so its hidden button is made visible and
		// given a listener directly. A listener set this way does not dismiss the dialog, which
		// stays open to show progress.
		final Button okButton=alert.getButton(DialogInterface.BUTTON_POSITIVE);  
		okButton.setText(R.string.ok); 
		okButton.setVisibility(View.VISIBLE);
		okButton.setOnClickListener(new View.OnClickListener()
		{
		    @Override
		    public void onClick(View v)
		    { 
		    	DialogInterface.OnClickListener yesa=new DialogInterface.OnClickListener()
		    	{ 
		    		@Override
		    		public void onClick(DialogInterface dialog,int which)
		    		{
		    			// Locks the dialog while the worker runs.
		    			alert.setCanceledOnTouchOutside(false); 
		    			okButton.setEnabled(false);
		    			ngButton.setEnabled(false); 
		    			new Thread(r).start();
		    		}
		    	}; 
		    	LIB.ShowConfirm(ADocList.this, fftit,fmsg, acc==0/*eliminar*/, yesa, null);
			}
		});
	}
	
	/**
	 * Rebuilds the document list, re-reads the lines of the last shown document, redraws page 1
	 * and resets the title to the current checked count, which is 0 when page 0 does not exist.
	 */
	void RecallAll()
	{
		CatalogPage page=(CatalogPage) PAGES.getItemIfExists(0);
		if(page!=null) page.InitDocFilter(this,HD,DB,DBI,CHECKER);
		if(last!=null) lastl=CDocsLin.Get(DB,String.valueOf(last.SERIE),String.valueOf(last.NDOC),"",EReadMaster.ID,0);
		RefreshLines();
		CHECKER.OnCheck(page!=null && page.elige!=null ? page.elige.size():0,null,false); 
		invalidateOptionsMenu();
	}
	
	/**
	 * Delete removes the header and then its lines and always reports success. Send and print
	 * succeed unless they return ESendType.ERROR, and any other acc returns false.
	 */
	boolean DocAcc(CDocs doc,int acc)
	{
		switch(acc)
		{
			case 0:
				CDocs.Delete(DB,doc);
				CDocsLin.Delete(DB, doc);
				return true;
			case 1: 
				return (doc.SendDocSync(this,DB)==CTicket.ESendType.ERROR ? false : true);
			case 2:
				return (doc.PrintDocSync(this,DB)==CTicket.ESendType.ERROR ? false : true);
			default:
				return false;
		}
	}
	
	/**
	 * Shows the checked count in the title, e.g. 4 checked gives the plain title followed by "
	 * (4)". A count of 0 restores the plain title.
	 */
	public class MyCheck implements CF2Adapter.OnCheckedChanged
	{
		@Override
		public void OnCheck(int count,ISearch item,boolean chk)
		{
			if(count==0) BAR.setTitle(R.string.doc_list);  
			else BAR.setTitle(RES.getString(R.string.doc_list)+" ("+String.valueOf(count)+")");
			invalidateOptionsMenu();
		}	
	}
	
	/**
	 * Caches each created fragment in PAG by position, so getItem returns the same CatalogPage
	 * each time. getItemIfExists never creates one.
	 */
	public class MyAdapter extends FragmentStatePagerAdapter
	{
		ADocList _ac=null;
		SparseArray<Fragment> PAG=new SparseArray<Fragment>();
		public MyAdapter(ADocList ac)
		{
			super(ac.getSupportFragmentManager());
			_ac=ac;
		}
		
		public Fragment getItemIfExists(int pos)
		{
			Fragment frg=PAG.get(pos);
			if(frg!=null) return frg;
			return null;
		}
		
		@Override
		public Fragment getItem(int pos)
		{
			Fragment frg=PAG.get(pos);
			if(frg!=null) return frg;
			// Only page 0 gets a creation callback. It wires the context menu, the filter and item
			// taps on its list; page 1 gets null.
			CatalogPage.OnCreate onc=(pos==0 ? new CatalogPage.OnCreate()
			{
				@Override
				public void Created(CatalogPage cp,View v)
				{
					registerForContextMenu(cp.ldocs);
					cp.ldocs.setOnCreateContextMenuListener(ADocList.this);
					cp.InitDocFilter(ADocList.this,HD,DB,DBI,CHECKER);
					cp.ldocs.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
						@Override
						public void onItemClick(AdapterView<?> parent,View arg1,int arg2,long arg3)
						{
							CF2Adapter a=(CF2Adapter)parent.getAdapter();
							if(a==null) return;
							ISearch li=(ISearch)a.getItem(arg2);
							RefreshLines(li);
							// Lines are loaded before the pager animates to page 1.
							vpage.setCurrentItem(1,true);
						}			
					});
				}
			} : null);
			Fragment fr=new CatalogPage(_ac,(pos==0 ? 2 : 0),onc);
			PAG.append(pos,fr);
		    return fr;
		}
		
		@Override
	    public int getCount()
		{
			return(2);
		}
		
	}
	
 }
