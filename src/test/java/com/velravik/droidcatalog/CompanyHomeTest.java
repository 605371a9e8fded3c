/*
 * Drives the company home activity AEmp under Robolectric. Each test stores a company built by
 * Fixtures through DBGen and launches AEmp with that company's COD as the "ID" extra. It then
 * checks the grid cells, dialogs and intents the activity starts. The tests cover the licence
 * dialog and action bar on opening, the entry password gate, the jump into a locked document, and
 * voice commands answered by a faked speech-recognition result.
 */
package com.velravik.droidcatalog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.CHistorico;
import com.velravik.droidcatalog.DB.DBGen;

/** Opening a company (AEmp): entry password, licence nag, the grid of its actions, voice commands. */
@RunWith(RobolectricTestRunner.class)
public class CompanyHomeTest {

	@Before
	public void Reset() {
		// Config runs after Reset, on the state Reset leaves, so every test starts from the same
		// stored company list and configuration.
		Fixtures.Reset();
		Fixtures.Config();
	}

	static void Save(CEmpresas e) {
		DBGen g = new DBGen(Fixtures.Ctx());
		// The connection is closed before AEmp opens so the activity reads the stored row; the
		// flags differ from CompanyTest.Save, whose second flag is true.
		g.EmpSave(e, false, false, true);
		g.Close();
	}

	static AEmp Open(CEmpresas e) {
		// setup() takes the activity through create, start and resume, so dialogs raised while
		// opening already exist when the test looks for them.
		return Robolectric.buildActivity(AEmp.class, new Intent(Fixtures.Ctx(), AEmp.class).putExtra("ID", e.COD)).setup().get();
	}

	@Test
	public void OpenShowsNagAndGridOfActions() {
		// The company has sync settings but no FTP host, which the test expects to dim the FTP
		// cell while HasSync still reports true.
		CEmpresas e = Fixtures.Company("Acme", "2,16,0");
		e.SYNC_HOST = "127.0.0.1";
		e.SYNC_LOGIN = "dc";
		e.SYNC_BBDD = "acme";
		Save(e);
		AEmp emp = Open(e);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DLicencia);
		assertEquals("Acme", emp.getActionBar().getTitle());
		GridView grid = (GridView) emp.findViewById(R.id.grid);
		// The three codes of "2,16,0" give three cells, in the order listed below.
		assertEquals(3, grid.getAdapter().getCount());
		int[] names = {R.string.clientes, R.string.backup_ftp, R.string.exit};
		for (int i = 0; i < 3; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			assertEquals(emp.getString(names[i]), ((TextView) cell.findViewById(R.id.lname)).getText().toString());
			ImageView logo = (ImageView) cell.findViewById(R.id.logo);
			assertNotNull(logo.getDrawable());
			// The FTP backup has no FTP host: it is shown dimmed.
			assertEquals(i == 1 ? 50 : 255, logo.getImageAlpha());
		}
		// Without a licence the sync entry of the action bar is hidden, even with sync settings.
		assertTrue(LIB.CURRENT.HasSync());
		RoboMenu menu = new RoboMenu(emp);
		emp.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.menu_sync).isVisible());
		assertTrue(menu.findItem(R.id.menu_back).isVisible());
		// The disabled action does nothing; the others run.
		grid.performItemClick(null, 1, 1);
		// No alert dialog appears, so the dimmed cell started nothing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		grid.performItemClick(null, 0, 0);
		Intent in = shadowOf(emp).getNextStartedActivity();
		assertEquals(AMaster.class.getName(), in.getComponent().getClassName());
		// P1 carries the code taken from the menu string, 2 for the customers cell.
		assertEquals(2, in.getIntExtra("P1", -1));
		assertEquals(emp.getString(R.string.clientes), in.getStringExtra("NM"));
		assertFalse(emp.isFinishing());
		// The exit cell finishes the activity instead of starting another.
		grid.performItemClick(null, 2, 2);
		assertTrue(emp.isFinishing());
	}

	@Test
	public void EntryPasswordWrongOrCancelCloses() {
		CEmpresas e = Fixtures.Company("Acme", "2,0");
		e.PWD_ENTER = "4321";
		Save(e);
		// Three runs: a wrong password, a cancel (null) and the right one; only the last must
		// leave AEmp open.
		for (String pwd : new String[] {"1111", null, "4321"}) {
			AEmp emp = Open(e);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			GridView grid = (GridView) emp.findViewById(R.id.grid);
			// The grid has no adapter until the password is accepted.
			assertNull(grid.getAdapter());
			if (pwd == null) d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			else {
				((EditText) shadowOf(d).getView()).setText(pwd);
				d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
			// Drains the main looper so the work posted by the button click has run before the
			// outcome is checked.
			ShadowLooper.idleMainLooper();
			// The failure message is the tried password, "null" for the cancel run; the activity
			// must stay open exactly when the password matches.
			assertEquals(String.valueOf(pwd), "4321".equals(pwd), !emp.isFinishing());
			// Once accepted, "2,0" yields two cells.
			if (!emp.isFinishing()) assertEquals(2, grid.getAdapter().getCount());
		}
	}

	@Test
	public void LockedCompanyGoesStraightToItsDocument() {
		CEmpresas e = Fixtures.Company("Acme", "2,0");
		e.LOCK_SER = 1;
		e.LOCK_DOC = 7;
		Save(e);
		AEmp emp = Open(e);
		// With LOCK_DOC set, AEmp starts ACatalog instead of staying on its own grid.
		Intent in = shadowOf(emp).getNextStartedActivity();
		assertEquals(ACatalog.class.getName(), in.getComponent().getClassName());
		assertTrue(emp.isFinishing());
	}

	@Test
	public void VoiceCommandRunsTheMatchingAction() {
		AEmp emp = Open(Fixtures.Company("Acme", "2,21,38,20"));
		GridView grid = (GridView) emp.findViewById(R.id.grid);
		String[] said = {"Ver las Facturas", "Clientes", "Dirección de envío"};
		// Each phrase must reach AMaster with the P1 beside it; the invoices phrase maps to
		// CHistorico's master index rather than to a code in the menu string.
		int[] p1 = {CHistorico.getMasterIndex(CHistorico.EType.FACTURAS), 2, 20};
		for (int i = 0; i < said.length; i++) {
			// Cell 1 of "2,21,38,20" is the voice entry; clicking it starts a speech-recognition
			// request for a result.
			grid.performItemClick(null, 1, 1);
			ShadowActivity.IntentForResult speech = shadowOf(emp).getNextStartedActivityForResult();
			assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
			// The recognizer's answer is faked as a one-element EXTRA_RESULTS list and delivered
			// with RESULT_OK.
			Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(said[i])));
			shadowOf(emp).receiveResult(speech.intent, Activity.RESULT_OK, heard);
			Intent in = shadowOf(emp).getNextStartedActivity();
			assertEquals(said[i], AMaster.class.getName(), in.getComponent().getClassName());
			assertEquals(said[i], p1[i], in.getIntExtra("P1", -1));
		}
	}
}
