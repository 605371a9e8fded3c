package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.velravik.droidcatalog.AHistorico;
import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CDocAcc implements ITable, ISearch {

	public static String TABLE_NAME = "DOCACC"; // TABLE-NAME

	/* Campos de la tabla */
	public int COD = 0;
	public String NAME = "";
	public byte TIPO = (byte) 0;
	public String PAR1 = "";
	public String PAR2 = "";
	public String PAR3 = "";
	public String PAR4 = "";
	public String PAR5 = "";
	public boolean CAN_NEW = true;
	public boolean ACTIVA = true;
	public DBEmp.ESync SYNC = DBEmp.ESync.NONE;

	/** Constructores **********************************************************/
	public CDocAcc() {
	}

	/** CONSTRUCTOR pasando todos los campos como parametros */
	public CDocAcc(int _COD, String _NAME, byte _TIPO, String _PAR1,
			String _PAR2, String _PAR3, String _PAR4, String _PAR5,
			boolean _CAN_NEW, boolean _ACTIVA, DBEmp.ESync _SYNC) {
		COD = _COD;
		NAME = _NAME;
		TIPO = _TIPO;
		PAR1 = _PAR1;
		PAR2 = _PAR2;
		PAR3 = _PAR3;
		PAR4 = _PAR4;
		PAR5 = _PAR5;
		CAN_NEW = _CAN_NEW;
		ACTIVA = _ACTIVA;
		SYNC = _SYNC;
	}

	/** Borrar un registro pasandole el objeto */
	public static boolean Delete(DBEmp DATA, CDocAcc O, boolean hasTrans) {

		return DATA.Delete(TABLE_NAME, "COD=?",
				new String[] { String.valueOf(O.COD) }, hasTrans);
	}

	/** Borrar toda la tabla */
	public static int DeleteAll(DBEmp DATA) {
		return DATA.DeleteAll(TABLE_NAME);
	}

	/*
	 * Leer registros de la tabla. El parametro extra depende del tipo de master: EReadMaster.ID ->
	 * valor del codigo; EReadMaster.BUS -> texto a buscar; EReadMaster.SIG/ANT -> codigo actual.
	 * WA -> solo activos. hasTrans -> si se tiene que abrir la base de datos con
	 * transaccion o no
	 */
	public static CDocAcc[] Get(DBEmp DATA, String extra, EReadMaster master,
			int MAX_BUS, boolean WA, boolean hasTrans) {
		String Where = null, OrderBy = null, Limit = null;
		String[] WhereParms = null;

		if (extra == null)
			extra = "";

		final ArrayList<CDocAcc> LIST = new ArrayList<CDocAcc>();

		// Definir la funcion que se ejecuta por cada Row leido
		DBEmp.IOnCursor ONC = new DBEmp.IOnCursor() {
			public void onCursor(Cursor cr) {
				CDocAcc O = new CDocAcc(cr.getInt(0), cr.getString(1), (byte) cr
						.getInt(2), cr.getString(3), cr.getString(4), cr
						.getString(5), cr.getString(6), cr.getString(7),
						(cr.getInt(8) == 1), (cr.getInt(9) == 1),
						DBEmp.Code2Sync(cr.getInt(10)));

				LIST.add(O);
			}
		};

		// Busquedas:
		switch (master) {
		case ID: // Por id
			Where = "COD=?";
			WhereParms = new String[] { String.valueOf(extra) };
			break;

		case BUS: // Por descripcion
			CWhereRet R = CWhereRet.CreateWhere((WA ? "ACTIVA=1" : null), null,
					new String[] { "NAME" }, extra, MAX_BUS);

			Where = R.Where;
			WhereParms = R.WhereParms;
			Limit = R.Limit;
			break;
		case ANT: // El registro anterior
		case SIG:
			Where = "COD" + ((master == EReadMaster.SIG) ? ">" : "<") + "?";
			WhereParms = new String[] { extra };
			OrderBy = "COD " + ((master == EReadMaster.SIG) ? "ASC" : "DESC");
			Limit = "1";
			break;
		}

		// Ejecutar la consulta
		DATA.Get(TABLE_NAME, new String[] { "COD", "NAME", "TIPO", "PAR1",
				"PAR2", "PAR3", "PAR4", "PAR5", "CAN_NEW", "ACTIVA", "SYNC" },
				Where, WhereParms, OrderBy, Limit, ONC, hasTrans);

		// Crear el array a partir de la lista
		return LIST.toArray(new CDocAcc[LIST.size()]);
	}

	/** Guardar un registro a partir de un objeto de este tipo */
	public static boolean Save(DBEmp DATA, CDocAcc O,
			boolean isUpdate, boolean hasTrans) {
		if (O == null)
			return false;

		// Asignar los campos
		ContentValues cv = new ContentValues();
		cv.put("COD", O.COD);
		cv.put("NAME", O.NAME);
		cv.put("TIPO", O.TIPO);
		cv.put("PAR1", O.PAR1);
		cv.put("PAR2", O.PAR2);
		cv.put("PAR3", O.PAR3);
		cv.put("PAR4", O.PAR4);
		cv.put("PAR5", O.PAR5);
		cv.put("CAN_NEW", O.CAN_NEW ? 1 : 0);
		cv.put("ACTIVA", O.ACTIVA ? 1 : 0);
		return DATA.Save(TABLE_NAME, cv, ((isUpdate) ? "COD=?" : null),
				new String[] { String.valueOf(O.COD) }, hasTrans);
	}

	/** Crear un objeto a partir de una consulta MySQL */
	public static CDocAcc CreateFromMysql(ResultSet rs, DBEmp.ESync ES) {
		CDocAcc O;
		try {
			O = new CDocAcc(rs.getInt(1), rs.getString(2), (byte) rs.getInt(3),
					rs.getString(4), rs.getString(5), rs.getString(6),
					rs.getString(7), rs.getString(8), (rs.getInt(9) == 1),
					(rs.getInt(10) == 1), ES);
		} catch (Exception e) {
			return null;
		}
		return O;
	}

	public static String GetMysqlFields() {
		return "COD,NAME,TIPO,PAR1,PAR2,PAR3,PAR4,PAR5,CAN_NEW,ACTIVA";
	}

	public static int getMasterIndex() {
		return 23;
	}

	/************************************************************************************************************************/
	/** Implementacion de la interface ITable ********************************************************************************* */
	/** Obtener los campos definidos para el Master Actvity */
	public CMasterCol[] GetCols(Resources resources, boolean forList) {
		if (forList) {
			CMasterCol COD = CUtilCols.CreateInt("COD", R.string.master_cod, 0, 99999,
					true, true);
			COD.DEFAULT_TXT = "00001";
			return new CMasterCol[] { COD };
		}

		final CMasterCol TIPO = CUtilCols.CreateCombo("TIPO", R.string.master_tipo,
				R.array.tipo_accion, 0);
		final CMasterCol PAR1 = CUtilCols.CreateTxt("PAR1", R.string.master_text1, 50);
		final CMasterCol PAR2 = CUtilCols.CreateTxt("PAR2", R.string.master_text2, 50);
		final CMasterCol PAR3 = CUtilCols.CreateTxt("PAR3", R.string.master_text3, 50);
		final CMasterCol PAR4 = CUtilCols.CreateTxt("PAR4", R.string.master_text4, 50);
		final CMasterCol PAR5 = CUtilCols.CreateTxt("PAR5", R.string.master_text5, 50);
		final CMasterCol CAN_NEW = CUtilCols.CreateBool("CAN_NEW",
				R.string.master_mannote);
		CMasterCol ACTIVA = CUtilCols.CreateBool("ACTIVA", R.string.activo);

		TIPO.ON_COMBO_CHANGE = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View v, int arg2,
					long arg3) {
				if (arg2 == 0) { // Notas
					if (PAR1.VIEWS == null)
						return;

					((TextView) PAR1.VIEWS[0]).setText(R.string.master_text1);
					((TextView) PAR2.VIEWS[0]).setText(R.string.master_text2);
					((TextView) PAR3.VIEWS[0]).setText(R.string.master_text3);
					((TextView) PAR4.VIEWS[0]).setText(R.string.master_text4);
					((TextView) PAR5.VIEWS[0]).setText(R.string.master_text5);
				}
				if (arg2 == 3) {
					((TextView) PAR1.VIEWS[0]).setText(R.string.master_sms1);
					((TextView) PAR2.VIEWS[0]).setText(R.string.master_sms2);
					((TextView) PAR3.VIEWS[0]).setText(R.string.master_sms3);
					((TextView) PAR4.VIEWS[0]).setText(R.string.master_sms4);
					((TextView) PAR5.VIEWS[0]).setText(R.string.master_sms5);
				}
				if (arg2 == 4) {
					((TextView) PAR1.VIEWS[0]).setText(R.string.master_web1);
				}

				for (View V : PAR1.VIEWS)
					V.setVisibility((arg2 == 0 || arg2 == 3 || arg2 == 4) ? View.VISIBLE : View.GONE);

				for (View V : PAR2.VIEWS)
					V.setVisibility((arg2 == 0 || arg2 == 3) ? View.VISIBLE : View.GONE);

				for (View V : PAR3.VIEWS)
					V.setVisibility((arg2 == 0 || arg2 == 3) ? View.VISIBLE : View.GONE);

				for (View V : PAR4.VIEWS)
					V.setVisibility((arg2 == 0 || arg2 == 3) ? View.VISIBLE : View.GONE);

				for (View V : PAR5.VIEWS)
					V.setVisibility((arg2 == 0 || arg2 == 3) ? View.VISIBLE : View.GONE);

				for (View V : CAN_NEW.VIEWS)
					V.setVisibility((arg2 == 0 || arg2 == 3) ? View.VISIBLE : View.GONE);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};

		return new CMasterCol[] {
				CUtilCols.CreateTxt("NAME", R.string.master_desc, 50), TIPO, PAR1, PAR2, PAR3, PAR4, PAR5,
				CAN_NEW, ACTIVA };
	}

	/** Lee de la base de datos los datos del registro a las variables RetKey y RetCol */
	public boolean Read(DBEmp DATA, DBEmp DATA2, Map<String, String> RetKey, Map<String, String> RetCol) {
		CDocAcc[] Ls = Get(DATA, RetKey.get("COD").toString(), EReadMaster.ID, 0, false, true);
		if (Ls == null || Ls.length == 0)
			return true;

		CopyThis(Ls[0]);
		RPut(RetKey, RetCol);
		return false;
	}

	/** Copia los datos del objeto que se le pasa a este mismo objeto */
	public void CopyThis(CDocAcc P) {
		COD = P.COD;
		NAME = P.NAME;
		TIPO = P.TIPO;
		PAR1 = P.PAR1;
		PAR2 = P.PAR2;
		PAR3 = P.PAR3;
		PAR4 = P.PAR4;
		PAR5 = P.PAR5;
		CAN_NEW = P.CAN_NEW;
		ACTIVA = P.ACTIVA;
	}

	/** Carga RetKey - Llave y RetCol - Campos a partir de este objeto en memoria */
	public void RPut(Map<String, String> RetKey, Map<String, String> RetCol) {
		RetKey.put("COD", String.valueOf(COD));

		RetCol.put("NAME", NAME);
		RetCol.put("TIPO", String.valueOf(TIPO));
		RetCol.put("PAR1", PAR1);
		RetCol.put("PAR2", PAR2);
		RetCol.put("PAR3", PAR3);
		RetCol.put("PAR4", PAR4);
		RetCol.put("PAR5", PAR5);
		RetCol.put("CAN_NEW", (CAN_NEW) ? "1" : "0");
		RetCol.put("ACTIVA", (ACTIVA) ? "1" : "0");
	}

	/** Graba los valores de COLS en este mismo objeto y actualiza el registro */
	public boolean Save(DBEmp DATA, DBEmp DATA2, Map<String, String> COLS) {
		COD = Integer.parseInt(COLS.get("COD"));
		TIPO = Byte.parseByte(COLS.get("TIPO"));
		NAME = COLS.get("NAME");
		PAR1 = COLS.get("PAR1");
		PAR2 = COLS.get("PAR2");
		PAR3 = COLS.get("PAR3");
		PAR4 = COLS.get("PAR4");
		PAR5 = COLS.get("PAR5");
		CAN_NEW = Integer.parseInt(COLS.get("CAN_NEW")) == 1;
		ACTIVA = Integer.parseInt(COLS.get("ACTIVA")) == 1;

		return Save(DATA, this, true, false);
	}

	/** Eliminar el registro actual segun la key definida */
	public boolean Delete(DBEmp DATA, DBEmp DATA2) {
		return Delete(DATA, this, false);
	}

	/** Lee el siguiente o el anterior (next or previous) definido por N y carga RetKey y RetCol */
	public boolean ReadNext(DBEmp DATA, DBEmp DATA2, boolean N, Map<String, String> RetKey, Map<String, String> RetCol) {
		CDocAcc Ls[] = Get(DATA, RetKey.get("COD").toString(),
				(N ? EReadMaster.SIG : EReadMaster.ANT), 0, false, true);
		if (Ls == null || Ls.length == 0)
			return false;

		CopyThis(Ls[0]);
		RPut(RetKey, RetCol);
		return true;
	}

	/** Devuelve descripcion a partir de la key y si no encuentra nada devuelve entonces null */
	public String GetInfo(DBEmp DATA, String Key) {
		CDocAcc[] Ls = Get(DATA, Key, EReadMaster.ID, 0, false, true);
		if (Ls == null || Ls.length == 0)
			return null;

		return Ls[0].NAME;
	}

	/** Indica si usa colores y tipo de letra propios; FALSE usa el default */
	public boolean HasCss() {
		return false;
	}
	/** Carga los datos de colores en los label y campos indicados */
	public void CSS(TextView LB_FROM, TextView LB_NOM, TextView LB_MAIL,
					TextView LB_TYPE) {
	}

	/** Devuelve los logotipo en bytes - si existiera */
	public byte[] GetLogo(DBEmp DATA) {
		return null;
	}

	/** Devuelve el nombre de la tabla que se sincroniza */
	public String GetTableSync() {
		return "DOCACC";
	}
	/************************************************************************************************************************/
	/** Implementacion de la interface ISearch ******************************************************************************** */
	/** Devuelve el valor de la F1 */
	public String GetCode1() {
		return String.valueOf(this.COD);
	}

	/** Devuelve el valor de la F2 */
	public String GetCode2() {
		return null;
	}

	/** Devuelve el valor de la FINFO1 */
	public String GetCode3() {
		return null;
	}

	/** Devuelve el valor de la F1 - Formateado */
	public String GetInfoCode(Resources R) {
		return LIB.StrCero(String.valueOf(COD), 5);
	}

	/** Devuelve el valor de la F2 - Formateado */
	public String GetInfo2(Resources R) {
		return null;
	}

	/** Devuelve el valor FINFO1 en dos partes: infoPequena:informacion */
	public String GetInfo3(Resources R) {
		return null;
	}

	/** Devuelve el valor de la F NAME */
	public String GetInfo1(Resources R) {
		return NAME;
	}

	/** Devuelve true si quiere mostrar F2 con una imagen: Link - Codigo de Barras - Etc. */
	public boolean F2WithImage() {
		return false;
	}

	/** Funcion que realiza la busqueda */
	public ISearch[] Search(DBEmp DATA, String C1, String C2, String extra, int max) {
		return CDocAcc.Get(DATA, extra, EReadMaster.BUS, max, false, true);
	}

	/** Crear un context menu */
	public void CreateContextMenu(Activity AC, ContextMenu CM, Resources R) {
	}

	/** Marcar una opcion del menu */
	public void SelectMenu(Activity AC, Resources R, int WHAT) {
	}
	/************************************************************************************************************************/
	/** Funciones adicionales ************************************************************************************************/
	public void ShowWeb(final Activity ac, final String url) {
		final ProgressDialog pgd;

		pgd = android.app.ProgressDialog.show(ac, ac.getString(R.string.process), ac.getString(R.string.waiting), true);
		pgd.show();

		final Handler handler = new Handler();
		Runnable task = new Runnable() {
			public void run() {
				String fdv = LIB.DownloadWithPost(url, null);
				if (fdv == null || fdv.length() == 0)
					fdv = ac.getString(R.string.error_download);

				if (fdv.length() > 500)
					fdv = fdv.substring(0, 500);

				final String fd = fdv;
				handler.post(new Runnable() {
					public void run() {
						LIB.ShowToast(ac, fd, ((fd.toUpperCase().contains("ERROR")) ? LIB.EToast.ERROR : LIB.EToast.OK));
					}
				});
				pgd.dismiss();
			}
		};
		new Thread(task).start();
	}

	public String GetUrlSms(String PAR1, String PAR2, String PAR3, String PAR4,	String PAR5) {
		PAR1 = URLEncoder.encode(PAR1);
		PAR2 = URLEncoder.encode(PAR2);
		PAR3 = URLEncoder.encode(PAR3);
		PAR4 = URLEncoder.encode(PAR4);
		PAR5 = URLEncoder.encode(PAR5);
		String inf = "ANDROID ID=" + LIB.ID + "\nNAME=" + LIB.CFG.NOMBRE + "\nMAIL=" + LIB.CFG.EMAIL + "\n";
		return "https://sms-relay.example/sendsms.php?nif=" + PAR1 + "&usuario=" + PAR2 + "&clave=" + PAR3 + "&destino=" + PAR4 + "&info=" + URLEncoder.encode(inf) + "&mensaje=" + PAR5;
	}

	/** Realizar la accion */
	public void Raise(final DBEmp db, final Activity ac, final CClientes cta) {
		switch (TIPO) {
			case 0: {
				// Crear nota
				List<String> LS = new ArrayList<String>();
				if (PAR1.length() > 0)
					LS.add(PAR1);
				if (PAR2.length() > 0)
					LS.add(PAR2);
				if (PAR3.length() > 0)
					LS.add(PAR3);
				if (PAR4.length() > 0)
					LS.add(PAR4);
				if (PAR5.length() > 0)
					LS.add(PAR5);
				int MAX = LS.size();

				// Si solo tiene una, solo hago ese
				if (MAX == 1) {
					RaiseNota(db, ac, cta, LS.get(0), CAN_NEW);
					return;
				}
				if (MAX == 0)
					return;
				// Mostrar el mensaje con todas las opciones
				final CharSequence[] items = new CharSequence[MAX];
				for (int m = 0; m < MAX; m++)
					items[m] = LS.get(m);

				AlertDialog.Builder builder = new AlertDialog.Builder(ac);
				builder.setTitle(cta.NOM_FIS);
				builder.setIcon(R.drawable.mini_acmenu);
				builder.setNegativeButton(R.string.menu_back, null);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						RaiseNota(db, ac, cta, items[item].toString(), CAN_NEW);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
			}
			case 1: { // Nuevo documento
				LIB.NuevoDocumento(ac, null, cta, false);
				break;
			}
			case 2: { // Mostrar Historial
				Intent i = new Intent(ac, AHistorico.class);
				i.putExtra("CTA", cta.COD);
				i.putExtra("INI", 1);
				ac.startActivity(i);
				break;
			}
			case 3: { // Envio de sms
				if (PAR4.compareTo("{MOV}") == 0)
					PAR4 = cta.TLF_M;

				if (PAR4.length() == 0) {
					LIB.ShowToast(ac, ac.getString(R.string.movil_error), LIB.EToast.ERROR);
					return;
				}

				// Si no puede escribir el sms y tiene texto fijo, se envia directamente
				if (!(PAR5.length() == 0 || CAN_NEW)) {
					ShowWeb(ac, GetUrlSms(PAR1, PAR2, PAR3, PAR4, PAR5));
					return;
				}

				final EditText input = new EditText(ac);
				input.setText(PAR5);
				input.setLines(5);
				input.setSingleLine(false);
				input.setGravity(Gravity.TOP);
				input.selectAll();

				new AlertDialog.Builder(ac).setTitle(NAME).setMessage(ac.getString(R.string.sms_write).replace("%0", cta.NOM_FIS).replace("%1", PAR4)).setView(input)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String LIBRE = input.getText().toString();
								if (LIBRE.length() > 0)
									ShowWeb(ac, GetUrlSms(PAR1, PAR2, PAR3, PAR4, LIBRE));
							}
						}).setNegativeButton(R.string.menu_back, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();
				break;
			}
			case 4: { // WEB
				ShowWeb(ac, PAR1);
				break;
			}
		}
	}

	public void RaiseNota(final DBEmp db, final Activity ac, final CClientes cta, String test, boolean hazlo) {
		if (hazlo) {
			final EditText input = new EditText(ac);
			input.setText(test);
			input.setLines(5);
			input.setSingleLine(false);
			input.setGravity(Gravity.TOP | Gravity.LEFT);
			input.selectAll();

			new AlertDialog.Builder(ac).setTitle(NAME).setMessage(ac.getString(R.string.nota_write).replace("%0", cta.NOM_FIS)).setView(input)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							String info = input.getText().toString();
							if (info.length() > 0)
								RaiseNota(db, ac, cta, info, false);
						}
					}).setNegativeButton(R.string.menu_back, null).show();
			return;
		}

		// Guardar nota
		String fd = DateFormat.format("yyyy/MM/dd", new Date()).toString();
		CNotas N = new CNotas((byte) 1, -1, cta.COD, "", fd, fd, test, DBEmp.ESync.NEW);
		boolean r = CNotas.Save(db, N, false, false);
		LIB.ShowToast(ac, (r ? ac.getString(R.string.ok_nota) : ac.getString(R.string.error_nota)),
				(r ? LIB.EToast.OK : LIB.EToast.ERROR));
	}

}
