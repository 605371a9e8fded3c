/*
 * Maps customer-account rows of table CTAS to and from CClientes objects and plugs them into the
 * app's generic master screens through ITable and ISearch. Static Get builds a where/order/limit
 * triple from an EReadMaster mode and hands it to DBEmp.Get, whose cursor callback rebuilds one
 * object per row, either from a 10-column short projection for searches or from all 29 columns.
 * Edit screens move data through two string maps: Read and ReadNext load a row, copy it into this
 * instance with CopyThis and publish it with RPut, while Save(DBEmp, DBEmp, Map) parses the maps
 * back and writes by COD. CreateFromMysql and GetMysqlFields share one column order for importing
 * rows from a remote ResultSet.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.ContextMenu;
import android.widget.TextView;

import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

public class CClientes implements ITable, ISearch {
    /**
     * Table name used by every static query, save and delete below.
     */
    public static String TABLE_NAME = "CTAS";
    public static int getMasterIndex() { return 2;}
    public String COD = "";
    public String NOM_FIS = "";
    public String NOM_COM = "";
    public String NIF_CLI = "";
    public String CONTACTO = "";
    public String POLIG_IND = "";
    public String OBSERV = "";
    public String TIVA = "";  //Extiende CIVA
    public String ZONA = "";  //Extiende CZonas
    public String FPAGO = ""; //Extiende CFpago
    public String PAIS = "";
    public String COD_POSTAL = "";
    public String PROVINCIA = "";
    public String POBLACION = "";
    public String DIR = "";
    public String EMAIL = "";
    public String TLF_1 = "";
    public String TLF_2 = "";
    public String TLF_M = "";
    public String TLF_F = "";
    public String BNAME = "";
    public String BCTA = "";
    public String INFO = "";
    public String GP1 = "";
    /**
     * Not written by either Save method; set only through the full constructor, from the cursor's
     * SYNC column or the caller's value.
     */
    public DBEmp.ESync SYNC = DBEmp.ESync.NONE;
    public byte REGIMEN = (byte) 0;
    /**
     * Starts at 1 while the other byte fields start at 0, so a new record that is never edited is
     * saved with TARIFA 1.
     */
    public byte TARIFA = 1;
    public int ORD_RUTA = 0;
    public byte TIPO = 0;
    /**
     * Marks this instance as a search source that adds a leading "all" entry; read by Search.
     */
    public boolean ADD_ALL = false;
    public CClientes() {}

    /**
     * Fills only the fields of the short search projection; every other field keeps its default
     * ("" or 0).
     */
    public CClientes(String cod, String nFis, String nCom, String info, String email, String tlf1, String tlf2, String tlfm, String tlff, String gp1) {
        COD = cod;
        NOM_FIS = nFis;
        NOM_COM = nCom;
        EMAIL = email;
        TLF_1 = tlf1;
        TLF_2 = tlf2;
        TLF_M = tlfm;
        TLF_F = tlff;
        INFO = info;
        GP1 = gp1;
    }

    /**
     * Parameter order matches the 29 columns requested by Get's full projection, so cursor index n
     * goes to parameter n+1.
     */
    public CClientes(String cod, String nFis, String nCom, String nifCli, String contacto, String poligInd, String observ, String tiVa, String zona, String fpago,
                     String pais, String codPostal, String provincia, String poblacion, String dir, String email, String tlf1, String tlf2,
                     String tlfm, String tlff, String bName, String bCta, String info, byte regimen, byte tarifa, int ordRuta, byte tipo, DBEmp.ESync sync, String gp1) {
        SYNC = sync;
        COD = cod;
        NOM_FIS = nFis;
        NOM_COM = nCom;
        NIF_CLI = nifCli;
        CONTACTO = contacto;
        POLIG_IND = poligInd;
        OBSERV = observ;
        TIVA = tiVa;
        ZONA = zona;
        FPAGO = fpago;
        PAIS = pais;
        COD_POSTAL = codPostal;
        PROVINCIA = provincia;
        POBLACION = poblacion;
        DIR = dir;
        EMAIL = email;
        TLF_1 = tlf1;
        TLF_2 = tlf2;
        TLF_M = tlfm;
        TLF_F = tlff;
        BNAME = bName;
        BCTA = bCta;
        INFO = info;
        TIPO = tipo;
        GP1 = gp1;
        REGIMEN = regimen;
        TARIFA = tarifa;
        ORD_RUTA = ordRuta;
    }

    /**
     * Reads columns by 1-based position in the order of GetMysqlFields: 23 strings, then REGIMEN,
     * TARIFA, ORD_RUTA and TIPO as ints at positions 24 to 27 (REGIMEN, TARIFA and TIPO cut to
     * byte), then GP1 at 28, which is passed after sync because the constructor takes GP1 last.
     */
    public static CClientes CreateFromMysql(ResultSet rs, DBEmp.ESync sync) {
        try {
            return new CClientes(rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                    rs.getString(6), rs.getString(7), rs.getString(8), rs.getString(9), rs.getString(10), rs.getString(11),
                    rs.getString(12), rs.getString(13), rs.getString(14), rs.getString(15), rs.getString(16), rs.getString(17),
                    rs.getString(18), rs.getString(19), rs.getString(20), rs.getString(21), rs.getString(22), rs.getString(23),
                    (byte) rs.getInt(24), (byte) rs.getInt(25), rs.getInt(26), (byte) rs.getInt(27), sync, rs.getString(28));
        }catch (Exception e) {

            // Any failure while reading, such as a missing column or a closed result set, yields
            // null instead of an exception, so callers must check for null.
            return null;
        }
    }
    
    /**
     * The placeholder row has an empty COD and shows the shared "all" text as its fiscal name,
     * which is what GetInfo1 returns.
     */
    public CClientes(boolean addAll) {
        ADD_ALL = addAll;
        NOM_FIS = CHistoricoFil.ALL_STR;
    }

    //DELETE
    public static boolean Delete(DBEmp emp, CClientes empresa, boolean syncDel) { return emp.Delete(TABLE_NAME, "COD=?", new String[] { empresa.COD }, syncDel); }
    /**
     * Returns whatever count DBEmp.DeleteAll reports.
     */
    public static int DeleteAll(DBEmp emp) { return emp.DeleteAll(TABLE_NAME); }

    //QUERY
    public static CClientes[] Get(DBEmp emp, String where2, EReadMaster read, String zona, int limit, boolean addAll, boolean readOnly) {
        // A null key is treated as empty so the length checks and the SIG/ANT parameters never see
        // null.
        if(where2 == null) where2 = "";
        String where = null;
        String order = null;
        String[] parms = null;
        String lim = null;
        boolean shortCols = false;
        switch (read) {
            case ID:
                // With a key, exactly one COD is matched; with no key, no filter is set and the
                // limit argument is passed as text instead.
                if(where2.length() > 0) {
                    where = "COD=?";
                    parms = new String[] { where2 };
                } else lim = String.valueOf(limit);
                break;
            case SIG:
                where = "COD>?";
                parms = new String[] { where2};
                order = "COD ASC";
                lim = "1";
                break;
            case ANT:
                where = "COD<?";
                parms = new String[] { where2 };
                order = "COD DESC";
                lim = "1";
                break;
            case BUS:
                // Search only needs the columns shown in a result list, so it switches to the
                // 10-column projection.
                shortCols = true;
                String zonaWhere = null;
                String[] zonaParms = null;
                if(zona != null && zona.length() > 0) {
                    zonaWhere = "ZONA=?";
                    zonaParms = new String[] {zona};
                }
                // The optional ZONA filter is combined by CWhereRet with a text search over fiscal
                // name, trade name, code and INFO; the where, parameters and limit come back
                // already built.
                CWhereRet ret = CWhereRet.CreateWhere(zonaWhere, zonaParms,
                        new String[] {"NOM_FIS", "NOM_COM", "COD", "INFO"}, where2, limit);
                where = ret.Where;
                parms = ret.WhereParms;
                lim = ret.Limit;
                break;
        }

        // Copied into a final local so the anonymous callback can read it.
        final boolean shorRow = shortCols;
        final ArrayList<CClientes> emps = new ArrayList<>();
        DBEmp.IOnCursor onRow = new DBEmp.IOnCursor() {
            @Override
            public void onCursor(Cursor row) {
                // The branch must agree with the column list chosen below: the short list has 10
                // columns read by index 0 to 9, the full one 29 columns with REGIMEN to TIPO at 23
                // to 26, SYNC at 27 converted by DBEmp.Code2Sync and GP1 at 28.
                CClientes emp = shorRow ? new CClientes(row.getString(0), row.getString(1), row.getString(2),
                        row.getString(3), row.getString(4), row.getString(5), row.getString(6), row.getString(7),
                        row.getString(8), row.getString(9))
                :new CClientes(row.getString(0), row.getString(1), row.getString(2),
                        row.getString(3), row.getString(4), row.getString(5), row.getString(6), row.getString(7),
                    row.getString(8), row.getString(9), row.getString(10), row.getString(11),row.getString(12),
                    row.getString(13), row.getString(14), row.getString(15), row.getString(16), row.getString(17),
                    row.getString(18),row.getString(19),row.getString(20),row.getString(21), row.getString(22),
                    (byte) row.getInt(23), (byte) row.getInt(24), row.getInt(25), (byte) row.getInt(26), DBEmp.Code2Sync(row.getInt(27)), row.getString(28));
                // Rows are appended in cursor order after any placeholder, so the order of the
                // returned array follows the query's order clause.
                emps.add(emp);
            }
        };
        // The placeholder "all" entry is only prepended to the first page (no offset); Search then
        // asks the next page one row earlier, since that entry took one of the paged slots.
        if(addAll && limit == 0)
            emps.add(new CClientes(true));

        // Reading only the columns that are needed keeps search rows light; swapping either list
        // without changing the callback above would shift every field.
        emp.Get(TABLE_NAME, shortCols ? new String[] {"COD", "NOM_FIS", "NOM_COM", "INFO", "EMAIL", "TLF_1",
                    "TLF_2", "TLF_M", "TLF_F", "GP1"}: new String[]{"COD", "NOM_FIS", "NOM_COM", "NIF_CLI", "CONTACTO", "POLIG_IND", "OBSERV", "TIVA", "ZONA",
                "FPAGO", "PAIS", "COD_POSTAL", "PROVINCIA", "POBLACION", "DIR", "EMAIL", "TLF_1", "TLF_2", "TLF_M",
                "TLF_F", "BNAME", "BCTA", "INFO", "REGIMEN", "TARIFA", "ORD_RUTA", "TIPO", "SYNC", "GP1"},
                where, parms, order, lim, onRow, readOnly);
        // Returns an empty array, not null, when nothing matches and no placeholder was added.
        return emps.toArray(new CClientes[emps.size()]);
    }

    //SAVE
    public static boolean Save(DBEmp emp, CClientes empresa, boolean update, boolean syncAdd) {
        // A null record is refused before any database work.
        if (empresa == null) return false;
        else {
            ContentValues data = new ContentValues();
            data.put("COD",empresa.COD);
            data.put("NOM_COM",empresa.NOM_COM);
            data.put("NOM_FIS",empresa.NOM_FIS);
            data.put("NIF_CLI",empresa.NIF_CLI);
            data.put("CONTACTO",empresa.CONTACTO);
            data.put("POLIG_IND",empresa.POLIG_IND);
            data.put("OBSERV",empresa.OBSERV);
            data.put("TIVA",empresa.TIVA);
            data.put("ZONA",empresa.ZONA);
            data.put("FPAGO",empresa.FPAGO);
            data.put("GP1",empresa.GP1);
            data.put("PAIS",empresa.PAIS);
            data.put("COD_POSTAL",empresa.COD_POSTAL);
            data.put("PROVINCIA",empresa.PROVINCIA);
            data.put("POBLACION",empresa.POBLACION);
            data.put("DIR",empresa.DIR);
            data.put("EMAIL",empresa.EMAIL);
            data.put("TLF_1",empresa.TLF_1);
            data.put("TLF_2",empresa.TLF_2);
            data.put("TLF_M",empresa.TLF_M);
            data.put("TLF_F",empresa.TLF_F);
            data.put("BNAME",empresa.BNAME);
            data.put("BCTA",empresa.BCTA);
            data.put("INFO",empresa.INFO);
            data.put("REGIMEN",empresa.REGIMEN);
            data.put("TARIFA",empresa.TARIFA);
            data.put("ORD_RUTA",empresa.ORD_RUTA);
            data.put("TIPO",empresa.TIPO);
            // With update the row is matched by COD; otherwise the where clause is null and the
            // COD parameter is passed anyway. SYNC is not among the written values.
            return emp.Save(TABLE_NAME, data, update ? "COD=?" : null, new String[] {String.valueOf(empresa.COD)}, syncAdd);
        }
    }

    //METHODS
    public CMasterCol[] GetCols(Resources res, boolean filtro) {
        // In filter mode only the code column is offered, with its width taken from the current
        // LIB settings.
        if(filtro)
            return new CMasterCol[] {CUtilCols.CreateTxt("COD", R.string.master_cta, LIB.CURRENT.MAX_CLI, false, true)};
        else
            return new CMasterCol[] {
                CUtilCols.CreateTxt("NOM_FIS", R.string.master_nfis, 50),
                CUtilCols.CreateTxt("NOM_COM", R.string.master_ncom, 50),
                CUtilCols.CreateMultiTxt("INFO", R.string.master_info),
                CUtilCols.CreateTxt("NIF_CLI", R.string.master_nif, 15, false, true),
                CUtilCols.CreateCategory(R.string.imagen),
                CUtilCols.CreateImage(),
                CUtilCols.CreateCategory(R.string.master_datcont),
                CUtilCols.CreateTxt("CONTACTO", R.string.master_contacto, 50),
                CUtilCols.CreateMail("EMAIL", R.string.master_email),
                CUtilCols.CreateCategory(R.string.master_dir),
                CUtilCols.CreateDir("DIR"),
                CUtilCols.CreateTxt("POLIG_IND", R.string.master_polig, 50),
                CUtilCols.CreateGroupTwo(),
                CUtilCols.CreateTxt("PAIS", R.string.master_pais, 20, false, false),
                CUtilCols.CreateTxt("COD_POSTAL", R.string.master_cpos, 6, false, true),
                CUtilCols.CreateTxt("POBLACION", R.string.master_pobl, 50),
                CUtilCols.CreateTxt("PROVINCIA", R.string.master_prov, 50),
                CUtilCols.CreateCategory(R.string.master_tlfs),
                CUtilCols.CreateGroupTwo(),
                CUtilCols.CreatePhone("TLF_1", R.string.master_tlf1),
                CUtilCols.CreatePhone("TLF_2", R.string.master_tlf2),
                CUtilCols.CreateGroupTwo(),
                CUtilCols.CreatePhone("TLF_F", R.string.master_tlff),
                CUtilCols.CreatePhone("TLF_M", R.string.master_tlfm),
                CUtilCols.CreateCategory(R.string.master_otros),
                CUtilCols.CreateInfo("TIVA", R.string.master_tiva, 5, true, new CIVA()),
                CUtilCols.CreateInfo("FPAGO", R.string.master_fpago, 5, true, new CFpago()),
                CUtilCols.CreateInfo("ZONA", R.string.master_zona, 5, true, new CZonas()),
                CUtilCols.CreateInfo("GP1", R.string.cta_gp1, 5, true, new CGrupos(CGrupos.EType.CGP1)),
                CUtilCols.CreateTxt("OBSERV", R.string.master_obs, 50),
                CUtilCols.CreateCombo("TIPO", R.string.master_tipo, R.array.tipo_art_cta, 0),
                CUtilCols.CreateCombo("REGIMEN", R.string.master_regimen, R.array.regimen, 0),
                CUtilCols.CreateCombo("TARIFA", R.string.master_tarifa, R.array.tarifa, 0),
                CUtilCols.CreateInt("ORD_RUTA", R.string.master_rutord, 0, 99999, true, true),
                CUtilCols.CreateCategory(R.string.master_banco),
                CUtilCols.CreateTxt("BNAME", R.string.master_bname, 50),
                CUtilCols.CreateTxt("BCTA", R.string.master_bcta, 50)
        };
    }

    /**
     * Note the inverted result: true when no row has the key in keys["COD"], false after the row
     * is loaded into this object and both maps. A missing "COD" key throws NullPointerException
     * from toString().
     */
    public boolean Read(DBEmp cta, DBEmp inm, Map<String, String> keys, Map<String, String> fields) {
        CClientes[] emps = CClientes.Get(cta, keys.get("COD").toString(), EReadMaster.ID, null, 0, false, true);
        if(emps == null || emps.length == 0)
            return true;
        else {
            // CopyThis must run before RPut, because RPut publishes the fields of this instance.
            CopyThis(emps[0]);
            RPut(keys, fields);
            return false;
        }
    }
    /**
     * Nothing to style: HasCss returns false for this table.
     */
    public void CSS(TextView num, TextView partition1, TextView partition2, TextView partition3) {}
    public String GetCode1() { return COD; }
    public String GetCode2() { return null; }
    public String GetCode3() { return null; }
    public String GetInfoCode(Resources res) { return COD; }
    public String GetInfo1(Resources res) { return NOM_FIS; }
    public String GetInfo2(Resources res) { return NOM_COM; }
    public String GetInfo3(Resources res) { return INFO; }
    /**
     * Looks up the customer's image by COD in the CLIENTES image group.
     */
    public byte[] GetLogo(DBEmp emp) { return CImg.GetData(emp, CImg.EType.CLIENTES, COD, true, true); }
    /**
     * Copies every stored column except SYNC; ADD_ALL is not copied either, so a copied
     * placeholder keeps this object's own flag.
     */
    public void CopyThis(CClientes art) {
        COD = art.COD;
        NOM_FIS = art.NOM_FIS;
        NOM_COM = art.NOM_COM;
        NIF_CLI = art.NIF_CLI;
        CONTACTO = art.CONTACTO;
        POLIG_IND = art.POLIG_IND;
        OBSERV = art.OBSERV;
        TIVA = art.TIVA;
        ZONA = art.ZONA;
        FPAGO = art.FPAGO;
        GP1 = art.GP1;
        PAIS = art.PAIS;
        COD_POSTAL = art.COD_POSTAL;
        PROVINCIA = art.PROVINCIA;
        POBLACION = art.POBLACION;
        DIR = art.DIR;
        EMAIL = art.EMAIL;
        TLF_1 = art.TLF_1;
        TLF_2 = art.TLF_2;
        TLF_M = art.TLF_M;
        TLF_F = art.TLF_F;
        BNAME = art.BNAME;
        BCTA = art.BCTA;
        INFO = art.INFO;
        REGIMEN = art.REGIMEN;
        ORD_RUTA = art.ORD_RUTA;
        TARIFA = art.TARIFA;
        TIPO = art.TIPO;
    }

    /**
     * The code goes into keys and all other columns into fields; numeric fields are written as
     * decimal text so Save can parse them back.
     */
    public void RPut(Map<String, String> keys, Map<String, String> fields) {
        keys.put("COD",COD);
        fields.put("NOM_FIS",NOM_FIS);
        fields.put("NOM_COM",NOM_COM);
        fields.put("NIF_CLI",NIF_CLI);
        fields.put("CONTACTO",CONTACTO);
        fields.put("POLIG_IND",POLIG_IND);
        fields.put("OBSERV",OBSERV);
        fields.put("TIVA",TIVA);
        fields.put("ZONA",ZONA);
        fields.put("FPAGO",FPAGO);
        fields.put("PAIS",PAIS);
        fields.put("GP1",GP1);
        fields.put("COD_POSTAL",COD_POSTAL);
        fields.put("PROVINCIA",PROVINCIA);
        fields.put("POBLACION",POBLACION);
        fields.put("DIR",DIR);
        fields.put("EMAIL",EMAIL);
        fields.put("TLF_1",TLF_1);
        fields.put("TLF_2",TLF_2);
        fields.put("TLF_M",TLF_M);
        fields.put("TLF_F",TLF_F);
        fields.put("BNAME",BNAME);
        fields.put("BCTA",BCTA);
        fields.put("INFO",INFO);
        fields.put("REGIMEN",String.valueOf(REGIMEN));
        fields.put("ORD_RUTA",String.valueOf(ORD_RUTA));
        fields.put("TARIFA",String.valueOf(TARIFA));
        fields.put("TIPO",String.valueOf(TIPO));

    }

    /**
     * Rebuilds this object from the edit map and always saves as an update by COD without sync.
     * REGIMEN, TARIFA and TIPO must parse as bytes (-128 to 127) and ORD_RUTA as an int; a missing
     * or non-numeric value throws NumberFormatException before anything is written.
     */
    public boolean Save(DBEmp cta, DBEmp inm, Map<String, String> fields) {

            COD = fields.get("COD");
            NOM_FIS = fields.get("NOM_FIS");
            NOM_COM = fields.get("NOM_COM");
            NIF_CLI = fields.get("NIF_CLI");
            CONTACTO = fields.get("CONTACTO");
            POLIG_IND = fields.get("POLIG_IND");
            OBSERV = fields.get("OBSERV");
            TIVA = fields.get("TIVA");
            ZONA = fields.get("ZONA");
            FPAGO = fields.get("FPAGO");
            PAIS = fields.get("PAIS");
            COD_POSTAL = fields.get("COD_POSTAL");
            PROVINCIA = fields.get("PROVINCIA");
            POBLACION = fields.get("POBLACION");
            DIR = fields.get("DIR");
            EMAIL = fields.get("EMAIL");
            TLF_1 = fields.get("TLF_1");
            TLF_2 = fields.get("TLF_2");
            TLF_M = fields.get("TLF_M");
            TLF_F = fields.get("TLF_F");
            BNAME = fields.get("BNAME");
            BCTA = fields.get("BCTA");
            INFO = fields.get("INFO");
            GP1 = fields.get("GP1");
            REGIMEN = Byte.parseByte(fields.get("REGIMEN"));
            ORD_RUTA = Integer.parseInt(fields.get("ORD_RUTA"));
            TARIFA = Byte.parseByte(fields.get("TARIFA"));
            TIPO = Byte.parseByte(fields.get("TIPO"));

        // Because update is true, a code that is not yet in the table is matched by no row.
        return CClientes.Save(cta, this, true, false);
    }

    @Override
    public boolean Delete(DBEmp cta, DBEmp inm) { return CClientes.Delete(cta, this, false); }

    /**
     * Moves to the adjacent code using the SIG or ANT mode of Get; returns false at either end of
     * the table, leaving this object and the maps unchanged.
     */
    public boolean ReadNext(DBEmp cta, DBEmp inm, boolean next, Map<String, String> keys, Map<String, String> fields) {
        //next = false = prev
        CClientes[] emps = CClientes.Get(cta, keys.get("COD").toString(), next ? EReadMaster.SIG : EReadMaster.ANT, null, 0, false, true);
        if(emps == null || emps.length == 0)
            return false;

        // Same load sequence as Read: copy first, then publish to the maps.
        CopyThis(emps[0]);
        RPut(keys, fields);
        return true;
    }

    public boolean HasCss() { return false; }

    /**
     * Same literal as TABLE_NAME.
     */
    public String GetTableSync() { return "CTAS"; }

    //ISearch
    public String GetInfo(DBEmp emp, String code) {
        // Exact-code lookup; returns the fiscal name, or null when the code is not found,
        // including for an empty code.
        CClientes[] ctas = CClientes.Get(emp, code, EReadMaster.ID, null, 0, false, true);
        return ctas == null || ctas.length == 0 ? null : ctas[0].NOM_FIS;
    }

    public ISearch[] Search(DBEmp emp, String fieldCode, String where2, String text, int limit) {
        // When the placeholder is enabled one slot of a nonzero page is given up to it: limit 20
        // asks Get for 19 rows. The fieldCode and where2 arguments are not used, and no zone
        // filter is applied.
        return CClientes.Get(emp, text, EReadMaster.BUS, null, ADD_ALL && limit>0 ? limit-1 : limit, ADD_ALL, true);
    }

    /**
     * Also false while no current LIB configuration is loaded.
     */
    public boolean F2WithImage() { return LIB.CURRENT != null && LIB.CURRENT.HAS_CTA_IMG; }

    /**
     * Each item id is the case handled by SelectMenu: 0 mail, 1 and 2 the fixed phones, 3 the
     * mobile. TLF_F never gets an item.
     */
    public void CreateContextMenu(Activity ac, ContextMenu menu, Resources res) {
        if(EMAIL.trim().length() > 0)
            menu.add(0, 0, 0, res.getString(R.string.send_mail));
        // Call items appear only when the device can place calls; "%0" in the label is replaced
        // with the number.
        if(LIB.HasPhone(ac)) {
            if(TLF_1.trim().length() > 0)
                menu.add(0, 1, 1, res.getString(R.string.emp_call).replace("%0", TLF_1));
            if(TLF_2.trim().length() > 0)
                menu.add(0, 2, 2, res.getString(R.string.emp_call).replace("%0", TLF_2));
            if(TLF_M.trim().length() > 0)
                menu.add(0, 3, 3, res.getString(R.string.emp_call).replace("%0", TLF_M));
        }

        // The header is set only when at least one item was added, so an empty menu shows no
        // title.
        if(menu.hasVisibleItems())
            menu.setHeaderTitle(NOM_COM);
    }

    /**
     * Ids that were never added to the menu, or are unknown, do nothing.
     */
    public void SelectMenu(Activity ac, Resources res, int id) {
        switch (id) {
            case 0: //Email
                LIB.CallEmail(ac, EMAIL);
                break;
            case 1: //Tlf 1
                LIB.CallPhone(ac, TLF_1);
                break;
            case 2: //Tlf 2
                LIB.CallPhone(ac, TLF_2);
                break;
            case 3: //Movil
                LIB.CallPhone(ac, TLF_M);
                break;
        }
    }

    /**
     * Column order here must match the positional reads in CreateFromMysql, with GP1 last at
     * position 28.
     */
    public static String GetMysqlFields() { return "COD,NOM_FIS,NOM_COM,NIF_CLI,CONTACTO,POLIG_IND,OBSERV,TIVA,ZONA,FPAGO,PAIS,COD_POSTAL," +
            "PROVINCIA,POBLACION,DIR,EMAIL,TLF_1,TLF_2,TLF_M,TLF_F,BNAME,BCTA,INFO,REGIMEN,TARIFA,ORD_RUTA,TIPO,GP1"; }
}
