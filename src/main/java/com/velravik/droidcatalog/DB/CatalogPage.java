/*
 * Renders one of three pages for a host activity, chosen by the pg value given to the constructor.
 * Page 1 is a form of header fields for the current document of an ACatalog host. Page 0 lists
 * that document's lines with totals and a context menu for changing them. Page 2 lists documents
 * filtered by three spinners. The host drives pages through RefreshList, RefreshTot,
 * InitDocFilter, ShowHideFilter and CheckAll, and pages reach each other through the activity: a
 * discount typed on page 1 refreshes the totals on the page at position 0 of HEAD_PAG.
 */
package com.velravik.droidcatalog.DB;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velravik.droidcatalog.ACatalog;
import com.velravik.droidcatalog.AMaster;
import com.velravik.droidcatalog.DModLinea;
import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The page kind, host activity and creation callback arrive through the three-argument
 * constructor, not through fragment arguments. That is why the lint check on non-default
 * constructors is suppressed.
 */
@SuppressLint("ValidFragment")
public class CatalogPage extends Fragment {

    /**
     * Lets the creator touch a page's view right after it is built. The view passed in is null
     * when pg matches none of 0, 1 or 2.
     */
    public interface OnCreate
    {
        /**
         * Called as the last step of onCreateView, after every page-specific control has been
         * wired.
         */
        void Created(CatalogPage page, View view);
    }

    /**
     * Page kind: 0 is document lines with totals, 1 is the header form, 2 is the filtered document
     * list. Any other value yields no view.
     */
    int pg = 0;

    /**
     * Host activity set by the three-argument constructor. Several paths cast it to ACatalog, so
     * pages 0 and 1 assume that host type.
     */
    Activity act = null;

    /**
     * Totals and empty-state views, found only on page 0. tnone is also found on page 2.
     * RefreshTot uses ttot being null to tell that it is not on the lines page.
     */
    TextView tnone = null;
    TextView ttot = null;
    TextView thtt = null;
    TextView thbas = null;
    TextView thiva = null;
    TextView threc = null;

    /**
     * Column headers for base, tax and surcharge. RefreshList shows or hides them together with
     * the per-row cells.
     */
    TextView lhbas = null;
    TextView lhiva = null;
    TextView lhrec = null;

    Resources RES = null;

    /**
     * Page 2 spinners: sp1 picks the parked filter, sp2 the sent filter, sp3 the sort order. Their
     * positions are stored under keys A, E and O.
     */
    Spinner sp1 = null;
    Spinner sp2 = null;
    Spinner sp3 = null;

    /**
     * Set when the sort chosen on sp3 changes ORDER_DOCS. It forces SetFilterForDocs to search
     * again even if the filter text is unchanged.
     */
    boolean _changeOrder = false;

    View lfilter = null;

    ListView list = null;
    public ListView ldocs = null;

    LinearLayout ltot = null;
    LinearLayout llisthead = null;

    /**
     * Header-form columns built on page 1. Their ON_FINISH callbacks fill the edits from the host
     * document.
     */
    public CMasterCol ndoc = null;
    public CMasterCol fecha = null;
    public CMasterCol clien = null;
    public CMasterCol fpago = null;
    public CMasterCol dto = null;
    public CMasterCol info = null;
    public CMasterCol direnv = null;
    public CMasterCol observ = null;

    OnCreate _OnCreate = null;

    /**
     * Created together the first time InitDocFilter runs. elige is handed to the document adapter,
     * which keeps the chosen documents in it.
     */
    ITable TB = null;
    public List<ISearch> elige = null;

    /**
     * No grouping separators, up to four decimals. The discount edit uses this format so its text
     * parses back: 12.5 shows as "12.5", or "12,5" where comma is the decimal mark, and the
     * watcher turns the comma back into a dot.
     */
    DecimalFormat FMT2 = new DecimalFormat( "########0.####" + ";-########0.####");
    /**
     * Static so FormatI2 can be static. The fraction digits come from the LIB.ROUND_TOT text
     * appended to the pattern.
     */
    static DecimalFormat FMTI2 = new DecimalFormat("###,###,##0." + LIB.ROUND_TOT + ";-###,###,##0." + LIB.ROUND_TOT);

    /**
     * Grouped, with up to four decimals and no trailing zeros. Used for quantities, prices and
     * discount text.
     */
    DecimalFormat FMT = new DecimalFormat("###,###,##0.####" + ";-###,###,##0.####");
    /**
     * Like FMTI2, but the fraction part comes from LIB.ROUND_LINE. Used for line bases and
     * amounts.
     */
    DecimalFormat FMTI = new DecimalFormat("###,###,##0." + LIB.ROUND_LINE + ";-###,###,##0." + LIB.ROUND_LINE);
    /**
     * Forwards to the CF2Adapter on the document list. It does nothing before page 2 has a view
     * and an adapter set by InitDocFilter.
     */
    public void CheckAll()
    {
        if (ldocs == null)
            return;
        final CF2Adapter adapter = (CF2Adapter)ldocs.getAdapter();
        if (adapter == null)
            return;

        adapter.CheckAll();
    }

    /**
     * Builds the layout for pg. The pg 1 branch sets ret to null in its else part, and the pg 0
     * and pg 2 blocks then reassign it. An unknown pg therefore reaches the callback and returns
     * null.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup view, Bundle b)
    {
        // A page recreated by the system has no activity data and shows no view.
        if (act == null)
            return null;
        View ret;

        // Header form. Every value is read from acat.DOC or acat.CTA when the controls finish, so
        // the host must already hold its document.
        if (pg == 1) {
            final ACatalog acat = (ACatalog) act;

            ret = inflater.inflate(R.layout.catalogpage_1, view, false);
            LinearLayout list = (LinearLayout) ret.findViewById(R.id.cata_pg1);

            ndoc = CUtilCols.CreateTxt("NDOC", R.string.documento, 6, true, true);
            fecha = CUtilCols.CreateDate("FECHA", R.string.date, false, true);
            clien = CUtilCols.CreateInfo("CTA", R.string.cta_i, LIB.CURRENT.MAX_CLI, false, new CClientes());

            // The delivery-address column gets a lookup object tied to the document's account. COD
            // is set only when DIR_ENV parses as an integer. Empty or non-numeric text leaves COD
            // at its default.
            final CDirEnvio den = new CDirEnvio();
            den.CTA = acat.CTA.COD;
            if (acat.DOC.DIR_ENV.length() > 0) {
                try {
                    den.COD = Integer.parseInt(acat.DOC.DIR_ENV);
                } catch (Exception e) {
                }
            }
            direnv = CUtilCols.CreateInfo("DIR_ENV",R.string.dir_envio, 5, false, den);
            fpago = CUtilCols.CreateInfo("FPAGO", R.string.master_fpago, 5, true, new CFpago());
            dto = CUtilCols.CreateReal("POR_DTO", R.string.por_dto, -100d, 100d, true);
            info = CUtilCols.CreateMultiTxt("INFO", R.string.master_info);
            info.MIN = 5;
            info.MAX = 5;

            observ = CUtilCols.CreateMultiTxt("OBSERV", R.string.master_obs);
            observ.MIN = 5;
            observ.MAX = 5;

            // Each ON_FINISH below gets the created views in vedits, with the column title first,
            // and paints that title black. The delivery address is shown zero-padded to 5 digits
            // and is always locked.
            direnv.ON_FINISH = new CMasterCol.OnFinish() {
                @Override
                public void Finish(Context cx, DBEmp dbi, DBEmp db, View[] vedits) {
                    final TextView title = (TextView) vedits[0];
                    title.setTextColor(acat.RES.getColor(android.R.color.black));

                    direnv.VEDIT.setEnabled(false);
                    if (acat.DOC.DIR_ENV.length() > 0)
                        direnv.VEDIT.setText(LIB.StrCero(String.valueOf(acat.DOC.DIR_ENV), 5));
                    direnv.VEDIT.setFocusable(false);
                    direnv.VEDIT.setClickable(false);
                }
            };

            // The document number is always read-only, shown zero-padded to 6 digits, so 42
            // becomes "000042".
            ndoc.ON_FINISH = new CMasterCol.OnFinish() {
                @Override
                public void Finish(Context cx, DBEmp dbi, DBEmp db, View[] vedits) {
                    final TextView title = (TextView) vedits[0];
                    title.setTextColor(acat.RES.getColor(android.R.color.black));

                    ndoc.VEDIT.setEnabled(false);
                    ndoc.VEDIT.setText(LIB.StrCero(String.valueOf(acat.DOC.NDOC), 6));
                    ndoc.VEDIT.setFocusable(false);
                    ndoc.VEDIT.setClickable(false);
                }
            };

            // The date edit is locked here. A text change still reaches ChangeDate on the host, so
            // any later programmatic change of this text updates the document date.
            fecha.ON_FINISH = new CMasterCol.OnFinish() {
                @Override
                public void Finish(Context cx, DBEmp dbi, DBEmp db, View[] vedits) {
                    final TextView title = (TextView) vedits[0];
                    title.setTextColor(acat.RES.getColor(android.R.color.black));

                    // The text takes array elements 2, 1 and 0, zero-padded to 2, 2 and 4 digits
                    // and joined with slashes.
                    int[] p= LIB.Date2Array(acat.DOC.FECHA);
                    final String date = LIB.StrCero(String.valueOf(p[2]), 2) + "/" + LIB.StrCero(String.valueOf(p[1]), 2) + "/" +
                            LIB.StrCero(String.valueOf(p[0]), 4);

                    // The tag is set only on sent documents, before the text and listener are
                    // applied.
                    if (acat.DOC.ENVIADO)
                        fecha.VEDIT.setTag("NO_BOT");
                    fecha.VEDIT.setFocusable(false);
                    fecha.VEDIT.setEnabled(false);
                    fecha.VEDIT.setClickable(false);
                    fecha.VEDIT.setText(date);

                    fecha.VEDIT.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            acat.ChangeDate(charSequence.toString());
                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                }
            };

            clien.ON_FINISH = new CMasterCol.OnFinish() {
                @Override
                public void Finish(Context cx, DBEmp dbi, DBEmp db, View[] vedits) {
                    final TextView title = (TextView) vedits[0];
                    title.setTextColor(acat.RES.getColor(android.R.color.black));

                    // Account and payment method are copied from the document text and always
                    // locked. Neither has a listener, so they are display only.
                    clien.VEDIT.setText(acat.DOC.CTA);
                    clien.VEDIT.setFocusable(false);
                    clien.VEDIT.setEnabled(false);
                    clien.VEDIT.setClickable(false);
                }
            };

            fpago.ON_FINISH = new CMasterCol.OnFinish() {
                @Override
                public void Finish(Context cx, DBEmp dbi, DBEmp db, View[] vedits) {
                    final TextView title = (TextView) vedits[0];
                    title.setTextColor(acat.RES.getColor(android.R.color.black));

                    fpago.VEDIT.setText(acat.DOC.FPAGO);
                    fpago.VEDIT.setEnabled(false);
                    fpago.VEDIT.setFocusable(false);
                    fpago.VEDIT.setClickable(false);
                }
            };

            // Discount stays editable until the document is sent. The listener is added after
            // setText, so showing the stored value does not run it.
            dto.ON_FINISH = new CMasterCol.OnFinish() {
                @Override
                public void Finish(Context cx, DBEmp dbi, DBEmp db, View[] vedits) {
                    final TextView title = (TextView) vedits[0];
                    title.setTextColor(acat.RES.getColor(android.R.color.black));

                    int color = acat.RES.getColor(android.R.color.black);

                    dto.VEDIT.setTextColor(color);
                    dto.VEDIT.setText(FMT2.format(acat.DOC.POR_DTO));

                    if (acat.DOC.ENVIADO) {
                        dto.VEDIT.setEnabled(false);
                        dto.VEDIT.setFocusable(false);
                        dto.VEDIT.setClickable(false);
                    }

                    // Parses the discount on every keystroke; a comma is accepted as decimal
                    // separator ("12,5" -> 12.5) and unparsable or empty text counts as 0. A value
                    // outside the column's MIN..MAX is not taken. Setting the same value again
                    // returns early so the document is not marked changed by the initial setText.
                    dto.VEDIT.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            double d = 0;
                            try {
                                d = Double.parseDouble(charSequence.toString().replace(",", "."));
                            } catch (Exception e) {
                            }
                            if (d < dto.MIN || d > dto.MAX)
                                return;
                            if (acat.DOC.POR_DTO == d)
                                return;

                            acat.DOC.POR_DTO = d;
                            acat.DOC.IS_CHANGED = true;
                            // Recomputes the totals shown on the page at position 0 of the host's
                            // HEAD_PAG, which may be null, so the new discount is reflected at
                            // once.
                            final CatalogPage pg_tot = (CatalogPage) acat.HEAD_PAG.getItem(0);
                            if (pg_tot != null)
                                pg_tot.RefreshTot(acat.DOC);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                }
            };
            // Shows the account's notes (CTA.OBSERV), always disabled. Its text is never written
            // back.
            observ.ON_FINISH = new CMasterCol.OnFinish() {
                @Override
                public void Finish(Context cx, DBEmp dbi, DBEmp db, View[] vedits) {
                    final TextView title = (TextView) vedits[0];
                    title.setTextColor(acat.RES.getColor(android.R.color.black));

                    int color = acat.RES.getColor(android.R.color.black);

                    observ.VEDIT.setTextColor(color);
                    observ.VEDIT.setMinLines(5);
                    observ.VEDIT.setText(acat.CTA.OBSERV);
                    observ.VEDIT.setGravity(Gravity.TOP | Gravity.LEFT);
                    observ.VEDIT.setEnabled(false);
                }
            };

            // Shows and edits the document's own notes (DOC.OBSERV). It is locked once the
            // document is sent.
            info.ON_FINISH = new CMasterCol.OnFinish() {
                @Override
                public void Finish(Context cx, DBEmp dbi, DBEmp db, View[] vedits) {
                    final TextView title = (TextView) vedits[0];
                    title.setTextColor(acat.RES.getColor(android.R.color.black));

                    int color = acat.RES.getColor(android.R.color.black);

                    info.VEDIT.setTextColor(color);
                    info.VEDIT.setMinLines(5);

                    info.VEDIT.setText(acat.DOC.OBSERV);
                    info.VEDIT.setGravity(Gravity.TOP | Gravity.LEFT);

                    if (acat.DOC.ENVIADO) {
                        info.VEDIT.setEnabled(false);
                        info.VEDIT.setFocusable(false);
                        info.VEDIT.setClickable(false);
                    }
                    // Every keystroke copies the whole text into DOC.OBSERV and marks the document
                    // changed. No comparison with the old value is made.
                    info.VEDIT.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                            acat.DOC.OBSERV = charSequence.toString();
                            acat.DOC.IS_CHANGED = true;
                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {

                        }
                    });
                }
            };

            // Without right 2 in LIB.CURRENT.Puede, the discount column is left out of the form
            // entirely. Both lists start with the same group header column.
            boolean onlyread = !LIB.CURRENT.Puede(2);
            if (onlyread) {
                AMaster.CreateControls(new CMasterCol[]{CUtilCols.CreateGroupTwo(false), ndoc, fecha, clien, direnv, fpago, observ, info}, null, act, false,
                        list, acat.DB, acat.DBI, acat.RES, acat);
            } else {
                AMaster.CreateControls(new CMasterCol[]{CUtilCols.CreateGroupTwo(false), ndoc, fecha, clien, direnv, fpago, dto, observ, info}, null, act, false,
                        list, acat.DB, acat.DBI, acat.RES, acat);
            }
        } else
            ret = null;

        // Lines page. The views found here are the ones RefreshList and RefreshTot later fill.
        // Those methods return early or fall back to totals only while list is null.
        if (pg == 0) {
            ret = inflater.inflate(R.layout.catalogpage_2, view, false);

            tnone = (TextView) ret.findViewById(R.id.tnone);

            lhbas = (TextView) ret.findViewById(R.id.lhbas);
            lhiva = (TextView) ret.findViewById(R.id.lhiva);
            lhrec = (TextView) ret.findViewById(R.id.lhrec);

            ttot = (TextView) ret.findViewById(R.id.ttot);
            thtt = (TextView) ret.findViewById(R.id.thtt);
            thbas = (TextView) ret.findViewById(R.id.thbas);
            thiva = (TextView) ret.findViewById(R.id.thiva);
            threc = (TextView) ret.findViewById(R.id.threc);

            list = (ListView) ret.findViewById(R.id.list);

            ltot = (LinearLayout) ret.findViewById(R.id.ltot);
            llisthead = (LinearLayout) ret.findViewById(R.id.llisthead);

            // Only an ACatalog host gets the menu. A plain tap also opens it, so tap and long
            // press give the same choices. The initial fill passes true, which makes the host save
            // before the lines are read.
            if (act instanceof ACatalog) {
                registerForContextMenu(list);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        view.showContextMenu();
                    }
                });
                //Generamos la lista de resultados
                RefreshList((ACatalog) act, true);
            }
        }

        // Document list page with filter and sort spinners. The list itself is filled later by
        // InitDocFilter.
        if (pg == 2) {
            ret = inflater.inflate(R.layout.catalogpage_3, view, false);

            tnone = (TextView) ret.findViewById(R.id.tnone);

            ldocs = (ListView) ret.findViewById(R.id.ldocs);

            sp1 = (Spinner) ret.findViewById(R.id.sp1);
            sp2 = (Spinner) ret.findViewById(R.id.sp2);
            sp3 = (Spinner) ret.findViewById(R.id.sp3);

            // One listener is shared by all three spinners, so any change re-reads all three
            // positions, stores them and re-applies the filter.
            final AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    int f1 = sp1.getSelectedItemPosition();
                    int f2 = sp2.getSelectedItemPosition();
                    int ord = sp3.getSelectedItemPosition();

                    // The preference file is private to the app. The keys match the ones read back
                    // below.
                    final SharedPreferences sharedPreferences = act.getSharedPreferences("DL", act.MODE_PRIVATE);
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("A", f1);
                    editor.putInt("E", f2);
                    editor.putInt("O", ord);
                    editor.apply();
                    editor.commit();

                    {
                        // Sort position 0 means ascending NDOC and 1 means descending. Any other
                        // position leaves the static order as it was. The global order is shared
                        // with the rest of the app, so the change reaches every later document
                        // search.
                        String old = CEmpresas.ORDER_DOCS;
                        switch (ord) {
                            case 0:
                                CEmpresas.ORDER_DOCS = "NDOC ASC";
                                break;
                            case 1:
                                CEmpresas.ORDER_DOCS = "NDOC DESC";
                                break;
                        }
                        // Compared by text, so picking the same sort again does not force a new
                        // search.
                        if (old.equals(CEmpresas.ORDER_DOCS) == false)
                            _changeOrder = true;
                    }

                    // Only searches again if the condition or the order changed, and only once an
                    // adapter exists.
                    SetFilterForDocs(f1, f2);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            };
            // Restores the last choices. Stored values above the last expected position are
            // capped: a saved 5 on sp1 selects position 2.
            lfilter = ret.findViewById(R.id.lfilter);
            final SharedPreferences sharedPreferences = act.getSharedPreferences("DL", act.MODE_PRIVATE);
            int f1 = sharedPreferences.getInt("A", 0);
            int f2 = sharedPreferences.getInt("E", 0);
            int ord = sharedPreferences.getInt("O", 0);

            sp1.setSelection((f1 > 2) ? 2 : f1);
            sp2.setSelection((f2 > 2) ? 2 : f2);
            sp3.setSelection((ord > 1) ? 1 : ord);

            // The listeners are attached after the restored selections are set.
            sp1.setOnItemSelectedListener(listener);
            sp2.setOnItemSelectedListener(listener);
            sp3.setOnItemSelectedListener(listener);

            ((ImageView) ret.findViewById(R.id.ihide)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ShowHideFilter(false);
                }
            });
        }
        // Runs for every page kind, including a null view for an unknown pg.
        if (_OnCreate != null)
            _OnCreate.Created(this, ret);

        return ret;
    }

    /**
     * Flips the filter panel's visibility. It does nothing on pages without the panel.
     */
    public void ShowHideFilter() {
        if (lfilter == null)
            return;
        ShowHideFilter(lfilter.getVisibility() != View.VISIBLE);
    }

    /**
     * Shows the panel when t is true and hides it otherwise, with a fade.
     */
    public void ShowHideFilter(boolean t) {
        if (lfilter == null)
            return;
        // Already in the requested state: returning here keeps the fade from replaying on a panel
        // that is not moving.
        if ((lfilter.getVisibility() == View.VISIBLE) == t)
            return;

        lfilter.startAnimation(AnimationUtils.loadAnimation(act,
                (t) ? android.R.anim.fade_in : android.R.anim.fade_out));
        lfilter.setVisibility((t) ? View.VISIBLE : View.GONE);
    }

    /**
     * Used when the system recreates the fragment. act stays null, so onCreateView returns no
     * view.
     */
    public CatalogPage()
    {
        super();
    }

    /**
     * Stores the host, its resources, the page kind and the creation callback. These are then read
     * by every other method.
     */
    public CatalogPage(Activity c, int id, OnCreate onC)
    {
        super();
        act = c;
        RES = c.getResources();
        pg = id;
        _OnCreate = onC;
    }

    /**
     * Fills the totals row from the document's base, tax, surcharge and discounted total, each
     * suffixed with the currency text.
     */
    void RefreshTot(CDocs doc)
    {
        // Without the totals row this page is the header form. There, only the notes edit is
        // synced, and setText runs only when the text differs, so the notes watcher is not fired
        // and the document is not marked changed needlessly.
        if (ttot == null) {
            if (info != null && info.VEDIT != null) {
                if (info.VEDIT.getText().toString().compareTo(doc.OBSERV) != 0)
                    info.VEDIT.setText(doc.OBSERV);
            }
            return;
        }

        thtt.setText(RES.getString(R.string.total) + " ... : ");
        thbas.setText(FormatI2(doc.IMP_BASE, " " + LIB.CURRENT.GetMoney()));
        thiva.setText(FormatI2(doc.IMP_IVA, " " + LIB.CURRENT.GetMoney()));
        threc.setText(FormatI2(doc.IMP_REC, " " + LIB.CURRENT.GetMoney()));
        ttot.setText(FormatI2(doc.getIMP_WITH_DTO(), " " + LIB.CURRENT.GetMoney()));
    }

    /**
     * Builds the per-line menu. Item ids are matched in onContextItemSelected: 0 view, 1 delete, 2
     * delete all, 3 modify, 4 notes, 5 park toggle, 6 clone, 7 clone at zero price.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        ListAdapter ladapter = list.getAdapter();
        if (ladapter == null)
            return;

        // The list adapter is always an AdaptWallet on this page. ROWS is the same array the list
        // shows, so the menu position indexes it directly.
        AdaptWallet adapwallet = (AdaptWallet) ladapter;
        if (adapwallet.ROWS == null)
            return;
        if (v.getId()==R.id.list)
        {
            final AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) menuInfo;
            final CDocsLin lin = adapwallet.ROWS[info.position];
            menu.setHeaderTitle(lin.NAME);
            Resources res = getResources();
            menu.add(0, 0, 0, res.getString(R.string.lin_ver));
            //Obtenermos si el documento esta enviado
            Activity a = act;
            // On a sent document the menu stops after the view item, so no change is offered.
            boolean acat = false;
            if (a instanceof ACatalog) {
                acat = true;
                if (((ACatalog)a).DOC.ENVIADO)
                    return;
            }
            // Modifying a line needs right 3. Notes, parking, deletion and cloning have no right
            // check here.
            if (LIB.CURRENT.Puede(3))
                menu.add(0, 3, 1, res.getString(R.string.lin_mod));

            if (acat)
                menu.add(0, 4, 1, res.getString(R.string.add_obs));

            // ESTADO above 1 means the line is parked, so the item offers the opposite action.
            menu.add(0, 5, 1, res.getString((lin.ESTADO > 1) ? R.string.desaparcar : R.string.aparcar));
            menu.add(0, 1, 2, res.getString(R.string.lin_del));
            menu.add(0, 2, 3, res.getString(R.string.lin_del_all));
            menu.add(0, 6, 5, res.getString(R.string.lin_duplicar));
            menu.add(0, 7, 6, res.getString(R.string.lin_duplicar0));
        }
    }

    /**
     * Acts on the menu item for the row that was pressed. Delete, delete all and park only build a
     * confirm listener and a message id, and the confirm dialog is shown after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdaptWallet adap;

        ListAdapter ladapter = (list==null) ? null : list.getAdapter();
        adap = (ladapter == null) ? null : (AdaptWallet) ladapter;
        // No adapter or rows, for example when this page is not the lines page: the item is left
        // to the default handling.
        if (ladapter == null || adap==null || adap.ROWS==null)
            return super.onContextItemSelected(item);

        final AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final CDocsLin pw = adap.ROWS[info.position];

        // Null when the host is not an ACatalog. Most actions then do nothing.
        final ACatalog acat = (act instanceof ACatalog) ? (ACatalog)act : null;
        String msg = null;
        int rtxt = -1;
        DialogInterface.OnClickListener listener = null;
        switch (item.getItemId())
        {
            // Switches to the catalog only when the host reports the line's article could be shown
            // there.
            case 0://Ver en catalogo
            {
                if (acat != null && acat.showLinesInCat(pw.ART))
                    acat.GoToCatalog();
                break;
            }
            case 6://Clonar articulo
            {
                // Clone: re-reads the article by code and adds a line with the same unit, box
                // and returnable quantities. acat is used without a null check here, so this item
                // assumes the host activity is ACatalog; the menu itself adds items 6 and 7
                // whenever the document is not sent.
                final CArticulos a = CArticulos.Get(acat.DB, new String[]{pw.ART}, false)[0];
                acat.AddLin(a, pw.CANT_U, pw.CANT_C, pw.CANT_R);
                RefreshList(acat, true);
                break;
            }
            // Same as clone, but the three prices on the re-read article are zeroed before the
            // line is added, so the copy carries zero prices.
            case 7://Clonar 0
            {
                final CArticulos a = CArticulos.Get(acat.DB, new String[]{pw.ART}, false)[0];
                a.PR1 = 0d;
                a.PR2 = 0d;
                a.PR3 = 0d;
                acat.AddLin(a, pw.CANT_U, pw.CANT_C, pw.CANT_R);
                RefreshList(acat, true);
                break;
            }
            // Both open the same line dialog. Notes-only mode skips the catalog invalidation,
            // since prices and quantities cannot change there.
            case 3://Modificar línea
            case 4://Modificar obs
            {
                final boolean only_obs = item.getItemId() == 4;
                final DModLinea.OnMod onRes = new DModLinea.OnMod() {
                    final ACatalog a = acat;

                    @Override
                    public void ResultOK(CDocsLin lin) {
                        // Only a changed line triggers a save and rebuild of the list.
                        if (lin.IS_CHANGED) {
                            RefreshList(a, true);
                            if (only_obs == false)
                                a.InvalidateCatalog();
                        }
                    }

                    @Override
                    public void ResultCancel() {
                    }
                };
                final DModLinea dialog = new DModLinea(act, (acat == null) ? null : acat.DB, onRes, pw, only_obs);
                dialog.show();
                // Returns at once, without calling super, because the dialog handles the rest.
                return true;
            }
            // The question text depends on the current state. The state is read again when the
            // user confirms.
            case 5://Aparcar
            {
                boolean desp = pw.ESTADO >1;

                rtxt = (desp) ? R.string.ask_desaparcar : R.string.ask_aparcar;
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (acat != null) {
                            // Toggling adds or removes 2: 0 becomes 2 and 1 becomes 3, and back.
                            // Values outside 0 to 3 are left alone but still marked changed.
                            switch (pw.ESTADO) {
                                case 0: {
                                    pw.ESTADO = 2;
                                    break;
                                }
                                case 1: {
                                    pw.ESTADO = 3;
                                    break;
                                }
                                case 2: {
                                    pw.ESTADO = 0;
                                    break;
                                }
                                case 3: {
                                    pw.ESTADO = 1;
                                    break;
                                }
                            }

                            pw.IS_CHANGED = true;
                            RefreshList(acat, true);
                            acat.InvalidateCatalog();
                        }
                    }
                };
                break;
            }
            // After a confirmed delete, the list is rebuilt and the catalog invalidated. Removing
            // the last line sends the user back to the catalog.
            case 1://Eliminar lin
            {
                rtxt = R.string.lin_del_msg;
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (acat != null)
                        {
                            if (acat.DeleteLin(pw)) {
                                RefreshList(acat, true);
                                acat.InvalidateCatalog();
                                if (acat.LIN.size() == 0)
                                    acat.GoToCatalog();
                            }
                        }
                    }
                };
                break;
            }
            // Delete all always ends on the catalog when the host reports success.
            case 2://Eliminar todas
            {
                rtxt = R.string.lin_del_msg_all;
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (acat != null)
                        {
                            if (acat.DeleteAllLin()) {
                                RefreshList(acat, true);
                                acat.InvalidateCatalog();
                                acat.GoToCatalog();
                            }
                        }
                    }
                };
                break;
            }
        }

        // Only cases 5, 1 and 2 set both values. In the message, %0 is replaced by the line name.
        if (listener != null && rtxt != -1)
        {
            msg = RES.getString(rtxt).replace("%0", pw.NAME);

            LIB.ShowConfirm(act, RES.getString(R.string.atencion), msg, true,
                    listener, null);
        }
        // Returned for every item except 3 and 4, including after showing a confirm dialog.
        return super.onContextItemSelected(item);
    }

    /**
     * Rebuilds the lines from the host. With rb_prices true, the document is saved first. The
     * host's LIN list is copied to an array, so later changes to LIN do not reach the shown
     * adapter until the next refresh.
     */
    public void RefreshList(ACatalog acat, boolean rb_prices)
    {
        ACatalog _acat = (ACatalog)act;
        if (rb_prices)
            _acat.Save();
        int c = _acat.LIN.size();
        final CDocsLin[] lins = _acat.LIN.toArray(new CDocsLin[c]);

        RefreshList(_acat.DOC, lins, _acat.DBI);
    }

    /**
     * Builds or reuses the document adapter and applies the current spinner filter. Unlike
     * SetFilterForDocs, it always searches again.
     */
    public void InitDocFilter(Context c, Handler handler, DBEmp db_r, DBEmp db_w, CF2Adapter.OnCheckedChanged Checked) {
        // TB and elige are created once and kept across calls, so the chosen documents survive
        // later refreshes.
        if (TB == null) {
            TB = new CDocs();
            elige = new ArrayList<ISearch>();
        }
        if (ldocs != null) {
            //Obtener el adapter
            CF2Adapter adapt = (CF2Adapter)ldocs.getAdapter();
            // A new adapter is made only when the list has none. It is set on the list inside
            // SearchDoc.
            if (adapt == null) {
                adapt = new CF2Adapter(TB, "", "", db_r, db_w, c, handler, TB.F2WithImage(), true, true, elige, Checked, true);
            }
            //Obtenemos la fila elegida
            final int f1 = sp1.getSelectedItemPosition();
            final int f2 = sp2.getSelectedItemPosition();
            String P2 = "";
            // Position 0 on either spinner adds no condition. For example, f1 = 1 and f2 = 2 give
            // "APARCADO=1 AND ENVIADO=0", and f1 = 0 and f2 = 0 give an empty P2.
            switch (f1) {
                case 1: { //Aparcados
                    P2 = "APARCADO=1";
                    break;
                }
                case 2: { //No aparcados
                    P2 = "APARCADO=0";
                    break;
                }
            }
            switch (f2) {
                case 1: { //Enviados
                    P2 = ((P2.length() > 0) ? P2 + " AND " : "") + "ENVIADO=1";
                    break;
                }
                case 2: { //No enviados
                    P2 = ((P2.length() > 0) ? P2 + " AND " : "") + "ENVIADO=0";
                    break;
                }
            }
            adapt.P2 = P2;
            SearchDoc(adapt);
        }
    }

    /**
     * Runs the adapter's search with an empty text and re-attaches it to the list. A count above 0
     * shows the list; otherwise the empty-state text is shown.
     */
    void SearchDoc(CF2Adapter adapt) {
        //Realizar la busqueda
        int c = adapt.Search("", false);

        ldocs.setAdapter(adapt);

        if (c > 0) {
            if (tnone != null)
                tnone.setVisibility(View.GONE);
            if (ldocs != null)
                ldocs.setVisibility(View.VISIBLE);
        } else {
            if (tnone != null)
                tnone.setVisibility(View.VISIBLE);
            if (ldocs != null)
                ldocs.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds P2 the same way as InitDocFilter. It returns early until InitDocFilter has set an
     * adapter.
     */
    void SetFilterForDocs(int f1, int f2) {
        if (ldocs == null)
            return;
        {
            //Obtener el adapter
            CF2Adapter adapt = (CF2Adapter)ldocs.getAdapter();
            if (adapt == null)
                return;
            String P2 = "";
            switch (f1) {
                case 1: { //Aparcados
                    P2 = "APARCADO=1";
                    break;
                }
                case 2: { //No aparcados
                    P2 = "APARCADO=0";
                    break;
                }
            }
            switch (f2) {
                case 1: { //Enviados
                    P2 = ((P2.length() > 0) ? P2 + " AND " : "") + "ENVIADO=1";
                    break;
                }
                case 2: { //No enviados
                    P2 = ((P2.length() > 0) ? P2 + " AND " : "") + "ENVIADO=0";
                    break;
                }
            }

            // Searches only when the condition text changed or the sort changed. It then tells the
            // adapter's check listener that nothing is chosen, with count 0.
            if (adapt.P2.compareTo(P2)!=0 || _changeOrder) {
                adapt.P2 = P2;
                SearchDoc(adapt);
                //Resetear los elegidos
                if (adapt.OnCheck != null)
                    adapt.OnCheck.OnCheck(0, null, false);
            }
        }
    }

    /**
     * Shows the lines and totals. On a page without a lines list, only RefreshTot runs, which
     * syncs the notes on the header page.
     */
    public void RefreshList(CDocs doc, CDocsLin[] lins, DBEmp db_r)
    {
        if (list == null || act==null) {
            RefreshTot(doc);
            return;
        }

        final int c = (lins==null) ? 0 : lins.length;
        // No lines: empty text is shown and list, header and totals are hidden. It returns before
        // the totals are refreshed.
        if (c <= 0) {
            tnone.setVisibility(View.VISIBLE);
            list.setVisibility(View.GONE);
            llisthead.setVisibility(View.GONE);
            ltot.setVisibility(View.GONE);
            return;
        }

        tnone.setVisibility(View.GONE);
        list.setVisibility(View.VISIBLE);
        llisthead.setVisibility(View.VISIBLE);
        ltot.setVisibility(View.VISIBLE);

        // Extra columns need a wide screen: at least 1024 width in landscape, or 750 height in
        // portrait. A portrait screen 700 high shows neither base nor tax columns.
        final boolean landscape = LIB.getScreenOrientation(act) == Configuration.ORIENTATION_LANDSCAPE;
        boolean siz = false;
        if (landscape ) {
            siz = LIB.SCREEN_WIDTH>=1024;
        } else
            siz = LIB.SCREEN_HEIGHT>=750;
        int vbas = (siz) ? View.VISIBLE : View.GONE;
        // The surcharge column also needs a non-zero document surcharge, so with IMP_REC equal to
        // 0 it stays hidden even on wide screens.
        int vrec = (doc.IMP_REC != 0 && siz) ? View.VISIBLE : View.GONE;

        lhbas.setVisibility(vbas);
        lhiva.setVisibility(vbas);
        lhrec.setVisibility(vrec);
        thbas.setVisibility(vbas);
        thiva.setVisibility(vbas);
        threc.setVisibility(vrec);

        RefreshTot(doc);

        // A new adapter is made on every refresh. It carries the same visibility choices so row
        // cells match the headers.
        final AdaptWallet contacts = new AdaptWallet(act, lins, db_r, vbas, vrec);
        list.setAdapter(contacts);
    }

    /**
     * Row adapter for document lines. ROWS keeps the array so the context menu can reach the line
     * behind a position.
     */
    class AdaptWallet extends ArrayAdapter<CDocsLin> {
        int vbases = 0;
        int vrec = 0;
        DBEmp dbi = null;
        public CDocsLin[] ROWS = null;

        Activity context = null;
        public AdaptWallet(Activity context, CDocsLin[] lins, DBEmp db_r, int vbases, int vrec) {
            super(context, R.layout.list_acatalog_lines, lins);
            this.context = context;
            this.dbi = db_r;
            ROWS = lins;
            this.vbases = vbases;
            this.vrec = vrec;
        }

        /**
         * Builds a row from the line and appends, under it, the line's info text and its raw
         * materials.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = context.getLayoutInflater();
            View item = inflater.inflate(R.layout.list_acatalog_lines, null);
            final CDocsLin lin = ROWS[position];

            ImageView logo = (ImageView)item.findViewById(R.id.logo);
            ImageView lpwd = (ImageView)item.findViewById(R.id.lpwd);

            TextView lart = (TextView)item.findViewById(R.id.lart);
            TextView ldesc = (TextView)item.findViewById(R.id.ldesc);
            TextView lcant = (TextView)item.findViewById(R.id.lcant);
            TextView lpr = (TextView)item.findViewById(R.id.lpr);
            TextView ldto = (TextView)item.findViewById(R.id.ldto);
            TextView lbas = (TextView)item.findViewById(R.id.lbas);
            TextView liva = (TextView)item.findViewById(R.id.liva);
            TextView lrec = (TextView)item.findViewById(R.id.lrec);
            TextView limp = (TextView)item.findViewById(R.id.limp);

            lart.setText(lin.ART);
            ldesc.setText(lin.NAME);

            // getCANT gives the quantity used for display and for the colour choice below.
            final double cant = lin.getCANT();

            lcant.setText(Format(cant, " x"));
            lpr.setText(Format(lin.PRECIO, " " + LIB.CURRENT.GetMoney()));

            ldto.setText(lin.getDtoStr(FMT));

            final CBases bases = lin.getBases();
            lbas.setText(FormatI(bases.BASE_IMP, " " + LIB.CURRENT.GetMoney()));
            liva.setText(FormatI2(bases.IMP_IVA, " " + LIB.CURRENT.GetMoney()));
            lrec.setText(FormatI2(bases.IMP_REC, " " + LIB.CURRENT.GetMoney()));
            limp.setText(FormatI(bases.IMPORTE, " " + LIB.CURRENT.GetMoney()));

            lbas.setVisibility(vbases);
            liva.setVisibility(vbases);
            lrec.setVisibility(vrec);

            lpwd.setVisibility(lin.ESTADO > 1 ? View.VISIBLE : View.GONE);

            // -1 means keep the layout colours. A negative quantity is red, and otherwise price
            // types 1 and 2 each get a fixed colour.
            int c = -1;
            if (cant < 0)
                c = Color.RED;
            else if (lin.TPRECIO==1)
                c = 0xFFA901DB;
            else if (lin.TPRECIO==2)
                c = 0xFF0404B4;

            if (c!=-1) {
                lcant.setTextColor(c);
                lpr.setTextColor(c);
                ldto.setTextColor(c);
                limp.setTextColor(c);

                lbas.setTextColor(c);
                liva.setTextColor(c);
                lrec.setTextColor(c);
            }
            // A missing or empty image hides the logo but keeps its space, so rows stay aligned.
            byte[] b = lin.GetImage(dbi, true);
            if (b == null || b.length == 0)
                logo.setVisibility(View.INVISIBLE);
            else
                logo.setImageBitmap(BitmapFactory.decodeByteArray(b, 0, b.length));

            LinearLayout groups = null;
            // Starts at a value no normal index is expected to hold, so the first material gets a
            // separator line.
            short old_index = 9999;
            final int c_mat = lin.MAT_PRIMA.size();
            // The info text, when present, comes first in the group area, before any materials.
            if (lin.INFO.length()>0) {
                groups = (LinearLayout) item.findViewById(R.id.lgroups);
                View ltxt = inflater.inflate(R.layout.list_acatalog_lines_gr, null);
                TextView txt = (TextView) ltxt.findViewById(R.id.ldesc);
                txt.setText(lin.INFO);

                groups.addView(ltxt);
            }
            if (c_mat>0) {
                if (groups==null)
                    groups = (LinearLayout) item.findViewById(R.id.lgroups);
                for (int ii=0;ii<c_mat;ii++)
                {
                    final CDocsLinMat mat = lin.MAT_PRIMA.get(ii);

                    // A 1-pixel grey line is drawn each time INDEX differs from the previous
                    // material, so runs with the same INDEX are grouped.
                    if (mat.INDEX != old_index) {
                        LinearLayout line = new LinearLayout(act);
                        line.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        line.setBackgroundColor(RES.getColor(android.R.color.darker_gray));
                        groups.addView(line);
                        old_index = mat.INDEX;
                    }

                    View ltxt = inflater.inflate(R.layout.list_acatalog_lines_gr, null);

                    TextView llart = (TextView) ltxt.findViewById(R.id.lart);
                    TextView lldesc = (TextView) ltxt.findViewById(R.id.ldesc);
                    TextView llcant = (TextView) ltxt.findViewById(R.id.lcant);
                    TextView llpr = (TextView) ltxt.findViewById(R.id.lpr);
                    TextView llimp = (TextView) ltxt.findViewById(R.id.limp);

                    TextView llbas = (TextView) ltxt.findViewById(R.id.lbas);
                    TextView lliva = (TextView) ltxt.findViewById(R.id.liva);
                    TextView llrec = (TextView) ltxt.findViewById(R.id.lrec);

                    // Index 0 materials get one fixed colour and all others a second one.
                    int color = (mat.INDEX == 0) ? 0xFF0404B4 : 0xFF424242;

                    TextView lldto = (TextView) ltxt.findViewById(R.id.ldto);
                    llart.setTextColor(color);
                    lldesc.setTextColor(color);
                    llcant.setTextColor(color);
                    llpr.setTextColor(color);
                    llimp.setTextColor(color);

                    llbas.setTextColor(color);
                    lliva.setTextColor(color);
                    llrec.setTextColor(color);

                    lldto.setTextColor(color);

                    llart.setText(mat.ART);

                    lldesc.setText(mat.NAME);
                    final String cant_m = Format(mat.CANT, " x");
                    llcant.setText(cant_m);
                    llpr.setText(Format(mat.PRECIO, " " + LIB.CURRENT.GetMoney()));
                    final CBases bases_m = mat.getBases();

                    llbas.setText(FormatI(bases_m.BASE_IMP, " " + LIB.CURRENT.GetMoney()));
                    lliva.setText(FormatI2(bases_m.IMP_IVA, " " + LIB.CURRENT.GetMoney()));
                    llrec.setText(FormatI2(bases_m.IMP_REC, " " + LIB.CURRENT.GetMoney()));
                    llimp.setText(FormatI(bases_m.IMPORTE, " " + LIB.CURRENT.GetMoney()));

                    llbas.setVisibility(vbases);
                    lliva.setVisibility(vbases);
                    llrec.setVisibility(vrec);

                    // A material with zero price hides its figures, and the quantity moves into
                    // the name: quantity 2 gives "2 x" followed by the name.
                    if (bases_m.PRECIO==0) {
                        LinearLayout ldata = (LinearLayout)ltxt.findViewById(R.id.ldata);
                        ldata.setVisibility(View.GONE);
                        lldesc.setText(cant_m + " " + mat.NAME);
                    }
                    groups.addView(ltxt);
                }
            }

            return(item);

        }
    }

    /**
     * Quantity or price text with FMT plus a suffix: Format(3, " x") gives "3 x".
     */
    String Format(double value, String decs) {
        return FMT.format(value) + decs;
    }
    /**
     * Line amounts rounded by the line pattern, followed by the suffix.
     */
    String FormatI(double value, String decs) {
        return FMTI.format(value) + decs;
    }
    /**
     * Total amounts rounded by the total pattern. It is static so other classes can format totals
     * the same way.
     */
    public static String FormatI2(double value, String decs) {
        return FMTI2.format(value) + decs;
    }

}
