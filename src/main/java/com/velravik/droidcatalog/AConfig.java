/*
 * Edits the app's stored settings (name, e-mail, GPS flag, admin and entry passwords) and its
 * license serial, and moves settings and companies in and out of QR codes. onCreate loads the
 * saved config, or builds defaults from device info and the first account name shaped like an
 * e-mail, then fills the form and wires the listeners. License lookups and changes run on worker
 * threads and post their results back through HD to LicText, which alone redraws the license row.
 * QR export encrypts a line-based text and hands it to an external encoder app. Import decrypts a
 * scan, and ReadQR writes the result into LIB.CFG and the database.
 */
package com.velravik.droidcatalog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CConfig;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.DBGen;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class AConfig extends Activity{

	/**
	 * Opened in onCreate and closed in onStop; the static QR helpers receive it as a parameter
	 * instead of reading this field.
	 */
	DBGen DB = null;

	/**
	 * True when a saved config already existed or Save succeeded; StartMain opens AMain only in
	 * that case.
	 */
	boolean HAY = false;

	EditText tname = null;
	EditText tmail = null;
	CheckBox tgps_en = null;

	EditText tpwd_admin1 = null;
	EditText tpwd_admin2 = null;

	EditText tpwd_enter1 = null;
	EditText tpwd_enter2 = null;

	TextView tlic = null;
	ImageButton blic = null;

	/**
	 * Built while the activity is constructed on the main thread, so its posts run on the UI
	 * thread; the worker threads below use it to touch views.
	 */
	Handler HD = new Handler();

	Button bsave = null;

	Resources res = null;

	/**
	 * Redraws the license row from a serial, or shows the "add license" prompt when D is null. The
	 * button icon shows whether a click will delete or add a serial.
	 */
	void LicText(CConfig.Serial D)
	{
		if(D!=null) {
			String tmp = "";
			// For a demo serial the demo text is replaced, not appended to, while at most 60 days
			// have passed since install. Example: installed 45 days ago gives hasta 45, then 60-45
			// = 15, and lic_demox is shown with %0 set to 15. At 59 days the count is 1 and
			// lic_demo1 is used. Past 60 days the plain lic_demoe text stays.
			if(D.TipoSerial == CConfig.ELic.DEMO) {
				tmp="\n"+res.getString(R.string.lic_demoe);
				Date cy = Calendar.getInstance().getTime();
				Date ci = D.Instalado;
				long nd = cy.getTime()-ci.getTime();
				long hasta = TimeUnit.MILLISECONDS.toDays(nd);
				if(hasta<=60) {
					hasta = 60-hasta;
					tmp="\n"+res.getString(hasta==1 ?  R.string.lic_demo1: R.string.lic_demox).replace("%0", String.valueOf(hasta));
				}
			}
			tlic.setText(D.NumSerial + tmp);
			blic.setImageResource(android.R.drawable.ic_menu_delete);
			// A blocked serial is drawn in red whatever its type.
			if(D.Bloqueado) {
				tlic.setTextColor(Color.RED);
			} else {
				tlic.setTextColor(Color.WHITE);
			}
		} else {
			tlic.setText(R.string.licencia_add);
			tlic.setTextColor(Color.WHITE);
			blic.setImageResource(android.R.drawable.ic_menu_edit);
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aconfig);

		res=getResources();

        ActionBar ab = getActionBar();
        ab.show();
        ab.setTitle(R.string.menu_config);

		DB = new DBGen(this);

		CConfig Cfg = DB.CfgGet();
		// With no stored row, the form starts from defaults. An exception from the account lookup
		// is ignored, so EMAIL keeps its default.
		if(Cfg==null) {
			Cfg = new CConfig();
			Cfg.NOMBRE = LIB.GetInfo(this);
	        try {
	        	Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	        	Account[] accounts = AccountManager.get(this).getAccounts();
	        	for (Account account : accounts) {
	        		if (emailPattern.matcher(account.name).matches()) {
	        			Cfg.EMAIL = account.name;
	        			break;
	        		}
	        	}
	        } catch (Exception E){
	        }
		} else {
			HAY = true;
		}

		tname	= (EditText)findViewById(R.id.tname);
		tmail	= (EditText)findViewById(R.id.tmail);
		tgps_en	= (CheckBox)findViewById(R.id.tgps_en);

		bsave	= (Button)findViewById(R.id.bsave);

		blic	= (ImageButton)findViewById(R.id.blic);
		tlic	= (TextView)findViewById(R.id.tlic);
		TextView tmp=(TextView)findViewById(R.id.tid_hdw);
		tmp.setText(res.getString(R.string.id_hdw).replace("%0", LIB.ID));

		// Stays disabled until the background serial lookup has posted its result, so a click
		// cannot act on a state not yet loaded.
		blic.setEnabled(false);
		Runnable r0=new Runnable() {
			@Override
			public void run() {
				// GetSerial(true) runs off the UI thread; only its result crosses to the UI
				// through HD.
				final CConfig.Serial S = LIB.CFG == null ? null :  LIB.CFG.GetSerial(true);
				HD.post(new Runnable(){
					public void run(){
						LicText(S);
						// A serial reported as blocked is written back at once, so the stored
						// config records it.
						if(S!=null) {
							if(S.Bloqueado) {
								DB.CfgSave(LIB.CFG, true);
							}
						}
						blic.setEnabled(true);
					}
				});
			}
		};
		Thread t0=new Thread(r0);
		t0.start();

		blic.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Only the serial is touched: the form goes into LIB.CFG only when there is no config yet.
				if(LIB.CFG==null) LIB.CFG = GetCfg();
				// Null means no serial is installed, so the click offers to add one; otherwise it
				// offers to delete the current one.
				final CConfig.Serial D = LIB.CFG.GetSerial(false);
				if(D==null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(AConfig.this);
					builder.setTitle(R.string.licencia);
					builder.setMessage(R.string.licencia_msg);

					final EditText input = new EditText(AConfig.this);

					try{
						ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						String txt = clipboard.getText().toString();
						// Only clipboard text of exactly 19 characters is taken as a serial. A
						// null clipboard text throws on toString and is silently skipped.
						if(txt.length()==19 ) {
							input.setText(txt);
						}
				    } catch(Exception E){
				    }

					builder.setView(input);

					builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Runnable r0=new Runnable() {
								@Override
								public void run() {
									// CreateSerial's own result is not used; success is judged
									// afterwards by whether GetSerial(false) now returns a serial.
									LIB.CFG.CreateSerial(getApplicationContext(), input.getText().toString());
									HD.post(new Runnable(){
										public void run(){
											CConfig.Serial S = LIB.CFG.GetSerial(false);
											boolean ok = S!=null;
											if(ok) {
												DB.CfgSave(LIB.CFG, true);
											}
											LicText(S);
											LIB.ShowToast(AConfig.this, ok ? R.string.licencia_new : R.string.licencia_error_inc,
													ok ? LIB.EToast.OK: LIB.EToast.ERROR);
										}
									});
								}
							};
							Thread t0=new Thread(r0);
							t0.start();
						}
					});

					builder.setNeutralButton(R.string.obtener_serial, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(CConfig.getNewSerialUri());
							startActivity(i);
						}
					});

					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

					builder.show();
				} else {
					DialogInterface.OnClickListener oc=new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							Runnable r0=new Runnable() {
								@Override
								public void run() {
									// D was captured when the dialog opened, so the serial deleted
									// is the one the user confirmed.
									final boolean ok = LIB.CFG.DeleteSerial(D.NumSerial);
									HD.post(new Runnable(){
										public void run(){
											CConfig.Serial tmp = LIB.CFG.GetSerial(false);
											LicText(tmp);
											if(ok) {
												DB.CfgSave(LIB.CFG, true);
											}
											LIB.ShowToast(AConfig.this, ok ? R.string.licencia_del : R.string.licencia_error,
													ok ? LIB.EToast.OK : LIB.EToast.ERROR);
										}
									});
								}
							};
							Thread t0=new Thread(r0);
							t0.start();
						}
					};
					LIB.ShowConfirm(AConfig.this, res.getString(R.string.atencion), res.getString(R.string.licencia_del_ask), true, oc, null);
				}
			}
		});

		tpwd_admin1 = (EditText)findViewById(R.id.tpwd_admin1);
		tpwd_admin2 = (EditText)findViewById(R.id.tpwd_admin2);

		tpwd_enter1 = (EditText)findViewById(R.id.tpwd_enter1);
		tpwd_enter2 = (EditText)findViewById(R.id.tpwd_enter2);

		tname.setText(Cfg.NOMBRE);
		tmail.setText(Cfg.EMAIL);
		tgps_en.setChecked(Cfg.ENABLE_GPS);

		tpwd_admin1.setText(Cfg.PWD_ADMIN);
		tpwd_admin2.setText(Cfg.PWD_ADMIN);

		tpwd_enter1.setText(Cfg.PWD_ENTER);
		tpwd_enter2.setText(Cfg.PWD_ENTER);

		// Any edit to the name, e-mail or password fields re-runs validation. The GPS checkbox is
		// not watched, because it cannot make the form invalid.
		TextWatcher tw = new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				ValidateSave(true);
			}
		};
		tpwd_admin1.addTextChangedListener(tw);
		tpwd_admin2.addTextChangedListener(tw);
		tpwd_enter1.addTextChangedListener(tw);
		tpwd_enter2.addTextChangedListener(tw);
		tmail.addTextChangedListener(tw);
		tname.addTextChangedListener(tw);

		bsave.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Save();
			}
		});

		tname.selectAll();
	}

	/**
	 * Checks the four form rules, colours the fields black or red, and sets the field errors. The
	 * save button is enabled only when all rules pass, and that same result is returned.
	 */
	protected boolean ValidateSave(boolean ref) {
		String mail = tmail.getText().toString().trim();
		String name = tname.getText().toString().trim();
		// Passwords are compared exactly, without trimming, so a trailing space makes a pair
		// differ. Two empty fields match, so empty passwords pass.
		boolean is_adm = (tpwd_admin1.getText().toString().compareTo(tpwd_admin2.getText().toString())==0);
		boolean is_enter = (tpwd_enter1.getText().toString().compareTo(tpwd_enter2.getText().toString())==0);

		boolean mail_ok = LIB.IsValidMail(mail);
		boolean name_ok = (name.length()>0);

		tpwd_admin1.setTextColor(is_adm ? 0xff000000 : 0xffdf0101);
		tpwd_admin2.setTextColor(is_adm ? 0xff000000 : 0xffdf0101);

		tpwd_enter1.setTextColor(is_enter ? 0xff000000 : 0xffdf0101);
		tpwd_enter2.setTextColor(is_enter ? 0xff000000 : 0xffdf0101);

		tmail.setTextColor(mail_ok ? 0xff000000 : 0xffdf0101);
		if(!mail_ok) tmail.setError(res.getString(R.string.mail_valid));
		else{
			if(tmail.getError()!=null) tmail.setError(null);
		}

		if(!name_ok) tname.setError(res.getString(R.string.name_req));
		else{
			if(tname.getError()!=null) tname.setError(null);
		}

		boolean Conf = (is_adm && is_enter && mail_ok && name_ok);
		bsave.setEnabled(Conf);

		// With ref set, the menu is rebuilt so onPrepareOptionsMenu picks up the new state of the
		// save button.
		if(ref && android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.HONEYCOMB){
			invalidateOptionsMenu();
		}

		return (is_adm && is_enter && mail_ok && name_ok);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(DB!=null){
			DB.Close();
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.aconfig, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
	    super.onPrepareOptionsMenu(menu);
	    // bsave is null until onCreate has run. The third item of the inflated menu follows the
	    // save button's enabled state.
	    boolean act = ((bsave!=null && bsave.isEnabled()));
    	menu.getItem(2).setEnabled(act);
    	return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
    	int id=item.getItemId();
	    if (id==R.id.menu_back){
	    	StartMain();
			return true;
		} else if(id==R.id.menu_save){
			Save();
			return true;
		} else if(id==R.id.menu_qr){
			encodeBarcode();
			return true;
		} else if(id==R.id.menu_qr_get){
        	DecodeBarcode(this);
			return true;
		}
		return super.onMenuItemSelected(featureId, item);
    }

	/**
	 * Static so that other activities can start a scan too. The 995 request code is the one
	 * QR_Result recognises. Without a scanner app, the user is offered a link to one and nothing
	 * is scanned.
	 */
	public static void DecodeBarcode(final Activity act) {
		if(!LIB.isIntentAvailable(act, "com.google.zxing.client.android.SCAN")) {
			Resources res=act.getResources();
			AlertDialog.Builder Ad = new AlertDialog.Builder(act);
			Ad.setTitle("Informacion");
			Ad.setMessage("Para poder leer codigos QR es necesario una aplicacion externa. Si acepta recomendaremos una aplicacion.");
			Ad.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					LIB.GotoApp(act, "com.google.zxing.client.android");
				}
			});

			Ad.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

			Dialog Dig=Ad.create();
			Dig.show();
			return;
		}
		try {
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			intent.putExtra("SAVE_HISTORY", false);
			act.startActivityForResult(intent, 995);
		} catch (Exception e) {
		    return;
		}
	}

	void encodeBarcode() {
		if(!LIB.isIntentAvailable(this, "com.google.zxing.client.android.SCAN")) {
			AlertDialog.Builder Ad = new AlertDialog.Builder(this);
			Ad.setTitle("Informacion");
			Ad.setMessage("Para poder leer codigos QR es necesario una aplicacion externa. Si acepta recomendaremos una aplicacion.");
			Ad.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					LIB.GotoApp(AConfig.this, "com.google.zxing.client.android");
				}
			});

			Ad.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

			Dialog Dig=Ad.create();
			Dig.show();
			return;
		}
		// The DQR dialog chooses which parts to export and supplies the key. The payload starts
		// with the marker X and then holds key=value lines. Example: name "Shop" with GPS on,
		// selecting only conf and ubi, gives "XN=Shop\nG=1\n". Each company's toString text
		// follows the config lines.
		DQR.OnQR Ret = new DQR.OnQR() {
			@Override
			public void ResultOK(String code, boolean conf, boolean ma, boolean ubi, boolean enter, List<CEmpresas> emp) {
				String tmp="X";
				if(conf) {
					tmp = tmp + "N=" + tname.getText().toString().trim() + "\n";
				}
				if(ma) {
					tmp = tmp + "M=" + tmail.getText().toString().trim() + "\n";
				}
				if(ubi) {
					tmp = tmp + "G=" + (tgps_en.isChecked() ? "1" : "0") + "\n";
				}
				// One flag exports both passwords, E for entry and P for admin, read from the
				// first field of each pair.
				if(enter) {
					tmp = tmp + "E=" + tpwd_enter1.getText().toString() + "\n";
					tmp = tmp + "P=" + tpwd_admin1.getText().toString() + "\n";
				}

				final int l=emp.size();
				if(l>0) {
					for(int i=0; i<l; i++) {
						tmp = tmp + emp.get(i).toString();
					}
				}

				encodeBarCode(tmp, code);
			}

			@Override
			public void ResultCancel() {

			}
		};
		DQR DQ = new DQR(this, Ret);
		DQ.show();
	}

	/**
	 * A null from LIB.Crypt aborts the export. The DCAT prefix is the marker QR_Result checks for
	 * and strips on import.
	 */
	void encodeBarCode(String tmp, String code) {
		String cod = LIB.Crypt(tmp, code, true);
		if(cod==null) {
			return;
		}

		try {
			Intent intent = new Intent("com.google.zxing.client.android.ENCODE");
			intent.putExtra("ENCODE_TYPE", "TEXT_TYPE");
			intent.putExtra("ENCODE_DATA", "DCAT"+cod);
			intent.putExtra("ENCODE_SHOW_CONTENTS", false);
			// Request code 101 reaches onActivityResult too, but QR_Result acts only on 995, so an
			// encoder result changes nothing.
			startActivityForResult(intent, 101);
		} catch (Exception E){
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled. ui reloads the form from LIB.CFG after an import
		// has replaced its values.
		if(resultCode==RESULT_OK){
			Runnable ui = new Runnable(){
				@Override
				public void run() {
					// A wrong key on a first run leaves no config to show.
					if(LIB.CFG==null) return;
					tname.setText(LIB.CFG.NOMBRE);
					tmail.setText(LIB.CFG.EMAIL);
					tgps_en.setChecked(LIB.CFG.ENABLE_GPS);
					tpwd_admin1.setText(LIB.CFG.PWD_ADMIN);
					tpwd_admin2.setText(LIB.CFG.PWD_ADMIN);
					tpwd_enter1.setText(LIB.CFG.PWD_ENTER);
					tpwd_enter2.setText(LIB.CFG.PWD_ENTER);
				}
			};
			QR_Result(this, requestCode, resultCode, data, DB, ui);
		}
	}

	public static void QR_Result(final Activity act, int requestCode, int resultCode, Intent data, final DBGen DB, final Runnable ui) {
		if(requestCode==995){
			try {
				// A missing SCAN_RESULT makes startsWith throw; the catch below turns that into a
				// silent return.
				String contents = data.getStringExtra("SCAN_RESULT");
				if(!contents.startsWith("DCAT")) {
					LIB.ShowToast(act, act.getResources().getString(R.string.error_code), LIB.EToast.ERROR);
					return;
				}
			    // Drops the four-character DCAT marker before decryption.
			    final String fcontents=contents.substring(4, contents.length());
			    DPassword.OnPwd Ret = new DPassword.OnPwd(){
					@Override
					public void ResultOK(String pwd) {
						// The password typed into DPassword is the decryption key. ReadQR reports
						// a wrong key itself, and ui then refreshes the form in either case.
						ReadQR(act, LIB.Crypt(fcontents, pwd, false), DB);
						ui.run();
					}
					@Override
					public void ResultCancel() {
					}
			    };

			    DPassword DP = new DPassword(act, Ret, false);
			    DP.show();

			    return;
			} catch (Exception e1) {
			}
			return;
		}
	}

	/**
	 * Applies decrypted QR text. The leading X tells a good decryption from a wrong key. Config
	 * keys are read until the first ID line, and every ID line then starts a new company block.
	 */
	static void ReadQR(Activity act, String tmp, DBGen DB) {
		Resources res=act.getResources();
		if(tmp==null || !tmp.startsWith("X")) {
			LIB.ShowToast(act, res.getString(R.string.error_pwd), LIB.EToast.ERROR);
			return;
		}
		tmp=tmp.substring(1);
		TextUtils.StringSplitter splt = new TextUtils.SimpleStringSplitter('\n');
		splt.setString(tmp);
		
		List<CEmpresas> emp = new ArrayList<CEmpresas>();
		
		// With no config loaded yet, the same device defaults as in onCreate are built, so that
		// keys absent from the QR still have values.
		if(LIB.CFG==null) {
			LIB.CFG = new CConfig();
			LIB.CFG.NOMBRE = LIB.GetInfo(act);
	        try {
	        	Pattern emailPattern = Patterns.EMAIL_ADDRESS;
	        	Account[] accounts = AccountManager.get(act).getAccounts();
	        	for (Account account : accounts) {
	        		if (emailPattern.matcher(account.name).matches()) {
	        			LIB.CFG.EMAIL = account.name;
	        			break;
	        		}
	        	}
	        } catch (Exception E){
	        }
		}
		boolean conf=true;
		String Emp="";
		for(String D : splt) {
			String[] T = LIB.SeparaEnDos(D, "=");
			// Once an ID line has been seen, conf stays false, so later N, M, G, E or P lines
			// belong to company text and do not change the config.
			if(conf) {
				if(T[0].compareTo("N")==0) {
					LIB.CFG.NOMBRE=T[1];
					continue;
				} else if(T[0].compareTo("M")==0) {
					LIB.CFG.EMAIL=T[1];
					continue;
				} else if(T[0].compareTo("G")==0) {
					LIB.CFG.ENABLE_GPS=(T[1].toString().compareTo("1")==0);
					continue;
				} else if(T[0].compareTo("E")==0) {
					LIB.CFG.PWD_ENTER=T[1];
					continue;
				} else if(T[0].compareTo("P")==0) {
					LIB.CFG.PWD_ADMIN=T[1];
					continue;
				}
			}
			// Each ID line closes the block gathered so far and starts a new one. Example: "N=A",
			// "ID=1", "X=b", "ID=2" sets the name, closes block "ID=1\nX=b\n" at the second ID,
			// and the last block is closed after the loop. Lines before the first ID that are not
			// config keys are gathered too and become a block of their own.
			if(T[0].compareTo("ID")==0) {
				conf=false;
				if(Emp.length()>0) {
					// Blocks that CEmpresas.FromString rejects with null are dropped without
					// notice.
					CEmpresas E=CEmpresas.FromString(Emp, false);
					if(E!=null) {
						emp.add(E);
					}
					Emp="";
				}
				Emp=Emp+D+"\n";
			} else {
				Emp=Emp+D+"\n";
			}
		}
		if(Emp.length()>0) {
			CEmpresas E=CEmpresas.FromString(Emp, false);
			if(E!=null) {
				emp.add(E);
			}
		}
		
		// The config is saved even when the QR held no config keys. Each imported company gets a
		// fresh ID from the database, so it is added rather than written over an existing one.
		DB.CfgSave(LIB.CFG, true);
		for(CEmpresas E : emp) {
			E.COD=DB.EmpGetNewID();
			DB.EmpSave(E, true, false, false);
			LIB.ShowToast(act, res.getString(R.string.qr_new_emp).replace("%0", E.NAME) , LIB.EToast.OK);
		}
	}

	void Save() {
		// ValidateSave(true) also refreshes the field errors and the menu, so a blocked save shows
		// the user why.
		if(!ValidateSave(true)) {
			return;
		}
		final CConfig CFG=GetCfg();
		// LIB.CFG and HAY change only after the row has been written, so a failed save leaves the
		// in-memory config as it was.
		if(DB.CfgSave(CFG, true)) {
			HAY=true;
			LIB.CFG=CFG;
			final boolean gps=CFG.ENABLE_GPS;
			StartMain();
		}
	}

	/**
	 * Builds a new config from the form. The license text is copied from LIB.CFG, so saving the
	 * form does not drop an installed serial. It is empty when there is no config.
	 */
	CConfig GetCfg(){
		CConfig Cfg = new CConfig();
		Cfg.EMAIL = tmail.getText().toString().trim();
		Cfg.ENABLE_GPS = tgps_en.isChecked();
		Cfg.NOMBRE = tname.getText().toString().trim();
		Cfg.PWD_ADMIN = tpwd_admin1.getText().toString();
		Cfg.PWD_ENTER = tpwd_enter1.getText().toString();
		Cfg.LIC = LIB.CFG==null ? "" : LIB.CFG.LIC;
		return Cfg;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		StartMain();
	}

	/**
	 * Opens AMain only when a config exists, so a first run never leaves this screen without
	 * settings. The activity always finishes with RESULT_OK.
	 */
	void StartMain() {
		if(HAY) {
			Intent INT = new Intent(this, AMain.class);
			startActivity(INT);
		}
		setResult(RESULT_OK);
		finish();
	}
}
