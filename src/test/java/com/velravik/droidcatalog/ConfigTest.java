/*
 * Robolectric tests that drive AMain, AConfig and AEmp the way a user would. They cover the config
 * form's checks, saving and the GPS service that follows, the entry and admin password dialogs,
 * the hardware id and licence button, QR export and import through the barcode scanner's intents,
 * and the licence nag. Each test starts from cleared LIB statics and seeds the database through
 * Fixtures or Config before building an activity, because AMain acts on what is saved when it
 * starts. Answer fills and clicks the latest AlertDialog, then idles the main looper so the
 * click's handlers run. Wait polls for work that completes later.
 */
package com.velravik.droidcatalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CConfig;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.DBGen;

/** Device configuration (AConfig), its password gates and the licence button. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {

	@Before
	public void Reset() {
		// Runs before every test so that LIB.CFG, LIB.SERIAL, LIB.CURRENT and the blocked flag
		// left by one test cannot steer the next.
		Fixtures.Reset();
	}

	/**
	 * Idles the main looper before each check so posted callbacks run first. It allows up to 1500
	 * rounds with a 20 ms sleep between them, so at least 30 s before failing with "timed out"; an
	 * exception thrown by ok propagates at once.
	 */
	static void Wait(Callable<Boolean> ok) throws Exception {
		for (int i = 0; i < 1500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ok.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static String Toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/**
	 * Opens a fresh DBGen so the result is what was stored, not LIB's copy in memory; the tests
	 * expect null when nothing has been saved yet.
	 */
	static CConfig Saved() {
		DBGen db = new DBGen(Fixtures.Ctx());
		CConfig c = db.CfgGet();
		db.Close();
		return c;
	}

	/**
	 * Saves the Fixtures configuration a second time with both passwords set; an empty string
	 * means no gate, as AdminPasswordGate shows by reaching the menu without answering an entry
	 * dialog.
	 */
	static CConfig Config(String enter, String admin) {
		CConfig c = Fixtures.Config();
		c.PWD_ENTER = enter;
		c.PWD_ADMIN = admin;
		DBGen db = new DBGen(Fixtures.Ctx());
		db.CfgSave(c, true);
		db.Close();
		return c;
	}

	static AMain Main() {
		// setup() runs the whole start-up lifecycle, so dialogs and started activities or services
		// from onCreate are already visible to shadowOf.
		return Robolectric.buildActivity(AMain.class, StartTest.Launcher()).setup().get();
	}

	/** Opens the config from AMain's menu, as a user does with no admin password. */
	static AConfig OpenConfig() throws Exception {
		AMain main = Main();
		shadowOf(main).clickMenuItem(R.id.menu_config);
		final AConfig cfg = Robolectric.buildActivity(AConfig.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// blic is enabled only once the screen finishes work that runs later, and
		// HardwareIdAndNoLicence needs LIB.ID to be filled by then.
		Wait(() -> cfg.blic.isEnabled());
		return cfg;
	}

	static void Type(Activity ac, int id, String txt) {
		((EditText) ac.findViewById(id)).setText(txt);
	}

	/** DPassword: types into the dialog's field and presses a button. */
	static void Answer(String pwd, int button) {
		// Takes the most recent AlertDialog, so call it right after the dialog appears;
		// DPassword's view is the EditText itself.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(pwd);
		d.getButton(button).performClick();
		// Idling after the click lets the handler finish the activity or start the next one before
		// the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void FormChecksRefuseBadEntries() throws Exception {
		AMain main = Main();
		// With nothing saved, AMain starts AConfig on its own, so the next started intent is the
		// config screen.
		AConfig cfg = Robolectric.buildActivity(AConfig.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Type(cfg, R.id.tmail, "ana@example.com");
		// A name of only a space counts as missing and sets the name_req error.
		Type(cfg, R.id.tname, " ");
		assertEquals(cfg.getString(R.string.name_req), cfg.tname.getError().toString());
		Type(cfg, R.id.tname, "Ana");
		Type(cfg, R.id.tmail, "ana@");
		assertEquals(cfg.getString(R.string.mail_valid), cfg.tmail.getError().toString());
		shadowOf(cfg).clickMenuItem(R.id.menu_save);
		// Saving with an invalid field starts nothing.
		assertNull(shadowOf(cfg).getNextStartedActivity());
		Type(cfg, R.id.tmail, "ana@example.com");
		assertTrue(cfg.bsave.isEnabled());
		// Filling a single admin box leaves the pair unequal, which disables bsave.
		Type(cfg, R.id.tpwd_admin1, "a");
		assertFalse(cfg.bsave.isEnabled());
		Type(cfg, R.id.tpwd_admin2, "a");
		// The admin pair now matches, but a second entry box without a first one still disables
		// saving.
		Type(cfg, R.id.tpwd_enter2, "e");
		assertFalse(cfg.bsave.isEnabled());
		shadowOf(cfg).clickMenuItem(R.id.menu_save);
		assertNull(shadowOf(cfg).getNextStartedActivity());
		assertNull(Saved());
	}

	@Test
	public void SaveStoresAndGpsFollowsAtNextMain() throws Exception {
		AMain main = Main();
		AConfig cfg = Robolectric.buildActivity(AConfig.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Type(cfg, R.id.tname, "Ana");
		Type(cfg, R.id.tmail, "ana@example.com");
		Type(cfg, R.id.tpwd_admin1, "a");
		Type(cfg, R.id.tpwd_admin2, "a");
		cfg.tgps_en.setChecked(true);
		cfg.bsave.performClick();
		CConfig c = Saved();
		assertEquals("Ana", c.NOMBRE);
		assertEquals("a", c.PWD_ADMIN);
		// The entry fields were never typed into, so the entry password is stored empty.
		assertEquals("", c.PWD_ENTER);
		assertTrue(c.ENABLE_GPS);
		// Saving restarts AMain, and that new AMain starts SvGPS because ENABLE_GPS is now true.
		Intent next = shadowOf(cfg).getNextStartedActivity();
		assertEquals(AMain.class.getName(), next.getComponent().getClassName());
		main = Robolectric.buildActivity(AMain.class, next).setup().get();
		assertEquals(SvGPS.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());

		// Off: saved from the config screen reached through the admin gate, the next AMain stops it.
		shadowOf(main).clickMenuItem(R.id.menu_config);
		// The admin password "a" was just saved, so the menu now asks for it first.
		Answer("a", DialogInterface.BUTTON_POSITIVE);
		cfg = Robolectric.buildActivity(AConfig.class, shadowOf(main).getNextStartedActivity()).setup().get();
		cfg.tgps_en.setChecked(false);
		shadowOf(cfg).clickMenuItem(R.id.menu_save);
		assertFalse(Saved().ENABLE_GPS);
		main = Robolectric.buildActivity(AMain.class, shadowOf(cfg).getNextStartedActivity()).setup().get();
		// The AMain started after saving with GPS off stops the service instead.
		assertEquals(SvGPS.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void EntryPasswordGate() {
		Config("e", "");
		AMain main = Main();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The entry dialog's message includes the saved e-mail.
		assertTrue(shadowOf(d).getMessage().toString().contains("ana@example.com"));
		Answer("x", DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		main = Main();
		// The right password pressed with the negative button still closes the app.
		Answer("e", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		main = Main();
		Answer("e", DialogInterface.BUTTON_POSITIVE);
		assertFalse(main.isFinishing());
		// With the gate passed and no companies saved, the empty-list view is shown.
		assertEquals(View.VISIBLE, main.findViewById(R.id.lnada).getVisibility());
	}

	@Test
	public void AdminPasswordGate() {
		Config("", "a");
		AMain main = Main();
		shadowOf(main).clickMenuItem(R.id.menu_config);
		Answer("x", DialogInterface.BUTTON_POSITIVE);
		// A wrong admin password finishes AMain and starts no AConfig.
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());
		main = Main();
		shadowOf(main).clickMenuItem(R.id.menu_config);
		Answer("a", DialogInterface.BUTTON_POSITIVE);
		assertEquals(AConfig.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void HardwareIdAndNoLicence() throws Exception {
		// A saved configuration with no admin password lets the menu open AConfig without a
		// dialog.
		Fixtures.Config();
		AConfig cfg = OpenConfig();
		assertFalse(LIB.ID.isEmpty());
		// The label is the id_hdw string with %0 replaced by LIB.ID.
		assertEquals(cfg.getString(R.string.id_hdw).replace("%0", LIB.ID), ((TextView) cfg.findViewById(R.id.tid_hdw)).getText().toString());
		assertEquals(cfg.getString(R.string.licencia_add), cfg.tlic.getText().toString());
	}

	@Test
	public void AddLicenceIsRefusedAndLeavesTheConfig() throws Exception {
		Config("", "a");
		AMain main = Main();
		shadowOf(main).clickMenuItem(R.id.menu_config);
		Answer("a", DialogInterface.BUTTON_POSITIVE);
		final AConfig cfg = Robolectric.buildActivity(AConfig.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Wait(() -> cfg.blic.isEnabled());
		// An unsaved, mismatched password must not reach LIB.CFG through the licence button.
		Type(cfg, R.id.tpwd_admin1, "zz");
		ClipboardManager cb = (ClipboardManager) cfg.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds a serial-shaped text that the licence dialog picks up on the second
		// click.
		cb.setPrimaryClip(ClipData.newPlainText("s", "ABCD-EFGH-IJKL-MNOP"));

		cfg.blic.performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("a", LIB.CFG.PWD_ADMIN);
		// The neutral button opens the page for getting a new serial in a browser.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent web = shadowOf(cfg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(CConfig.getNewSerialUri(), web.getData());

		cfg.blic.performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's field is prefilled from the clipboard.
		assertEquals("ABCD-EFGH-IJKL-MNOP", ((EditText) shadowOf(d).getView()).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The serial is checked asynchronously, so wait for the resulting toast.
		Wait(() -> ShadowToast.getLatestToast() != null);
		assertEquals(cfg.getString(R.string.licencia_error_inc), Toast());
		assertEquals(cfg.getString(R.string.licencia_add), cfg.tlic.getText().toString());
		// A refused serial leaves the licence empty both in memory and in the database, and keeps
		// the admin password.
		assertEquals("", LIB.CFG.LIC);
		assertEquals("a", LIB.CFG.PWD_ADMIN);
		CConfig c = Saved();
		assertEquals("", c.LIC);
		assertEquals("a", c.PWD_ADMIN);
	}

	@Test
	public void BlockedFlagIsReadOfflineWithoutSerial() {
		// The flag is written to the "cfg" preferences before any configuration exists, so it must
		// be read without a serial.
		Fixtures.Ctx().getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().putBoolean("LICENCIA_BLOQUEADA", true).commit();
		AMain main = Main();
		assertTrue(LIB.LICENCIA_BLOQUEADA);
		// Even blocked, a first run still goes to AConfig.
		assertEquals(AConfig.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		Fixtures.Config();
		main = Main();
		assertTrue(LIB.LICENCIA_BLOQUEADA);
		assertFalse(main.isFinishing());
		// With a configuration saved, the flag is still loaded, AMain stays open and no dialog is
		// raised.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The barcode app is installed: its SCAN action resolves. */
	static void Scanner() {
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
		// Registering a resolver for the SCAN action makes the app treat the scanner as installed.
		shadowOf(Fixtures.Ctx().getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), ri);
	}

	static Intent Scanned(String plain, String key) {
		// A scan result is "DCAT" followed by the text encrypted with key, the same form
		// ExportAsQr decrypts after dropping the 4-character prefix.
		return new Intent().putExtra("SCAN_RESULT", "DCAT" + LIB.Crypt(plain, key, true));
	}

	@Test
	public void ExportAsQr() throws Exception {
		Config("e", "");
		Fixtures.Company("Alfa", "1,0");
		Scanner();
		AMain main = Main();
		Answer("e", DialogInterface.BUTTON_POSITIVE);
		shadowOf(main).clickMenuItem(R.id.menu_config);
		// Once the entry gate is passed, the menu starts AConfig for a result, so the config is
		// built from that intent.
		AConfig cfg = Robolectric.buildActivity(AConfig.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(cfg).clickMenuItem(R.id.menu_qr);
		DQR d = (DQR) ShadowDialog.getLatestDialog();
		// Only the second box filled: refused, as any other mismatch.
		d.tpwd_admin2.setText("k");
		d.buttonOK.performClick();
		// A mismatch sets pwd_noigual on the second box and keeps the dialog open without encoding
		// anything.
		assertEquals(cfg.getString(R.string.pwd_noigual), d.tpwd_admin2.getError().toString());
		assertTrue(d.isShowing());
		assertNull(shadowOf(cfg).getNextStartedActivityForResult());
		d.tpwd_admin1.setText("k");
		d.qrc1.setChecked(true);
		d.qrc4.setChecked(true);
		// With matching boxes "k", the dialog closes and sends an ENCODE intent to the scanner
		// app.
		d.buttonOK.performClick();
		assertFalse(d.isShowing());
		ShadowActivity.IntentForResult enc = shadowOf(cfg).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.ENCODE", enc.intent.getAction());
		String data = enc.intent.getStringExtra("ENCODE_DATA");
		assertTrue(data.startsWith("DCAT"));
		String plain = LIB.Crypt(data.substring(4), "k", false);
		// The payload starts with the name, the entry password "e", an empty admin password and
		// the ID, and it holds the company's NM line.
		assertTrue(plain, plain.startsWith("XN=Ana\nE=e\nP=\nID="));
		assertTrue(plain, plain.contains("\nNM=Alfa\n"));
	}

	@Test
	public void ImportQrAsNewCompany() throws Exception {
		Fixtures.Config();
		Scanner();
		AMain main = Main();
		main.findViewById(R.id.bot_new).performClick();
		// The third item of the new-company choice starts the scanner for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
		CEmpresas e = new CEmpresas();
		e.NAME = "Beta";
		// The payload carries a name, G=1 and a company serialized with toString(false), encrypted
		// with key "k".
		shadowOf(main).receiveResult(scan, Activity.RESULT_OK, Scanned("XN=Bea\nG=1\n" + e.toString(false), "k"));
		// The key the user types here is what decrypts the scan.
		Answer("k", DialogInterface.BUTTON_POSITIVE);
		assertEquals("Bea", Saved().NOMBRE);
		// The import overwrites the saved name and turns GPS on.
		assertTrue(Saved().ENABLE_GPS);
		assertEquals(main.getString(R.string.qr_new_emp).replace("%0", "Beta"), Toast());
		ListView l = (ListView) main.findViewById(R.id.lista);
		// The imported company is the only entry in the list.
		assertEquals(1, l.getAdapter().getCount());
		assertEquals("Beta", ((CEmpresas) l.getAdapter().getItem(0)).NAME);
	}

	@Test
	public void ImportQrFromConfigMenuOnFirstRun() throws Exception {
		Scanner();
		AMain main = Main();
		AConfig cfg = Robolectric.buildActivity(AConfig.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// A first-run import carries name, e-mail, and entry and admin passwords.
		Intent qr = Scanned("XN=Bea\nM=bea@example.com\nE=e\nP=a\n", "k");
		shadowOf(cfg).clickMenuItem(R.id.menu_qr_get);
		shadowOf(cfg).receiveResult(shadowOf(cfg).getNextStartedActivityForResult().intent, Activity.RESULT_OK, qr);
		Answer("x", DialogInterface.BUTTON_POSITIVE);
		// A wrong key shows error_pwd and saves nothing.
		assertEquals(cfg.getString(R.string.error_pwd), Toast());
		assertNull(Saved());
		shadowOf(cfg).clickMenuItem(R.id.menu_qr_get);
		shadowOf(cfg).receiveResult(shadowOf(cfg).getNextStartedActivityForResult().intent, Activity.RESULT_OK, qr);
		Answer("k", DialogInterface.BUTTON_POSITIVE);
		// The right key fills the form and saves at once, including the e-mail and admin password.
		assertEquals("Bea", cfg.tname.getText().toString());
		assertEquals("e", cfg.tpwd_enter2.getText().toString());
		CConfig c = Saved();
		assertEquals("bea@example.com", c.EMAIL);
		assertEquals("a", c.PWD_ADMIN);
	}

	@Test
	public void LicenceNagWaitsForItsCountdown() throws Exception {
		Fixtures.Config();
		Fixtures.Company("Alfa", "1,0");
		AMain main = Main();
		ListView l = (ListView) main.findViewById(R.id.lista);
		// Opening the only company starts AEmp, which shows the licence nag because no licence is
		// saved.
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		AEmp emp = Robolectric.buildActivity(AEmp.class, shadowOf(main).getNextStartedActivity()).setup().get();
		final DLicencia d = (DLicencia) ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertEquals(emp.getString(R.string.lic_no), d.tlic1.getText().toString());
		// The OK button starts disabled, and back does not dismiss the dialog while it stays
		// disabled.
		assertFalse(d.bok.isEnabled());
		d.onBackPressed();
		assertTrue(d.isShowing());
		d.tlic2.performClick();
		// The second label opens the new-serial page.
		assertEquals(CConfig.getNewSerialUri(), shadowOf(emp).getNextStartedActivity().getData());
		Wait(() -> d.bok.isEnabled());
		// When the countdown ends, OK is enabled with the lic_next2 label and dismisses the
		// dialog.
		assertEquals(emp.getString(R.string.lic_next2), d.bok.getText().toString());
		d.bok.performClick();
		assertFalse(d.isShowing());
	}
}
