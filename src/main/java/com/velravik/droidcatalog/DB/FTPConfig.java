/*
 * Holds FTP connection settings, stores them as a newline-separated string, and lists the files of
 * the configured directory. GetFiles tries each host in turn, logs in, and changes into PATH when
 * one is set. It then lists in binary passive mode and always logs out and disconnects before
 * returning.
 */
package com.velravik.droidcatalog.DB;

import android.text.TextUtils;

import java.net.InetAddress;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

public class FTPConfig
{
    public String HOST = "";
    public String USER = "";
    public String PASSWORD = "";
    public int PORT = 21;
    public String PATH = "";

    public boolean HasPath()
    { return PATH != null && PATH.length() > 0; }

    public boolean HasHost()
    { return HOST != null && HOST.length() > 0; }

    /**
     * Lines are taken in the fixed order host, port, user, password, path. For example
     * "srv\n2121\nu\np\n/in" sets PORT to 2121 and PATH to "/in". Extra lines are ignored and
     * missing ones keep their current values, while a non-numeric second line makes parseInt throw
     * out of this method.
     */
    public void FromString(String data)
    {
        TextUtils.StringSplitter ss = new TextUtils.SimpleStringSplitter('\n');
        ss.setString(data);
        int i = 0;
        for (String s : ss)
        {
            i++;
            switch (i)
            {
                case 1:
                    HOST = s;
                    break;

                case 2:
                    PORT = Integer.parseInt(s);
                    break;

                case 3:
                    USER = s;
                    break;

                case 4:
                    PASSWORD = s;
                    break;

                case 5:
                    PATH = s;
                    break;
            }
        }
    }

    /**
     * Uses the same line order that FromString reads, so the two round-trip unless a field
     * contains a newline.
     */
    public String toString()
    { return HOST+"\n"+PORT+"\n"+USER+"\n"+PASSWORD+"\n"+PATH; }

    public FTPFile[] GetFiles()
    {
        FTPClient fc = null;
        FTPFile[] files = null;
        try
        {
            fc = new FTPClient();
            boolean conectado = false;
            fc.setRemoteVerificationEnabled(false);
            // HOST may hold several alternative hosts separated by '/'; the first reachable one is used
            TextUtils.StringSplitter ss = new TextUtils.SimpleStringSplitter('/');
            ss.setString(HOST);
            for (String h : ss)
            {
                try
                {
                    fc.connect(InetAddress.getByName(h), PORT);
                    conectado = true;
                    break;
                }

                catch (Exception ex){}
            }
            if (!conectado) return null;
            // Returns null when no host accepted a connection or when the login is refused.
            if (!fc.login(FTPConfig.this.USER, FTPConfig.this.PASSWORD)) return null;
            if (FTPConfig.this.HasPath())
            {
                fc.changeWorkingDirectory(FTPConfig.this.PATH);
                String rta = fc.getReplyString();
                // An FTP reply of 250 means the directory change completed. Any other reply aborts
                // with null.
                if (!rta.contains("250")) return null;
            }

            fc.setFileType(FTP.BINARY_FILE_TYPE);
            fc.enterLocalPassiveMode();
            files = fc.listFiles();
        }

        catch (Exception ex){ files=null; }
        finally
        {
            try
            {
                if (fc != null)
                {
                    fc.logout();
                    fc.disconnect();
                }
            }
            catch (Exception ex) {}
        }
        // Null whenever a step above failed or threw.
        return files;
    }
}
