/*
 * Edits one company record. onCreate loads the record named by the "ID" extra or builds a new one,
 * copies its fields into the form, and wires up the buttons and text watchers. Each watched edit
 * reruns ValidateSave, which colours mismatched password pairs, adds a scheme to the web fields,
 * and enables the save and two test buttons. Save copies the form back into EMP, stores it,
 * empties the MD5 table and finishes. Test and TestFTP check connections on worker threads and
 * post toasts through handler. The logo and the menu string come back from other activities
 * through onActivityResult.
 */
package com.velravik.droidcatalog;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.DBGen;
import com.velravik.droidcatalog.DB.DBMysql;
import com.velravik.droidcatalog.DB.FTPConfig;
import com.velravik.droidcatalog.DB.MD5Table;

import java.util.Iterator;

import org.apache.commons.net.ftp.FTPFile;

public class AEmpresa extends Activity
{
	//DECLARE
	Button beditmenu;
	Button bsave;
	Button btest;
	Button bftptest;
	Button bimage_set;
	EditText tname;
	EditText tcif;
	EditText tinfo;
	EditText tphone;
	EditText tweb;
	EditText tpwd_enter1;
	EditText tpwd_enter2;
	EditText tpwd_admin1;
	EditText tpwd_admin2;
	EditText tpwd_lock1;
	EditText tpwd_lock2;
	EditText tdesc_g1;
	EditText tdesc_g2;
	EditText tdesc_g3;	
	CheckBox cpuede_00;
	CheckBox cpuede_01;
	CheckBox cpuede_02;
	CheckBox cpuede_03;
	EditText thost;
	EditText tuser;
	EditText tpwd;
	EditText tport;
	EditText tbbdd;	
	EditText tfiltro;
	EditText turlok;
	CheckBox cssend;	
	EditText tftp_host;
	EditText tftp_user;
	EditText tftp_pwd;
	EditText tftp_port;
	EditText tftp_path;
	ImageView logo;
	//CLASES
	DBGen DB = null;
	Resources res = null;
	//VARIABLES
	boolean is_new = false;
	/**
	 * The record being edited: a fresh CEmpresas, replaced by the loaded row when editing; Save
	 * writes the form into it.
	 */
	CEmpresas EMP = new CEmpresas();
	/**
	 * Set only by SetImage and passed to EmpSave, so the logo is saved only after a new picture
	 * has been chosen here.
	 */
	boolean SAVE_IMG = false;
	boolean primera = true;	
	/**
	 * Taken from the "REL" extra; when true, Save and Delete start AMain instead of only setting a
	 * result.
	 */
	boolean reload = false;
	/**
	 * Created on the UI thread, so the workers in Test and TestFTP post their toasts through it.
	 */
	final Handler handler = new Handler();

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aempresa);
        // Stays -1 without extras, which marks a new record below.
        int id=-1;
		Bundle extras = getIntent().getExtras(); 
		if (extras != null)
		{
			id = (int) extras.getInt("ID",id);
			reload = (boolean) extras.getBoolean("REL",reload);
		}
		is_new = (id>=0?false:true); 
		res = getResources();
		ActionBar actionbar = getActionBar();
		actionbar.show();
		DB = new DBGen(this);
		if (id>0)
		{
			//EDIT
			actionbar.setTitle(R.string.emp_edit);
			// EMP is replaced only by a single-row result; otherwise the fresh object's defaults
			// stay.
			CEmpresas[] emp = DB.EmpGet(String.valueOf(id));
			if (emp!=null && emp.length==1) EMP = emp[0];
		}
		else
		{
			//NEW
			actionbar.setTitle(R.string.emp_new);
			// A new record gets its code from EmpGetNewID and the default menu string "1,34,0",
			// which EditMenu can later replace.
			EMP.COD = DB.EmpGetNewID();
			EMP.NAME = res.getString(R.string.new_emp_name);
			EMP.MENUS = "1,34,0";
		}
		beditmenu = (Button)findViewById(R.id.beditmenu);
		bsave = (Button)findViewById(R.id.bsave);
		btest = (Button)findViewById(R.id.btest);	
		bftptest = (Button)findViewById(R.id.bftptest);
		bimage_set = (Button)findViewById(R.id.bimage_set);
		tname = (EditText)findViewById(R.id.tname);
		tcif = (EditText)findViewById(R.id.tcif);
		tinfo = (EditText)findViewById(R.id.tinfo);
		tweb = (EditText)findViewById(R.id.tweb);
		tphone = (EditText)findViewById(R.id.tphone);
		tpwd_enter1 = (EditText)findViewById(R.id.tpwd_enter1);
		tpwd_enter2 = (EditText)findViewById(R.id.tpwd_enter2);
		tpwd_admin1 = (EditText)findViewById(R.id.tpwd_admin1);	
		tpwd_admin2 = (EditText)findViewById(R.id.tpwd_admin2);
		tpwd_lock1 = (EditText)findViewById(R.id.tpwd_lock1);	
		tpwd_lock2 = (EditText)findViewById(R.id.tpwd_lock2);
		tdesc_g1 = (EditText)findViewById(R.id.tdesc_g1);	
		tdesc_g2 = (EditText)findViewById(R.id.tdesc_g2);
		tdesc_g3 = (EditText)findViewById(R.id.tdesc_g3);
		cpuede_00 = (CheckBox)findViewById(R.id.cpuede_00);
		cpuede_01 = (CheckBox)findViewById(R.id.cpuede_01);
		cpuede_02 = (CheckBox)findViewById(R.id.cpuede_02);
		cpuede_03 = (CheckBox)findViewById(R.id.cpuede_03);
		thost = (EditText)findViewById(R.id.thost);
		tuser = (EditText)findViewById(R.id.tuser);
		tpwd = (EditText)findViewById(R.id.tpwd);
		tport = (EditText)findViewById(R.id.tport);
		tbbdd = (EditText)findViewById(R.id.tbbdd);		
		tfiltro = (EditText)findViewById(R.id.tfiltro);
		turlok = (EditText)findViewById(R.id.turlok);			
		cssend = (CheckBox)findViewById(R.id.cssend);
		tftp_host = (EditText)findViewById(R.id.tftp_host);
		tftp_user = (EditText)findViewById(R.id.tftp_user);
		tftp_pwd = (EditText)findViewById(R.id.tftp_pwd);
		tftp_port = (EditText)findViewById(R.id.tftp_port);
		tftp_path = (EditText)findViewById(R.id.tftp_path);
		logo = (ImageView)findViewById(R.id.logo);
		// Shared by the password, sync and FTP fields: any edit reruns ValidateSave(true), which
		// also invalidates the options menu so Save's enabled state follows the form.
		TextWatcher pwdTextWatch = new  TextWatcher() 
		{
			@Override
			public void afterTextChanged(Editable s) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) 
			{ 
				ValidateSave(true);
			}
		 };    
		 TextWatcher nameTextWatch = new  TextWatcher() 
		 {
				@Override
				public void afterTextChanged(Editable s) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
				@Override
				public void onTextChanged(CharSequence s, int start,int before, int count) 
				{
					ValidateSave(true);
					// Shows the required error while the name is blank and clears it only if one
					// is set.
					if (s.toString().trim().length()==0) tname.setError(res.getString(R.string.name_req));
					else if (tname.getError()!=null) tname.setError(null);
				}
		};    
		bsave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Save();
			}
		});	
		btest.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				Test();
			}
		});	
		bftptest.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				TestFTP();
			}
		});
		bimage_set.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// The image button opens the logo's context menu, which works only because of the
				// registerForContextMenu call below.
				openContextMenu(logo);
			}
		});
		beditmenu.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				EditMenu();
			}
		});		
		registerForContextMenu(logo);
		tname.addTextChangedListener(nameTextWatch);
		tpwd_enter1.addTextChangedListener(pwdTextWatch);
		tpwd_enter2.addTextChangedListener(pwdTextWatch);
		tpwd_admin1.addTextChangedListener(pwdTextWatch);
		tpwd_admin2.addTextChangedListener(pwdTextWatch);
		tpwd_lock1.addTextChangedListener(pwdTextWatch);
		tpwd_lock2.addTextChangedListener(pwdTextWatch);
		thost.addTextChangedListener(pwdTextWatch);	
		tuser.addTextChangedListener(pwdTextWatch);
		tport.addTextChangedListener(pwdTextWatch);
		tbbdd.addTextChangedListener(pwdTextWatch);
		tftp_port.addTextChangedListener(pwdTextWatch);
		tftp_user.addTextChangedListener(pwdTextWatch);
		tftp_host.addTextChangedListener(pwdTextWatch);
		//RECALL
		tname.setText(EMP.NAME);
		tcif.setText(EMP.CIF);
		tinfo.setText(EMP.INFO);
		tphone.setText(EMP.PHONE);
		tweb.setText(EMP.WEB);
		tpwd_enter1.setText(EMP.PWD_ENTER);
		tpwd_enter2.setText(EMP.PWD_ENTER);
		tpwd_admin1.setText(EMP.PWD_ADMIN);
		tpwd_admin2.setText(EMP.PWD_ADMIN);
		tpwd_lock1.setText(EMP.PWD_LOCK);	
		tpwd_lock2.setText(EMP.PWD_LOCK);	
		tdesc_g1.setText(EMP.DESC_G1);	
		tdesc_g2.setText(EMP.DESC_G2);
		tdesc_g3.setText(EMP.DESC_G3);
		// Positions 0 to 3 match the order in which Save writes the checkboxes back into PUEDES.
		cpuede_00.setChecked(EMP.Puede(0));
		cpuede_01.setChecked(EMP.Puede(1));
		cpuede_02.setChecked(EMP.Puede(2));
		cpuede_03.setChecked(EMP.Puede(3));
		thost.setText(EMP.SYNC_HOST);	
		tuser.setText(EMP.SYNC_LOGIN);
		tpwd.setText(EMP.SYNC_PWD);
		// Numeric values are shown as text, so a port of 0 appears as "0".
		tport.setText(String.valueOf(EMP.SYNC_PORT));
		tbbdd.setText(EMP.SYNC_BBDD);
		tfiltro.setText(String.valueOf(EMP.SYNC_FILTER));
		turlok.setText(EMP.SYNC_URLOK);
		cssend.setChecked(EMP.SYNC_SEND);
		tftp_host.setText(EMP.FTP_BAK.HOST);
		tftp_user.setText(EMP.FTP_BAK.USER);
		tftp_pwd.setText(EMP.FTP_BAK.PASSWORD);
		tftp_path.setText(EMP.FTP_BAK.PATH);
		tftp_port.setText(String.valueOf(EMP.FTP_BAK.PORT));
		if (is_new)
		{
			tname.selectAll();
			// A new record starts with "root" as its database user.
			tuser.setText("root");
		}
		RecallLogo();		
    }
    

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		if (v.getId() == R.id.logo)
		{
			menu.setHeaderTitle(res.getString(R.string.imagen_set));
			menu.setHeaderIcon(android.R.drawable.ic_menu_slideshow);
			// Gallery needs an SD card and camera depends on the device; the share and view items
			// appear only when a logo exists, and share also needs an SD card.
			boolean cansd = LIB.HasSD();
			MenuItem item1 = menu.add(Menu.NONE, 999, 999, res.getString(R.string.imagen_set_gal));
			item1.setEnabled(cansd);
		    MenuItem item2 = menu.add(Menu.NONE, 998, 998, res.getString(R.string.imagen_set_cam));
		    item2.setEnabled(LIB.HasCamera(this));
		    if (EMP.LOGO!=null)
		    {
		    	if (cansd)
		    	{
		    		MenuItem item3 = menu.add(Menu.NONE, 997, 997, res.getString(R.string.imagen_share));
		    		item3.setIcon(android.R.drawable.ic_menu_share);
		    	}
		    	MenuItem item4 = menu.add(Menu.NONE, 996, 996, res.getString(R.string.imagen_view));
		    	item4.setIcon(android.R.drawable.ic_menu_zoom);
		    }
		}
	}

	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		// Every item, with the current logo bytes, goes to LIB.LaunchGetMedia before the default
		// handling.
		LIB.LaunchGetMedia(this, item, EMP.LOGO);
		return super.onContextItemSelected(item);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results change nothing.
		if (resultCode!=RESULT_OK) return;
		// Code 10 is the one EditMenu uses; the returned "OP" string replaces EMP.MENUS, which
		// reaches storage only on Save.
		if (requestCode==10)
		{
			//RETURN
			String OP = intent.getStringExtra("OP");
			EMP.MENUS = OP;
			return;
		}
		//PICTURE
		Bitmap bitmap = LIB.GetMediaResult(this, requestCode, intent);
		if (bitmap!=null) SetImage(bitmap);
	}
	
	
	void SetImage(Bitmap bitmap)
	{
		// Reduced to 200x200 thumbnail bytes; a null result leaves the old logo and SAVE_IMG
		// untouched.
		byte[] img = LIB.Thumbnail(bitmap, 200, 200, false);
		if (img==null) return;
		EMP.LOGO = img;
		SAVE_IMG = true;
		RecallLogo();
	}	
	
	
	void RecallLogo()
	{
		// A missing or empty logo shows the launcher icon.
		if (EMP.LOGO==null || EMP.LOGO.length==0) logo.setImageResource(R.drawable.ic_launcher);
		else
		{
			Bitmap field = BitmapFactory.decodeByteArray(EMP.LOGO, 0, EMP.LOGO.length);
			logo.setImageBitmap(field);
			field = null;
		}
	}
	
	
	void TestFTP()
	{
		// Built from the form, not from EMP, so unsaved edits are what gets tested.
		final FTPConfig cfg = new FTPConfig();
		// An unparseable port leaves FTPConfig's own port value.
		try{cfg.PORT = Integer.parseInt(tftp_port.getText().toString());}catch(Exception e){}
		cfg.HOST = tftp_host.getText().toString();
		cfg.USER = tftp_user.getText().toString();
		cfg.PASSWORD = tftp_pwd.getText().toString();
		cfg.PATH = tftp_path.getText().toString();
		String sfilter = String.valueOf(tfiltro.getText().toString());
		// The "#FILTER#" placeholder in the path is replaced by the filter field passed through
		// LIB.StrCero with 5.
		cfg.PATH = cfg.PATH.replace("#FILTER#",LIB.StrCero(sfilter, 5));
		final ProgressDialog pgd = ProgressDialog.show(this, null, res.getString(R.string.waiting), true);
		pgd.show();
		Runnable background = new Runnable() 
		{
			@Override
			public void run() 
			{
				// Runs on the worker thread. A null result counts as a failure; otherwise the
				// entry count fills %0, so 3 files gives the success text with "3".
				FTPFile[] result = cfg.GetFiles();
				if (result!=null)
				{
					final int sz = result!=null ? result.length: -1;
					handler.post(new Runnable() 
					{ 
						public void run()
						{
							LIB.ShowToast(AEmpresa.this, res.getString(R.string.ftp_ok).replace("%0",String.valueOf(sz)), LIB.EToast.OK);
						};
					});
				}
				else
				{
					handler.post(new Runnable() 
					{ 
						public void run()
						{
							LIB.ShowToast(AEmpresa.this, res.getString(R.string.conex_error), LIB.EToast.ERROR);
						};
					});						
				}
				pgd.dismiss();
			}
		};
		new Thread(background).start();
	}
	
	
	void Test()
	{
		int i3int = 0;
		// An unparseable port stays 0.
		try{i3int = Integer.parseInt(tport.getText().toString());}catch(Exception e){}
		// Copied into finals so the worker can use values read on the UI thread.
		final int iport = i3int;
		final String fhost = thost.getText().toString();
		final String bbdd = tbbdd.getText().toString();
		final String user = tuser.getText().toString();
		final String pwd = tpwd.getText().toString();	
		final ProgressDialog pgd = ProgressDialog.show(this, null, res.getString(R.string.waiting), true);
		pgd.show();
		Runnable background = new Runnable() 
		{
			@Override
			public void run() 
			{
				// Several hosts may be given separated by '/'; the first that opens is used
				TextUtils.StringSplitter sp = new TextUtils.SimpleStringSplitter('/');
				sp.setString(fhost);
				DBMysql DBMYSQL = null;
				boolean ok = false;
				Iterator<String> it = sp.iterator();
				while (it.hasNext()) 
				{
					String pos = it.next();
					try
					{
						// Each host is tried with the same port, database, user and password, and
						// exceptions are logged; "a/b" tries a and then b, stopping at the first
						// Open that returns true.
						DBMYSQL = new DBMysql(pos, iport, bbdd, user, pwd);
						ok = DBMYSQL.Open();
						if (ok) break;
					}
					catch(Exception f)
					{
						Log.e("ERROR", f.toString());
					}
				}
				if (ok)
				{
					// Read from the open connection, so the toast names the host that answered.
					final String HOST_CHECK = DBMYSQL.getHost();
					// The SHOW TABLES count fills %0 and the host fills %1.
					final int sz = DBMYSQL.Get("SHOW TABLES", null);
					handler.post(new Runnable() 
					{ 
						public void run()
						{
							String str = res.getString(R.string.bbdd_ok);
							str = str.replaceAll("%0", String.valueOf(sz));
							str = str.replaceAll("%1", HOST_CHECK);
							LIB.ShowToast(AEmpresa.this, str, LIB.EToast.OK);
						};
					});
				}
				else
				{
					handler.post(new Runnable() 
					{ 
						public void run()
						{
							LIB.ShowToast(AEmpresa.this, res.getString(R.string.conex_error), LIB.EToast.ERROR);
						};
					});						
				}
				if (DBMYSQL!=null) DBMYSQL.Close();
				DBMYSQL=null;
				pgd.dismiss();
			}
		};
		new Thread(background).start();
	}
	
	
	@Override
	protected void onStop() 
	{
		super.onStop();
		// DB is closed each time the activity stops.
		DB.Close();
	}
	
	
	//MENU ACTION
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.aempresa, menu);	
		return true;
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) 
	{
		int id = item.getItemId();
		if (id==R.id.menu_back)
		{
			finish();
			return true;
		}
		if (id==R.id.menu_save)
		{
			Save();
			return true;
		}
		if (id==R.id.menu_delete)
		{
			Delete();
			return true;
		}
		if (id==R.id.menu_edit_menu)
		{
			EditMenu();
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
	}	
	
	
	void EditMenu()
	{
		// Passes the current menu string and company code; request code 10 is matched in
		// onActivityResult.
		Intent i = new Intent(this, AEditMenu.class);
		i.putExtra("OP", EMP.MENUS);
		i.putExtra("EM", EMP.COD);
		startActivityForResult(i, 10);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Items are reached by their position in R.menu.aempresa. Passing false avoids
		// invalidating the menu again while it is being prepared, and item 2 is hidden for new
		// records.
		menu.getItem(0).setEnabled(ValidateSave(false));
		menu.getItem(2).setVisible(!is_new);
		return true;
	}
	
	
	boolean Save()
	{
		// Nothing is copied or stored unless the name is present and every password pair matches.
		if (!ValidateSave(true)) return false;
		EMP.NAME = tname.getText().toString();
		EMP.CIF = tcif.getText().toString();
		EMP.INFO = tinfo.getText().toString();
		EMP.PHONE = tphone.getText().toString();
		EMP.WEB = tweb.getText().toString();
		EMP.PWD_ENTER = tpwd_enter1.getText().toString();
		EMP.PWD_ADMIN = tpwd_admin1.getText().toString();
		EMP.PWD_LOCK = tpwd_lock1.getText().toString();
		EMP.DESC_G1 = tdesc_g1.getText().toString();
		EMP.DESC_G2 = tdesc_g2.getText().toString();
		EMP.DESC_G3 = tdesc_g3.getText().toString();
		// One character per checkbox in order, e.g. boxes 0 and 2 checked gives "1010".
		String puede = "";
		puede += cpuede_00.isChecked()?"1":"0";
		puede += cpuede_01.isChecked()?"1":"0";
		puede += cpuede_02.isChecked()?"1":"0";
		puede += cpuede_03.isChecked()?"1":"0";
		EMP.PUEDES = puede;
		// A filter that does not parse is stored as 0.
		try{EMP.SYNC_FILTER = Integer.parseInt(tfiltro.getText().toString());}
		catch(Exception e){EMP.SYNC_FILTER = 0;}
		EMP.SYNC_BBDD = tbbdd.getText().toString();
		EMP.SYNC_PWD = tpwd.getText().toString();
		EMP.SYNC_LOGIN = tuser.getText().toString();
		EMP.SYNC_HOST = thost.getText().toString();
		EMP.SYNC_URLOK = turlok.getText().toString();
		EMP.SYNC_SEND = cssend.isChecked();
		EMP.FTP_BAK.HOST = tftp_host.getText().toString();
		EMP.FTP_BAK.USER = tftp_user.getText().toString();
		EMP.FTP_BAK.PASSWORD = tftp_pwd.getText().toString();
		EMP.FTP_BAK.PATH = tftp_path.getText().toString();
		int ftpport;
		// The FTP and sync ports also fall back to 0 when they do not parse.
		try{ftpport = Integer.parseInt(tftp_port.getText().toString());}catch(Exception f){ftpport=0;};
		EMP.FTP_BAK.PORT = ftpport;
		int iport=0;
		try{iport = Integer.parseInt(tport.getText().toString());}catch(Exception e){iport=0;};
		EMP.SYNC_PORT = iport;
		// is_new chooses between inserting and updating, and SAVE_IMG decides whether the logo
		// bytes go with the save.
		boolean ok = DB.EmpSave(EMP, is_new, SAVE_IMG, true);
		if (ok)
		{
			//DELETE MD5 CACHE TABLE
			DBEmp NDB = new DBEmp(this, EMP, false);
			NDB.DeleteAll(MD5Table.TABLE_NAME);
			NDB.Close();
			NDB = null;
			// With reload, AMain is started; otherwise the caller gets RESULT_OK. The activity
			// finishes either way.
			if (reload) startActivity(new Intent(this, AMain.class));
			else setResult(RESULT_OK);
			finish();
			return true;
		}
		return false;
	}
	
	
	void Delete()
	{
		// Asks first. OK deletes by EMP.COD and finishes only if EmpDelete succeeds, and cancel
		// does nothing.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.eliminar)
        .setMessage(R.string.emp_del)
        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which) 
            {
            	boolean ok = DB.EmpDelete(EMP.COD, false);
            	if (ok) 
            	{
            		if (reload) startActivity(new Intent(AEmpresa.this, AMain.class));
            		setResult(RESULT_OK);
            		finish();
            	}
            }
        })
        .setNegativeButton(R.string.cancel, null).show();
	}
	
	
	/**
	 * Returns whether Save is allowed and updates colours and buttons as it goes; with msg true it
	 * also invalidates the options menu.
	 */
	boolean ValidateSave(boolean msg)
	{
		// An exact, case-sensitive comparison, so two empty fields count as a match.
		boolean pwd = tpwd_enter1.getText().toString().compareTo(tpwd_enter2.getText().toString())==0?true:false;
		boolean name = tname.getText().toString().trim().length()>0;
		boolean sync = true;
		// The database test needs a host of at least 5 characters and a non-empty user, port and
		// database name; the password is not checked.
		sync = (thost.getText().toString().length()<5?false:sync);
		sync = (tuser.getText().toString().length()<1?false:sync);
		sync = (tport.getText().toString().length()<1?false:sync);
		sync = (tbbdd.getText().toString().length()<1?false:sync);
		boolean ftp = true;
		// The FTP test follows the same rule for host, user and port, and the FTP password and
		// path are not checked.
		ftp = (tftp_host.getText().toString().length()<5?false:ftp);
		ftp = (tftp_user.getText().toString().length()<1?false:ftp);
		ftp = (tftp_port.getText().toString().length()<1?false:ftp);
		boolean pwda = tpwd_admin1.getText().toString().compareTo(tpwd_admin2.getText().toString())==0?true:false;
		boolean pwdl = tpwd_lock1.getText().toString().compareTo(tpwd_lock2.getText().toString())==0?true:false;
		// Fields of a mismatched pair turn red and fields of a matching pair turn black.
		tpwd_enter1.setTextColor(pwd?Color.BLACK:0xFFDF0101);
		tpwd_enter2.setTextColor(pwd?Color.BLACK:0xFFDF0101);
		tpwd_admin1.setTextColor(pwda?Color.BLACK:0xFFDF0101);	
		tpwd_admin2.setTextColor(pwda?Color.BLACK:0xFFDF0101);
		tpwd_lock1.setTextColor(pwdl?Color.BLACK:0xFFDF0101);	
		tpwd_lock2.setTextColor(pwdl?Color.BLACK:0xFFDF0101);
		String web = tweb.getText().toString();
		if (web.compareTo("")!=0 && !web.toUpperCase().startsWith("HTTP://") && !web.toUpperCase().startsWith("HTTPS://")) tweb.setText("http://"+web);
		web = turlok.getText().toString();
		if (web.compareTo("")!=0 && !web.toUpperCase().startsWith("HTTP://") && !web.toUpperCase().startsWith("HTTPS://")) turlok.setText("http://"+web);
		// Only the name and the password pairs decide saving; the sync and FTP flags just enable
		// their test buttons.
		boolean can = (pwd && name && pwda && pwdl);
		bsave.setEnabled(can);
		btest.setEnabled(sync);
		bftptest.setEnabled(ftp);
		if (msg) invalidateOptionsMenu();
		return can;
	}
	
	
		
}
