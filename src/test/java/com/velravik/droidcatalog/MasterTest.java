/*
 * Robolectric tests for the generic master-record screen (AMaster) as opened from a company's
 * action grid. Company stores a company whose menu codes decide the grid entries and whose PUEDES
 * text decides whether editing is allowed. Master opens the company screen, taps an entry and
 * builds AMaster from the intent it started. The tests type key fields and press go, edit other
 * fields by column name, and use the options menu to save, move next or previous, go back and
 * delete. They check both the screen and the SYNC column, where deleted rows are kept with value
 * 3. DF2 search dialogs are driven through their list, scan button and multi-select OK button.
 */
package com.velravik.droidcatalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.droidcatalog.DB.CArticulos;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.CGrupos;
import com.velravik.droidcatalog.DB.CHistorico;
import com.velravik.droidcatalog.DB.CImg;
import com.velravik.droidcatalog.DB.CMasterCol;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.DBGen;
import com.velravik.droidcatalog.DB.ISearch;

/** The master screens (AMaster) as a company's actions open them, with DF2 searches. */
@RunWith(RobolectricTestRunner.class)
public class MasterTest {

	@Before
	public void Reset() {
		Fixtures.Reset();
		Fixtures.Config();
	}

	/** A company with the given menu and edit permissions (PUEDES), saved in GEN. */
	static CEmpresas Company(String menus, String puedes) {
		CEmpresas e = Fixtures.Company("Acme", menus);
		// Most tests pass "SSSS"; the read-only test passes "S", which leaves AMaster without edit
		// permission.
		e.PUEDES = puedes;
		DBGen g = new DBGen(Fixtures.Ctx());
		// Stored in the general database so that the company screen can load it by its code.
		g.EmpSave(e, false, false, true);
		g.Close();
		return e;
	}

	/** Opens the company (AEmp) and taps the action at pos of its grid: the master screen it starts. */
	static AMaster Master(CEmpresas e, int pos) {
		AEmp emp = Robolectric.buildActivity(AEmp.class, new Intent(Fixtures.Ctx(), AEmp.class).putExtra("ID", e.COD)).setup().get();
		((GridView) emp.findViewById(R.id.grid)).performItemClick(null, pos, 0);
		Intent in = shadowOf(emp).getNextStartedActivity();
		assertEquals(AMaster.class.getName(), in.getComponent().getClassName());
		// Made visible so that the key and record layouts are built and laid out before fields are
		// used.
		return Robolectric.buildActivity(AMaster.class, in).setup().visible().get();
	}

	static void Article(CEmpresas e, String cod, String codbar) {
		DBEmp db = new DBEmp(Fixtures.Ctx(), e, false);
		CArticulos a = new CArticulos();
		a.COD = cod;
		a.NOMBRE = "Art " + cod;
		a.CODBAR = codbar;
		CArticulos.Save(db, a, false, true);
		db.Close();
	}

	static CMasterCol Col(AMaster m, String name) {
		// Key columns are searched first, then the other columns; an unknown name fails the test
		// with that name.
		for (CMasterCol c : m._key) if (name.equals(c.NAME)) return c;
		for (CMasterCol c : m._nkey) if (name.equals(c.NAME)) return c;
		throw new AssertionError(name);
	}

	static void Set(AMaster m, String name, String v) { Col(m, name).VEDIT.setText(v); }

	static String Get(AMaster m, String name) { return Col(m, name).VEDIT.getText().toString(); }

	/** Types the key (the key fields with text boxes, in order) and taps the go button. */
	static void Go(AMaster m, String... key) {
		int i = 0;
		// Values go, in order, only to key columns that have a text box, so key needs one value
		// per such column. After go the screen leaves key mode and shows the record, new or
		// existing.
		for (CMasterCol c : m._key) if (c.VEDIT != null) c.VEDIT.setText(key[i++]);
		m.bgomas.performClick();
		assertFalse(m.IN_KEY);
	}

	static void Menu(Activity a, int id) {
		shadowOf(a).clickMenuItem(id);
		// Idling runs posted work such as toasts and dialogs before the caller checks them.
		ShadowLooper.idleMainLooper();
	}

	static String Toast() {
		Toast t = ShadowToast.getLatestToast();
		// Null when no toast has been shown since the fixtures were reset, which the read-only
		// test relies on.
		return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
	}

	/** Long-press on v and pick the context-menu entry with the given title. */
	static void Context(View v, String title) {
		// The long-press must be handled, or no context menu opens; entries are matched on the
		// text of the adapter item.
		assertTrue(v.performLongClick());
		ListView lv = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (title.equals(lv.getAdapter().getItem(i).toString())) {
				lv.performItemClick(null, i, 0);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		fail(title);
	}

	static int Sync(DBEmp db, String table, String cod) {
		// Reads the SYNC value of the row with that code; 3 is the value the tests expect after a
		// delete.
		return db.GetInt("SELECT SYNC FROM " + table + " WHERE COD=?", new String[] {cod});
	}

	static void Delete(AMaster m) {
		Menu(m, R.id.menu_delete);
		// Delete asks for confirmation first; after the positive button the record-deleted toast
		// is expected.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(m.getString(R.string.reg_del), Toast());
	}

	@Test
	public void EveryMasterActionOpensItsScreen() {
		// Codes and expected table classes pair up by index; several codes share CGrupos or
		// CHistorico, each with a different type.
		String[] codes = {"2", "3", "4", "5", "6", "7", "9", "10", "11", "12", "13", "14", "15", "44", "20", "22", "23", "24", "25", "26", "27", "30", "35", "36", "37", "38", "39", "42"};
		String[] tables = {"CClientes", "CArticulos", "CNotas", "CCodBarras", "CZonas", "CLiq", "CFpago", "CIVA", "CDtosEsp", "CGastos", "CGrupos", "CGrupos", "CGrupos", "CGrupos", "CDirEnvio", "CPanel", "CDocAcc", "CCtaDat", "CCtaDatItm", "CArtMod", "CSerie", "CSectores", "CHistoricoFil", "CHistorico", "CHistorico", "CHistorico", "CHistorico", "CObsLin"};
		CEmpresas e = Company(String.join(",", codes), "SSSS");
		for (int i = 0; i < codes.length; i++) {
			AMaster m = Master(e, i);
			assertFalse(codes[i], m.isFinishing());
			// tb is the table object the screen edits, so its class shows which master the code
			// opened.
			assertEquals(codes[i], tables[i], m.tb.getClass().getSimpleName());
			// Every master must build at least one key field.
			assertTrue(codes[i], m.lay_key.getChildCount() > 0);
		}
	}

	@Test
	public void ZonesSaveChangeBrowseDeleteAndSearch() {
		AMaster m = Master(Company("6", "SSSS"), 0);
		// No zone 1 exists yet, so the screen shows an empty new record.
		Go(m, "1");
		assertTrue(m.IS_NEW);
		assertEquals(View.VISIBLE, m.lay_mas.getVisibility());
		Set(m, "NOMBRE", "Norte");
		Menu(m, R.id.menu_save);
		// Saving returns the screen to key entry.
		assertEquals(m.getString(R.string.reg_save), Toast());
		assertTrue(m.IN_KEY);
		for (String[] z : new String[][] {{"3", "Sur"}, {"2", "Centro"}}) {
			Go(m, z[0]);
			Set(m, "NOMBRE", z[1]);
			Menu(m, R.id.menu_save);
		}
		Go(m, "1");
		assertFalse(m.IS_NEW);
		assertEquals("Norte", Get(m, "NOMBRE"));
		Set(m, "NOMBRE", "Norte Alto");
		Menu(m, R.id.menu_save);
		Go(m, "1");
		assertEquals("Norte Alto", Get(m, "NOMBRE"));
		// Next and previous follow the code order and stop at the ends.
		Menu(m, R.id.menu_sig);
		// Codes are stored padded to five digits, so key "1" is "00001", and next moves to 00002.
		assertEquals("00002", Get(m, "COD"));
		assertEquals("Centro", Get(m, "NOMBRE"));
		// From 00003, the last zone, another next stays where it is.
		Menu(m, R.id.menu_sig);
		Menu(m, R.id.menu_sig);
		assertEquals("00003", Get(m, "COD"));
		Menu(m, R.id.menu_ant);
		assertEquals("00002", Get(m, "COD"));
		// Soft delete: the row stays, marked deleted, and is skipped from then on.
		Delete(m);
		assertTrue(m.IN_KEY);
		// The deleted row stays with SYNC 3; next from 00001 then skips to 00003, and typing 2
		// opens a new record.
		assertEquals(3, Sync(m.DB, "ZONAS", "00002"));
		Go(m, "1");
		Menu(m, R.id.menu_sig);
		assertEquals("00003", Get(m, "COD"));
		Menu(m, R.id.menu_back);
		Go(m, "2");
		assertTrue(m.IS_NEW);
		// F2 from the key's search button, one pick.
		Menu(m, R.id.menu_back);
		// The key's search lists only the two zones not deleted, 00001 and 00003; picking item 1
		// loads 00003.
		Col(m, "COD").BOT.performClick();
		ListView list = m.df2.list;
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(null, 1, 0);
		assertFalse(m.IN_KEY);
		assertEquals("00003", Get(m, "COD"));
		assertEquals("Sur", Get(m, "NOMBRE"));
	}

	@Test
	public void BarcodesAndArticlesFindTheArticleByScanning() {
		CEmpresas e = Company("5,3", "SSSS");
		// Codes 5 (barcodes) and 3 (articles); A1 has its own barcode and A2 has none.
		Article(e, "A1", "8400000000011");
		Article(e, "A2", "");
		AMaster m = Master(e, 0);
		// Two barcodes for A2 are saved with TIPO at index 1 and quantity 6, then one for A1.
		for (String ean : new String[] {"8410000000024", "8410000000017"}) {
			Go(m, "A2", ean);
			Col(m, "TIPO").VCOMBO.setSelection(1);
			Set(m, "CANT", "6");
			Menu(m, R.id.menu_save);
		}
		Go(m, "A1", "8410000000099");
		Set(m, "CANT", "1");
		Menu(m, R.id.menu_save);
		// Composite key: next and previous stay inside the article.
		Go(m, "A2", "8410000000017");
		assertFalse(m.IS_NEW);
		assertEquals(1, Col(m, "TIPO").VCOMBO.getSelectedItemPosition());
		// The key is article plus EAN, ordered by EAN within A2: next goes from …017 to …024 and
		// the second next stays there instead of reaching A1's row.
		Menu(m, R.id.menu_sig);
		assertEquals("8410000000024", Get(m, "EAN"));
		Menu(m, R.id.menu_sig);
		assertEquals("A2", Get(m, "ART"));
		assertEquals("8410000000024", Get(m, "EAN"));
		Menu(m, R.id.menu_back);

		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new android.content.pm.ActivityInfo();
		ri.activityInfo.packageName = "com.google.zxing.client.android";
		ri.activityInfo.name = "Scan";
		// Registers an app that answers the scan action, which makes the search's scan button
		// visible.
		shadowOf(m.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN"), ri);
		// The barcodes table: the scanned code is searched as it is.
		Col(m, "EAN").BOT.performClick();
		assertEquals(View.VISIBLE, m.df2.bscan.getVisibility());
		// In the barcodes search the scanned code becomes the search text as it is and matches one
		// row.
		Scan(m, "8410000000024");
		assertEquals("8410000000024", m.df2.tsearch.getText().toString());
		assertEquals(1, m.df2.list.getAdapter().getCount());
		m.df2.list.performItemClick(null, 0, 0);
		assertFalse(m.IS_NEW);
		assertEquals("8410000000024", Get(m, "EAN"));

		// The articles table: the scanned code is turned into its article through CCodBarras,
		// or through the article's own barcode.
		AMaster a = Master(e, 1);
		Col(a, "COD").BOT.performClick();
		assertEquals(View.VISIBLE, a.df2.bscan.getVisibility());
		// In the articles search …017 is turned into A2 through the barcodes table, and …011 into
		// A1 through A1's own barcode field.
		Scan(a, "8410000000017");
		assertEquals("A2", a.df2.tsearch.getText().toString());
		Scan(a, "8400000000011");
		assertEquals("A1", a.df2.tsearch.getText().toString());
		a.df2.list.performItemClick(null, 0, 0);
		assertEquals("A1", Get(a, "COD"));
		assertEquals("Art A1", Get(a, "NOMBRE"));
	}

	static void Scan(AMaster m, String code) {
		m.df2.bscan.performClick();
		// The scan button must start the scan action with request code 995; the result is fed back
		// with SCAN_RESULT as a scanner would return it.
		ShadowActivity.IntentForResult scan = shadowOf(m).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(995, scan.requestCode);
		shadowOf(m).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
	}

	@Test
	public void ClientGroupImageAttachViewDropAndDelete() throws Exception {
		// External storage is reported as mounted for the whole image test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AMaster m = Master(Company("44", "SSSS"), 0);
		Go(m, "1");
		Set(m, "NOMBRE", "VIP");
		// The gallery entry of the image's context menu starts a GET_CONTENT pick.
		Context(m.IMGC, m.getString(R.string.imagen_set_gal));
		ShadowActivity.IntentForResult pick = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		// A 40×30 PNG written to the cache directory is returned as the picked image, as a file
		// Uri.
		File f = new File(m.getCacheDir(), "vip.png");
		FileOutputStream os = new FileOutputStream(f);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Menu(m, R.id.menu_save);
		assertEquals(m.getString(R.string.reg_save), Toast());
		// The client-group search shows the picture just set.
		Col(m, "COD").BOT.performClick();
		ISearch row = (ISearch) m.df2.list.getAdapter().getItem(0);
		// The search row's logo is read from the image database (DBI), proving that the save
		// stored the picture.
		assertNotNull(row.GetLogo(m.DBI));
		m.df2.list.performItemClick(null, 0, 0);
		assertTrue(m.HAS_IMG);
		// A double tap shows it full screen; a double tap there closes it.
		m.IMGC.performClick();
		m.IMGC.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		View snoop = d.findViewById(R.id.snoop);
		assertNotNull(((ImageView) snoop).getDrawable());
		// One click on the full-screen image leaves it open; the second closes it.
		snoop.performClick();
		assertTrue(d.isShowing());
		snoop.performClick();
		assertFalse(d.isShowing());
		// Drop the image, then delete the group: both are soft deletes.
		Context(m.IMGC, m.getString(R.string.imagen_del));
		Menu(m, R.id.menu_save);
		// The image row is only marked with SYNC 3 in the GRUPO1 image table, and then the group
		// row is marked with SYNC 3 too.
		assertEquals(3, Sync(m.DBI, CImg.TABLE_NAME(CImg.EType.GRUPO1), "00001"));
		Go(m, "1");
		assertFalse(m.HAS_IMG);
		Delete(m);
		assertEquals(3, Sync(m.DB, CGrupos.TABLE_NAME(CGrupos.EType.CGP1), "00001"));
	}

	@Test
	public void PanelItemsAddSeveralChangeAndRemove() {
		CEmpresas e = Company("22", "SSSS");
		for (String a : new String[] {"A1", "A2", "A3"}) Article(e, a, "");
		AMaster m = Master(e, 0);
		Go(m, "1");
		Set(m, "NAME", "Menú del día");
		// TIPO index 1 is the panel type that shows the items button checked below.
		Col(m, "TIPO").VCOMBO.setSelection(1);
		ShadowLooper.idleMainLooper();
		Menu(m, R.id.menu_save);
		Go(m, "1");
		assertEquals(1, Col(m, "TIPO").VCOMBO.getSelectedItemPosition());
		View bot = Button(m.lay_mas, m.getString(R.string.master_pan_chel));
		assertEquals(View.VISIBLE, bot.getVisibility());
		bot.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		// tnone is visible while the panel has no items.
		assertEquals(View.VISIBLE, d.findViewById(R.id.tnone).getVisibility());
		Context(d.findViewById(R.id.badd), m.getString(R.string.anadir_art));
		DF2 f2 = (DF2) ShadowDialog.getLatestDialog();
		// Rows 0 and 2 (A1 and A3) are tapped with their own row views in multi-select mode; the
		// multi OK button adds both at once.
		for (int i : new int[] {0, 2}) f2.list.performItemClick(f2.list.getAdapter().getView(i, null, f2.list), i, 0);
		assertEquals(View.VISIBLE, f2.bokmulti.getVisibility());
		f2.bokmulti.performClick();
		ShadowLooper.idleMainLooper();
		GridView grid = (GridView) d.findViewById(R.id.grid);
		assertEquals(2, grid.getAdapter().getCount());
		// Two PITEMS rows for the panel are not marked deleted.
		assertEquals(2, m.DB.GetInt("SELECT COUNT(*) FROM PITEMS WHERE COD=? AND SYNC<>3", new String[] {"00001"}));
		// Change the quantity of the first item, then remove the second.
		Context(grid.getChildAt(0), m.getString(R.string.mod_cant));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("2.5");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// 2.5 is checked as CANT×10 = 25, so an integer compare is enough.
		assertEquals(25, m.DB.GetInt("SELECT CANT*10 FROM PITEMS WHERE COD=? AND ID=?", new String[] {"00001", "A1"}));
		// Removing an item takes its grid cell away and marks its row deleted, leaving one active
		// row.
		Context(grid.getChildAt(1), m.getString(R.string.eliminar));
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(1, m.DB.GetInt("SELECT COUNT(*) FROM PITEMS WHERE COD=? AND SYNC<>3", new String[] {"00001"}));
	}

	static View Button(View v, String text) {
		// Depth-first search for a Button whose text is exactly equal, returning null when there
		// is none.
		if (v instanceof android.widget.Button && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				View r = Button(((android.view.ViewGroup) v).getChildAt(i), text);
				if (r != null) return r;
			}
		return null;
	}

	@Test
	public void HistoryDocumentsSaveReadBrowseDelete() {
		AMaster m = Master(Company("37", "SSSS"), 0);
		// Code 37 opens the history table with type DOCUMENTOS.
		assertEquals(CHistorico.EType.DOCUMENTOS, ((CHistorico) m.tb).TIPO);
		for (String d : new String[] {"D1", "D2"}) {
			Go(m, d);
			// Dates typed as dd/MM/yyyy are read back the same way.
			Set(m, "FECHA", "05/03/2024");
			Set(m, "CTA", "C1");
			Set(m, "TOT1", "12.5");
			Menu(m, R.id.menu_save);
			assertEquals(m.getString(R.string.reg_save), Toast());
		}
		Go(m, "D1");
		assertFalse(m.IS_NEW);
		assertEquals("05/03/2024", Get(m, "FECHA"));
		assertEquals(12.5, Double.parseDouble(Get(m, "TOT1")), 0);
		Menu(m, R.id.menu_sig);
		assertEquals("D2", Get(m, "COD"));
		Delete(m);
		// D2 is kept with SYNC 3, so its key opens a new record afterwards.
		assertEquals(3, Sync(m.DB, CHistorico.TABLE_NAME(CHistorico.EType.DOCUMENTOS), "D2"));
		Go(m, "D2");
		assertTrue(m.IS_NEW);
		// Saved with the date left empty: F2 lists it beside the dated one.
		Set(m, "CTA", "C1");
		Menu(m, R.id.menu_save);
		assertEquals(m.getString(R.string.reg_save), Toast());
		Set(m, "COD", "");
		Col(m, "COD").BOT.performClick();
		ListView list = m.df2.list;
		assertEquals(2, list.getAdapter().getCount());
		String info = "";
		for (int i = 0; i < 2; i++) info += ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.linfo3)).getText();
		assertTrue(info, info.contains("05/03/24") && info.contains("00/00/00"));
	}

	@Test
	public void ModifierSavedChangedAndDeleted() {
		AMaster m = Master(Company("26", "SSSS"), 0);
		// Code 26 keys modifiers by article and added article (ART and ADDART in ARTSMOD).
		Go(m, "A1", "M1");
		Set(m, "NAME", "Extra queso");
		Menu(m, R.id.menu_save);
		Go(m, "A1", "M1");
		assertFalse(m.IS_NEW);
		assertEquals("Extra queso", Get(m, "NAME"));
		Set(m, "NAME", "Doble queso");
		Menu(m, R.id.menu_save);
		assertEquals(m.getString(R.string.reg_save), Toast());
		// The second save updated the row: there is still one ARTSMOD row for A1.
		assertEquals(1, m.DB.GetInt("SELECT COUNT(*) FROM ARTSMOD WHERE ART=?", new String[] {"A1"}));
		Go(m, "A1", "M1");
		assertEquals("Doble queso", Get(m, "NAME"));
		Delete(m);
		assertEquals(3, m.DB.GetInt("SELECT SYNC FROM ARTSMOD WHERE ART=? AND ADDART=?", new String[] {"A1", "M1"}));
	}

	@Test
	public void ClientDataSearchShowsEveryDescriptionLine() {
		AMaster m = Master(Company("25", "SSSS"), 0);
		// The key has three parts; DESC_2 is left empty, and the search's third info line shows
		// DESC_3 and DESC_4 on separate lines.
		Go(m, "C1", "T", "1");
		Set(m, "DESC_1", "Uno");
		Set(m, "DESC_3", "Tres");
		Set(m, "DESC_4", "Cuatro");
		Menu(m, R.id.menu_save);
		Col(m, "COD").BOT.performClick();
		ListView list = m.df2.list;
		TextView info3 = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.linfo3);
		assertEquals(View.VISIBLE, info3.getVisibility());
		assertEquals("Tres\nCuatro", info3.getText().toString());
	}

	@Test
	public void WithoutEditPermissionRecordsAreReadOnly() {
		// Code 13 with permission "S" alone; the group record exists before the screen opens.
		CEmpresas e = Company("13", "S");
		DBEmp db = new DBEmp(Fixtures.Ctx(), e, false);
		CGrupos.Save(db, new CGrupos(CGrupos.EType.GP1, "00001", "Frutas", DBEmp.ESync.NONE), false, true);
		db.Close();
		AMaster m = Master(e, 0);
		assertFalse(m.PUEDE_EDIT);
		Go(m, "1");
		assertEquals("Frutas", Get(m, "NOMBRE"));
		// Fields are not focusable, the menu keeps navigation but hides save and delete, and the
		// image refuses the long-press.
		assertFalse(Col(m, "NOMBRE").VEDIT.isFocusable());
		RoboMenu menu = new RoboMenu(m);
		m.onCreateOptionsMenu(menu);
		m.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.menu_sig).isVisible());
		assertFalse(menu.findItem(R.id.menu_save).isVisible());
		assertFalse(menu.findItem(R.id.menu_delete).isVisible());
		assertFalse(m.IMGC.performLongClick());
		Set(m, "NOMBRE", "Verduras");
		// Save and delete from the menu do nothing: no toast, no dialog, the stored name is
		// unchanged and SYNC stays 0.
		Menu(m, R.id.menu_save);
		Menu(m, R.id.menu_delete);
		assertNull(Toast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Menu(m, R.id.menu_back);
		Go(m, "1");
		assertEquals("Frutas", Get(m, "NOMBRE"));
		assertEquals(0, Sync(m.DB, "GRUPOS1", "00001"));
	}

	@Test
	public void FieldButtonsCallMailMapAndPickDates() {
		// The GSM feature is set so the phone button dials.
		shadowOf(Fixtures.Ctx().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
		// Codes 2 (clients) and 7 (liquidations).
		CEmpresas e = Company("2,7", "SSSS");
		AMaster m = Master(e, 0);
		Go(m, "C1");
		Set(m, "TLF_1", "600111222");
		Col(m, "TLF_1").BOT.performClick();
		Intent call = shadowOf(m).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:600111222", call.getDataString());
		Set(m, "EMAIL", "ana@example.com");
		Col(m, "EMAIL").BOT.performClick();
		// The mail button starts a chooser, and the SEND intent is its EXTRA_INTENT.
		Intent mail = shadowOf(m).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"ana@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Set(m, "DIR", "Calle Mayor 1");
		Set(m, "COD_POSTAL", "28001");
		Set(m, "PAIS", "ES");
		Col(m, "DIR").BOT.performClick();
		// Address, postal code and country are joined with "+" into a geo query.
		assertEquals("geo:0,0?q=Calle+Mayor+1+28001+ES", shadowOf(m).getNextStartedActivity().getDataString());

		AMaster liq = Master(e, 1);
		Go(liq, "1");
		Col(liq, "FECHA").BOT.performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based here, so 2 is March, shown as 09/03/2024.
		dp.updateDate(2024, 2, 9);
		dp.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("09/03/2024", Get(liq, "FECHA"));
	}
}
