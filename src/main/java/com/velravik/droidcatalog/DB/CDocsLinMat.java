/*
 * Encodes one raw-material sub-line of a document line as a fixed-width text record and a list of
 * them as newline-separated records. It parses that text back, silently skipping any record of the
 * wrong length, with unparsable numbers, an empty article or a type outside 0..2. Ordering is by
 * INDEX, then TIPO, then ART.
 */
package com.velravik.droidcatalog.DB;

import android.text.TextUtils;

import com.velravik.droidcatalog.LIB;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

public class CDocsLinMat implements Comparable<CDocsLinMat> {
  /**
   * Record width of 141 characters: index 4, type 1, article 15, name 60, quantity 15, price 15,
   * tax-included flag 1, tax 15, surcharge 15.
   */
  static int MAX_LIN = 4 + 1 + 15 + 60 + 15 + 15 + 1 + 15 + 15;

  public short INDEX = 0;
  public byte TIPO = 0;
  public String ART = "";
  public String NAME = "";
  public double CANT = 0.0;
  public double PRECIO = 0.0;
  public double POR_IVA = 0.0;
  public double POR_REC = 0.0;       //Porcentaje de Rec Equivalencia
  public boolean IVA_INC = false;

  /**
   * Shared number format, created on first use by either Get.
   */
  static DecimalFormat FMT;

  static void CreateFMT() {
    if (FMT != null) return;
    // Sign, 8 integer digits, a point and 5 decimals make 15 characters, so 12.5 becomes
    // "+00000012.50000". A magnitude of 100000000 or more prints extra digits, and that record
    // then fails the length check on reading.
    FMT = new DecimalFormat("+00000000.00000;-00000000.00000");
    // Fixed symbols keep the point as decimal separator whatever the device locale.
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
    symbols.setDecimalSeparator('.');
    symbols.setGroupingSeparator(',');
    FMT.setDecimalFormatSymbols(symbols);
  }

  public CDocsLinMat(short index, String art, String name, byte tipo, double cant, double precio, boolean iva_inc, double porIVA, double porRE) {
    INDEX = index;
    ART = art;
    NAME = name;
    TIPO = tipo;
    CANT = cant;
    PRECIO = precio;
    IVA_INC = iva_inc;
    POR_IVA = porIVA;
    POR_REC = porRE;
  }

  public CBases getBases() {
    return new CBases(CANT, PRECIO, 0, 0, 0, 0, IVA_INC, POR_IVA, POR_REC);
  }

  public static CDocsLinMat Get(String fld) {
    if (fld.length() != MAX_LIN) return null;

    short index;
    byte tipo;
    String art, name;
    double precio, cant, porIVA, porRE;
    boolean IVA_INC;

    if (FMT == null) CreateFMT();

    try {
      index = Short.parseShort(fld.substring(0, 4));
      tipo = Byte.parseByte(fld.substring(4, 5));
      // NUL padding added by Cad is stripped from text fields.
      art = fld.substring(5, 20).replace("\0", "");
      name = fld.substring(20, 80).replace("\0", "");
      cant = FMT.parse(fld.substring(80, 80 + 15)).doubleValue();
      precio = FMT.parse(fld.substring(95, 95 + 15)).doubleValue();
      // Only "1" means tax included.
      IVA_INC = fld.substring(110, 110 + 1).compareTo("1") == 0;
      porIVA = FMT.parse(fld.substring(111, 111 + 15)).doubleValue();
      porRE = FMT.parse(fld.substring(126, 126 + 15)).doubleValue();
    } catch (Exception error) {
      return null;
    }

    if (art.length() <= 0 || tipo < 0 || tipo >= 3) return null;

    return new CDocsLinMat(index, art, name, tipo, cant, precio, IVA_INC, porIVA, porRE);
  }

  public static String Get(CDocsLinMat mat) {
    if (FMT == null) CreateFMT();

    return LIB.StrCero(String.valueOf(mat.INDEX), 4) + String.valueOf(mat.TIPO) +
            Cad(mat.ART, 15) + Cad(mat.NAME, 60) +
            FMT.format(mat.CANT) + FMT.format(mat.PRECIO) + (mat.IVA_INC ? "1" : "0") +
            FMT.format(mat.POR_IVA) + FMT.format(mat.POR_REC);
  }

  /**
   * Removes newlines so the text cannot split a record, pads with NULs and cuts to exactly len
   * characters, truncating longer text.
   */
  static String Cad(String str, int len) {
    return ((str.replace("\n", "") + LIB.Replicate("\0", len)).substring(0, len));
  }

  /**
   * A null list gives "". Records are joined with "\n", with no trailing separator.
   */
  public static String Get(List<CDocsLinMat> mats) {
    String fld = "";

    if (mats == null) return "";

    for (int i = 0, size = mats.size(); i < size; i++) {
      if (i > 0)
        fld += "\n";
      fld += Get(mats.get(i));
    }

    return fld;
  }

  /**
   * Clears the list first and adds only records that parse. An empty field fails the length check,
   * so the list ends up empty.
   */
  public static void Get(List<CDocsLinMat> mats, String field) {
    mats.clear();
    TextUtils.StringSplitter sp = new TextUtils.SimpleStringSplitter('\n');
    sp.setString(field);
    for (String str : sp) {
      CDocsLinMat mat = Get(str);
      if (mat != null)
        mats.add(mat);
    }
  }

  /**
   * Never returns 0 unless INDEX, TIPO and ART all match.
   */
  @Override
  public int compareTo(CDocsLinMat rec) {
    if (INDEX == rec.INDEX) {
      if (TIPO == rec.TIPO) {
        return this.ART.compareTo(rec.ART);
      }
      return (TIPO <= rec.TIPO) ? -1 : 1;
    }
    return (INDEX <= rec.INDEX) ? -1 : 1;
  }
}
