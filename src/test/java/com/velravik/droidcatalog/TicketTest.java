/*
 * Tests ticket templates, the document XML and each delivery target of CTicket.SendFile, each
 * against a local peer. Datos builds one company, payment method, customer and series, plus a
 * document of two lines whose second line has one ingredient. The tests read that document back
 * with Leido and Lineas. Targets covered are raw sockets (Peer), HTTP, MariaDB tables, mail
 * intents, a print web dialog, Bluetooth, a vendor printer helper and FTP. Helpers such as Wait
 * and Boton drive the UI and poll until background work ends.
 */
package com.velravik.droidcatalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velravik.droidcatalog.DB.*;

/** Printing tickets and sending documents to each kind of target CTicket.SendFile knows, each against a local peer. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {

	/**
	 * Set by Datos before each test and shared by the helpers.
	 */
	CEmpresas EMP;
	DBEmp DB;
	CDocs DOC;
	CClientes CTA;

	@Before
	public void Datos() {
		Fixtures.Reset();
		Fixtures.Config();
		LIB.Init(Fixtures.Ctx());
		EMP = Fixtures.Company("Bar", "");
		// Filter 7 shows up as the FILTER column in the MariaDB rows and as folder "00007" for the
		// FTP path "#FILTER#".
		EMP.SYNC_FILTER = 7;
		// Set so that code reading the current company sees this one.
		LIB.CURRENT = EMP;
		DB = new DBEmp(Fixtures.Ctx(), EMP, false);
		CFpago.Save(DB, new CFpago("CON", "Contado", 1, 0, 0, DBEmp.ESync.NONE), false, false);
		CTA = new CClientes("4300001", "Bar Pepe SL", "Bar Pepe", "", "pepe@example.com", "911000001", "911000002", "600000003", "911000004", "");
		CTA.FPAGO = "CON"; CTA.NIF_CLI = "B12345678";
		CClientes.Save(DB, CTA, false, false);
		Serie("", "");
		CDocsLin l1 = new CDocsLin(1, 1, 1, "A1", "CAFE", 2, 1, 10, 0, 0, 1.5, 0, 0, 0, 0, (byte)0, "", (byte)0, 21, 0, false, (byte)1, (byte)0, false, "");
		CDocsLin l2 = new CDocsLin(1, 1, 2, "B2", "BOCADILLO", 1, 0, 0, 0, 0, 1000, 10, 0, 0, 0, (byte)0, "", (byte)2, 10, 0, false, (byte)1, (byte)0, false, "");
		l2.MAT_PRIMA.add(new CDocsLinMat((short)0, "M1", "QUESO", (byte)0, 2, 1.25, false, 10, 0));
		CDocsLin.Save(DB, l1, false);
		CDocsLin.Save(DB, l2, false);
		// The header totals are built from the lines' own bases, so header and lines agree: base
		// 18 + 900 = 918 and VAT 3.78 + 90 = 93.78.
		CBases b1 = l1.getBases(), b2 = l2.getBases();
		DOC = new CDocs(1, 1, "", "2024/03/05", "2024/03/05 15:30:00", CTA.COD, CTA.NOM_FIS, CTA.NOM_COM, "CON", false, false,
			b1.BASE_IMP + b2.BASE_IMP, b1.IMP_IVA + b2.IMP_IVA, b1.IMP_REC + b2.IMP_REC, 0, 0, 0, 0, 2, "");
		CDocs.Save(DB, DOC, false);
	}

	void Serie(String url, String xmladd) {
		// The url picks where documents of series 1 go; xmladd is appended to the document XML,
		// with its #...# fields filled in.
		CSerie.Save(DB, new CSerie(1, "Pedidos", url, (byte)0, xmladd, DBEmp.ESync.NONE), true, false);
	}

	void Sector(int cod, String url, String line, boolean only) {
		// Each sector has a fixed header "#OWNER,8,C#" and footer "#IMP_TOT,10,2#"; tests vary the
		// target url, the line template and the last flag.
		CSectores.Save(DB, new CSectores((byte)cod, url, "#OWNER,8,C#", line, "", "#IMP_TOT,10,2#", only, DBEmp.ESync.NONE), true, false);
	}

	CDocs Leido() {
		// Reads document 1 of series 1 from the database, so flags such as ENVIADO reflect what
		// was saved rather than the DOC field.
		return CDocs.Get(DB, "1", "1", null, EReadMaster.ID, 0)[0];
	}

	CDocsLin[] Lineas() {
		return CDocsLin.Get(DB, "1", "1", "", EReadMaster.ID, 0);
	}

	ADocList Lista() {
		return Robolectric.buildActivity(ADocList.class).setup().get();
	}

	/**
	 * Polls up to 1500 × 10 ms while idling the main looper, then idles once more and asserts, so
	 * a timeout fails the test instead of passing silently.
	 */
	static void Wait(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 1500 && !c.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(c.call());
	}

	static String Toast() {
		// Reads the text from the toast view's R.id.text; null when no toast was shown.
		return ShadowToast.getLatestToast() == null ? null : ((TextView)ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	static Button Boton(View v, String tag) {
		// Depth-first search for a button whose tag or text equals the given string; the first
		// match wins.
		if (v instanceof Button && (tag.equals(String.valueOf(v.getTag())) || tag.equals(((Button)v).getText().toString()))) return (Button)v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				Button b = Boton(((ViewGroup)v).getChildAt(i), tag);
				if (b != null) return b;
			}
		return null;
	}

	/** A local printer on 127.0.0.1: keeps one connection's bytes; with a reply it reads one framed job, checks its lengths and answers. */
	static class Peer extends Thread {
		final ServerSocket SS;
		final ByteArrayOutputStream GOT = new ByteArrayOutputStream();
		/**
		 * FRAMED makes run read and answer one header-framed job before collecting the rest;
		 * ACEPTA decides whether that answer accepts it.
		 */
		final boolean ACEPTA, FRAMED;
		/**
		 * Printer name read from a framed job.
		 */
		String PRINTER;

		Peer(int port, boolean framed, boolean acepta) throws IOException {
			SS = new ServerSocket();
			// Address reuse lets the fixed port 9100 be bound again right after an earlier test
			// closed it.
			SS.setReuseAddress(true);
			SS.bind(new InetSocketAddress("127.0.0.1", port));
			FRAMED = framed; ACEPTA = acepta;
			// The thread starts listening in the constructor, before the caller connects.
			start();
		}

		public void run() {
			try (Socket s = SS.accept()) {
				DataInputStream in = new DataInputStream(s.getInputStream());
				if (FRAMED) {
					byte[] h = new byte[8];
					in.readFully(h);
					// An 8-byte header whose bytes 5 to 7 give the payload length, low byte first:
					// 0x70, 0x11, 0x01 is 112 + 4352 + 65536 = 70000.
					byte[] p = new byte[(h[5] & 255) | (h[6] & 255) << 8 | (h[7] & 255) << 16];
					in.readFully(p);
					ByteBuffer b = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
					// Skips 6 bytes, reads the length-prefixed printer name and one more string,
					// skips 13 bytes, then reads two strings and a single byte.
					b.position(6);
					PRINTER = Str(b);
					Str(b);
					b.position(b.position() + 13);
					Str(b); Str(b); b.get();
					// The next 4-byte little-endian int must equal the bytes left after it; a
					// false ACEPTA refuses even when the length matches.
					boolean ok = ACEPTA && b.getInt() == b.remaining();
					byte[] r = new byte[15];
					// A 15-byte reply with bytes 13 and 14 set to 1 on acceptance and 0 otherwise.
					r[13] = r[14] = (byte)(ok ? 1 : 0);
					s.getOutputStream().write(r);
					// Shutting down output sends end-of-stream to the client while the peer can
					// still read.
					s.shutdownOutput();
				}
				// Keeps every further byte until the client closes; for an unframed peer this is
				// the whole job.
				for (int c; (c = in.read()) != -1;) GOT.write(c);
			} catch (Exception e) {
			}
		}

		static String Str(ByteBuffer b) {
			// One unsigned length byte, so strings hold up to 255 bytes; decoded with the platform
			// charset.
			byte[] s = new byte[b.get() & 255];
			b.get(s);
			return new String(s);
		}

		String Got() throws Exception {
			// Waits up to 15 seconds for the connection to end. Closing the server socket then
			// makes an accept that never got a client throw, which run ignores.
			join(15000);
			SS.close();
			return GOT.toString("UTF-8");
		}
	}

	@Test
	public void FinalizarImprimeYEnvia() throws Exception {
		// Sector 0's url below is just the host, and the fixed port 9100 peer is the one expected
		// to get its job; the kitchen peer's free port is given after a comma.
		Peer p9100 = new Peer(9100, false, true), pcocina = new Peer(0, false, true);
		// A line of one returnable of 12.
		CDocsLin.Save(DB, new CDocsLin(1, 1, 3, "C3", "REFRESCO", 0, 0, 0, 1, 12, 0.5, 0, 0, 0, 0, (byte)0, "", (byte)0, 21, 0, false, (byte)1, (byte)0, false, ""), false);
		Sector(0, "127.0.0.1", "#DSC,10#|#CT,3,0#|#TOT,6,2#", false);
		Sector(2, "127.0.0.1," + pcocina.SS.getLocalPort(), "#DSC,10#", true);
		// An array, so the HTTP handler lambda can see the reply changed between the two sends.
		final String[] resp = {"NO"};
		final List<String> posts = new ArrayList<>();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/tk", ex -> {
			posts.add(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			byte[] r = resp[0].getBytes();
			ex.sendResponseHeaders(200, r.length);
			ex.getResponseBody().write(r);
			ex.close();
		});
		http.start();
		Serie("http://127.0.0.1:" + http.getAddress().getPort() + "/tk", "");
		EMP.RecallImgF2(DB, null);
		Intent in = new Intent(Fixtures.Ctx(), ACatalog.class).putExtra("SER", "1").putExtra("DOC", "1");
		final ACatalog ac = Robolectric.buildActivity(ACatalog.class, in).setup().visible().get();
		// Touching ib3 shows the final panel, whose buttons are found by tag; tag "0" prints.
		ac.findViewById(R.id.ib3).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		View fin = ac.findViewById(R.id.tFinal);
		Boton(fin, "0").performClick();
		final Dialog pgd = ShadowDialog.getLatestDialog();
		// Got blocks until each printer connection closes, so both jobs are complete before
		// waiting for the progress dialog to go.
		String general = p9100.Got(), cocina = pcocina.Got();
		Wait(() -> !pgd.isShowing());
		assertTrue(general.startsWith("\u001bE   Ana  \r\n"));
		// 12 × 1.50 = 18.00, one at 1,000.00 less 10% = 900.00, and 12 returnables × 0.50 = 6.00,
		// each line in the "desc|qty|total" template.
		assertTrue(general.contains("CAFE      | 12| 18.00\r\nBOCADILLO |  1|900.00\r\nREFRESCO  | 12|  6.00\r\n"));
		// ACatalog's save counts the cheese of the sandwich in the total.
		assertTrue(general.endsWith("  1,021.79\r\n"));
		assertFalse(cocina.contains("CAFE"));
		// Sector 2 is flagged to print only its own lines, so the kitchen gets the sandwich and
		// not the coffee.
		assertTrue(cocina.contains("BOCADILLO \r\n"));
		assertNull(Toast());

		// Tag "1" sends; the first reply is NO, so an error toast appears, the document stays
		// unsent and the button stays enabled.
		final Button enviar = Boton(fin, "1");
		enviar.performClick();
		Wait(() -> ac.getString(R.string.error_send_doc).equals(Toast()));
		assertFalse(Leido().ENVIADO);
		assertTrue(enviar.isEnabled());
		resp[0] = "OK\r\nGracias";
		enviar.performClick();
		// After the OK reply the send button disables itself and ENVIADO is saved.
		Wait(() -> !enviar.isEnabled());
		http.stop(0);
		assertTrue(Leido().ENVIADO);
		assertFalse(Boton(fin, "2").isEnabled());
		// posts.get(1) is the second, accepted post; its form body names the document type.
		assertTrue(posts.get(1).contains("TYPE=TICKET"));
		// The text target gets the document's XML as text.
		String txt = null;
		// Picks the TXT field from the form-encoded body and URL-decodes it.
		for (String kv : posts.get(1).split("&")) if (kv.startsWith("TXT=")) txt = URLDecoder.decode(kv.substring(4), "UTF-8");
		assertTrue(txt.startsWith("<?xml") && txt.contains("<PED") && txt.endsWith("</PED>"));
	}

	@Test
	public void PlantillaDelSector() {
		CDocsLin[] ls = Lineas();
		// "#FIELD,n#" pads to width n, C centres and R right-aligns; the unknown field #XX# prints
		// "?".
		String head = "#OWNER,8,C#|#NSER,3#/#NDOC,4#|#DOC_DATE#|#CTA_CIF,10,R#|#CTA_TLF,9#|#CTA_TLM,9#|#XX#";
		String line = "#DSC,9#|#CT,5,1#|#PR,8,2#|#DTO,5,R#|#TOT,9,2#";
		// Ingredient lines use this template: 2 × 1.25 = 2.50.
		String mline = "#UD,2,0# #DSC,6# #PR,5,2# #TOT,6,2#";
		String foot = "#BASE,10,2#|#IVA,8,2#|#IMP_TOT,10,2#";
		// Footer: base 18 + 900 = 918.00, VAT 18 × 21% + 900 × 10% = 3.78 + 90 = 93.78, total 918
		// + 93.78 = 1,011.78.
		assertEquals("   Ana  |001/0001|05/03/2024| B12345678|911000004|600000003|?\r\n"
			+ "CAFE     | 12.0|    1.50|  0 %|    18.00\r\n"
			+ "BOCADILLO|  1.0|1,000.00| 10 %|   900.00\r\n"
			+ " 2 QUESO   1.25   2.50\r\n"
			+ "    918.00|   93.78|  1,011.78\r\n",
			CTicket.GetTicket(DOC, CTA, ls, head, line, mline, foot, (byte)0, false));
		// Sector 2 with the flag true prints only the lines marked with sector 2, and base and VAT
		// cover just that line (900.00 and 90.00), while IMP_TOT stays the document total.
		assertEquals("BOCADILLO|  1.0|1,000.00| 10 %|   900.00\r\n    900.00|   90.00|  1,011.78\r\n",
			CTicket.GetTicket(DOC, CTA, ls, "", line, "", foot, (byte)2, true));
		// With the flag false the footer carries the whole document's base and VAT.
		assertTrue(CTicket.GetTicket(DOC, CTA, ls, "", line, "", foot, (byte)2, false).endsWith("    918.00|   93.78|  1,011.78\r\n"));
	}

	@Test
	public void XmlDelDocumento() throws Exception {
		// A 10% document discount turns base 918 into 826.2 and surcharge 2 into 1.8. The VAT
		// check accepts 84.4 in either rounding form a double can print.
		DOC.POR_DTO = 10;
		DOC.IMP_REC = 2;
		byte[] d = CTicket.GetTicketFormat(DOC, CTA, "<X N=\"#NOMBF#\"/>", Lineas());
		// The first two bytes are the gzip signature, so the XML is returned compressed.
		assertEquals((byte)0x1f, d[0]);
		assertEquals((byte)0x8b, d[1]);
		String xml = Gunzip(d);
		assertTrue(xml.contains("IMP_BASE=\"826.2\""));
		assertTrue(xml.matches("(?s).*IMP_IVA=\"84\\.(39999+\\d*|4)\".*"));
		assertTrue(xml.contains("IMP_REC=\"1.8\""));
		assertTrue(xml.contains("<L MODS=\"1\" NLIN=\"2\" ART=\"B2\""));
		assertTrue(xml.contains("<M INDEX=\"0\" TIPO=\"0\" ART=\"M1\" NAME=\"QUESO\" CANT=\"2.0\" PRECIO=\"1.25\""));
		// xmladd is appended after the lines, with #NOMBF# replaced by the URL-encoded fiscal
		// name, so spaces become "+".
		assertTrue(xml.endsWith("</L><X N=\"Bar+Pepe+SL\"/></PED>"));
	}

	static String Gunzip(byte[] d) throws IOException {
		return new Scanner(new GZIPInputStream(new ByteArrayInputStream(d)), "UTF-8").useDelimiter("\\A").next();
	}

	/**
	 * Connects without a database so the test can create dc_print itself.
	 */
	static java.sql.Connection Maria() throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=dc&password=dc");
	}

	@Test
	public void ListaEnviaEImprimeAMysql() throws Exception {
		try (java.sql.Connection c = Maria(); Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE IF NOT EXISTS dc_print");
			st.execute("USE dc_print");
			// Both tables are rebuilt on each run, so rows from earlier runs do not shift the
			// ORDER BY ID checks.
			st.execute("DROP TABLE IF EXISTS dc_moviles, dc_cambios");
			// What a previous sync leaves on the server (DSync's own DDL): the device's row and dc_cambios.
			st.execute("CREATE TABLE dc_moviles(ID_MOVIL char(32) NOT NULL DEFAULT '', ID smallint unsigned NOT NULL AUTO_INCREMENT, NOMBRE varchar(255) NOT NULL DEFAULT '',"
				+ " TELEFONO varchar(255) NOT NULL DEFAULT '', EMAIL varchar(255) NOT NULL DEFAULT '', FEC_ALTA timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"
				+ " INFO varchar(255) NOT NULL DEFAULT '', PRIMARY KEY(ID)) ENGINE=MyISAM DEFAULT CHARSET=utf8");
			String f = "";
			// Builds the 35 text columns C1 to C35.
			for (int a = 1; a <= 35; a++) f += "C" + a + " LONGTEXT,";
			st.execute("CREATE TABLE dc_cambios(ID integer unsigned NOT NULL AUTO_INCREMENT, ID_MOVIL smallint unsigned NOT NULL, FECHA timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP,"
				+ " FILTER varchar(5) NOT NULL DEFAULT '', TABLA varchar(255) NOT NULL DEFAULT '', ESTADO tinyint unsigned NOT NULL DEFAULT 0, CONFIRMADO tinyint unsigned NOT NULL DEFAULT 0,"
				+ " CONEX varchar(100) NOT NULL DEFAULT '', APLICADO tinyint unsigned NOT NULL DEFAULT 0, ERRORES varchar(255) NOT NULL DEFAULT '', " + f
				+ " B1 MEDIUMBLOB, B2 MEDIUMBLOB, PRIMARY KEY (ID)) ENGINE=MyISAM DEFAULT CHARSET=utf8");
			// The device's own row, keyed by LIB.ID, as a previous sync would have left it.
			java.sql.PreparedStatement ps = c.prepareStatement("INSERT INTO dc_print.dc_moviles(ID_MOVIL,NOMBRE) VALUES(?,'Ana')");
			ps.setString(1, LIB.ID);
			ps.executeUpdate();
		}
		// The first host is down: the next one takes the document.
		EMP.SYNC_HOST = "127.0.0.1:1/127.0.0.1";
		EMP.SYNC_BBDD = "dc_print"; EMP.SYNC_LOGIN = "dc"; EMP.SYNC_PWD = "dc";
		Serie("MYSQL", "<X N=\"#NOMBC#\"/>");
		Sector(0, "mysql", "#DSC,10#", false);
		// Sector urls "mysql" and "MYSQL" both lead to PRINT rows, so the target name is matched
		// without regard to case.
		Sector(2, "MYSQL", "#DSC,10#", true);
		CDocs otro = new CDocs(1, 2, "", "2024/03/06", "2024/03/06 10:00:00", CTA.COD, CTA.NOM_FIS, CTA.NOM_COM, "CON", false, false, 3, 0.63, 0, 0, 0, 0, 0, 1, "");
		CDocs.Save(DB, otro, false);
		CDocsLin.Save(DB, new CDocsLin(1, 2, 1, "A1", "CAFE", 2, 0, 0, 0, 0, 1.5, 0, 0, 0, 0, (byte)0, "", (byte)0, 21, 0, false, (byte)1, (byte)0, false, ""), false);
		ADocList ac = Lista();
		// Action 1 is expected to write TICKET rows and action 2 PRINT rows, going by the rows
		// read below.
		assertTrue(ac.DocAcc(Leido(), 1));
		// Only the working host this time, for the second document.
		EMP.SYNC_HOST = "127.0.0.1";
		assertTrue(ac.DocAcc(otro, 1));
		assertTrue(ac.DocAcc(Leido(), 2));
		assertTrue(Leido().ENVIADO);
		assertTrue(CDocs.Get(DB, "1", "2", null, EReadMaster.ID, 0)[0].ENVIADO);
		try (java.sql.Connection c = Maria(); Statement st = c.createStatement()) {
			ResultSet rs = st.executeQuery("SELECT TABLA,FILTER,C1,C2,C3,C4,C5,C8,B1 FROM dc_print.dc_cambios ORDER BY ID");
			rs.next();
			// The first row is the ticket for document 1, with filter 7 in FILTER and a name built
			// from series and number.
			assertEquals("TICKET 7 1 1 TKT00001_000001 4300001 2024/03/05", rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5) + " " + rs.getString(6) + " " + rs.getString(7));
			// C8 carries the document's VAT, 93.78.
			assertEquals(93.78, rs.getDouble(8), 0.001);
			// #NOMBC# takes the commercial name, unlike #NOMBF# in XmlDelDocumento.
			assertTrue(Gunzip(rs.getBytes(9)).endsWith("<X N=\"Bar+Pepe\"/></PED>"));
			rs.next();
			assertEquals("TKT00001_000002", rs.getString(5));
			rs.next();
			assertEquals("PRINT PRN00001_000001_0", rs.getString(1) + " " + rs.getString(5));
			// Sector 0's printout: centred header, each description padded to 10, then the total.
			assertEquals("   Ana  \r\nCAFE      \r\nBOCADILLO \r\n  1,011.78\r\n", new String(rs.getBytes(9), "UTF-8"));
			rs.next();
			// Sector 2's job gets the "_2" suffix, and no fifth row exists.
			assertEquals("PRINT PRN00001_000001_2", rs.getString(1) + " " + rs.getString(5));
			assertFalse(rs.next());
		}
	}

	@Test
	public void ListaCorreos() throws Exception {
		// Sector 0 has no url, and the customer's address is used; sector 2's url is an address,
		// giving a mail with a subject.
		Sector(0, "", "#DSC,10#", false);
		Sector(2, "cocina@bar.example", "#DSC,10#", true);
		ADocList ac = Lista();
		assertTrue(ac.DocAcc(Leido(), 2));
		Intent b = shadowOf(ac).getNextStartedActivity(), a = shadowOf(ac).getNextStartedActivity();
		// Each started intent carries the mail intent itself in EXTRA_INTENT.
		Intent ma = a.getParcelableExtra(Intent.EXTRA_INTENT), mb = b.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, ma.getAction());
		assertEquals("pepe@example.com", ma.getData().getSchemeSpecificPart());
		assertTrue(ma.getStringExtra(Intent.EXTRA_TEXT).contains("CAFE"));
		assertEquals(Intent.ACTION_SEND, mb.getAction());
		assertEquals("cocina@bar.example", mb.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("PRN00001_000001_2", mb.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mb.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("BOCADILLO"));
		// A hand-off to the mail app does not mark the document sent.
		Serie("", "");
		assertEquals(CTicket.ESendType.PUEDE, Leido().SendDocSync(ac, DB));
		assertFalse(Leido().ENVIADO);
		Intent doc = shadowOf(ac).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(doc.getStringExtra(Intent.EXTRA_TEXT).endsWith("</PED>"));
	}

	@Test
	public void GoogleAbreElDialogo() {
		ADocList ac = Lista();
		// The "Google" target opens APrintDialog, which loads the cloud print dialog page and
		// exposes a JavaScript interface.
		assertEquals(CTicket.ESendType.PUEDE, CTicket.SendFile(ac, "Google", "hola".getBytes(), "PRN00001_000001_0", DOC, CTA, true));
		Intent in = shadowOf(ac).getNextStartedActivity();
		assertEquals(APrintDialog.class.getName(), in.getComponent().getClassName());
		APrintDialog pd = Robolectric.buildActivity(APrintDialog.class, in).setup().get();
		WebView wv = (WebView)pd.findViewById(R.id.webview);
		assertEquals("https://www.google.com/cloudprint/dialog.html", shadowOf(wv).getLastLoadedUrl());
		assertNotNull(shadowOf(wv).getJavascriptInterface("AndroidPrintDialog"));
	}

	@Test
	public void Bluetooth() throws Exception {
		ADocList ac = Lista();
		BluetoothDevice dev = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(dev).setName("TM-P20");
		UUID spp = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
		// The bonded device offers the serial port profile UUID, which the app is expected to
		// connect to.
		shadowOf(dev).setUuids(new ParcelUuid[]{new ParcelUuid(spp)});
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(dev)));
		// The name differs only in case from the bonded device's, and the send fails, so names are
		// matched case-sensitively.
		assertEquals(CTicket.ESendType.ERROR, CTicket.SendFile(ac, "BLUE=tm-p20", "hola".getBytes(), "PRN", DOC, CTA, true));
		assertEquals(CTicket.ESendType.OK, CTicket.SendFile(ac, "BLUE=TM-P20", "hola\r\n".getBytes(), "PRN", DOC, CTA, true));
		// Reads back the bytes the app wrote to the device's socket.
		InputStream sink = shadowOf(dev.createRfcommSocketToServiceRecord(spp)).getOutputStreamSink();
		byte[] got = new byte[6];
		new DataInputStream(sink).readFully(got);
		assertEquals("hola\r\n", new String(got));
	}

	@Test
	public void PruebaDelSectorEnBixolon() throws Exception {
		// Sector 0 prints to the vendor printer by its address, with the customer address added to
		// the header.
		CSectores.Save(DB, new CSectores((byte)0, "BIXOLON_B=00:11:22:33:44:55", "#OWNER,8,C##CTA_DIR,26#", "#DSC,10#", "", "#IMP_TOT,10,2#", false, DBEmp.ESync.NONE), true, false);
		Intent in = new Intent(Fixtures.Ctx(), AMaster.class).putExtra("NM", "Sectores").putExtra("P1", CSectores.getMasterIndex());
		AMaster ma = Robolectric.buildActivity(AMaster.class, in).setup().visible().get();
		// The printer helper is initialised with this activity before the test button is pressed.
		ExBixolonPrinter.InitBixolon(ma);
		ma.findViewById(R.id.bgomas).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The master screen's test button asks for confirmation, and the positive button starts a
		// printout behind a progress dialog.
		Boton(ma.findViewById(android.R.id.content), ma.getString(R.string.test)).performClick();
		AlertDialog dlg = (AlertDialog)ShadowDialog.getLatestDialog();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		final Dialog pgd = ShadowDialog.getLatestDialog();
		Wait(() -> !pgd.isShowing());
		assertNull(Toast());
		// Reads the private field "text" of the printer object, which holds what was printed.
		String impreso = (String)Campo(ExBixolonPrinter.BX, "text");
		assertTrue(impreso.startsWith("   Ana  CALLE DE LA PRUEBA N\u00ba52,3A\r\nCOCACOLA  \r\nHAMBURGUES\r\n"));
	}

	static Object Campo(Object o, String n) throws Exception {
		// getDeclaredField sees only fields declared by the object's own class, not inherited
		// ones.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(n);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * A second server on fixed port 2121 sharing the same root: "anon" with an empty password and
	 * write permission, and "ro" with a password and no write permission.
	 */
	static FtpServer Ftp2121(File root) throws Exception {
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		lf.setPort(2121);
		sf.addListener("default", lf.createListener());
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		for (String n : new String[]{"anon", "ro"}) {
			BaseUser u = new BaseUser();
			u.setName(n);
			u.setPassword(n.equals("ro") ? "ro" : "");
			u.setHomeDirectory(root.getAbsolutePath());
			if (n.equals("anon")) u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
			um.save(u);
		}
		sf.setUserManager(um);
		FtpServer s = sf.createServer();
		s.start();
		return s;
	}

	@Test
	public void Ftp() throws Exception {
		File root = new File(Fixtures.Ctx().getCacheDir(), "ftp");
		new File(root, "00007").mkdirs();
		// Server with user u and password p on its own port, used as the company's backup FTP.
		FtpTestServer emp = new FtpTestServer(root, "u", "p", true);
		FtpServer f2121 = Ftp2121(root);
		try {
			EMP.FTP_BAK.HOST = "127.0.0.1"; EMP.FTP_BAK.PORT = emp.PORT;
			// The path "#FILTER#" is expected to become the folder "00007", filter 7 padded to
			// five digits.
			EMP.FTP_BAK.USER = "u"; EMP.FTP_BAK.PASSWORD = "p"; EMP.FTP_BAK.PATH = "#FILTER#";
			ADocList ac = Lista();
			Serie("ftp", "");
			assertEquals(CTicket.ESendType.OK, Leido().SendDocSync(ac, DB));
			assertTrue(Gunzip(Files(new File(root, "00007/TKT00001_000001.xml"))).startsWith("<?xml"));
			assertTrue(Leido().ENVIADO);
			// The server refuses the upload: not sent.
			CDocs.Save(DB, DOC, true);
			// The url form is "user:password@host,port"; ro cannot write, so the upload is
			// refused.
			Serie("ro:ro@127.0.0.1,2121", "");
			assertEquals(CTicket.ESendType.ERROR, Leido().SendDocSync(ac, DB));
			assertFalse(Leido().ENVIADO);
			// A user without password.
			Serie("anon@127.0.0.1,2121", "");
			assertEquals(CTicket.ESendType.OK, Leido().SendDocSync(ac, DB));
			// With no path the file lands in the root of the anonymous user's home.
			assertTrue(new File(root, "TKT00001_000001.xml").exists());
		} finally {
			emp.Stop();
			f2121.stop();
		}
	}

	static byte[] Files(File f) throws IOException {
		return java.nio.file.Files.readAllBytes(f.toPath());
	}

	@Test
	public void ProtocoloConNombreDeImpresora() throws Exception {
		ADocList ac = Lista();
		// 70000 bytes is more than 16 bits can hold, so the header's third length byte is needed.
		byte[] largo = new byte[70000];
		Arrays.fill(largo, (byte)'x');
		Peer ok = new Peer(0, true, true), no = new Peer(0, true, false);
		// The third part of the target, after host and port, is the printer name, which sends the
		// job in the framed protocol.
		assertEquals(CTicket.ESendType.OK, CTicket.SendFile(ac, "127.0.0.1," + ok.SS.getLocalPort() + ",Cocina 1", largo, "PRN00001_000001_2", DOC, CTA, true));
		ok.Got();
		assertEquals("Cocina 1", ok.PRINTER);
		// This peer replies with zeros, so the send must report ERROR.
		assertEquals(CTicket.ESendType.ERROR, CTicket.SendFile(ac, "127.0.0.1," + no.SS.getLocalPort() + ",Cocina 1", "hola".getBytes(), "PRN00001_000001_2", DOC, CTA, true));
		no.Got();
	}
}
