/*
 * Shows the action menu of one company as a grid of icons. onCreate reads an optional "ID" extra
 * and loads the matching company into LIB.CURRENT. If it cannot pick exactly one company it opens
 * AMain instead, and if the company is locked it opens ACatalog instead. Otherwise the grid is
 * filled by LoadData, either at once or after the password dialog accepts the entered password.
 * CUR holds the actions shown, and both grid taps and voice results run entries from it. The
 * options menu offers sync, which builds its own action, and back.
 */
package com.velravik.droidcatalog;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velravik.droidcatalog.DB.CAccion;
import com.velravik.droidcatalog.DB.CClientes;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.CHistoricoFil;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.DBGen;

import java.util.ArrayList;

public class AEmp extends Activity {


	GridView grid = null;

	/**
	 * Set in onCreate to true only when the client-table query returns 1; it stays false when that
	 * query yields anything else.
	 */
	boolean HAS_DATA = false;

	/**
	 * Filled by LoadData; it stays null until then, so voice results that arrive earlier run
	 * nothing.
	 */
	CAccion[] CUR = null;

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(final int req, final int result, final Intent data) {
		super.onActivityResult(req, result, data);

		// This runs before the result-code test, so a locked company closes the activity even when
		// the result was cancelled.
		if (LIB.CURRENT.IsLocked()) {
			this.finish();
			return;
		}

		if (result != Activity.RESULT_OK) {
			return;
		}

		// All spoken matches are lowercased and joined, each followed by a space, so
		// ["Clientes","Pedidos"] becomes "clientes pedidos ". CUR is then scanned from last to
		// first, and only the first action whose EsSuyo accepts the text is run. Any exception,
		// such as null data, is swallowed.
		if (req == 994) {
			// RECONOCIMIENTO POR VOZ
			try {
				String Words = "";

				final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				for (int i = 0; i < matches.size(); i++) {
					Words += matches.get(i).toLowerCase() + " ";
				}

				if (CUR != null) {
					if (Words.length() > 0) {
						for (int i = CUR.length - 1; i >= 0; i--) {

							final CAccion A = CUR[i];
							if (A.EsSuyo(Words)) {
								A.Run(this);
								return;
							}
						}
					}
				}
			} catch (final Exception e) {
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.aemp);

		grid = (GridView) findViewById(R.id.grid);
		registerForContextMenu(grid);

		LIB.InitAct(this);

		// Calculando si las dimensiones de la pantalla es enorme.
		final Display display = getWindowManager().getDefaultDisplay();
		final int width = display.getWidth();
		final int height = display.getHeight();
		// True when one side is at least 1230 pixels and the other at least 752, in either
		// orientation. For example, 1280x800 gives true and 1024x768 gives false.
		LIB.IS_BIG = (((width >= 1230) && (height >= 752)) || ((height >= 1230) && (width >= 752)));

		CHistoricoFil.ALL_STR = getResources().getString(R.string.todos).toUpperCase();

		// Obtenemos el parametro ID
		final Bundle extras = getIntent().getExtras();
		// Stays -1 when there are no extras, and any negative ID makes EmpGet receive null.
		int ID = -1;
		if (extras != null) {
			ID = extras.getInt("ID", -1);
		}

		// Seleccionando empresa
		final DBGen db = new DBGen(this);

		// Obteniendo las empresas
		final CEmpresas[] empresas = db.EmpGet(ID < 0 ? null : String.valueOf(ID));

		// A company becomes current only when exactly one is returned; a null result, no result or
		// several results all leave it null.
		LIB.CURRENT = (empresas == null) || (empresas.length != 1) ? null : empresas[0];
		// Obteniendo el serial de la configuracion
		LIB.SERIAL = LIB.CFG == null ? null : LIB.CFG.GetSerial(false);

		db.Close();

		// Si no hay empresa, ir a MAIN
		if (LIB.CURRENT == null) {
			// Nothing else can run without a current company, so this opens the main screen and
			// closes this one.
			startActivity(new Intent(this, AMain.class));
			finish();
			return;
		}

		// Both handles are needed by RecallImgF2. Both are closed right after the data check,
		// before the locked branch can return.
		final DBEmp dbf = new DBEmp(this, LIB.CURRENT, false);
		final DBEmp dbm = new DBEmp(this, LIB.CURRENT, true);

		// Obteniendo las imagenes
		LIB.CURRENT.RecallImgF2(dbf, dbm);

		// Averiguando si hay datos en Catalogo
		HAS_DATA = dbf.GetInt("SELECT 1 FROM " + CClientes.TABLE_NAME, null) == 1;
		dbm.Close();
		dbf.Close();

		// Obteniendo el actionbar
		final ActionBar actionBar = getActionBar();
		// A locked company gets no menu here: the bar is hidden, the catalog screen is opened and
		// this activity finishes.
		if (LIB.CURRENT.IsLocked()) {
			actionBar.hide();
			startActivity(new Intent(this, ACatalog.class));
			finish();
			return;
		} else {
			actionBar.show();
			actionBar.setTitle(LIB.CURRENT.NAME);
		}

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {

				final ListAdapter snaLista = grid.getAdapter();
				if (snaLista == null) {
					return;
				}
				// The position indexes ROWS, which is the same array that LoadData stores in CUR.
				final AdaptWallet adap = (AdaptWallet) snaLista;

				final CAccion Op = adap.ROWS[position];
				Op.Run(AEmp.this);
			}
		});

		if (LIB.CURRENT.HasPwd()) {
			final DPassword.OnPwd onok = new DPassword.OnPwd() {
				@Override
				public void ResultOK(final String password) {
					// A mismatch closes the activity without loading, and only an exact match
					// fills the grid.
					if (LIB.CURRENT.PWD_ENTER.compareTo(password) != 0) {
						AEmp.this.finish();
						return;
					}

					LoadData();
				}

				@Override
				public void ResultCancel() {
					AEmp.this.finish();
				}
			};

			final DPassword dlg = new DPassword(this, onok, false);
			dlg.show();

		} else {
			LoadData();
		}
	}

	public void LoadData() {
		DLicencia.ShowIfNeed(AEmp.this, new Handler(), true);

		// The grid and voice matching share this one array, so the order of CUR sets which voice
		// match is tried first.
		CUR = CEmpresas.GetMenus(LIB.CURRENT.MENUS, AEmp.this, true, false);

		final AdaptWallet adap = new AdaptWallet(AEmp.this, CUR);
		grid.setAdapter(adap);

		final ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setTitle(LIB.CURRENT.NAME);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Menu inflado
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.aemp, menu);

		final MenuItem itemS = menu.getItem(0);
		// The first item of the inflated menu is shown only when the company has sync and a
		// licence is present.
		itemS.setVisible(LIB.CURRENT.HasSync() && DLicencia.HasLic());
		return true;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {

		final int mid = item.getItemId();
		if (mid == R.id.menu_sync) {
			// SINCRONIZACIÓN

			final CAccion A = new CAccion(this, 1, true);
			A.Run(this);
			return true;
		} else if (mid == R.id.menu_back) {
			finish();
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	class AdaptWallet extends ArrayAdapter<CAccion> {

		Activity context;

		public CAccion[] ROWS = null;

		public AdaptWallet(final Activity context, final CAccion[] acc) {
			super(context, R.layout.list_aemp, acc);
			this.context = context;
			ROWS = acc;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Obtenermos un inflater
			final LayoutInflater inflater = context.getLayoutInflater();

			// A new view is inflated on every call and convertView is ignored.
			final View view = inflater.inflate(R.layout.list_aemp, null);

			final CAccion ROW = ROWS[position];

			final TextView etxName = (TextView) view.findViewById(R.id.lname);
			final ImageView ivLogo = (ImageView) view.findViewById(R.id.logo);

			if (etxName != null) {
				etxName.setText(ROW.NAME);
			}

			if ((ivLogo != null) && (ROW.LOGO != null)) {
				ivLogo.setImageDrawable(ROW.LOGO);
			}

			// A disabled action keeps its tap handler and only has its logo dimmed, to alpha 50 of
			// 255.
			if (!ROW.IsEnabled(AEmp.this)) {
				ivLogo.setAlpha(50);
			}

			return (view);
		}
	}
}
