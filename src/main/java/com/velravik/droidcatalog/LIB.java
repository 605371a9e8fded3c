/*
 * Acts as a static toolbox and holder of process-wide state for the app: device id and info,
 * loaded configuration, the active company (CURRENT) and screen metrics, filled in by InitAct and
 * Init. Besides small helpers for toasts, dialogs, intents, strings, dates, hashing, DES
 * encryption, HTTP posts and image scaling, it runs the backup and restore flow. BackupDB_FTP and
 * BackupDB_SD write a set of files named BAK_IMG_, BAK_EMP_ and BAK_GEN_ plus company code and
 * timestamp, where GEN holds the encrypted company record. The three-argument CargarCopiaFTP finds
 * such sets on local storage, FTP or an HTTP list, and the five-argument overload downloads the
 * chosen set and moves it over the company databases. Slow work runs on worker threads that report
 * through IProgress and post UI changes through a Handler, and many methods read CURRENT without a
 * null check, so it must be set first.
 */
package com.velravik.droidcatalog;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velravik.droidcatalog.DB.AdapterCBackup;
import com.velravik.droidcatalog.DB.CBackup;
import com.velravik.droidcatalog.DB.CClientes;
import com.velravik.droidcatalog.DB.CConfig;
import com.velravik.droidcatalog.DB.CDocAcc;
import com.velravik.droidcatalog.DB.CDocs;
import com.velravik.droidcatalog.DB.CEmpresas;
import com.velravik.droidcatalog.DB.CImg360;
import com.velravik.droidcatalog.DB.CSerie;
import com.velravik.droidcatalog.DB.DBEmp;
import com.velravik.droidcatalog.DB.DBGen;
import com.velravik.droidcatalog.DB.EReadMaster;
import com.velravik.droidcatalog.DB.ExBixolonPrinter;
import com.velravik.droidcatalog.DB.FTPConfig;
import com.velravik.droidcatalog.DB.ISearch;
import com.velravik.droidcatalog.DB.ProgressInputStream;
import com.velravik.droidcatalog.DB.ProgressOutputStream;
import com.velravik.droidcatalog.DB.TouchImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.KeySpec;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class LIB 
{
  /**
   * Digit counts for line and total rounding; they are read once during static initialization to
   * build ROUND_LINE and ROUND_TOT, so changing them later does not rebuild those strings.
   */
  public static       int IROUND_LINE            = 3;
  public static       int IROUND_TOT          	 = 2;
  /**
   * Stay 0 until InitAct runs; InitAct always stores the longer display side in SCREEN_WIDTH,
   * whatever the current orientation.
   */
  public static       int SCREEN_WIDTH    		 = 0;
  public static       int SCREEN_HEIGHT   		 = 0;
	
  /**
   * Zero strings of the configured length, e.g. IROUND_LINE 3 gives StrCero("0",3) = "000"; this
   * works because the int fields above are initialized first in declaration order.
   */
  public static String ROUND_LINE  =   StrCero("0",IROUND_LINE);
  public static String ROUND_TOT   =   StrCero("0",IROUND_TOT);
  
  /**
   * Screen format with digit grouping and up to three decimals; the part after ';' sets the
   * negative pattern explicitly with a leading minus.
   */
  public static DecimalFormat DEC_FMT_SCREEN=new DecimalFormat("##,###,###.###;-##,###,###.###");
  
  public static boolean IS_BIG                    = false;
  /**
   * Filled by Init: ID is the 32-character hex hash from GetID, INFO the comma-joined text from
   * GetInfo.
   */
  public static String  ID                        = "";
  public static String  INFO                      = "";
  /**
   * -1 acts as "not measured yet": InitAct only reads display metrics while this is <= 0, so the
   * first activity to call it fixes the values.
   */
  public static double  SCREEN_DPI				      = -1;
  /**
   * Stays null until Init loads it from the general database; InitAct uses null here as the signal
   * to run Init.
   */
  public static CConfig CFG                       =  null;  
  public static CConfig.Serial SERIAL             =  null;
  /**
   * The company being worked on; backups, restore, PDF download and document creation dereference
   * it directly, and a successful restore replaces it.
   */
  public static CEmpresas CURRENT                 =  null;
  public static String  PACKAGE_NAME              = "";
  
  /**
   * Set by CheckConnectivity; it is only true when a network is active and the ping test also
   * succeeded.
   */
  public static boolean HAS_CONNECTIVITY          = false;
  /**
   * Persisted under the "cfg" preferences by LoadPreferences and SavePreferences.
   */
  public static boolean LICENCIA_BLOQUEADA        = false;
  
  /**
   * Request codes for startActivityForResult; LaunchGetMedia also takes the same values as menu
   * item ids, and GetMediaResult uses them to tell the camera result from the gallery result.
   */
  public static final int RES_VOZ            = 994;
  public static final int RES_SCAN           = 995;
  public static final int RES_VIEWIMG        = 996;
  public static final int RES_SHAREIMG       = 997;
  public static final int RES_CAMERA         = 998;
  public static final int RES_MEDIA          = 999;
  
  /**
   * Selects the toast icon; NONE sets no image, so the layout's own default is shown.
   */
  public static enum EToast {ERROR,OK,NONE}

  /**
   * Resolves the string resource and shows a short toast.
   */
  public static void ShowToast(Activity ac,int restId,EToast toast)
  {
    ShowToast(ac,ac.getResources().getString(restId),toast,false);
  }
  public static void ShowToast(Activity ac,String mess,EToast toast)
  {
    ShowToast(ac,mess,toast,false);
  }
  /**
   * Inflates the custom toast layout, sets icon and text, and builds the Toast on the application
   * context so it outlives the activity; callers in this class running on worker threads post to a
   * Handler before calling it.
   */
  public static void ShowToast(Activity ac,String mess,EToast toast,boolean longtime)
  {
    LayoutInflater inflater=ac.getLayoutInflater();
    View layout=inflater.inflate(R.layout.toast_img,(ViewGroup) ac.findViewById(R.id.toast_layout_root));
    ImageView image=(ImageView)layout.findViewById(R.id.image);
    if(toast==EToast.ERROR)image.setImageResource(R.drawable.ierror);
    if(toast==EToast.OK)image.setImageResource(R.drawable.iok);
    TextView text = (TextView) layout.findViewById(R.id.text);
    text.setText(mess);
    Toast toast2=new Toast(ac.getApplicationContext());
    toast2.setDuration(longtime?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
    toast2.setView(layout);
    toast2.show();
  }
  
  /**
   * Shows a non-cancelable OK/Cancel alert so the user must press a button; a null listener still
   * closes the dialog, since AlertDialog buttons dismiss it on their own.
   */
  public static void ShowConfirm(Context ctx,String title,String mess,boolean error,DialogInterface.OnClickListener onok,DialogInterface.OnClickListener oncancel)
  {
    Resources res=ctx.getResources();
    AlertDialog alert = new AlertDialog.Builder(ctx).create();
    alert.setTitle(title);
    alert.setMessage(mess);
    alert.setCancelable(false);
    alert.setButton(AlertDialog.BUTTON_POSITIVE,res.getString(R.string.ok),onok);
    alert.setButton(AlertDialog.BUTTON_NEGATIVE,res.getString(R.string.cancel),oncancel);
    alert.setIcon(error?android.R.drawable.ic_dialog_alert:android.R.drawable.ic_dialog_info);
    alert.show();
  }
  
  
  /**
   * True when the device reports a camera feature.
   */
  public static boolean HasCamera(Context ctx)
  {
    if(ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA))return true;
    else return false;
  }
  /**
   * Checks the GSM telephony feature in particular; hasPhoneAbility instead accepts any radio
   * type.
   */
  public static boolean HasPhone(Context ctx)
  {
    if(ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM))return true;
    else return false;
  }
  
  /**
   * Uses the built-in key; output and input follow the rules of the three-argument overload.
   */
  public static String Crypt(String p1,boolean crypt)
  {
    return Crypt(p1,"CRYPT_KEY_PLACEHOLDER",crypt);
  }
  /**
   * DES with the given key plus a fixed suffix, encoded as UTF-8; DESKeySpec uses the first 8
   * bytes, so a key shorter than that fails. Encrypting turns UTF-8 text into Base64 (DEFAULT
   * flags, so line breaks are added), and decrypting reverses it. Any failure, such as bad Base64,
   * wrong key or bad padding, returns null, so callers must check before using the result.
   */
  public static String Crypt(String p1,String clave,boolean crypt)
  {
    KeySpec keySpec=null;
    try 
    {
      clave+="KEY_SUFFIX";
      SecretKeyFactory sklave=SecretKeyFactory.getInstance("DES");
      keySpec=new DESKeySpec((clave).getBytes("UTF8"));
      SecretKey key=sklave.generateSecret(keySpec);
      String result="";
      if(crypt)
      {
        byte[] da=p1.getBytes("UTF8");
        Cipher c=Cipher.getInstance("DES");
        c.init(Cipher.ENCRYPT_MODE,key);
        da=c.doFinal(da);
        result=Base64.encodeToString(da,Base64.DEFAULT);
      }
      else
      {
        byte[] da=Base64.decode(p1,Base64.DEFAULT);
        Cipher c=Cipher.getInstance("DES");
        c.init(Cipher.DECRYPT_MODE,key);
        da=c.doFinal(da);
        result=new String(da,"UTF8");
      }
      return result;
    } 
    catch (Exception e) 
    {
      return null;
    }
  }
  /**
   * Opens the store app's details page for the package code; if no activity handles that scheme,
   * it falls back to the store's web page in a browser.
   */
  public static void GotoApp(Context ctx,String codigo)
  {
    try 
    {
      ctx.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+codigo)));
    } 
    catch (ActivityNotFoundException ex) 
    {
      ctx.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id="+codigo)));
    }
  }
  
  /**
   * True when at least one activity can handle the bare action with the default category.
   */
  public static boolean isIntentAvailable(Context context,String action) 
  {
    final PackageManager packageManager = context.getPackageManager();
    final Intent intent = new Intent(action);
    List<ResolveInfo> list =packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }
  
  /**
   * MEDIA_MOUNTED means mounted with read and write access; a read-only card returns false.
   */
  public static boolean HasSD()
  {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }
  
  /**
   * Hex MD5 of the string's bytes in the platform default charset. Each byte gives two lower-case
   * hex digits, with a zero added for small values (0x0A gives "0a", not "a"), so the result is
   * always 32 characters, or "" if MD5 is unavailable.
   */
  public static String  MD5(String key)
  {
		String str="";
		MessageDigest messageDigest=null;
	  try 
	  {
      messageDigest=MessageDigest.getInstance("MD5");
      messageDigest.reset();
      messageDigest.update(key.getBytes());
  		byte[] bs=messageDigest.digest();
  		StringBuilder hexString=new StringBuilder();
  		for(int i=0;i<bs.length;i++)
  		{
  			String hex=Integer.toHexString(0xFF & bs[i]);
  			if(hex.length()==1)hexString.append('0');
  			hexString.append(hex);
  		}
  		str = hexString.toString();
  	} 
	  catch (NoSuchAlgorithmException e){}
		return str;
	}
  
  /**
   * False only for PHONE_TYPE_NONE, so GSM, CDMA or SIP radios all count.
   */
  public static boolean hasPhoneAbility(Context ctx)
  {
    TelephonyManager tm=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    if(tm.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE)return false;
    else return true;
  }
  
  /**
   * Collects six identifiers, each left as "" when missing or when the call throws, for example
   * without phone permission. Each is hashed alone and the six 32-character hashes are joined and
   * hashed again, giving one 32-character id that stays the same while the inputs do; a missing
   * value still adds the fixed hash of "".
   */
  public static String GetID(Context ctx)
  {
    String IMEI         = "",IMSI="",ANDROID_ID="",BUILD_ID="",BUILD_FP="",SIMCARD="";
    TelephonyManager tm=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    try
    {
      IMEI=tm.getDeviceId();
      if(IMEI==null)IMEI="";
    }
    catch(Exception e){}
    try
    {
      IMSI=tm.getSubscriberId();
      if(IMSI==null)IMSI="";
    }
    catch(Exception e){}
    try
    {
      SIMCARD=tm.getSimSerialNumber();
      if(SIMCARD==null)SIMCARD="";
    }
    catch(Exception e)
    {
      IMSI="";
    }
    try
    {
      BUILD_FP=Build.FINGERPRINT.toString();
      if(BUILD_FP==null)BUILD_FP="";
    }
    catch(Exception e){}
    try
    {
      BUILD_ID=Build.ID.toString();
      if(BUILD_ID==null)BUILD_ID="";
    }
    catch(Exception e){}
    try
    {
      ANDROID_ID=Settings.Secure.getString(ctx.getContentResolver(),Settings.Secure.ANDROID_ID);
      if(ANDROID_ID==null)ANDROID_ID="";
    }
    catch(Exception e)
    {
      BUILD_ID="";
    }
    return MD5(MD5(IMEI)+MD5(IMSI)+MD5(BUILD_FP)+MD5(BUILD_ID)+MD5(SIMCARD)+MD5(ANDROID_ID));
  }
  
  /**
   * Joins manufacturer, model and phone number with ", ", skipping null or empty parts; with no
   * number it gives e.g. "Maker, Model". Each part has its own try, so one failing lookup only
   * drops that part.
   */
  public static String GetInfo(Context ctx)
  {
    String separator=", ",res="";
    TelephonyManager tm=(TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    try
    {
      String temp=Build.MANUFACTURER.toString();
      if(temp!=null&&temp.compareTo("")!=0)res+=(res!=""?separator:"")+temp;
    }
    catch (Exception e){}
    try
    {
      String temp=Build.MODEL.toString();
      if(temp!=null&&temp.compareTo("")!=0)res+=(res!=""?separator:"")+temp;
    }
    catch (Exception e){}
    try
    {
      String temp=tm.getLine1Number();
      if(temp!=null&&temp.compareTo("")!=0)res+=(res!=""?separator:"")+temp;
    }
    catch (Exception e){}
    return res;
  }
  
  /**
   * Null or empty text is rejected up front; otherwise the platform email pattern must match the
   * whole string, not just part of it.
   */
  public static boolean IsValidMail(String value)
  {
    if(value==null||value.compareTo("")==0)return false;
    try
    {
      Matcher matcher=Patterns.EMAIL_ADDRESS.matcher(value);
      return matcher.matches();
    }
    catch(NullPointerException en)
    {
      return false;
    }
  }
  /**
   * Reads the stream in 2 KB chunks until read returns no data, and returns everything as one
   * array, or null on an IOException. The stream is left open for the caller to close.
   */
  public static byte[] readAll(InputStream in)
  {
    int i=0,buflen=2048;
    byte data[]=new byte[buflen];
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    try 
    {
      while((i=in.read(data))>0)out.write(data,0,i);
    } 
    catch (IOException e) 
    {
      return null;
    }
    return out.toByteArray();
  }
  /**
   * Loads a whole file into memory. The cast check rejects files longer than an int can hold,
   * since their length changes when cast, and returns null, as it does on any I/O error. The file
   * is closed on every path.
   */
  public static byte[] readFile(File file)
  {
    RandomAccessFile f=null;
    try
    {
      f=new RandomAccessFile(file,"r");    
      long longlen=f.length();
      int len=(int)longlen;
      if(len!=longlen)
      {
        f.close();
        return null;
      }
      byte[] buffer=new byte[len];
      f.readFully(buffer);
      f.close();
      return buffer;
    }
    catch(IOException e)
    {
      if(f!=null)
      {
        try
        {
          f.close();
        }
        catch(IOException e2){}
      }
      return null;      
    }
  }
  
  /**
   * Turns the pairs into a map, so a repeated name keeps only its last value, then sends them
   * through postRequest; a null list posts an empty body.
   */
  public static String DownloadWithPost(String url,List<NameValuePair> postParameters)
  {
    HashMap<String, String> params_send = new HashMap<String, String>();
    if(postParameters!=null)
    {
      for(NameValuePair par:postParameters)
      {
        params_send.put(par.getName(),par.getValue());
      }
    }
    return postRequest(url,params_send);
  }
  
  /**
   * Sends the map as a UTF-8 form body with 15-second connect and read timeouts. On HTTP 200 the
   * response lines are joined with "\n", dropping any trailing newline, and on other codes it
   * returns the fixed text "Error Registering". An exception returns "", so callers get text in
   * every case and must tell these apart themselves.
   */
  public static String postRequest(String url,HashMap<String,String> hparams)
  {
    String data="";
    try
    {
      URL s_url=new URL(url);
      HttpURLConnection conn=(HttpURLConnection)s_url.openConnection();
      conn.setReadTimeout(15000);
      conn.setConnectTimeout(15000);
      conn.setRequestMethod("POST");
      conn.setDoInput(true);
      conn.setDoOutput(true);
      OutputStream os=conn.getOutputStream();
      BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
      String s=getPostDataString(hparams);
      writer.write(s);
      writer.flush();
      writer.close();
      os.close();
      int responseCode=conn.getResponseCode();
      if(responseCode==HttpURLConnection.HTTP_OK)
      {
        BufferedReader br=new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder sb=new StringBuilder();
        for(String l;(l=br.readLine())!=null;)sb.append(sb.length()>0?"\n":"").append(l);
        data=sb.toString();
      }
      else 
      {
        data="Error Registering";
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return data;
  }

  /**
   * URL-encodes each key and value as UTF-8 and joins them as k=v&k=v in HashMap order, which is
   * not defined. An exception, such as from a null value, ends the loop and returns what was built
   * so far.
   */
  private static String getPostDataString(HashMap<String,String>params) 
  {
    StringBuilder result=new StringBuilder();
    try
    {
      boolean first=true;
      for (Map.Entry<String,String> entry: params.entrySet())
      {
        if(first)first=false;
        else result.append("&");
        result.append(URLEncoder.encode(entry.getKey(),"UTF-8"));
        result.append("=");
        result.append(URLEncoder.encode(entry.getValue(),"UTF-8"));
      }
    }
    catch(Exception en){};
    return result.toString();
  }
  
  /**
   * Copies path/file into os in 2 KB chunks and closes only the input; os stays open for the
   * caller. Errors are logged and give false.
   */
  public static boolean CopyFile(File path,String file,OutputStream os)
  {
    try
    {
      File file2=new File(path,file);
      InputStream  fis=new FileInputStream(file2);
      byte data[]=new byte[2048];
      int i=0;
      while((i=fis.read(data)) > 0) 
      {
        os.write(data,0,i);
      }
      fis.close();
      return true;
    }
    catch(Exception e)
    {
      Log.e("ERROR",e.toString());
      return false;
    }
  }
  /**
   * Posts with 40-second timeouts and copies the body into os, leaving os open for the caller. A
   * non-empty etag is sent as if-none-match, and a 304 reply returns true without writing, so the
   * caller keeps its existing copy. Other codes outside 2xx return false.
   */
  public static boolean DownloadWithPost(String url,List<NameValuePair> postParameters,OutputStream os,String etag)
  {
    try 
    {
      HttpParams wparams = new BasicHttpParams();
      int timeoutConnection = 40000;
      HttpConnectionParams.setConnectionTimeout(wparams,timeoutConnection);
      int timeoutSocket = 40000;
      HttpConnectionParams.setSoTimeout(wparams,timeoutSocket);
      HttpClient httpClient =new DefaultHttpClient(wparams);
      HttpPost httpPost=new HttpPost(url);
			if(etag!=null&&etag.length()>0)httpPost.addHeader("if-none-match",etag);
      if(postParameters!=null) httpPost.setEntity(new UrlEncodedFormEntity(postParameters));
      HttpResponse response=httpClient.execute(httpPost);
			int rcode=response.getStatusLine().getStatusCode();
			if(rcode==304)return true;
			if(rcode<200||rcode>=300)return false;
      HttpEntity entity=response.getEntity();
      // A progress stream must be opened before writing, and it receives the server's content
      // length as its maximum.
      if(os instanceof ProgressOutputStream)
      {
        ProgressOutputStream pos=(ProgressOutputStream)os;
        if(!pos.open())return false;
        pos.SetMaxIfNull(entity.getContentLength()); 
      }
      InputStream is=entity.getContent();
      byte data[]=new byte[2048];
      int i=0;
      while((i=is.read(data)) > 0) 
      {
        os.write(data,0,i);
      }
      is.close();
    }
    catch(Exception e) 
    {
      Log.e("ERROR",e.toString());
      return false;
    }
    return true;
  }

  /**
   * The method shares its name with android.util.Base64, but inside it Base64.x still refers to
   * that class, because no variable of that name exists. Encoding uses UTF-8 and DEFAULT flags, so
   * line breaks are added.
   */
  public static String Base64(String data,boolean encode)
  {
    final String CHARSET="UTF-8";
    byte[] rdata;
    if(encode)
    {
      rdata=null;
      try
      {
        rdata=data.getBytes(CHARSET);
      }
      catch(Exception en){}
      return Base64.encodeToString(rdata, Base64.DEFAULT);
    }
    else
    {
      // A malformed input makes this decode throw, and it is not caught here; only the charset
      // step has a fallback to "".
      rdata=Base64.decode(data, Base64.DEFAULT);
      try
      {
        return new String(rdata,CHARSET);
      }
      catch(Exception e2)
      {
        return "";
      }
    }
  }
	/**
	 * Rounds half-up, e.g. round(1.25,1) = 1.3. BigDecimal(double) takes the exact binary value,
	 * so decimals with no exact binary form round from that value.
	 */
	public static double round(double value,int places)
	{
	  return round(value,places,BigDecimal.ROUND_HALF_UP);
	}
	/**
	 * Infinities return 0, and NaN also ends at 0 because the BigDecimal constructor throws for it
	 * and the catch returns 0.
	 */
	static double round(double value,int places,int roundType) 
	{
	  if(value==Double.NaN)return 0;
	  try
	  {
	    if(Double.isInfinite(value))return 0;
    	return new BigDecimal(value).setScale(places,roundType).doubleValue();
	  }
	  catch(Exception en)
	  {
	    return 0;
	  }
	}
  
  /**
   * Builds a JPEG (quality 50) thumbnail no larger than w x h, or null on failure. The scale comes
   * from the longer side: 1600x1200 into 400x300 gives ratio 4 and 400x300, while 1200x1600 gives
   * ratio 1600/300 = 5.33 and 225x300. When proportional, a result not exactly w x h is centred on
   * a white w x h canvas. Only bitmaps created here are recycled, never the caller's.
   */
  public static byte[] Thumbnail(Bitmap imageBitmap,int w,int h,boolean proportional)
  {
    try
    {
      int bh=imageBitmap.getHeight();
      int bw=imageBitmap.getWidth();
      Bitmap imgres=null;
      boolean toRecicle=false;
      if(bh>h||bw>w)
      {
        float ratio=bw>bh?((float)bw)/w:((float)bh)/h;
        int nh=bw>bh?(int)(bh/ratio):h;
        int nw=bw>bh?w:(int)(bw/ratio);
        imgres=ThumbnailUtils.extractThumbnail(imageBitmap,nw,nh);
        bh=imgres.getHeight();
        bw=imgres.getWidth();
        toRecicle=true;
      }
      else imgres=imageBitmap;
      if(proportional&&(bw!=w||bh!=h))
      {
        // The halving happens in int before the float conversion, so 400-225 = 175 gives an offset
        // of 87, not 87.5.
        float left=(w-bw)/2;
        float top=(h-bh)/2;
        Bitmap result=Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
        Canvas canvas=new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(imgres,left,top,null);
        if(toRecicle)
        {
          imgres.recycle();
          toRecicle=false;
        }
        imgres=result;
        toRecicle=true;
      }
      ByteArrayOutputStream out=new ByteArrayOutputStream();
      imgres.compress(Bitmap.CompressFormat.JPEG,50,out);
      // toRecicle is true only for a bitmap made in this method, so the caller's imageBitmap
      // survives the call.
      if(toRecicle)imgres.recycle();
      byte[] data=out.toByteArray();
      out.close();
      return data;
    }
    catch(Exception ep)
    {
      return null;
    }
  }
  
  /**
   * Starts free-form speech recognition with the app's prompt; the maximum result count is only
   * sent when positive, and the results come back to onActivityResult under RES_VOZ.
   */
  public static void Speech(Activity ac,int max_result)
  {
    Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_PROMPT,ac.getResources().getString(R.string.voz_msg));
    if(max_result>0)intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS,max_result);
    ac.startActivityForResult(intent,RES_VOZ);
  }

  /**
   * Turns an activity result into a Bitmap at full resolution, or null. For RES_CAMERA it decodes
   * the fixed DCIM file that LaunchGetMedia told the camera to write, then deletes it so the next
   * capture starts clean. For RES_MEDIA it decodes the returned content Uri. Any other code
   * returns null.
   */
  public static Bitmap GetMediaResult(Activity ac,int requestCode,Intent data)
  {
    if(requestCode==RES_CAMERA)
    {
      try
      {
        File dir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File file=new File(dir,"DroidCatalog.jpg");
        if(file.exists())
        {
          Bitmap foto=BitmapFactory.decodeFile(file.getAbsolutePath());
          file.delete();
          return foto;
        }
        else return null;
      }
      catch (Exception ep){}
    }
    else if(requestCode!=RES_MEDIA)return null;
    try
    {
      Uri selectedImage=data.getData();
      InputStream imageStream=ac.getContentResolver().openInputStream(selectedImage);
      Bitmap imageBitmap=BitmapFactory.decodeStream(imageStream);
      imageStream.close();
      return imageBitmap;
    }
    catch(Exception en)
    {
      return null;
    }
  }
  
  /**
   * Takes the menu item's id as the action code.
   */
  public static boolean LaunchGetMedia(Activity ac,MenuItem item,byte[]img)
  {
    return LaunchGetMedia(ac,item.getItemId(),img);
  }
  /**
   * Dispatches on a RES_* code. It returns false for viewing and for unknown codes, and true once
   * it has tried to launch another activity, even if the launch threw. Sharing also returns false
   * when the temporary file cannot be written.
   */
  public static boolean LaunchGetMedia(Activity ac,int itemId,byte[]img)
  {
    switch(itemId)
    {
      case RES_VIEWIMG:
      {
        ShowImage(ac,img);
      }
      return false;
      case RES_MEDIA:
      {
        try
        {
          Intent intent=new Intent(Intent.ACTION_GET_CONTENT);
          intent.setType("image/*");
          ac.startActivityForResult(intent,RES_MEDIA);
        }
        catch(Exception en){}
      }
      return true;
      case RES_CAMERA:
      {
        try
        {
          Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          File dir=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
          intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(dir,"DroidCatalog.jpg")));
          ac.startActivityForResult(intent,RES_CAMERA);
        }
        catch(Exception en){}
      }
      return true;
      case RES_SHAREIMG:
      {
        try
        {
          Intent sharingIntent=new Intent(Intent.ACTION_SEND);
          sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
          sharingIntent.setType("image/*");
          // Compares the first three bytes with the start of the PNG signature to pick the
          // extension; anything else is saved as .jpg. An array shorter than three bytes throws
          // into the catch below and still returns true.
          boolean png=img[0]==(byte) 0x89&&img[1]==(byte)0x50&&img[2]==(byte)0x4e;
          // Every share writes the same file name in the external storage root, so the previous
          // shared image is overwritten.
          File myDir=new File(Environment.getExternalStorageDirectory()+File.separator+"image."+(png?"png":"jpg"));
          try
          {
            myDir.createNewFile();
            FileOutputStream out=new FileOutputStream(myDir);
            out.write(img);
            out.close();
          }
          catch(IOException e)
          {
            return false;
          }
          sharingIntent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(myDir)); 
          ac.startActivity(Intent.createChooser(sharingIntent,ac.getResources().getString(R.string.imagen_share)));
        }
        catch(Exception en){}
      }
      return true;
    }
    return false;
  }
  
  /**
   * Works from raw display width and height, so a square display returns ORIENTATION_SQUARE
   * instead of portrait or landscape.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static int getScreenOrientation(Activity ac)
  {
    final Display dm=ac.getWindowManager().getDefaultDisplay();
    int width = dm.getWidth();
    int height = dm.getHeight();
    if(width==height)return Configuration.ORIENTATION_SQUARE;
    else if(width<height)return Configuration.ORIENTATION_PORTRAIT;
    else return Configuration.ORIENTATION_LANDSCAPE;
  }
  
  /**
   * Uploads the current company's backup set to FTP and returns true only if every file stores.
   * False is returned early when there is no host or a database file is missing. A first pass
   * measures sizes for the progress total. Files are sent in reverse list order: GEN, then EMP,
   * then IMG when included. The finally block closes streams and logs out in every case.
   */
  public static boolean BackupDB_FTP(Context ctx,boolean with_img,FTPConfig cfg,IProgress prog)
  {
    if(cfg==null||!cfg.HasHost())return false;
    String cod=String.valueOf(CURRENT.COD);
    String fecha=new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    // Cada entrada: origen (vacío = datos de la empresa), nombre remoto, tamaño
    List<String[]> files=new ArrayList<String[]>();
    if(with_img)files.add(new String[]{"IMG"+cod,"BAK_IMG_"+cod+"_"+fecha,"0"});
    files.add(new String[]{"EMP"+cod,"BAK_EMP_"+cod+"_"+fecha,"0"});
    files.add(new String[]{"","BAK_GEN_"+cod+"_"+fecha,"0"});
    // The GEN payload is the serialized company record, encrypted with the default key; the
    // restore side reverses it with Crypt(...,false) and CEmpresas.FromString.
    byte[] gen=Crypt(CURRENT.toString(true),true).getBytes();
    InputStream is=null;
    ProgressInputStream pis=null;
    FTPClient ftp=null;
    try
    {
      // Company and image databases sit in the app's database folder, found as the parent of the
      // EMP file's path.
      File dir_db=ctx.getDatabasePath("EMP"+cod).getParentFile();
      long total=0;
      for(int i=files.size()-1;i>=0;i--)
      {
        String[] entry=files.get(i);
        long size;
        // The size is kept in entry[2] so the upload loop can advance the progress offset without
        // measuring again.
        if(entry[0].length()==0)size=gen.length;
        else
        {
          File file=new File(dir_db,entry[0]);
          if(!file.exists())return false;
          size=file.length();
        }
        entry[2]=String.valueOf(size);
        total+=size;
      }
      ftp=new FTPClient();
      ftp.setRemoteVerificationEnabled(false);
      boolean connected=false;
      // HOST may list several hosts separated by '/'; each is tried in turn and the first that
      // connects is used.
      TextUtils.StringSplitter splitter=new TextUtils.SimpleStringSplitter('/');
      splitter.setString(cfg.HOST);
      for(String part:splitter)
      {
        try
        {
          ftp.connect(InetAddress.getByName(part),cfg.PORT);
          connected=true;
          break;
        } 
        catch (Exception e){}
      }
      if(!connected||!ftp.login(cfg.USER,cfg.PASSWORD))return false;
      if(cfg.HasPath())
      {
        // #FILTER# in the path is replaced by SYNC_FILTER padded to five digits, e.g. 42 becomes
        // "00042"; a reply without 250, the FTP success code, aborts.
        ftp.changeWorkingDirectory(cfg.PATH.replace("#FILTER#",StrCero(String.valueOf(CURRENT.SYNC_FILTER),5)));
        if(!ftp.getReplyString().contains("250"))return false;
      }
      ftp.setBufferSize(4096);
      ftp.setReceiveBufferSize(4096);
      ftp.setSendBufferSize(4096);
      // Passive mode and binary type are set before any transfer so database bytes reach the
      // server unchanged.
      ftp.enterLocalPassiveMode();
      ftp.setFileType(FTP.BINARY_FILE_TYPE);
      long done=0;
      for(int i=files.size()-1;i>=0;i--)
      {
        String[] entry=files.get(i);
        if(entry[0].length()==0)is=new ByteArrayInputStream(gen);
        else is=new FileInputStream(new File(dir_db,entry[0]));
        // Each file's progress stream starts at the bytes already sent and measures against the
        // total, so the percentage runs across all files instead of restarting per file.
        pis=new ProgressInputStream(is,ctx,done,total,prog);
        if(!ftp.storeFile(entry[1],pis))return false;
        done+=Long.parseLong(entry[2]);
        try
        {
          is.close();
          is=null;
        }
        catch (Exception e) {}
        try
        {
          pis.close();
          pis=null;
        }
        catch (Exception e) {}
      }
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      if(is!=null)
      {
        try
        {
          is.close();
        }
        catch (Exception e) {}
      }
      if(pis!=null)
      {
        try
        {
          pis.close();
        }
        catch (Exception e) {}
      }
      if(ftp!=null)
      {
        try
        {
          ftp.logout();
          ftp.disconnect();
        } 
        catch (Exception e) {}
      }
    }
  }
  
  /**
   * A read-only mount counts as available but not writeable, so this is true only for a read-write
   * mount.
   */
  public static boolean isExternalStorageAvailable()
  {
    boolean available=false,writeable=false;
    String state=Environment.getExternalStorageState();
    if(Environment.MEDIA_MOUNTED.equals(state))
    {
      available=true;
      writeable=true;
    }
    else if(Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
    {
      available=true;
    }
    return available&&writeable;
  }
  
  /**
   * Writes the same backup set as BackupDB_FTP into <external storage>/<package name>/Bak,
   * creating both folders when needed, using the names that the restore search expects. Sizes are
   * summed first so progress can be shown as a percentage of the whole set. On failure ctx is cast
   * to Activity for the error toast, so it must be an Activity.
   */
  public static boolean BackupDB_SD(Context ctx,boolean with_img,IProgress prog)
  {
    String cod=String.valueOf(CURRENT.COD);
    String fecha=new java.text.SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    // Cada entrada: origen (vacío = datos de la empresa), nombre de destino
    List<String[]> files=new ArrayList<String[]>();
    if(with_img)files.add(new String[]{"IMG"+cod,"BAK_IMG_"+cod+"_"+fecha});
    files.add(new String[]{"EMP"+cod,"BAK_EMP_"+cod+"_"+fecha});
    files.add(new String[]{"","BAK_GEN_"+cod+"_"+fecha});
    byte[] gen=Crypt(CURRENT.toString(true),true).getBytes();
    byte[] buffer=new byte[4096];
    InputStream is=null;
    FileOutputStream fos=null;
    try
    {
      File dir_sd=Environment.getExternalStorageDirectory();
      if(!dir_sd.canWrite())return false;
      File dir_bak=new File(dir_sd,PACKAGE_NAME);
      if(!dir_bak.exists()&&!dir_bak.mkdir())return false;
      dir_bak=new File(dir_bak,"Bak");
      if(!dir_bak.exists()&&!dir_bak.mkdir())return false;
      File dir_db=ctx.getDatabasePath("EMP"+cod).getParentFile();
      long total=0;
      for(int i=files.size()-1;i>=0;i--)
      {
        String src=files.get(i)[0];
        if(src.length()==0)total+=gen.length;
        else
        {
          File file=new File(dir_db,src);
          if(!file.exists())return false;
          total+=file.length();
        }
      }
      long done=0;
      int last=-1;
      for(int i=files.size()-1;i>=0;i--)
      {
        String[] entry=files.get(i);
        if(entry[0].length()==0)is=new ByteArrayInputStream(gen);
        else is=new FileInputStream(new File(dir_db,entry[0]));
        fos=new FileOutputStream(new File(dir_bak,entry[1]));
        int read;
        do
        {
          read=is.read(buffer);
          if(read>0)fos.write(buffer,0,read);
          if(prog!=null)
          {
            done+=read;
            // done and total are longs, so 100*done cannot overflow for real sizes; e.g. 4096 of
            // 10000 bytes gives 40, and onProgress runs only when the percentage changes.
            int percent=(int)(100*done/total);
            if(percent!=last)
            {
              prog.onProgress(ctx,percent);
              last=percent;
            }
          }
        }
        while(read==buffer.length);
        try
        {
          is.close();
          is=null;
        }
        catch (Exception e) {}
        try
        {
          fos.close();
          fos=null;
        }
        catch (Exception e) {}
      }
      return true;
    }
    catch (Exception e)
    {
      ShowToast((Activity)ctx,e.toString(),EToast.ERROR);
      return false;
    }
    finally
    {
      if(is!=null)
      {
        try
        {
          is.close();
        }
        catch (Exception e) {}
      }
      if(fos!=null)
      {
        try
        {
          fos.close();
        }
        catch (Exception e) {}
      }
    }
  }
  
  /**
   * Fills the device fields and loads the configuration through a short-lived general database
   * handle, which is closed at once.
   */
  public static void Init(Context ctx)
  {
    ID=GetID(ctx);
    INFO=GetInfo(ctx);
    PACKAGE_NAME=ctx.getApplicationContext().getPackageName();
    // The connection is only needed for this read.
    DBGen db=new DBGen(ctx);
    CFG=db.CfgGet();
    db.Close();
  }
  
  /**
   * Measures the screen once and runs the one-time initialization while CFG is still null; once
   * both are done, further calls do nothing.
   */
  public static void InitAct(Activity ac)
  {
    if(SCREEN_DPI<=0)
    {
      DisplayMetrics metrics=new DisplayMetrics();
      Display display=ac.getWindowManager().getDefaultDisplay();
      display.getMetrics(metrics);
      // Density scale relative to 160 dpi, e.g. a 320 dpi screen gives 2.0.
      SCREEN_DPI=((double)metrics.densityDpi)/160.0;
      int width=display.getWidth();
      int height=display.getHeight();
      // Se guarda siempre el lado mayor como ancho
      if(width>height)
      {
        SCREEN_WIDTH=width;
        SCREEN_HEIGHT=height;
      }
      else
      {
        SCREEN_WIDTH=height;
        SCREEN_HEIGHT=width;
      }
    }
    if(CFG==null)
    {
      // The printer support is set up before the configuration load, on the same first call.
      ExBixolonPrinter.InitBixolon(ac);
      Init(ac);
    }
  }
	
	/**
	 * Pads temp on the left with the pad character to exactly len characters: ("42",5) gives
	 * "00042". Longer input is cut to its first len characters, so ("123456",4) gives "1234".
	 * Padding works by putting len pad characters in front and keeping the rightmost len.
	 */
	public static String StrCero(String temp,int len,char cero)
	{
	  StringBuilder digitos=new StringBuilder();
	  if(temp.length()>len)return temp.substring(0,len);
	  else
	  {
		  digitos.append(Replicate(String.valueOf(cero),len));
		  digitos.append(temp);
		  return Right(digitos.toString(),len);
	  }
	}
  public static String StrCero(String temp,int len)
  {
    return StrCero(temp,len,'0');
  }
  
  /**
   * Returns the last len characters, or the whole string when it is not longer than len.
   */
  public static String Right(String cad, int len)
  {
    int ncad=cad.length();
    if(ncad<=len)return cad;
    return cad.substring(ncad-len,ncad);
  }
  
  /**
   * Concatenates pat rep times; rep of 0 or less gives "".
   */
  public static String Replicate(String pat,int rep)
  {
    String result="";
    for(int i=0;i<rep;i++)result+=pat;
    return result;
  }
  
  /**
   * Opens a map search for the address, with spaces turned into '+'; no other characters are
   * encoded. False when no app can handle it.
   */
  public static boolean CallDir(Activity ac,String dir)
  {
    try
    {
      String uri="geo:0,0?q="+dir.replace(" ","+");
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
      ac.startActivity(intent);
      return true;
    }
    catch(Exception en)
    {
      return false;
    }
  }
  
  /**
   * ACTION_DIAL only fills in the dialer, so no call is placed without the user, and no call
   * permission is needed.
   */
  public static boolean CallPhone(Activity ac,String phone)
  {
    try
    {
      String uri="tel:"+phone;
      ac.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(uri)));
      return true;
    }
    catch(Exception e)
    {
      return false;
    }
  }
  
  /**
   * The message/rfc822 type limits the chooser to email apps; subject and body start empty and a
   * missing app is ignored.
   */
  public static void CallEmail(Activity ac,String target)
  {
    try
    {
      Intent Email = new Intent(Intent.ACTION_SEND);
      Email.setType("message/rfc822");
      Email.putExtra(Intent.EXTRA_EMAIL,new String[]{target});
      Email.putExtra(Intent.EXTRA_SUBJECT,"");
      Email.putExtra(Intent.EXTRA_TEXT,"");
      ac.startActivity(Intent.createChooser(Email,ac.getResources().getString(R.string.send_mail)));
    }
    catch(Exception en){}
  }
  
  /**
   * Parses a date string into {year, month, day}. It accepts year-first with '/' or '-' at index
   * 4, day-first with '/' or '-' at index 2 (ten characters each, with anything after index 10,
   * such as a time, ignored) and eight-digit year-month-day. Any other shape or a non-numeric
   * field gives {0,0,0}.
   */
  public static int[] Date2Array(String date)
  {
    int[] result={0,0,0};
    int len=date.length();
    if(len>=10)
    {
      String value=date.substring(4,5);
      if(value.compareTo("/")==0||value.compareTo("-")==0)
      {
        try
        {
          result[0]=Integer.parseInt(date.substring(0,4));
          result[1]=Integer.parseInt(date.substring(5,7));
          result[2]=Integer.parseInt(date.substring(8,10));
        }
        catch(Exception en)
        {
          return new int[]{0,0,0};
        }
        return result;
      }
      value=date.substring(2,3);
      if(value.compareTo("/")==0||value.compareTo("-")==0)
      {
        try
        {
          result[0]=Integer.parseInt(date.substring(6,10));
          result[1]=Integer.parseInt(date.substring(3,5));
          result[2]=Integer.parseInt(date.substring(0,2));
        }
        catch(Exception en)
        {
          return new int[]{0,0,0};
        }
        return result;
      }
      return result;
    }
    else if(len==8)
    {
      try
      {
        result[0]=Integer.parseInt(date.substring(0,4));
        result[1]=Integer.parseInt(date.substring(4,6));
        result[2]=Integer.parseInt(date.substring(6,8));
      }
      catch(Exception en)
      {
        return new int[]{0,0,0};
      }
    }
    return result;
  }
  
  /**
   * Decodes the bytes at full size and shows them in a full-screen zoomable dialog; null or
   * undecodable data returns without showing anything.
   */
  public static void ShowImage(Activity ac,byte[] img)
  {
    if(img==null)return;
    final Bitmap bitmap=BitmapFactory.decodeByteArray(img,0,img.length);
    if(bitmap==null)return;
    final Dialog dialog=new Dialog(ac,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    dialog.setContentView(R.layout.dimage);
    dialog.setCancelable(true);
    TouchImageView imgv=(TouchImageView)dialog.findViewById(R.id.snoop);
    imgv.setImageBitmap(bitmap);
    imgv.setMaxZoom(4f);
    // Two taps less than 800 ms apart close the dialog; the back key also closes it because the
    // dialog is cancelable.
    imgv.setOnClickListener(new View.OnClickListener()
    {
      // Time of the last tap, kept in the listener so each dialog tracks its own taps.
      long click_image=0;
      @Override
      public void onClick(View arg0)
      {
        long click=Calendar.getInstance().getTime().getTime();
        if(click-click_image<800)dialog.dismiss();
        click_image=click;
      }
    });
    dialog.show();
  }
  
  /**
   * Loads the 360-degree frames for a product code into the same viewer; returns false without
   * showing anything when the code is empty or no frames exist.
   */
  public static boolean ShowImage360(Activity ac,DBEmp emp,String cod)
  {
    if(cod==null||cod.length()==0)return false;
    CImg360[] img=CImg360.GetLight(emp, cod, true);
    if(img==null||img.length==0)return false;

    final Dialog dialog=new Dialog(ac,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
    dialog.setContentView(R.layout.dimage);
    dialog.setCancelable(true);
    TouchImageView imgv=(TouchImageView)dialog.findViewById(R.id.snoop);
    imgv.setImage360(img);
    imgv.setMaxZoom(4f);
    imgv.setOnClickListener(new View.OnClickListener()
    {
      long click_image=0;
      @Override
      public void onClick(View arg0)
      {
        long click=Calendar.getInstance().getTime().getTime();
        if(click-click_image<800)dialog.dismiss();
        click_image=click;
      }
    });
    dialog.show();
    return true;
  }
  /**
   * {year, month, day} to zero-padded "yyyy/mm/dd", the order Date2Array reads first.
   */
  public static String DataEngFromArray(int[] data)
  {
    return StrCero(String.valueOf(data[0]),4)+"/"+StrCero(String.valueOf(data[1]),2)+"/"+StrCero(String.valueOf(data[2]),2);
  }
  public static String DataEspFromArray(int[] data)
  {
    return DataEspFromArray(data,false);
  }
  /**
   * Gives "dd/mm/yyyy"; with shortyear the four-digit year loses its first two digits, giving
   * "dd/mm/yy".
   */
  public static String DataEspFromArray(int[] data,boolean shortyear)
  {
    return StrCero(String.valueOf(data[2]),2)+"/"+StrCero(String.valueOf(data[1]),2)+"/"+StrCero(String.valueOf(data[0]),4).substring(shortyear?2:0);
  }
  
  /**
   * Splits at the first match only: ("a=b=c","=") gives {"a","b=c"}. With no match the second part
   * is "", and a null or empty target gives {"",""}.
   */
  public static String[] SeparaEnDos(String target,String patron)
  {
    if((target!=null)&&(target.length()>0))
    {
      String cad1,cad2;
      int offset=target.indexOf(patron);
      int offlen=patron.length();
      if(offset!=-1)
      {
        cad1=target.substring(0,offset);
        cad2=target.substring(offset+offlen,target.length());
      }
      else
      {
        cad1=target;
        cad2="";
      }
      return new String[]{cad1,cad2};
    }
    return new String[]{"",""};
  }
  
  /**
   * Lists the document actions for a client: none gives an error toast, one runs at once, and more
   * show a picker titled with the client's name. When emp is null a database handle is opened for
   * the current company.
   */
  public static void MenuAcciones(final Activity ac,DBEmp emp,final CClientes cta)
  {
    
    if(cta==null||ac==null)return;
    if(emp==null)emp=new DBEmp(ac,CURRENT,false);
    
    final DBEmp fdb=emp;
    CDocAcc[] aitems=CDocAcc.Get(emp,"",EReadMaster.BUS,0,true,true);
    if(aitems.length==0)
    {
      LIB.ShowToast(ac,ac.getResources().getString(R.string.no_doc_acc),LIB.EToast.ERROR);
      return;
    }
    if(aitems.length==1)
    {
      aitems[0].Raise(emp,ac,cta);
      return;
    }
    final CDocAcc[] items=aitems;
    CharSequence[] da=new CharSequence[items.length];
    for(int i=0;i<da.length;i++)da[i]=items[i].NAME;
    AlertDialog.Builder builder=new AlertDialog.Builder(ac);
    builder.setTitle(cta.NOM_FIS);
    builder.setIcon(R.drawable.mini_acmenu);
    builder.setNegativeButton(R.string.menu_back,null);
    builder.setItems(da,new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog,int item)
      {
        items[item].Raise(fdb,ac,cta);
      }
    });
    AlertDialog alert=builder.create();
    alert.show();
  }
  
  /**
   * Starts a new document for a client and series, asking for whichever is missing. Each picker
   * calls back into this method with the chosen value, so every call either shows one picker and
   * returns or goes on to launch ACatalog. With one candidate, or in photo mode, the first is
   * taken without asking.
   */
  public static void NuevoDocumento(final Activity ac,CSerie serie,CClientes tempc,final boolean modo_foto)
  {
    final DBEmp db=new DBEmp(ac,CURRENT,false);
    final CClientes cta;
    final CSerie fserie=serie;
    CClientes[] ctas=null;
    if(tempc==null)
    {
      ctas=CClientes.Get(db,null,EReadMaster.ID,null,2,false,true);
      if(ctas==null)return;
      final int l=ctas.length;
      if(l==0)
      {
        LIB.ShowToast(ac,ac.getResources().getString(R.string.no_ctas),LIB.EToast.ERROR);
        return;
      }
      else if(l==1||modo_foto)cta=ctas[0];
      else
      {
        DBEmp tempdb=new DBEmp(ac,CURRENT,true);
        DF2.OnF2 onf2=new DF2.OnF2()
        {
          public void OnClose()
          {
          }
          public void  OnChoose(ISearch[] items)
          {
            // The picked client is read again by its code, and only one exact match continues the
            // flow.
            CClientes[] ctas=CClientes.Get(db,items[0].GetCode1(),EReadMaster.ID,null,0,false,true);
            if(ctas!=null&&ctas.length==1)
            {
              NuevoDocumento(ac,fserie,ctas[0],modo_foto);
            }
          }
        };
        // The temporary handle is closed straight after show(), while the regular handle db stays
        // with the dialog.
        DF2 df2=new DF2(ac,db,tempdb,onf2,new CClientes(),null,null,"",false);
        df2.show();
        tempdb.Close();
        return;
      }
    }
    else cta=tempc;
    if(serie==null)
    {
      final CSerie items[]=CSerie.Get(db,"",EReadMaster.BUS,0,true);
      if(items==null)return;
      final int l=items.length;
      if(l==0)
      {
        LIB.ShowToast(ac,ac.getResources().getString(R.string.no_series),LIB.EToast.ERROR);
        return;
      }
      else if(l==1||modo_foto)serie=items[0];
      else
      {
        CharSequence[] da=new CharSequence[items.length];
        for(int i=0;i<items.length;i++)
        {
          da[i]=items[i].GetCode1()+" - "+items[i].NAME;
        }
        AlertDialog.Builder builder=new AlertDialog.Builder(ac);
        builder.setTitle(R.string.seriesl);
        builder.setIcon(R.drawable.mini_series);
        builder.setNegativeButton(R.string.menu_back,null);
        final CClientes fcta=cta;
        
        builder.setItems(da, new DialogInterface.OnClickListener()
        {
          public void onClick(DialogInterface dialog,int item)
          {
            NuevoDocumento(ac,items[item],fcta,modo_foto);
          }
        });
        AlertDialog alert=builder.create();
        alert.show();
        return;
      }
    }
    if(serie!=null&&cta!=null)
    {      
      // Sin licencia solo se permiten 10 documentos
      if(!DLicencia.HasLic()&&db.GetInt("SELECT COUNT(*) FROM "+CDocs.TABLE_NAME,null)>=10)
      {
        DLicencia.ShowIfNeed(ac,new Handler(),false);
        return;
      }
      
      // ACatalog gets the client code as CTA, the series code as text in SER and, in photo mode,
      // MODO_FOTO "1".
      Intent intent;
      intent=new Intent(ac,ACatalog.class);
      intent.putExtra("CTA",cta.COD);
      intent.putExtra("SER",String.valueOf(serie.COD));
      if(modo_foto)intent.putExtra("MODO_FOTO","1");
      ac.startActivityForResult(intent,0);
    }
  }
  
  /**
   * Shows a search over parked documents (APARCADO=1), preset to the open document's series when
   * stoy is given. Picking the document already open does nothing; otherwise it opens in ACatalog,
   * and the current activity finishes when it was showing stoy.
   */
  public static void VerAparcados(final Activity ac,final CDocs stoy)
  {
    final DF2.OnF2 onf2=new DF2.OnF2()
    {
      @Override
      public void OnChoose(ISearch[] items)
      {
        ISearch item=items[0];
        String scod1=item.GetCode1();
        String scod2=item.GetCode2();
        // Series and number codes are parsed as ints to compare with the open document, so
        // non-numeric codes throw here.
        if(stoy!=null&&Integer.parseInt(scod1)==stoy.SERIE&&Integer.parseInt(scod2)==stoy.NDOC)return;
        Intent intent;
        intent=new Intent(ac,ACatalog.class);
        intent.putExtra("SER",scod1);
        intent.putExtra("DOC",scod2);
        ac.startActivityForResult(intent,0);
        if(stoy!=null)ac.finish();
      }
      @Override
      public void OnClose(){}
    };
    DBEmp db=new DBEmp(ac,CURRENT,false);
    DBEmp tempdb=new DBEmp(ac,CURRENT,true);
    DF2 df2=new DF2(ac,db,tempdb,onf2,new CDocs(),stoy!=null?String.valueOf(stoy.SERIE):"","APARCADO=1",null,false);
    df2.show();
    tempdb.Close();
  }
  
  
  /**
   * Lists the restorable backup sets on a worker thread while an indeterminate progress dialog
   * shows. Local storage is always searched. The remote source is the company's FTP server when it
   * has a host, and otherwise, including every base-company import, a fixed HTTP listing. The
   * results go to the UI thread through hnd as a picker or an error toast.
   */
  public static void CargarCopiaFTP(final Activity ac,final boolean is_base,final Handler hnd)
  {
    // cfg stays null for base imports, without a current company or when the company has no FTP
    // host, and null selects the HTTP listing below.
    final FTPConfig cfg=is_base||CURRENT==null||(!CURRENT.FTP_BAK.HasHost())?null:CURRENT.FTP_BAK;
    final Resources res=ac.getResources();
    // The shared CBackup label is set from resources before any entry is built or shown.
    CBackup.WithImg=res.getString(R.string.bak_with_img);
    final ProgressDialog pgd=ProgressDialog.show(ac,null,res.getString(R.string.waiting),true);
    pgd.show();

    Runnable buscar_copia=new Runnable()
    {
      // For each BAK_GEN_ file in dir, looks for the BAK_IMG_ and BAK_EMP_ files with the same
      // suffix and adds their sizes as the expected download size. Sets without an EMP file are
      // skipped; IMG is optional and stored as "". The GEN file is decrypted into the company
      // record, and undecodable ones are skipped.
      void SearchBakFile(List<CBackup> lista,File dir) throws IOException
      {
        if(!dir.exists())return;
        File[] files=dir.listFiles();
        if(files==null)return;
        String bak_img,bak_emp;
        for(File file:files)
        {
          String file_name=file.getName();
          if(file_name.startsWith("BAK_GEN_"))
          {
            CEmpresas emp=null;
            long len=0;
            bak_img=file_name.replace("BAK_GEN_","BAK_IMG_");
            bak_emp=file_name.replace("BAK_GEN_","BAK_EMP_");
            // c1 and c2 mark IMG and EMP as found, and the scan stops once both are.
            int c1=0,c2=0;
            
            for(File entry:files)
            {
              String entry_name=entry.getName();
              long size=entry.length();
              if(c1==0&&entry_name.compareTo(bak_img)==0)
              {
                len+=size;
                c1=1;
              }
              else if(c2==0&&entry_name.compareTo(bak_emp)==0)
              {
                len+=size;
                c2=1;
              }
              else if(c2==1&&c1==1)
              {
                break;
              }
            }
            if(c2==0)continue;
            InputStream fis=new FileInputStream(file);
            String sdata=new String(readAll(fis));
            fis.close();
            emp=CEmpresas.FromString(LIB.Crypt(sdata,false),true);
            if(emp==null)continue;
            lista.add(new CBackup(null,dir.getPath(),bak_emp,c1==0?"":bak_img,emp,"(SD) "+emp.INFO,len));
          }
        }
      }
      public void run()
      {
        List<CBackup> lista=new ArrayList<CBackup>();
        boolean ferror=false;
        FTPClient ftp=null;
        try
        {
          if(cfg!=null)
          {
            ftp=new FTPClient();
            ftp.setRemoteVerificationEnabled(false);
            boolean connected=false;
            TextUtils.StringSplitter splitter=new TextUtils.SimpleStringSplitter('/');
            splitter.setString(cfg.HOST);
            for(String part:splitter)
            {
              try
              {
                ftp.connect(InetAddress.getByName(part),cfg.PORT);
                connected=true;
                break;
              } 
              catch (Exception e){}
            }
            // An FTP failure sets ferror, which also skips the local search, so the user only sees
            // the download error toast.
            if(!connected||!ftp.login(cfg.USER,cfg.PASSWORD))ferror=true;
            if(!ferror&&cfg.HasPath())
            {
              ftp.changeWorkingDirectory(cfg.PATH.replace("#FILTER#",LIB.StrCero(String.valueOf(LIB.CURRENT.SYNC_FILTER),5)));
              if(!ftp.getReplyString().contains("250"))ferror=true;
            }
          }
          if(!ferror)
          {
            SearchBakFile(lista,new File(Environment.getExternalStorageDirectory(),LIB.PACKAGE_NAME+"/Bak"));
            // A fixed USB mount path is searched as well; missing folders are skipped by
            // SearchBakFile.
            SearchBakFile(lista,new File("/storage/UsbDriveA"));
            if(cfg!=null)
            {
              String bak_img,bak_emp;
              ftp.setBufferSize(4096);
              ftp.setReceiveBufferSize(4096);
              ftp.setSendBufferSize(4096);
              ftp.enterLocalPassiveMode();
              ftp.setFileType(FTP.BINARY_FILE_TYPE);
              FTPFile[] files=ftp.listFiles();
              for(FTPFile file:files)
              {
                String file_name=file.getName();
                if(file_name.startsWith("BAK_GEN_"))
                {
                  CEmpresas emp=null;
                  long len=0;
                  bak_img=file_name.replace("BAK_GEN_","BAK_IMG_");
                  bak_emp=file_name.replace("BAK_GEN_","BAK_EMP_");
                  int c1=0,c2=0;
                  for(FTPFile entry:files)
                  {
                    String entry_name=entry.getName();
                    long size=entry.getSize();
                    if(c1==0&&entry_name.compareTo(bak_img)==0)
                    {
                      len+=size;
                      c1=1;
                    }
                    else if(c2==0&&entry_name.compareTo(bak_emp)==0)
                    {
                      len+=size;
                      c2=1;
                    }
                    else if(c2==1&&c1==1)
                    {
                      break;
                    }
                  }
                  if(c2==0)continue;
                  // After a stream retrieval the stream must be closed and completePendingCommand
                  // called before the next FTP command can be sent.
                  InputStream fis=ftp.retrieveFileStream(file_name);
                  if(fis==null)continue;
                  byte [] data=readAll(fis);
                  fis.close();
                  ftp.completePendingCommand();
                  emp=CEmpresas.FromString(LIB.Crypt(new String(data),false),true);
                  if(emp==null)continue;
                  lista.add(new CBackup(cfg,null,bak_emp,c1==0?"":bak_img,emp,emp.INFO,len));
                }
              }
            }
            else
            {
              // The listing has one "name=size" line per file; '\r' is removed so both line-ending
              // styles split cleanly. A size that is not a number makes parseLong throw, which
              // turns the whole search into an error.
              String urlbase="https://control.vendor.example/AndroidBase/";
              String list=DownloadWithPost(urlbase+"list.txt",null);
              list=list.replace("\r","");
              String[] dest=list.split("\n");
              String bak_img,bak_emp;
              for(String top:dest)
              {
                String[] values=SeparaEnDos(top,"=");
                String file_name=values[0];
                String file_url=urlbase+file_name;
                if(!file_name.startsWith("BAK_GEN_"))continue;
                CEmpresas emp=null;
                long len=0;
                // Remote names are stored as full URLs so the restore step sees the http prefix
                // and downloads them instead of copying.
                bak_img=urlbase+file_name.replace("BAK_GEN_","BAK_IMG_");
                bak_emp=urlbase+file_name.replace("BAK_GEN_","BAK_EMP_");
                int c1=0,c2=0;
                for(String entry:dest)
                {
                  values=SeparaEnDos(entry,"=");
                  String entry_name=urlbase+values[0];
                  if(c1==0&&entry_name.compareTo(bak_img)==0)
                  {
                    len+=Long.parseLong(values[1]);
                    c1=1;
                  }
                  else if(c2==0&&entry_name.compareTo(bak_emp)==0)
                  {
                    len+=Long.parseLong(values[1]);
                    c2=1;
                  }
                  else if(c2==1&&c1==1)
                  {
                    break;
                  }
                }
                if(c2==0)continue;
                // The GEN file is fetched with postRequest and decrypted; failed downloads or
                // decryptions give a null record and the entry is skipped.
                String data=Crypt(DownloadWithPost(file_url,null),false);
                emp=CEmpresas.FromString(data,true);
                if(emp==null)continue;
                lista.add(new CBackup(cfg,null,bak_emp,c1==0?"":bak_img,emp,emp.INFO,len));
              }
            }
          }
        }
        catch (Exception e)
        {
          ferror=true;
        }
        finally
        {
          if(ftp!=null)
          {
            try
            {
              ftp.logout();
              ftp.disconnect();
            } 
            catch (Exception e) {}
          }
        }
        pgd.dismiss();
        final boolean iserror=ferror;
        // A picker opens only when at least one set was found and nothing failed; otherwise the
        // toast tells a failure apart from an empty result.
        if(lista.size()>0&&!ferror)
        {
          final CBackup[] lista2=lista.toArray(new CBackup[lista.size()]);
          hnd.post(new Runnable()
          {
            public void run()
            {
              final Dialog dia=new Dialog(ac);
              dia.setContentView(R.layout.diag_res_ftp);
              dia.setTitle(res.getString(is_base?R.string.emp_base:R.string.rest_bak));
              dia.setCancelable(true);
              ListView alert_list=(ListView)dia.findViewById(R.id.alert_list);
              Button bcancel=(Button)dia.findViewById(R.id.bcancel);
              bcancel.setOnClickListener(new View.OnClickListener()
              {
                @Override
                public void onClick(View v)
                {
                  dia.dismiss();
                }
              });
              AdapterCBackup adapter=new AdapterCBackup(ac,lista2);

              alert_list.setAdapter(adapter);
              alert_list.setOnItemClickListener(new AdapterView.OnItemClickListener()
              {
                public void onItemClick(AdapterView<?>arg0,View arg1,final int pos,long arg3)
                {
                  
                  // After the user confirms, the list closes, a 0–100 progress bar opens and the
                  // restore runs on its own thread, sending the download percentage to that bar.
                  DialogInterface.OnClickListener on=new DialogInterface.OnClickListener()
                  {
                    @Override
                    public void onClick(DialogInterface dialog,int which)
                    {
                      dia.dismiss();
                      final ProgressDialog pgd2=new ProgressDialog(ac);
                      pgd2.setMessage(res.getString(R.string.downloading));
                      pgd2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                      pgd2.setMax(100);
                      pgd2.setCancelable(false);
                      pgd2.show();      
                      Runnable buscar_copia=new Runnable()
                      {
                        public void run()
                        {
                          IProgress prog=new IProgress()
                          {
                            public void onEnd(Context ctx)
                            {
                            }
                            public void onProgress(Context ctx,int progress)
                            {
                              pgd2.setProgress(progress);
                            }
                          };
                          CargarCopiaFTP(ac,is_base,lista2[pos],hnd,prog);
                          pgd2.dismiss();
                        }
                      };
                      Thread th=new Thread(buscar_copia);
                      th.start();
                    }
                  };
                  ShowConfirm(ac,res.getString(R.string.atencion),res.getString(is_base?R.string.imp_bas:R.string.imp_bak),false,on,null);
                }
              });
              dia.show();
            }
          });
        }
        else
        {
          hnd.post(new Runnable()
          {
            public void run()
            {
              LIB.ShowToast(ac,res.getString(iserror?R.string.error_download:R.string.no_copydata),LIB.EToast.ERROR);
            }
          });
        }
      }
    };
    Thread busca=new Thread(buscar_copia);
    busca.start();
  }  
  
  /**
   * Divides by 1024 up to four times and labels the unit: 5 gives "5 b", 1536 gives "1.5 Kb",
   * 2621440 gives "2.5 Mb". Up to two decimals are kept, and grouping and decimal marks follow the
   * default locale.
   */
  public static String DoubleAKB(long val)
  {
    double size=val;
    String msize="b";
    if(size>=1024)
    {
      size/=1024;
      msize="Kb";
    }
    if(size>=1024)
    {
      size/=1024;
      msize="Mb";
    }
    if(size>=1024)
    {
      size/=1024;
      msize="Gb";
    }
    if(size>=1024)
    {
      size/=1024;
      msize="Tb";
    }
    DecimalFormat df=new DecimalFormat("##,###,###.##");
    return df.format(size)+" "+msize;
  }
  
  /**
   * Downloads a chosen backup set and installs it as company files. The source is FTP when
   * backup.FTP is set, HTTP when FILE starts with http: or https: (any case), and a local copy
   * from DIR otherwise. Both files go first to temporary files in the cache folder, which are
   * deleted on any failure. Only after both arrive is the company record saved and the files
   * renamed over EMP<code> and IMG<code>. The result is posted through hnd.
   */
  public static void CargarCopiaFTP(final Activity ac,final boolean is_base,final CBackup backup,final Handler hnd,final LIB.IProgress prog)
  {
    if(backup==null||ac==null)return;
    final Resources res=ac.getResources();
    FTPConfig cfg=backup.FTP;
    boolean ferror=false;
    FTPClient ftp=null;
    boolean is_url=backup.FILE.toUpperCase().startsWith("HTTP:")||backup.FILE.toUpperCase().startsWith("HTTPS:");
    String fbase=null;
    File fileb=null,filed=null;
    FileOutputStream fos=null;
    ProgressOutputStream pos=null;
    try
    {
      if(cfg!=null)
      {
        ftp=new FTPClient();
        ftp.setRemoteVerificationEnabled(false);
        boolean connected=false;
        TextUtils.StringSplitter splitter=new TextUtils.SimpleStringSplitter('/');
        splitter.setString(cfg.HOST);
        for(String part:splitter)
        {
          try
          {
            ftp.connect(InetAddress.getByName(part),cfg.PORT);
            connected=true;
            break;
          } 
          catch (Exception e){}
        }
        if(!connected||!ftp.login(cfg.USER,cfg.PASSWORD))ferror=true;
        if(!ferror&&cfg.HasPath())
        {
          ftp.changeWorkingDirectory(cfg.PATH.replace("#FILTER#",StrCero(String.valueOf(LIB.CURRENT.SYNC_FILTER),5)));
          if(!ftp.getReplyString().contains("250"))ferror=true;
        }
      }
      if(!ferror)
      {
        if(cfg!=null)
        {
          ftp.setBufferSize(4096);
          ftp.setReceiveBufferSize(4096);
          ftp.setSendBufferSize(4096);
          ftp.enterLocalPassiveMode();
          ftp.setFileType(FTP.BINARY_FILE_TYPE);
        }
        File cacheDir=ac.getCacheDir();
        // MAX_BAK_FILE is the progress maximum for both files together, and the counter continues
        // across them.
        long     max_bytes=backup.MAX_BAK_FILE;
        fileb=File.createTempFile("bak","dat",cacheDir);
        fos=new FileOutputStream(fileb);
        pos=new ProgressOutputStream(fos,ac,0,max_bytes,prog);
        if(cfg!=null)
        {
          if(!ftp.retrieveFile(backup.FILE,pos)){ferror=true;}
        }
        else 
        {
          if(is_url) 
          {
            if(!DownloadWithPost(backup.FILE,null,pos,null)){ferror=true;}
          }
          else 
          {
            if(!CopyFile(new File(backup.DIR),backup.FILE,pos)){ferror=true;}
          }
        }
        // The image file is fetched only after the database file arrived and only when the set
        // includes one.
        if(!ferror)
        {
          long longfile=fileb.length();
          long pos2=longfile;
          
          if(backup.FILEI!=null&&backup.FILEI.length()>0)
          {
            // The first file's streams are closed before the second opens, and the second progress
            // stream starts at the first file's length, e.g. a 3000-byte database makes image
            // progress begin at 3000 of MAX_BAK_FILE.
            pos.close();
            fos.close();
            filed=File.createTempFile("bak","img",cacheDir);
            fos=new FileOutputStream(filed);
            pos=new ProgressOutputStream(fos,ac,pos2,max_bytes,prog);
            if(cfg!=null)
            {
              if(!ftp.retrieveFile(backup.FILEI,pos)){ferror=true;}
            }
            else if(is_url) 
            {
              if(!DownloadWithPost(backup.FILEI,null,pos,null)){ferror=true;}
            }
            else
            {
              if(!CopyFile(new File(backup.DIR),backup.FILEI,pos)){ferror=true;}
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      ferror=true;
    }
    finally
    {
      if(fos!=null)
      {
        try
        {
          fos.close();
        } 
        catch (Exception e) {}
      }
      if(ftp!=null)
      {
        try
        {
          ftp.logout();
          ftp.disconnect();
        } 
        catch (Exception e) {}
      }
      if(pos!=null)
      {
        try
        {
          pos.close();
        } 
        catch (Exception e) {}
      }
      // Partial downloads are removed here so failed restores leave no temporary files.
      if(ferror)
      {
        if(fileb!=null&&fileb.exists())fileb.delete();
        if(filed!=null&&filed.exists())filed.delete();
      }
    }
    boolean restore=!ferror;
    if(restore)
    {
      DBGen gen=new DBGen(ac);
      // Restoring a backup reuses the current company's code and overwrites its files; a base
      // import, or no current company, gets a new code from the general database.
      int cod=CURRENT!=null&&!is_base?CURRENT.COD:gen.EmpGetNewID();
      backup.EMP.COD=cod;
      gen.EmpSave(backup.EMP,is_base,true,true);
      gen.Close();
      CURRENT=backup.EMP;
      fbase="EMP"+String.valueOf(cod);
      File dir_db=ac.getDatabasePath(fbase).getParentFile();
      File fdb=new File(dir_db,fbase);
      // The old database file is deleted first so the rename can put the downloaded one in its
      // place.
      if(fdb.exists())fdb.delete();
      if(fileb.renameTo(fdb))
      {
        if(filed!=null)
        {
          fbase="IMG"+String.valueOf(cod);
          fdb=new File(dir_db,fbase);
          if(fdb.exists())fdb.delete();
          if(!filed.renameTo(fdb))ferror=true;
        }
      }
      else ferror=true;
    }
    // After a successful rename these paths no longer exist, so this only clears temporary files
    // left by a failed rename.
    if(fileb!=null&&fileb.exists())fileb.delete();
    if(filed!=null&&filed.exists())filed.delete();
    final boolean iserror=ferror;
    hnd.post(new Runnable()
    {
      public void run()
      {
        String mess=res.getString(iserror?R.string.error_download:R.string.imp_fin);
        ShowToast(ac,mess,iserror?EToast.ERROR:EToast.OK);
        // Open company and main screens reload their data so they show the restored company.
        if(ac instanceof AEmp)((AEmp)ac).LoadData();
        if(ac instanceof AMain)((AMain)ac).LoadData();
      }
    });
  }  
  
  /**
   * Progress callback for downloads and backups; the callers in this class run it on worker
   * threads, so implementations must move UI updates to the UI thread when needed.
   */
  public static interface IProgress
  {
    public abstract void onProgress(Context ctx,int progress);
    public abstract void onEnd(Context ctx);
  }
	/**
	 * Downloads a PDF to <external storage>/<package name>/Pdf/<company code>/<fname>.pdf on a
	 * worker thread and opens it in a PDF viewer, or shows an error toast. It returns without
	 * doing anything when storage is not writable or a folder cannot be created. prog must not be
	 * null, because onEnd is always called.
	 */
	public static void DonwloadAndOpenPDF(final Activity act,final String fdown,final String fname,final IProgress prog,final Handler hd)
	{
		File dir_sd=Environment.getExternalStorageDirectory();
		if(!dir_sd.canWrite())return;
		File dir_apk=new File(dir_sd,PACKAGE_NAME);
		if(!dir_apk.exists())if(!dir_apk.mkdir())return;
		dir_apk=new File(dir_apk,"Pdf");
		if(!dir_apk.exists())if(!dir_apk.mkdir())return;
		dir_apk=new File(dir_apk,String.valueOf(CURRENT.COD));
		if(!dir_apk.exists())if(!dir_apk.mkdir())return;
		final File outputFile=new File(dir_apk,fname+".pdf");
		Runnable downl=new Runnable()
		{
			public void run()
			{
				final Uri ufile=Uri.fromFile(outputFile);
				String tag2="";
				// The existing file's length is sent as the etag, so a 304 reply keeps and opens
				// the cached file without downloading again.
				if(outputFile.exists())tag2=String.valueOf(outputFile.length());
				ProgressOutputStream fos=new ProgressOutputStream(outputFile,act,0,0,prog);
				final boolean ok=DownloadWithPost(fdown,null,fos,tag2);
				try
				{
					fos.close();
				}
				catch(Exception en){}
				prog.onEnd(act);
				hd.post(new Runnable()
				{
					public void run()
					{
						if(ok)
						{
							Intent intent=new Intent(Intent.ACTION_VIEW,ufile);
							intent.setDataAndType(ufile,"application/pdf");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							act.startActivity(intent);
						}
						else
						{
							LIB.ShowToast(act,R.string.error_download,LIB.EToast.ERROR);
						}
					}
				});

			}
		};
		Thread th=new Thread(downl);
		th.start();
	}
  
	// **********************************************
	// Para funciones de imagen
	
  public static int calculateInSampleSize(int width,int height,int reqWidth,int reqHeight) 
  {
    // Rounds each side's ratio and uses the smaller, so the image is reduced without falling well
    // below the request on that side. For example, 2000x1000 to 500x500 gives height ratio 2 and
    // width ratio 4, so 2. An image already within the request gives 1.
    int inSampleSize;
    if (height > reqHeight || width > reqWidth) 
    {
        final int heightRatio = Math.round((float) height / (float) reqHeight);
        final int widthRatio = Math.round((float) width / (float) reqWidth);
        inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
    } 
    else inSampleSize=1;
    return inSampleSize;
  }
	/**
	 * Carga una imagen desde un buffer, reduciéndola si supera el
	 * tamaño requerido.
	 * @param buffer   Datos de la imagen
	 * @param offset   Posición inicial en el buffer
	 * @param len   Longitud de los datos
	 * @param reqWidth   Ancho requerido (se conserva si se pone 0)
	 * @param reqHeight   Alto requerido (se conserva si se pone 0)
	 * @return     Imagen cargada
	 * @throws OutOfMemoryError
	 */
  public static Bitmap decodeSampledBitmapFromBuffer(byte[] buffer,int offset,int len,int reqWidth,int reqHeight)
      throws OutOfMemoryError
  {
    // Two passes: the first decodes only the bounds to choose inSampleSize, and the second decodes
    // the pixels, which the decoder rounds down to a power of two. A request size of 0 or less
    // skips the first pass and decodes at full size.
    final BitmapFactory.Options options=new BitmapFactory.Options();
    if(reqWidth>0&&reqHeight>0)
    {
      options.inJustDecodeBounds=true;
      BitmapFactory.decodeByteArray(buffer,offset,len,options);
      options.inSampleSize=calculateInSampleSize(options.outWidth,options.outHeight,reqWidth,reqHeight);
    }
    options.inJustDecodeBounds=false;
    return BitmapFactory.decodeByteArray(buffer,offset,len,options);
  }
	
	/**
	 * Carga una imagen de los recursos, reduciéndola si supera el
	 * tamaño requerido.
	 * @param res   Instancia del objeto Resources solicitado
	 * @param resId   Recurso a cargar
	 * @param reqWidth   Ancho requerido (se conserva si se pone 0)
	 * @param reqHeight   Alto requerido (se conserva si se pone 0)
	 * @return     Imagen cargada
	 * @throws OutOfMemoryError
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res,int resId,int reqWidth,int reqHeight)
			throws OutOfMemoryError
	{
		// Same two-pass decode as decodeSampledBitmapFromBuffer, reading the image from a resource
		// id.
		final BitmapFactory.Options options=new BitmapFactory.Options();
		if(reqWidth>0&&reqHeight>0)
		{
			options.inJustDecodeBounds=true;
			BitmapFactory.decodeResource(res,resId,options);
			options.inSampleSize=calculateInSampleSize(options.outWidth,options.outHeight,reqWidth,reqHeight);
		}
		options.inJustDecodeBounds=false;
		return BitmapFactory.decodeResource(res,resId,options);
	}
  /**
   * Turns a decimal comma into a dot, so "3,5" gives 3.5. Text with both separators, such as
   * "1.234,5", becomes unparseable and, like null or other bad input, gives 0.
   */
  public static double DoubleFromString(String t)
  {
    double result=0;
    try
    {
      result=Double.parseDouble(t.replace(",","."));
    }
    catch(Exception en){}
    return result;
  }
  
  /**
   * Needs an active connected network and a successful ping; it blocks until the ping process
   * ends.
   */
  public static void CheckConnectivity(Context ctx)
  {
    ConnectivityManager cm=(ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo activeNetwork=cm.getActiveNetworkInfo();
    boolean isConnected=activeNetwork!=null&&activeNetwork.isConnected();
    HAS_CONNECTIVITY=isConnected&&LIB.internetIsConnected();
  }  
  
  /**
   * Runs the system ping once against a fixed host and treats exit code 0 as online; a missing
   * ping binary or any exception gives false.
   */
  public static boolean internetIsConnected()
  {
    boolean res=false;
    try 
    {
      String command = "ping -c 1 google.es";
      int x = Runtime.getRuntime().exec(command).waitFor();
      res=(x==0);
    } 
    catch (Exception e) {}
    return res;
  }
  
  /**
   * Reads the license block flag from the private "cfg" preferences, defaulting to false.
   */
  public static void LoadPreferences(Context ctx)
  {
    SharedPreferences prefs=ctx.getSharedPreferences("cfg",Context.MODE_PRIVATE);
    LICENCIA_BLOQUEADA=prefs.getBoolean("LICENCIA_BLOQUEADA",false);
  }
  
  /**
   * Writes the flag back with apply(), which stores it in the background without waiting for the
   * disk.
   */
  public static void SavePreferences(Context ctx)
  {
    SharedPreferences prefs=ctx.getSharedPreferences("cfg",Context.MODE_PRIVATE);
    SharedPreferences.Editor editor=prefs.edit();
    editor.putBoolean("LICENCIA_BLOQUEADA",LICENCIA_BLOQUEADA);
    editor.apply();
  }
  
}
