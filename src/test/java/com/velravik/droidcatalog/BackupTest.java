/*
 * Robolectric tests that drive the company screen (AEmp) and the main screen (AMain) through taps
 * and dialog confirmations, the way a user would. They cover backups to a local FTP test server
 * and to external storage, restoring from the list of copies, and creating companies from base
 * copies that BaseCopyServer serves. Each test starts from Fixtures.Reset and Config, with mounted
 * storage, a fresh FTP server in a temporary folder and a default time zone shifted to an
 * afternoon hour; Stop undoes the server and the zone. The work runs off the main thread, so the
 * helpers poll the main looper until a toast or dialog appears. Yes and Pick act on the latest
 * dialog, so each must follow the tap that opened it.
 */
package com.velravik.droidcatalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.basecopies.BaseCopyServer;
import com.velravik.droidcatalog.DB.CBackup;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.CZonas;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.DBGen;

/** Backups to FTP and storage, restore, and new companies from the vendor's base copies. */
@RunWith(BackupTest.Runner.class)
public class BackupTest {
	/**
	 * Takes org.apache.http whole from httpclient: the sandbox would mix in android-all's legacy SSLSocketFactory, which
	 * DefaultHttpClient can't use, so HTTPS base copies can't come down. A device's legacy library is whole. Naming the
	 * class too keys this sandbox apart from the others, whose cache doesn't compare packages.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> c) throws InitializationError {
			super(c);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
			// Starts from the default configuration so every other instrumentation rule stays, and
			// only excludes the named package and class from the sandbox.
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m)).doNotAcquirePackage("org.apache.http").doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory").build();
		}
	}

	@Rule
	public TemporaryFolder TMP = new TemporaryFolder();
	/**
	 * Recreated for each test; its ROOT folder is what the FTP assertions list.
	 */
	FtpTestServer FTP;
	/**
	 * The JVM default zone saved by Reset, so Stop can put it back for other test classes.
	 */
	TimeZone TZ;

	@Before
	public void Reset() throws Exception {
		Fixtures.Reset();
		Fixtures.Config();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The local clock reads 15:xx, an afternoon hour that a 12-hour clock would write as 03.
		TZ = TimeZone.getDefault();
		// The current UTC hour, 0 to 23, read through an anonymous SimpleDateFormat whose
		// initializer switches it to UTC.
		int utc = Integer.parseInt(new SimpleDateFormat("H") {{ setTimeZone(TimeZone.getTimeZone("UTC")); }}.format(new Date()));
		// Offset that makes the local hour 15, kept in -12..11; the +36 keeps the operand positive
		// for any hour. For utc 20: (15-20+36)%24 = 7, minus 12 gives -5, and 20-5 = 15. For utc
		// 3: 48%24 = 0, giving -12, and 3-12 = -9, which is 15 on the previous day.
		int off = ((15 - utc + 36) % 24) - 12;
		// Builds an id such as "GMT-5" or "GMT+7", writing the sign explicitly because positive
		// offsets need the plus.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (off < 0 ? "-" : "+") + Math.abs(off)));
		// Each test gets its own server root under the temporary folder, with login rep/pw;
		// Company fills in the same user.
		FTP = new FtpTestServer(TMP.newFolder("ftp"), "rep", "pw", true);
	}

	@After
	public void Stop() {
		// Restores the saved zone after stopping, so later classes don't run with the shifted
		// clock.
		FTP.Stop();
		TimeZone.setDefault(TZ);
	}

	/** A company whose FTP backup goes to the test server, with a zone in EMP and a row in IMG. */
	CEmpresas Company(String name, String menus, String pwd) {
		// Fixtures builds the company with the given comma-separated action codes, which become
		// the grid actions that Tap looks up.
		CEmpresas e = Fixtures.Company(name, menus);
		e.FTP_BAK.HOST = "127.0.0.1";
		e.FTP_BAK.PORT = FTP.PORT;
		e.FTP_BAK.USER = "rep";
		// The password is a parameter so FtpLoginRefused can pass one the server rejects.
		e.FTP_BAK.PASSWORD = pwd;
		DBGen g = new DBGen(Fixtures.Ctx());
		// The company is saved to the general database before Zone and DBEmp open its own
		// databases.
		g.EmpSave(e, false, false, true);
		g.Close();
		Zone(e, "Z1", "Norte");
		// The true flag opens the image database, whose file BackupFtpThenRestore compares byte
		// for byte with the BAK_IMG copy.
		DBEmp img = new DBEmp(Fixtures.Ctx(), e, true);
		ContentValues v = new ContentValues();
		v.put("COD", "A1");
		v.put("LOGO", new byte[] { 1, 2, 3 });
		v.put("TLOGO", new byte[] { 4 });
		v.put("CRC", 7);
		// A row in IMGART gives the image database content, so FTP backups produce a third file
		// and the copy list shows the with-images note.
		img.Save("IMGART", v, null, null, true);
		img.Close();
		return e;
	}

	/**
	 * Writes a zone into the company's EMP database keyed by COD; tests call it again with the
	 * same code to overwrite the name before restoring.
	 */
	static void Zone(CEmpresas e, String cod, String name) {
		DBEmp db = new DBEmp(Fixtures.Ctx(), e, false);
		ContentValues v = new ContentValues();
		v.put("COD", cod);
		v.put("NOMBRE", name);
		db.Save(CZonas.TABLE_NAME, v, "COD=?", new String[] { cod }, true);
		db.Close();
	}

	static String ZoneName(int cod, String zone) {
		// Only COD is set on this throwaway company, which is all the lookup here needs; it
		// returns NOMBRE for the zone code.
		CEmpresas e = new CEmpresas();
		e.COD = cod;
		DBEmp db = new DBEmp(Fixtures.Ctx(), e, false);
		String r = db.GetString(CZonas.TABLE_NAME, new String[] { "NOMBRE" }, "COD=?", new String[] { zone });
		db.Close();
		return r;
	}

	static CEmpresas[] Companies() {
		DBGen g = new DBGen(Fixtures.Ctx());
		CEmpresas[] r = g.EmpGet(null);
		g.Close();
		return r;
	}

	static void Wait(Callable<Boolean> done) throws Exception {
		// Up to 500 rounds of 20 ms, about 10 seconds plus idle time. Each round runs pending
		// main-looper tasks so results posted by background work reach the UI, then fails the test
		// if the condition never holds.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static String ToastText() {
		// Returns null until a toast exists, so Wait keeps polling instead of throwing.
		return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	static void WaitToast(Activity ac, int res) throws Exception {
		// The resource is resolved once so the toast text can be compared as a string.
		final String s = ac.getString(res);
		Wait(() -> s.equals(ToastText()));
	}

	static AEmp OpenEmp(int cod) {
		Intent in = new Intent(Fixtures.Ctx(), AEmp.class).putExtra("ID", cod);
		return Robolectric.buildActivity(AEmp.class, in).setup().get();
	}

	/** Taps the company's grid action with that code, as the user does. */
	static void Tap(AEmp ac, int code) {
		GridView grid = (GridView) ac.findViewById(R.id.grid);
		// Looks for the action by code, not by position: ac.CUR is indexed in step with the grid's
		// adapter positions.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (ac.CUR[i].COD == code) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				return;
			}
		}
		fail("no action " + code);
	}

	static void Yes() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		a.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the list of copies (diag_res_ftp) and returns its list. */
	static ListView CopyList() throws Exception {
		// The copy list is built only after the copies are listed in the background, so this waits
		// until the latest dialog contains alert_list.
		Wait(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.alert_list) != null);
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.alert_list);
	}

	static CBackup Row(ListView l, int i) {
		return (CBackup) l.getAdapter().getItem(i);
	}

	/** Picks a copy in the list and confirms, as the user does. */
	static void Pick(ListView l, int i) {
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		Yes();
	}

	static String[] Names(File dir) {
		// Sorting puts a stamp's files in BAK_EMP, BAK_GEN, BAK_IMG order, which the tests index
		// by position.
		String[] n = dir.list();
		Arrays.sort(n);
		return n;
	}

	@Test
	public void BackupFtpThenRestore() throws Exception {
		CEmpresas e = Company("Frutas Sol", "17,34", "pw");
		AEmp ac = OpenEmp(e.COD);
		// Action 17 backs up to FTP; Yes confirms, and the latest dialog is then the progress
		// dialog.
		Tap(ac, 17);
		Yes();
		ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(ac.getString(R.string.backup_msg), shadowOf(pd).getMessage().toString());
		WaitToast(ac, R.string.backup_ok);
		assertEquals(100, pd.getProgress());
		String[] n = Names(FTP.ROOT);
		assertEquals(3, n.length);
		// The stamp is whatever follows "BAK_EMP_<cod>_" in the first sorted name; the other two
		// files must carry the same stamp.
		String stamp = n[0].substring(("BAK_EMP_" + e.COD + "_").length());
		assertArrayEquals(new String[] { "BAK_EMP_" + e.COD + "_" + stamp, "BAK_GEN_" + e.COD + "_" + stamp, "BAK_IMG_" + e.COD + "_" + stamp }, n);
		// 24-hour clock (row 49): the name tells the time it was made.
		long made = new SimpleDateFormat("yyyyMMdd_HHmmss").parse(stamp).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - made) < 120000);
		// The image copy is the IMG database file unchanged.
		assertArrayEquals(Files.readAllBytes(Fixtures.Ctx().getDatabasePath("IMG" + e.COD).toPath()), Files.readAllBytes(new File(FTP.ROOT, n[2]).toPath()));
		// The GEN copy decrypts, with Crypt's false flag, back to the company record, so the saved
		// name can be read from it.
		assertEquals("Frutas Sol", CEmpresas.FromString(LIB.Crypt(new String(Files.readAllBytes(new File(FTP.ROOT, n[1]).toPath())), false), true).NAME);

		// Later changes, then Restaurar copia brings the backup back.
		Zone(e, "Z1", "Sur");
		// Renaming the current company checks that restoring brings back the general record too,
		// not only the EMP data.
		LIB.CURRENT.NAME = "Otro";
		new DBGen(ac).EmpSave(LIB.CURRENT, false, false, true);
		Tap(ac, 34);
		ListView l = CopyList();
		// Only the FTP copy exists, so the list has one row, flagged as including images.
		assertEquals(1, l.getCount());
		assertTrue(Row(l, 0).INFO, Row(l, 0).INFO.contains(ac.getString(R.string.bak_with_img)));
		Pick(l, 0);
		WaitToast(ac, R.string.imp_fin);
		assertEquals("Norte", ZoneName(e.COD, "Z1"));
		CEmpresas[] all = Companies();
		// Restoring replaces the company rather than adding one, and the FTP settings come back
		// from the copy.
		assertEquals(1, all.length);
		assertEquals("Frutas Sol", all[0].NAME);
		assertEquals(FTP.PORT, all[0].FTP_BAK.PORT);
	}

	@Test
	public void BackupSdThenRestore() throws Exception {
		CEmpresas e = Company("Frutas Sol", "18,19,34", "pw");
		AEmp ac = OpenEmp(e.COD);
		// Action 18 writes to storage only EMP and GEN, two files without an image copy.
		Tap(ac, 18);
		Yes();
		WaitToast(ac, R.string.backup_ok);
		File bak = new File(Environment.getExternalStorageDirectory(), LIB.PACKAGE_NAME + "/Bak");
		String[] n = Names(bak);
		assertEquals(2, n.length);
		assertTrue(n[0].startsWith("BAK_EMP_" + e.COD + "_") && n[1].startsWith("BAK_GEN_" + e.COD + "_"));
		assertArrayEquals(Files.readAllBytes(Fixtures.Ctx().getDatabasePath("EMP" + e.COD).toPath()), Files.readAllBytes(new File(bak, n[0]).toPath()));
		// Moves the first copy's stamp to a fixed earlier time, so the next backup can't collide
		// with it and the list can tell the two copies apart; the pattern matches the trailing
		// _8digits_6digits.
		for (File f : bak.listFiles()) f.renameTo(new File(bak, f.getName().replaceFirst("_\\d{8}_\\d{6}$", "_20240101_100000")));
		// Clears the previous backup_ok toast so WaitToast waits for the new one.
		ShadowToast.reset();
		Tap(ac, 19);
		Yes();
		WaitToast(ac, R.string.backup_ok);
		// Action 19 adds three files (EMP, GEN and IMG) to the two renamed ones.
		assertEquals(5, bak.list().length);

		Zone(e, "Z1", "Sur");
		Tap(ac, 34);
		ListView l = CopyList();
		// Both storage copies, and the FTP server's (empty) folder adds none.
		assertEquals(2, l.getCount());
		// The list order is not fixed by this test, so the older row is found by its file name.
		int old = Row(l, 0).FILE.endsWith("_20240101_100000") ? 0 : 1;
		// The deprecated Date constructor counts years from 1900 and months from 0, which matches
		// the renamed stamp in local time.
		assertTrue(Row(l, old).INFO.startsWith(new Date(124, 0, 1, 10, 0, 0).toLocaleString()));
		assertTrue(Row(l, old).INFO.contains("\n(SD) "));
		assertFalse(Row(l, old).INFO.contains(ac.getString(R.string.bak_with_img)));
		assertTrue(Row(l, 1 - old).INFO.contains(ac.getString(R.string.bak_with_img)));
		Pick(l, old);
		WaitToast(ac, R.string.imp_fin);
		assertEquals("Norte", ZoneName(e.COD, "Z1"));
	}

	/** A BAK_GEN file as the backups write it: the company record, encrypted. */
	static void Gen(File f, String name, String menus) throws Exception {
		CEmpresas e = new CEmpresas();
		e.NAME = name;
		e.INFO = name + " info";
		e.MENUS = menus;
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), LIB.Crypt(e.toString(true), true).getBytes());
	}

	static void Bytes(File f, int n) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[n]);
	}

	@Test
	public void RestoreListPairsFiles() throws Exception {
		CEmpresas e = Company("Frutas Sol", "34", "pw");
		File bak = new File(Environment.getExternalStorageDirectory(), LIB.PACKAGE_NAME + "/Bak");
		// Only sets 5 and 9 have both a GEN and an EMP. Set 6 lacks EMP, set 7 lacks GEN, set 8's
		// GEN decrypts to a line that is not a company record, and the lone IMG_8 on FTP has no
		// partners, so only two rows are expected.
		Gen(new File(bak, "BAK_GEN_5_20240301_153000"), "Uno", "1");
		Bytes(new File(bak, "BAK_EMP_5_20240301_153000"), 1000);
		Bytes(new File(bak, "BAK_IMG_5_20240301_153000"), 2000);
		Gen(new File(bak, "BAK_GEN_6_20240302_090000"), "Sin EMP", "1");
		Bytes(new File(bak, "BAK_IMG_6_20240302_090000"), 10);
		Bytes(new File(bak, "BAK_EMP_7_20240303_090000"), 10);
		Files.write(new File(bak, "BAK_GEN_8_20240304_090000").toPath(), LIB.Crypt("X=1\n", true).getBytes());
		Bytes(new File(bak, "BAK_EMP_8_20240304_090000"), 10);
		Gen(new File(FTP.ROOT, "BAK_GEN_9_20240305_201500"), "Tres", "1");
		Bytes(new File(FTP.ROOT, "BAK_EMP_9_20240305_201500"), 500);
		Bytes(new File(FTP.ROOT, "BAK_IMG_8_20240305_201500"), 10);
		AEmp ac = OpenEmp(e.COD);
		Tap(ac, 34);
		ListView l = CopyList();
		assertEquals(2, l.getCount());
		assertEquals("Uno", Row(l, 0).EMP.NAME);
		// The size in parentheses adds EMP and IMG (1000 + 2000 = 3000 bytes). Storage copies
		// carry "(SD)", and the company INFO follows, with the images note when an IMG file
		// exists.
		assertEquals(new Date(124, 2, 1, 15, 30, 0).toLocaleString() + " (" + LIB.DoubleAKB(3000) + ")\n(SD) Uno info (" + ac.getString(R.string.bak_with_img) + ")", Row(l, 0).INFO);
		// The FTP copy has neither the storage tag nor the images note, and its size is the EMP
		// file alone.
		assertEquals(new Date(124, 2, 5, 20, 15, 0).toLocaleString() + " (" + LIB.DoubleAKB(500) + ")\nTres info", Row(l, 1).INFO);
		assertEquals("Tres", ((TextView) l.getAdapter().getView(1, null, l).findViewById(R.id.lname)).getText().toString());
	}

	@Test
	public void FtpLoginRefused() throws Exception {
		// "mala" differs from the server's password "pw", so the login fails on both backup and
		// restore.
		CEmpresas e = Company("Frutas Sol", "16,34", "mala");
		AEmp ac = OpenEmp(e.COD);
		Tap(ac, 16);
		Yes();
		WaitToast(ac, R.string.backup_error);
		// A refused login leaves the server root empty.
		assertEquals(0, FTP.ROOT.list().length);
		Tap(ac, 34);
		WaitToast(ac, R.string.error_download);
		// A failed download leaves the existing data unchanged.
		assertEquals("Norte", ZoneName(e.COD, "Z1"));
	}

	@Test
	public void NewCompanyFromBaseCopy() throws Exception {
		File base = TMP.newFolder("base");
		Gen(new File(base, "BAK_GEN_3_20240301_120000"), "Bar Base", "33");
		// A temporary company 99 is used only to build an EMP database holding zone Centro. It is
		// copied as the base copy's BAK_EMP, then deleted so no company 99 is left behind.
		CEmpresas t = new CEmpresas();
		t.COD = 99;
		Zone(t, "Z1", "Centro");
		Files.copy(Fixtures.Ctx().getDatabasePath("EMP99").toPath(), new File(base, "BAK_EMP_3_20240301_120000").toPath());
		Fixtures.Ctx().deleteDatabase("EMP99");
		// Serves the base folder under that host and port for the duration of the test; the
		// finally block stops it.
		BaseCopyServer srv = new BaseCopyServer(base, "control.vendor.example", 443);
		try {
			AMain main = Robolectric.buildActivity(AMain.class, StartTest.Launcher()).setup().get();
			main.findViewById(R.id.bot_new).performClick();
			// The new-company button opens a choice; item 0 takes a base copy, whose list then
			// waits like a backup list.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			ListView l = CopyList();
			assertEquals(1, l.getCount());
			assertEquals("Bar Base", Row(l, 0).EMP.NAME);
			Pick(l, 0);
			WaitToast(main, R.string.imp_fin);
			ListView lista = (ListView) main.findViewById(R.id.lista);
			assertEquals(1, lista.getAdapter().getCount());
			assertEquals("Bar Base", ((CEmpresas) lista.getAdapter().getItem(0)).NAME);
			// The new company's code is assigned on creation, so it is read back rather than
			// assumed to be 3.
			int cod = Companies()[0].COD;
			assertEquals("Centro", ZoneName(cod, "Z1"));

			// Action 33 inside that company makes one more company and leaves it as it is.
			ShadowToast.reset();
			AEmp ac = OpenEmp(cod);
			// The company's own zone is changed first, so the check below shows action 33 doesn't
			// overwrite the current company.
			Zone(LIB.CURRENT, "Z1", "Propia");
			Tap(ac, 33);
			Pick(CopyList(), 0);
			WaitToast(ac, R.string.imp_fin);
			CEmpresas[] all = Companies();
			assertEquals(2, all.length);
			assertEquals("Propia", ZoneName(cod, "Z1"));
			// Whichever of the two is not the current company is the new one, and it holds the
			// base copy's zone.
			assertEquals("Centro", ZoneName(all[0].COD == cod ? all[1].COD : all[0].COD, "Z1"));
		} finally {
			srv.Stop();
		}
	}
}
