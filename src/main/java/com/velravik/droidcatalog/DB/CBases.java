/*
 * Computes one priced line: unit prices with and without VAT, cascading discounts, base, VAT,
 * surcharge and total, rounded with LIB.IROUND_LINE. The constructor calls Recall, which can
 * recompute the same object.
 */
package com.velravik.droidcatalog.DB;

import com.velravik.droidcatalog.LIB;

@SuppressWarnings("WeakerAccess")
public class CBases {
    public double CANT 		    = 0;
    public double PRECIO 		= 0;
    public double POR_DTO1 	    = 0;
    public double POR_DTO2		= 0;
    public double POR_DTO3		= 0;
    public double POR_DTO4		= 0;
    public boolean IVA_INC 	    = false;
    public double POR_IVA 	    = 0;
    public double POR_REC 	    = 0;

    public double IMP_DTO 	    = 0;
    public double IMP_IVA 	    = 0;
    public double IMP_REC 		= 0;
    public double IMPORTE 		= 0;
    public double BASE_IMP 	    = 0;
    public double CANT_PRECIO	= 0;    //IMPORTE / CANT

    public double PRECIO_SIN_IVA   = 0;
    public double PRECIO_CON_IVA   = 0;

    public CBases(double cant, double price, double dto1, double dto2, double dto3, double dto4, boolean ivainc, double iva, double rec) {
        Recall(cant, price, dto1, dto2, dto3, dto4, ivainc, iva, rec);
    }

    public void Recall(double cant, double price, double dto1, double dto2, double dto3, double dto4, boolean ivainc, double iva, double rec){
        CANT 		= cant;
        PRECIO 		= price;
        POR_DTO1 	= dto1;
        POR_DTO2	= dto2;
        POR_DTO3	= dto3;
        POR_DTO4	= dto4;
        IVA_INC 	= ivainc;
        POR_IVA 	= iva;
        POR_REC 	= rec;

        if(IVA_INC) {    //IVA incluido en PRECIO
            PRECIO_CON_IVA = price;
            // Example: price 121 with 21% included gives a VAT-free price of 100.
            PRECIO_SIN_IVA = price / (1d + POR_IVA / 100);
        }else {
            PRECIO_SIN_IVA = price;
            PRECIO_CON_IVA = price + price * POR_IVA / 100d;
        }

        //Se aplica PRECIO_SIN_IVA y los descuentos 'POR_DTOn' en cascada
        double cant_precio 	= CANT * PRECIO_SIN_IVA;
        boolean hay_dtos 	= (POR_DTO1 != 0 || POR_DTO2 != 0 || POR_DTO3 != 0 || POR_DTO4 != 0);
        IMP_DTO = 0;
        if(hay_dtos) {
            if(POR_DTO1 != 0) IMP_DTO += POR_DTO1 * cant_precio / 100;
            // Each later discount applies to what remains after the earlier ones: on 100, 10% then
            // 10% gives 10 and then 10 + 90 × 10% = 19.
            if(POR_DTO2 != 0) IMP_DTO = IMP_DTO + (cant_precio - IMP_DTO) * POR_DTO2 / 100;
            if(POR_DTO3 != 0) IMP_DTO = IMP_DTO + (cant_precio - IMP_DTO) * POR_DTO3 / 100;
            if(POR_DTO4 != 0) IMP_DTO = IMP_DTO + (cant_precio - IMP_DTO) * POR_DTO4 / 100;
        }

        BASE_IMP 	= cant_precio - IMP_DTO;
        IMP_REC 	= POR_REC == 0 ? 0 : BASE_IMP * POR_REC / 100;
        // VAT and surcharge are both taken on the discounted base, not on each other.
        IMP_IVA 	= POR_IVA == 0 ? 0 : BASE_IMP * POR_IVA / 100;
        // With VAT included and no discounts, the total is then set to quantity × VAT price so it
        // matches that price exactly; with discounts, the discount becomes that gross figure minus
        // this total.
        IMPORTE 	= BASE_IMP + IMP_IVA + IMP_REC;

        //El IMPORTE debe ser el mismo si existe IVA_INC ==> 'CANT_PRECIO=PRECIO_CON_IVA'
        if(!IVA_INC){
            //Sin IVA incluido, el IMPORTE ya calculado se mantiene

        }else if(!hay_dtos)
            IMPORTE	= CANT * PRECIO_CON_IVA;
        else
            IMP_DTO	= CANT * PRECIO_CON_IVA - IMPORTE;

        // Each amount is rounded on its own, so the rounded base, VAT and surcharge may not add up
        // exactly to the rounded total.
        final int ir = LIB.IROUND_LINE;
        BASE_IMP  		= LIB.round(BASE_IMP, ir);
        IMP_IVA   		= LIB.round(IMP_IVA, ir);
        IMP_REC   		= LIB.round(IMP_REC, ir);
        IMP_DTO   		= LIB.round(IMP_DTO, ir);
        PRECIO_SIN_IVA  = LIB.round(PRECIO_SIN_IVA, ir);
        PRECIO_CON_IVA  = LIB.round(PRECIO_CON_IVA, ir);
        IMPORTE   		= LIB.round(IMPORTE, ir);
        // Derived from the rounded total: 121 for quantity 2 gives 60.5; zero quantity gives
        // infinity or NaN.
        CANT_PRECIO  	= IMPORTE / CANT;
        CANT_PRECIO     = LIB.round(CANT_PRECIO, ir);
    }
}
