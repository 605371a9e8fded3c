/*
 * Edits OP, an ordered comma-separated list of action codes received in the intent, and shows the
 * resolved actions in a grid. Codes can be appended from actions not yet shown, replaced wholesale
 * by a company's MENUS string, or removed one at a time in delete mode. LoadData always
 * re-resolves OP into a new grid adapter, so each change to OP is followed by it. Save rebuilds OP
 * from the grid and returns it as the "OP" result.
 */
package com.velravik.droidcatalog;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CAccion;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.DBGen;

import java.util.ArrayList;
import java.util.List;

public class AEditMenu extends Activity
{
	GridView grid=null;
	/**
	 * Delete mode; the menu toggles it, and back leaves it before leaving the activity.
	 */
	boolean eliminar=false;
	String OP="";
	/**
	 * Company index from the "EM" extra, passed to EmpGet.
	 */
	int eindex=-1;
	/**
	 * Every available action, with logos scaled to 70 pixels, loaded once.
	 */
	CAccion[] itmall=null;
	/**
	 * Companies, loaded lazily by GetEmps.
	 */
	CEmpresas[] empall=null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aeditmenu);
		grid=(GridView)findViewById(R.id.grid);
		ActionBar abar=getActionBar();
		abar.show();
		abar.setTitle(R.string.menu_config);
		Bundle xtra=getIntent().getExtras();
		if(xtra!=null)
		{
			OP=xtra.getString("OP");
			// getInt yields 0 when "EM" is absent.
			eindex=xtra.getInt("EM");
		}
		if(itmall==null)
		{
			itmall=CAccion.GetAll(this,false);
			for(int i=0;i<itmall.length;i++)
				itmall[i].LOGO=resize(itmall[i].LOGO,70);
		}
		LoadData();
	}
	
	@Override
	public void onBackPressed()
	{
		if(eliminar)
		{
			eliminar=false;
			LoadData();
			return; 
		}
		super.onBackPressed();
	}
	
	public void LoadData()
	{
		CAccion[] mn=CEmpresas.GetMenus(OP,this,false,false);
		AdaptWallet acadb=new AdaptWallet(this,eliminar,mn);
		grid.setAdapter(acadb);
		invalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater=getMenuInflater();		
		inflater.inflate(R.menu.aedit_menu,menu);
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId,MenuItem item)
	{
		int id=item.getItemId();
		if(id==R.id.menu_back)
		{
			finish();
			return true;
		}
		if(id==R.id.menu_save)
		{
			Save();
			return true;
		}
		if(id==R.id.menu_new)
		{
			Add();
			return true;
		}
		if(id==R.id.menu_imp)
		{
			Imp();
			return true;
		}
		if(id==R.id.menu_del)
		{
			eliminar=!eliminar;
			LoadData();
			return true;
		}
		return super.onMenuItemSelected(featureId,item);
	}
	
	/**
	 * Expects a BitmapDrawable and scales it to a taz by taz square, ignoring the aspect ratio.
	 */
	Drawable resize(Drawable drwb,int taz)
	{
		if(drwb==null) return null;
		Bitmap bitmapOrg=((BitmapDrawable)drwb).getBitmap();
    	Bitmap bitmapFin=Bitmap.createScaledBitmap(bitmapOrg,taz,taz,false);
		return(new BitmapDrawable(bitmapFin));
	}
	
	void Add()
	{
		final List<CAccion>items=new ArrayList<CAccion>();
		AdaptWallet adp=(AdaptWallet)grid.getAdapter();
		for(int i=0;i<itmall.length;i++)
		{
			CAccion e=itmall[i];
			boolean nodoy=true;
			// Membership is by COD; nodoy stays true when the action is not in the grid yet.
			for(int n=0;n<adp.ROWS.length;n++) if(adp.ROWS[n].COD==e.COD){nodoy=false;break;}
			if(nodoy) items.add(e);
		}
		// With every action already shown, no dialog opens.
		if(items.size()<=0) return;
		
		ArrayAdapter vad=new ArrayAdapter<CAccion>(this,android.R.layout.select_dialog_item,android.R.id.text1,items)
		{
			public View getView(int position,View convertView,ViewGroup parent)
			{
				final CAccion e=items.get(position);
				// 10dp converted to pixels and rounded, e.g. density 2.0 gives 20.5, which becomes
				// 20.
				int dp3=(int)(10*getResources().getDisplayMetrics().density+0.5f);
				
				View view=super.getView(position,convertView,parent);
				TextView textView=(TextView) view.findViewById(android.R.id.text1);
				textView.setCompoundDrawablesWithIntrinsicBounds(e.LOGO,null,null,null);
				textView.setCompoundDrawablePadding(dp3);
				textView.setText(e.LONG_NAME);
				return view;
			}
		};
		
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.add_new);
		builder.setAdapter(vad,new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog,int which)
			{
				// Appends the chosen code with a comma, e.g. "3,7" plus 12 gives "3,7,12".
				OP=OP+(OP.length()==0 ? "" : ",") +String.valueOf(items.get(which).COD);
				LoadData();
			}
		});
		builder.show();
	}
		
	void Imp()
	{
		GetEmps();
		final CEmpresas[] items=empall;
		ArrayAdapter vad=new ArrayAdapter<CEmpresas>(this,android.R.layout.select_dialog_item,android.R.id.text1,items)
		{
			public View getView(int position,View convertView,ViewGroup parent)
			{
				final CEmpresas e=items[position];
				int dp3=(int)(10*getResources().getDisplayMetrics().density+0.5f);
				
				View view=super.getView(position,convertView,parent);
				TextView textView=(TextView) view.findViewById(android.R.id.text1);
				textView.setCompoundDrawablesWithIntrinsicBounds(e.DLOGO,null,null,null);
				textView.setCompoundDrawablePadding(dp3);
				textView.setText(e.NAME);
				return view;
			}
		};
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setTitle(R.string.menu_imp);
		builder.setAdapter(vad,new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog,int item) 
		{
			// Replaces the whole list with the chosen company's menu string.
			OP=items[item].MENUS;
			LoadData();
		}});
		builder.show();
	}
	
	/**
	 * Loads the companies once and reports whether there are any; the result decides whether the
	 * import item shows.
	 */
	boolean GetEmps()
	{
		if(empall==null)
		{
			DBGen mydb=new DBGen(this);
	        empall=mydb.EmpGet("",eindex);
	        mydb.Close();
	        for(int i=0;i<empall.length;i++)
	        {
	        	empall[i].PrepareDLOGO(this);
	        	empall[i].DLOGO=resize(empall[i].DLOGO,70);
	        }
		}
        return (empall!=null && empall.length>0);
	}
	
	/**
	 * Drops the tapped row from OP. If nothing is left, it leaves delete mode and opens the add
	 * dialog.
	 */
	void Delete(int item)
	{
		RegenerateOP(item);
		LoadData();
		if(OP.length()==0)
		{
			eliminar=false;
			Add();
		}
		invalidateOptionsMenu();
	}
	
	void Save()
	{
		// -1 matches no index, so every row is kept.
		RegenerateOP(-1);
		Intent resultIntent=new Intent();
		resultIntent.putExtra("OP",OP);
		setResult(Activity.RESULT_OK,resultIntent);
		finish();
	}
	
	/**
	 * Rebuilds OP from the grid rows, skipping index item, e.g. codes 3,7,12 with item 1 give
	 * "3,12".
	 */
	public void RegenerateOP(int item) 
	{
		AdaptWallet atas=(AdaptWallet)grid.getAdapter();
		OP="";
		for(int i=0;i<atas.ROWS.length;i++)
		{
			if(i==item) continue;
			OP=OP + (OP.length()==0 ? "" : ",") + String.valueOf(atas.ROWS[i].COD);
		}
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		AdaptWallet atas=(AdaptWallet)grid.getAdapter();
		// Items are addressed by position: item 0 is enabled only while some action is not in the
		// grid, item 1's title follows delete mode, and item 2 shows only if there are companies.
		menu.getItem(0).setEnabled(atas.ROWS.length!=itmall.length);
		menu.getItem(1).setTitle(eliminar ? R.string.menu_ndel : R.string.menu_del);
		menu.getItem(2).setVisible(GetEmps());
        return true;
    }
	
	/**
	 * Inflates a new row for every position. Delete mode is read from the activity's eliminar
	 * field.
	 */
	class AdaptWallet extends ArrayAdapter<CAccion>
	{
		public CAccion[] ROWS=null;
		Activity context;
		boolean indel=false;

		public AdaptWallet(Activity context, boolean indel,CAccion[] data)
		{
			super(context, R.layout.list_aemp,data);
			this.indel=indel;
			this.context=context;
			this.ROWS=data;
		}

		@Override
		public View getView(final int position,View convertView,ViewGroup parent)
		{
			LayoutInflater inflater=context.getLayoutInflater();
			View row=inflater.inflate(R.layout.list_aemp,null);
			CAccion rows=ROWS[position];
			
			TextView lname=(TextView)row.findViewById(R.id.lname);
			ImageView logo=(ImageView)row.findViewById(R.id.logo);
			if(rows.LOGO!=null) logo.setImageDrawable(rows.LOGO);
			lname.setText(rows.NAME);
			if(eliminar)
			{
				ImageView idel=(ImageView)row.findViewById(R.id.idel);
				idel.setVisibility(View.VISIBLE);
				// ImageView alpha runs from 0 to 255, so 90 dims the logo to about a third.
				logo.setAlpha(90);
				idel.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// position is captured per row, so each icon deletes its own row.
						Delete(position);
					}
				});
			}
			return row;
		}
	}
}
