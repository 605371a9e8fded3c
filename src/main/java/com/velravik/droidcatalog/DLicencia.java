/*
 * A licence notice dialog that can't be closed until a countdown ends. A background thread lowers
 * time once per second and posts button-text updates through the given Handler, then enables the
 * button. That Handler must run on the UI thread because the posted code touches the button.
 * Tapping either text opens the new-serial URI. HasLic decides whether a licence is in force, and
 * ShowIfNeed shows the dialog only when it is not.
 */
package com.velravik.droidcatalog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CConfig;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DLicencia extends Dialog {
	Activity ac = null;

	TextView tlic1 = null;
	TextView tlic2 = null;
	Button bok = null;
	
	CConfig.ELic type = CConfig.ELic.NINGUNO;
	Handler HD = null;
	/**
	 * Seconds left; the countdown thread lowers it to zero and onBackPressed reads it.
	 */
	int time = 30;
	
	Resources res;
	
	public DLicencia(Activity pac, Handler hd, int ptime) {
		super(pac);
		res = pac.getResources();
		ac = pac;
		// With no serial loaded, the licence type is taken as NINGUNO.
		type = LIB.SERIAL==null ? CConfig.ELic.NINGUNO : LIB.SERIAL.TipoSerial;
		HD = hd;
		time = ptime;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.dlicencia);
			
		tlic1 = (TextView)findViewById(R.id.tlic1);
		tlic2 = (TextView)findViewById(R.id.tlic2);
		bok = (Button)findViewById(R.id.bok);
		// Disabled until the countdown ends; with setCancelable(false) the user has to wait for
		// it.
		bok.setEnabled(false);
		
		setCancelable(false);		
		
		setTitle(null);
		
		if(type==CConfig.ELic.DEMO){
			tlic1.setText(R.string.lic_demo);			
		} else {			
			tlic1.setText(R.string.lic_no);
		}
		// %0 is replaced with the seconds left, for example 15 when ShowIfNeed is called with big.
		String stime = res.getString(R.string.lic_next).replace("%0", String.valueOf(time));
		bok.setText(stime);
				
		bok.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				// The button is enabled only when the countdown ends.
				DLicencia.this.dismiss();
			}
		});
		
		View.OnClickListener CLICKTXT = new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				Intent in=new Intent(android.content.Intent.ACTION_VIEW);
				in.setData(CConfig.getNewSerialUri());
				ac.startActivity(in);		
			}
		};
		tlic1.setOnClickListener(CLICKTXT);
		tlic2.setOnClickListener(CLICKTXT);
				
		// counts down once per second, updating the button text on the UI thread
		final Runnable aux = new Runnable(){
			@Override
			public void run() {
				// Each pass posts the current value, sleeps one second, then lowers it. With time
				// 10 the button shows 10 down to 1, and after about ten seconds it changes to
				// lic_next2 and is enabled.
				while(time>0){
					HD.post(new Runnable(){
						public void run() {
							String stime = res.getString(R.string.lic_next).replace("%0", String.valueOf(time));
							bok.setText(stime);
						}
					});
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
					time--;
				}
				HD.post(new Runnable(){
					public void run() {
						bok.setText(R.string.lic_next2);
						bok.setEnabled(true);
					}
				});
			}
		};
		new Thread(aux).start();
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while seconds remain.
		if(time>0) return;
		super.onBackPressed();
	}
	
	/**
	 * A DEMO serial installed more than 60 whole days ago counts as no licence; for example, an
	 * install 61 days ago gives dias 61 and a result of false. Otherwise a licence exists when a
	 * serial is loaded, its type is not NINGUNO and it is not blocked.
	 */
	public static boolean HasLic(){
		boolean show = false;
		if(LIB.SERIAL!=null && LIB.SERIAL.TipoSerial==CConfig.ELic.DEMO){
			Date curDate = Calendar.getInstance().getTime();
			long diff = curDate.getTime() - LIB.SERIAL.Instalado.getTime();
			long dias = TimeUnit.MILLISECONDS.toDays(diff);
			if(dias>60) 
				show = true;
		}
		return !show && (LIB.SERIAL!=null && (LIB.SERIAL.TipoSerial!=CConfig.ELic.NINGUNO &&!LIB.SERIAL.Bloqueado));
	}
	
	/**
	 * The countdown is 15 seconds when big is true, else 10.
	 */
	public static void ShowIfNeed(Activity pac, Handler hd, boolean big){
		if(!HasLic()){
			new DLicencia(pac, hd, (big ? 15 : 10)).show();
		}
	}
}
