/*
 * Drives order entry end to end under Robolectric. Before each test the company has one VAT rate,
 * two payment terms, one series, client C001, three articles and a root panel that leads to panel
 * P1. ACatalog is then opened, mostly through action 8 of the home grid, and worked by taps,
 * clicks and dialogs. Helpers find views by id or tag, pick rows of the newest dialog and run due
 * main-looper work with Idle after each step. Results are checked on screen and in the DOCS and
 * DOCSLIN rows stored when the activity pauses.
 */
package com.velravik.droidcatalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.*;

/** Taking orders: ACatalog with its pages, keypad and line dialogs, started from the company's home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CatalogTest {

	/**
	 * The company under test and its database, rebuilt by Reset before each test; some tests
	 * change EMP and store it again through EmpSave.
	 */
	CEmpresas EMP;
	DBEmp DB;

	@Before
	public void Reset() {
		Fixtures.Reset();
		LIB.SCREEN_DPI = -1;
		CEmpresas.DEFAULT_MONEY = Fixtures.Ctx().getString(R.string.eur); // as AMain sets it
		Fixtures.Config();
		EMP = Fixtures.Company("Acme", "8,29,31");
		// Four granted permissions; LinesParkModifyDuplicateDelete cuts this to three letters to
		// take away changing a line's price.
		EMP.PUEDES = "SSSS";
		EmpSave();
		DB = new DBEmp(Fixtures.Ctx(), EMP, false);
		CIVA.Save(DB, new CIVA("1", "General", 21, 4, false, false, false, false, DBEmp.ESync.NONE), false, true);
		CFpago.Save(DB, new CFpago("01", "Contado", 1, 0, 0, DBEmp.ESync.NONE), false, true);
		CFpago.Save(DB, new CFpago("02", "30 dias", 1, 30, 0, DBEmp.ESync.NONE), false, true);
		// The only series, so a new order starts without asking for one;
		// NewOrderPicksClientAndSeries adds a second series to bring up the picker.
		CSerie.Save(DB, new CSerie(1, "Pedidos", "", (byte) 0, "", DBEmp.ESync.NONE), false, true);
		Cta("C001", 0, 0);
		Art("A001", "Agua", 0, 10, 0, 0);
		Art("A002", "Cerveza", 1, 2, 6, 0);
		Art("A003", "Refresco", 2, 1, 0, 12);
		// The root panel 00000 holds one item that opens P1, a type 0 panel tied to group G1,
		// where all three articles sit.
		Panel("00000", 1);
		Panel("P1", 0);
		CPanItem.Save(DB, new CPanItem("00000", 1, (byte) 0, "P1", "Bebidas", 1, 1, DBEmp.ESync.NONE), false, true);
	}

	void EmpSave() {
		DBGen g = new DBGen(Fixtures.Ctx());
		g.EmpSave(EMP, false, false, true);
		g.Close();
	}

	/**
	 * Rate 0 prices at PR1 and rate 1 at PR2 (Agua 10 becomes 8). Regime 1 adds the 4 % surcharge,
	 * as PriceRateSurchargeDiscountAndBoxesOrUnits checks.
	 */
	void Cta(String cod, int tarifa, int regimen) {
		CClientes c = new CClientes();
		c.COD = cod;
		c.NOM_FIS = c.NOM_COM = "Bar " + cod;
		c.FPAGO = "01";
		c.TARIFA = (byte) tarifa;
		c.REGIMEN = (byte) regimen;
		CClientes.Save(DB, c, true, true);
	}

	/** Group G1, VAT 1 (21 %, surcharge 4 %); rates PR1, PR2 = 0.8 PR1, PR3 = 0.5 PR1. */
	void Art(String cod, String name, int tipo, double pr, double ucaja, double uret) {
		// tipo, ucaja and uret set how quantities are entered: Cerveza (type 1, 6 per box) goes in
		// boxes, Refresco takes returnables of 12, and Vino (type 7) shows units and boxes
		// together.
		CArticulos.Save(DB, new CArticulos(cod, name, "", (byte) tipo, "1", "G1", "", "", pr, pr * 0.8, pr * 0.5, 0, "", ucaja, uret, "", "", "", 0, 0, 0, 0, 1, (byte) 0, DBEmp.ESync.NONE), false, true);
	}

	void Panel(String cod, int tipo) {
		CPanel.Save(DB, new CPanel(cod, cod, (byte) tipo, tipo == 0 ? "G1" : "", "", "", DBEmp.ESync.NONE), false, true);
	}

	void Dto(String art_i, String art_f, double cant_i, double cant_f, double dto, boolean oferta) {
		// Always saved as discount number 1, for articles art_i to art_f and quantities cant_i to
		// cant_f, with a date span that covers the test dates.
		CDtosEsp.Save(DB, new CDtosEsp(1, "D", art_i, art_f, "", "ZZZZZ", "2000/01/01", "2999/12/31", "", "ZZZZZ", "", "ZZZZZ", cant_i, cant_f, dto, 0, 0, 0, 0, oferta, DBEmp.ESync.NONE), false, true);
	}

	/**
	 * Alternating column names and values; every value is stored in its String form.
	 */
	static ContentValues Row(Object... kv) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) v.put((String) kv[i], String.valueOf(kv[i + 1]));
		return v;
	}

	/** A parked document of C001 with one line of 1 Agua. */
	void Doc(int ndoc) {
		CDocs d = new CDocs();
		d.SERIE = 1;
		d.NDOC = ndoc;
		d.CTA = "C001";
		d.FPAGO = "01";
		d.FECHA = "2024/01/01";
		CDocs.Save(DB, d, false);
		CDocsLin.Save(DB, new CDocsLin(1, ndoc, 1, "A001", "Agua", 1, 0, 0, 0, 0, 10, 0, 0, 0, 0, (byte) 0, "", (byte) 0, 21, 0, false, (byte) 0, (byte) 0, false, ""), false);
	}

	int Count(String table) {
		// Counts the rows of the table with a raw query on the company database.
		return DB.GetInt("SELECT COUNT(*) FROM " + table, null);
	}

	static void Idle() {
		// Runs main-looper work that is due within the next 100 ms, so posted handlers and dialogs
		// exist before the next step.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	/**
	 * A down and an up at (1,1), sent as real touch events for views that react to touches rather
	 * than to performClick.
	 */
	static void Touch(View v) {
		Down(v);
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		Idle();
	}

	static void Click(ACatalog ac, int id, int times) {
		for (int i = 0; i < times; i++) ac.findViewById(id).performClick();
	}

	static String Text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The newest dialog shown; the helpers assume it is the one the previous step opened.
	 */
	static Dialog Last() {
		return ShadowDialog.getLatestDialog();
	}

	static void Down(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	/**
	 * Casts to AlertDialog, which DatePickerDialog also is, so date pickers can be accepted here
	 * as well.
	 */
	static void Ok(Dialog d) {
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle();
	}

	/** Picks a row of the open list dialog (DF2 or an AlertDialog's items). */
	static void Pick(int row) {
		Dialog d = Last();
		// DF2 exposes its ListView as list; any other dialog must be an AlertDialog with items.
		ListView l = d instanceof DF2 ? ((DF2) d).list : ((AlertDialog) d).getListView();
		l.performItemClick(null, row, row);
		Idle();
	}

	/**
	 * Searches the view tree depth first for the first EditText, returning null when there is
	 * none.
	 */
	static EditText Edit(View v) {
		if (v instanceof EditText) return (EditText) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = Edit(((ViewGroup) v).getChildAt(i));
			if (e != null) return e;
		}
		return null;
	}

	static String Money(double v) {
		// Formats an amount as the app shows totals, with the company's currency after a space, so
		// tests can compare the rendered text.
		return CatalogPage.FormatI2(v, " " + LIB.CURRENT.GetMoney());
	}

	AEmp Home() {
		Intent in = new Intent(Fixtures.Ctx(), AEmp.class).putExtra("ID", EMP.COD);
		// setup runs create, start and resume before the home is made visible.
		return Robolectric.buildActivity(AEmp.class, in).setup().visible().get();
	}

	/** Runs an action of the company's home grid. */
	static void RunAction(AEmp home, int code) {
		GridView grid = (GridView) home.findViewById(R.id.grid);
		AEmp.AdaptWallet a = (AEmp.AdaptWallet) grid.getAdapter();
		// Every row with that code is clicked; the grid's adapter must be an AEmp.AdaptWallet.
		for (int i = 0; i < a.ROWS.length; i++) {
			if (a.ROWS[i].COD == code) grid.performItemClick(null, i, i);
		}
		Idle();
	}

	static ActivityController<ACatalog> Start(Intent in) {
		// Runs posted start-up work before the test touches the catalogue.
		ActivityController<ACatalog> c = Robolectric.buildActivity(ACatalog.class, in).setup().visible();
		Idle();
		return c;
	}

	/** A new order from the company's home (action 8), with one client and one series. */
	ActivityController<ACatalog> Order() {
		AEmp home = Home();
		RunAction(home, 8);
		// The next started activity is the intent that AEmp sent for action 8, with no picker
		// first because there is one client and one series.
		return Start(shadowOf(home).getNextStartedActivity());
	}

	/** The catalogue cell on screen that shows the article's name. */
	static View Cell(View v, String name) {
		// Matches a shown tname text and returns its parent as the cell. The isShown check skips
		// cells on pager pages that are kept off screen.
		if (v.getId() == R.id.tname && name.equals(((TextView) v).getText().toString()) && v.isShown()) return (View) v.getParent();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = Cell(((ViewGroup) v).getChildAt(i), name);
			if (r != null) return r;
		}
		return null;
	}

	static void Tap(ACatalog ac, String name) {
		View c = Cell(ac.findViewById(R.id.lbcat), name);
		assertNotNull(name, c);
		// The click goes to the cell's image; ZoomAnArticleImageOr360 taps twice to open the zoom.
		c.findViewById(R.id.image).performClick();
		Idle();
	}

	static CDocsLin Line(ACatalog ac, String art) {
		// The first order line of that article in ac.LIN, or null when there is none.
		for (CDocsLin l : ac.LIN) if (l.ART.equals(art)) return l;
		return null;
	}

	/** Runs the action of the actions grid (lb4) at that position or with that name. */
	static void Action(ACatalog ac, int pos, int name) {
		// ib4 opens the actions grid. A pos of -1 never matches an index, and a name of -1 turns
		// off matching by text.
		Touch(ac.findViewById(R.id.ib4));
		GridView g = (GridView) ac.findViewById(R.id.gridb4);
		for (int i = 0; i < g.getAdapter().getCount(); i++) {
			// Every row that matches by position or by name is clicked.
			if (i == pos || name != -1 && ((CAccion) g.getAdapter().getItem(i)).NAME.equals(ac.getString(name))) g.performItemClick(null, i, i);
		}
		Idle();
	}

	/** Opens the context menu of a line in the lines page and picks the item with that text; false when it is not offered. */
	static boolean LineMenu(ACatalog ac, int pos, int item) {
		// ib2 toggles the lines page, so it is touched only when the page is not already showing.
		if (!ac.findViewById(R.id.lb2).isShown()) Touch(ac.findViewById(R.id.ib2));
		Idle();
		ListView l = (ListView) ac.findViewById(R.id.list);
		// Clicking a line opens an AlertDialog whose items are compared by text with the resource
		// string.
		l.performItemClick(l.getChildAt(pos), pos, pos);
		Idle();
		ListView m = ((AlertDialog) Last()).getListView();
		for (int i = 0; i < m.getAdapter().getCount(); i++) {
			if (m.getAdapter().getItem(i).toString().equals(ac.getString(item))) {
				Pick(i);
				return true;
			}
		}
		// When the item is not offered, the menu is closed so that the next Last() does not return
		// it.
		Last().dismiss();
		return false;
	}

	@Test
	public void NewOrderPicksClientAndSeries() {
		Cta("C002", 0, 0);
		CSerie.Save(DB, new CSerie(2, "Albaranes", "", (byte) 0, "", DBEmp.ESync.NONE), false, true);
		AEmp home = Home();
		RunAction(home, 8);
		// The first picker chooses the client and the second the series; row 1 is C002 in the
		// first and series 2 in the second.
		Pick(1);
		Pick(1);
		Intent in = shadowOf(home).getNextStartedActivity();
		assertEquals("C002", in.getStringExtra("CTA"));
		assertEquals("2", in.getStringExtra("SER"));
		// The creation time keeps a 24-hour clock (the zone puts this run at 15 h).
		TimeZone tz = TimeZone.getDefault();
		// utc is the current UTC hour. The offset (15 - utc + 24) % 24 hours puts local time at 15
		// h; at 9 UTC, for example, it is 6 hours.
		int utc = (int) (System.currentTimeMillis() / 3600000 % 24);
		try {
			TimeZone.setDefault(new java.util.SimpleTimeZone((15 - utc + 24) % 24 * 3600000, "T15"));
			ACatalog ac = Start(in).get();
			assertEquals(1, ac.DOC.NDOC);
			assertEquals("C002", ac.DOC.CTA);
			// Accepting 15 or 16 covers the hour changing during the run; a 12-hour clock would
			// show 03 instead.
			assertTrue(ac.DOC.FECHA_MAKE, ac.DOC.FECHA_MAKE.matches(".{10} 1[56]:.*"));
		} finally {
			TimeZone.setDefault(tz);
		}
		// A document action of kind 1 on a client (documents by client).
		DB.Save(CDocAcc.TABLE_NAME, Row("COD", 1, "NAME", "Pedido", "TIPO", 1, "PAR1", "", "PAR2", "", "PAR3", "", "PAR4", "", "PAR5", "", "CAN_NEW", 0, "ACTIVA", 1, "SYNC", 0), null, null);
		// Lists the actions for client C001. Row 0 is the action just stored, and the order it
		// starts uses series 1.
		LIB.MenuAcciones(home, DB, CClientes.Get(DB, "C001", EReadMaster.ID, null, 0, false, true)[0]);
		Pick(0);
		in = shadowOf(home).getNextStartedActivity();
		assertEquals("C001", in.getStringExtra("CTA"));
		assertEquals("1", in.getStringExtra("SER"));
	}

	@Test
	public void TenDocumentsWithoutLicence() {
		// Nine stored documents still allow a tenth. Once ten exist, action 8 starts nothing and
		// shows DLicencia instead.
		for (int i = 1; i <= 9; i++) Doc(i);
		AEmp home = Home();
		RunAction(home, 8);
		assertEquals(10, Start(shadowOf(home).getNextStartedActivity()).get().DOC.NDOC);
		Doc(10);
		RunAction(home, 8);
		assertNull(shadowOf(home).getNextStartedActivity());
		assertTrue(Last() instanceof DLicencia);
	}

	@Test
	public void WithoutPanelsOrAStoredDocumentTheOrderStillOpens() {
		DB.DeleteAll(CPanel.TABLE_NAME);
		DB.DeleteAll(CPanItem.TABLE_NAME);
		ACatalog ac = Order().get();
		// With no panels the pager list stays null, yet both actions still run and leave their
		// flags false.
		assertNull(ac.PAGES);
		Action(ac, -1, R.string.cata_verpped);
		Action(ac, -1, R.string.cata_verdtos);
		assertFalse(ac.ALLOW_PPED || ac.ALLOW_DTOS);
		Touch(ac.findViewById(R.id.ib2));
		// pg2_t2 switches to the header tab of the lines page, where the date button lives.
		ac.findViewById(R.id.pg2_t2).performClick();
		Idle();
		((CatalogPage) ac.HEAD_PAG.getItem(1)).fecha.BOT.performClick();
		DatePickerDialog dp = (DatePickerDialog) Last();
		// The month is zero-based, so 0 is January and the stored date reads 2025/01/31.
		dp.updateDate(2025, 0, 31);
		Ok(dp);
		assertEquals("2025/01/31", ac.DOC.FECHA);
		// A document number that is not stored opens a new order for the client.
		ac = Start(new Intent(Fixtures.Ctx(), ACatalog.class).putExtra("SER", "1").putExtra("DOC", "99").putExtra("CTA", "C001")).get();
		// NDOC 1 is the next free number, not the 99 that was asked for.
		assertEquals(1, ac.DOC.NDOC);
	}

	@Test
	public void OrderListAndHistoryComeBackAfterAProcessRestart() {
		// The system rebuilds the pager pages through their empty constructors.
		assertFalse(Order().recreate().get().isFinishing());
		// recreate destroys and rebuilds each activity; isFinishing being false shows that none of
		// them closed itself while restoring.
		assertFalse(Robolectric.buildActivity(ADocList.class).setup().recreate().get().isFinishing());
		assertFalse(Robolectric.buildActivity(AHistorico.class).setup().recreate().get().isFinishing());
	}

	@Test
	public void BrowsePanelsPagesSearchAndBarcode() {
		// Panel P2 is reached from the root at position 2, after P1, which makes it the next panel
		// the swipe offers.
		Panel("P2", 2);
		CPanItem.Save(DB, new CPanItem("00000", 2, (byte) 0, "P2", "Ofertas", 1, 2, DBEmp.ESync.NONE), false, true);
		// An offer over a range of articles fills the offers panel.
		Dto("A002", "A003", 0, 0, 10, true);
		// Only A002's own CODBAR is set and no CODBARRAS row is saved, so the scan can match only
		// through the article's code.
		DB.Save(CArticulos.TABLE_NAME, Row("CODBAR", "8410002"), "COD=?", new String[] {"A002"});
		ACatalog ac = Order().get();
		View pg = ac.findViewById(R.id.lbcat);
		// Layouts 1x1, 1x2, 2x2, 2x3, 3x3, 4x4 of 3 articles; their cells are found by tag.
		int[] pages = {3, 2, 1, 1, 1, 1};
		for (int i = 0; i < 6; i++) {
			Action(ac, i, -1);
			assertEquals("/" + pages[i], Text(ac.getWindow().getDecorView(), R.id.tpagemax));
			assertNotNull(Cell(pg, "Agua"));
		}
		// Swiping past the last page (dragging an article) offers the next panel.
		pg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 280, 100, 0));
		for (int x = 230; x >= 30; x -= 50) pg.dispatchTouchEvent(MotionEvent.obtain(0, 300 - x, MotionEvent.ACTION_MOVE, x, 100, 0));
		pg.dispatchTouchEvent(MotionEvent.obtain(0, 300, MotionEvent.ACTION_UP, 30, 100, 0));
		Idle();
		Ok(Last());
		assertNotNull(Cell(pg, "Cerveza"));
		// The next panel shows the offer range A002 to A003, so Agua is no longer on screen.
		assertNull(Cell(pg, "Agua"));
		// Jump to page 2 of 1x1.
		Action(ac, 0, -1);
		ac.findViewById(R.id.lpage).performClick();
		Idle();
		Pick(1);
		assertEquals(1, ((ViewPager) pg).getCurrentItem());
		assertNotNull(Cell(pg, "Refresco"));
		// Search; back returns to the panel.
		ac.findViewById(R.id.ib5).performClick();
		Idle();
		AlertDialog d = (AlertDialog) Last();
		Edit(d.getWindow().getDecorView()).setText("Agu");
		// The neutral button runs the search for the typed text.
		d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Idle();
		assertNotNull(Cell(pg, "Agua"));
		ac.onBackPressed();
		Idle();
		assertNotNull(Cell(pg, "Refresco"));
		// A keyboard-wedge scanner: an unknown code empties the catalogue; then the known one
		// shows its article and adds one of it (a box of beer).
		Scan(ac, "999");
		assertEquals("/0", Text(ac.getWindow().getDecorView(), R.id.tpagemax));
		Scan(ac, "8410002");
		assertNotNull(Cell(pg, "Cerveza"));
		// CANT_C 1 is one box, because Cerveza is entered by the box of 6.
		assertEquals(1, Line(ac, "A002").CANT_C, 0);
	}

	/** Ctrl+Q, the digits and Enter, as the scanner types them. */
	static void Scan(ACatalog ac, String digits) {
		String keys = "Q" + digits + "\n";
		for (int i = 0; i < keys.length(); i++) {
			// The first character stands for Ctrl+Q and the last for Enter. Each digit maps to
			// KEYCODE_0 plus its value, so '8' gives KEYCODE_8.
			int code = i == 0 ? KeyEvent.KEYCODE_Q : i == keys.length() - 1 ? KeyEvent.KEYCODE_ENTER : KeyEvent.KEYCODE_0 + keys.charAt(i) - '0';
			// Only the first key carries the Ctrl meta state.
			int meta = i == 0 ? KeyEvent.META_CTRL_ON | KeyEvent.META_CTRL_LEFT_ON : 0;
			ac.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
			ac.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
		}
		Idle();
	}

	@Test
	public void QuantitiesWithButtonsAndKeypad() throws Exception {
		ACatalog ac = Order().get();
		Tap(ac, "Agua");
		assertEquals(View.VISIBLE, ac.findViewById(R.id.lbcant).getVisibility());
		// Three up and one down leave 2 units.
		Click(ac, R.id.bmasu, 3);
		Click(ac, R.id.bmnsu, 1);
		assertEquals(2, Line(ac, "A001").CANT_U, 0);
		// Boxes of 6.
		Tap(ac, "Cerveza");
		assertEquals(View.GONE, ac.findViewById(R.id.row_cant).getVisibility());
		Click(ac, R.id.bmasc, 1);
		// esum shows the total in units: 1 box of 6 gives 6.
		assertEquals("6", Text(ac.findViewById(R.id.lbcant), R.id.esum));
		assertEquals(1, Line(ac, "A002").CANT_C, 0);
		// Returnables of 12 through the keypad: 2, backspace, 3.
		Tap(ac, "Refresco");
		Touch(ac.findViewById(R.id.ecaja));
		View kp = ac.findViewById(R.id.kpad);
		assertEquals(View.VISIBLE, kp.getVisibility());
		// Keypad keys are found by tag. X deletes the last digit, so 2, X, 3 leaves 3 returnables,
		// which is 36 units.
		for (String k : new String[] {"2", "X", "3"}) kp.findViewWithTag(k).performClick();
		assertEquals(3, Line(ac, "A003").CANT_R, 0);
		// The client's rate (PR1) with 21 % VAT: 2x10 + 6x2 + 36x1 = 68, 82.28 with VAT.
		Touch(ac.findViewById(R.id.ib2));
		assertEquals(Money(82.28), Text(ac.findViewById(R.id.lb2), R.id.ttot));
		// The screenshot is written under target and does not affect the assertions.
		StartTest.Screenshot(ac.getWindow(), new File("target/catalog_lines.png"));
		// A second touch of ib2 goes back to the catalogue.
		Touch(ac.findViewById(R.id.ib2));
		// No units left removes the line.
		Tap(ac, "Agua");
		// Two down from 2 reaches 0.
		Click(ac, R.id.bmnsu, 2);
		assertNull(Line(ac, "A001"));
		StartTest.Screenshot(ac.getWindow(), new File("target/catalog.png"));
	}

	@Test
	public void PriceRateSurchargeDiscountAndBoxesOrUnits() {
		Cta("C001", 1, 1);
		// A quantity band reached with returnables (1 of 12 units).
		Dto("A003", "A003", 12, 100, 10, false);
		// A band from 0 to 1 unit leaves out the 2 units of Agua.
		CDtosEsp.Save(DB, new CDtosEsp(2, "D", "A001", "A001", "", "ZZZZZ", "2000/01/01", "2999/12/31", "", "ZZZZZ", "", "ZZZZZ", 0, 1, 50, 0, 0, 0, 0, false, DBEmp.ESync.NONE), false, true);
		// Vino is type 7 with 6 per box; Sidra is type 1 with no box size.
		Art("A005", "Vino", 7, 5, 6, 0);
		Art("A006", "Sidra", 1, 5, 0, 0);
		ACatalog ac = Order().get();
		Tap(ac, "Agua");
		Click(ac, R.id.bmasu, 2);
		CDocsLin a = Line(ac, "A001");
		// Rate 1 uses PR2, so 0.8 × 10 = 8. The 0 to 1 band does not cover 2 units, so there is no
		// discount.
		assertEquals(8, a.PRECIO, 0);
		assertEquals(0, a.POR_DTO1, 0);
		assertEquals(21, a.POR_IVA, 0);
		assertEquals(4, a.POR_REC, 0);
		Tap(ac, "Refresco");
		Click(ac, R.id.bmasc, 1);
		// One returnable box counts 12 units, which reaches the 12 to 100 band and its 10 %.
		assertEquals(10, Line(ac, "A003").POR_DTO1, 0);
		// Base 16 + 8.64, VAT 5.174, surcharge 0.986.
		Touch(ac.findViewById(R.id.ib2));
		// VAT and surcharge are kept to three decimals: 24.64 × 0.21 = 5.1744 gives 5.174, and
		// 24.64 × 0.04 = 0.9856 gives 0.986. With the base, the total is 30.80.
		assertEquals(24.64, ac.DOC.IMP_BASE, 1e-9);
		assertEquals(5.174, ac.DOC.IMP_IVA, 1e-9);
		assertEquals(0.986, ac.DOC.IMP_REC, 1e-9);
		assertEquals(Money(30.80), Text(ac.findViewById(R.id.lb2), R.id.ttot));
		Touch(ac.findViewById(R.id.ib2));
		// Units and boxes of 6 together: 2 + 3 boxes = 20 units.
		Tap(ac, "Vino");
		assertEquals(View.VISIBLE, ac.findViewById(R.id.row_caj).getVisibility());
		Click(ac, R.id.bmasu, 2);
		Click(ac, R.id.bmasc, 3);
		assertEquals("20", Text(ac.findViewById(R.id.lbcant), R.id.esum));
		assertEquals(20, Line(ac, "A005").getCANT(), 0);
		// A box article without units per box is counted in units.
		Tap(ac, "Sidra");
		assertEquals(View.VISIBLE, ac.findViewById(R.id.row_cant).getVisibility());
		assertEquals(View.GONE, ac.findViewById(R.id.row_caj).getVisibility());
	}

	@Test
	public void RawMaterialsPerUnit() {
		// Ice adds 0.5 for each unit that chooses it, and lemon adds nothing.
		CArtMod.Save(DB, new CArtMod("A001", "A002", "Hielo", "1", 1, 0.5, (byte) 1, DBEmp.ESync.NONE), false, true);
		CArtMod.Save(DB, new CArtMod("A001", "A003", "Limon", "1", 1, 0, (byte) 1, DBEmp.ESync.NONE), false, true);
		ActivityController<ACatalog> c = Order();
		ACatalog ac = c.get();
		Tap(ac, "Agua");
		assertEquals(View.GONE, ac.findViewById(R.id.tuds).getVisibility());
		Click(ac, R.id.bmasu, 2);
		// bmnds1 opens the per-unit choice dialog DMatPrima.
		Click(ac, R.id.bmnds1, 1);
		Idle();
		DMatPrima d = (DMatPrima) Last();
		// Unit 1: ice; unit 2: ice and lemon.
		d.grid.getAdapter().getView(0, null, d.grid).performClick();
		d.findViewById(R.id.bnext).performClick();
		d.grid.getAdapter().getView(0, null, d.grid).performClick();
		d.grid.getAdapter().getView(1, null, d.grid).performClick();
		d.findViewById(R.id.bok).performClick();
		Idle();
		// MAT_PRIMA holds three choices (ice, ice, lemon); entry 2, the lemon, belongs to unit 2.
		assertEquals(2, Line(ac, "A001").MAT_PRIMA.get(2).INDEX);
		c.pause();
		// The stored base is 2 × 10 for the water plus 2 × 0.5 for the ice, which is 21.
		assertEquals(21, CDocs.Get(DB, "1", "1", null, EReadMaster.ID, 0)[0].IMP_BASE, 1e-9);
		assertEquals(3, CDocsLin.Get(DB, "1", "1", "", EReadMaster.ID, 0)[0].MAT_PRIMA.size());
	}

	@Test
	public void LinesParkModifyDuplicateDelete() {
		ACatalog ac = Order().get();
		Tap(ac, "Agua");
		Click(ac, R.id.bmasu, 2);
		Tap(ac, "Refresco");
		Click(ac, R.id.bmasc, 1);
		// Pressing - and + together parks the line.
		Down(ac.findViewById(R.id.bmnsc));
		Down(ac.findViewById(R.id.bmasc));
		Idle();
		Ok(Last());
		// The park dialog sets ESTADO to 2, and unparking sets it back to 0.
		assertEquals(2, Line(ac, "A003").ESTADO);
		assertTrue(LineMenu(ac, 1, R.string.desaparcar));
		Ok(Last());
		assertEquals(0, Line(ac, "A003").ESTADO);
		// The copy keeps the returnables.
		assertTrue(LineMenu(ac, 1, R.string.lin_duplicar));
		// The copy is added at index 2 and keeps the original's 12 units.
		assertEquals(12, ac.LIN.get(2).getCANT(), 0);
		assertTrue(LineMenu(ac, 0, R.string.lin_mod));
		DModLinea m = (DModLinea) Last();
		((EditText) m.findViewById(R.id.eprecio)).setText("7");
		((EditText) m.findViewById(R.id.edto1)).setText("5");
		m.findViewById(R.id.bsave).performClick();
		// Back leaves the dialog as Cancel does, with the saved price.
		assertTrue(LineMenu(ac, 0, R.string.lin_mod));
		m = (DModLinea) Last();
		((EditText) m.findViewById(R.id.eprecio)).setText("9");
		// The 9 typed before Back is dropped, so the price stays at the saved 7.
		m.onBackPressed();
		assertTrue(LineMenu(ac, 0, R.string.add_obs));
		m = (DModLinea) Last();
		((EditText) m.findViewById(R.id.eobs)).setText("Sin gas");
		m.findViewById(R.id.bsave).performClick();
		CDocsLin a = Line(ac, "A001");
		assertEquals(7, a.PRECIO, 0);
		assertEquals(5, a.POR_DTO1, 0);
		// CAMBIADO marks the manual change of price and discount.
		assertTrue(a.CAMBIADO);
		assertEquals("Sin gas", a.INFO);
		// Without the company's permission 3 the line's price can't be changed.
		LIB.CURRENT.PUEDES = "SSS";
		assertFalse(LineMenu(ac, 0, R.string.lin_mod));
		assertTrue(LineMenu(ac, 0, R.string.lin_del));
		Ok(Last());
		assertNull(Line(ac, "A001"));
		// The remaining lines are renumbered from 1, so the copy at index 1 has NLIN 2.
		assertEquals(2, ac.LIN.get(1).NLIN);
		assertTrue(LineMenu(ac, 0, R.string.lin_del_all));
		Ok(Last());
		assertEquals(0, ac.LIN.size());
		// Deleting all lines also empties the stored DOCSLIN table.
		assertEquals(0, Count("DOCSLIN"));
	}

	@Test
	public void HeaderDateClientAddressPaymentDiscountRemarks() throws Exception {
		ActivityController<ACatalog> c = Order();
		ACatalog ac = c.get();
		// C002 and its address 1 are added after the order opened, and the pickers still list
		// them.
		Cta("C002", 0, 0);
		CDirEnvio e = new CDirEnvio();
		e.CTA = "C002";
		e.COD = 1;
		CDirEnvio.Save(DB, e, false, true);
		Tap(ac, "Agua");
		Click(ac, R.id.bmasu, 1);
		Touch(ac.findViewById(R.id.ib2));
		ac.findViewById(R.id.pg2_t2).performClick();
		Idle();
		CatalogPage pp = (CatalogPage) ac.HEAD_PAG.getItem(1);
		pp.info.VEDIT.setText("Entregar lunes");
		// The discount follows into the total; past its MAX (100) it is refused.
		pp.dto.VEDIT.setText("10");
		// One Agua at 10 with 10 % off is 9, and adding 21 % VAT gives 10.89.
		assertEquals(Money(10.89), Text(ac.findViewById(R.id.lb2), R.id.ttot));
		pp.dto.VEDIT.setText("150");
		// 150 is above the maximum, so the discount keeps its previous 10.
		assertEquals(10, ac.DOC.POR_DTO, 0);
		pp.clien.BOT.performClick();
		// Row 1 is the second client, C002, and row 1 of the payment terms is 02.
		Pick(1);
		pp.fpago.BOT.performClick();
		Pick(1);
		pp.direnv.BOT.performClick();
		Pick(0);
		pp.fecha.BOT.performClick();
		DatePickerDialog dp = (DatePickerDialog) Last();
		dp.updateDate(2025, 0, 31);
		Ok(dp);
		StartTest.Screenshot(ac.getWindow(), new File("target/catalog_header.png"));
		c.pause();
		CDocs d = CDocs.Get(DB, "1", "1", null, EReadMaster.ID, 0)[0];
		// Address 1 is stored as the five-digit 00001 in DIR_ENV.
		assertEquals("C002 02 00001 2025/01/31 Entregar lunes", d.CTA + " " + d.FPAGO + " " + d.DIR_ENV + " " + d.FECHA + " " + d.OBSERV);
		assertEquals(10, d.POR_DTO, 0);
	}

	@Test
	public void FinalizePayParkAndClose() throws Exception {
		ActivityController<ACatalog> c = Order();
		ACatalog ac = c.get();
		Tap(ac, "Agua");
		Click(ac, R.id.bmasu, 1);
		Touch(ac.findViewById(R.id.ib3));
		View fin = ac.findViewById(R.id.lb3);
		// One Agua at 10 plus 21 % is 12.10.
		assertEquals(Money(12.10), Text(fin, R.id.tfin_tot));
		((EditText) fin.findViewById(R.id.tfin_cre)).setText("2");
		View money = fin.findViewById(R.id.tMoney);
		money.findViewWithTag("5").performClick();
		TextView cam = (TextView) fin.findViewById(R.id.tfin_cam);
		// With 2 on credit and 5 in cash, the change is 2 + 5 - 12.10 = -5.1, shown in red.
		assertEquals("-5.1 " + LIB.CURRENT.GetMoney(), cam.getText().toString());
		assertEquals(0xFFFF0000, cam.getCurrentTextColor());
		// The card button pays the rest.
		money.findViewWithTag("0").performClick();
		assertEquals("0.0 " + LIB.CURRENT.GetMoney(), cam.getText().toString());
		// Diners: the picker shows 0..50.
		EditText com = Edit(fin.findViewById(R.id.tfin_com));
		com.requestFocus();
		com.setText("3");
		fin.findViewById(R.id.tfin_efe).requestFocus();
		StartTest.Screenshot(ac.getWindow(), new File("target/catalog_finalize.png"));
		// Tag 2 of tFinal parks the order and closes it; tag 3, further down, closes without
		// parking.
		fin.findViewById(R.id.tFinal).findViewWithTag("2").performClick();
		assertTrue(ac.isFinishing());
		c.pause();
		CDocs d = CDocs.Get(DB, "1", "1", null, EReadMaster.ID, 0)[0];
		assertTrue(d.APARCADO);
		assertEquals(3, d.COMENSALES);
		// Cash, credit and card together add up to the 12.10 total.
		assertEquals(12.1, d.ENTR_EFE + d.ENTR_CRE + d.ENTR_TAR, 1e-9);
		assertEquals(2, d.ENTR_CRE, 0);
		// Close without parking.
		ac = (c = Order()).get();
		Tap(ac, "Agua");
		Click(ac, R.id.bmasu, 1);
		Touch(ac.findViewById(R.id.ib3));
		ac.findViewById(R.id.tFinal).findViewWithTag("3").performClick();
		c.pause();
		assertFalse(CDocs.Get(DB, "1", "2", null, EReadMaster.ID, 0)[0].APARCADO);
	}

	static ServerSocket Server() throws Exception {
		ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		// At most one queued connection, with a 10-second timeout so that a send that never comes
		// fails instead of hanging.
		s.setSoTimeout(10000);
		return s;
	}

	/** What one connection to the server sends. */
	static byte[] Receive(ServerSocket srv) throws Exception {
		Socket so = srv.accept();
		InputStream is = so.getInputStream();
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		// Reads until the sender closes its side of the connection.
		for (int n; (n = is.read(b)) > 0;) os.write(b, 0, n);
		so.close();
		return os.toByteArray();
	}

	@Test
	public void PrintAndSendHandTheDocumentToCTicket() throws Exception {
		// Two local servers on free ports receive the printer output of sector 0 and the series'
		// send.
		ServerSocket prn = Server(), snd = Server();
		// Addresses are given as host,port text.
		CSectores.Save(DB, new CSectores((byte) 0, "127.0.0.1," + prn.getLocalPort(), "", "#DSC#", "", "", false, DBEmp.ESync.NONE), false, true);
		CSerie.Save(DB, new CSerie(1, "Pedidos", "127.0.0.1," + snd.getLocalPort(), (byte) 0, "", DBEmp.ESync.NONE), true, true);
		ACatalog ac = Order().get();
		Tap(ac, "Agua");
		Click(ac, R.id.bmasu, 1);
		Touch(ac.findViewById(R.id.ib3));
		View fin = ac.findViewById(R.id.tFinal);
		assertEquals(View.VISIBLE, fin.findViewById(R.id.tFinalPrint).getVisibility());
		fin.findViewWithTag("0").performClick();
		assertTrue(Receive(prn).length > 0);
		View send = fin.findViewWithTag("1");
		send.performClick();
		assertTrue(Receive(snd).length > 0);
		// Polls up to 100 times at 50 ms each until the send button is disabled, which is when
		// ENVIADO can be checked.
		for (int i = 0; i < 100 && send.isEnabled(); i++) {
			Thread.sleep(50);
			Idle();
		}
		assertTrue(ac.DOC.ENVIADO);
		assertFalse(send.isEnabled());
		prn.close();
		snd.close();
	}

	@Test
	public void ParkedDocumentsAndClientHistory() {
		Doc(5);
		Doc(6);
		AEmp home = Home();
		// Action 29 lists the parked documents, and row 0 is number 5.
		RunAction(home, 29);
		Pick(0);
		ACatalog ac = Start(shadowOf(home).getNextStartedActivity()).get();
		assertEquals(5, ac.DOC.NDOC);
		assertEquals(1, ac.LIN.size());
		Action(ac, -1, R.string.historico);
		Intent in = shadowOf(ac).getNextStartedActivity();
		assertEquals(AHistorico.class.getName(), in.getComponent().getClassName());
		assertEquals("C001", in.getStringExtra("CTA"));
		// From the order: another parked document replaces this one.
		Action(ac, -1, R.string.cata_aparcados);
		Pick(1);
		// The document number is passed as six-digit text in the DOC extra.
		assertEquals("000006", shadowOf(ac).getNextStartedActivity().getStringExtra("DOC"));
		assertTrue(ac.isFinishing());
	}

	@Test
	public void LockTheDeviceOnADocument() {
		EMP.PWD_LOCK = "1234";
		EmpSave();
		ActivityController<ACatalog> c = Order();
		ACatalog ac = c.get();
		Tap(ac, "Agua");
		Click(ac, R.id.bmasu, 1);
		Action(ac, -1, R.string.doc_lock);
		Ok(Last());
		assertTrue(ac.isFinishing());
		c.pause().stop().destroy();
		// The company's home opens the locked document at once; a wrong password keeps it locked.
		for (String pwd : new String[] {"999", "1234"}) {
			AEmp home = Home();
			// The home opens the locked document by itself, so its next started activity is the
			// order.
			c = Start(shadowOf(home).getNextStartedActivity());
			ac = c.get();
			assertEquals(1, ac.DOC.NDOC);
			// The finalize button ib3 is hidden while the document is locked.
			assertEquals(View.GONE, ac.findViewById(R.id.ib3).getVisibility());
			Action(ac, -1, R.string.doc_unlock);
			Edit(Last().getWindow().getDecorView()).setText(pwd);
			Ok(Last());
			assertTrue(ac.isFinishing());
			c.pause().stop().destroy();
			// Only the correct password clears the lock stored with the company.
			assertEquals(pwd.equals("999"), new DBGen(Fixtures.Ctx()).EmpGet(String.valueOf(EMP.COD))[0].IsLocked());
		}
	}

	/**
	 * A small JPEG of one solid colour; different colours give different bytes.
	 */
	static byte[] Jpeg(int color) {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, os);
		return os.toByteArray();
	}

	@Test
	public void PhotoModeStoresTheCameraPicture() throws Exception {
		// An MD5 row for the article image table, which has to be gone once the photo is stored.
		DB.Save(MD5Table.TABLE_NAME, Row("TABLA", CImg.SYNC_TABLE(CImg.EType.ARTICULOS), "MD5", "x"), null, null);
		AEmp home = Home();
		RunAction(home, 31);
		ActivityController<ACatalog> c = Start(shadowOf(home).getNextStartedActivity());
		ACatalog ac = c.get();
		assertEquals(View.GONE, ac.findViewById(R.id.ib2).getVisibility());
		Tap(ac, "Agua");
		Intent cam = shadowOf(ac).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
		// No camera runs: the test writes the file the activity reads from DCIM and then returns
		// RESULT_OK.
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "DroidCatalog.jpg");
		f.getParentFile().mkdirs();
		FileOutputStream os = new FileOutputStream(f);
		os.write(Jpeg(0xFF00FF00));
		os.close();
		shadowOf(ac).receiveResult(cam, Activity.RESULT_OK, null);
		Idle();
		assertNotNull(CImg.GetData(ac.DBI, CImg.EType.ARTICULOS, "A001", false, true));
		assertEquals(0, Count("MD5_TABLES"));
		c.pause();
		// Photo mode takes no order, so pausing stores no document.
		assertEquals(0, Count("DOCS"));
	}

	@Test
	public void ZoomAnArticleImageOr360() {
		// The image database (flag true) holds the pictures: A001 gets a photo and three 360
		// frames, A002 only a photo.
		DBEmp dbi = new DBEmp(Fixtures.Ctx(), EMP, true);
		CImg.Save(Fixtures.Ctx(), dbi, new CImg(CImg.EType.ARTICULOS, "A001", Jpeg(0xFF0000FF), null, 1, DBEmp.ESync.NONE), false, false);
		for (int n = 0; n < 3; n++) CImg360.Save(dbi, new CImg360("A001", n, Jpeg(0xFF000000 + n * 80), 3, DBEmp.ESync.NONE), false, false);
		CImg.Save(Fixtures.Ctx(), dbi, new CImg(CImg.EType.ARTICULOS, "A002", Jpeg(0xFFFF0000), null, 2, DBEmp.ESync.NONE), false, false);
		dbi.Close();
		ACatalog ac = Order().get();
		for (String a : new String[] {"Agua", "Cerveza"}) {
			Tap(ac, a);
			// The first tap selects the article, and the second opens the zoom dialog with its
			// TouchImageView.
			Tap(ac, a);
			assertTrue(Last().isShowing());
			assertNotNull(((TouchImageView) Last().findViewById(R.id.snoop)).getDrawable());
			Last().dismiss();
		}
	}

	@Test
	public void SavedOnPauseAndDroppedWithoutLines() {
		ActivityController<ACatalog> c = Order();
		c.pause();
		// A paused order with no lines is not stored.
		assertEquals(0, Count("DOCS"));
		c.resume();
		ACatalog ac = c.get();
		Tap(ac, "Agua");
		Click(ac, R.id.bmasu, 1);
		c.pause();
		CDocs d = CDocs.Get(DB, "1", "1", null, EReadMaster.ID, 0)[0];
		assertEquals(10, d.IMP_BASE, 0);
		// 21 % VAT on 10 is 2.1, and a paused order is stored as parked.
		assertEquals(2.1, d.IMP_IVA, 1e-9);
		assertTrue(d.APARCADO);
		c.resume();
		Tap(ac, "Agua");
		Click(ac, R.id.bmnsu, 1);
		c.pause();
		// Removing the only line and pausing deletes both the stored document and its lines.
		assertEquals(0, Count("DOCS"));
		assertEquals(0, Count("DOCSLIN"));
	}
}
