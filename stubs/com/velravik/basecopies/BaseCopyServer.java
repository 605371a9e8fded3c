/*
 * A local stand-in, written for this project, for the vendor's base-copy server
 * (https://control.vendor.example/AndroidBase/, read by LIB.CargarCopiaFTP). It serves the BAK_*
 * files of one folder over HTTPS, with the JVM's default SSL context (its javax.net.ssl.keyStore),
 * the way the code reads them: POST /AndroidBase/list.txt answers one
 * "name=size" line per file, POST /AndroidBase/<name> answers that file. Any other request
 * (another path, another method, licence requests under /AndroidLic/) gets 404.
 */
package com.velravik.basecopies;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

public class BaseCopyServer {

	public static final String BASE="/AndroidBase/";

	/** Folder whose BAK_* files are served. */
	public final File DIR;
	final HttpsServer server;

	public BaseCopyServer(File dir,String host,int port) throws IOException, GeneralSecurityException {
		DIR=dir;
		server=HttpsServer.create(new InetSocketAddress(host,port),0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/",new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				byte[] body=Answer(ex.getRequestMethod(),ex.getRequestURI().getPath());
				ex.getRequestBody().readAllBytes();
				if(body==null)ex.sendResponseHeaders(404,-1);
				else {
					ex.sendResponseHeaders(200,body.length==0?-1:body.length);
					OutputStream os=ex.getResponseBody();
					os.write(body);
					os.close();
				}
				ex.close();
			}
		});
		server.start();
	}

	byte[] Answer(String method,String path) throws IOException {
		if(!method.equals("POST")||!path.startsWith(BASE))return null;
		String name=path.substring(BASE.length());
		File[] files=DIR.listFiles();
		if(files==null)return null;
		Arrays.sort(files);
		if(name.equals("list.txt")) {
			StringBuilder sb=new StringBuilder();
			for(File f:files)if(f.isFile()&&f.getName().startsWith("BAK_"))sb.append(f.getName()).append("=").append(f.length()).append("\n");
			return sb.toString().getBytes("UTF-8");
		}
		for(File f:files)if(f.isFile()&&f.getName().startsWith("BAK_")&&f.getName().equals(name))return Files.readAllBytes(f.toPath());
		return null;
	}

	public void Stop() {
		server.stop(0);
	}
}
