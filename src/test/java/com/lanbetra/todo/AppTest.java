package com.lanbetra.todo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The pinned /todo, the popups without records, and the settings: looks, errors, changes. */
public class AppTest extends WebAppTestBase {
	@Test
	public void pinnedTodoKeepsRecordsInWebInfData() throws Exception {
		File data = new File("src/main/webapp/WEB-INF/data");
		List<String> before = Arrays.asList(data.list());
		try {
			request("/todo", "ctn=rcrd&id=&prrt=2&wht=Pinned+one&nt=&ddt=&ctgr=-1&dn=0", HTML);
			String page = request("/todo", "ctn=rcrd&id=&prrt=1&wht=Pinned+two&nt=&ddt=&ctgr=-1&dn=0", HTML);
			// Priority 2 outranks 1, so Pinned one comes first, and the links on this page carry
			// no config parameter.
			assertOrder(page, "todo?ctn=dd", "Pinned one", "Pinned two");
			assertFalse(page.contains("config="));
			for (String id : ids(page)) page = request("/todo", "ctn=dlt&id=" + id, HTML);
			assertFalse(page.contains("Pinned"));
		} finally {
			for (String name : data.list())
				if (!before.contains(name)) new File(data, name).delete();
		}
	}

	@Test
	public void categoryNamePopups() throws Exception {
		assertOrder(request("/todo?ctn=crt", null, HTML), "<title>New category", "Create</a>");
		assertOrder(request("/todo?ctn=rnmn", null, HTML), "<title>Rename category", "onLoad=\"f1();\"", "Save</a>");
	}

	@Test
	public void calendarShowsTheChosenMonth() throws Exception {
		// mntfld counts from zero, so 1 is February: weeks run Sunday to Saturday, blank cells
		// come before the 1st, and the last day is 02/28/2027.
		String page = request("/todo", "ctn=ddt&yrfld=2027&mntfld=1", HTML);
		assertOrder(page, "SELECTED>February", ">Sun<", ">Sat<", "&nbsp;", "fDate('02/01/2027')", "fDate('02/28/2027')");
		assertFalse(page.contains("03/01/2027"));
	}

	@Test
	public void settingsChangeTheLooks() throws Exception {
		File head = write(tmp.newFile("head.html"), "<p>Team list</p>");
		// modify=0 hides adding and editing, and date=1 puts the day first and starts calendar
		// weeks on Monday.
		File cfg = write(tmp.newFile("team & home.cfg"), "base=" + tmp.newFolder("data") + "\ntitle=Team\nbgcolor=#111111\n"
			+ "fgcolor=#222222\nbgtitle=#333333\noddrowcolor=#444444\nevenrowcolor=#555555\nface=Arial\nsize=2\n"
			+ "head=" + head + "\nmodify=0\ndate=1\n");
		// The file name holds a space and an ampersand, so the path is URL-encoded to arrive as
		// one parameter value.
		String url = "/todos?config=" + URLEncoder.encode(cfg.getPath(), "UTF-8");
		request(url, "ctn=rcrd&id=&prrt=1&wht=One&nt=&ddt=05/03/2027&ctgr=-1&dn=0", HTML);
		String page = request(url, "ctn=rcrd&id=&prrt=2&wht=Two&nt=&ddt=&ctgr=-1&dn=0", HTML);
		// Two, priority 2, takes the odd-row colour above One, and the form posts back to this
		// same URL.
		assertOrder(page, "<title>Team</title>", "bgcolor=\"#111111\"", "<font color=\"#222222\" face=\"Arial\" size=\"2\">",
			"<p>Team list</p>", "<h1>Team</h1>", "action=\"" + root + url + "\"", "bgcolor=\"#333333\"", "bgcolor=\"#444444\"", "Two",
			"bgcolor=\"#555555\"", "One", "05/03/2027");
		assertFalse(page.contains("Edit record"));
		assertFalse(page.contains("Add record"));
		assertFalse(request(url, null, WML).contains("Add note"));
		// Under date=1, 01/02/2027 is the 1st of February.
		assertOrder(request(url, "ctn=ddt&yrfld=2027&mntfld=1", HTML), ">Mon<", ">Sun<",
			"fDate('01/02/2027')");
	}

	@Test
	public void wrongSettingsAreReportedToBothClients() throws Exception {
		String tables = "table1=todo\ntable2=category\n";
		// Each case pairs a settings body with the message it should give: the null case writes no
		// file, and the JDBC cases lack table names, name an unknown driver, or name a closed
		// port.
		String[][] cases = {{null, "Check out persistence settings"},
			{"base=" + tmp.getRoot() + "/missing\n", "Check out persistence settings"},
			{"driver=org.mariadb.jdbc.Driver\nurl=jdbc:mariadb://localhost:3306/todo\n", "Check out persistence settings"},
			{"driver=no.such.Driver\nurl=jdbc:mariadb://localhost:3306/todo\n" + tables, "Could not load JDBC driver"},
			{"driver=org.mariadb.jdbc.Driver\nurl=jdbc:mariadb://localhost:1/todo\n" + tables, "Could not connect to database"},
			{"jndiname=java:comp/env/jdbc/missing\n" + tables, "Could not find datasource"}};
		for (int i = 0; i < cases.length; i++) {
			File cfg = new File(tmp.getRoot(), i + ".cfg");
			if (cases[i][0] != null) write(cfg, cases[i][0]);
			assertTrue(request("/todos?config=" + cfg, null, HTML).contains("<br>" + cases[i][1]));
			assertTrue(request("/todos?config=" + cfg, null, WML).contains("<p>" + cases[i][1]));
		}
		// This file lies in the system temporary folder, outside the web app, so it gets the
		// settings error even though its base is an existing folder.
		File outside = write(File.createTempFile("todo", ".cfg"), "base=" + tmp.getRoot() + "\n");
		outside.deleteOnExit();
		assertTrue(request("/todos?config=" + outside, null, HTML).contains("<br>Check out persistence settings"));
	}

	@Test
	public void changedSettingsAreReadAgain() throws Exception {
		File data = tmp.newFolder("data");
		File cfg = write(tmp.newFile("todo.cfg"), "base=" + data + "\ntitle=Before\n");
		assertTrue(request("/todos?config=" + cfg, null, HTML).contains("<h1>Before</h1>"));
		write(cfg, "base=" + data + "\ntitle=After\n");
		// Moving the modification time two seconds ahead makes the rewrite count as newer even
		// where file times are coarse.
		cfg.setLastModified(cfg.lastModified() + 2000);
		assertTrue(request("/todos?config=" + cfg, null, HTML).contains("<h1>After</h1>"));
	}
}
