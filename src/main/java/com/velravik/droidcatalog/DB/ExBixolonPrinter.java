/*
 * Prints one text on a Bixolon printer through the library's asynchronous callbacks. InitBixolon
 * must run first, because the constructor calls connect on BX without a null check. The
 * constructor stores the text and font, then starts a connection. The shared static handler prints
 * CURRENT's text, feeds and cuts the paper when a message with what 1 and arg1 2 arrives. Later
 * messages set TEXT to null, and HasPrint reports that.
 */
package com.velravik.droidcatalog.DB;

import android.app.Activity;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.os.Message;

import com.bixolon.printer.BixolonPrinter;
import com.velravik.droidcatalog.LIB;

import java.util.Iterator;
import java.util.Set;

public class ExBixolonPrinter
{
    static final int MESSAGE_END_WORK = 2147483644;
    static final int MESSAGE_START_WORK = 2147483645;
    /**
     * Always the most recently constructed instance, which is the one the static handler reads and
     * updates.
     */
    static ExBixolonPrinter CURRENT;
    String TEXT = "";
    int FONT = 0;
    public static BixolonPrinter BX;
    String NAME = "";

    public static void InitBixolon(Activity act)
    { BX=new BixolonPrinter(act, mHandler, null); }

    public boolean HasPrint() { return TEXT == null; }


    public ExBixolonPrinter(Activity act,String s,String text,String f)
    {
        CURRENT=this;

        // "B" selects font 1, "C" selects font 2, and any other value keeps 0.
        if ( f.compareTo("B") == 0 ) FONT = 1;
        else if ( f.compareTo("C") == 0 ) FONT = 2;

        if (BX != null) BX.disconnect();
        // w[0] is used as the device name. If w[1] does not parse as an int, the port stays 0.
        String[] w = LIB.SeparaEnDos(s, ",");
        String n = w[0];
        int pto = 0;
        try
        {
            pto = Integer.parseInt(w[1]);
        }
        catch (Exception ex) {}

        TEXT = text;
        // An empty name calls connect without arguments. Otherwise a positive port connects by
        // name and port, and anything else connects by name only.
        if (n.length() == 0) BX.connect();
        else
        {
            if (pto > 0) BX.connect(n, pto, 0);
            else BX.connect(n);
        }
    }



    static Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 2:
                default:
                    break;
                case MESSAGE_END_WORK:
                    CURRENT.TEXT=null;
                    break;
                case 1:

                    switch (msg.arg1)
                    {
                        case 1:
                            break;

                        case 2:
                            BX.printText(CURRENT.TEXT,0, CURRENT.FONT,0,true);
                            BX.lineFeed(5, false);
                            BX.cutPaper(true);
                            break;
                    }

                    break;
                case 7:
                    break;

                case MESSAGE_START_WORK:
                    break;

                case 8:
                    CURRENT.TEXT=null;
                    break;

                case 9:
                    break;

                case 3:
                    switch (msg.arg1)
                    {
                        case 12:
                            break;
                    }
                    break;

                case 4:
                    CURRENT.NAME = msg.getData().getString( "device_name" );
                    break;

                case 10:
                    if (msg.obj != null)
                    {
                        // Connects only to the first device in the set; the loop breaks after one
                        // iteration.
                        Set<UsbDevice> set = (Set) msg.obj;
                        Iterator iterator = set.iterator();
                        while (true)
                        {
                            if ( !iterator.hasNext() ) break;
                            UsbDevice device = (UsbDevice) iterator.next();
                            BX.connect(device);
                            break;
                        }
                    }

                    break;
            }
        }
    };
}
