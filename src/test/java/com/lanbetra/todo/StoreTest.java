/*
 * Runs every test once per store (file, db and jndi), driving the app only through its HTML and
 * WML pages. Before each test the chosen store is emptied: the file store gets a new data folder
 * in the per-test temporary folder, and both database-backed stores lose all rows of the two
 * tables named in db.cfg. Helpers build the record, listing and category forms, and the tests read
 * record and category ids back out of the returned pages.
 */
package com.lanbetra.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/** The record, category and WML jobs in each store: files, JDBC (db.cfg) and the DataSource (jndi.cfg). */
@RunWith(Parameterized.class)
public class StoreTest extends WebAppTestBase {
	@Parameters(name = "{0}")
	public static Object[] stores() {
		return new Object[] {"file", "db", "jndi"};
	}

	@Parameter
	public String store;

	private File settings;
	private String url;

	@Before
	public void emptyStore() throws Exception {
		if (store.equals("file")) {
			// A fresh data folder for each test means the file store starts empty without any
			// cleanup.
			settings = write(tmp.newFile("todo.cfg"), "base=" + tmp.newFolder("data") + "\n");
			url = "/todos?config=" + settings;
			return;
		}
		settings = new File("src/main/webapp/WEB-INF/" + store + ".cfg");
		// The shipped settings are named by a path relative to the web app, while settings keeps
		// the file's place on disk for withSettings to copy.
		url = "/todos?config=WEB-INF/" + store + ".cfg";
		Properties db = new Properties();
		// Cleanup always uses the connection and table names from db.cfg, for the jndi run as
		// well.
		db.load(new FileInputStream("src/main/webapp/WEB-INF/db.cfg"));
		Connection c = DriverManager.getConnection(db.getProperty("url"), db.getProperty("user"), db.getProperty("password"));
		Statement s = c.createStatement();
		s.executeUpdate("delete from " + db.getProperty("table1"));
		s.executeUpdate("delete from " + db.getProperty("table2"));
		c.close();
	}

	private String html(String form) throws Exception {
		return request(url, form, HTML);
	}

	private String wml(String query, String form) throws Exception {
		// url already carries ?config=, so the WML query is joined with &.
		return request(url + "&" + query, form, WML);
	}

	private String save(String id, String prrt, String what, String due, String cat, String done) throws Exception {
		// Values go into the form unencoded, so callers pass text that is already form-safe. The
		// note is always Note followed by the title.
		return html("ctn=rcrd&id=" + id + "&prrt=" + prrt + "&wht=" + what + "&nt=Note+" + what + "&ddt=" + due
			+ "&ctgr=" + cat + "&dn=" + done);
	}

	private String show(String cat, String done, String srt) throws Exception {
		return html("ctn=shw&ctgr=" + cat + "&dn=" + done + "&srt=" + srt);
	}

	/** Opens the categories popup, creates the category there and returns its id. */
	private String category(String name) throws Exception {
		html("ctn=ctgr");
		Matcher m = Pattern.compile("value=\"(\\d+)\">" + name + "<").matcher(html("ctn=tn&wht=crt&id=&nt=" + name));
		assertTrue(m.find());
		return m.group(1);
	}

	/** The store's settings with more lines, as a URL. */
	private String withSettings(String lines) throws Exception {
		// The copy goes into the temporary folder inside the web app, with the added lines after
		// the store's own settings.
		File file = write(tmp.newFile(), new String(Files.readAllBytes(settings.toPath()), "UTF-8") + "\n" + lines);
		return "/todos?config=" + file;
	}

	@Test
	public void savesNewAndChangedRecords() throws Exception {
		save("", "2", "Milk", "03/05/2027", "-1", "0");
		String page = save("", "4", "Bread", "", "-1", "0");
		assertOrder(page, "Bread", "Milk", "03/05/2027", "title=\"Add record\">Add", "title=\"Report\">Show");
		// Bread, priority 4, is listed above Milk, so the second id is Milk. It is rewritten in
		// place as Cheese, priority 5 and done, which moves it to the top.
		page = save(ids(page).get(1), "5", "Cheese", "12/31/2027", "-1", "1");
		assertEquals(2, ids(page).size());
		assertOrder(page, ">5<", ">+<", "Cheese", "12/31/2027", "Bread");
		assertFalse(page.contains("Milk"));
		assertEquals(page, html(null));
	}

	@Test
	public void editFormIsPrefilled() throws Exception {
		String home = category("Home");
		save("", "1", "Bread", "", "-1", "0");
		// Milk, priority 3, is listed before Bread, so get(0) is Milk's id.
		String id = ids(save("", "3", "Milk", "03/05/2027", home, "1")).get(0);
		assertOrder(request(url + "&ctn=dd&id=" + id, null, HTML), "<title>Edit record", "value=\"3\" CHECKED",
			"value=\"Milk\"", ">Note Milk", "value=\"03/05/2027\"", "CHECKED>Done", "value=\"" + home + "\" SELECTED>Home",
			"f2('" + id + "')");
		// Without an id the form starts empty, with priority 1 and the Undefined category.
		assertOrder(request(url + "&ctn=dd", null, HTML), "<title>Add record", "value=\"1\" CHECKED",
			"SELECTED>Undefined", "f2('')");
	}

	@Test
	public void deletesARecord() throws Exception {
		save("", "1", "Milk", "", "-1", "0");
		List<String> ids = ids(save("", "2", "Bread", "", "-1", "0"));
		// Bread, priority 2, is listed first, so deleting ids.get(0) leaves only Milk.
		assertEquals(Arrays.asList(ids.get(1)), ids(html("ctn=dlt&id=" + ids.get(0))));
	}

	@Test
	public void showsTheChosenCategoryAndStatusInTheChosenOrder() throws Exception {
		String home = category("Home"), work = category("Work");
		save("", "5", "Milk", "06/01/2027", home, "0");
		save("", "1", "Rent", "01/01/2027", home, "1");
		save("", "3", "Taxes", "03/01/2027", work, "0");
		String page = request(url + "&ctn=rprt", null, HTML);
		assertOrder(page, ">All<", "Home", "value=\"6\"");
		assertTrue(page.contains(">Work<"));
		// srt=1 sorts by priority from 5 down to 1, srt=3 sorts by due date from January to June,
		// and srt=5 groups by category with Home before Work.
		assertOrder(show("-1", "1", "1"), "Milk", "Taxes", "Rent");
		assertOrder(show("-1", "1", "3"), "Rent", "Taxes", "Milk");
		assertOrder(show("-1", "1", "5"), "Milk", "Home", "Rent", "Home", "Taxes", "Work");
		// dn=2 keeps only undone records and drops Rent, while dn=3 returns a single record,
		// matching the one done record.
		page = show("-1", "2", "1");
		assertOrder(page, "Milk", "Taxes");
		assertFalse(page.contains("Rent"));
		assertEquals(1, ids(show("-1", "3", "1")).size());
		page = show(home, "1", "3");
		assertOrder(page, "Rent", "Milk");
		assertFalse(page.contains("Taxes"));
	}

	@Test
	public void pagesThroughTheChosenRecords() throws Exception {
		url = withSettings("page=3\n");
		save("", "1", "Finished", "12/31/2026", "-1", "1");
		// The seven undone tasks are saved with due dates from July back to January, so only the
		// sort puts them in order. The done record is filtered out by dn=2.
		for (int n = 7; n >= 1; n--) save("", "2", "Task" + n, "0" + n + "/01/2027", "-1", "0");
		String page = show("-1", "2", "3");
		assertOrder(page, "Task1", "Task2", "Task3", "title=\"Next\"");
		assertEquals(3, ids(page).size());
		assertFalse(page.contains("title=\"Prev\""));
		// At three per page, seven tasks split 3, 3 and 1, so only the middle page has both Prev
		// and Next.
		page = html("ctn=scrll&page=2&ctgr=-1&dn=2&srt=3");
		assertOrder(page, "name=\"page\" value=\"2\"", "Task4", "Task5", "Task6", "title=\"Prev\"", "title=\"Next\"");
		assertEquals(3, ids(page).size());
		page = html("ctn=scrll&page=3&ctgr=-1&dn=2&srt=3");
		assertOrder(page, "Task7", "title=\"Prev\"");
		assertEquals(1, ids(page).size());
		assertFalse(page.contains("title=\"Next\""));
	}

	@Test
	public void createsRenamesAndDeletesCategories() throws Exception {
		String home = category("Home"), work = category("Work");
		// wht=crt with an existing id renames that category instead of adding one.
		String page = html("ctn=tn&wht=crt&id=" + home + "&nt=House");
		assertTrue(page.contains("value=\"" + home + "\">House<"));
		assertTrue(page.contains("value=\"" + work + "\">Work<"));
		// %26 sends an ampersand, which comes back escaped as &amp;.
		assertTrue(html("ctn=tn&wht=crt&id=" + work + "&nt=Bills+%26+rent").contains(">Bills &amp; rent<"));
		page = html("ctn=tn&wht=dlt&id=" + home + "&nt=");
		assertFalse(page.contains(home));
		assertTrue(page.contains(">Bills &amp; rent<"));
	}

	@Test
	public void wmlMainAndAddNoteCards() throws Exception {
		String home = category("Home");
		save("", "1", "Milk", "", "-1", "0");
		save("", "2", "Bread", "", "-1", "0");
		assertOrder(wml("ctn=gt", null), "<wml>", "Records:2", "ctn=rprt", "Show records", "ctn=rcrd", "Add note");
		assertOrder(wml("ctn=rcrd", null), "ctn=crt", "\"ctgr\"", "\"prrt\"", "\"yrfld\"", "\"mntfld\"", "\"ddt\"",
			"\"wht\"", "<option value=\"" + home + "\">Home</option>");
	}

	@Test
	public void wmlCreatesAndListsNotes() throws Exception {
		String home = category("Home");
		wml("ctn=crt", "ctgr=" + home + "&prrt=2&yrfld=2027&mntfld=03&ddt=05&wht=Milk");
		// Priority 9 is shown as Priority:1, and the due date is built from the month, day and
		// year fields.
		String list = wml("ctn=crt", "ctgr=-1&prrt=9&yrfld=2027&mntfld=12&ddt=31&wht=Bread");
		assertOrder(list, "Milk<br/>", "Priority:2", "Category:Home", "Due:03/05/2027", "Done:-", "Bread<br/>",
			"Priority:1", "Due:12/31/2027");
		// Page 2 of the WML list holds Bread and not Milk.
		list = wml("ctn=rprt&page=2", null);
		assertTrue(list.contains("Bread"));
		assertFalse(list.contains("Milk"));
	}

	@Test
	public void wmlTakesOneDigitMonthAndDay() throws Exception {
		// April has no 31st, so this note is saved with no due date, shown as &nbsp;.
		wml("ctn=crt", "prrt=1&yrfld=2027&mntfld=4&ddt=31&wht=Wrong");
		// The one-digit month 3 and day 5 are padded to 03/05/2027.
		assertOrder(wml("ctn=crt", "prrt=2&yrfld=2027&mntfld=3&ddt=5&wht=Milk"), "Milk", "Due:03/05/2027", "Wrong",
			"Due:&nbsp;");
		assertTrue(request(withSettings("date=1\n") + "&ctn=rprt&page=1", null, WML).contains("Due:05/03/2027"));
	}

	@Test
	public void wmlChangesStatusAndDeletesANote() throws Exception {
		save("", "2", "Milk", "", "-1", "0");
		save("", "1", "Bread", "", "-1", "0");
		// Milk, priority 2, is listed first, so the first show link carries its id.
		Matcher m = Pattern.compile("ctn=shw&amp;id=(\\d+)").matcher(wml("ctn=rprt&page=1", null));
		assertTrue(m.find());
		String id = m.group(1);
		assertOrder(wml("ctn=shw&id=" + id, null), "ctn=chgstts&amp;id=" + id, "Change status",
			"ctn=dlt&amp;id=" + id, "Delete record");
		// Each chgstts flips the done mark: from - to + here and back to - on the next call, while
		// Bread stays -.
		assertOrder(wml("ctn=chgstts&id=" + id, null), "Milk", "Done:+", "Bread", "Done:-");
		assertOrder(wml("ctn=chgstts&id=" + id, null), "Milk", "Done:-");
		String list = wml("ctn=dlt&id=" + id, null);
		assertFalse(list.contains("Milk"));
		assertTrue(list.contains("Bread"));
	}
}
