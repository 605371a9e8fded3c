/*
 * Holds one line of a document, keyed by SERIE, NDOC and NLIN in the DOCSLIN table, with a
 * quantity split into loose units, boxes and packs, a price, four discount percentages, tax
 * percentages and a list of raw-material sub-lines. The static methods read, save, renumber and
 * delete rows through DBEmp. Get maps each cursor column, by position, onto the long constructor.
 * That constructor parses the MAT_PRIMA text back into CDocsLinMat objects, and Save writes the
 * list back as text. PutCant fills price, taxes and discounts from an article and a client, then
 * adjusts the type-2 sub-lines to match the new unit count.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.widget.TextView;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("EmptyMethod")
public class CDocsLin implements ITable, ISearch {
  /**
   * Table name used by every static query, save, renumber and delete below.
   */
  static public String TABLE_NAME = "DOCSLIN";

  public byte SECTOR = 0;
  public byte TARIFA = 0;
  public int SERIE = 0;
  public int NDOC = 0;
  public int NLIN = 0;
  /**
   * Persisted flag, stored as 1/0 in the CAMBIADO column, unlike IS_CHANGED.
   */
  public boolean CAMBIADO = false;
  public String ART = "";
  public String NAME = "";
  public String INFO = "";
  /**
   * CANT_C counts boxes of UD_CAJA units and CANT_R counts packs of UD_RET units; getCANT combines
   * them.
   */
  public double CANT_U = 0.0;
  public double CANT_C = 0.0;
  public double CANT_R = 0.0;
  public double UD_CAJA = 0.0;
  public double UD_RET = 0.0;
  public double PRECIO = 0.0;
  public double POR_DTO1 = 0.0;
  public double POR_DTO2 = 0.0;
  public double POR_DTO3 = 0.0;
  public double POR_DTO4 = 0.0;
  /**
   * PutCant sets this to 0 when no special discount applies, 1 when the special found is an offer,
   * and 2 otherwise.
   */
  public byte TPRECIO = 0;
  public byte ESTADO = 0;

  /**
   * Persisted as newline-joined fixed-width records in the MAT_PRIMA column.
   */
  public List<CDocsLinMat> MAT_PRIMA = new ArrayList<>();
  public double POR_IVA = 0.0;
  public double POR_REC = 0.0;
  public boolean IVA_INC = false;
  /**
   * Neither saved nor loaded; only PutCant sets it and CopyThis copies it.
   */
  public boolean IS_CHANGED = false;

  public CDocsLin() {
  }

  /**
   * Parameter order puts u_caja before cant_r, matching the column order Get reads. Records in
   * mat_primas that fail to parse are dropped.
   */
  public CDocsLin(int serie, int ndoc, int lin, String art, String name, double cant_u, double cant_c, double u_caja,
                  double cant_r, double u_ret, double precio, double dto1, double dto2, double dto3, double dto4,
                  byte tprecio, String mat_primas, byte sector, double iva, double rec, boolean incluido, byte tarifa,
                  byte estado, boolean cambiado, String info) {
    SERIE = serie;
    NDOC = ndoc;
    NLIN = lin;
    ART = art;
    NAME = name;
    CANT_U = cant_u;
    CANT_C = cant_c;
    CANT_R = cant_r;
    UD_CAJA = u_caja;
    UD_RET = u_ret;
    PRECIO = precio;
    POR_DTO1 = dto1;
    POR_DTO2 = dto2;
    POR_DTO3 = dto3;
    POR_DTO4 = dto4;
    TPRECIO = tprecio;
    SECTOR = sector;
    TARIFA = tarifa;
    POR_IVA = iva;
    POR_REC = rec;
    IVA_INC = incluido;
    ESTADO = estado;
    CAMBIADO = cambiado;
    INFO = info;

    CDocsLinMat.Get(MAT_PRIMA, mat_primas);
  }

  /**
   * Total in single units, e.g. 2 units + 3 boxes of 12 + 1 pack of 6 = 2 + 36 + 6 = 44.
   */
  public double getCANT() {
    return CANT_U + CANT_C * UD_CAJA + CANT_R * UD_RET;
  }

  public CBases getBases() {
    return new CBases(getCANT(), PRECIO, POR_DTO1, POR_DTO2, POR_DTO3, POR_DTO4, IVA_INC, POR_IVA, POR_REC);
  }

  /**
   * Copies every field. MAT_PRIMA is rebuilt through a serialize-and-parse round trip, so no
   * sub-line object is shared. The round trip cuts ART to 15 and NAME to 60 characters, rounds
   * numbers to 5 decimals and drops records that no longer parse.
   */
  @SuppressWarnings("NullableProblems")
  public void CopyThis(CDocsLin lin) {
    SECTOR = lin.SECTOR;
    TARIFA = lin.TARIFA;
    SERIE = lin.SERIE;
    NDOC = lin.NDOC;
    NLIN = lin.NLIN;
    CAMBIADO = lin.CAMBIADO;
    ART = lin.ART;
    NAME = lin.NAME;
    CANT_U = lin.CANT_U;
    CANT_C = lin.CANT_C;
    CANT_R = lin.CANT_R;
    UD_CAJA = lin.UD_CAJA;
    UD_RET = lin.UD_RET;
    PRECIO = lin.PRECIO;
    POR_DTO1 = lin.POR_DTO1;
    POR_DTO2 = lin.POR_DTO2;
    POR_DTO3 = lin.POR_DTO3;
    POR_DTO4 = lin.POR_DTO4;
    TPRECIO = lin.TPRECIO;
    ESTADO = lin.ESTADO;
    POR_IVA = lin.POR_IVA;
    POR_REC = lin.POR_REC;
    IVA_INC = lin.IVA_INC;
    IS_CHANGED = lin.IS_CHANGED;
    INFO = lin.INFO;

    String str = CDocsLinMat.Get(lin.MAT_PRIMA);
    CDocsLinMat.Get(MAT_PRIMA, str);
  }

  /**
   * Sums base, tax and surcharge over all sub-lines into {base, iva, rec}; an empty list gives
   * three zeros.
   */
  public double[] getImpMatPr() {
    int i, size = MAT_PRIMA.size();
    double base = 0.0;
    double iva = 0;
    double rec = 0;

    for (i = 0; i < size; i++) {
      CDocsLinMat mat = MAT_PRIMA.get(i);
      CBases bas = mat.getBases();
      base += bas.BASE_IMP;
      iva += bas.IMP_IVA;
      rec += bas.IMP_REC;
    }
    return new double[]{base, iva, rec};
  }

  /**
   * Removes every line of the given document.
   */
  static public boolean Delete(DBEmp emp, CDocs doc) {
    return emp.Delete(CDocsLin.TABLE_NAME, "SERIE=? AND NDOC=?",
            new String[]{String.valueOf(doc.SERIE), String.valueOf(doc.NDOC)});
  }

  static public boolean Delete(DBEmp emp, CDocsLin lin) {
    return emp.Delete(CDocsLin.TABLE_NAME, "SERIE=? AND NDOC=? AND NLIN=?",
            new String[]{String.valueOf(lin.SERIE), String.valueOf(lin.NDOC), String.valueOf(lin.NLIN)});
  }

  static public int DeleteAll(DBEmp emp) {
    return emp.DeleteAll(CDocsLin.TABLE_NAME);
  }

  /**
   * SIG returns the first line after nlin and ANT the last one before it, each limited to one row.
   * ID returns the exact line, or all lines of the document when nlin is empty. Null keys become
   * "" so no bound argument is null. For any other mode, the where clause, arguments, order and
   * limit all stay null when passed to emp.Get.
   */
  static public CDocsLin[] Get(DBEmp emp, String serie, String ndoc, String nlin, EReadMaster mode, int nArticulos) {
    String whereClause = null;
    String[] whereArgs = null;
    String orderBy = null;
    String limit = null;

    if (serie == null)
      serie = "";
    if (ndoc == null)
      ndoc = "";
    if (nlin == null)
      nlin = "";

    final List<CDocsLin> lineas = new ArrayList<>();
    DBEmp.IOnCursor iOnCursor = new DBEmp.IOnCursor() {
      @Override
      public void onCursor(Cursor cursor) {
        // Indexes follow the columns array below: 7 is UD_CAJA, 8 is CANT_R, and POR_DTO fills
        // POR_DTO1. Boolean columns count as true only when they hold 1.
        CDocsLin doclin = new CDocsLin(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getString(3),
                cursor.getString(4), cursor.getDouble(5), cursor.getDouble(6), cursor.getDouble(7), cursor.getDouble(8),
                cursor.getDouble(9), cursor.getDouble(10), cursor.getDouble(11), cursor.getDouble(12), cursor.getDouble(13),
                cursor.getDouble(14), (byte) cursor.getInt(15), cursor.getString(16), (byte) cursor.getInt(17),
                cursor.getDouble(18), cursor.getDouble(19), (cursor.getInt(20) == 1), (byte) cursor.getInt(21),
                (byte) cursor.getInt(22), (cursor.getInt(23) == 1), cursor.getString(24));
        lineas.add(doclin);
      }
    };
    switch (mode) {
      case SIG:
        whereClause = "SERIE=? AND NDOC=? AND NLIN>?";
        whereArgs = new String[]{serie, ndoc, nlin};
        orderBy = "NLIN ASC";
        limit = "1";
        break;

      case ANT:
        whereClause = "SERIE=? AND NDOC=? AND NLIN<?";
        whereArgs = new String[]{serie, ndoc, nlin};
        orderBy = "NLIN DESC";
        limit = "1";
        break;

      case ID:
        if (nlin.length() > 0) {
          whereClause = "SERIE=? AND NDOC=? AND NLIN=?";
          whereArgs = new String[]{serie, ndoc, nlin};
        } else {
          whereClause = "SERIE=? AND NDOC=?";
          whereArgs = new String[]{serie, ndoc};
        }
        break;
    }
    // Changing this order requires changing every index in onCursor.
    String[] columns = {"SERIE", "NDOC", "NLIN", "ART", "NAME", "CANT_U", "CANT_C", "UD_CAJA", "CANT_R", "UD_RET",
            "PRECIO", "POR_DTO", "POR_DTO2", "POR_DTO3", "POR_DTO4", "TPRECIO", "MAT_PRIMA", "SECTOR", "POR_IVA",
            "POR_REC", "IVA_INC", "TARIFA", "ESTADO", "CAMBIADO", "INFO"};
    emp.Get(CDocsLin.TABLE_NAME, columns, whereClause, whereArgs, orderBy, limit, iOnCursor, false);

    // An array of exactly the list's size is filled and returned; no match gives an empty array.
    CDocsLin[] docs = new CDocsLin[lineas.size()];
    return lineas.toArray(docs);
  }

  static public boolean Save(DBEmp emp, CDocsLin lin, boolean is_insert) {
    // A null line returns false without touching the database.
    if (lin == null) return false;

    ContentValues cv = new ContentValues();

    cv.put("SERIE", lin.SERIE);
    cv.put("NDOC", lin.NDOC);
    cv.put("NLIN", lin.NLIN);
    cv.put("ART", lin.ART);
    cv.put("NAME", lin.NAME);
    cv.put("CANT_U", lin.CANT_U);
    cv.put("CANT_C", lin.CANT_C);
    cv.put("CANT_R", lin.CANT_R);
    cv.put("UD_CAJA", lin.UD_CAJA);
    cv.put("UD_RET", lin.UD_RET);
    cv.put("PRECIO", lin.PRECIO);
    cv.put("POR_DTO", lin.POR_DTO1);
    cv.put("POR_DTO2", lin.POR_DTO2);
    cv.put("POR_DTO3", lin.POR_DTO3);
    cv.put("POR_DTO4", lin.POR_DTO4);
    cv.put("TPRECIO", lin.TPRECIO);
    // Sub-lines are stored as text, and the constructor parses them back on read.
    cv.put("MAT_PRIMA", CDocsLinMat.Get(lin.MAT_PRIMA));
    cv.put("SECTOR", lin.SECTOR);
    cv.put("TARIFA", lin.TARIFA);
    // Booleans are written as 1/0 because Get tests them with == 1.
    cv.put("IVA_INC", lin.IVA_INC ? 1 : 0);
    cv.put("POR_IVA", lin.POR_IVA);
    cv.put("POR_REC", lin.POR_REC);
    cv.put("ESTADO", lin.ESTADO);
    cv.put("CAMBIADO", lin.CAMBIADO ? 1 : 0);
    cv.put("INFO", lin.INFO);

    String where = is_insert ? "SERIE=? AND NDOC=? AND NLIN=?" : null;
    return emp.Save(CDocsLin.TABLE_NAME, cv, where, new String[] {String.valueOf(lin.SERIE), String.valueOf(lin.NDOC), String.valueOf(lin.NLIN)});
  }

  /**
   * Renumbers one line by rewriting only its NLIN key; the other columns stay untouched.
   */
  static public boolean ChangeLin(DBEmp emp, int serie, int ndoc, int orgLin, int newLin) {
    ContentValues cv = new ContentValues();
    cv.put("NLIN", newLin);
    return emp.Update(CDocsLin.TABLE_NAME, cv, "SERIE=? AND NDOC=? AND NLIN=?",
            new String[] {String.valueOf(serie), String.valueOf(ndoc), String.valueOf(orgLin)});
  }

  /**
   * mini picks the thumbnail TLOGO, otherwise the full LOGO. The result is null unless the lookup
   * returns exactly one image.
   */
  public byte[] GetImage(DBEmp emp, boolean mini) {
    byte[] img;
    if (mini) {
      CImg[] imgs = CImg.Get(emp, CImg.EType.ARTICULOS, ART, true, true);
      img = (imgs != null && imgs.length == 1) ? imgs[0].TLOGO : null;
    } else {
      CImg[] imgs = CImg.Get(emp, CImg.EType.ARTICULOS, ART, false, true);
      img = (imgs != null && imgs.length == 1) ? imgs[0].LOGO : null;
    }
    return img;
  }

  /**
   * Sets quantities, taxes, price and discounts for article art sold to client cli. Raw-material
   * sub-lines change only when the article has modifiers.
   */
  public void PutCant(CArticulos art, CClientes cli, double cant_u, double cant_c, double cant_r, DBEmp emp, String sFecha) {
    // Previous loose-unit count, used later to work out how many units were added or removed.
    double cant = CANT_U;

    UD_CAJA = art.UCAJA;
    UD_RET = art.URET;
    CANT_U = cant_u;
    CANT_C = cant_c;
    CANT_R = cant_r;

    // The tax record is cached on the article. The client's tax code takes precedence over the
    // article's.
    if (art.IVA_TAG == null) {
      String cCodIva = !TextUtils.isEmpty(cli.TIVA) ? cli.TIVA : art.TIVA;
      CIVA[] ivas = CIVA.Get(emp, cCodIva, EReadMaster.ID, 0, true);
      art.IVA_TAG = (ivas != null && ivas.length == 1) ? ivas[0] : null;
    }
    // The price is set only inside the tax branch, so with no tax record it stays 0 unless a
    // special price replaces it.
    double precio = 0;

    if (art.IVA_TAG == null) {
      POR_IVA = 0.0;
      POR_REC = 0.0;
      IVA_INC = false;
    } else {
      POR_IVA = art.IVA_TAG.IVA;
      // The surcharge applies only for REGIMEN 1.
      if (cli.REGIMEN == 1)
        POR_REC = art.IVA_TAG.REC;
      else
        POR_REC = 0.0;
      // Tariffs 0, 1 and 2 pick PR1, PR2 or PR3 and the matching tax-included flag. Any other
      // tariff leaves the price at 0 and IVA_INC at its previous value.
      if (cli.TARIFA == 0) {
        IVA_INC = art.IVA_TAG.IVAINC_1;
        precio = art.PR1;
      } else if (cli.TARIFA == 1) {
        IVA_INC = art.IVA_TAG.IVAINC_2;
        precio = art.PR2;
      } else if (cli.TARIFA == 2) {
        IVA_INC = art.IVA_TAG.IVAINC_3;
        precio = art.PR3;
      }
    }
    double dto1 = 0.0;
    double dto2 = 0.0;
    double dto3 = 0.0;
    double dto4 = 0.0;
    byte tprecio = 0;

    // The special-discount lookup uses the same total units as getCANT().
    double cant_tot = cant_u + (cant_c * art.UCAJA) + (cant_r * art.URET);
    CDtosEsp dto_esp = CDtosEsp.Find(art, cli, cant_tot, emp, sFecha);

    // A discount-type special keeps the tariff price and applies its four percentages. Any other
    // special replaces the price with IMP_ESP and leaves the discounts at 0.
    if (dto_esp != null) {
      if (dto_esp.IsDto()) {
        dto1 = dto_esp.POR_DTO1;
        dto2 = dto_esp.POR_DTO2;
        dto3 = dto_esp.POR_DTO3;
        dto4 = dto_esp.POR_DTO4;
      } else {
        precio = dto_esp.IMP_ESP;
      }
      tprecio = (byte) (dto_esp.OFERTA ? 1 : 2);
    }

    TARIFA = cli.TARIFA;
    SECTOR = art.SECTOR;
    // With no special found, all four discounts are reset to 0.
    POR_DTO1 = dto1;
    POR_DTO2 = dto2;
    POR_DTO3 = dto3;
    POR_DTO4 = dto4;
    PRECIO = precio;
    TPRECIO = tprecio;

    IS_CHANGED = true;

    // Articles with no modifiers return here, so MAT_PRIMA is left unchanged.
    if (art.MODS_TAG == null) return;

    int mod, size, found;
    CArtMod[] mods = art.MODS_TAG;
    int nmods = mods.length;

    if (nmods <= 0) return;

    double total = getCANT();

    // Drops sub-lines whose INDEX exceeds the new unit total; with a total of 3, a sub-line with
    // INDEX 5 goes. The loop walks backwards so each removal cannot shift an entry not yet
    // visited.
    for (mod = MAT_PRIMA.size() - 1; mod >= 0; mod--) {
      CDocsLinMat mat_libre = MAT_PRIMA.get(mod);
      if (mat_libre.INDEX > total)
        MAT_PRIMA.remove(mod);
    }

    // Only loose units count: going from 2 to 5 gives +3, from 5 to 2 gives -3, and box or pack
    // changes give 0.
    double inc = cant_u - cant;
    for (mod = 0; mod < nmods; mod++) {
      CArtMod artmod = mods[mod];
      // Only type-2 modifiers are handled. Every sub-line with INDEX 0 and the same type and
      // article gets the increment.
      if (artmod.TIPO == 2) {
        found = 0;
        size = MAT_PRIMA.size();
        for (int i = 0; i < size; i++) {
          CDocsLinMat mat_libre = MAT_PRIMA.get(i);
          if (mat_libre.INDEX == 0 && mat_libre.TIPO == artmod.TIPO && mat_libre.ART.compareTo(artmod.ADDART) == 0) {
            mat_libre.CANT += inc;
            found = 1;
          }
        }
        // With no match, a new INDEX 0 sub-line is added whose quantity equals inc, which may be
        // zero or negative.
        if (found == 0) {
          //Genera la línea de la materia prima
          double porIVA, porRE;
          boolean IVA_INC;
          CIVA pIVA;

          // An empty modifier tax code means no tax. A code equal to the article's reuses its
          // cached record; any other code is looked up.
          pIVA = art.IVA_TAG;
          if (TextUtils.isEmpty(artmod.TIVA)) {
            pIVA = null;
          } else if (pIVA == null || artmod.TIVA.compareTo(pIVA.COD) != 0) {
            CIVA[] ivas = CIVA.Get(emp, artmod.TIVA, EReadMaster.ID, 0, true);
            pIVA = (ivas != null && ivas.length == 1) ? ivas[0] : null;
          }

          if (pIVA != null) {
            // Same tariff-to-flag mapping as the main line, except that other tariffs give false
            // here.
            if (cli.TARIFA == 0)
              IVA_INC = pIVA.IVAINC_1;
            else if (cli.TARIFA == 1)
              IVA_INC = pIVA.IVAINC_2;
            else if (cli.TARIFA == 2)
              IVA_INC = pIVA.IVAINC_3;
            else
              IVA_INC = false;
            porIVA = pIVA.IVA;
            if (cli.REGIMEN == 1)
              porRE = pIVA.REC;
            else
              porRE = 0;
          } else {
            IVA_INC = false;
            porIVA = 0;
            porRE = 0;
          }
          CDocsLinMat mat_libres = new CDocsLinMat((short) 0, artmod.ADDART, artmod.NAME, artmod.TIPO, inc, artmod.PRECIO, IVA_INC, porIVA, porRE);
          MAT_PRIMA.add(mat_libres);
        }
      }
    }
  }

  public boolean IsThisLine(String cart, boolean todosestados) {
    if (ART.compareTo(cart) != 0)
      return false;
    if (todosestados)
      return true;
    return ESTADO <= 1;
  }

  public boolean HasDto() {
    return (POR_DTO1 != 0 || POR_DTO2 != 0 || POR_DTO3 != 0 || POR_DTO4 != 0);
  }

  /**
   * Joins the non-zero discounts with "+" and adds " %". With fmt "0.##", discounts 10, 0, 5, 0
   * give "10+5 %"; no discounts give "".
   */
  public String getDtoStr(DecimalFormat fmt) {
    String sDto = "";

    if (POR_DTO1 != 0)
      sDto += fmt.format(POR_DTO1);

    if (POR_DTO2 != 0)
      sDto += ((sDto.length() > 0) ? "+" : "") + fmt.format(POR_DTO2);

    if (POR_DTO3 != 0)
      sDto += ((sDto.length() > 0) ? "+" : "") + fmt.format(POR_DTO3);

    if (POR_DTO4 != 0)
      sDto += ((sDto.length() > 0) ? "+" : "") + fmt.format(POR_DTO4);

    return (sDto.length() == 0) ? sDto : sDto + " %";
  }

  public static String GetMysqlFields() {
    return "";
  }

  public static CDocsLin CreateFromMysql(ResultSet cursor, DBEmp.ESync sync) {
    return null;
  }

  @Override
  public void CreateContextMenu(Activity confirm, ContextMenu menu, Resources res) {
  }

  @Override
  public void SelectMenu(Activity mdi, Resources res, int item) {
  }

  @Override
  public ISearch[] Search(DBEmp emp, String code1, String code2, String code3, int nitems) {
    return null;
  }

  @Override
  public boolean F2WithImage() {
    return false;
  }

  @Override
  public byte[] GetLogo(DBEmp emp) {
    return null;
  }

  @Override
  public boolean Read(DBEmp emp, DBEmp empSync, Map<String, String> result, Map<String, String> fields_search) {
    return false;
  }

  @Override
  public boolean ReadNext(DBEmp emp, DBEmp empSync, boolean next, Map<String, String> result, Map<String, String> fields_search) {
    return false;
  }

  /**
   * Returns the table name as a literal rather than reading TABLE_NAME.
   */
  @Override
  public String GetTableSync() {
    return "DOCSLIN";
  }

  @Override
  public String GetCode1() {
    return null;
  }

  @Override
  public String GetCode2() {
    return null;
  }

  @Override
  public String GetCode3() {
    return null;
  }

  @Override
  public String GetInfoCode(Resources res) {
    return null;
  }

  @Override
  public String GetInfo1(Resources res) {
    return null;
  }

  @Override
  public String GetInfo2(Resources res) {
    return null;
  }

  @Override
  public String GetInfo3(Resources res) {
    return null;
  }

  @Override
  public String GetInfo(DBEmp emp, String locale) {
    return null;
  }

  @Override
  public boolean HasCss() {
    return false;
  }

  @Override
  public void CSS(TextView code1, TextView code2, TextView info1, TextView info2) {
  }

  @Override
  public CMasterCol[] GetCols(Resources res, boolean to_net) {
    return null;
  }

  @Override
  public boolean Save(DBEmp emp, DBEmp empSync, Map<String, String> values) {
    return false;
  }

  @Override
  public boolean Delete(DBEmp emp, DBEmp empSync) {
    return false;
  }
}
