/*
 * Feeds a ViewPager with catalog pages, each a pageX by pageY grid of articles taken in order from
 * ITEMS. getItem loads the articles for a page with their images and, when allowed, pending
 * pre-orders and special discounts, attaches these to each article, and caches the resulting
 * CatalogItem by position. destroyItem drops a page from that cache and frees it. Invalidate
 * refreshes every cached page with new order lines.
 */
package com.velravik.droidcatalog.DB;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.velravik.droidcatalog.ACatalog;
import com.velravik.droidcatalog.LIB;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador para el display de páginas en el catálogo. <p>
 * 
 */
public class CatalogAdapter extends FragmentStatePagerAdapter 
{
	public CPanItem[] ITEMS = null;
	CClientes	_CTA = null;
	ACatalog	_ac = null;
	
	/**
	 * Grid dimensions; their product is the number of articles per page.
	 */
	int pageX =1,pageY=1;	// Número articulos por página.

	// Caché de páginas.
	 SparseArray<CatalogItem> PAG = new SparseArray<CatalogItem>();
	 
	public int MAXPAGE = 0;
	
	final Context mContext;
	DBEmp DB 	= null;
	DBEmp DBI 	= null;
	
	public CatalogAdapter(ACatalog _context,DBEmp _DB,DBEmp _DBI,CPanItem[] _ITEMS,int _pageX,int _pageY,CClientes _CTA) 
	{
		super(_context.getSupportFragmentManager());
		
		_ac = _context;
		this._CTA = _CTA;

		DB 	= _DB;
		DBI = _DBI;
	
		mContext = _context; ITEMS = _ITEMS; pageX = _pageX; pageY = _pageY;

		int SIZE = ITEMS==null?0:ITEMS.length;

		// Número total de páginas...
		MAXPAGE = SIZE / (pageX*pageY);
		// The page count is rounded up: 10 items on a 2x2 grid give 10/4 = 2, plus one for the
		// remainder, so 3 pages.
		if((SIZE % (pageX*pageY)) != 0)
			MAXPAGE ++;
		
	}
	
	
	/**
	 * Rescribe el contenido de las páginas. <p>
	 */
	public void Invalidate(List<CDocsLin> COPIA_LINEAS,boolean _WRITE_ALL)
	{
		int SIZE = PAG==null?0:PAG.size();
		
		for(int i=0;i<SIZE;i++)
		{
			int key = PAG.keyAt(i);
			CatalogItem p = PAG.get(key);
			if(p!=null){p.Refresh(COPIA_LINEAS,_WRITE_ALL);}
		}
	}

	
	/**
	 * Devuelve la página en curso, si ésta no se ha generado previamente la genera.
	 */
	@Override
	public Fragment getItem(int position) 
	{	
		CatalogItem ITEM 	= null;
		// A cached page is returned as it is, without reloading its data.
		ITEM = PAG.get(position);
		if(ITEM!=null)
			return ITEM;
		 
		CArticulos[][] articulos = new CArticulos[pageX][pageY];
		CImg[] 	IMAGENES = null;	
		CPrePed[] PEDIDOS = null;
		
		
		List<String> COD = new ArrayList<String>();
		int SIZE = ITEMS.length;
		// Index into ITEMS of the first cell on this page.
		final int GRID_POS_ITEM = pageX*pageY * position;

		
		// Prepara las cabeceras...		
		for(int i=0;i<pageX;i++)
			for(int ii=0;ii<pageY;ii++)
			{
				// Cells are filled row by row. With pageX 2, pageY 3 and position 1, cell (1,2)
				// maps to 6 + 3 + 2 = 11. Indexes past the end of ITEMS leave the cell empty.
				int ind = GRID_POS_ITEM + i*pageY+ii;
				if(ind>=SIZE)
					articulos[i][ii] = null;
				else
					COD.add(ITEMS[ind].ID);
			}
			
		String[] _COD = new String[COD.size()];
		_COD = COD.toArray(_COD);
		// Photo mode turns off both pre-orders and discounts.
		final boolean _ALLOW_PPED = _ac.ALLOW_PPED && !_ac.MODO_FOTO;
		final boolean _ALLOW_DTOS = _ac.ALLOW_DTOS && !_ac.MODO_FOTO;
		
		CArticulos[] 	NODES 			= CArticulos.Get(DB,_COD,true);

		IMAGENES = CImg.Get(DBI,CImg.EType.ARTICULOS,_COD,false,true);

		// Pre-orders are looked up for the current customer, so _CTA must be non-null here, and
		// also where its TARIFA is read below.
		if(_ALLOW_PPED)
			PEDIDOS = CPrePed.Get(DB,_CTA.COD,_COD) ;

		// Comprueba si tiene descuentos asignados al artículo.
		CDtosEsp[] DTOS = null;				
		if(_ALLOW_DTOS)
		{
			// Collects the distinct GP1 groups of the page's articles, so discounts can be looked
			// up by group as well as by article code.
			List<String> _ARRAY_GP1s = new ArrayList<String>();
			for (CArticulos i : NODES) 
			{
				if(_ARRAY_GP1s.contains(i.GP1)==false)
					_ARRAY_GP1s.add(i.GP1);
			}
			String[] _GPs = new String[_ARRAY_GP1s.size()];
			_GPs = _ARRAY_GP1s.toArray(_GPs);
		
			DTOS = CDtosEsp.Get(DB, null, _CTA, _ac.DOC.FECHA, false, _COD,_GPs, EReadMaster.BUS, 0, true);
		}

		final int S_NODES = NODES.length;
		final int S_IMGS = IMAGENES.length;
		final int S_PEDIDOS = PEDIDOS==null?0:PEDIDOS.length;
		final int S_DTOS = DTOS==null?0:DTOS.length;
		
		// PROCESA LOS DATOS....
		for(int i=0;i<S_NODES;i++)
		{
			CArticulos nota = NODES[i];	
			CatalogItem.Refresh(nota,_ac.LIN,false);
			// Only the first image whose COD matches is attached.
			for(int yy=0;yy<S_IMGS;yy++)
				if(IMAGENES[yy].COD.compareTo(nota.COD)==0)
				{
					nota.LOGO_TAG = IMAGENES[yy].LOGO;
					break;
				}
			
			// Traspaso de dto.
			for(int yy=0;yy<S_DTOS;yy++)
			{
				CDtosEsp DTO = DTOS[yy];
				if(DTO.IsForArt(nota.COD, nota.GP1))
					nota.AddDtos(DTO);
			}
			// When discounts are allowed, an article with no matching discount gets an empty array
			// rather than null.
			if(_ALLOW_DTOS && nota.DTOS_TAG==null)
				nota.DTOS_TAG = new CDtosEsp[]{};	

			// Asigna todos los pedidos al artículo.
			for(int yy=0;yy<S_PEDIDOS;yy++)
				if(PEDIDOS[yy].ART.compareTo(nota.COD)==0)
				{
					// The pre-order list is created on the first match, so it stays null for an
					// article with no pre-orders.
					if(nota.PPED_TAG==null)
						nota.PPED_TAG = new ArrayList<CPrePed>();
					
					nota.PPED_TAG.add(PEDIDOS[yy]);
				}
						
		}
		
		// LLena artículos en posición..
		final int S_NODES1 = _COD.length;
		// The grid is filled again in the order the codes were collected, and each code is matched
		// to its loaded article. A code with no loaded article leaves a null cell.
		int linea = 0;
		for(int i=0;i<pageX;i++)
			for(int ii=0;ii<pageY;ii++)
			{
				if(linea>=S_NODES1)
					break;
				String NOTA_ID = _COD[linea++];;

				CArticulos F = null;
				for(int q=0;q<S_NODES;q++)
					if(NODES[q].COD.compareTo(NOTA_ID)==0)
					{ F = NODES[q];break; }
				articulos[i][ii] = F;			
			}
	
		int ANCHO = LIB.SCREEN_WIDTH/pageX;		int ALTO = LIB.SCREEN_HEIGHT/pageY;
		
		int ALTO1 = LIB.SCREEN_HEIGHT/pageX;	int ANCHO1 = LIB.SCREEN_WIDTH/pageY;

		// Each cell size is the larger of two splits, one of them with the axes swapped. With
		// SCREEN_WIDTH 1080, SCREEN_HEIGHT 1920, pageX 2 and pageY 3, the width is max(540, 960) =
		// 960 and the height is max(640, 360) = 640.
		int MAX_ANCHO = ALTO1>ANCHO?ALTO1:ANCHO;
		int MAX_ALTO = ANCHO1>ALTO?ANCHO1:ALTO;
		
		ITEM = new CatalogItem(_ac,DB,articulos,_CTA.TARIFA+1,pageX,pageY,MAX_ANCHO,MAX_ALTO);
		
        // guarda los datos en caché.
        PAG.append(position, ITEM);
        
        return ITEM;
	}

   @Override
   public void destroyItem(ViewGroup container, int position, Object object)
   {
       super.destroyItem(container, position, object);
       
       ViewPager pager = (ViewPager) container;
       CatalogItem x = (CatalogItem) object;
       
       // elimina de la caché.
       PAG.delete(position);
       
       // The page's MainView is removed from the pager before Free releases the page.
       pager.removeView(x.MainView);
       x.Free();
   }

	@Override
	public int getCount()
	{
		return MAXPAGE;
	}

	@Override
    public CharSequence getPageTitle(int position) 
	{
		// Titles are one-based: position 1 of 5 pages reads "2 / 5".
		return String.valueOf(position + 1) + (" / ") + String.valueOf(MAXPAGE);
	}
	

	
	/**
	 * Fuerza la recreación de las páginas al notificar cambios.
	 */
	@Override
	public int getItemPosition(Object object)
	{
	    // Returning POSITION_NONE makes the pager treat every page as changed, so
	    // notifyDataSetChanged rebuilds the pages instead of keeping the old fragments.
	    return POSITION_NONE;	
	}
	
}
