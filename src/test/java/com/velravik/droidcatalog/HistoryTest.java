/*
 * Robolectric tests that drive the sales history activity (AHistorico) the way a user would, from
 * the company screen through its grid. Each test resets the fixtures and stores filters and
 * history rows directly in the company database. It then taps the grid to start the history
 * activity and inspects the HistoricPage fragments held by its pager. The helpers cover the
 * recurring steps: Data stores rows, Menu40 and Start launch the activity, Page and Tab reach a
 * page, RowMenu uses a row's context menu, and Idle lets posted main-thread work run. The PDF test
 * also runs a local HTTP server whose answer is chosen by the first byte of a shared array.
 */
package com.velravik.droidcatalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CClientes;
import com.velravik.droidcatalog.DB.CDocAcc;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.CFpago;
import com.velravik.droidcatalog.DB.CHistorico;
import com.velravik.droidcatalog.DB.CHistoricoFil;
import com.velravik.droidcatalog.DB.CLiq;
import com.velravik.droidcatalog.DB.DBGen;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.EReadMaster;
import com.velravik.droidcatalog.DB.HistoricPage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Sales history (AHistorico): lists, totals, jumps, account chart, PDF download and liquidations. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HistoryTest {

	/**
	 * Recreated before every test; the menu codes "40,41" give the company grid two entries,
	 * history at position 0 and one client's history at position 1.
	 */
	CEmpresas EMP;

	@Before
	public void Reset() {
		Fixtures.Reset();
		Fixtures.Config();
		// Reset clears static state, so the default currency has to be set again before any total
		// is formatted; the asserted totals end in "€" because of it.
		CEmpresas.DEFAULT_MONEY = Fixtures.Ctx().getString(R.string.eur); // as AMain sets it at the start
		EMP = Fixtures.Company("Acme", "40,41");
	}

	/**
	 * Runs main-looper tasks due within 50 ms of fake time, so that filter changes, tab switches
	 * and posted UI updates have settled before the next assertion.
	 */
	static void Idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Filters and history rows, saved through the classes' own Save methods as sync does. */
	void Data(CHistoricoFil[] fil, CHistorico... rows) {
		// Each Save writes one record marked ESync.NONE; the connection is closed before any
		// activity opens the same database.
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		for (CHistoricoFil f : fil) CHistoricoFil.Save(db, f, false, true);
		for (CHistorico r : rows) CHistorico.Save(db, r, false, true);
		db.Close();
	}

	/**
	 * Type 1 marks a documents filter and type 0 a lines filter, as the chart test uses them; cod
	 * is what rows reference and name is what the spinner shows.
	 */
	static CHistoricoFil F(int tipo, String cod, String name) {
		return new CHistoricoFil((byte) tipo, cod, name, DBEmp.ESync.NONE);
	}

	/**
	 * Positional builder: tot1 is the row total, filtro its filter code, fac its invoice code, doc
	 * its parent document, tot2 the amount already delivered and numliq its liquidation number (0
	 * for none). The other constructor slots get empty text or 0. For example, R1 in the
	 * liquidation test (100 total, 30 delivered) shows 70 pending.
	 */
	static CHistorico H(CHistorico.EType t, String cod, String fecha, String cta, String info, double tot1, String filtro, String fac, String doc, double tot2, int numliq) {
		return new CHistorico(t, cod, fecha, cta, info, "", tot1, filtro, DBEmp.ESync.NONE, fac, doc, "", tot2, numliq, 0);
	}

	/** The company screen (its menu: 40 History, 41 History of one client). */
	AEmp Emp() {
		return Robolectric.buildActivity(AEmp.class, new Intent(Fixtures.Ctx(), AEmp.class).putExtra("ID", EMP.COD)).setup().get();
	}

	static AHistorico Start(Intent in) {
		assertEquals(AHistorico.class.getName(), in.getComponent().getClassName());
		// The activity is made visible so that the page fragments get laid-out views, which Check,
		// RowMenu and the chart tap depend on.
		AHistorico h = Robolectric.buildActivity(AHistorico.class, in).setup().visible().get();
		Idle();
		return h;
	}

	static AHistorico Menu40(AEmp emp) {
		((GridView) emp.findViewById(R.id.grid)).performItemClick(null, 0, 0);
		return Start(shadowOf(emp).getNextStartedActivity());
	}

	static HistoricPage Page(AHistorico h, int n) {
		// Pages as the tests below use them: 0 the account chart, 1 receipts, 2 invoices, 3
		// documents, 4 lines.
		return (HistoricPage) h.PAGES.getItem(n);
	}

	static void Tab(AHistorico h, int n) {
		h.getActionBar().selectTab(h.getActionBar().getTabAt(n));
		Idle();
	}

	static String Tot(HistoricPage p) {
		// Repeated spaces are collapsed and the ends trimmed, so padding in the layout does not
		// change the compared text; "50   €" becomes "50 €".
		return ((TextView) p.getView().findViewById(R.id.ttot)).getText().toString().replaceAll(" +", " ").trim();
	}

	static void Check(HistoricPage p, int row) {
		// Works on the row's child view, so the row must be one of those currently laid out in the
		// list.
		p.ldocs.getChildAt(row).findViewById(R.id.check).performClick();
	}

	/** Taps a row (its context menu opens) and picks the entry with the given id. */
	static void RowMenu(HistoricPage p, int row, int id) {
		// The row is passed as both position and id; the tap opens the row's context menu as an
		// alert dialog.
		p.ldocs.performItemClick(p.ldocs.getChildAt(row), row, row);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView l = d.getListView();
		// Entries are matched by item id rather than by position, so the helper still finds an
		// entry when the menu offers a different set for another row type.
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			if (((MenuItem) l.getAdapter().getItem(i)).getItemId() == id) {
				l.performItemClick(null, i, i);
				Idle();
				return;
			}
		fail("no context entry " + id);
	}

	@Test
	public void HistoryListsFilterSearchAndTotals() {
		// D1 and D3 use filter A ("Pedidos") and D2 uses B; only D3's info contains "espec".
		Data(new CHistoricoFil[] { F(1, "A", "Pedidos"), F(1, "B", "Albaranes") },
				H(CHistorico.EType.DOCUMENTOS, "D1", "2024/03/05", "C1", "Uno", 50, "A", "", "", 0, 0),
				H(CHistorico.EType.DOCUMENTOS, "D2", "2024/03/06", "C2", "Dos", 30, "B", "", "", 0, 0),
				H(CHistorico.EType.DOCUMENTOS, "D3", "2024/04/07", "C1", "Especial", 20, "A", "", "", 0, 0));
		AHistorico h = Menu40(Emp());
		HistoricPage p = Page(h, 3);
		// Opened without a page extra, the history starts on the documents page.
		assertEquals(3, h.vpage.getCurrentItem());
		assertEquals(3, p.adapter.getCount());
		// No row is checked yet, so the total counts nothing.
		assertEquals("0 €", Tot(p));
		// The show/hide entry toggles the filter rows: the first click hides them and the second
		// shows them again.
		shadowOf(h).clickMenuItem(R.id.menu_show_hide);
		assertEquals(View.GONE, p.getView().findViewById(R.id.rfl1).getVisibility());
		shadowOf(h).clickMenuItem(R.id.menu_show_hide);
		assertEquals(View.VISIBLE, p.getView().findViewById(R.id.rfl2).getVisibility());
		// filter "Pedidos" (the list is sorted by name after "TODOS")
		assertEquals("Pedidos", p.sp1.getAdapter().getItem(2).toString());
		p.sp1.setSelection(2);
		Idle();
		// D1 and D3 carry filter A.
		assertEquals(2, p.adapter.getCount());
		p.esearch.setText("espec");
		Idle();
		// The search narrows the list inside the selected filter, and it matches "Especial" from
		// lowercase text.
		assertEquals(1, p.adapter.getCount());
		assertEquals("D3", p.adapter.getItem(0).GetCode1());
		p.esearch.setText("");
		Idle();
		// With the search cleared, row 0 is D1 (50 €). Check all then adds D3 (50 + 20 = 70 €, two
		// checked rows), and a second check all unchecks both.
		Check(p, 0);
		assertEquals("50 €", Tot(p));
		shadowOf(h).clickMenuItem(R.id.menu_check_all);
		assertEquals("70 €", Tot(p));
		assertEquals(2, p.elige_item.size());
		shadowOf(h).clickMenuItem(R.id.menu_check_all);
		assertEquals("0 €", Tot(p));
		assertEquals(0, p.elige_item.size());
	}

	@Test
	public void JumpsBetweenRelatedRowsAndTheirTotals() {
		// D1 has two lines L1 and L2 (10 + 15 = 25, equal to its total) and invoice F1; L3 points
		// at document D9, which does not exist.
		Data(new CHistoricoFil[0],
				H(CHistorico.EType.DOCUMENTOS, "D1", "2024/03/05", "C1", "Uno", 25, "A", "F1", "", 0, 0),
				H(CHistorico.EType.LINEAS, "L1", "2024/03/05", "C1", "Tornillo", 10, "", "F1", "D1", 0, 0),
				H(CHistorico.EType.LINEAS, "L2", "2024/03/05", "C1", "Tuerca", 15, "", "F1", "D1", 0, 0),
				H(CHistorico.EType.LINEAS, "L3", "2024/03/09", "C2", "Arandela", 7, "", "", "D9", 0, 0),
				H(CHistorico.EType.FACTURAS, "F1", "2024/03/31", "C1", "Factura uno", 25, "", "", "", 0, 0),
				H(CHistorico.EType.FACTURAS, "F2", "2024/04/30", "C2", "Factura dos", 7, "", "", "", 0, 0));
		AHistorico h = Menu40(Emp());
		// Entry 10 shows the lines of a document on page 4 and puts the document code in the
		// selection label.
		RowMenu(Page(h, 3), 0, 10); // view lines of D1
		HistoricPage lin = Page(h, 4);
		assertEquals(4, h.vpage.getCurrentItem());
		assertEquals("D1", ((TextView) lin.getView().findViewById(R.id.sel_txt)).getText().toString());
		assertEquals(2, lin.adapter.getCount());
		shadowOf(h).clickMenuItem(R.id.menu_check_all);
		assertEquals(2, lin.elige_item.size());
		assertEquals("25 €", Tot(lin));
		// back leaves the selection and lists every line again
		h.onBackPressed();
		assertFalse(h.isFinishing());
		assertEquals(3, lin.adapter.getCount());
		// Entry 11 goes from a line to its document on page 3, and entry 12 goes from a document
		// to its invoice on page 2; each jump leaves only the related row listed.
		RowMenu(lin, 0, 11); // view the document of line L1
		assertEquals(3, h.vpage.getCurrentItem());
		assertEquals(1, Page(h, 3).adapter.getCount());
		RowMenu(Page(h, 3), 0, 12); // view its invoice
		assertEquals(2, h.vpage.getCurrentItem());
		assertEquals(1, Page(h, 2).adapter.getCount());
		assertEquals("F1", Page(h, 2).adapter.getItem(0).GetCode1());
	}

	@Test
	public void OneClientsHistoryFromTheMenuAndFromADocumentAction() {
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		// more clients than one page of the list (35) with the "all" entry on top
		for (int i = 1; i <= 40; i++) {
			String c = String.format("C%02d", i);
			CClientes.Save(db, new CClientes(c, "Cliente " + c, "", "", "", "", "", "", "", ""), false, true);
		}
		// A document action of type 2 named "Historial"; MenuAcciones for a client uses it to open
		// that client's history on the receipts page.
		CDocAcc.Save(db, new CDocAcc(1, "Historial", (byte) 2, "", "", "", "", "", false, true, DBEmp.ESync.NONE), false, true);
		db.Close();
		// Rows belong to C36, which is on the picker's second page, and to C02; R1 is C36's only
		// receipt.
		Data(new CHistoricoFil[0],
				H(CHistorico.EType.DOCUMENTOS, "D1", "2024/03/05", "C36", "Uno", 50, "", "", "", 0, 0),
				H(CHistorico.EType.DOCUMENTOS, "D2", "2024/03/06", "C02", "Dos", 30, "", "", "", 0, 0),
				H(CHistorico.EType.RECIBOS, "R1", "2024/03/07", "C36", "Recibo", 50, "", "", "", 0, 0));
		AEmp emp = Emp();
		((GridView) emp.findViewById(R.id.grid)).performItemClick(null, 1, 1);
		DF2 df2 = (DF2) ShadowDialog.getLatestDialog();
		ListView l = (ListView) df2.findViewById(R.id.list);
		assertEquals(36, l.getAdapter().getCount());
		assertEquals(emp.getString(R.string.todos).toUpperCase(), ((CClientes) l.getAdapter().getItem(0)).NOM_FIS);
		// scrolling to the end loads the next page
		l.setSelection(35);
		Idle();
		assertEquals(41, l.getAdapter().getCount());
		assertEquals("C36", ((CClientes) l.getAdapter().getItem(36)).COD);
		l.performItemClick(null, 36, 36);
		AHistorico h = Start(shadowOf(emp).getNextStartedActivity());
		// The picked client becomes the account of the history, so only D1 is left in the
		// documents list.
		assertEquals("C36", h.CTA);
		assertEquals(1, Page(h, 3).adapter.getCount());
		assertEquals("D1", Page(h, 3).adapter.getItem(0).GetCode1());
		// a document action of type "history" opens the client's receipts
		CClientes cta = CClientes.Get(new DBEmp(emp, EMP, false), "C36", EReadMaster.ID, null, 0, false, true)[0];
		// LIB.MenuAcciones receives no document and the client read above; it starts a new history
		// for the client, this time on page 1 (receipts).
		LIB.MenuAcciones(emp, null, cta);
		h = Start(shadowOf(emp).getNextStartedActivity());
		assertEquals(1, h.vpage.getCurrentItem());
		assertEquals("R1", Page(h, 1).adapter.getItem(0).GetCode1());
		assertEquals(1, Page(h, 1).adapter.getCount());
	}

	static View Find(View v, Class<?> c) {
		// Depth-first search that returns v itself when it matches, otherwise the first matching
		// descendant, or null.
		if (c.isInstance(v)) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View r = Find(((ViewGroup) v).getChildAt(i), c);
				if (r != null) return r;
			}
		return null;
	}

	@Test
	public void AccountChartOfAClient() throws Exception {
		// documents carry the documents' filters (TIPO 1); the lines' filters (TIPO 0) have other codes
		Data(new CHistoricoFil[] { F(1, "A", "Pedidos"), F(1, "B", "Albaranes"), F(0, "LA", "Familia A") },
				H(CHistorico.EType.DOCUMENTOS, "D1", "2024/03/05", "C1", "Uno", 50, "A", "", "", 0, 0),
				H(CHistorico.EType.DOCUMENTOS, "D2", "2023/03/20", "C1", "Dos", 20, "A", "", "", 0, 0),
				H(CHistorico.EType.DOCUMENTOS, "D3", "2024/05/02", "C1", "Tres", 30, "B", "", "", 0, 0),
				H(CHistorico.EType.DOCUMENTOS, "D4", "2024/03/09", "C2", "Cuatro", 100, "A", "", "", 0, 0));
		// The client record is stored so that the account picker can list C1.
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		CClientes.Save(db, new CClientes("C1", "Cliente uno", "", "", "", "", "", "", "", ""), false, true);
		db.Close();
		AEmp emp = Emp();
		AHistorico h = Menu40(emp);
		Tab(h, 0);
		// the client is picked in the account field: the history starts again for that client
		Find(Page(h, 0).getView().findViewById(R.id.sel_cta), Button.class).performClick();
		ListView l = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// Index 1 because index 0 is the "all" entry.
		assertEquals("C1", ((CClientes) l.getAdapter().getItem(1)).COD);
		l.performItemClick(null, 1, 1);
		assertTrue(h.isFinishing());
		h = Start(shadowOf(h).getNextStartedActivity());
		// When the history is restarted for a client, it opens on the chart page.
		assertEquals(0, h.vpage.getCurrentItem());
		View chart = ((ViewGroup) Page(h, 0).getView().findViewById(R.id.chart)).getChildAt(0);
		// tap the March point of "Pedidos" (series 1 after "Albaranes"): 50+20, the top of the chart
		float x = 10 + 2 * (chart.getWidth() - 20) / 11f, y = 10;
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		Idle();
		// The chart reports the tapped point in a toast, which gives its series, point index and Y
		// value.
		String t = ShadowToast.getTextOfLatestToast();
		assertTrue(t, t.contains("series index 1 data point index 2") && t.contains("Y=70.0"));
		StartTest.Screenshot(h.getWindow(), new File("target/history_chart.png"));
	}

	/** Waits (bounded) for the download thread to hand its result to the screen. */
	static Intent Viewer(AHistorico h) throws Exception {
		// At most 500 rounds of 50 ms of idle looper time plus 10 ms of real sleep. The download
		// runs on another thread, so the started viewer intent may appear only after several
		// rounds. It returns null if nothing starts.
		for (int i = 0; i < 500; i++) {
			Idle();
			Intent in = shadowOf(h).getNextStartedActivity();
			if (in != null) return in;
			Thread.sleep(10);
		}
		return null;
	}

	@Test
	public void DownloadsADocumentsPdfAndKeepsTheCachedOne() throws Exception {
		// 20000 bytes that begin with "%PDF-1.4" and are zero after that; the first byte is
		// changed later to steer the handler.
		final byte[] pdf = new byte[20000];
		System.arraycopy("%PDF-1.4".getBytes(), 0, pdf, 0, 8);
		final List<String> asked = new ArrayList<String>();
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String tag = ex.getRequestHeaders().getFirst("If-None-Match");
				// Each request is logged as method, URI and If-None-Match value, so the test can
				// check what the app sent and in what order.
				asked.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + tag);
				// First byte 'Y' gives 404. A tag equal to the array length ("20000") gives 304
				// with no body. Anything else gives 200 with the whole array.
				if (pdf[0] == 'Y') ex.sendResponseHeaders(404, 0);
				else if (String.valueOf(pdf.length).equals(tag)) ex.sendResponseHeaders(304, -1);
				else {
					ex.sendResponseHeaders(200, pdf.length);
					ex.getResponseBody().write(pdf);
				}
				ex.close();
			}
		});
		srv.start();
		try {
			// In the URL template #ID#, #FL# and #PFL# are placeholders. The first logged request
			// shows them replaced by the document code, the filter number 7 and a lowercase MD5
			// key.
			EMP.SYNC_FILTER = 7;
			EMP.SYNC_HDOWN = "http://127.0.0.1:" + srv.getAddress().getPort() + "/pdf?id=#ID#&fl=#FL#&k=#PFL#";
			DBGen g = new DBGen(Fixtures.Ctx());
			// Stored so that the company screen opened next carries the filter number and the
			// download URL.
			g.EmpSave(EMP, false, false, true);
			g.Close();
			Data(new CHistoricoFil[0], H(CHistorico.EType.DOCUMENTOS, "D1", "2024/03/05", "C1", "Uno", 50, "", "", "", 0, 0));
			AHistorico h = Menu40(Emp());
			// Entry 1 of a document row starts the download and shows a progress dialog, which
			// must reach 100 and close before the viewer opens.
			RowMenu(Page(h, 3), 0, 1);
			ProgressDialog pd = (ProgressDialog) ShadowDialog.getLatestDialog();
			Intent in = Viewer(h);
			assertEquals(Intent.ACTION_VIEW, in.getAction());
			assertEquals("application/pdf", in.getType());
			File f = new File(in.getData().getPath());
			assertEquals("D1.pdf", f.getName());
			assertEquals(pdf.length, f.length());
			assertEquals(100, pd.getProgress());
			assertFalse(pd.isShowing());
			// The expected k is the lowercased MD5 of the MD5 of "7" followed by the fixed text
			// shown here.
			String k = LIB.MD5(LIB.MD5("7") + "SALT_PLACEHOLDER").toLowerCase();
			// On the first download there is no cached file, so no If-None-Match header is sent
			// and the logged tag is "null".
			assertEquals("POST /pdf?id=D1&fl=7&k=" + k + " null", asked.get(0));
			// again: the server answers 304 to the cached file's tag, the file stays and opens
			pdf[0] = 'X';
			RowMenu(Page(h, 3), 0, 1);
			in = Viewer(h);
			assertEquals(f.getPath(), in.getData().getPath());
			assertEquals("POST /pdf?id=D1&fl=7&k=" + k + " 20000", asked.get(1));
			assertEquals(pdf.length, f.length());
			assertEquals('%', new FileInputStream(f).read());
			// an error answer opens nothing and keeps the cached file
			pdf[0] = 'Y';
			RowMenu(Page(h, 3), 0, 1);
			assertNull(Viewer(h));
			assertEquals(h.getString(R.string.error_download), AppToast());
			assertEquals(pdf.length, f.length());
		} finally {
			// Stopped in finally, so a failing assertion does not leave the server running.
			srv.stop(0);
		}
	}

	static String AppToast() {
		// The app's toasts use a custom view, so their text is read from the view's text field
		// rather than from the toast itself.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** Whether the options menu, as the activity builds it now, offers "liquidate". */
	/** Whether the window shows an item with that text (the action bar's). */
	static boolean Bar(View v, String text) {
		// A TextView matches only when it is shown and its text is exactly equal; children are
		// searched depth-first.
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString())) return true;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (Bar(((ViewGroup) v).getChildAt(i), text)) return true;
		return false;
	}

	static boolean LiqShown(AHistorico h) {
		// Builds the options menu on a fresh RoboMenu, so the visibility reflects the activity's
		// current checked rows.
		RoboMenu m = new RoboMenu(h);
		h.onCreateOptionsMenu(m);
		return m.findItem(R.id.menu_liq).isVisible();
	}

	static String Pending(HistoricPage p, int row) {
		// Drops everything up to "Pendiente:" and the spaces after it, leaving the pending amount;
		// for R1 that is 100 − 30 = "70€".
		return ((TextView) p.ldocs.getChildAt(row).findViewById(R.id.linfo3)).getText().toString().replaceAll(".*Pendiente: *", "");
	}

	@Test
	public void LiquidatesCheckedReceiptsAndRefusesLiquidatedOnes() {
		// R1 totals 100 with 30 delivered, R2 totals 50, and R3 is already in liquidation 5.
		Data(new CHistoricoFil[0],
				H(CHistorico.EType.RECIBOS, "R1", "2024/03/05", "C1", "Uno", 100, "", "F1", "", 30, 0),
				H(CHistorico.EType.RECIBOS, "R2", "2024/03/06", "C1", "Dos", 50, "", "", "", 0, 0),
				H(CHistorico.EType.RECIBOS, "R3", "2024/03/07", "C2", "Tres", 40, "", "", "", 0, 5));
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		// One payment term "CO", the only entry the form's search will list.
		CFpago.Save(db, new CFpago("CO", "Contado", 1, 0, 0, DBEmp.ESync.NONE), false, true);
		db.Close();
		AHistorico h = Menu40(Emp());
		Tab(h, 1);
		HistoricPage p = Page(h, 1);
		assertEquals(3, p.adapter.getCount());
		assertEquals("70€", Pending(p, 0).trim());
		// With nothing checked, the liquidate entry is hidden.
		assertFalse(LiqShown(h));
		// check all refreshes the action bar: Liquidar shows for every receipt, then hides again
		shadowOf(h).clickMenuItem(R.id.menu_check_all);
		Idle();
		// Check all includes R3, so liquidate shows but is refused because R3 is already
		// liquidated.
		assertTrue(Bar(h.getWindow().getDecorView(), h.getString(R.string.liquidar)));
		shadowOf(h).clickMenuItem(R.id.menu_liq);
		assertEquals(h.getString(R.string.rec_ya_liq), AppToast());
		shadowOf(h).clickMenuItem(R.id.menu_check_all);
		Idle();
		assertFalse(Bar(h.getWindow().getDecorView(), h.getString(R.string.liquidar)));
		// a checked receipt already liquidated: refused
		Check(p, 0);
		Check(p, 2);
		// R1 + R3 = 100 + 40 = 140, with R1's 30 delivered shown beside the total.
		assertEquals("140 € - Entregado: 30 €", Tot(p));
		assertTrue(LiqShown(h));
		shadowOf(h).clickMenuItem(R.id.menu_liq);
		assertEquals(h.getString(R.string.rec_ya_liq), AppToast());
		// R3 is unchecked and R2 checked, leaving R1 and R2; entry 14 of a row opens the
		// liquidation form titled with the next number, 00001.
		Check(p, 2);
		Check(p, 1);
		RowMenu(p, 1, 14);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(h.getString(R.string.liquidar) + " - 00001", shadowOf(d).getTitle().toString());
		View form = d.findViewById(android.R.id.custom);
		// the payment term is required; it is chosen through its search list
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(d.isShowing());
		// The first button in the form opens the payment-term search, whose item 0 is CO; a
		// confirmation dialog follows the second OK.
		Find(form, Button.class).performClick();
		((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 0, 0);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(d.isShowing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Idle();
		assertEquals("Liquidación 1 guardada", AppToast());
		db = new DBEmp(Fixtures.Ctx(), EMP, false);
		CLiq liq = CLiq.Get(db, "1", EReadMaster.ID, 0, true)[0];
		assertEquals("CO", liq.FPAGO);
		// 120 is the pending amount of R1 (70) plus R2 (50); DATANUM counts the receipts and DATA
		// lists their codes as XML keys.
		assertEquals(120, liq.IMPORTE, 0.001);
		assertEquals(2, liq.DATANUM);
		assertEquals("<KEYS>\n<KEY>R1</KEY>\n<KEY>R2</KEY>\n</KEYS>", liq.DATA);
		CHistorico[] r = CHistorico.Get(db, CHistorico.EType.RECIBOS, "", "", "", "", "C1", EReadMaster.BUS, 0, true);
		db.Close();
		// Both receipts of C1 now carry liquidation 1, and R1 stores the 70 it had pending; its
		// row then shows 0€ pending.
		assertEquals(1, r[0].NUM_LIQ);
		assertEquals(70, r[0].TOT_LIQ, 0.001);
		assertEquals(1, r[1].NUM_LIQ);
		assertEquals("0€", Pending(p, 0).trim());
	}
}
