package com.velravik.droidcatalog;

import java.io.File;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/** A real FTP server on 127.0.0.1 for the jobs that talk FTP: one user, home in ROOT, on a free port. */
public class FtpTestServer {

	public final File ROOT;
	public final int PORT;
	final FtpServer server;

	public FtpTestServer(File root, String user, String pwd, boolean write) throws Exception {
		ROOT = root;
		root.mkdirs();
		FtpServerFactory sf = new FtpServerFactory();
		ListenerFactory lf = new ListenerFactory();
		lf.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the chosen one can only be read from the
		// listener after start, which is why PORT is assigned last.
		lf.setPort(0);
		Listener l = lf.createListener();
		sf.addListener("default", l);
		UserManager um = new PropertiesUserManagerFactory().createUserManager();
		BaseUser u = new BaseUser();
		u.setName(user);
		u.setPassword(pwd);
		u.setHomeDirectory(root.getAbsolutePath());
		// Without this authority the user is given no write permission.
		if (write) u.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		um.save(u);
		sf.setUserManager(um);
		server = sf.createServer();
		server.start();
		PORT = l.getPort();
	}

	public void Stop() {
		server.stop();
	}
}
