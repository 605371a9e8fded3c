/*
 * Builds a backup entry holding its folder, file names, FTP settings, company and a display text
 * derived in the constructor from the file name, size value and given info.
 */
package com.velravik.droidcatalog.DB;

import android.annotation.SuppressLint;

import com.velravik.droidcatalog.LIB;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CBackup {
    public  String  DIR         = "";
    public  String  FILE        = "";
    public  String  FILEI		= "";
    public  long    MAX_BAK_FILE= 0;
    public  String  INFO        ;
    public  FTPConfig FTP       = null;
    public  CEmpresas EMP       = null;

    public CBackup(FTPConfig ftp, String dir, String file, String fileimg, CEmpresas emp, String info, long maxbakfile) {
        boolean fok                 = false;
        String  infox               = info;

        // Only names split into exactly five underscore parts, the fourth eight characters and the
        // fifth six, are read as date and time.
        String[]   file_info		= file.split("\\_");
        try{
            if(file_info.length == 5
                    && file_info[3].length() == 8 && file_info[4].length() == 6){
                // These parses only check for digits; any failure here or in the date parse falls
                // to the catch, leaving fok false.
                Long.parseLong(file_info[3]);   //AAAAMMDD
                Long.parseLong(file_info[4]);   //HHMMSS
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat formatter  = new SimpleDateFormat("yyyyMMdd HHmmss", Locale.getDefault());
                Date    fecha       		= formatter.parse(file_info[3] + " " + file_info[4]);
                infox = (fecha.toLocaleString()
                        + (maxbakfile > 0 ? " (" + LIB.DoubleAKB(maxbakfile) + ")" : "")
                        + "\n" + info);
                fok	= true;
            }
        }catch(Exception e){
            fok = false;
        }
        // Without a readable date, the text starts with the size when one is given, otherwise
        // stays as info.
        if(!fok && maxbakfile > 0) {
            infox = LIB.DoubleAKB(maxbakfile) + "\n" + info;
        }
        if(fileimg!=null && fileimg.length()>0) infox += " (" + WithImg + ")";

        this.DIR		= dir;
        this.FILE		= file;
        this.FILEI		= fileimg;
        this.FTP		= ftp;
        this.EMP		= emp;
        this.INFO		= infox;
        this.MAX_BAK_FILE= maxbakfile;
    }
    public static String  WithImg	= "";
}
