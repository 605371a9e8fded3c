/*
 * Robolectric tests of the document list (ADocList) and the client screen (ADocCta). The document
 * list covers filtering, ordering, checking, deleting, sending, printing and the lines view; the
 * client screen covers zone buttons and spinner, search, remembered choices, and client actions
 * (notes, new order, history, SMS and web calls). Each test resets the fixtures and the static
 * document order and money, then creates company "Emp" with actions 32 and 28; grid positions 0
 * and 1 start the two screens. Web is an embedded com.sun HTTP(S) server that records each request
 * for assertions. Native graphics mode lets line counts and the screenshot reflect real text
 * layout. Batch and network work finishes on background threads, so the helpers idle the main
 * looper and poll.
 */
package com.velravik.droidcatalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CClientes;
import com.velravik.droidcatalog.DB.CDocAcc;
import com.velravik.droidcatalog.DB.CDocs;
import com.velravik.droidcatalog.DB.CDocsLin;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.CNotas;
import com.velravik.droidcatalog.DB.CSectores;
import com.velravik.droidcatalog.DB.CSerie;
import com.velravik.droidcatalog.DB.CZonas;
import com.velravik.droidcatalog.DB.CustomViewPager;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.EReadMaster;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocListTest {

	CEmpresas EMP;

	@Before
	public void Reset() {
		Fixtures.Reset();
		// Static, so it is reset for each test to ascending document number. DocListFilterOrder
		// sets it again before reopening, so a restored order there can't come from this field.
		CEmpresas.ORDER_DOCS = "NDOC ASC";
		// Static as well; set as AMain sets it, because these tests never start AMain.
		CEmpresas.DEFAULT_MONEY = Fixtures.Ctx().getString(R.string.eur); // as AMain sets it
		Fixtures.Config();
		EMP = Fixtures.Company("Emp", "32,28");
	}

	static void Idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void Doc(int ser, int ndoc, String cta, boolean aparcado, boolean enviado) {
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		// ndoc also serves as the single day digit of the date, so only values 1 to 9 keep it well
		// formed. The parked and sent flags feed the list's filters.
		CDocs.Save(db, new CDocs(ser, ndoc, "", "2024/05/0" + ndoc, "", cta, "Cliente " + cta, "", "", aparcado, enviado, 10, 2.1, 0, 0, 0, 0, 0, 0, ""), false);
		// One line per document, whose name carries ndoc so the lines view can be matched to its
		// document.
		CDocsLin.Save(db, new CDocsLin(ser, ndoc, 1, "A1", "Tornillo " + ndoc, 2, 0, 1, 0, 1, 5, 0, 0, 0, 0, (byte) 0, "", (byte) 0, 21, 0, false, (byte) 1, (byte) 0, false, ""), true);
		db.Close();
	}

	/** Opens the company as AMain does and runs the menu action at the given grid position. */
	Intent RunAction(int pos) {
		// visible() lays out the views so the grid click works. The returned intent is only
		// recorded, not launched, and the caller builds the next activity from it.
		AEmp emp = Robolectric.buildActivity(AEmp.class, new Intent(Fixtures.Ctx(), AEmp.class).putExtra("ID", EMP.COD)).setup().visible().get();
		GridView grid = (GridView) emp.findViewById(R.id.grid);
		shadowOf(grid).performItemClick(pos);
		return shadowOf(emp).getNextStartedActivity();
	}

	static ADocList List(Intent in) {
		// Idling after setup lets the list finish loading before tests read the adapter.
		ADocList ac = Robolectric.buildActivity(ADocList.class, in).setup().visible().get();
		Idle();
		return ac;
	}

	static String Codes(ListView l) {
		String r = "";
		// Concatenates NDOC values, which reads unambiguously only while each is one digit, e.g.
		// "321".
		for (int i = 0; i < l.getAdapter().getCount(); i++) r += ((CDocs) l.getAdapter().getItem(i)).NDOC;
		return r;
	}

	@Test
	public void DocListFilterOrder() throws Exception {
		Doc(1, 1, "C1", true, false);
		Doc(1, 2, "C2", false, true);
		Doc(1, 3, "C3", false, false);
		Intent in = RunAction(0);
		assertEquals(ADocList.class.getName(), in.getComponent().getClassName());
		ADocList ac = List(in);
		ListView l = (ListView) ac.findViewById(R.id.ldocs);
		// Default order is ascending NDOC.
		assertEquals("123", Codes(l));
		// Second entry of the order spinner reverses it.
		Select(ac, R.id.sp3, 1);
		assertEquals("321", Codes(l));
		// Drops the parked document 1 and keeps 3 and 2 in descending order.
		Select(ac, R.id.sp1, 2);
		assertEquals("32", Codes(l));
		// Narrowed to sent documents, only 2 remains.
		Select(ac, R.id.sp2, 1);
		assertEquals("2", Codes(l));
		// A combination that matches nothing hides the list and shows the empty-state text.
		Select(ac, R.id.sp1, 1);
		assertEquals(View.VISIBLE, ac.findViewById(R.id.tnone).getVisibility());
		assertEquals(View.GONE, l.getVisibility());
		Select(ac, R.id.sp1, 0);
		// Unsent and any park state leaves 3 and 1.
		Select(ac, R.id.sp2, 2);
		assertEquals("31", Codes(l));
		shadowOf(ac).clickMenuItem(R.id.menu_show_hide);
		assertEquals(View.GONE, ac.findViewById(R.id.lfilter).getVisibility());
		shadowOf(ac).clickMenuItem(R.id.menu_show_hide);
		assertEquals(View.VISIBLE, ac.findViewById(R.id.lfilter).getVisibility());
		// The ihide button hides the filter panel just as the menu toggle does.
		ac.findViewById(R.id.ihide).performClick();
		assertEquals(View.GONE, ac.findViewById(R.id.lfilter).getVisibility());
		// The filters and the order come back on the next start
		CEmpresas.ORDER_DOCS = "NDOC ASC";
		// The reopened list keeps the last spinner choices and the descending order.
		ac = List(RunAction(0));
		assertEquals("31", Codes((ListView) ac.findViewById(R.id.ldocs)));
	}

	static void Select(Activity ac, int sp, int pos) {
		((Spinner) ac.findViewById(sp)).setSelection(pos);
		// Idling lets the spinner's selection callback run and the list reload before the caller
		// checks it.
		Idle();
	}

	static View Row(ListView l, int i) {
		// getChildAt indexes visible rows, so the list is laid out first.
		Idle();
		return l.getChildAt(i);
	}

	static android.view.Menu Menu(Activity ac) {
		// A fresh menu each call, so item visibility reflects the activity's current state.
		RoboMenu m = new RoboMenu(ac);
		ac.onCreateOptionsMenu(m);
		return m;
	}

	@Test
	public void DocListCheckLinesOpen() throws Exception {
		Doc(1, 1, "C1", true, false);
		Doc(1, 2, "C2", false, true);
		ADocList ac = List(RunAction(0));
		ListView l = (ListView) ac.findViewById(R.id.ldocs);
		// With nothing checked the send action is hidden.
		assertFalse(Menu(ac).findItem(R.id.menu_send).isVisible());
		// Checks document 1, which is parked: send and delete appear, print stays hidden, and the
		// title shows the count.
		Row(l, 0).findViewById(R.id.check).performClick();
		android.view.Menu m = Menu(ac);
		assertTrue(m.findItem(R.id.menu_send).isVisible() && m.findItem(R.id.menu_delete).isVisible());
		assertFalse(m.findItem(R.id.menu_print).isVisible());
		assertEquals("Documentos (1)", ac.getActionBar().getTitle());
		shadowOf(ac).clickMenuItem(R.id.menu_check_all);
		assertEquals("Documentos (2)", ac.getActionBar().getTitle());
		// Check-all toggles; with everything checked, a second tap clears all and the count leaves
		// the title.
		shadowOf(ac).clickMenuItem(R.id.menu_check_all);
		assertEquals("Documentos", ac.getActionBar().getTitle());
		// Long press: open the document in the order screen
		Row(l, 1).performLongClick();
		// The long-press dialog's first entry opens the document in ACatalog with its series,
		// number and request code 666.
		Pick(0);
		ShadowActivity.IntentForResult o = shadowOf(ac).getNextStartedActivityForResult();
		assertEquals(ACatalog.class.getName(), o.intent.getComponent().getClassName());
		assertEquals("1/2/666", o.intent.getStringExtra("SER") + "/" + o.intent.getStringExtra("DOC") + "/" + o.requestCode);
		// Tap: the document's lines
		shadowOf(l).performItemClick(1);
		// Two seconds of looper time let the pager finish switching to the lines page.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(1, ((CustomViewPager) ac.findViewById(R.id.vpage)).getCurrentItem());
		assertFalse(Menu(ac).findItem(R.id.menu_show_hide).isVisible());
		ListView lin = (ListView) ac.findViewById(R.id.list);
		assertEquals(1, lin.getAdapter().getCount());
		assertEquals("Tornillo 2", ((CDocsLin) lin.getAdapter().getItem(0)).NAME);
		StartTest.Screenshot(ac.getWindow(), new java.io.File("target/doc_lines.png"));
		// At 320 dp each header and amount stays on one line.
		View row = lin.getChildAt(0);
		// Each amount cell of the first line must fit on one line at this screen width.
		for (int id : new int[] {R.id.lcant, R.id.lpr, R.id.ldto, R.id.limp}) assertEquals(1, ((TextView) row.findViewById(id)).getLineCount());
		assertEquals(1, ((TextView) ac.findViewById(R.id.ttot)).getLineCount());
		LinearLayout head = (LinearLayout) ac.findViewById(R.id.llisthead);
		// Starts at 1, skipping the first header child, and checks only headers currently shown.
		for (int i = 1; i < head.getChildCount(); i++) if (head.getChildAt(i).isShown()) assertEquals(1, ((TextView) head.getChildAt(i)).getLineCount());
		// Back on the lines page returns to the list page instead of closing the activity.
		ac.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(0, ((CustomViewPager) ac.findViewById(R.id.vpage)).getCurrentItem());
		assertFalse(ac.isFinishing());
		// Back from the order screen, where a line was added, the lines are read again.
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		CDocsLin.Save(db, new CDocsLin(1, 2, 2, "A2", "Tuerca", 1, 0, 1, 0, 1, 5, 0, 0, 0, 0, (byte) 0, "", (byte) 0, 21, 0, false, (byte) 1, (byte) 0, false, ""), true);
		db.Close();
		// Delivers the order screen's result; the next tap on the document must show the line just
		// saved.
		shadowOf(ac).receiveResult(o.intent, android.app.Activity.RESULT_OK, null);
		shadowOf(l).performItemClick(1);
		Idle();
		assertEquals(2, ((ListView) ac.findViewById(R.id.list)).getAdapter().getCount());
	}

	/** A local HTTP or HTTPS server: each request's method, path and body are recorded, and it answers ANSWER. */
	static class Web {
		final com.sun.net.httpserver.HttpServer SRV;
		/**
		 * Synchronized because the handler adds from server threads while the test thread reads.
		 */
		final List<String> REQ = Collections.synchronizedList(new ArrayList<String>());
		final String ANSWER;

		/** With tls it answers over HTTPS, with the JVM's default SSL context (the test key of surefire's argLine). */
		Web(InetSocketAddress addr, String answer, boolean tls) throws Exception {
			ANSWER = answer;
			// Backlog 0 leaves the queue length to the system.
			SRV = tls ? com.sun.net.httpserver.HttpsServer.create(addr, 0) : com.sun.net.httpserver.HttpServer.create(addr, 0);
			if (tls)
				((com.sun.net.httpserver.HttpsServer) SRV).setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(javax.net.ssl.SSLContext.getDefault()));
			SRV.createContext("/", new com.sun.net.httpserver.HttpHandler() {
				public void handle(com.sun.net.httpserver.HttpExchange ex) throws java.io.IOException {
					// The body is read in full before replying, and recorded as "METHOD URI body"
					// separated by spaces.
					String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
					REQ.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
					byte[] b = ANSWER.getBytes("UTF-8");
					// Sends an exact Content-Length for the UTF-8 bytes, then closes the exchange.
					ex.sendResponseHeaders(200, b.length);
					ex.getResponseBody().write(b);
					ex.close();
				}
			});
			SRV.start();
		}

		String Url() {
			return "http://127.0.0.1:" + SRV.getAddress().getPort() + "/";
		}
	}

	/** Runs a batch menu item on the checked documents, confirms it twice and waits; returns the question and each row's result. */
	static String Batch(ADocList ac, int item) throws Exception {
		shadowOf(ac).clickMenuItem(item);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first dialog holds the results table; its positive button asks for confirmation in a
		// second dialog, whose message is the question returned here.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog c = (AlertDialog) ShadowDialog.getLatestDialog();
		c.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TableLayout tb = (TableLayout) d.findViewById(R.id.tb_lay);
		String r = shadowOf(c).getMessage() + " ";
		// Polls up to 500 times at 10 ms; the first dialog's negative button becoming enabled
		// marks the end of the batch.
		for (int t = 0; t < 500; t++) {
			Idle();
			if (d.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled()) break;
			Thread.sleep(10);
		}
		for (int i = 0; i < tb.getChildCount(); i++)
			r += ((TextView) ((TableRow) tb.getChildAt(i)).getChildAt(1)).getText() + " ";
		return r.trim();
	}

	@Test
	public void DocListDelete() throws Exception {
		Doc(1, 1, "C1", true, false);
		Doc(1, 2, "C2", false, false);
		Doc(1, 3, "C3", false, true);
		ADocList ac = List(RunAction(0));
		ListView l = (ListView) ac.findViewById(R.id.ldocs);
		// Checks documents 2 and 3, including the sent document 3, and both are deleted.
		Row(l, 1).findViewById(R.id.check).performClick();
		Row(l, 2).findViewById(R.id.check).performClick();
		assertEquals("¿Eliminar 2 documentos marcados? OK OK", Batch(ac, R.id.menu_delete));
		assertEquals("1", Codes(l));
		// A finished batch leaves nothing checked, so the title drops its count.
		assertEquals("Documentos", ac.getActionBar().getTitle());
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		// Deleting a document removes its lines as well, while document 1 keeps its line.
		assertEquals(0, CDocsLin.Get(db, "1", "2", "", EReadMaster.ID, 0).length + CDocsLin.Get(db, "1", "3", "", EReadMaster.ID, 0).length);
		assertEquals(1, CDocsLin.Get(db, "1", "1", "", EReadMaster.ID, 0).length);
		db.Close();
	}

	@Test
	public void DocListSendPrint() throws Exception {
		Web w = new Web(new InetSocketAddress("127.0.0.1", 0), "OK", false);
		try {
			DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
			CClientes c = new CClientes();
			c.COD = "C1";
			c.NOM_FIS = "Cliente C1";
			CClientes.Save(db, c, false, false);
			// Series 1 sends to the local server's /send path.
			CSerie.Save(db, new CSerie(1, "S1", w.Url() + "send", (byte) 0, "", DBEmp.ESync.NONE), false, false);
			// Sector 0 prints to /print with text TICKET, so the print action becomes available.
			CSectores.Save(db, new CSectores((byte) 0, w.Url() + "print", "TICKET", "", "", "", false, DBEmp.ESync.NONE), false, false);
			db.Close();
			Doc(1, 1, "C1", false, false);
			ADocList ac = List(RunAction(0));
			ListView l = (ListView) ac.findViewById(R.id.ldocs);
			shadowOf(ac).clickMenuItem(R.id.menu_check_all);
			assertTrue(Menu(ac).findItem(R.id.menu_print).isVisible());
			assertEquals("¿Enviar 1 documento marcado? OK", Batch(ac, R.id.menu_send));
			// Sending posts to the series URL with TYPE=TICKET in the body and marks the document
			// sent.
			assertTrue(w.REQ.get(0).startsWith("POST /send ") && w.REQ.get(0).contains("TYPE=TICKET"));
			assertTrue(((CDocs) l.getAdapter().getItem(0)).ENVIADO);
			// Checks again, because the finished batch cleared the checks.
			shadowOf(ac).clickMenuItem(R.id.menu_check_all);
			assertEquals("¿Imprimir 1 documento marcado? OK", Batch(ac, R.id.menu_print));
			// Printing posts to the sector URL with a body that starts with TXT=TICKET.
			assertTrue(w.REQ.get(1).startsWith("POST /print TXT=TICKET") && w.REQ.get(1).contains("TYPE=PRINT"));
			assertEquals(2, w.REQ.size());
		} finally {
			w.SRV.stop(0);
		}
	}

	void Cta(String cod, String name, String zona, String movil) {
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		CClientes c = new CClientes();
		c.COD = cod;
		c.NOM_FIS = name;
		c.ZONA = zona;
		c.TLF_M = movil;
		CClientes.Save(db, c, false, false);
		db.Close();
	}

	void Zonas(String... noms) {
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		for (int i = 0; i < noms.length; i++)
			CZonas.Save(db, new CZonas("Z" + (i + 1), noms[i], DBEmp.ESync.NONE), false, false);
		db.Close();
	}

	static String Names(GridView g) {
		String r = "";
		// Client names joined by commas, in grid order.
		for (int i = 0; i < g.getAdapter().getCount(); i++) r += (r.length() > 0 ? "," : "") + ((CClientes) g.getAdapter().getItem(i)).NOM_FIS;
		return r;
	}

	/**
	 * Kept so a test can destroy the screen and reopen it to check what is remembered.
	 */
	ActivityController<ADocCta> CTL;

	ADocCta Ctas() {
		Intent in = RunAction(1);
		assertEquals(ADocCta.class.getName(), in.getComponent().getClassName());
		CTL = Robolectric.buildActivity(ADocCta.class, in).setup().visible();
		Idle();
		return CTL.get();
	}

	@Test
	public void DocCtaButtons() throws Exception {
		Zonas("Centro", "Norte", "Sur");
		Cta("C1", "Ana", "Z1", "");
		Cta("C2", "Luis", "Z2", "");
		Cta("C3", "Lola", "Z2", "");
		ADocCta ac = Ctas();
		GridView g = (GridView) ac.findViewById(R.id.grid);
		LinearLayout bot = (LinearLayout) ac.findViewById(R.id.sp_bot);
		// Three zones show as buttons, and the spinner stays hidden.
		assertEquals(View.GONE, ac.findViewById(R.id.sp_zonas).getVisibility());
		assertEquals(3, bot.getChildCount());
		// The first zone button starts selected, so only the Z1 client shows.
		assertEquals("Ana", Names(g));
		bot.getChildAt(1).performClick();
		assertEquals("Luis,Lola", Names(g));
		((EditText) ac.findViewById(R.id.tsearch)).setText("lol");
		assertEquals("Lola", Names(g));
		CTL.pause().stop().destroy();
		ADocCta ac2 = Ctas();
		// Reopened, the screen restores the Z2 button but not the search text.
		assertEquals("Luis,Lola", Names((GridView) ac2.findViewById(R.id.grid)));
		Button b = (Button) ((LinearLayout) ac2.findViewById(R.id.sp_bot)).getChildAt(1);
		// The restored button is drawn with black text.
		assertEquals(ac2.getResources().getColor(android.R.color.black), b.getCurrentTextColor());
	}

	@Test
	public void DocCtaSpinnerAndNoZones() throws Exception {
		Cta("C1", "Ana", "Z1", "");
		Cta("C2", "Luis", "Z5", "");
		Zonas("Centro");
		ADocCta ac = Ctas();
		assertEquals(View.GONE, ac.findViewById(R.id.sp_zonas).getVisibility());
		// With a single zone there are neither buttons nor a spinner, and every client shows,
		// including one whose zone Z5 doesn't exist.
		assertEquals(0, ((LinearLayout) ac.findViewById(R.id.sp_bot)).getChildCount());
		assertEquals("Ana,Luis", Names((GridView) ac.findViewById(R.id.grid)));
		CTL.pause().stop().destroy();
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		db.DeleteAll(CZonas.TABLE_NAME);
		db.Close();
		Zonas("A", "B", "C", "D", "E");
		ac = Ctas();
		Spinner sp = (Spinner) ac.findViewById(R.id.sp_zonas);
		GridView g = (GridView) ac.findViewById(R.id.grid);
		assertEquals(6, sp.getCount());
		assertEquals("TODOS", sp.getItemAtPosition(0));
		assertEquals("Ana,Luis", Names(g));
		// Position 5 is the fifth zone, Z5, whose only client is Luis.
		sp.setSelection(5);
		Idle();
		assertEquals("Luis", Names(g));
		CTL.pause().stop().destroy();
		ac = Ctas();
		// The spinner choice and its filter survive a restart.
		assertEquals(5, ((Spinner) ac.findViewById(R.id.sp_zonas)).getSelectedItemPosition());
		assertEquals("Luis", Names((GridView) ac.findViewById(R.id.grid)));
	}

	void Acc(int cod, String name, int tipo, String p1, String p2, String p3, String p4, String p5, boolean libre) {
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		// Type byte and the five parameters define the client action; libre is passed as given,
		// with the following flag fixed true.
		CDocAcc.Save(db, new CDocAcc(cod, name, (byte) tipo, p1, p2, p3, p4, p5, libre, true, DBEmp.ESync.NONE), false, false);
		db.Close();
	}

	/** Opens the clients screen, taps the client at pos and picks the action at act. */
	ADocCta Tap(int pos, int act) {
		ADocCta ac = Ctas();
		// The grid tap opens the client's action list, in the order the actions were saved, and
		// act picks from it.
		shadowOf((GridView) ac.findViewById(R.id.grid)).performItemClick(pos);
		Pick(act);
		return ac;
	}

	static void Pick(int item) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicks an entry of the latest dialog's list and idles so its handler runs.
		shadowOf(d.getListView()).performItemClick(item);
		Idle();
	}

	static AlertDialog Ok(String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Assumes the latest dialog's custom view is the EditText; it sets the text, then
		// confirms.
		EditText e = (EditText) shadowOf(d).getView();
		e.setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		return d;
	}

	static String Toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	@Test
	public void DocCtaNote() throws Exception {
		Cta("C1", "Ana", "", "");
		Acc(1, "Nota", 0, "Visita", "", "Llamar", "", "", true);
		Acc(2, "Historial", 2, "", "", "", "", "", false);
		Acc(3, "Nota fija", 0, "Cobrado", "", "", "", "", false);
		ADocCta ac = Tap(0, 0);
		// The note action first offers a list, and its second entry opens the text box filled with
		// the third parameter, Llamar.
		Pick(1);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Llamar", ((EditText) shadowOf(d).getView()).getText().toString());
		Ok("Llamar el lunes");
		assertEquals(ac.getString(R.string.ok_nota), Toast());
		shadowOf((GridView) ac.findViewById(R.id.grid)).performItemClick(0);
		// The third action, a fixed note, saves Cobrado without asking.
		Pick(2);
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		CNotas[] n = CNotas.Get(db, "1", "", "C1", "", EReadMaster.BUS, 0, true);
		db.Close();
		String hoy = android.text.format.DateFormat.format("yyyy/MM/dd", new Date()).toString();
		String r = "";
		for (CNotas x : n) r += x.ORIGEN + "/" + x.NUM + "/" + x.CTA + "/" + x.FECHAI + "/" + x.FECHAF + "/" + x.NOTAS + ";";
		// Both notes have origin 1 and numbers 1 and 2, belong to C1, and start and end today.
		assertEquals("1/1/C1/" + hoy + "/" + hoy + "/Llamar el lunes;1/2/C1/" + hoy + "/" + hoy + "/Cobrado;", r);
	}

	@Test
	public void DocCtaNewDocAndHistory() throws Exception {
		Cta("C1", "Ana", "", "");
		Cta("C2", "Luis", "", "");
		DBEmp db = new DBEmp(Fixtures.Ctx(), EMP, false);
		CSerie.Save(db, new CSerie(3, "S3", "", (byte) 0, "", DBEmp.ESync.NONE), false, false);
		db.Close();
		Acc(1, "Pedido", 1, "", "", "", "", "", false);
		Acc(2, "Historial", 2, "", "", "", "", "", false);
		// The order action starts ACatalog for client C2 with series 3, the only series saved.
		ADocCta ac = Tap(1, 0);
		ShadowActivity.IntentForResult r = shadowOf(ac).getNextStartedActivityForResult();
		assertEquals(ACatalog.class.getName(), r.intent.getComponent().getClassName());
		assertEquals("C2", r.intent.getStringExtra("CTA"));
		assertEquals("3", r.intent.getStringExtra("SER"));
		shadowOf((GridView) ac.findViewById(R.id.grid)).performItemClick(0);
		Pick(1);
		Intent h = shadowOf(ac).getNextStartedActivity();
		assertEquals(AHistorico.class.getName(), h.getComponent().getClassName());
		assertEquals("C1", h.getStringExtra("CTA"));
		// The history action starts AHistorico for C1 with INI set to 1.
		assertEquals(1, h.getIntExtra("INI", 0));
	}

	@Test
	public void DocCtaSms() throws Exception {
		// HTTPS server on port 443 of that host name, answering with the text the app shows as a
		// toast.
		Web w = new Web(new InetSocketAddress(InetAddress.getByName("sms-relay.example"), 443), "Enviado 1 SMS", true);
		try {
			Cta("C1", "Ana", "", "600111222");
			Cta("C2", "Luis", "", "");
			// For type 3 the parameters become nif, usuario, clave, destino and mensaje. {MOV} is
			// replaced by the client's mobile, and "k&y" checks that an ampersand is encoded into
			// the value.
			Acc(1, "SMS fijo", 3, "B123", "usr", "k&y", "{MOV}", "Pedido listo", false);
			Acc(2, "SMS libre", 3, "B123", "usr", "k&y", "699000111", "", false);
			ADocCta ac = Tap(0, 0);
			Wait(w, 1);
			Map<String, String> q = Query(w.REQ.get(0));
			assertEquals("B123|usr|k&y|600111222|Pedido listo", q.get("nif") + "|" + q.get("usuario") + "|" + q.get("clave") + "|" + q.get("destino") + "|" + q.get("mensaje"));
			// The info parameter carries the device ID and the client's name and mail.
			assertEquals("ANDROID ID=" + LIB.ID + "\nNAME=Ana\nMAIL=ana@example.com\n", q.get("info"));
			assertTrue(w.REQ.get(0).startsWith("POST /sendsms.php?"));
			assertEquals("Enviado 1 SMS", Toast());
			// Row 18: no fixed text and no free writing, the text is asked for all the same (was sent empty)
			shadowOf((GridView) ac.findViewById(R.id.grid)).performItemClick(0);
			Pick(1);
			// The second action has a fixed number but no text, so the text is asked for.
			Ok("Hola");
			Wait(w, 2);
			q = Query(w.REQ.get(1));
			assertEquals("699000111|Hola", q.get("destino") + "|" + q.get("mensaje"));
			// A client without mobile
			shadowOf((GridView) ac.findViewById(R.id.grid)).performItemClick(1);
			// A client without a mobile gets an error toast, and no request is sent.
			Pick(0);
			assertEquals(ac.getString(R.string.movil_error), Toast());
			assertEquals(2, w.REQ.size());
		} finally {
			w.SRV.stop(0);
		}
	}

	static Map<String, String> Query(String req) throws Exception {
		Map<String, String> m = new HashMap<String, String>();
		// Takes the query between '?' and the next space, which ends the URI in the recorded
		// string.
		String q = req.substring(req.indexOf('?') + 1, req.indexOf(' ', req.indexOf('?')));
		for (String kv : q.split("&")) {
			// Splits on '&' before decoding, so an encoded ampersand stays inside its value; the
			// limit of 2 keeps any '=' in a value.
			String[] p = kv.split("=", 2);
			m.put(p[0], URLDecoder.decode(p[1], "UTF-8"));
		}
		return m;
	}

	/** Waits for n requests and for the toast of the answer. */
	static void Wait(Web w, int n) throws Exception {
		// Waits, for up to 500 rounds of 10 ms, until n requests arrive and the latest dialog has
		// closed, which is when the answer's toast is shown.
		for (int t = 0; t < 500 && (w.REQ.size() < n || ShadowDialog.getLatestDialog().isShowing()); t++) {
			Thread.sleep(10);
			Idle();
		}
		assertEquals(n, w.REQ.size());
	}

	@Test
	public void DocCtaWeb() throws Exception {
		Web w = new Web(new InetSocketAddress("127.0.0.1", 0), "Visita registrada", false);
		// Takes a free port and closes it at once, so nothing listens there and the second
		// action's request is refused.
		ServerSocket libre = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int cerrado = libre.getLocalPort();
		libre.close();
		try {
			Cta("C1", "Ana", "", "");
			Acc(1, "Web", 4, w.Url() + "visita.php?id=7", "", "", "", "", false);
			Acc(2, "Web caida", 4, "http://127.0.0.1:" + cerrado + "/x", "", "", "", "", false);
			ADocCta ac = Tap(0, 0);
			Wait(w, 1);
			// The web action sends a POST to the stored URL with an empty body.
			assertEquals("POST /visita.php?id=7 ", w.REQ.get(0));
			assertEquals("Visita registrada", Toast());
			// The answer's toast uses the iok icon.
			assertEquals(R.drawable.iok, shadowOf(((ImageView) ShadowToast.getLatestToast().getView().findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
			shadowOf((GridView) ac.findViewById(R.id.grid)).performItemClick(0);
			Pick(1);
			// The failed call adds no request, so the count stays at one.
			Wait(w, 1);
			// A URL that does not answer shows the download error (was an empty OK toast)
			assertEquals(ac.getString(R.string.error_download), Toast());
		} finally {
			w.SRV.stop(0);
		}
	}
}
