/*
 * Shows a web print dialog page in a WebView and gives it the document passed in the intent: title
 * and bytes from the extras, MIME type from the intent's type. When that page finishes loading,
 * PrintDialogWebClient injects JavaScript that reads these values through
 * PrintDialogJavaScriptInterface and forwards the page's postMessage events back to it. A close
 * message finishes the activity. Links to the ZXing site start a QR scan instead, and a scanned
 * https URL on the dialog's host is loaded in the WebView.
 */
package com.velravik.droidcatalog;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class APrintDialog extends Activity
{
	/**
	 * Matches getContent, which sends the bytes Base64-encoded.
	 */
	final static String CONTENT_TRANSFER_ENCODING = "base64";

	  /**
	   * Must match the window.AndroidPrintDialog name used in the injected JavaScript.
	   */
	  final static String JS_INTERFACE = "AndroidPrintDialog";

	  /**
	   * Prefix of the page message that closes this activity.
	   */
	  final static String CLOSE_POST_MESSAGE_NAME = "cp-dialog-on-close";

	  final static String PRINT_DIALOG_URL =
	      "https://www.google.com/cloudprint/dialog.html";

	  final static String ZXING_URL = "http://zxing.appspot.com";

	  /**
	   * Checked in onActivityResult to pick out scanner results.
	   */
	  final static int ZXING_SCAN_REQUEST = 65743;

	  WebView dialogWebView;

	  String title = "";

	  byte[] data = null;
	  
	  String mimetype = "text/plain";

	  final class PrintDialogWebClient extends WebViewClient {

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {

	      if (url.startsWith(ZXING_URL)) {
	        Intent intentScan = new Intent("com.google.zxing.client.android.SCAN");
	        intentScan.putExtra("SCAN_MODE", "QR_CODE_MODE");
	        try {
	          startActivityForResult(intentScan, ZXING_SCAN_REQUEST);
	        } catch (ActivityNotFoundException error) {
	          // With no scanner app installed, the link is simply loaded.
	          view.loadUrl(url);
	        }
	      } else {
	        view.loadUrl(url);
	      }
	      
	      // Returning false also lets the WebView handle the URL itself.
	      return false;
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	      // Exact string equality, so a redirected or query-string variant of the URL gets no
	      // injection.
	      if (PRINT_DIALOG_URL.equals(url)) {
	        view.loadUrl("javascript:printDialog.setPrintDocument(printDialog.createPrintDocument(" + "window.AndroidPrintDialog.getType()," + "window.AndroidPrintDialog.getTitle(),"
	            + "window.AndroidPrintDialog.getContent()," + "window.AndroidPrintDialog.getEncoding()" + "))");

	        // Forwards every postMessage payload to onPostMessage, where a close message ends the
	        // activity.
	        view.loadUrl("javascript:window.addEventListener('message',"
	            + "function(evt){window.AndroidPrintDialog.onPostMessage(evt.data)}"
	            + ", false)");
	      }
	    }
	  }

	  final class PrintDialogJavaScriptInterface {

	    public String getType() {
	      return mimetype;
	    }

	    public String getTitle() {
	      return title;
	    }

	    public String getContent() {	    
	    	String ret = "";
			try {
				// Base64.DEFAULT inserts line breaks. Any exception, such as null data, leaves an
				// empty string.
				ret = Base64.encodeToString(data, Base64.DEFAULT);				
			} catch (Exception e) {
				e.printStackTrace();
			}
	    	return ret;
	    }

	    public String getEncoding() {
	      return CONTENT_TRANSFER_ENCODING;
	    }
	    
	    public void onPostMessage(String message) {
	      // A prefix match, so a close message carrying extra text still finishes.
	      if (message.startsWith(CLOSE_POST_MESSAGE_NAME)) {
					APrintDialog.this.finish();
	      }
	    }
	  }
	  
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ActionBar bar = getActionBar();
	    bar.show();
	    bar.setTitle(R.string.print);	
	   	    
		setContentView(R.layout.print_dialog);
		
		dialogWebView = (WebView) findViewById(R.id.webview);
		
		// Extras must be present. A missing title or data key yields null.
		Bundle bundle = getIntent().getExtras();
		
		title = bundle.getString("title");
		data = bundle.getByteArray("data");
		mimetype = getIntent().getType();
		
		dialogWebView.getSettings().setJavaScriptEnabled(true);
		
		dialogWebView.setWebViewClient(new PrintDialogWebClient());
		
		dialogWebView.addJavascriptInterface(new PrintDialogJavaScriptInterface(),JS_INTERFACE);
	    dialogWebView.loadUrl(PRINT_DIALOG_URL); 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == ZXING_SCAN_REQUEST && resultCode == RESULT_OK) {
	      String url = intent.getStringExtra("SCAN_RESULT");
	      Uri scanned = url == null ? null : Uri.parse(url);
	      // Only https URLs on the same host as the dialog are loaded, and any other scan result
	      // is ignored.
	      if (scanned != null && "https".equals(scanned.getScheme())
	          && Uri.parse(PRINT_DIALOG_URL).getHost().equals(scanned.getHost())) {
	        dialogWebView.loadUrl(url);
	      }
	    }
	}
}
