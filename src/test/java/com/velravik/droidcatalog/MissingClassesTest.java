/*
 * Tests, under Robolectric, three groups of database helper behaviour, each starting from the
 * state Fixtures.Reset leaves. The licence test expects every serial call to give null or false
 * and leave LIC empty when no licence server answers. The barcode test saves one article with its
 * own CODBAR plus one extra barcode, then checks both lookups and the panel. The progress test
 * feeds a stream known byte counts, checks which percents it reports, and checks when its file is
 * first written.
 */
package com.velravik.droidcatalog;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;

import com.velravik.droidcatalog.DB.CArticulos;
import com.velravik.droidcatalog.DB.CCodBarras;
import com.velravik.droidcatalog.DB.CConfig;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.CPanItem;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.DBGen;
import com.velravik.droidcatalog.DB.ProgressOutputStream;

/** The rules that the classes written for the first commit's callers add to the jobs. */
@RunWith(RobolectricTestRunner.class)
public class MissingClassesTest {

	/**
	 * Runs before each test so that no config, company or file written by an earlier test is seen
	 * by the next.
	 */
	@Before
	public void Reset() {
		Fixtures.Reset();
	}

	@Test
	public void LicenceCallsRefuseWithoutServer() {
		Fixtures.Config();
		// The config saved by Fixtures.Config is read back here; the serial calls below must not
		// change LIC, which is checked both in memory and after a fresh CfgGet.
		DBGen db = new DBGen(Fixtures.Ctx());
		CConfig c = db.CfgGet();
		assertEquals("", c.LIC);
		assertNull(c.GetSerial(false));
		c.CreateSerial(Fixtures.Ctx(), "AAAA-BBBB-CCCC-DDDD");
		assertEquals("", c.LIC);
		assertNull(c.GetSerial(true));
		assertFalse(c.DeleteSerial("AAAA-BBBB-CCCC-DDDD"));
		assertEquals("", db.CfgGet().LIC);
		db.Close();
		assertFalse(DLicencia.HasLic());
	}

	@Test
	public void BarcodeFindsArticleByCodeOrOwnBarcode() {
		CEmpresas e = Fixtures.Company("Norte", "");
		DBEmp db = new DBEmp(Fixtures.Ctx(), e, false);
		CArticulos a = new CArticulos();
		a.COD = "A1";
		a.NOMBRE = "Aceite";
		a.CODBAR = "8400000000017";
		CArticulos.Save(db, a, false, false);
		CCodBarras.Save(db, new CCodBarras("A1", "8400000000024", (byte) 1, 6, DBEmp.ESync.NEW), false, false);
		assertEquals("A1", CCodBarras.SearchEan(db, "8400000000024", true, true).ART);
		// With the last flag false the article's own CODBAR is expected not to match, so only the
		// separate barcode table counts. With true, on the next line, the same code finds "A1".
		assertNull(CCodBarras.SearchEan(db, "8400000000017", true, false));
		assertEquals("A1", CCodBarras.SearchEan(db, "8400000000017", true, true).ART);
		CPanItem[] box = CCodBarras.GetPanel(db, "8400000000024");
		assertEquals(1, box.length);
		assertEquals("A1", box[0].ID);
		// An unknown code gives an empty array rather than null, so callers can take length
		// directly.
		assertEquals(0, CCodBarras.GetPanel(db, "999").length);
		db.Close();
	}

	@Test
	public void ProgressReportsWholePercentsAndOpensFileLate() throws Exception {
		final ArrayList<Integer> seen = new ArrayList<Integer>();
		LIB.IProgress p = new LIB.IProgress() {
			public void onProgress(Context ctx, int progress) { seen.add(progress); }
			// The test fails if onEnd is called, so closing this stream must not signal an end.
			public void onEnd(Context ctx) { fail(); }
		};
		// The stream starts at 1000 of 4000 bytes. The first write reaches 2000/4000 = 50%, the
		// 10-byte write 2010/4000 = 50.25% (still 50, so nothing new is expected), and the last
		// reaches 4000 = 100%.
		ProgressOutputStream os = new ProgressOutputStream(new ByteArrayOutputStream(), Fixtures.Ctx(), 1000, 4000, p);
		os.write(new byte[1000], 0, 1000);
		os.write(new byte[10], 0, 10);
		os.write(new byte[1990], 0, 1990);
		os.close();
		assertEquals("[50, 100]", seen.toString());

		File f = new File(Fixtures.Ctx().getCacheDir(), "doc.pdf");
		FileOutputStream old = new FileOutputStream(f);
		old.write(new byte[7]);
		old.close();
		// Given a File and a max of 0: closing before open() must leave the old 7 bytes, so the
		// file is not opened at construction.
		ProgressOutputStream pdf = new ProgressOutputStream(f, Fixtures.Ctx(), 0, 0, p);
		pdf.close();
		assertEquals(7, f.length());
		assertTrue(pdf.open());
		// The max is still 0 here; SetMaxIfNull gives it 2. Writing after open() replaces the old
		// content, so the file ends at exactly 2 bytes.
		pdf.SetMaxIfNull(2);
		pdf.write(new byte[2], 0, 2);
		pdf.close();
		assertEquals(2, f.length());
	}
}
