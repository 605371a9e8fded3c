/*
 * Represents one row of the PANELS table and edits it in the master form, together with the
 * panel's list of CPanItem entries. Get turns a read mode and search text into a local query and
 * builds CPanel objects from the cursor; CreateFromMysql builds them from a MySQL result instead,
 * and the static Save and Delete write by COD. GetCols builds the form columns and hooks a button
 * whose dialog lists, adds, edits, reorders and deletes the panel's items, saving each change at
 * once. The TIPO combo switches which columns are visible, and the ITable and ISearch methods link
 * the object to the map-based master editor and the search picker.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.velravik.droidcatalog.AMaster;
import com.velravik.droidcatalog.DF2;
import com.velravik.droidcatalog.LIB;
import com.velravik.droidcatalog.R;

import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;

public class CPanel implements ITable, ISearch {
	
	/**
	 * Used by every query, save and delete in this class and returned by GetTableSync.
	 */
	static public String TABLE_NAME = "PANELS";
	
	public String COD = "";
	public String NAME = "";
	/**
	 * GetInfo3 uses this as an index into the tipo_panel string array; the combo listener and Add
	 * treat 0 and 1 as the two kinds.
	 */
	public byte TIPO = 0;
	public String GP1 = "";
	public String GP2 = "";
	public String GP3 = "";
	/**
	 * Filled only by Get, from the SYNC column through DBEmp.Code2Sync; Save never writes it and
	 * CopyThis does not copy it.
	 */
	public DBEmp.ESync SYNC = DBEmp.ESync.NONE;
	
	public CPanel() {}
	
	public CPanel(String cod, String name, byte tipo, String gp1, String gp2, String gp3
			, DBEmp.ESync sync) {
		COD = cod;
		NAME = name;
		TIPO = tipo;
		GP1 = gp1;
		GP2 = gp2;
		GP3 = gp3;
		
		SYNC = sync;
	}
	
	/**
	 * The order must match the 1-based positions that CreateFromMysql reads.
	 */
	public static String GetMysqlFields() {
		return "COD,NAME,TIPO,GP1,GP2,GP3";
	}
	
	/**
	 * Reads columns by position in GetMysqlFields order; any exception during reading is swallowed
	 * and null is returned, so callers must allow for a null result.
	 */
	public static CPanel CreateFromMysql(ResultSet rs, DBEmp.ESync sync) {
		CPanel elem = null;
		try {
			elem = new CPanel(rs.getString(1), rs.getString(2), rs.getByte(3)
					, rs.getString(4), rs.getString(5), rs.getString(6), sync);
		} catch(Exception ex) {
		}

		return(elem);
	}
	
	/**
	 * Matches the row by COD alone, so only et.COD needs to be set.
	 */
	static public boolean Delete(DBEmp encrypted, CPanel et
			, boolean autosync) {
		return(encrypted.Delete(TABLE_NAME, "COD=?", new String[]{et.COD}, autosync));
	}
	
	static public int DeleteAll(DBEmp encrypted) {
		return(encrypted.DeleteAll(TABLE_NAME));
	}
	
	/**
	 * Builds a where clause, order and limit from readmode and runs it through DBEmp.Get; an empty
	 * array means nothing matched. A null search is treated as an empty string, and max_records is
	 * used only in BUS mode.
	 */
	static public CPanel[] Get(DBEmp encrypted, String search
			, EReadMaster readmode, int max_records, boolean encrypted_db) {
		if(null == search) {
			search = "";
		}
		final ArrayList<CPanel> panels = new ArrayList<CPanel>();
 
		DBEmp.IOnCursor onc = new DBEmp.IOnCursor() {
			@Override
			public void onCursor(Cursor cur) {
				// Cursor indexes 0 to 6 follow the column array passed to encrypted.Get below;
				// TIPO is read as an int and narrowed to byte.
				CPanel p = new CPanel(cur.getString(0), cur.getString(1), (byte)(cur.getInt(2)), cur.getString(3)
						, cur.getString(4), cur.getString(5), DBEmp.Code2Sync(cur.getInt(6)));
				panels.add(p);
			}
		};

		String where = null;
		String limit = null;
		String orderby = null;
		String[] where_parms = null;
		switch(readmode) {
		case BUS:
			// BUS mode matches the search text against both NAME and COD; CWhereRet also supplies
			// the limit derived from max_records.
			CWhereRet wr = CWhereRet.CreateWhere(null,  null, new String[]{"NAME", "COD"}
				, search, max_records);
			where = wr.Where;
			where_parms = wr.WhereParms;
			limit = wr.Limit;
			break;
		case ID:
			where = "COD=?";
			where_parms = new String[]{search};
			break;
		case ANT:
			// ANT returns the one row whose COD sorts immediately before the search code: codes A,
			// B, C with search C give only B.
			orderby = "COD DESC";
			where = "COD<?";
			where_parms = new String[]{search};
			limit = "1";
			break;
		case SIG:
			// SIG mirrors ANT: codes A, B, C with search A give only B, and the last code gives an
			// empty array.
			orderby = "COD ASC";
			where = "COD>?";
			where_parms = new String[]{search};
			limit = "1";
			break;
		}

		encrypted.Get(TABLE_NAME, new String[]{"COD", "NAME", "TIPO"
				, "GP1", "GP2", "GP3", "SYNC"}, where, where_parms, orderby, limit
				, onc, encrypted_db);
		
		return(panels.toArray(new CPanel[panels.size()]));
	}
	
	/**
	 * A null panel returns false without touching the database. In update mode the row is matched
	 * by COD; in insert mode the where clause is null, although the COD argument array is still
	 * passed. SYNC is not written.
	 */
	static public boolean Save(DBEmp encrypted, CPanel et, boolean update_otherwise_insert
			, boolean autosync) {
		if(null == et) return(false);
		ContentValues cv = new ContentValues();
		cv.put("COD", et.COD);
		cv.put("NAME", et.NAME);
		cv.put("TIPO", et.TIPO);
		
		cv.put("GP1", et.GP1);
		cv.put("GP2", et.GP2);
		cv.put("GP3", et.GP3);
		
		boolean b = encrypted.Save(TABLE_NAME, cv, (update_otherwise_insert)?("COD=?"):null
				, new String[]{et.COD}, autosync);
		
		return(b);
	}

	public static int getMasterIndex() { return(22); }

	@Override
	public CMasterCol[] GetCols(Resources res, boolean only_code) {
		// The code-only layout has just the COD text column; the full layout below lists the form
		// columns in display order.
		if(only_code) {
			CMasterCol m0 = CUtilCols.CreateTxt("COD", R.string.master_cod, 5
					, true, true);
			return(new CMasterCol[]{m0});
		} else {
			CMasterCol desc = CUtilCols.CreateTxt("NAME", R.string.master_desc
					, 50);
			
			CMasterCol ltipo = CUtilCols.CreateLabel(R.string.master_pan_tipo);
			
			// Holds TIPO; its ON_COMBO_CHANGE listener, set near the end of this method, shows or
			// hides the group and button columns.
			final CMasterCol combo = CUtilCols.CreateCombo("TIPO", -1, R.array.tipo_panel, 0);
			
			CMasterCol img = CUtilCols.CreateCategory(R.string.imagen);
			CMasterCol img_img = CUtilCols.CreateImage();
			
			// These columns are final because the combo listener below reads their VIEWS and
			// VEDIT.
			final CMasterCol cat = CUtilCols.CreateCategory(R.string.master_elem);
			final CMasterCol gp1 = CUtilCols.CreateInfo("GP1", -1, 5
					, true, new CGrupos(CGrupos.EType.GP1));
			final CMasterCol gp2 = CUtilCols.CreateInfo("GP2", -1, 5
					, true, new CGrupos(CGrupos.EType.GP2));
			final CMasterCol gp3 = CUtilCols.CreateInfo("GP3", -1, 5
					, true, new CGrupos(CGrupos.EType.GP3));
			final CMasterCol bot = CUtilCols.CreateManualBoton(R.string.master_pan_chel);
			// Finish receives the created button as views[0] and hides it at first; after that the
			// combo listener sets its visibility.
			bot.ON_FINISH = new CMasterCol.OnFinish() {
				// Adapter for the item grid. getView inflates a new view on every call and ignores
				// convertView. It stores that view in elem.VIEW, so Mover can recolor the item
				// later.
				class AdaptWallet extends ArrayAdapter<CPanItem> {
					Context context;
					
					DBEmp _dbi = null;
					
					public AdaptWallet(Context context, DBEmp dbi, ArrayList<CPanItem> list) {
						super(context, R.layout.list_panitem, list);
						this.context = context;
						_dbi = dbi;
					}
					
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View item = View.inflate(context, R.layout.list_panitem, null);
						
						CPanItem elem = getItem(position);
						
						TextView ltxt = (TextView)item.findViewById(R.id.ltxt);
						TextView lcant = (TextView)item.findViewById(R.id.lcant);
						ImageView imgview = (ImageView)item.findViewById(R.id.logo);
						
						ltxt.setText(elem.NAME);
						
						// A quantity of 1 leaves lcant as the layout set it; other values are
						// shown with up to four decimals, e.g. 2.5 as x2.5 and 3.0 as x3.
						if(elem.CANT != 1) {
							NumberFormat fmt = new DecimalFormat("#.####");
							lcant.setText("x" + fmt.format(elem.CANT));
						}

						if(imgview != null && _dbi != null) {
							byte[] img = elem.GetLogo(_dbi);
							// An image that fails to decode is ignored. Without an image, an item
							// with an empty COD shows the add drawable and any other item hides
							// its image.
							if(img != null && img.length > 0) {
								try {
									imgview.setImageBitmap(BitmapFactory.decodeByteArray(img, 0, img.length));
								} catch(Exception ex) {
								}
							} else {
								if(elem.COD.length() == 0) {
									imgview.setImageDrawable(context.getResources().getDrawable(R.drawable.anadir));
								} else {
									imgview.setVisibility(View.INVISIBLE);
								}
							}
						}
						
						elem.VIEW = item;
						
						// Re-applies the green highlight to the item waiting to be moved whenever
						// its view is rebuilt.
						if(pmover == elem) {
							item.setBackgroundColor(0xFF01DF01);
						}
						
						return(item);
					}
				}

				// Shared by Recall, the adapter and every click handler: grid and tnone are
				// assigned in onClick before Recall uses them, and pmover is null unless an item
				// has been picked for moving.
				GridView grid = null;
				TextView tnone = null;
				CPanItem pmover = null;
				
				// Loads the items of panel cod in ID mode and installs a new adapter. With
				// automatic notify turned off, every later edit must call notifyDataSetChanged
				// itself. The empty-list label is shown only when no items came back.
				public void Recall(final Context context, final DBEmp encrypted, final DBEmp dbi, String cod) {
					ArrayList<CPanItem> wells = new ArrayList<CPanItem>();
					CPanItem[] panel = CPanItem.Get(encrypted, cod, "", EReadMaster.ID, -1, true, false);
					for(CPanItem e : panel) {
						wells.add(e);
					}
					
					AdaptWallet aw = new AdaptWallet(context, dbi, wells);
					
					aw.setNotifyOnChange(false);
	
					grid.setAdapter(aw);
					
					tnone.setVisibility((wells.size()>0)?View.GONE:View.VISIBLE);
				}
				
				@Override
				public void Finish(final Context context, final DBEmp encrypted, final DBEmp dbi
						, View[] views) {
					final Button b = (Button)views[0];
					b.setVisibility(View.GONE);
					final Resources res = context.getResources();
					b.setOnClickListener(new View.OnClickListener() {
						// A two-step move. A null argument cancels a pending move, the first item
						// selects and highlights, and a second, different item receives the moved
						// entry. Choosing the same item again only clears the selection.
						public void Mover(CPanItem elem) {
							if(elem == null) {
								if(pmover == null) return;
								pmover.VIEW.setBackgroundColor(0xFFFFFFFF);
								pmover = null;
							}
							else {
								if(pmover == null) {
									pmover = elem;
									pmover.VIEW.setBackgroundColor(0xFF01DF01);
								} else {
									if(pmover != elem) {
										AdaptWallet aw = (AdaptWallet)grid.getAdapter();
										// pr is taken before the removal, so an earlier item lands
										// just after the target and a later one just before it.
										// With A,B,C,D, moving A onto C gives B,C,A,D, and moving
										// D onto B gives A,D,B,C.
										int pr = aw.getPosition(elem);
										int cnt = aw.getCount();
										aw.remove(pmover);
										if(pr == (cnt-1)) {
											aw.add(pmover);
										} else {
											aw.insert(pmover, pr);
										}
										
										// The count is unchanged, since one item was removed and
										// one added. ORDEN is renumbered 0 to cnt-1 in grid order,
										// and only entries whose value changed are saved: in the
										// A,D,B,C case, D, B and C are saved and A is not.
										int idx = 0;
										for(int i = 0; i < cnt; i++) {
											CPanItem pi = aw.getItem(i);
											if(idx != pi.ORDEN) {
												pi.ORDEN = idx;
												CPanItem.Save(encrypted, pi, true, false);
											}
											idx++;
										}

										aw.notifyDataSetChanged();
										
										// Each item change ends by deleting the MD5Table rows
										// whose TABLA is the item table, with autosync on.
										encrypted.Delete(MD5Table.TABLE_NAME, "TABLA=?", new String[]{CPanItem.TABLE_NAME}, true);
									}
									pmover.VIEW.setBackgroundColor(0xFFFFFFFF);
									pmover = null;
								}
							}
						}

						// Opens the DF2 picker over panels or articles. Each chosen entry becomes
						// a new item of panel pcod, with NUM from CPanItem.GetLast and ORDEN equal
						// to NUM, so it sorts at the end; TIPO is 0 for a panel and 1 for an
						// article. Each new item is saved one at a time and then appended to the
						// grid.
						public void Add(String pcod, boolean panel) {
							DF2.OnF2 nf2 = new DF2.OnF2() {
								@Override
								public void OnChoose(ISearch[] elems) {
									AdaptWallet aw = (AdaptWallet)grid.getAdapter();
									for(ISearch el : elems) {
										CPanItem pi = new CPanItem();
										pi.COD = pcod;
										pi.NUM = CPanItem.GetLast(encrypted, pcod, true);
										pi.ORDEN = pi.NUM;
										pi.ID = el.GetInfoCode(null);
										pi.NAME = el.GetInfo1(null);
										pi.TIPO = (byte)((panel)?0:1);
										CPanItem.Save(encrypted, pi, true, false);
										aw.add(pi);
									}
									
									aw.notifyDataSetChanged();
									tnone.setVisibility(View.GONE);
									encrypted.Delete(MD5Table.TABLE_NAME, "TABLA=?", new String[]{CPanItem.TABLE_NAME}, true);
								}
								
								@Override
								public void OnClose() {
								}
							};
							
							ITable const_base = (panel)?(new CPanel()):(new CArticulos());
							
							DF2 dialog = new DF2((Activity)context, encrypted, dbi, nf2
									, const_base, "", "", "", true);
							dialog.show();
						}
						
						// Deletes the item row first, then drops it from the grid and shows the
						// empty label once the grid is empty.
						public void Eliminar(CPanItem pi) {
							CPanItem.Delete(encrypted, pi, false);
							AdaptWallet aw = (AdaptWallet)grid.getAdapter();
							aw.remove(pi);
							aw.notifyDataSetChanged();
							
							int size = aw.getCount();
							tnone.setVisibility((size>0)?View.GONE:View.VISIBLE);

							encrypted.Delete(MD5Table.TABLE_NAME, "TABLA=?", new String[]{CPanItem.TABLE_NAME}, true);
						}
						
						// Edits either the item's NAME (desc true) or its CANT. For CANT the text
						// must parse as a double; otherwise an error toast is shown and nothing is
						// saved or refreshed.
						public void Modificar(final CPanItem pi, final boolean desc) {
							AlertDialog.Builder builder = new AlertDialog.Builder(context);  
							builder.setTitle(res.getString((desc)?(R.string.mod_desc):(R.string.mod_cant)));  
							builder.setMessage(res.getString(R.string.new_val));  

							final EditText input = new EditText(context);
							if(!desc) {
								input.setInputType(InputType.TYPE_CLASS_NUMBER | 
										InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
							}
							builder.setView(input);
							// The quantity is pre-filled through Double string conversion, so 2
							// shows as 2.0.
							input.setText(desc?(pi.NAME):pi.CANT+"");
							input.selectAll();
							builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									String str = input.getText().toString();
									if(desc) {
										pi.NAME = str;
									} else {
										try {
											pi.CANT = Double.parseDouble(str);
										} catch(Exception ex) {
											LIB.ShowToast((Activity)context, res.getString(R.string.error_num)
													, LIB.EToast.ERROR);
											return;
										}
									}

									CPanItem.Save(encrypted, pi, true, false);
									
									((AdaptWallet)grid.getAdapter()).notifyDataSetChanged();
									
									encrypted.Delete(MD5Table.TABLE_NAME, "TABLA=?", new String[]{CPanItem.TABLE_NAME}, true);
								}
							});  
							builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int which) {
							  }
							});
							builder.show();

							// Posted to run after the dialog is shown, so focus and the soft
							// keyboard reach the new EditText.
							Handler handler = new Handler();
							handler.post(new Runnable() {
								@Override
								public void run() {
									input.requestFocus();
									InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
								}
							});
						}

						@Override
						public void onClick(View v) {
							// Builds a new dialog on every press and points grid and tnone at its
							// views. The panel comes from the AMaster host's tb, so context must
							// be an AMaster whose record is a CPanel.
							final Dialog dialog = new Dialog(context);  
							dialog.setContentView(R.layout.dchose_panitem);  
							dialog.setTitle(R.string.master_pan_chel);  
							
							grid = (GridView)dialog.findViewById(R.id.grid);
							tnone = (TextView)dialog.findViewById(R.id.tnone);
							
							Button cancel = (Button)dialog.findViewById(R.id.bcancel);  
							cancel.setOnClickListener(new View.OnClickListener() {  
								@Override  
								public void onClick(View v) {
									// Cancel and the back key share the same rule: the first press
									// drops a pending move and a later press closes the dialog.
									// setCancelable(false) below leaves these as the only ways
									// out.
									if(pmover != null) {
										Mover(null);
									} else {
										dialog.dismiss();
									}
								}  
							});
							final ImageButton badd = (ImageButton)dialog.findViewById(R.id.badd);
							badd.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									badd.showContextMenu();
								}
							});
							
							final CPanel pan = (CPanel)((AMaster)context).tb;
							Recall(context, encrypted, dbi, pan.COD);
							
							dialog.registerForContextMenu(grid);
							dialog.registerForContextMenu(badd);

							dialog.setCancelable(false);
							dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		                        @Override
		                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		                            // Capture the event only when key is released
		                            if (keyCode == KeyEvent.KEYCODE_BACK) {
		                            	// Acts only on the first release of back, so holding or
		                            	// repeating the key does not close the dialog twice.
		                            	if (event.getAction() == KeyEvent.ACTION_UP && event.getRepeatCount() == 0) {
		                            		if(pmover != null) {
		                            			Mover(null);
		                            		} else {
		                            			dialog.dismiss();
		                            		}
		                            	}
		                                return true; // Consume both key down and up
		                            }

		                            return false; // Allow system handle other keys
		                        }
		                  });
							
							// Tapping badd opens this menu, with one entry to add articles (item
							// type 1) and one to add panels (item type 0).
							badd.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
								@Override
								public void onCreateContextMenu(ContextMenu menu, View view,
										ContextMenu.ContextMenuInfo menuInfo) {
									MenuItem m1 = menu.add(0, 1, 1, res.getString(R.string.anadir_art));
									m1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(MenuItem item) {
											Add(pan.COD, false);
											return false;
										}
									});
									m1 = menu.add(0, 2, 2, res.getString(R.string.anadir_pan));
									m1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
										@Override
										public boolean onMenuItemClick(MenuItem item) {
											Add(pan.COD, true);
											return false;
										}
									});
								}
							});
							
							grid.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
								@Override
								public void onCreateContextMenu(ContextMenu menu,
										View v, ContextMenu.ContextMenuInfo menuInfo) {
									ListAdapter adapt = grid.getAdapter();
									if(adapt == null) return;
									// No menu appears while a move is pending, so a tap during a
									// move only completes it.
									if(pmover != null) return;
									
									AdaptWallet awallet = (AdaptWallet)adapt;
									AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo)menuInfo;
									CPanItem pi = (ai==null)?null:awallet.getItem(ai.position);
									
									MenuItem m1 = menu.add(0, 4, 4, res.getString(R.string.mod_desc));
									m1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
												@Override
												public boolean onMenuItemClick(MenuItem item) {
													Modificar(pi, true);
													return false;
												}
											});
									// Only article items (TIPO 1) offer the quantity edit.
									if(pi.TIPO == 1) {
										m1 = menu.add(0, 5, 5, res.getString(R.string.mod_cant));
										m1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
													@Override
													public boolean onMenuItemClick(MenuItem item) {
														Modificar(pi, false);
														return false;
													}
												});
									}
									m1 = menu.add(0, 3, 3, res.getString(R.string.mover));
									m1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
												@Override
												public boolean onMenuItemClick(MenuItem item) {
													Mover(pi);
													return false;
												}
											});
									m1 = menu.add(0, 3, 3, res.getString(R.string.eliminar));
									m1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
												@Override
												public boolean onMenuItemClick(MenuItem item) {
													Eliminar(pi);
													return false;
												}
											});
								}
							});
							
							grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View v, int pos,
										long id) {
									// With a move pending, the tapped item becomes the move
									// target; otherwise the tap opens that item's context menu.
									if(pmover != null) {
										AdaptWallet aw = (AdaptWallet)grid.getAdapter();
										CPanItem pi = aw.getItem(pos);
										Mover(pi);
									}
									else {
										if(v != null) {
											v.showContextMenu();
										}
									}
								}
							});
							
							dialog.show();
						}
					});
				}
			};
			bot.ON_MASTER = new AMaster.OnMaster() {
				@Override
				public void OnDelete(Context context, Object frag, DBEmp encrypted
						, DBEmp dbi, ITable base) {
					CPanel pan = (CPanel)base;

					// Deleting a panel from the master form also deletes all its items, matched by
					// the panel's COD.
					CPanItem.Delete(encrypted, pan.COD, false);
				}
				
				@Override
				public void OnKey(Context context, Object frag, DBEmp encrypted, DBEmp dbi
						, ITable base, boolean cod_changed) {
				}
				
				@Override
				public void OnRead(Context context, Object frag, DBEmp encrypted, DBEmp dbi
						, ITable base, boolean from_fecha) {
				}
			};

			// Type 0 shows the group fields, type 1 shows the item editor button
			combo.ON_COMBO_CHANGE = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position,
						long id) {
					// Any position other than 0 or 1 also hides the category header. Each group
					// field that is hidden has its edit text cleared.
					boolean bp = (position == 0);
					boolean ba = (position == 1);
					
					if(cat.VIEWS != null) {
						for(int i = cat.VIEWS.length - 1; i >= 0; i--) {
							cat.VIEWS[i].setVisibility((ba||bp)?View.VISIBLE:View.GONE);
						}
					}

					if(gp1.VIEWS != null) {
						for(int i = gp1.VIEWS.length - 1; i >= 0; i--) {
							gp1.VIEWS[i].setVisibility(bp?View.VISIBLE:View.GONE);
						}
						if(gp1.VEDIT != null && !bp) {
							gp1.VEDIT.setText("");
						}
					}
					
					if(gp2.VIEWS != null) {
						for(int i = gp2.VIEWS.length - 1; i >= 0; i--) {
							gp2.VIEWS[i].setVisibility(bp?View.VISIBLE:View.GONE);
						}
						if(gp2.VEDIT != null && !bp) {
							gp2.VEDIT.setText("");
						}
					}
					
					if(gp3.VIEWS != null) {
						for(int i = gp3.VIEWS.length - 1; i >= 0; i--) {
							gp3.VIEWS[i].setVisibility(bp?View.VISIBLE:View.GONE);
						}
						if(gp3.VEDIT != null && !bp) {
							gp3.VEDIT.setText("");
						}
					}
					
					if(bot.VIEWS != null) {
						for(int i = bot.VIEWS.length - 1; i >= 0; i--) {
							bot.VIEWS[i].setVisibility(ba?View.VISIBLE:View.GONE);
						}
					}
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};

			return(new CMasterCol[]{desc, ltipo, combo, img, img_img, cat, gp1, gp2, gp3, bot});
		}
	}

	/**
	 * Returns true when no panel has the COD in pks, leaving this object and the maps unchanged.
	 * When one is found it copies that row into this object, fills the maps and returns false.
	 */
	@Override
	public boolean Read(DBEmp encrypted, DBEmp dbi, Map<String, String> pks
			, Map<String, String> vals) {
		CPanel[] pans = CPanel.Get(encrypted, pks.get("COD").toString()
				, EReadMaster.ID, 0, true);
		if(pans == null || pans.length == 0) return(true);
		
		this.CopyThis(pans[0]);
		this.RPut(pks, vals);
		
		return(false);
	}
	
	/**
	 * Copies every column field except SYNC.
	 */
	public void CopyThis(CPanel pan) {
		this.COD = pan.COD;
		this.NAME = pan.NAME;
		this.TIPO = pan.TIPO;
		
		this.GP1 = pan.GP1;
		this.GP2 = pan.GP2;
		this.GP3 = pan.GP3;
	}
	
	/**
	 * COD goes into the key map and the rest into the value map; TIPO is written as a decimal
	 * string that Save reads back with Byte.parseByte.
	 */
	public void RPut(Map<String, String> pks, Map<String, String> vals) {
		pks.put("COD", this.COD);
		vals.put("NAME", this.NAME);
		vals.put("TIPO", this.TIPO+"");
		
		vals.put("GP1", this.GP1);
		vals.put("GP2", this.GP2);
		vals.put("GP3", this.GP3);
	}

	@Override
	public boolean Save(DBEmp encrypted, DBEmp dbi, Map<String, String> vals) {
		COD = vals.get("COD");
		NAME = vals.get("NAME");
		TIPO = Byte.parseByte(vals.get("TIPO"));
		
		GP1 = vals.get("GP1");
		GP2 = vals.get("GP2");
		GP3 = vals.get("GP3");
		
		return(CPanel.Save(encrypted, this, true, false));
	}

	@Override
	public boolean Delete(DBEmp encrypted, DBEmp dbi) {
		return(CPanel.Delete(encrypted, this, false));
	}

	@Override
	public boolean ReadNext(DBEmp encrypted, DBEmp dbi, boolean next, Map<String, String> pks
			, Map<String, String> vals) {
		// Moves to the next or previous COD; at either end it returns false and leaves this object
		// and the maps unchanged.
		CPanel[] pans = CPanel.Get(encrypted, pks.get("COD").toString()
				, (next)?(EReadMaster.SIG):(EReadMaster.ANT), 0, true);
		if(pans == null || pans.length == 0) return(false);
		
		this.CopyThis(pans[0]);
		this.RPut(pks, vals);
		
		return(true);
	}

	@Override
	public ISearch[] Search(DBEmp encrypted, String groups
			, String articulo, String word
			, int max_records) {
		// Only word is used; groups and articulo are ignored.
		return(Get(encrypted, word, EReadMaster.BUS, max_records, true));
	}

	@Override
	public String GetInfo(DBEmp encrypted, String cod) {
		String res = null;
		
		// Returns the NAME of panel cod, or null when no row matches.
		CPanel[] arts = CPanel.Get(encrypted, cod, EReadMaster.ID, 0, true);
		if(arts != null && arts.length > 0) {
			res = arts[0].NAME;
		}

		return(res);
	}
	
	@Override
	public void CSS(TextView ltxt, TextView lcant, TextView lprc, TextView lptot) {
	}
	
	@Override
	public void SelectMenu(Activity activity, Resources res, int idx) {
	}

	@Override
	public void CreateContextMenu(Activity activity, ContextMenu menu, Resources res) {
		// no hago nada
	}
	
	@Override
	public boolean HasCss() {
		return(false);
	}

	@Override
	public String GetTableSync() {
		return(TABLE_NAME);
	}

	@Override
	public String GetCode1() {
		return(COD);
	}
	
	@Override
	public String GetCode2() {
		return(null);
	}
	
	@Override
	public String GetCode3() {
		return(null);
	}

	@Override
	public byte[] GetLogo(DBEmp encrypted) {
		byte[] logo = null;
		
		CImg[] img = CImg.Get(encrypted, CImg.EType.PANELES, COD, true, true);
		// A logo is returned only when exactly one PANELES image matches COD; otherwise the result
		// is null.
		if(img != null && img.length == 1) {
			logo = img[0].TLOGO;
		}

		return(logo);
	}

	@Override
	public String GetInfoCode(Resources res) {
		return(COD);
	}

	@Override
	public String GetInfo1(Resources res) {
		return(NAME);
	}

	@Override
	public String GetInfo2(Resources res) {
		return(null);
	}
	
	@Override
	public String GetInfo3(Resources res) {
		String info = "";
		try {
			// A null res or a TIPO outside the array raises an exception, which is caught, so the
			// result is then an empty string.
			info = res.getString(R.string.master_pan_tipo) + ": " + res.getStringArray(R.array.tipo_panel)[TIPO];
		} catch(Exception ex) {
		}
		return(info);
	}
	
	@Override
	public boolean F2WithImage() {
		return(true);
	}
}
