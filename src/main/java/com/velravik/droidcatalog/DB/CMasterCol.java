/*
 * Describes one editable column of a master form: its type, formatting flags, numeric range, bound
 * Android widgets and optional event handlers. Validate reads the bound EditText according to TIPO
 * and, when transform is set, may rewrite the widget text through LIB.StrCero, DEFAULT_TXT or a
 * zeroed date before judging it. Finish and the three Raise methods pass events on to ON_FINISH
 * and ON_MASTER when these are set, handing this column to ON_MASTER. The text, date and numeric
 * branches of Validate use VEDIT without a null check, so columns of those types need an EditText
 * bound before validation.
 */
package com.velravik.droidcatalog.DB;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.velravik.droidcatalog.AMaster;
import com.velravik.droidcatalog.LIB;

public class CMasterCol {

	public enum EMasterType {
		TEXT,
		PHONE,
		DATE,
		EMAIL,
		DIR,
		BOOL,
		COMBO,
		INT,
		REAL,
		NEXT_TWO,
		IMAGE,
		CATEGORY,
		BOTON,
		LABEL
	}

	public interface OnFinish {
		public void Finish(Context t, DBEmp db, DBEmp copy, View[] view);
	}

	public interface OnAutoComplete {
		public String[] GetArray(DBEmp db);
	}

	public EMasterType TIPO = EMasterType.TEXT;
	public String NAME = "";
	public String DEFAULT_TXT = "";
	/**
	 * STR_CERO makes Validate with transform rewrite the text through LIB.StrCero to SIZE
	 * characters, and STR_VACIO extends that rewrite to empty text.
	 */
	public boolean STR_CERO = false;
	public boolean AUTO_SIZE = false;
	public boolean STR_VACIO = false;
	public int SIZE = 0;
	public int LABEL = -1;
	public int MAX_LINES = 1;
	/**
	 * When MIN and MAX are both zero, INT and REAL values skip the range check. Any other pair
	 * bounds the parsed value inclusively.
	 */
	public double MIN = 0;
	public double MAX = 0;
	public int COMBO = -1;
	public ITable DBINFO = null;
	public OnAutoComplete AUTO = null;
	public EditText VEDIT = null;
	public CheckBox VCHECK = null;
	public Spinner VCOMBO = null;
	public View BOT = null;
	View[] VIEWS = null;

	public AdapterView.OnItemSelectedListener ON_COMBO_CHANGE = null;
	public AMaster.OnMaster ON_MASTER = null;
	public OnFinish ON_FINISH = null;

	/**
	 * The handler runs first and receives the argument array. VIEWS is stored afterwards, even
	 * when no handler is set.
	 */
	public void Finish(Context t, DBEmp db, DBEmp copy, View[] view) {
		if (ON_FINISH != null) {
			ON_FINISH.Finish(t, db, copy, view);
		}
		VIEWS = view;
	}

	/**
	 * Returns false only when mandatory text is empty or a number fails to parse or falls out of
	 * range. DATE, and every type not listed, always pass.
	 */
	public boolean Validate(Context t, boolean mandatory, boolean transform) {
		int len, years, months, days;
		String ret, info;
		int[] data;

		switch (TIPO) {
		case PHONE:
		case EMAIL:
		case TEXT:
		case DIR:
			ret = VEDIT.getText().toString();
			len = ret.length();
			if (transform) {
				// Empty text is rewritten only when STR_VACIO is also set. Non-empty text is
				// rewritten whenever its length differs from SIZE, so "42" with SIZE 5 goes
				// through LIB.StrCero. The length is recomputed so that the mandatory check sees
				// the rewritten text.
				if (STR_CERO) {
					if (len == 0) {
						if (STR_VACIO) {
							ret = LIB.StrCero(ret, SIZE);
							len = ret.length();
							VEDIT.setText(ret);
						}
					} else if (len != SIZE) {
						ret = LIB.StrCero(ret, SIZE);
						len = ret.length();
						VEDIT.setText(ret);
					}
				}
			}
			if (mandatory) {
				if (len == 0) {
					return false;
				}
				return true;
			}
			return true;
		case DATE:
			ret = VEDIT.getText().toString();
			data = LIB.Date2Array(ret);
			years = data[0];
			months = data[1];
			days = data[2];
			// Any text whose three parts from LIB.Date2Array are all zero is shown as
			// "00/00/0000". A date never fails validation.
			if (years == 0 && months == 0 && days == 0) {
				if (ret.compareTo("00/00/0000") != 0) {
					VEDIT.setText("00/00/0000");
				}
			}
			return true;
		case INT:
		case REAL:
			boolean int_val = false;
			if (TIPO == EMasterType.INT) {
				int_val = true;
			}
			info = VEDIT.getText().toString();
			len = info.length();
			// Without transform, empty numeric text counts as valid. With transform it becomes
			// DEFAULT_TXT, which is then parsed below, so that default must itself be a number in
			// range for Validate to pass.
			if (len == 0) {
				if (transform) {
					ret = DEFAULT_TXT;
					if (transform) {
						if (STR_VACIO) {
							if (STR_CERO) {
								ret = LIB.StrCero(ret, SIZE);
							}
						}
					}
					VEDIT.setText(ret);
				} else {
					return true;
				}
			} else {
				ret = info;
				if (transform) {
					if (STR_CERO) {
						len = info.length();
						if (len != SIZE) {
							ret = LIB.StrCero(info, SIZE);
							VEDIT.setText(ret);
						}
					}
				}
			}
			// Checks that the text parses as a number inside MIN..MAX when a range is declared
			try {
				double v;
				if (int_val) {
					v = Integer.parseInt(ret);
				} else {
					v = Double.parseDouble(ret);
				}
				// Example: with MIN 0 and MAX 99999, "100000" returns false. With INT, text such
				// as "1.5" makes Integer.parseInt throw, which also returns false.
				if ((MIN != 0 || MAX != 0) && (v < MIN || v > MAX)) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		default:
			return true;
		}
	}

	/**
	 * BOT is not counted, so a column with only a button reports no control.
	 */
	public boolean HasControl() {
		return (VEDIT != null || VCHECK != null || VCOMBO != null);
	}

	/**
	 * Each Raise method does nothing while ON_MASTER is null.
	 */
	public void RaiseOnKey(Context t, DBEmp db, DBEmp copy, ITable org, boolean new_one) {
		if (ON_MASTER != null) {
			ON_MASTER.OnKey(t, this, db, copy, org, new_one);
		}
	}

	public void RaiseOnRead(Context t, DBEmp db, DBEmp copy, ITable org, boolean new_one) {
		if (ON_MASTER != null) {
			ON_MASTER.OnRead(t, this, db, copy, org, new_one);
		}
	}

	public void RaiseOnDelete(Context t, DBEmp db, DBEmp copy, ITable org) {
		if (ON_MASTER != null) {
			ON_MASTER.OnDelete(t, this, db, copy, org);
		}
	}

}
