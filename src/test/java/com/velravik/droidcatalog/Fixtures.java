package com.velravik.droidcatalog;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import com.velravik.droidcatalog.DB.CConfig;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.DBGen;

/** Data that several tests start from, saved the way the app saves it. */
public class Fixtures {

	/**
	 * Robolectric's application stands in for the app's context, so every database opened here
	 * lands in the same place the screens read.
	 */
	public static Context Ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** Robolectric keeps the app's statics between tests: each test starts from none. */
	public static void Reset() {
		// Cleared before Config() saves again, so no test sees the previous test's configuration,
		// serial or open company.
		LIB.CFG = null;
		LIB.SERIAL = null;
		LIB.CURRENT = null;
		LIB.LICENCIA_BLOQUEADA = false;
	}

	/** A saved device configuration without passwords and without a licence. */
	public static CConfig Config() {
		CConfig c = new CConfig();
		c.NOMBRE = "Ana";
		c.EMAIL = "ana@example.com";
		DBGen db = new DBGen(Ctx());
		// Saved through DBGen so the screens read it back from the database, not from this object.
		db.CfgSave(c, true);
		db.Close();
		return c;
	}

	/** A new company saved in GEN, with the given menu (action codes separated by commas, as CEmpresas.MENUS). */
	public static CEmpresas Company(String name, String menus) {
		DBGen db = new DBGen(Ctx());
		CEmpresas e = new CEmpresas();
		// A new code from GEN each call, so companies made in one test never share a code.
		e.COD = db.EmpGetNewID();
		e.NAME = name;
		e.MENUS = menus;
		db.EmpSave(e, true, false, false);
		db.Close();
		return e;
	}
}
