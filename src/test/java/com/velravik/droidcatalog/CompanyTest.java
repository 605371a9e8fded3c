package com.velravik.droidcatalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CConfig;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.DBGen;

/** The company list (AMain), a company's settings (AEmpresa) and its menu editor (AEditMenu). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CompanyTest {

	@Before
	public void Reset() {
		// Only Reset runs here; tests that need the stored configuration call Fixtures.Config
		// themselves, and one changes the returned CConfig and saves it again.
		Fixtures.Reset();
	}

	// ---- helpers ----

	static void Idle() {
		// Runs every task queued on the main looper, so the effects of the preceding click or
		// result are visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The options menu, built and prepared by the activity's own callbacks. */
	static Menu OptMenu(Activity a) {
		Menu m = new RoboMenu(a);
		// Create then prepare, the framework's own order, so visibility and enabled flags set
		// while preparing are reflected in the returned menu.
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	static AMain Main() {
		// StartTest.Launcher supplies the launch intent; visible() attaches the window so list
		// rows exist as children for getChildAt.
		AMain m = Robolectric.buildActivity(AMain.class, StartTest.Launcher()).setup().visible().get();
		Idle();
		return m;
	}

	static CEmpresas Save(CEmpresas e) {
		DBGen db = new DBGen(Fixtures.Ctx());
		db.EmpSave(e, false, true, true);
		db.Close();
		return e;
	}

	static CEmpresas Get(int cod) {
		DBGen db = new DBGen(Fixtures.Ctx());
		CEmpresas[] r = db.EmpGet(String.valueOf(cod));
		db.Close();
		// EmpGet takes the code as a string and returns an array; anything but exactly one row, as
		// after a delete, comes back as null.
		return r.length == 1 ? r[0] : null;
	}

	static byte[] Png(int w, int h, int color) {
		// Builds a solid-colour ARGB_8888 bitmap and encodes it as PNG, giving image bytes of
		// known width and height; PNG is lossless, so the quality 100 has no effect.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}

	static boolean HasDb(String name) {
		// Checks the context's database list by name, to see whether a company's EMP and IMG
		// databases still exist.
		return Arrays.asList(Fixtures.Ctx().databaseList()).contains(name);
	}

	/** Long-press on row pos of AMain's list: the context menu dialog, as the framework shows it. */
	static AlertDialog RowMenu(AMain m, int pos) {
		ListView l = (ListView) m.findViewById(R.id.lista);
		// showContextMenuForChild needs the row view, so the list must be laid out (Main calls
		// visible) and pos must be a shown row.
		l.showContextMenuForChild(l.getChildAt(pos));
		Idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<Integer> Ids(AlertDialog d) {
		ListAdapter a = d.getListView().getAdapter();
		Integer[] r = new Integer[a.getCount()];
		// Each adapter item is the MenuItem itself, so its id names the entry even when hidden
		// entries shift the positions.
		for (int i = 0; i < r.length; i++) r[i] = ((MenuItem) a.getItem(i)).getItemId();
		return Arrays.asList(r);
	}

	static void Pick(AlertDialog d, int id) {
		// Turns the id into its current position; an id missing from the dialog gives index -1.
		shadowOf(d).clickOnItem(Ids(d).indexOf(id));
		Idle();
	}

	/** Types into the latest DPassword dialog and presses OK. */
	static void Pwd(String p) {
		// The dialog's custom view is the EditText itself, so it is cast directly.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(p);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle();
	}

	static void Ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle();
	}

	/** The text of LIB.ShowToast's latest toast, waiting up to 60 s for a background thread to post it. */
	static String Toast(int before) throws Exception {
		// Waits until more than before toasts have been shown: 1200 rounds of 50 ms make 60 s,
		// draining the looper each round so a toast posted from a worker thread gets shown; pass 0
		// for a test's first toast and 1 for its second.
		for (int i = 0; i < 1200 && ShadowToast.shownToastCount() <= before; i++) {
			Thread.sleep(50);
			Idle();
		}
		// The text is read from the R.id.text view of the toast's custom layout.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	static AEmpresa Empresa(Intent i) {
		AEmpresa a = Robolectric.buildActivity(AEmpresa.class, i).setup().visible().get();
		Idle();
		return a;
	}

	static AEmpresa Empresa(int id) {
		// An ID of -1 opens the form for a new company, the same value AMain sends after the admin
		// password.
		return Empresa(new Intent(Fixtures.Ctx(), AEmpresa.class).putExtra("ID", id));
	}

	static EditText T(Activity a, int id) {
		return (EditText) a.findViewById(id);
	}

	static void Set(Activity a, int id, String v) {
		T(a, id).setText(v);
	}

	static void Click(Activity a, int id) {
		a.findViewById(id).performClick();
		Idle();
	}

	static void Features(boolean phone) {
		// Toggles the GSM telephony feature, which decides whether AMain's row menu offers the
		// dial entry, id 1.
		shadowOf(Fixtures.Ctx().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, phone);
	}

	// ---- AMain ----

	@Test
	public void ListShowsCompaniesAndOpensOne() throws Exception {
		Fixtures.Config();
		CEmpresas a = Fixtures.Company("Alfa", "1,34,0");
		a.INFO = "Distribuciones del norte";
		a.LOGO = Png(40, 40, Color.RED);
		Save(a);
		// Fixtures.Company already stores a company, so Beta is listed without a Save; Alfa is
		// saved again after its info and logo change.
		Fixtures.Company("Beta", "1,0");
		AMain m = Main();
		ListView l = (ListView) m.findViewById(R.id.lista);
		assertEquals(2, l.getAdapter().getCount());
		View r0 = l.getChildAt(0);
		assertEquals("Alfa", ((TextView) r0.findViewById(R.id.lname)).getText().toString());
		assertEquals("Distribuciones del norte", ((TextView) r0.findViewById(R.id.linfo1)).getText().toString());
		// The 40-pixel logo is shown at its own width.
		assertEquals(40, ((BitmapDrawable) ((ImageView) r0.findViewById(R.id.logo)).getDrawable()).getBitmap().getWidth());
		assertEquals("Beta", ((TextView) l.getChildAt(1).findViewById(R.id.lname)).getText().toString());
		StartTest.Screenshot(m.getWindow(), new File("target/company_list.png"));
		// A tap opens AEmp with the company's COD and closes the list.
		shadowOf(l).performItemClick(0);
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals(AEmp.class.getName(), next.getComponent().getClassName());
		assertEquals(a.COD, next.getIntExtra("ID", -1));
		assertTrue(m.isFinishing());
	}

	@Test
	public void NewEmptyCompanyAsksConfigAdminPassword() throws Exception {
		CConfig c = Fixtures.Config();
		c.PWD_ADMIN = "adm";
		DBGen db = new DBGen(Fixtures.Ctx());
		// The admin password lives in the configuration, so it is saved before AMain starts.
		db.CfgSave(c, true);
		db.Close();
		// Wrong password: nothing opens and the list closes.
		AMain m = Main();
		Click(m, R.id.bot_new);
		// Item 1 of the new-company choice is the empty company, which needs the configuration's
		// admin password.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Idle();
		Pwd("no");
		assertNull(shadowOf(m).getNextStartedActivity());
		assertTrue(m.isFinishing());
		// Right password: a new company in AEmpresa.
		Fixtures.Reset();
		m = Main();
		Click(m, R.id.bot_new);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Idle();
		Pwd("adm");
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(AEmpresa.class.getName(), i.getComponent().getClassName());
		// An ID of -1 marks a company not yet stored.
		assertEquals(-1, i.getIntExtra("ID", 0));
		AEmpresa e = Empresa(i);
		assertEquals(e.getString(R.string.emp_new), e.getActionBar().getTitle());
		assertEquals(e.getString(R.string.new_emp_name), T(e, R.id.tname).getText().toString());
		assertEquals("root", T(e, R.id.tuser).getText().toString());
		// The third options item is hidden while the company is new.
		assertFalse(OptMenu(e).getItem(2).isVisible());
		StartTest.Screenshot(e.getWindow(), new File("target/company_new.png"));
		Click(e, R.id.bsave);
		// On cleared storage the first company stored gets code 1.
		CEmpresas s = Get(1);
		assertEquals(e.getString(R.string.new_emp_name), s.NAME);
		// A new empty company gets the menu string "1,34,0".
		assertEquals("1,34,0", s.MENUS);
		// AMain finished itself behind the password, so AEmpresa brings the list back.
		assertEquals(AMain.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		assertTrue(e.isFinishing());
	}

	@Test
	public void WebCallResetAndShortcut() throws Exception {
		Fixtures.Config();
		CEmpresas a = Fixtures.Company("Alfa", "1,0");
		a.WEB = "http://alfa.example";
		a.PHONE = "555123";
		a.PWD_ADMIN = "x";
		a.LOGO = Png(300, 300, Color.BLUE);
		Save(a);
		CEmpresas b = Fixtures.Company("Locked", "1,0");
		b.LOCK_DOC = 3;
		b.WEB = "http://b.example";
		Save(b);
		// Empty EMP and IMG databases named by prefix plus COD let the reset be seen deleting
		// them.
		Fixtures.Ctx().openOrCreateDatabase("EMP" + a.COD, 0, null).close();
		Fixtures.Ctx().openOrCreateDatabase("IMG" + a.COD, 0, null).close();
		Features(false);
		AMain m = Main();
		// Without telephony Alfa's row menu lacks id 1, and the locked company offers only id 0.
		assertEquals(Arrays.asList(0, 2, 3, 4), Ids(RowMenu(m, 0)));
		assertEquals(Arrays.asList(0), Ids(RowMenu(m, 1)));
		Features(true);
		// With telephony on, the dial entry appears because Alfa has a phone number.
		AlertDialog d = RowMenu(m, 0);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4), Ids(d));
		Pick(d, 0);
		Intent web = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://alfa.example", web.getDataString());
		Pick(RowMenu(m, 0), 1);
		Intent call = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:555123", call.getDataString());
		// Reset: admin password, confirm, then the images too.
		Pick(RowMenu(m, 0), 4);
		Pwd("x");
		Ok();
		// The first confirmation deletes the EMP database and shows a toast; the IMG database
		// stays until a second confirmation.
		assertFalse(HasDb("EMP" + a.COD));
		assertEquals(m.getString(R.string.emp_reset_ok), Toast(0));
		assertTrue(HasDb("IMG" + a.COD));
		Ok();
		assertFalse(HasDb("IMG" + a.COD));
		assertEquals(Arrays.asList(0, 1, 2, 3), Ids(RowMenu(m, 0)));
		// Shortcut: a broadcast that opens AEmp on this company.
		Pick(RowMenu(m, 0), 2);
		List<Intent> sent = shadowOf(m.getApplication()).getBroadcastIntents();
		Intent sc = sent.get(sent.size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sc.getAction());
		assertEquals("Alfa", sc.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The 300-pixel logo is scaled down to a 128-pixel shortcut icon.
		assertEquals(128, ((Bitmap) sc.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON)).getWidth());
		Intent in = sc.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(AEmp.class.getName(), in.getComponent().getClassName());
		assertEquals(a.COD, in.getIntExtra("ID", -1));
		// Creating the shortcut also closes the list.
		assertTrue(m.isFinishing());
	}

	// ---- AEmpresa ----

	@Test
	public void EditSavesEverySetting() throws Exception {
		Fixtures.Config();
		CEmpresas a = Fixtures.Company("Alfa", "1,0");
		// SYNC_SEND is set beforehand so the form must load it from the company rather than use a
		// default.
		a.SYNC_SEND = true;
		Save(a);
		AMain m = Main();
		Pick(RowMenu(m, 0), 3);
		ShadowActivity.IntentForResult ir = shadowOf(m).getNextStartedActivityForResult();
		// The form is started for result, so finishing it reports RESULT_OK back to AMain.
		AEmpresa e = Empresa(ir.intent);
		assertEquals(e.getString(R.string.emp_edit), e.getActionBar().getTitle());
		// The "send" flag comes from the company.
		assertTrue(((CheckBox) e.findViewById(R.id.cssend)).isChecked());
		Set(e, R.id.tname, "Alfa SL");
		Set(e, R.id.tcif, "B123");
		Set(e, R.id.tinfo, "Info");
		Set(e, R.id.tphone, "555");
		Set(e, R.id.tweb, "alfa.example");
		// Each password is typed into both fields of its pair; a mismatch disables saving, as
		// FormRefusesBadInput shows.
		for (int id : new int[] {R.id.tpwd_enter1, R.id.tpwd_enter2}) Set(e, id, "pe");
		for (int id : new int[] {R.id.tpwd_admin1, R.id.tpwd_admin2}) Set(e, id, "pa");
		for (int id : new int[] {R.id.tpwd_lock1, R.id.tpwd_lock2}) Set(e, id, "pl");
		Set(e, R.id.tdesc_g1, "Familia");
		Set(e, R.id.tdesc_g2, "Marca");
		Set(e, R.id.tdesc_g3, "Linea");
		// Clicking boxes 00 and 02 gives PUEDES "1010": one character per box, 1 where checked.
		Click(e, R.id.cpuede_00);
		Click(e, R.id.cpuede_02);
		Set(e, R.id.thost, "127.0.0.1");
		Set(e, R.id.tuser, "dc");
		Set(e, R.id.tpwd, "dc");
		Set(e, R.id.tport, "3307");
		Set(e, R.id.tbbdd, "droidcatalog");
		Set(e, R.id.tfiltro, "7");
		Set(e, R.id.turlok, "ok.example/x");
		Set(e, R.id.tftp_host, "127.0.0.1");
		Set(e, R.id.tftp_user, "fu");
		Set(e, R.id.tftp_pwd, "fp");
		Set(e, R.id.tftp_port, "2121");
		Set(e, R.id.tftp_path, "/bak");
		Click(e, R.id.bsave);
		CEmpresas s = Get(a.COD);
		assertEquals("Alfa SL|B123|Info|555|http://alfa.example|pe|pa|pl|Familia|Marca|Linea|1010",
				String.join("|", s.NAME, s.CIF, s.INFO, s.PHONE, s.WEB, s.PWD_ENTER, s.PWD_ADMIN, s.PWD_LOCK, s.DESC_G1, s.DESC_G2, s.DESC_G3, s.PUEDES));
		assertEquals("127.0.0.1|dc|dc|3307|droidcatalog|7|http://ok.example/x|true",
				String.join("|", s.SYNC_HOST, s.SYNC_LOGIN, s.SYNC_PWD, "" + s.SYNC_PORT, s.SYNC_BBDD, "" + s.SYNC_FILTER, s.SYNC_URLOK, "" + s.SYNC_SEND));
		// FTP_BAK's text form lists host, port, user, password and path on separate lines, in that
		// order.
		assertEquals("127.0.0.1\n2121\nfu\nfp\n/bak", s.FTP_BAK.toString());
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		assertTrue(e.isFinishing());
		// Back in the list, which reloads.
		shadowOf(m).receiveResult(ir.intent, Activity.RESULT_OK, null);
		Idle();
		ListView l = (ListView) m.findViewById(R.id.lista);
		assertEquals("Alfa SL", ((CEmpresas) l.getAdapter().getItem(0)).NAME);
	}

	@Test
	public void FormRefusesBadInput() {
		CEmpresas a = Fixtures.Company("Alfa", "1,0");
		AEmpresa e = Empresa(a.COD);
		View save = e.findViewById(R.id.bsave);
		assertTrue(save.isEnabled());
		// A name of only blanks counts as empty and shows the name_req error.
		Set(e, R.id.tname, "  ");
		assertFalse(save.isEnabled());
		assertEquals(e.getString(R.string.name_req), T(e, R.id.tname).getError().toString());
		// The first options item follows the save button: disabled, and clicking menu_save does
		// not finish the form.
		assertFalse(OptMenu(e).getItem(0).isEnabled());
		shadowOf(e).clickMenuItem(R.id.menu_save);
		assertFalse(e.isFinishing());
		Set(e, R.id.tname, "Alfa");
		assertNull(T(e, R.id.tname).getError());
		assertTrue(save.isEnabled());
		int[][] pairs = {{R.id.tpwd_enter1, R.id.tpwd_enter2}, {R.id.tpwd_admin1, R.id.tpwd_admin2}, {R.id.tpwd_lock1, R.id.tpwd_lock2}};
		for (int[] p : pairs) {
			Set(e, p[0], "a");
			assertFalse(save.isEnabled());
			// The confirmation field shows colour 0xFFDF0101 while its pair differs and black once
			// both match.
			assertEquals(0xFFDF0101, T(e, p[1]).getCurrentTextColor());
			Set(e, p[1], "a");
			assertTrue(save.isEnabled());
			assertEquals(Color.BLACK, T(e, p[1]).getCurrentTextColor());
		}
		// The test buttons need host (5+), user, port and database (FTP: host, user, port).
		View test = e.findViewById(R.id.btest), ftp = e.findViewById(R.id.bftptest);
		Set(e, R.id.thost, "h.es");
		Set(e, R.id.tuser, "u");
		Set(e, R.id.tbbdd, "db");
		// "h.es" has four characters, one short of the five the host needs; "h1.es" has five and
		// enables the button.
		assertFalse(test.isEnabled());
		Set(e, R.id.thost, "h1.es");
		assertTrue(test.isEnabled());
		Set(e, R.id.tbbdd, "");
		assertFalse(test.isEnabled());
		Set(e, R.id.tftp_host, "f1.es");
		// The FTP test stays off until a user is given, and clearing the port turns it off again.
		assertFalse(ftp.isEnabled());
		Set(e, R.id.tftp_user, "u");
		assertTrue(ftp.isEnabled());
		Set(e, R.id.tftp_port, "");
		assertFalse(ftp.isEnabled());
	}

	@Test
	public void MysqlTestAgainstMariaDb() throws Exception {
		AEmpresa e = Empresa(-1);
		Set(e, R.id.thost, "127.0.0.1");
		Set(e, R.id.tuser, "dc");
		Set(e, R.id.tpwd, "dc");
		Set(e, R.id.tport, "3306");
		Set(e, R.id.tbbdd, "droidcatalog");
		Click(e, R.id.btest);
		// The success toast names host and port and a table count that depends on the server.
		assertTrue(Toast(0).matches("Conexión correcta con 127\\.0\\.0\\.1:3306: \\d+ tablas"));
		Set(e, R.id.tpwd, "wrong");
		Click(e, R.id.btest);
		// Toast(1) waits for a second toast, since one was already shown.
		assertEquals(e.getString(R.string.conex_error), Toast(1));
	}

	@Test
	public void FtpTestAgainstFtpServer() throws Exception {
		File root = new File("target/ftp-company");
		// Two empty files under 00007 are what the success toast must count.
		new File(root, "00007").mkdirs();
		for (String f : new String[] {"a.bak", "b.bak"}) new FileOutputStream(new File(root, "00007/" + f)).close();
		FtpTestServer srv = new FtpTestServer(root, "fu", "fp", false);
		try {
			AEmpresa e = Empresa(-1);
			Set(e, R.id.tftp_host, "127.0.0.1");
			Set(e, R.id.tftp_user, "fu");
			Set(e, R.id.tftp_pwd, "fp");
			Set(e, R.id.tftp_port, "" + srv.PORT);
			Set(e, R.id.tfiltro, "7");
			// "#FILTER#" is replaced by the filter 7 as the folder 00007, so the listing finds the
			// two files and the toast reports 2.
			Set(e, R.id.tftp_path, "#FILTER#");
			Click(e, R.id.bftptest);
			assertEquals(e.getString(R.string.ftp_ok).replace("%0", "2"), Toast(0));
			Set(e, R.id.tftp_pwd, "wrong");
			Click(e, R.id.bftptest);
			assertEquals(e.getString(R.string.conex_error), Toast(1));
		} finally {
			// The server is stopped even when an assertion fails, freeing its port for other
			// tests.
			srv.Stop();
		}
	}

	@Test
	public void LogoFromGalleryAndCamera() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(Fixtures.Ctx().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		CEmpresas a = Fixtures.Company("Alfa", "1,0");
		AEmpresa e = Empresa(a.COD);
		ImageView logo = (ImageView) e.findViewById(R.id.logo);
		// Gallery
		Click(e, R.id.bimage_set);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// 999 starts the gallery pick (ACTION_GET_CONTENT) and 998 the camera
		// (ACTION_IMAGE_CAPTURE).
		assertEquals(Arrays.asList(998, 999), Ids(d));
		Pick(d, 999);
		ShadowActivity.IntentForResult g = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, g.intent.getAction());
		Uri img = Uri.parse("content://media/external/images/1");
		// The shadow content resolver serves this PNG for the picked uri.
		shadowOf(e.getContentResolver()).registerInputStream(img, new ByteArrayInputStream(Png(300, 100, Color.RED)));
		shadowOf(e).receiveResult(g.intent, Activity.RESULT_OK, new Intent().setData(img));
		Idle();
		// The logo is scaled so its longer side is 200: the 300x100 image comes back 200 wide.
		assertEquals(200, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		// Camera: the photo is read from the file the intent names, then removed.
		Click(e, R.id.bimage_set);
		Pick(ShadowAlertDialog.getLatestAlertDialog(), 998);
		ShadowActivity.IntentForResult c = shadowOf(e).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, c.intent.getAction());
		// The camera would write to the file named by EXTRA_OUTPUT, so the test writes the PNG
		// there itself.
		File photo = new File(((Uri) c.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		photo.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(photo);
		os.write(Png(100, 400, Color.GREEN));
		os.close();
		shadowOf(e).receiveResult(c.intent, Activity.RESULT_OK, null);
		Idle();
		assertFalse(photo.exists());
		// The 100x400 photo scales by half to 50x200.
		assertEquals(50, ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth());
		StartTest.Screenshot(e.getWindow(), new File("target/company_logo.png"));
		Click(e, R.id.bsave);
		byte[] saved = Get(a.COD).LOGO;
		// The saved logo is the camera one, so its decoded height is 200.
		assertEquals(200, android.graphics.BitmapFactory.decodeByteArray(saved, 0, saved.length).getHeight());
	}

	@Test
	public void MenuEditorAddsDeletesCopiesAndSaves() throws Exception {
		CEmpresas a = Fixtures.Company("Alfa", "1,34,0");
		Fixtures.Company("Beta", "2,3");
		AEmpresa e = Empresa(a.COD);
		Click(e, R.id.beditmenu);
		ShadowActivity.IntentForResult ir = shadowOf(e).getNextStartedActivityForResult();
		// The editor receives the company's menu string as "OP".
		assertEquals("1,34,0", ir.intent.getStringExtra("OP"));
		AEditMenu m = Robolectric.buildActivity(AEditMenu.class, ir.intent).setup().visible().get();
		Idle();
		GridView grid = (GridView) m.findViewById(R.id.grid);
		assertEquals(3, grid.getAdapter().getCount());
		StartTest.Screenshot(m.getWindow(), new File("target/company_menu.png"));
		// Copy Beta's menu (the only other company offered).
		shadowOf(m).clickMenuItem(R.id.menu_imp);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Only Beta is offered, so the company being edited is left out of the list.
		assertEquals(1, d.getListView().getAdapter().getCount());
		shadowOf(d).clickOnItem(0);
		Idle();
		// Beta's "2,3" replaces the grid, leaving two cells.
		assertEquals(2, grid.getAdapter().getCount());
		// Add: only actions not in the grid are offered (0, 1, 4, ...), the third is 4.
		shadowOf(m).clickMenuItem(R.id.menu_new);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Idle();
		assertEquals(3, grid.getAdapter().getCount());
		// Delete the first one.
		shadowOf(m).clickMenuItem(R.id.menu_del);
		Idle();
		// Delete mode shows a delete icon on the cells; the first cell's icon is clicked.
		View del = grid.getChildAt(0).findViewById(R.id.idel);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		Idle();
		shadowOf(m).clickMenuItem(R.id.menu_save);
		assertTrue(m.isFinishing());
		Intent back = shadowOf(m).getResultIntent();
		// "2,3", plus 4, minus the first cell, gives "3,4".
		assertEquals("3,4", back.getStringExtra("OP"));
		// The editor's result is handed to AEmpresa here, and saving then writes it to the
		// company.
		shadowOf(e).receiveResult(ir.intent, shadowOf(m).getResultCode(), back);
		Click(e, R.id.bsave);
		assertEquals("3,4", Get(a.COD).MENUS);
	}

	@Test
	public void GuardedEditSavesAndDeletesBackToList() throws Exception {
		Fixtures.Config();
		CEmpresas a = Fixtures.Company("Alfa", "1,0");
		a.PWD_ADMIN = "x";
		Save(a);
		Fixtures.Ctx().openOrCreateDatabase("EMP" + a.COD, 0, null).close();
		AMain m = Main();
		Pick(RowMenu(m, 0), 3);
		// With an admin password set, the edit entry asks for it and AMain finishes, so AEmpresa
		// must start AMain itself when it leaves.
		Pwd("x");
		Intent i = shadowOf(m).getNextStartedActivity();
		assertTrue(m.isFinishing());
		// Save brings the list back.
		AEmpresa e = Empresa(i);
		Set(e, R.id.tinfo, "Nueva info");
		Click(e, R.id.bsave);
		assertEquals(AMain.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Nueva info", Get(a.COD).INFO);
		// Delete: confirm, the company and its data go, and the list comes back.
		e = Empresa(i);
		shadowOf(e).clickMenuItem(R.id.menu_delete);
		Ok();
		assertNull(Get(a.COD));
		// Deleting the company also removes its EMP database.
		assertFalse(HasDb("EMP" + a.COD));
		assertEquals(AMain.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
		assertTrue(e.isFinishing());
	}
}
