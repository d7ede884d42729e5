package com.lanbetra.todo;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.FragmentConfiguration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.MetaInfConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Starts the app from src/main/webapp (web.xml, jetty-env.xml) in embedded Jetty and talks to it over HTTP. */
public abstract class WebAppTestBase {
	/**
	 * The Accept header chooses between the HTML and WML output.
	 */
	static final String HTML = "text/html", WML = "text/vnd.wap.wml";
	static Server server;
	static String root;
	/** Settings named in the URL must lie inside the web app; git ignores WEB-INF/data. */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder(new File("src/main/webapp/WEB-INF/data").getAbsoluteFile());

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 takes any free port; the real one is read once the server has started.
		server = new Server(0);
		WebAppContext app = new WebAppContext("src/main/webapp", "/");
		// The Env and Plus configurations bind the DataSource from jetty-env.xml, which the jndi
		// store looks up.
		app.setConfigurationClasses(new String[] {WebInfConfiguration.class.getName(),
			WebXmlConfiguration.class.getName(), MetaInfConfiguration.class.getName(),
			FragmentConfiguration.class.getName(), EnvConfiguration.class.getName(),
			PlusConfiguration.class.getName(), JettyWebXmlConfiguration.class.getName()});
		server.setHandler(app);
		server.start();
		root = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/** GET the path, or POST the form to it when form is not null. */
	static String request(String path, String form, String accept) throws IOException {
		// path must start with '/'.
		HttpURLConnection c = (HttpURLConnection) new URL(root + path).openConnection();
		c.setRequestProperty("Accept", accept);
		if (form != null) {
			// Writing a body turns the request into a POST.
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// An error status throws here, so it fails the test.
		InputStream in = c.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		in.close();
		// ISO-8859-1 maps every byte to one character, whatever charset the page declares.
		return out.toString("ISO-8859-1");
	}

	static File write(File file, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** Each text is on the page, in the order given. */
	static void assertOrder(String page, String... texts) {
		// Each text is searched from just after the start of the previous match. A text expected
		// twice must therefore occur twice, and a missing text (-1) fails.
		int at = -1;
		for (String text : texts) {
			int next = page.indexOf(text, at + 1);
			assertTrue(text + " after position " + at + " in\n" + page, next > at);
			at = next;
		}
	}

	/** Ids of the records listed on an HTML page, in their order. */
	static List<String> ids(String page) {
		List<String> ids = new ArrayList<String>();
		// Ids come from the fEdit('id') links, one per listed record.
		Matcher m = Pattern.compile("fEdit\\('(\\d+)'\\)").matcher(page);
		while (m.find()) ids.add(m.group(1));
		return ids;
	}
}
