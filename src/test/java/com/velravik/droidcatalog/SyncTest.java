/*
 * Drives the sync dialog end to end against a local MariaDB database and, for confirmations, a
 * local HTTP server. Start empties every server table, stores a sticky battery broadcast and
 * points a company at the database. Each test seeds device rows with Exec and server rows with
 * Sql, opens the company screen with Open, and runs a grid action with Sync and Run. It then
 * compares both sides as "c1,c2;" strings from Loc and My. The fields hold state shared by setup,
 * the helpers and the HTTP handler.
 */
package com.velravik.droidcatalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.DBGen;

/** Sync with the company's server (DSync) against the MariaDB database droidcatalog (src/main/sql/server.sql). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncTest {

	/**
	 * JDBC connection to the server database, opened in Start and closed in Stop.
	 */
	Connection my;
	/**
	 * The company under test; Open saves it each time, so field changes made in a test take effect
	 * on the next Open.
	 */
	CEmpresas emp;
	HttpServer http;
	/**
	 * Text the confirmation endpoint replies with; set by Confirm and read by the handler on each
	 * request.
	 */
	String answer;
	/**
	 * Last request body the endpoint received, kept for assertions.
	 */
	String body;

	@Before
	public void Start() throws Exception {
		Fixtures.Reset();
		Fixtures.Config();
		Class.forName("com.mysql.jdbc.Driver");
		my = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/droidcatalog?useSSL=false", "dc", "dc");
		// A trigger left by BadRowUndoesItsTableOnSend would reject later inserts, so it is
		// dropped before the tables are cleared.
		Sql("DROP TRIGGER IF EXISTS dc_rechazo");
		// My joins table names with ";"; split drops the trailing empty piece, so each part is one
		// table name.
		for (String t : My("SHOW TABLES").split(";"))
			Sql("DELETE FROM " + t);
		// The system keeps the battery state as a sticky broadcast; the dialog reads it.
		Fixtures.Ctx().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
		emp = Fixtures.Company("Sur", "1,43,0");
		emp.SYNC_HOST = "127.0.0.1";
		emp.SYNC_LOGIN = "dc";
		emp.SYNC_PWD = "dc";
		emp.SYNC_BBDD = "droidcatalog";
		emp.SYNC_SEND = true;
	}

	@After
	public void Stop() throws Exception {
		// http is only set when a test called Confirm.
		if (http != null) http.stop(0);
		Sql("DROP TRIGGER IF EXISTS dc_rechazo");
		my.close();
	}

	@Test
	public void SendThroughGrid() throws Exception {
		// The last column is the device's SYNC flag. The asserts show Z1 (1) and Z2 (3) sent, with
		// Z2 arriving as ESTADO 3, and Z3 (0) not sent.
		Exec(false, "INSERT INTO ZONAS VALUES('Z1','Norte',1),('Z2','Sur',3),('Z3','Este',0)");
		Exec(true, "INSERT INTO IMGART(COD,LOGO,TLOGO,CRC,SYNC) VALUES('A1',X'010203',X'04',7,1)");
		// The reply's first line is OK here; RefusedConfirmation uses a first line of NO, and that
		// send fails.
		Confirm("OK\r\nGracias");
		AEmp ac = Open();
		// Without a licence the action bar hides its sync entry; the grid's action 1 is the way in.
		Menu menu = new RoboMenu(ac);
		ac.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_sync).isVisible());
		// Sync returns only after Run sees the cancel button enabled again, so everything below
		// reads the finished state.
		DSync d = Sync(ac, 1, R.id.bsend);

		assertEquals(LIB.ID + ",Ana,ana@example.com;", My("SELECT ID_MOVIL,NOMBRE,EMAIL FROM dc_moviles"));
		// MariaDB returns 1 for a true comparison, so the last two columns check that the rows
		// point at the device's dc_moviles ID and that CONEX starts with the login "dc@".
		assertEquals("Z1,Norte,1,1,0,1,1;Z2,Sur,3,1,0,1,1;", My("SELECT C1,C2,ESTADO,CONFIRMADO,FILTER,ID_MOVIL=(SELECT ID FROM dc_moviles),CONEX LIKE 'dc@%' FROM dc_cambios WHERE TABLA='ZONAS' ORDER BY C1"));
		assertEquals("A1,7,010203,04,1,1;", My("SELECT C1,C2,HEX(B1),HEX(B2),ESTADO,CONFIRMADO FROM dc_cambios WHERE TABLA='IMGART'"));
		// Sent rows are marked synced; the one deleted on the device is gone.
		assertEquals("Z1,0;Z3,0;", Loc(false, "SELECT COD,SYNC FROM ZONAS ORDER BY COD"));
		assertEquals("A1,0;", Loc(true, "SELECT COD,SYNC FROM IMGART"));
		// The body is the form posted to the confirmation URL; a send without receive is expected
		// to carry S=1 and R=0.
		assertTrue(body, body.contains("S=1") && body.contains("R=0") && body.contains("ID=" + LIB.ID) && body.contains("NM=Ana"));

		// An empty info text means no error; the cancel button now reads exit and the bar is full.
		assertEquals("", Text(d, R.id.tinfo));
		assertEquals(ac.getString(R.string.exit), Text(d, R.id.bcancel));
		assertEquals(100, ((ProgressBar) d.findViewById(R.id.progressBar)).getProgress());
		assertEquals(ac.getString(R.string.last_send).replace("%0", LIB.CURRENT.SYNC_EDATE), Text(d, R.id.llast));
		// The send date must also be stored in the company record, not only in LIB.CURRENT.
		assertEquals(LIB.CURRENT.SYNC_EDATE, new DBGen(ac).EmpGet(String.valueOf(emp.COD))[0].SYNC_EDATE);
		d.findViewById(R.id.bcancel).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void ReceiveThroughGrid() throws Exception {
		// This local row is expected to be replaced, since only the server's N and S remain after
		// the receive.
		Exec(false, "INSERT INTO ZONAS VALUES('L','Local',0)");
		Exec(true, "INSERT INTO IMGART(COD,LOGO,TLOGO,CRC,SYNC) VALUES('B1',X'0101',X'03',9,0),('OLD',X'02',X'02',3,0)");
		// The server EMP row's name and menus are expected to be copied into the saved company and
		// the action bar title.
		Sql("INSERT INTO EMP(NAME,MENUS) VALUES('Central','1,43,2,0')");
		Sql("INSERT INTO ZONAS(COD,NAME) VALUES('N','Norte'),('S','Sur')");
		Sql("INSERT INTO FPAGOS(COD,NAME,NUM_REC,DIAS_VISTA,DIAS_ENTRE) VALUES('F1','Pagos',2,30,15)");
		byte[] png = Png();
		// A1 gets a real PNG so a thumbnail can be made. B1 carries the CRC 9 the device already
		// holds, so its different server bytes are expected not to be fetched.
		Sql("INSERT INTO IMGART(COD,CRC,IMG) VALUES('A1',5,?),('B1',9,X'0909')", png);
		// A 360 image of 128 one-byte frames: '360', the count, then length (little-endian) and bytes.
		ByteArrayOutputStream c360 = new ByteArrayOutputStream();
		c360.write(new byte[] { '3', '6', '0', (byte) 128 });
		// Each frame is four bytes of length 1, little-endian, then the single byte a, for 128
		// frames.
		for (int a = 0; a < 128; a++) c360.write(new byte[] { 1, 0, 0, 0, (byte) a });
		Sql("INSERT INTO IMG360(COD,CRC,IMG) VALUES('A1',6,?)", c360.toByteArray());
		AEmp ac = Open();
		// Inserted after Open with ID 7, so the receive must update this row, whose name changes
		// from 'Antes', rather than add one.
		Sql("INSERT INTO dc_moviles(ID_MOVIL,ID,NOMBRE) VALUES(?,7,'Antes')", LIB.ID);
		DSync d = Sync(ac, 1, R.id.brecive);
		// Saves the finished dialog as target/sync.png.
		StartTest.Screenshot(d.getWindow(), new File("target/sync.png"));

		assertEquals("N,Norte,0;S,Sur,0;", Loc(false, "SELECT * FROM ZONAS ORDER BY COD"));
		// Days "vista" and days between receipts land in their own columns.
		assertEquals("F1,Pagos,2,30,15;", Loc(false, "SELECT COD,NOMBRE,NUM_REC,DIAS_VISTA,DIAS_ENTRE FROM FPAGOS"));
		// Images by CRC: A1 downloaded with a thumbnail, B1 kept as it was (same CRC), OLD dropped.
		assertEquals("A1,5," + png.length + ",1;B1,9,0101,1;", Loc(true, "SELECT COD,CRC,CASE COD WHEN 'A1' THEN LENGTH(LOGO) ELSE HEX(LOGO) END,TLOGO IS NOT NULL FROM IMGART ORDER BY COD"));
		// 128 frames or more are taken.
		assertEquals("128,127,6;", Loc(true, "SELECT COUNT(*),MAX(NUM),MIN(CRC) FROM IMG360 WHERE COD='A1'"));
		CEmpresas saved = new DBGen(ac).EmpGet(String.valueOf(emp.COD))[0];
		assertEquals("Central", saved.NAME);
		assertEquals("1,43,2,0", saved.MENUS);
		assertEquals("Central", ac.getActionBar().getTitle());
		// The label shows the stored receive date put in place of "%0".
		assertEquals(ac.getString(R.string.last_reci).replace("%0", saved.SYNC_RDATE), Text(d, R.id.llast));
		// The device's row is updated, and the receive is logged under its ID.
		assertEquals("7,Ana;", My("SELECT ID,NOMBRE FROM dc_moviles"));
		assertEquals("7,SYNC,1,1;", My("SELECT ID_MOVIL,TABLA,ESTADO,APLICADO FROM dc_cambios"));
	}

	@Test
	public void ReceiveFilterAndUnchangedTables() throws Exception {
		// With filter 2, server rows with FILTER 0 or 2 are expected to arrive and the FILTER 3
		// row not to.
		emp.SYNC_FILTER = 2;
		Sql("INSERT INTO ZONAS(FILTER,COD,NAME) VALUES(0,'A','Todos'),(2,'B','Mia'),(3,'C','Otra')");
		AEmp ac = Open();
		Sync(ac, 1, R.id.brecive);
		assertEquals("A,Todos;B,Mia;", Loc(false, "SELECT COD,NOMBRE FROM ZONAS ORDER BY COD"));
		// Unchanged for this filter: the table is skipped and the device keeps its own edit.
		Exec(false, "UPDATE ZONAS SET NOMBRE='Local' WHERE COD='A'");
		// C has FILTER 3, so this change is outside filter 2.
		Sql("UPDATE ZONAS SET NAME='Cambio' WHERE COD='C'");
		Sync(ac, 1, R.id.brecive);
		assertEquals("A,Local;B,Mia;", Loc(false, "SELECT COD,NOMBRE FROM ZONAS ORDER BY COD"));
		// B is inside the filter, so ZONAS is received again whole and A's local edit is replaced
		// by the server value.
		Sql("UPDATE ZONAS SET NAME='Nueva' WHERE COD='B'");
		Sync(ac, 1, R.id.brecive);
		assertEquals("A,Todos;B,Nueva;", Loc(false, "SELECT COD,NOMBRE FROM ZONAS ORDER BY COD"));
	}

	@Test
	public void BadRowRollsBackTheReceive() throws Exception {
		Exec(false, "INSERT INTO ZONAS VALUES('L','Local',0)");
		Exec(false, "INSERT INTO GRUPOS1 VALUES('G','Grupo',0)");
		Sql("INSERT INTO ZONAS(COD,NAME) VALUES('N','Norte')");
		// The GPINDEX 7 row is the one this test expects to fail; because ZONAS still holds L
		// afterwards, the failure undoes tables received before it too.
		Sql("INSERT INTO GRUPOS(GPINDEX,COD,NAME) VALUES(1,'G1','Uno'),(7,'G7','Ninguno')");
		AEmp ac = Open();
		DSync d = Sync(ac, 1, R.id.brecive);
		assertEquals(ac.getString(R.string.imp_error), Text(d, R.id.tinfo));
		assertEquals("L,Local;", Loc(false, "SELECT COD,NOMBRE FROM ZONAS"));
		assertEquals("G,Grupo;", Loc(false, "SELECT COD,NOMBRE FROM GRUPOS1"));
		// No table checksums are kept and no receive date is set, so the next receive starts again
		// from scratch.
		assertEquals("0;", Loc(false, "SELECT COUNT(*) FROM MD5_TABLES"));
		assertEquals("", LIB.CURRENT.SYNC_RDATE);
	}

	@Test
	public void BadRowUndoesItsTableOnSend() throws Exception {
		// The last value is the SYNC flag; F1 reads 0 after the run, so FPAGOS was sent and
		// confirmed.
		Exec(false, "INSERT INTO FPAGOS VALUES('F1','Contado',1,0,0,1)");
		Exec(false, "INSERT INTO ZONAS VALUES('Z1','Norte',1),('ZX','Mala',1)");
		Exec(false, "INSERT INTO CODBARRAS VALUES('A','84',0,1,1)");
		Sql("INSERT INTO ZONAS(COD,NAME) VALUES('S','Servidor')");
		// The trigger makes the server reject the insert of ZX's change, partway through ZONAS.
		Sql("CREATE TRIGGER dc_rechazo BEFORE INSERT ON dc_cambios FOR EACH ROW IF NEW.C1='ZX' THEN SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT='rechazado'; END IF");
		AEmp ac = Open();
		DSync d = Sync(ac, 1, R.id.bsend_recive);
		assertEquals(ac.getString(R.string.exp_error), Text(d, R.id.tinfo));
		// FPAGOS went before; ZONAS is taken back whole; the tables after it and the receive don't run.
		assertEquals("FPAGOS,F1,1;", My("SELECT TABLA,C1,CONFIRMADO FROM dc_cambios ORDER BY ID"));
		assertEquals("F1,0;", Loc(false, "SELECT COD,SYNC FROM FPAGOS"));
		// Both ZONAS rows keep SYNC 1 and no ZONAS row is in dc_cambios, so Z1's accepted insert
		// was also taken back.
		assertEquals("Z1,1;ZX,1;", Loc(false, "SELECT COD,SYNC FROM ZONAS ORDER BY COD"));
		assertEquals("A,1;", Loc(false, "SELECT ART,SYNC FROM CODBARRAS"));
	}

	@Test
	public void RefusedConfirmation() throws Exception {
		// The first line is NO, so the send must count as refused even though a later line reads
		// OK.
		Confirm("NO\nOK");
		Exec(false, "INSERT INTO ZONAS VALUES('Z1','Norte',1)");
		Sql("INSERT INTO ZONAS(COD,NAME) VALUES('S','Servidor')");
		AEmp ac = Open();
		DSync d = Sync(ac, 1, R.id.bsend_recive);
		assertTrue(body, body.contains("S=1") && body.contains("R=1"));
		assertEquals(ac.getString(R.string.exp_error), Text(d, R.id.tinfo));
		// Only the device's own row is left, so the receive did not run after the refused send.
		assertEquals("Z1,Norte;", Loc(false, "SELECT COD,NOMBRE FROM ZONAS"));
		// No send date is stored, so the last-send label stays blank.
		assertEquals("", LIB.CURRENT.SYNC_EDATE);
		assertEquals("", Text(d, R.id.llast));
	}

	@Test
	public void WrongPasswordOrServerDown() throws Exception {
		Exec(false, "INSERT INTO ZONAS VALUES('Z1','Norte',1)");
		// Binding port 0 picks a free port; once closed, nothing should be listening on it.
		ServerSocket free = new ServerSocket(0);
		int down = free.getLocalPort();
		free.close();
		// Pass 0 uses a wrong password, pass 1 the right password on the closed port. Both must
		// show the connection error, enable the button again, send nothing and add no device row.
		for (int a = 0; a < 2; a++) {
			if (a == 0) emp.SYNC_PWD = "mal";
			else { emp.SYNC_PWD = "dc"; emp.SYNC_PORT = down; }
			AEmp ac = Open();
			DSync d = Sync(ac, 1, R.id.bsend_recive);
			assertEquals(ac.getString(R.string.conex_error), Text(d, R.id.tinfo));
			assertTrue(d.findViewById(R.id.bsend_recive).isEnabled());
			assertEquals("Z1,1;", Loc(false, "SELECT COD,SYNC FROM ZONAS"));
			assertEquals("0;", My("SELECT COUNT(*) FROM dc_moviles"));
		}
	}

	@Test
	public void QuickSyncReceivesItsList() throws Exception {
		Sql("INSERT INTO EMP(NAME) VALUES('Rapida')");
		Sql("INSERT INTO ARTS(COD,NAME) VALUES('A1','Tuerca')");
		Sql("INSERT INTO CODBARRAS(ART,EAN,CANT) VALUES('A1','8400',2)");
		Sql("INSERT INTO IVAS(COD,NAME,IVA) VALUES('1','General',21)");
		Sql("INSERT INTO PREPED(CTA,ART) VALUES('','A1')");
		Sql("INSERT INTO ZONAS(COD,NAME) VALUES('N','Norte')");
		Sql("INSERT INTO GRUPOS(GPINDEX,COD,NAME) VALUES(1,'G1','Uno')");
		AEmp ac = Open();
		// Button 0 makes Sync only open the dialog, so its layout can be checked before Run.
		DSync d = Sync(ac, 43, 0);
		assertEquals(View.GONE, d.findViewById(R.id.bsend).getVisibility());
		assertEquals(View.GONE, d.findViewById(R.id.brecive).getVisibility());
		assertEquals(ac.getString(R.string.recibir), Text(d, R.id.bsend_recive));
		Run(d, R.id.bsend_recive);
		assertEquals("Rapida", LIB.CURRENT.NAME);
		assertEquals("A1,Tuerca;", Loc(false, "SELECT COD,NOMBRE FROM ARTS"));
		assertEquals("A1,8400,1;", Loc(false, "SELECT ART,EAN,CANT=2 FROM CODBARRAS"));
		assertEquals("1,1;", Loc(false, "SELECT COD,IVA=21 FROM IVAS"));
		assertEquals("A1;", Loc(false, "SELECT ART FROM PREPED"));
		// The server's ZONAS and GRUPOS rows are not received, so this quick receive takes only
		// its own list of tables.
		assertEquals("", Loc(false, "SELECT COD FROM ZONAS") + Loc(false, "SELECT COD FROM GRUPOS1"));
	}

	// ---- helpers ----

	AEmp Open() {
		// The company is saved first because AEmp loads it by the code passed as the "ID" extra.
		DBGen g = new DBGen(Fixtures.Ctx());
		g.EmpSave(emp, false, false, true);
		g.Close();
		AEmp ac = Robolectric.buildActivity(AEmp.class, new Intent(Fixtures.Ctx(), AEmp.class).putExtra("ID", emp.COD)).setup().visible().get();
		// Idling the main looper runs work posted during setup before the test touches the grid.
		shadowOf(Looper.getMainLooper()).idle();
		return ac;
	}

	/** Runs the company's grid action (1 or 43) and, when button isn't 0, that dialog button. */
	DSync Sync(AEmp ac, int action, int button) throws Exception {
		// Finds the grid position whose CUR entry has the action code; an action absent from CUR
		// runs past the array's end and throws.
		int pos = 0;
		while (ac.CUR[pos].COD != action) pos++;
		ac.grid.performItemClick(null, pos, pos);
		// The dialog the grid click opened is the latest one Robolectric recorded.
		DSync d = (DSync) ShadowDialog.getLatestDialog();
		if (button != 0) Run(d, button);
		return d;
	}

	void Run(DSync d, int button) throws Exception {
		// The dialog button opens a confirmation alert, and only its positive button starts the
		// sync.
		d.findViewById(button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Button cancel = (Button) d.findViewById(R.id.bcancel);
		// Polls up to 1500 × 20 ms, about 30 seconds. The sync posts its UI updates to the main
		// looper, so that looper is idled each round; an enabled cancel button marks the end.
		for (int a = 0; a < 1500; a++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cancel.isEnabled()) return;
			Thread.sleep(20);
		}
		fail("the sync didn't end");
	}

	static String Text(DSync d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	/**
	 * Must run before Open, because Open saves emp with the SYNC_URLOK set at the end.
	 */
	void Confirm(String ans) throws Exception {
		answer = ans;
		// Port 0 lets the system pick a free port, read back below for the URL.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/ok", x -> {
			InputStream in = x.getRequestBody();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Reads the whole request body byte by byte until -1, then decodes it as UTF-8.
			for (int c; (c = in.read()) >= 0;) b.write(c);
			body = b.toString("UTF-8");
			byte[] r = answer.getBytes("UTF-8");
			// The length is the reply's byte count, so the client reads exactly the reply text.
			x.sendResponseHeaders(200, r.length);
			x.getResponseBody().write(r);
			x.close();
		});
		http.start();
		emp.SYNC_URLOK = "http://127.0.0.1:" + http.getAddress().getPort() + "/ok";
	}

	void Sql(String sql, Object... args) throws Exception {
		PreparedStatement ps = my.prepareStatement(sql);
		// JDBC parameters count from 1, so args[0] fills the first "?".
		for (int a = 0; a < args.length; a++) ps.setObject(a + 1, args[a]);
		ps.execute();
		ps.close();
	}

	/** Rows as "c1,c2;" from MariaDB. */
	String My(String sql) throws Exception {
		PreparedStatement ps = my.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();
		StringBuilder r = new StringBuilder();
		while (rs.next()) {
			// JDBC columns count from 1; a SQL NULL comes back as null and is appended as the text
			// "null".
			for (int a = 1; a <= rs.getMetaData().getColumnCount(); a++) r.append(a == 1 ? "" : ",").append(rs.getString(a));
			r.append(";");
		}
		ps.close();
		return r.toString();
	}

	void Exec(boolean img, String sql) {
		// img picks the company's image database instead of its data database; each call opens and
		// closes its own DBEmp.
		DBEmp db = new DBEmp(Fixtures.Ctx(), emp, img);
		db.execSQL(sql);
		db.Close();
	}

	/** Rows as "c1,c2;" from the company's local data (img: its image file). */
	String Loc(boolean img, String sql) {
		DBEmp db = new DBEmp(Fixtures.Ctx(), emp, img);
		// Cursor columns count from 0, unlike My; a NULL column is appended as "null".
		Cursor c = db.DB.getReadableDatabase().rawQuery(sql, null);
		StringBuilder r = new StringBuilder();
		while (c.moveToNext()) {
			for (int a = 0; a < c.getColumnCount(); a++) r.append(a == 0 ? "" : ",").append(c.getString(a));
			r.append(";");
		}
		c.close();
		db.Close();
		return r.toString();
	}

	static byte[] Png() {
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		// A solid 40 by 30 image, so the server has valid PNG bytes to turn into a thumbnail.
		b.eraseColor(0xFF2E7D32);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		return os.toByteArray();
	}
}
