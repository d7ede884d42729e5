/*
 * Serves a to-do list to HTML browsers and WML phones: doPost resolves a configuration file,
 * getConfig caches its settings in a context-wide table, and the Accept header routes to
 * htmlClient or wmlClient, which check persistence and dispatch on the ctn action to methods
 * returning markup. Records live as six-line files under the base directory, with categories in a
 * subfolder, or in two database tables reached by JDBC or a JNDI DataSource. Between storage and
 * screens, records travel as flat Vectors of seven strings: id, priority, due date (yyyyMMdd),
 * done flag, category, message, note. HTML popups edit data by filling the opener's hidden form
 * and submitting it.
 */
package com.lanbetra.todo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.naming.InitialContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;
import javax.sql.DataSource;

/**
 * Servlet implementing application ToDo
 * This servlet supports HTML and WML clients.
 * 
 * @version    1.7 
 */

public class ToDoServlet extends HttpServlet {
//================================================================================
// General Constants
//================================================================================
 public static Object configLock = new Object();		// Lock for reading config file
 public static Object	SessionIdLock = new Object();	// Lock when generating session id

 /**
  * The two table names are the servlet-context attribute keys that init uses, so every instance of
  * this servlet in one web application shares the same configuration cache and the same lock
  * table.
  */
 private static final String 	VERSION = "ver. 1.7",		// Servlet version
 								CPR = "&copy; <a href=\"mailto:info@vendor.example\">Examplesoft</a> 2001-2002 ",
 								TODOLOCKS = "tdlckscj2002",	// Name of the persistent locks
 								TODOCONFIGS = "tdcnfgscj2002";	// Name of persistent map with setting objects

 /**
  * wkdays starts on Sunday so that Calendar.DAY_OF_WEEK minus one indexes it directly;
  * getCalendarTable rotates it with i%7 for Monday-first layouts. mnth is indexed 0 to 11, and
  * those indexes are the month option values the date popup posts.
  */
 private static final String[] 	mnth = {"January","February","March","April","May","June","July","August","September","October","November","December"},	// Names of months
 								wkdays = {"Sun","Mon","Tue","Wed","Thu","Fri","Sat"}; // Week days

 /**
  * HOW_LONG serves both as the number of random digits getId appends and as the range of each
  * digit (1 to 6). MAX_WML caps the characters of record text in one WML card, checked before each
  * record is added, so the last record may run past it.
  */
 private static final int	HOW_LONG = 6,		// Number of digits for session id
 							MAX_WML = 700,		// Max number of chars in WML client
 							MAX_CATEGORY = 30,	// Max number of chars for category
 							MAX_MSG = 50;		// Max number of chars for message

//================================================================================
// Names of parameters
//================================================================================
 private static final String BGCOLOR = "bgcolor",
 							 FGCOLOR = "fgcolor",
 							 BGTITLE = "bgtitle",
 							 ODDROWCOLOR = "oddrowcolor",
 							 EVENROWCOLOR = "evenrowcolor",
 							 SIZE = "size",
 							 FACE = "face",
 							 BASE = "base",
 							 MODIFY = "modify",
 							 TITLE = "title",
 							 ENCODING = "encoding",
 							 HEAD = "head",
 							 DATE = "date",
 							 EDITED = "edt",
 							 PAGE = "page",
 							 FICT = "fct",
 							 DRIVER = "driver",
 							 URL = "url",
 							 USER = "user",
 							 PASSWORD = "password",
 							 TABLE1 = "table1",
 							 TABLE2 = "table2",
 							 JNDINAME = "jndiname";

//================================================================================
// Names of fields in requests
//================================================================================
 private static final String CONFIG = "config",
 							 ACTION = "ctn",
 							 GET = "gt",
 							 ADD = "dd",
 							 REPORT = "rprt",
 							 RECORDS = "rcrds",
 							 PRIORITY = "prrt",
 							 SORT = "srt",
 							 CATEGORY = "ctgr",
 							 WHAT = "wht",
 							 NOTE = "nt",
 							 DUEDATE = "ddt",
 							 TUNE = "tn",
 							 CREATE = "crt",
 							 ID = "id",
 							 DELETE = "dlt",
 							 RENAME = "rnmn",
 							 MNT_FIELD = "mntfld",
 							 YEAR_FIELD = "yrfld",
 							 DONE = "dn",
 							 RECORD = "rcrd",
 							 SHOW = "shw",
 							 SCROLL = "scrll",
 							 CHANGESTATUS = "chgstts";

//================================================================================
// Some values used
//================================================================================
 private static final String ALL_RECORDS = "1",
 							 UNCOMPLETED = "2",
 							 COMPLETED = "3";

 /**
  * Sort code "1" orders by priority descending, then due date ascending, then category, both in
  * getOrder for SQL and in sortData for files.
  */
 private static final String DEFSORT = "1";	// Default sort

 /**
  * readConfig puts these defaults in only when the configuration file lacks the key.
  */
 private static final String DEFBGCOLOR = "#FFFFFF",	// Default color of background
 							 DEFFGCOLOR = "#000000",	// Default color of foreground
 							 DEFBGTITLE = "#CCCCFF";	// Default color of title background

 private static final String DEFODDROWCOLOR = "#FFFFE0",	// Default color of first rows
 							 DEFEVENROWCOLOR = "#ADD8E6";	// Default color of even rows

 /**
  * Only the exact value "1" shows Add, Edit, Delete and WML action links; any other value makes
  * the screens read-only.
  */
 private static final String DEFMODIFY = "1";				// Enables modification of data
 private static final String DEFTITLE = "To Do";			// Default title
 private static final String DEFENCODING = "ISO-8859-1";	// Encoding of fields
 /**
  * Date format "0" means month/day/year with weeks starting on Sunday; any other value means
  * day/month/year with weeks starting on Monday.
  */
 private static final String DEFDATE = "0";					// Date format
 /**
  * readConfig also falls back to this when the configured page size is not a positive integer.
  */
 private static final String DEFPAGE = "20";				// Records per page

 /**
  * Replaced in init by the platform line separator; record files use it between fields, and
  * readLine later accepts any of the usual line endings.
  */
 private static String NEWLINE = "\n";		// New line API independent
 /**
  * Replaced in init by the platform file separator; readConfig appends it to the base directory so
  * file paths can be built by concatenation.
  */
 private static String SEPARATOR  = "/";	// Directory separator API independent

 /**
  * Means "no category" in stored records and forms and "all categories" as a filter; passed as the
  * done filter it also makes addFile keep the raw category id.
  */
 private static final String NO_VALUE = "-1";	// Value in select

 /**
  * compareElem flips its result for DESC; any other order code leaves pairs unswapped.
  */
 private static final int ASC = 1,				// Sorting constants
						  DESC = 2;

 private static String EXT = "";					// Not used

//================================================================================
// Properties used by servlet
//================================================================================
 private Hashtable	cfgs, locks;	// Tables for configurations and locks

 /**
  * Set in init; lookupFile resolves relative paths against this context's real root, so file
  * access depends on init having run.
  */
 private ServletContext context;

 private Random rand;

 /**
  * Builds an id from the current time in milliseconds followed by HOW_LONG random digits, e.g. a
  * clock value of 1000 gives "1000" plus six digits such as "341526". The static lock makes the
  * clock read and the digit draws one step across threads. Ids name records and categories, and a
  * fresh one is appended to WML links as the fct value.
  */
 private String getId() {
    String out = "";
    synchronized (SessionIdLock) {
		out = String.valueOf(System.currentTimeMillis());
	    // nextDouble lies in [0,1), times 6 gives [0,6), the cast gives 0 to 5, and adding 1 gives
	    // a digit from 1 to 6.
	    for (int i=1;i<=HOW_LONG;i++) {
	      out+=String.valueOf(1+(int)(HOW_LONG*rand.nextDouble()));
	    }
	}
	return out;
   }

  /**
   * Reuses the lock and configuration tables already stored in the servlet context, creating and
   * storing them only for the first instance, so cached configurations survive across servlet
   * instances.
   */
  public void init(ServletConfig conf) throws ServletException {
    super.init(conf);
    context = conf.getServletContext();

    // Overwrites the static defaults so record files and paths use the running platform's
    // conventions.
    NEWLINE = System.getProperty("line.separator");
    SEPARATOR = System.getProperty("file.separator");

	if ((locks=(Hashtable)context.getAttribute(TODOLOCKS)) == null) {
		locks = new Hashtable();
		context.setAttribute(TODOLOCKS,locks);
	}
	if ((cfgs=(Hashtable)context.getAttribute(TODOCONFIGS)) == null) {
		cfgs = new Hashtable();
		context.setAttribute(TODOCONFIGS,cfgs);
	}

	rand = new Random();
	}

//==========================
// Request GET
//==========================
	public void doGet (HttpServletRequest httpReq, HttpServletResponse httpResp)
		throws ServletException, IOException {
		// GET and POST are handled the same way; parameters may come from the query string or the
		// body.
		doPost(httpReq,httpResp);
	}


//==========================
// Request POST
//==========================
	public void  doPost (HttpServletRequest httpReq, HttpServletResponse httpResp)
		throws ServletException, IOException {
		int i;
		String def="", query;
		// def is the request URL without its query; every link, form action and popup URL is built
		// on it.
		def = HttpUtils.getRequestURL(httpReq).toString();
		if ( (i=def.indexOf("?")) > 0) def = def.substring(0,i);
		// An empty query instead of null lets getFromQuery and the config lookup run without null
		// checks.
		if ( (query=httpReq.getQueryString()) == null) query = "";

		String conf = getInitParameter(CONFIG);
		if (conf == null) {
			conf = decode(getFromQuery(query,CONFIG+"="));
			if (conf.length() == 0) conf = query;
			// Keeps the name only when its canonical path lies under the web application's root
			// directory; a name climbing out with "..", or the root itself, becomes "", which
			// reads no file, leaves only defaults, and so fails checkPersistence with an error
			// page.
			if (! lookupFile(conf).getCanonicalPath().startsWith(lookupFile("").getCanonicalPath()+SEPARATOR)) conf = "";
		}
		Hashtable  hash = getConfig(conf);
		// WML is chosen only when an Accept header exists and mentions "wap.wml"; every other
		// client gets HTML.
		if ( httpReq.getHeader("Accept") != null && httpReq.getHeader("Accept").indexOf("wap.wml")>=0) { 
			wmlClient(def,query,conf,hash,httpReq,httpResp);
		}
		else {
			htmlClient(def,query,conf,hash,httpReq,httpResp);
		}
	}


//==========================
// WML Client
//==========================
	private void wmlClient(String def, String quer, String cfgName, Hashtable hash,
			HttpServletRequest httpReq, HttpServletResponse httpResp) throws IOException {
		// Emits the WML prolog first, so every reply, including errors, is a WML deck.
		httpResp.setContentType( "text/vnd.wap.wml" );
		PrintWriter out = httpResp.getWriter();
		out.println("<?xml version=\"1.0\"?>");
		out.println("<!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" \"http://www.wapforum.org/DTD/wml_1.1.xml\">");
		// The action is looked up in the query string first and then among request parameters,
		// because links carry ctn in the URL while WML postfields arrive in the body; with
		// neither, the main screen is shown.
		String ctn = getFromQuery(quer,ACTION+"=");
		if (ctn.length() == 0) {
			ctn = httpReq.getParameter(ACTION);
		}
		if (ctn == null) ctn = GET;
		if (! checkPersistence(hash)) {
			out.println("<wml>");
			out.println("<card id=\"error\" title=\"Error\">\n");
			out.println("<p>Check out persistence settings. Wrong configuration file</p>");
			out.println("</card>");
			out.println("</wml>");
			out.flush(); out.close();
			return;
		}
		int i;
		// loadJDBC returns 0 on success, 1 when the driver class cannot be loaded, 2 when the JNDI
		// lookup fails and 3 when no connection opens; each nonzero code ends the request with its
		// own error card.
		if ( (i=loadJDBC( hash)) != 0) {
			out.println("<wml>");
			out.println("<card id=\"error\" title=\"Error\">\n");
			if (i==1)
				out.println("<p>Could not load JDBC driver.</p>");
			else if (i == 2)
				out.println("<p>Could not find datasource.</p>");
			else
				out.println("<p>Could not connect to database.</p>");
			out.println("</card>");
			out.println("</wml>");
			out.flush(); out.close();
			return;
		}

		// Ids for show, delete and status change are taken raw from the query string; an action
		// matching none of these branches writes only the prolog and doctype.
		if (ctn.equals(GET))
			out.println(getMainWmlScreen(def,cfgName,hash));
		else if (ctn.equals(RECORD))
			out.println(newWmlRecord(def,cfgName,hash));
		else if (ctn.equals(REPORT))
			out.println(getReportWml(def,cfgName,hash,getFromQuery(quer,PAGE+"=")));
		else if (ctn.equals(CREATE))
			out.println(getWmlPut(def,cfgName,hash,httpReq));
		else if (ctn.equals(SHOW))
			out.println(getWmlShow(def,cfgName,hash,getFromQuery(quer,ID+"=")));
		else if (ctn.equals(DELETE))
			out.println(getWmlDelete(def,cfgName,hash,getFromQuery(quer,ID+"=")));
		else if (ctn.equals(CHANGESTATUS))
			out.println(getWmlChange(def,cfgName,hash,getFromQuery(quer,ID+"=")));

		out.flush(); out.close();
	}

//=======================
// WML MAIN SCREEN
//=======================
	private String getMainWmlScreen(String def,String cfgName,Hashtable hash) {
		// Builds the WML home card with a record count and links to the record list and, when
		// modification is allowed, to the add form.
		StringBuffer out = new StringBuffer("");
		String modify = (String) hash.get(MODIFY),
			conf;
		Vector list = new Vector();
		conf = "";
		// When the servlet has no fixed configuration, every generated link carries
		// config=<encoded name>; the separator is "&amp;" because WML is XML.
		if (getInitParameter(CONFIG) == null) conf = CONFIG + "=" + encodeData(cfgName) + "&amp;";
		// Calls getDataVector page by page until it reports no further page, appending to the same
		// Vector, so list ends up holding every record; e.g. 45 records at 20 per page are read
		// through pages 1, 2 and 3.
		for (int p=1; getDataVector(hash,NO_VALUE,ALL_RECORDS,DEFSORT,p,list); p++);	// all pages of records

		out.append("<wml>\n");
		out.append("<card id=\"todo1\" title=\""+hash.get(TITLE)+"\">\n");
		out.append( "<do type=\"accept\" label=\"Ok\">\n");
		// Each link gets a fresh fct value so no two URLs repeat; no handler reads fct back from
		// the query.
		out.append("<go href=\""+def+"?"+conf+ACTION+"="+REPORT+"&amp;"+PAGE+"=1&amp;"+FICT+"="+getId()+"\"/>\n");
		out.append( "</do>\n");
		out.append( "<do type=\"prev\">\n");
		out.append( "<prev/>\n");
		out.append( "</do>\n");
		out.append( "<p mode=\"nowrap\">\n");
		// The Vector holds seven strings per record, so its size divided by seven is the record
		// count.
		out.append("Records:"+ list.size()/7+"<br/>\n");	// 7 fields per record
		if (list.size()>0)
			out.append( "<a href=\"" + def + "?" + conf + ACTION+"="+REPORT+"&amp;" + PAGE+"=1&amp;" + FICT+"="+getId()+"\">Show records</a>");
		if (modify.equals("1")) 
			out.append( "<a href=\"" + def + "?" + conf + ACTION+"="+RECORD+"&amp;" + FICT+"="+getId()+"\">Add note</a>");
		out.append("</p>\n");
		out.append("</card>\n");
		out.append("</wml>\n");
		
		return out.toString();
	}

//=========================================
// WML SCREEN FOR ADD NEW NOTE
//=========================================
	private String newWmlRecord(String def,String cfgName,Hashtable hash) {
		// Builds the WML add-note card whose accept action posts the input variables var1 to var6
		// under the field names getWmlPut reads.
		StringBuffer out = new StringBuffer ("");
		String conf = "";
		Vector cat  = getCategories(hash);
		Calendar now = Calendar.getInstance();
		if (getInitParameter(CONFIG) == null) conf = CONFIG + "=" + encodeData(cfgName) + "&amp;";

		out.append("<wml>\n");
		out.append("<card id=\"todo2\" title=\"Add note\">\n");
		out.append( "<do type=\"accept\" label=\"Add\">\n");
		out.append( "<go href=\""+def+"?"+conf+ACTION+"="+CREATE+"&amp;"+FICT+"="+getId()+"\" method=\"post\">\n");
		// The category postfield and select appear only when categories exist; without them
		// getWmlPut stores NO_VALUE.
		if (cat.size() > 0) 
			out.append( "<postfield name=\""+CATEGORY+"\" value=\"$(var1)\"/>\n");
		out.append( "<postfield name=\""+PRIORITY+"\" value=\"$(var2)\"/>\n");
		out.append( "<postfield name=\""+YEAR_FIELD+"\" value=\"$(var3)\"/>\n");
		out.append( "<postfield name=\""+MNT_FIELD+"\" value=\"$(var4)\"/>\n");
		out.append( "<postfield name=\""+DUEDATE+"\" value=\"$(var5)\"/>\n");
		out.append( "<postfield name=\""+WHAT+"\" value=\"$(var6)\"/>\n");

		out.append( "</go>\n");
		out.append( "</do>\n");
		out.append( "<do type=\"prev\">\n");
		out.append( "<prev/>\n");
		out.append( "</do>\n");
		out.append( "<p>\n");
		if (cat.size() > 0) {
			out.append( "<select name=\"var1\">\n");
			// getCategories returns id,name pairs, so the loop steps by two: the id is the option
			// value and the name its label.
			for (int i=0;i<cat.size();i+=2) {
				out.append( "<option value=\""+cat.elementAt(i)+"\">"+cat.elementAt(i+1)+"</option>\n");
			}
			out.append( "</select>\n");
		}
		out.append( "Priority (1-5):<input type=\"text\" name=\"var2\" emptyok=\"false\"/>\n");
		out.append( "Due date. Year:<input type=\"text\" name=\"var3\"");
		// The year field is prefilled with the current year; month and day must be typed.
		out.append(" value=\""+now.get(Calendar.YEAR)+"\" emptyok=\"false\"/>\n");
		out.append( "Due date. Month (1-12):<input type=\"text\" name=\"var4\" emptyok=\"false\"/>\n");
		out.append( "Due date. Day (1-31):<input type=\"text\" name=\"var5\" emptyok=\"false\"/>\n");
		out.append( "Note:<input type=\"text\" name=\"var6\" emptyok=\"false\"/>\n");
		out.append( "</p>\n");
		out.append("</card>\n");
		out.append("</wml>\n");
		return out.toString();
	}

//===========================================
// SHOW NOTE ACTIONS
//===========================================
	private String getWmlShow(String def,String cfgName,Hashtable hash,String id) {
		// Builds the card offering status change and deletion for one record; the id is
		// URL-encoded into both links.
		StringBuffer out = new StringBuffer("");
		String conf = "";
		if (getInitParameter(CONFIG) == null) conf = CONFIG + "=" + encodeData(cfgName) + "&amp;";
		
		out.append("<wml>\n");
		out.append("<card id=\"todo4\" title=\"Actions\">\n");
		out.append( "<do type=\"prev\">\n");
		out.append( "<prev/>\n");
		out.append( "</do>\n");
		out.append( "<p>\n");
		out.append("<a href=\""+def+"?"+conf+ACTION+"="+CHANGESTATUS+"&amp;"+ID+"="+encodeData(id)+"&amp;"+FICT+"="+getId()+"\">Change status</a>\n");
		out.append("<a href=\""+def+"?"+conf+ACTION+"="+DELETE+"&amp;"+ID+"="+encodeData(id)+"&amp;"+FICT+"="+getId()+"\">Delete record</a>\n");
		out.append("</p>\n");
		out.append("</card>\n");
		out.append("</wml>\n");
		return out.toString();
	}

//========================================
// CREATE A NOTE
//========================================
	private String getWmlPut(String def,String cfgName,Hashtable hash,
						HttpServletRequest httpReq) {
		// The message is re-decoded from the request encoding into the configured encoding and
		// HTML-escaped; the note is always stored empty from WML.
		String 	base = (String) hash.get(BASE),
				enc = (String) hash.get(ENCODING),
				encoding = httpReq.getCharacterEncoding(),
				category = httpReq.getParameter(CATEGORY),
				priority = httpReq.getParameter(PRIORITY),
				what = prepareMsg(decodeString(httpReq.getParameter(WHAT),encoding,enc)),
				note = "", day, month, year ;
		// date keeps "0" only when no record is written, since it is replaced as soon as the
		// message is non-empty.
		String date = "0", id = getId(), conn;
		year  = httpReq.getParameter(YEAR_FIELD);
		month = httpReq.getParameter(MNT_FIELD);
		day	  = httpReq.getParameter(DUEDATE);
			
		// An empty message stores nothing; the reply is still the record list from its first
		// record.
		if (what.length() > 0) {
			// getDate yields yyyyMMdd, or "" when the typed year, month and day do not form an
			// accepted date.
			date = getDate(year,month,day,(String) hash.get(DATE));
			try {
				// A priority outside 1 to 5 or not a number becomes 1, so the parseInt in the
				// insert below sees a valid number.
				int f = Integer.parseInt(priority);
				if (f<1 || f>5) priority = "1";
			}
			catch (Exception ex) {
				priority = "1";
			}
			if (category == null) category = NO_VALUE;
			if (base != null) {
				// The record file holds six lines in this order: priority, due date, done flag
				// ("0" for new notes), category id, message and note; addFile reads them back in
				// the same order.
				conn = priority + NEWLINE + date + NEWLINE + "0" + NEWLINE + category + NEWLINE + what +
				NEWLINE + note;
				try {
					// base + id is a valid path because readConfig guarantees base ends with the
					// separator; write failures are ignored.
					FileOutputStream ft = new FileOutputStream(lookupFile(base+id));
					ft.write(conn.getBytes());
					ft.close();
				}
				catch (Exception ex) {
				}
			}
			else {
				Connection connection = getConnection(hash);
				PreparedStatement stmt = null;
				if (connection != null) {
					try {
						// Column order here matches the seven setString and setInt calls; any
						// exception leaves the record unsaved without a message.
						stmt = connection.prepareStatement("insert into "+hash.get(TABLE1)+
							" (Id,Priority,DueDate,Done,Category,Msg,Msg1) values (?,?,?,?,?,?,?)");
						stmt.setString(1,id);
						stmt.setInt(2,Integer.parseInt(priority));
						stmt.setString(3,date);
						stmt.setString(4,"0");
						stmt.setString(5,category);
						stmt.setString(6,what);
						stmt.setString(7,note);
						stmt.executeUpdate(); stmt.close(); connection.close();
					}
					catch (Exception e) {
					}
				}
			}
		}
		// Both storage branches end by showing the record list from its first record.
		return getReportWml(def,cfgName,hash,"1");
	}

//=======================================
// Delete a note and return report
	private String getWmlDelete(String def,String cfgName,Hashtable hash,String id) {
		// Deletes the record by id, then shows the list from the first record.
		deleteRecord(hash,id);
		return getReportWml(def,cfgName,hash,"1");
	}

	private String getWmlChange(String def,String cfgName,Hashtable hash,String id) {
		// Toggles the done flag, then shows the list from the first record.
		changeStatus(hash,id);
		return getReportWml(def,cfgName,hash,"1");
	}

//======================================
	private void changeStatus(Hashtable hash,String id) {
		// Toggles a record's done flag: null, empty or "0" becomes "1", any other value becomes
		// "0".
		String base = (String) hash.get(BASE),
			   conn, done;

		if (base != null) {
			// getOneRecord asks addFile for the raw category id, so the rewritten file keeps the
			// id rather than a display name; a record that cannot be read is left alone.
			Vector list = getOneRecord(hash,id);
			if (list != null) {
				done = (String) list.elementAt(3);
				if (done == null) done = "1";
				else if (done.equals("0")) done = "1";
				else done = "0";
				// Elements 1 to 6 follow the id at element 0 and are written back in file order,
				// with only the done line replaced.
				conn =  list.elementAt(1) + NEWLINE + list.elementAt(2) + NEWLINE + done + NEWLINE +
				list.elementAt(4) + NEWLINE + list.elementAt(5) + NEWLINE + list.elementAt(6);
				try {
					FileOutputStream ft = new FileOutputStream(fileInFolder(base,id));
					ft.write(conn.getBytes());
					ft.close();
				}
				catch (Exception e) {
				}
			}
		}
		else {
			// getDbField returns "" for a missing row or SQL NULL, and the next line turns "" into
			// "1".
			done = getDbField(hash,(String) hash.get(TABLE1),"Done",id);
			if (done.length() == 0) done = "1";
			else if (done.equals("0")) done = "1";
			else done = "0";
			Connection connection = getConnection(hash);
			PreparedStatement stmt = null;
			if (connection != null) {
				try {
					stmt = connection.prepareStatement("update "+hash.get(TABLE1)+" set Done=? where Id=?");
					if (stmt != null) {
						stmt.setString(1,done);
						stmt.setString(2,id);
						stmt.executeUpdate(); stmt.close();
					}
					connection.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

//================================
// Return list of records
	private String getReportWml(String def,String cfgName,Hashtable hash,String st) {
		// Lists records in one WML card, starting at the record number in st, until the card text
		// reaches MAX_WML characters.
		StringBuffer out = new StringBuffer(""),
					 tmpb = new StringBuffer("") ;
		Vector list = new Vector();
		String modify = (String) hash.get(MODIFY),
			conf;
		conf = "";
		if (getInitParameter(CONFIG) == null) conf = CONFIG + "=" + encodeData(cfgName) + "&amp;";
		// Fetches every page of records, as the main card does, before choosing which to show.
		for (int p=1; getDataVector(hash,NO_VALUE,ALL_RECORDS,DEFSORT,p,list); p++);	// Get all pages of records

		int  i = 1;
		try {
			// The page value is a 1-based record number rather than a page of fixed size;
			// non-numeric or non-positive values start at record 1.
			i = Integer.parseInt(st);
			if (i<=0) i = 1;
		}
		catch (Exception e) {
			i = 1;
		}

		out.append("<wml>\n");
		out.append("<card id=\"todo3\" title=\""+hash.get(TITLE)+"\">\n");
		// Converts the record number to its first Vector index, seven elements per record: record
		// 3 starts at index 14.
		int counter = (i-1)*7;
		// The length check runs before each record, so the card always shows at least one record
		// when any remain, and the last one may overshoot the limit.
		while (counter < list.size() && (tmpb.length() < MAX_WML) ) {
			if (modify.equals("1"))
				tmpb.append("<a href=\"" + def + "?" + conf + ACTION+"="+SHOW+"&amp;" + ID+"="+list.elementAt(counter)+"&amp;" + FICT+"="+getId()+"\">");
			tmpb.append(list.elementAt(counter+5)+"<br/>\n");
			tmpb.append("Priority:"+list.elementAt(counter+1)+"<br/>");
			String value = (String)list.elementAt(counter+4);
			if (value == null) value = "";
			if (value.length() != 0) tmpb.append("Category:"+value+"<br/>\n");
			tmpb.append("Due:"+formatDate(hash,(String)list.elementAt(counter+2))+"<br/>\n");
			tmpb.append("Done:"+getYesNo((String)list.elementAt(counter+3))+"<br/>\n");
			if (modify.equals("1"))
				tmpb.append("</a>");
			else
				tmpb.append("<br/>\n");
			counter += 7;
			// i tracks the next record number, so the Next link continues where this card stopped;
			// e.g. from record 1, showing four records leaves counter at 28 and the link asks for
			// page 5.
			i += 1;
		}
		if (counter < list.size()) {
			out.append( "<do type=\"accept\" label=\"Next\">\n");
			out.append( "<go href=\"" + def + "?" + conf + ACTION+"="+REPORT+"&amp;" + PAGE+"="+i+"&amp;"+FICT+"="+getId()+"\"/>");
			out.append( "</do>\n");
		}
		out.append( "<do type=\"prev\">\n");
		out.append( "<prev/>\n");
		out.append( "</do>\n");
		out.append( "<p>\n");
		out.append(tmpb.toString());
		out.append( "</p>\n");
		out.append("</card>\n");
			
		out.append("</wml>\n");
		
		return out.toString();
	}


//==========================
// HTML Client
//==========================
	private void htmlClient(String def, String quer, String cfgName, Hashtable hash,
			HttpServletRequest httpReq, HttpServletResponse httpResp) throws IOException {

		// Same startup checks as the WML path, with HTML error pages.
		httpResp.setContentType( "text/html" );
		PrintWriter out = httpResp.getWriter();

		String ctn = getFromQuery(quer,ACTION+"=");
		if (ctn.length() == 0) {
			ctn = httpReq.getParameter(ACTION);
		}
		if (ctn == null) ctn = GET;
		if (! checkPersistence(hash)) {
			out.println("<html>");
			out.println("<br>Check out persistence settings. Wrong configuration file");
			out.println("</html>");
			out.flush(); out.close();
			return;
		}
		int i;
		if ( (i=loadJDBC( hash)) != 0) {
			out.println("<html>");
			if (i==1)
				out.println("<br>Could not load JDBC driver");
			else if (i == 2)
				out.println("<br>Could not find datasource");
			else
				out.println("<br>Could not connect to database");
			out.println("</html>");
			out.flush(); out.close();
			return;
		}

		// Unknown actions fall back to the main screen.
		if (ctn.equals(GET))
			out.println(getMainScreen(def,cfgName,hash,NO_VALUE,ALL_RECORDS,DEFSORT,1));
		else if (ctn.equals(ADD))
			out.println(getAddScreen(def, cfgName, hash,getFromQuery(quer,ID+"=")));
		else if (ctn.equals(REPORT))
			out.println(getReportScreen(hash));
		else if (ctn.equals(CATEGORY))
			out.println(getCategoryScreen(def,cfgName,hash));
		else if (ctn.equals(CREATE))
			out.println(newCategoryScreen(hash,false));
		else if (ctn.equals(RENAME))
			out.println(newCategoryScreen(hash,true));
		else if (ctn.equals(DUEDATE))
			out.println(dateScreen(def,cfgName,hash,httpReq));
		else if (ctn.equals(TUNE))
			out.println(tuneCategories(def,cfgName,hash,httpReq));
		else if (ctn.equals(RECORD))
			out.println(newRecordScreen(def,cfgName,hash,httpReq));
		else if (ctn.equals(DELETE))
			out.println(deleteScreen(def,cfgName,hash,httpReq));
		else if (ctn.equals(SHOW))
			out.println(showScreen(def,cfgName,hash,httpReq,1));
		else if (ctn.equals(SCROLL))
			out.println(showScreen(def,cfgName,hash,httpReq,Integer.parseInt(httpReq.getParameter(PAGE))));
		else {
		out.println(getMainScreen(def,cfgName,hash,NO_VALUE,ALL_RECORDS,DEFSORT,1));
		}

		out.flush(); out.close();
	
	}

	private String showScreen(String def, String cfgName, Hashtable hash,
		HttpServletRequest httpReq, int page) {
		// Reapplies the filters posted in the main form's hidden fields, falling back to all
		// categories, all records and the default sort.
		String cat 	= httpReq.getParameter(CATEGORY),
			   done = httpReq.getParameter(DONE),
			   srt  = httpReq.getParameter(SORT);
		if (cat == null) cat = NO_VALUE;
		if (done == null) done = ALL_RECORDS;
		if (srt == null) srt = DEFSORT;
		return getMainScreen(def,cfgName,hash,cat,done,srt,page);
	}
//====================================
// DELETE SCREEN
//====================================
	private String deleteScreen(String def,String cfgName,Hashtable hash,HttpServletRequest httpReq) {
		// Deletes the record named by the posted id, then shows the unfiltered first page.
		String id = httpReq.getParameter(ID);
		deleteRecord(hash,id);
		return getMainScreen(def,cfgName,hash,NO_VALUE,ALL_RECORDS,DEFSORT,1);
	}

	private void deleteRecord(Hashtable hash,String id) {
		String  base = (String) hash.get(BASE);

		// Without a base directory records are in the database; in file mode fileInFolder throws
		// for names such as "." or ones with a directory part, and the delete is then skipped
		// silently.
		if (base == null) {
			Connection connection = getConnection(hash);
			PreparedStatement stmt = null;
			if (connection != null) {
				try {
					stmt = connection.prepareStatement("delete from "+hash.get(TABLE1)+ " where Id=?");
					if (stmt != null) {
						stmt.setString(1,id);
						stmt.executeUpdate(); stmt.close();
					}
					connection.close();
				}
				catch (Exception ex) {
				}
			}
		}
		else {
			try {
				fileInFolder(base,id).delete();
			}
			catch (Exception ex) {
			}
		}
		
	}

//=======================================
// ADD NEW RECORD SCREEN
//=======================================
	private String newRecordScreen(String def,String cfgName,Hashtable hash,HttpServletRequest httpReq) {
		// Saves the record posted from the edit popup: an empty id creates a new record with a
		// fresh id, otherwise the record with that id is overwritten; message and note are
		// re-encoded and escaped as in getWmlPut.
		String enc = (String) hash.get(ENCODING),
			encoding = httpReq.getCharacterEncoding(),
			base = (String) hash.get(BASE),
			id = httpReq.getParameter(ID),
			priority = httpReq.getParameter(PRIORITY),
			what = prepareMsg(decodeString(httpReq.getParameter(WHAT),encoding,enc)),
			note = prepareMsg(decodeString(httpReq.getParameter(NOTE),encoding,enc)),
			cat  = httpReq.getParameter(CATEGORY),
			dd   = httpReq.getParameter(DUEDATE),
			done = httpReq.getParameter(DONE),
			duedate = prepareDate(dd,(String)hash.get(DATE)),
			conn;

		// An empty done flag is stored as "0".
		if (done.length() == 0) done = "0";
		if (note == null) note = "";
		if (base != null) {
			// A new record in file mode gets its id here, which also becomes its file name.
			if (id.length() == 0) id = getId();
			conn =  priority + NEWLINE + duedate + NEWLINE + done + NEWLINE + cat +
				NEWLINE + what + NEWLINE + note;
			try {
				// The file is rewritten whole in the same six-line order addFile reads; on failure
				// a short error page replaces the main screen.
				FileOutputStream ft = new FileOutputStream(fileInFolder(base,id));
				ft.write(conn.getBytes());
				ft.close();
			}
			catch (Exception ex) {
				return "<html>\n<br>Could not save record\n</html>";
			}
		}
		else {
			Connection connection = getConnection(hash);
			PreparedStatement stmt = null;
			if (connection != null) {
				try {
					// An empty id inserts with a fresh getId value; otherwise every column of that
					// id is updated. A non-numeric priority throws here and ends in the error
					// page.
					if (id.length() == 0) {
						stmt = connection.prepareStatement("insert into "+hash.get(TABLE1)+
							" (Id,Priority,DueDate,Done,Category,Msg,Msg1) values (?,?,?,?,?,?,?)");
						stmt.setString(1,getId());
						stmt.setInt(2,Integer.parseInt(priority));
						stmt.setString(3,duedate);
						stmt.setString(4,done);
						stmt.setString(5,cat);
						stmt.setString(6,what);
						stmt.setString(7,note);
					}
					else {
						stmt = connection.prepareStatement("update "+hash.get(TABLE1)+
						" set Priority=?,DueDate=?,Done=?,Category=?,Msg=?,Msg1=?" +
						" where Id=?");
						stmt.setInt(1,Integer.parseInt(priority));
						stmt.setString(2,duedate);
						stmt.setString(3,done);
						stmt.setString(4,cat);
						stmt.setString(5,what);
						stmt.setString(6,note);
						stmt.setString(7,id);
					}
					stmt.executeUpdate(); stmt.close(); connection.close();
				}
				catch (Exception ex) {
					// The connection is closed before the error page returns, since the normal
					// close was skipped.
					try { connection.close(); } catch (Exception e) {}
					return "<html>\n<br>Could not save record\n</html>";
				}
			}
		}
		return getMainScreen(def,cfgName,hash,NO_VALUE,ALL_RECORDS,DEFSORT,1);
	}

//====================================
// DATE SCREEN
//====================================
	private String dateScreen(String def,String cfgName,Hashtable hash,
						HttpServletRequest httpReq) {
		// Builds the date-picker popup: choosing a year or month resubmits this screen, and
		// clicking a day runs fDate, which writes the formatted date into the opener's due date
		// field and closes the window.
		StringBuffer out = new StringBuffer("");
		String cor = getFont(hash),
			conf = "", year, month;

		year  = httpReq.getParameter(YEAR_FIELD);
		month = httpReq.getParameter(MNT_FIELD);

		if (getInitParameter(CONFIG) == null) conf = CONFIG + "=" + encodeData(cfgName) + "&";
		int yr, mn;
		// A missing year or month becomes -1, which getCalendarTable reads as the current year or
		// month.
		if (year == null) yr = -1;
		else yr = Integer.parseInt(year);

		if (month == null) mn = -1;
		else mn = Integer.parseInt(month);

		out.append("<html>\n");
		out.append("<head>\n");
		out.append("<title>Set date</title>\n");
		out.append("</head>\n");
		out.append("<body bgcolor=\"" + hash.get(BGCOLOR) + "\">\n");
		out.append(getStyle());
		out.append("<script language=\"JavaScript\">\n");
		out.append("function fDate(s) {\n");
		out.append("opener.document.forms[0]."+DUEDATE+".value=s;");
		out.append("window.close(); }\n");
		out.append("</script>\n");
		out.append(cor);
		// The form posts back to the same ddt action, keeping the config parameter, so the selects
		// redraw the calendar.
		out.append("<form method=\"post\" action=\"" +def+ "?" +conf+ ACTION+"="+DUEDATE+ "\">\n");
		out.append("<table border=\"0\" width=\"100%\">\n");
		out.append("<tr>\n");

		out.append("<td nowrap align=center>"+cor+NEWLINE);
		Calendar gc = Calendar.getInstance();
		out.append("<select name=\""+YEAR_FIELD+"\" title=\"Change year\" onChange=\"javascript:document.forms[0].submit();\">\n");
		// Offers the current year and the next four, five options in all.
		int c = 5;
		while (c>0) {
			int optionYear = gc.get(Calendar.YEAR);
			out.append("<option value=\""+optionYear+"\""+(optionYear==yr?"SELECTED":"")+">"+
				optionYear+"</option>\n");
			gc.add(Calendar.YEAR,1);
			c--;
		}
		out.append("</select>\n");
		out.append("</font></td>\n");

		out.append("<td nowrap align=center>"+cor+NEWLINE);
		out.append("<select name=\""+MNT_FIELD+"\" title=\"Change month\" onChange=\"javascript:document.forms[0].submit();\">\n"); 
		// Month option values are 0 to 11, matching Calendar.MONTH; getCalendarTable adds one and
		// subtracts it again.
		for (int i=0;i<mnth.length;i++) {
			out.append("<option value=\""+i+"\""+(i==mn?"SELECTED":"")+">"+ mnth[i]+"</option>\n");
		}
		out.append("</select>\n");
		out.append("</font></td>\n");

		out.append("</tr>\n");
		out.append("</table>\n");

		out.append(getCalendarTable(yr,mn,cor,(String)hash.get(DATE)));
		out.append( "</form></font></body>\n");
		out.append( "</html>\n");
		return out.toString();
	}

//===========================================
// HTML CALENDAR
//============================================
	private String getCalendarTable(int yr, int mn,String corr,String date) {
		// Renders one month as a seven-column table: blank cells before the first day, one linked
		// cell per day, blank cells to fill the last row.
		Calendar	mc = Calendar.getInstance();
		Calendar	gc;
		int calendarDayOfWeek;
		int	tableRowCount = 0;
		StringBuffer str = new StringBuffer("");

		int calendarYear = (yr < 0) ? mc.get(Calendar.YEAR) : yr ;
		// mn is turned into a 1-based month for the GregorianCalendar, then back to 0-based so it
		// can be compared with Calendar.MONTH as gc advances.
		mn = (mn < 0) ? mc.get(Calendar.MONTH) + 1 : mn + 1;
		gc = new GregorianCalendar(calendarYear,mn - 1, 1);
		mn = mn - 1;

		str.append("<table border=\"0\" width=\"100%\"><tr>\n");
		// Header order follows the date format: Sunday first for "0", otherwise Monday first by
		// indexing wkdays with i%7, so index 7 wraps to Sunday.
		if (date.equals("0")) {
			str.append("<th align=right>"+formatObject(corr,wkdays[0])+"</th>\n");
			for (int i=1; i<7;i++)
				str.append("<th align=right>"+formatObject(corr,wkdays[i])+"</th>\n");
		}
		else {
			str.append("<th align=right>"+formatObject(corr,wkdays[1])+"</th>\n");
			for (int i=2; i<8;i++)
				str.append("<th align=right>"+formatObject(corr,wkdays[i%7])+"</th>\n");
		}

		str.append("</tr>\n");
		calendarDayOfWeek=0;
		tableRowCount=0;

		// The opening row tag is written here only when the month does not start in the first
		// column; otherwise day 1 opens it in the loop below.
		if (getDay(gc,date) > 0) {
			str.append("<tr>");
			while (calendarDayOfWeek < getDay(gc,date)) {
				str.append("<td align=right>");
				if (corr != null) {
					str.append(corr+"&nbsp;</font>");
				} else str.append("&nbsp;");
				str.append("</td>\n");
				calendarDayOfWeek++;
				tableRowCount++;
			}
		}

		while (gc.get(Calendar.MONTH) == mn) {
			// The column is the day's position counted after the leading blanks, modulo seven: 1
			// opens a row and 0 closes it. E.g. with three leading blanks, day 4 gives column 0
			// and ends the row, and day 5 gives 1 and starts the next.
			int column = (calendarDayOfWeek + gc.get(Calendar.DAY_OF_MONTH))%7;
				if (column == 1) {
				str.append("<tr>\n");
				tableRowCount = 0;
				}
				str.append("<td align=right>");
				tableRowCount++;
				if (corr != null) str.append(corr);
				str.append("<a href=\"javascript:fDate('"+stringDate(gc,date)+"');\" title=\"Set date\">");
				str.append(gc.get(Calendar.DAY_OF_MONTH));
				str.append("</a>\n");
				if (corr != null) str.append("</font>");
				str.append("</td>\n");
				if (column == 0) str.append("</tr>\n");
			gc.add(Calendar.DATE,1);
		}
		// tableRowCount counts cells in the open row; fewer than seven means the last row is still
		// open, so blanks fill it and it is closed, while exactly seven means day cells already
		// closed it.
		if (tableRowCount < 7) {
			while (tableRowCount < 7) {
				str.append("<td align=right>");
				if (corr != null) str.append(corr);
				str.append("&nbsp;");
				if (corr != null) str.append("</font>");
				str.append("</td>\n");
				tableRowCount++;
			}
			str.append("</tr>\n");
		}
		str.append("</table>\n");
		return str.toString();
	}

//=============================
// APPLY CATEGORY CHANGES
//=============================
	private String tuneCategories(String def, String cfgName, Hashtable hash,
						HttpServletRequest httpReq) {
		// Applies the category change posted by the category popup: wht says create or delete, id
		// selects the category and nt carries the new name.
		String 	action = httpReq.getParameter(WHAT),
				id = httpReq.getParameter(ID),
				nt = httpReq.getParameter(NOTE);
		if (id == null) id = "";
		if (nt == null) nt = "";
		nt = prepareMsg(nt);
		// A create with an id is a rename, because ren() fills the id field while add() clears it.
		if (action.equals(CREATE)) {
			if (id.length() == 0)
				createCategory(hash,nt);
			else
				renameCategory(hash,id,nt);
		}
		else if (action.equals(DELETE))
			deleteCategory(hash,id);
		return getCategoryScreen(def,cfgName,hash);
	}

//=================================================
// NEW CATEGORY_RENAME CATEGORY SCREEN
//=================================================
	private String newCategoryScreen(Hashtable hash,boolean isRename) {
		// Builds the small popup for naming a category; f() copies the typed name into the
		// opener's hidden fields with wht set to create and submits the opener's form, which
		// reaches tuneCategories.
		StringBuffer out = new StringBuffer("");
		String cor = getFont(hash);

		out.append("<html>\n");
		out.append("<head>\n");
		out.append("<title>");
		if (isRename) out.append("Rename category");
		else out.append("New category");
		out.append("</title>\n");
		out.append("</head>\n");
		out.append("<body bgcolor=\"" + hash.get(BGCOLOR) + "\"");
		if (isRename) out.append(" onLoad=\"f1();\"");
		out.append(">\n");
		out.append("<script language=\"JavaScript\">\n");
		out.append("function f() {\n");
		out.append("s=document.forms[0]."+CATEGORY+".value;\n");
		out.append("if (s!='') {\n");
		out.append("opener.document.forms[0]."+WHAT+".value='"+CREATE+"';\n");
		out.append("opener.document.forms[0]."+NOTE+".value=s;\n");
		out.append("opener.document.forms[0].submit();\n");
		out.append("window.close(); }\n");
		out.append("}\n");

		// For rename, f1 runs on load and prefills the field from the opener's nt field, which
		// ren() set to the selected category's name.
		if (isRename) {
			out.append("function f1() {");
			out.append("document.forms[0]."+CATEGORY+".value=opener.document.forms[0]."+NOTE+".value;\n");
			out.append("}\n");
		}
		out.append("</script>\n");
		out.append(getStyle());
		out.append(cor);
		out.append("<table border=\"0\">\n");
		out.append("<form>\n");

		out.append("<tr><td nowrap align=\"right\">"+cor+"Category</font></td><td nowrap>"+cor);
		out.append("<input type=text name=\""+CATEGORY+"\"></font></td></tr>\n");
		out.append("<tr><td nowrap>"+cor+"&nbsp;</font></td><td nowrap align=center>"+cor);
		if (isRename) {
			out.append("<a href=\"javascript:f();\" title=\"Save value\">Save</a>");
		} else {
			out.append("<a href=\"javascript:f();\" title=\"New category\">Create</a>");
		}
		out.append("&nbsp;&nbsp<a href=\"javascript:window.close();\" title=\"Close window\">Cancel</a></font></td></tr>\n");
		out.append("</form>\n");
		out.append("</table>\n");
		out.append( "</font></body>\n");
		out.append( "</html>\n");
		return out.toString();
	}

//=======================================
// CATEGORY SCREEN
//=======================================
	private String getCategoryScreen(String def,String cfgName,Hashtable hash) {
		// Builds the category manager popup opened from the add/edit screen; its form posts to the
		// tn action, and its scripts add, rename, delete or pick a category.
		StringBuffer out = new StringBuffer("");
		String cor = getFont(hash),
			conf = "";
		Vector cat  = getCategories(hash);

		if (getInitParameter(CONFIG) == null) conf = CONFIG + "=" + encodeData(cfgName) + "&";

		out.append("<html>\n");
		out.append("<head>\n");
		out.append("<title>Select/Edit categories</title>\n");
		out.append("</head>\n");
		out.append("<body bgcolor=\"" + hash.get(BGCOLOR) + "\">\n");
		out.append("<script language=\"JavaScript\">\n");

		// gs returns the value of the selected option, gs1 its text; both return an empty string
		// when nothing is selected.
		out.append("function gs(opt) {\n");
		out.append(" ind=''; i=0;\n"); 
		out.append(" for (i=0; i<opt.length; i++) {\n");
		out.append(" if (opt[i].selected) return opt[i].value;\n");
		out.append("}\n");
		out.append("return ind; }\n");

		out.append("function gs1(opt) {\n");
		out.append(" ind=''; i=0;\n"); 
		out.append(" for (i=0; i<opt.length; i++) {\n");
		out.append(" if (opt[i].selected) return opt[i].text;\n");
		out.append("}\n");
		out.append("return ind; }\n");

		out.append("function setsl() {\n"); 
		out.append(" opt=document.forms[0]."+CATEGORY+".options;\n");
		out.append(" res=gs(opt);\n");
		out.append(" if (res=='') { alert('Please, select the category'); return; }\n");
		out.append(" opt1=opener.document.forms[0]."+CATEGORY+".options;\n");
		// Writes the chosen category into the add screen's category select by reusing its first
		// two options, which getAddScreen always renders, and resets the second to Undefined.
		out.append(" opt1[0].text=gs1(opt); opt1[0].value=gs(opt); opt1[0].selected=true;\n");
		out.append(" opt1[1].text='Undefined'; opt1[1].value='"+NO_VALUE+"'; opt1[1].selected=false;\n");
		out.append(" window.close();\n");
		out.append("}");


		// Clearing the id before opening the name popup makes tuneCategories create rather than
		// rename.
		out.append("function add() {\n"); 
		out.append(" document.forms[0]."+ID+".value='';\n");
		if (conf.length() == 0)
			out.append(" w=window.open('"+def+"?"+ACTION+"="+CREATE+"','txtwnd','width=300,height=90,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=60,left=60');\n");
		else
			out.append(" w=window.open('"+def+"?"+CONFIG+"="+encodeData(cfgName)+"&"+ACTION+"="+CREATE+"','txtwnd','width=300,height=90,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=60,left=60');\n");
		out.append(" w.focus();}\n");

		out.append("function del(){ \n");
		out.append(" opt=document.forms[0]."+CATEGORY+".options;\n");
		out.append(" res=gs(opt);\n");
		out.append(" if (res=='') { alert('Please, select the category'); return; }\n");
		out.append(" document.forms[0]."+ID+".value=res;\n");
		out.append(" document.forms[0]."+WHAT+".value='"+DELETE+"';\n");
		out.append(" document.forms[0].submit();\n");
		out.append("}\n");

		// Puts the selected id and name into the hidden fields before opening the rename popup,
		// which reads the name back and submits with the id still set.
		out.append("function ren(){ \n");
		out.append(" opt=document.forms[0]."+CATEGORY+".options;\n");
		out.append(" res=gs(opt);\n");
		out.append(" if (res=='') { alert('Please, select the category'); return; }\n");
		out.append(" document.forms[0]."+ID+".value=res;\n");
		out.append(" document.forms[0]."+NOTE+".value=gs1(opt);\n");
		if (conf.length() == 0)
			out.append(" w=window.open('"+def+"?"+ACTION+"="+RENAME+"','txtwnd','width=300,height=90,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=60,left=60');\n");
		else
			out.append(" w=window.open('"+def+"?"+CONFIG+"="+encodeData(cfgName)+"&"+ACTION+"="+RENAME+"','txtwnd','width=300,height=90,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=60,left=60');\n");
		out.append(" w.focus();}\n");


		out.append("</script>\n");
		out.append(getStyle());
		out.append(cor+NEWLINE);
		out.append("<table border=\"0\" width=\"100%\">\n");
		// The hidden wht, nt and id fields are what the popups and scripts fill before this form
		// is submitted.
		out.append("<form method=post action=\"" + def + "?" + conf +ACTION+"="+TUNE+ "\">\n");
		out.append("<input type=hidden name=\"" + WHAT + "\">\n");
		out.append("<input type=hidden name=\"" + NOTE + "\">\n");
		out.append("<input type=hidden name=\"" + ID + "\">\n");
		out.append("<tr>");
		out.append("<td nowrap valign=\"top\">"+cor+NEWLINE);

		if (cat.size() == 0)
			out.append("Not defined");
		else {
			out.append("<select name=\"" + CATEGORY + "\" style=\"width:100\" size=\"5\">\n");
			for (int i=0;i<cat.size();i+=2) {
				out.append("<option value=\""+cat.elementAt(i)+"\">"+cutString((String) cat.elementAt(i+1),MAX_CATEGORY)+"</option>\n");
			}
			out.append("</select>\n");
		}
		out.append("</td>\n");

		out.append("<td nowrap valign=\"top\">"+cor+NEWLINE);
		out.append("<a href=\"javascript:add();\" title=\"New category\">Add</a><br><br>");
		if (cat.size() > 0) {
			out.append("<a href=\"javascript:ren();\" title=\"Rename selected category\">Rename</a><br><br>");
			out.append("<a href=\"javascript:del();\" title=\"Delete selected category\">Delete</a>");
		}
		out.append("</td>\n");

		out.append("</tr>\n");
		out.append("<tr><td nowrap colspan=2>"+cor+"&nbsp;</font></td></tr>\n");

		out.append("<tr><td nowrap align=\"center\" colspan=2>"+cor);
		if (cat.size() > 0)
			out.append("<a href=\"javascript:setsl();\" title=\"Set selected\">Set</a>&nbsp;&nbsp;&nbsp;");
		out.append("<a href=\"javascript:window.close();\" title=\"Close window\">Close</a></font></td></tr>\n");
		out.append("</form>\n");
		out.append("</table>\n");
		out.append( "</font></body>\n");
		out.append( "</html>");
		return out.toString();
	}

//===========================================
// ADD RECORD SCREEN
//===========================================
	private String getAddScreen(String def, String cfgName, Hashtable hash, String id)  {
		// Builds the add/edit popup; an empty id gives a blank form, otherwise the stored record
		// prefills it, and Save runs f2, which copies everything into the main window's form and
		// submits it with the rcrd action.
		StringBuffer out = new StringBuffer("");
		String cor = getFont(hash);
		Vector list = null;

		out.append("<html>\n");
		out.append("<head>\n");
		out.append("<title>");
		if (id.length() == 0)
			out.append("Add");
		else
			out.append("Edit");
		out.append(" record</title>\n");
		out.append("</head>\n");

		out.append("<body bgcolor=\"" + hash.get(BGCOLOR) + "\">\n");
		out.append(cor+NEWLINE);

		out.append(getAddJavaScript(def, cfgName, hash));
		out.append(getStyle());
		out.append("<table border=\"0\" width=\"100%\">\n");

		out.append("<form>\n");
		// list stays null for a new record and also when the id is not found, so a missing record
		// shows as an empty form.
		if (id.length() > 0) list = getOneRecord(hash,id);

		out.append("<tr><td align=\"right\" valign=\"top\">"+cor+"Priority</font></td>");
		out.append("<td nowrap align=\"left\" valign=\"top\">"+cor);
		out.append("<input type=radio name=\""+PRIORITY+"\" value=\"1\""+getPriorityChecked(list,"1")+">1&nbsp;&nbsp;");
		out.append("<input type=radio name=\""+PRIORITY+"\" value=\"2\""+getPriorityChecked(list,"2")+">2&nbsp;&nbsp;");
		out.append("<input type=radio name=\""+PRIORITY+"\" value=\"3\""+getPriorityChecked(list,"3")+">3&nbsp;&nbsp;");
		out.append("<input type=radio name=\""+PRIORITY+"\" value=\"4\""+getPriorityChecked(list,"4")+">4&nbsp;&nbsp;");
		out.append("<input type=radio name=\""+PRIORITY+"\" value=\"5\""+getPriorityChecked(list,"5")+">5&nbsp;&nbsp;");
		out.append("</font></td></tr>\n");

		out.append("<tr><td colspan=2>"+cor+"&nbsp;</font></td></tr>\n");

		out.append("<tr><td valign=\"top\" align=\"right\">"+cor+"What</font></td>");
		out.append("<td nowrap align=\"left\" valign=\"top\">"+cor+"<input type=text size=\"30\" name=\""+WHAT+"\"");
		if (list != null) out.append(" value=\""+list.elementAt(5)+"\"");
		out.append("></font></td></tr>\n");

		out.append("<tr><td colspan=2>"+cor+"&nbsp;</font></td></tr>\n");

		out.append("<tr><td valign=\"top\" align=\"right\">"+cor+"Note</font></td>");
		out.append("<td nowrap align=\"left\" valign=\"top\">"+cor+"<textarea cols=\"25\" rows=\"5\" name=\""+NOTE+"\">");
		if (list != null) out.append(list.elementAt(6));
		out.append("</textarea></font></td></tr>\n");

		out.append("<tr><td colspan=2>"+cor+"&nbsp;</font></td></tr>\n");

		out.append("<tr><td nowrap valign=\"top\" align=\"right\">"+cor+"Due Date</font></td>");
		out.append("<td nowrap align=\"left\" valign=\"top\">"+cor);
		out.append("<input type=\"text\" name=\""+DUEDATE+"\" size=\"10\" maxlength=\"10\"");
		// Only an eight-character stored date is shown; invalid dates are stored as "" and leave
		// the field empty.
		if (list != null && ((String)list.elementAt(2)).length() == 8)
			out.append(" value=\""+formatDate(hash,(String)list.elementAt(2))+"\"");
		out.append(">&nbsp;&nbsp;&nbsp;<a href=\"javascript:f0();\" title=\"Set date\">Set</a>");
		out.append("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<input type=\"checkbox\" name=\""+DONE+"\"");
		if (list != null && list.elementAt(3).equals("1")) out.append(" CHECKED");
		out.append(">Done</font></td></tr>\n");

		out.append("<tr><td colspan=2>"+cor+"&nbsp;</font></td></tr>\n");

		out.append("<tr><td valign=\"top\" align=\"right\">"+cor+"Category</font></td>");
		out.append("<td nowrap align=\"left\" valign=\"top\">"+cor+NEWLINE);
		out.append("<select name=\""+CATEGORY+"\">\n");
		// The select always has exactly two options because setsl in the category popup rewrites
		// options 0 and 1.
		if (list == null) {
			out.append("<option value=\""+NO_VALUE+"\" SELECTED>Undefined</option>\n");
			out.append("<option value=\""+NO_VALUE+"\"></option>\n");
		}
		else {
			// The stored category here is an id, since getOneRecord reads raw ids, so
			// getCategoryById turns it into the label.
			if (list.elementAt(4).equals(NO_VALUE)) {
				out.append("<option value=\""+NO_VALUE+"\" SELECTED>Undefined</option>\n");
				out.append("<option value=\""+NO_VALUE+"\"></option>\n");
			}
			else {
				out.append("<option value=\""+list.elementAt(4)+"\" SELECTED>");
				out.append(getCategoryById(hash,(String)list.elementAt(4)));
				out.append("</option>\n");
				out.append("<option value=\""+NO_VALUE+"\">Undefined</option>\n");
			}
		}
		out.append("</select>&nbsp;&nbsp;&nbsp;<a href=\"javascript:f1();\" title=\"Set/Edit categories\">Set</a></font></td></tr>\n");

		out.append("<tr><td colspan=2>"+cor+"&nbsp;</font></td></tr>\n");

		out.append("<tr><td align=\"right\">"+cor+"&nbsp;</font></td>");
		// The id is URL-encoded into the JavaScript argument of f2 and returned through the main
		// form's id field.
		out.append("<td nowrap align=\"center\">"+cor+"<input type=\"button\" value=\" Save \" onClick=\"f2('"+encodeData(id)+"');\">&nbsp;&nbsp;");
		out.append("<input type=\"button\" value=\"Cancel\" onClick=\"javascript:window.close();\"></font></td></tr>\n");
		out.append("</form>\n");
		out.append("</table>\n");

		out.append( "</font></body>\n");
		out.append( "</html>\n");
		return out.toString();
	}

//=====================
// REPORT SCREEN
//=====================
	private String getReportScreen(Hashtable hash) {
		// Builds the filter and sort popup; f() writes the chosen category, completion filter and
		// sort code into the opener's hidden fields, sets the action to shw and submits, so
		// showScreen draws page 1 with those settings.
		StringBuffer out = new StringBuffer("");
		String cor = getFont(hash);
		Vector cat  = getCategories(hash);

		out.append("<html>\n");
		out.append("<head>\n");
		out.append("<title>Customize view</title>\n");
		out.append("</head>\n");
		out.append("<body bgcolor=\"" + hash.get(BGCOLOR) + "\">\n");
		out.append("<script language=\"JavaScript\">\n");
		out.append("function gs(opt) {\n");
		// gs defaults to '-1' (all categories) and gs1 to '1' when nothing is selected or checked.
		out.append(" ind='-1'; i=0;\n"); 
		out.append(" for (i=0; i<opt.length; i++) {\n");
		out.append(" if (opt[i].selected) return opt[i].value;\n");
		out.append("}\n");
		out.append("return ind; }\n");

		out.append("function gs1(opt) {\n");
		out.append(" ind='1'; i=0;\n"); 
		out.append(" for (i=0; i<opt.length; i++) {\n");
		out.append(" if (opt[i].checked) return opt[i].value; }\n");
		out.append(" return ind; }\n");

		out.append("function f() {\n");
		out.append("opener.document.forms[0]."+CATEGORY+".value=gs(document.forms[0]."+CATEGORY+");\n");
		out.append("opener.document.forms[0]."+DONE+".value=gs1(document.forms[0]."+RECORDS+");\n");
		out.append("opener.document.forms[0]."+SORT+".value=gs1(document.forms[0]."+SORT+");\n");
		out.append("opener.document.forms[0]."+ACTION+".value='"+SHOW+"';\n");
		out.append("opener.document.forms[0].submit();\n");
		out.append("window.close(); }\n");
		out.append("</script>\n");

		out.append(cor+NEWLINE);
		out.append("<table border=\"0\" width=\"100%\">\n");
		out.append("<form>\n");

		out.append("<tr><td nowrap valign=\"top\" align=\"right\">"+cor+"Show category</font></td>");
		out.append("<td nowrap valign=\"top\" align=\"left\">"+cor+NEWLINE);
		out.append("<select name=\""+CATEGORY+"\">\n");
		out.append("<option value=\""+NO_VALUE+"\" SELECTED>All</option>\n");
		for (int i=0;i<cat.size();i+=2) {
			out.append("<option value=\""+cat.elementAt(i)+"\">"+cutString((String) cat.elementAt(i+1),MAX_CATEGORY)+"</option>\n");
		}
		out.append("</select>\n");
		out.append("</font></td></tr>\n");

		out.append("<tr><td colspan=\"2\">"+cor+"&nbsp;</font></td></tr>\n");

		out.append("<tr><td nowrap valign=\"top\" align=\"right\">"+cor+"Show records</font></td>");
		out.append("<td nowrap valign=\"top\" align=\"left\">"+cor+NEWLINE);
		out.append("<input type=radio name=\""+RECORDS+"\" value=\"1\" CHECKED>All<br>\n");
		out.append("<input type=radio name=\""+RECORDS+"\" value=\"2\">Uncompleted<br>\n");
		out.append("<input type=radio name=\""+RECORDS+"\" value=\"3\">Completed\n");
		out.append("</font></td></tr>\n");

		out.append("<tr><td colspan=\"2\">"+cor+"&nbsp;</font></td></tr>\n");

		out.append("<tr><td nowrap valign=\"top\" align=\"right\">"+cor+"Sort by</font></td>");
		out.append("<td nowrap valign=\"top\" align=\"left\">"+cor+NEWLINE);
		out.append("<input type=radio name=\""+SORT+"\" value=\"1\" CHECKED>Priority,Due Date,Category<br>\n");
		out.append("<input type=radio name=\""+SORT+"\" value=\"2\">Priority,Category,Due Date<br>\n");
		out.append("<input type=radio name=\""+SORT+"\" value=\"3\">Due Date,Priority,Category<br>\n");
		out.append("<input type=radio name=\""+SORT+"\" value=\"4\">Due Date,Category,Priority<br>\n");
		out.append("<input type=radio name=\""+SORT+"\" value=\"5\">Category,Priority,Due Date<br>\n");
		out.append("<input type=radio name=\""+SORT+"\" value=\"6\">Category,Due Date,Priority<br>\n");
		out.append("</font></td></tr>\n");

		out.append("<tr><td colspan=\"2\">"+cor+"&nbsp;</font></td></tr>\n");

		out.append("<tr><td align=\"right\">"+cor+"<input type=\"button\" value=\"Show\" title=\"Show report\" onClick=\"javascript:f();\"></font></td>");
		out.append("<td align=\"left\">"+cor+"<input type=\"button\" value=\"Close\" title=\"Close window\" onClick=\"javascript:window.close();\"></font></td></tr>\n");

		out.append("</form>\n");
		out.append("</table>\n");

		out.append( "</font></body>\n");
		out.append( "</html>\n");
		return out.toString();
	}


//==============
// MAIN SCREEN
//==============
	private String getMainScreen(String def, String cfgName, Hashtable hash, String cat, String done,
				String srt, int page) {
		// Builds the main page: the optional head file, scripts, a hidden-field form that popups
		// and paging fill, the records for the requested page and the control row.
		StringBuffer out = new StringBuffer("");
		String hd = (String)hash.get(TITLE),
			head = (String) hash.get(HEAD),
			conf = "",
			cor = getFont(hash);
		boolean flag;

		// Here the config parameter has no trailing '&', because it is the whole query of the form
		// action.
		if (getInitParameter(CONFIG) == null) conf = CONFIG + "=" + encodeData(cfgName);

		out.append("<html>\n");
		out.append("<head>\n");
		out.append("<title>"+hd+"</title>\n");
		out.append("</head>\n");
		out.append("<body bgcolor=\"" + hash.get(BGCOLOR) + "\">\n");
		out.append(cor+NEWLINE);

		// The head setting names a text file whose lines are inserted as-is before the scripts.
		if (head != null) { 
			out.append(readTextFile(head,true));
		}
		out.append("\n");
		out.append(getJavaScript(def, cfgName, hash));
		out.append(getStyle());
		out.append("<center><h1>"+hd+"</h1></center>\n");
		if (conf.length() == 0)
			out.append("<form method=\"post\" action=\"" + def + "\">\n");
		else
			out.append("<form method=\"post\" action=\"" + def + "?" + conf + "\">\n");
		out.append("<input type=\"hidden\" name=\"" + ACTION + "\" value=\"\">\n");
		out.append("<input type=\"hidden\" name=\"" + ID + "\" value=\"\">\n");
		out.append("<input type=\"hidden\" name=\"" + PRIORITY + "\" value=\"\">\n");
		out.append("<input type=\"hidden\" name=\"" + WHAT + "\" value=\"\">\n");
		out.append("<input type=\"hidden\" name=\"" + NOTE + "\" value=\"\">\n");
		// Current filters and sort are kept in hidden fields, escaped because they come from the
		// request, so paging through fPage keeps them.
		out.append("<input type=\"hidden\" name=\"" + CATEGORY + "\" value=\""+prepareMsg(cat)+"\">\n");
		out.append("<input type=\"hidden\" name=\"" + DUEDATE + "\" value=\"\">\n");
		out.append("<input type=\"hidden\" name=\"" + DONE + "\" value=\""+prepareMsg(done)+"\">\n");
		out.append("<input type=\"hidden\" name=\"" + SORT + "\" value=\""+prepareMsg(srt)+"\">\n");
		out.append("<input type=\"hidden\" name=\"" + PAGE + "\" value=\""+page+"\">\n");

		// getDataTable writes rows straight into out and returns whether a further page exists,
		// which decides the Next link.
		flag = getDataTable(out,hash,cor,cat,done,srt,page);
		out.append("<br>&nbsp;\n");
		out.append(getControlTable(hash,cor,page,flag));
		out.append("</form>\n");
		out.append( "</font></body>\n");
		out.append( "</html>\n");
		return out.toString();
	}

//========================================
// Prepare the table with records
//========================================
	private boolean getDataTable(StringBuffer out, Hashtable hash, String cor, String cat, 
					String done, String srt, int page) {
		// Draws one page of records as table rows; the columns read fields 1, 3, 5, 2 and 4 of
		// each seven-element record, and field 0, the id, goes into the Edit and Delete links.
		String 	modify = (String) hash.get(MODIFY);
		// Row colors alternate between these two entries, starting with the odd-row color.
		String[] color = {(String) hash.get(ODDROWCOLOR),(String) hash.get(EVENROWCOLOR)};
		Vector list = new Vector();
		boolean flag1;
			
		flag1 = getDataVector(hash,cat,done,srt,page,list);
		int i, c;
		i = 0; c = 0;
		out.append("<table border=\"0\" cellspacing=\"0\" width=\"100%\">\n");

		out.append("<tr bgcolor=\"" + hash.get(BGTITLE) + "\">");
		out.append("<td nowrap>");out.append(cor);out.append("Priority");out.append("</font></td>");
		out.append("<td nowrap>");out.append(cor);out.append("Done");out.append("</font></td>");
		out.append("<td nowrap>");out.append(cor);out.append("What");out.append("</font></td>");
		out.append("<td nowrap>");out.append(cor);out.append("Due Date");out.append("</font></td>");
		out.append("<td nowrap>");out.append(cor);out.append("Category");out.append("</font></td>");
		if (modify.equals("1")) {
			out.append("<td nowrap>");out.append(cor);out.append("Actions");out.append("</font></td>");
		}
		out.append("</tr>\n");
		while ( i< list.size()) {
			out.append("<tr bgcolor=\"" + color[c] + "\">");
			out.append("<td nowrap>");out.append(cor);out.append(list.elementAt(i+1));out.append("</font></td>\n");
			out.append("<td nowrap>");out.append(cor);out.append(getYesNo((String)list.elementAt(i+3)));out.append("</font></td>\n");
			out.append("<td nowrap>");out.append(cor);out.append(cutString((String)list.elementAt(i+5),MAX_MSG));out.append("</font></td>\n");
			out.append("<td nowrap>");out.append(cor);out.append(formatDate(hash,(String)list.elementAt(i+2)));out.append("</font></td>\n");
			out.append("<td nowrap>");out.append(cor);out.append(cutString((String)list.elementAt(i+4),MAX_CATEGORY));out.append("</font></td>\n");
			if (modify.equals("1")) {
				out.append("<td nowrap>");out.append(cor);
				out.append("<a href=\"javascript:fEdit('"+list.elementAt(i)+"');\" title=\"Edit record\">Edit</a>\n");
				out.append("&nbsp;&nbsp;");
				out.append("<a href=\"javascript:fDelete('"+list.elementAt(i)+"');\" title=\"Delete record\">Delete</a>\n");
				out.append("</font></td>");
			}
			out.append("</tr>\n");
			if (c==0)
				c = 1;				// Change color to the first
			else
				c = 0; 				// Change color to another
			i += 7;					// 7 fields per record
		}
		out.append("</table>\n");
		return flag1;
	}

//======================================
// FETCH DATA RECORDS AND PUT INTO VECTOR
//======================================
	private boolean getDataVector(Hashtable hash,String cat,String done, String srt, int page,Vector list) {
		// Appends one page of records to list, seven strings each, and returns true only when at
		// least one more record exists beyond the page.
		String base = (String) hash.get(BASE);
		// Page size is always a positive number here because readConfig replaces bad values.
		int perPage = Integer.parseInt((String) hash.get(PAGE));
		// Number of rows to skip before the page: page 3 at 20 per page skips 40.
		int i = (page - 1) * perPage;

		boolean retVal = false;
		
		if (base == null) {	// PERSISTENCE IS RDBMS
			Connection connection;
			PreparedStatement stmt1 = null;
			String cond = "";
			connection = getConnection(hash);

			// Done filter: "3" keeps only Done=1, "2" keeps Done<>1, anything else adds no
			// condition.
			if (done.equals(COMPLETED))
				cond = "and Done=?";
			else if (done.equals(UNCOMPLETED))
				cond = "and Done<>?";
			if (connection != null) {
				try {
					String order = "order by "+getOrder(srt);
					if (cat.equals(NO_VALUE)) {
						// The union returns records whose category exists with its name joined in,
						// plus records whose category is not in the category table, which get a
						// bound parameter in the name column; ORDER BY positions refer to this
						// select list.
						stmt1 = connection.prepareStatement(
							"select "+ hash.get(TABLE1) + ".Id,Priority,DueDate,Done,Name,Msg,Msg1 from "
							+ hash.get(TABLE1) + "," + hash.get(TABLE2)
							+ " where "+ hash.get(TABLE1)+".Category=" +
							hash.get(TABLE2)+".Id " +cond + 
							" union "+
							"select Id,Priority,DueDate,Done,?,Msg,Msg1 from " +
							hash.get(TABLE1)+ " where Category not in " +
							"(select Id from "+ hash.get(TABLE2)+") " + cond+ " " + order);
						if (stmt1 != null) {
							// The Done condition appears in both halves, so with a filter the
							// parameters are: 1 = Done value of the first half, 2 = the
							// placeholder name "", 3 = Done value of the second half; without one
							// only the name is bound.
							if (cond.length()!=0) {
								stmt1.setString(1,"1");
								stmt1.setString(2,"");
								stmt1.setString(3,"1");
							} else
								stmt1.setString(1,"");
						}
					}
					else {
						// A specific category uses only the joined query, so records whose
						// category row is missing never appear under it.
						stmt1 = connection.prepareStatement(
							"select "+ hash.get(TABLE1) + ".Id,Priority,DueDate,Done,Name,Msg,Msg1 from "
							+ hash.get(TABLE1) + "," + hash.get(TABLE2)
							+ " where "+ hash.get(TABLE1)+".Category=" +
							hash.get(TABLE2)+".Id and " +
							hash.get(TABLE1)+".Category=? " + cond+ " " + order);
						if (stmt1 != null) {
							stmt1.setString(1, cat);
							if (cond.length()>0) stmt1.setString(2, "1");
						}
					}
					if (stmt1 != null) {
						ResultSet resultSet1 = stmt1.executeQuery();
						if (resultSet1 != null) {
							// Skips rows of earlier pages by advancing the cursor, reads up to
							// perPage rows, and one more next() after the loop tells whether
							// another page exists.
							while (i>0) { resultSet1.next(); i--; }
							i=1;
							while ((i <= perPage) && resultSet1.next()) {
								list.addElement(resultSet1.getString(1));
								list.addElement(resultSet1.getInt(2)+"");
								list.addElement(resultSet1.getString(3));
								list.addElement(resultSet1.getString(4));
								list.addElement(resultSet1.getString(5));
								list.addElement(resultSet1.getString(6));
								list.addElement(resultSet1.getString(7));
								i += 1;
							}
							if (resultSet1.next()) retVal = true;
				
							resultSet1.close();
						}
						stmt1.close();
					}
					connection.close();
				} catch (Exception e) {
					try { connection.close(); } catch (Exception e1) {}
				}
			}
		}
		else {
			// In file mode every entry of the base directory is a record except names starting
			// with "." and the category subfolder.
			String[] files = lookupFile(base).list();
			Vector	files1 = new Vector();
			if (files != null) {
				for (i=0;i<files.length;i++) {
					if (! files[i].startsWith(".")) {
						// Unless done is NO_VALUE, addFile puts the category's display name in
						// field 4, matching what the database query returns.
						if (! files[i].equals(CATEGORY))
							addFile(base,files[i],cat,done,files1);
					}
				}
			}
			// All matching records are loaded and sorted in memory before the page is cut out.
			sortData(files1,srt);
			i = (page - 1) * perPage;
			// Each pass drops one record, seven elements, from the front until the earlier pages
			// are gone or nothing is left.
			while (i>0 && files1.size() > 0) {
				for (int p=1;p<=7;p++) {
					files1.removeElementAt(0);
				}
				i--;
			}
			for (i=0;i<files1.size() && i<perPage*7;i++) {
				list.addElement(files1.elementAt(i));
			}
			// More elements than one page still left means a next page exists.
			retVal = files1.size() > perPage*7;
		}
		return retVal;
	}


//==============================================
// TABLE WITH CONTROLS
//==============================================
	private String getControlTable(Hashtable hash, String corr, int page, boolean flag) { 
		// Builds the bottom row: an Add link when modification is allowed, the Show filter link,
		// Prev when past page 1, Next when getDataVector reported more, and the version text.
		String modify = (String) hash.get(MODIFY);
		StringBuffer out = new StringBuffer();
		out.append ("<table border=\"0\" cellspacing=\"0\" width=\"100%\">\n");
		out.append("<tr>");
		out.append("<td nowrap>");out.append(corr);
		if (modify.equals("1"))
			out.append("<a href=\"javascript:f0();\" title=\"Add record\">Add</a>");
		else
			out.append("&nbsp;");
		out.append("</font></td>");
		out.append("<td nowrap>");out.append(corr);out.append("<a href=\"javascript:f1();\" title=\"Report\">Show</a>");out.append("</font></td>");
		if (flag || page > 1) {
			if (page > 1) {
				out.append("<td nowrap>");out.append(corr);
				out.append("<a href=\"javascript:fPage('"+(page-1)+"');\" title=\"Prev\">&lt;&lt;</a>");
				out.append("</font></td>");
			}
			if (flag) {
				out.append("<td nowrap>");out.append(corr);
				out.append("<a href=\"javascript:fPage('"+(page+1)+"');\" title=\"Next\">&gt;&gt;</a>");
				out.append("</font></td>");
			}
		} 
		out.append("<td nowrap align=\"right\">");out.append(corr);out.append(CPR+VERSION);out.append("</font></td>");
		out.append("</tr>");
		out.append("</table>\n");
		return out.toString();
	}

//===================================
// ORDER FOR SELECT
//===================================
	private String getOrder(String order) {
		// Positions refer to the select list in getDataVector: 2 is Priority, 3 DueDate, 5 the
		// category name; priority sorts high first, unknown codes use the default order, mirroring
		// sortData.
		if (order.equals("1")) return "2 DESC,3 ASC,5";
		else if (order.equals("2")) return "2 DESC,5,3 ASC";
		else if (order.equals("3")) return "3 ASC,2 DESC,5";
		else if (order.equals("4")) return "3 ASC,5,2 DESC";
		else if (order.equals("5")) return "5,2 DESC,3 ASC";
		else if (order.equals("6")) return "5,3 ASC,2 DESC";
		else return "2 DESC,3 ASC,5";
	}


//==============
// Java Script
//==============
	private String getJavaScript(String def, String cfgName, Hashtable hash) {
		// Writes the main page's scripts: f0 opens the add popup, f1 the filter popup, fPage
		// resubmits for another page, fEdit opens the popup for one id and fDelete submits a
		// deletion.
		StringBuffer out = new StringBuffer("");
		out.append("<script language=\"JavaScript\">\n");
		out.append("function f0()\n");
		out.append("{\n");
		// Popup URLs carry the config name only when the servlet has no fixed configuration, like
		// every other generated link.
		if (getInitParameter(CONFIG) != null)
			out.append("w=window.open('"+def+"?"+ACTION+"="+ADD+"','addwnd','width=430,height=430,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=30,left=30');\n");
		else
			out.append("w=window.open('"+def+"?"+CONFIG+"="+encodeData(cfgName)+"&"+ACTION+"="+ADD+"','addwnd','width=430,height=430,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=30,left=30');\n");
		out.append("w.focus();\n");
		out.append("}\n");
		out.append("function f1()\n");
		out.append("{\n");
		if (getInitParameter(CONFIG) != null)
			out.append("w=window.open('"+def+"?"+ACTION+"="+REPORT+"','repwnd','width=430,height=420,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=30,left=30');\n");
		else
			out.append("w=window.open('"+def+"?"+CONFIG+"="+encodeData(cfgName)+"&"+ACTION+"="+REPORT+"','repwnd','width=430,height=420,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=30,left=30');\n");
		out.append("w.focus();\n");
		out.append("}\n");
		out.append("function fPage(s) {\n");
		out.append("document.forms[0]."+ACTION+".value='"+SCROLL+"';\n");
		out.append("document.forms[0]."+PAGE+".value=s;\n");
		out.append("document.forms[0].submit();}\n");
		out.append("function fEdit(id) {\n");
		if (getInitParameter(CONFIG) != null)
			out.append("w=window.open('"+def+"?"+ACTION+"="+ADD+"&"+ID+"='+id,'addwnd','width=430,height=430,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=30,left=30');\n");
		else
			out.append("w=window.open('"+def+"?"+CONFIG+"="+encodeData(cfgName)+"&"+ACTION+"="+ADD+"&"+ID+"='+id,'addwnd','width=430,height=430,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=30,left=30');\n");
		out.append("w.focus();\n");
		out.append("}\n");
		out.append("function fDelete(id) {\n");
		out.append("document.forms[0]."+ACTION+".value='"+DELETE+"';\n");
		out.append("document.forms[0]."+ID+".value=id;\n");
		out.append("document.forms[0].submit();\n");
		out.append("}\n");
		out.append("</script>\n");

		return out.toString();
	}

//========================
	private String getAddJavaScript(String def, String cfgName, Hashtable hash) {
		// Writes the add popup's scripts: gs and gs1 read the selected category and checked
		// priority, f0 opens the date picker, f1 the category manager and f2 saves.
		StringBuffer out = new StringBuffer("");
		out.append("<script language=\"JavaScript\">\n");

		out.append("function gs(opt) {\n");
		out.append(" ind='-1'; i=0;\n"); 
		out.append(" for (i=0; i<opt.length; i++) {\n");
		out.append(" if (opt[i].selected) return opt[i].value; }\n");
		out.append(" return ind; }\n");

		out.append("function gs1(opt) {\n");
		out.append(" ind='1'; i=0;\n"); 
		out.append(" for (i=0; i<opt.length; i++) {\n");
		out.append(" if (opt[i].checked) return opt[i].value; }\n");
		out.append(" return ind; }\n");

		out.append("function f0()\n");
		out.append("{\n");
		if (getInitParameter(CONFIG) != null)
			out.append("w=window.open('"+def+"?"+ACTION+"="+DUEDATE+"','duewnd','width=350,height=250,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=50,left=50');\n");
		else
			out.append("w=window.open('"+def+"?"+CONFIG+"="+encodeData(cfgName)+"&"+ACTION+"="+DUEDATE+"','duewnd','width=350,height=250,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=50,left=50');\n");
		out.append("w.focus();\n");
		out.append("}\n");
		out.append("function f1()\n");
		out.append("{\n");
		if (getInitParameter(CONFIG) != null)
			out.append("w=window.open('"+def+"?"+ACTION+"="+CATEGORY+"','catwnd','width=330,height=230,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=50,left=50');\n");
		else
			out.append("w=window.open('"+def+"?"+CONFIG+"="+encodeData(cfgName)+"&"+ACTION+"="+CATEGORY+"','catwnd','width=330,height=230,location=no,toolbar=no,menubar=no,scrollbars=yes,resize=yes,top=50,left=50');\n");
		out.append("w.focus();\n");
		out.append("}\n");

		// f2 does nothing while the message is empty; otherwise it copies each field into the
		// opener's hidden inputs, sets the action to rcrd and submits, which reaches
		// newRecordScreen.
		out.append("function f2(id)\n");
		out.append("{\n");
		out.append("s=document.forms[0]."+WHAT+".value;\n");
		out.append("if (s=='') return;\n");
		out.append(" opt=document.forms[0]."+CATEGORY+".options;\n");
		out.append(" opt1=document.forms[0]."+PRIORITY+";\n");
		out.append("papa=opener.document.forms[0];\n");
		out.append("papa."+ACTION+".value='"+RECORD+"';\n");
		out.append("papa."+WHAT+".value=s;\n");
		out.append("papa."+ID+".value=id;\n");
		out.append("papa."+NOTE+".value=document.forms[0]."+NOTE+".value;\n");
		out.append("papa."+DUEDATE+".value=document.forms[0]."+DUEDATE+".value;\n");
		out.append("papa."+CATEGORY+".value=gs(opt);\n");
		out.append("papa."+PRIORITY+".value=gs1(opt1);\n");
		// The checkbox becomes '1' or '0' here, so newRecordScreen receives a concrete done flag.
		out.append("if (document.forms[0]."+DONE+".checked) papa."+DONE+".value='1';\n");
		out.append("else papa."+DONE+".value='0';\n");
		out.append("opener.document.forms[0].submit();\n");
		out.append("window.close();\n");
		out.append("}\n");
		out.append("</script>\n");

		return out.toString();
	}

	public String getServletInfo() {
		return "ToDo servlet ver. 1.7 (c) Examplesoft  mailto: info@vendor.example";
	}

//=======================================
// Sort data. Assumes records of 7 fields
//=======================================
	private void sortVector(Vector list, int i1, int order1, int i2, int order2, int i3, int order3) {
		// Orders 7-field records in place by up to three keys given as 1-based field positions,
		// e.g. 2 for priority at offset 1. Each record is compared with every later record and
		// swapped when out of order, so after each outer pass the front record is the least
		// remaining one. An empty list or a single record is left unchanged.
		int i, j, size;
		
		i = j = 0;
		if ( (size=list.size()) == 0) return;
		if (size > (7*2)) {
			while (i<size) {
				j = i+7;
				while (j < size) {
					compareTwo(list,i,j,i1,order1,i2,order2,i3,order3);
					j += 7;
				}
				i += 7;
			}
		}
		else if (size == 7*2) {
			compareTwo(list,0,7,i1,order1,i2,order2,i3,order3);
		}
	}

	private void compareTwo(Vector list, int i, int j, int i1, int order1, int i2, int order2, int i3, int order3) {
		int rel;

		// Keys are tried in turn: a negative result keeps the pair, a positive one swaps it, and
		// zero moves to the next key; equality on all three keys leaves the pair as is.
		rel = compareElem((String) list.elementAt(i+i1-1),(String) list.elementAt(j+i1-1),order1);
		if (rel < 0) return;
		else if (rel > 0) {
			swapElem(list,i,j);
			return;
		}
		rel = compareElem((String) list.elementAt(i+i2-1),(String) list.elementAt(j+i2-1),order2);
		if (rel < 0) return;
		else if (rel > 0) {
			swapElem(list,i,j);
			return;
		}
		rel = compareElem((String) list.elementAt(i+i3-1),(String) list.elementAt(j+i3-1),order3);
		if (rel < 0) return;
		else if (rel > 0) {
			swapElem(list,i,j);
			return;
		}
	}

	/**
	 * Compares strings with compareTo, so single-digit priorities and yyyyMMdd dates order
	 * correctly as text, and "" sorts before any date. A negative result means the pair is already
	 * in order; DESC reverses the sense.
	 */
	private int compareElem(String s1, String s2, int order1) {
		int j = s1.compareTo(s2);
		if (j == 0) return 0;
		else if (j>0 && order1 == DESC) return -1;
		else if (j>0 && order1 == ASC)  return 1;
		else if (j<0) {
			if (order1 == ASC) return -1;
			else if (order1 == DESC) return 1;
		}
		return -1;
	}

	/**
	 * Swaps all seven fields of the two records starting at i and j.
	 */
	private void swapElem(Vector list, int i, int j) {
		for (int p=0;p<7;p++) {
			String held = (String) list.elementAt(i+p);
			list.setElementAt(list.elementAt(j+p),i+p);
			list.setElementAt(held,j+p);
		}
	}


//=====================================
// GET FONT
//=====================================
	private String getFontWithColor(Hashtable hash,String key) {
		// Builds an opening font tag with the color stored under key plus the configured face and
		// size when present; callers close it with </font>.
		String cor = "<font color=\""+hash.get(key)+"\"";
		String im = (String) hash.get(FACE);
		if ( im != null) cor += " face=\""+im+"\"";
		im = (String) hash.get(SIZE);
		if ( im != null) cor += " size=\""+im+"\"";
		cor += ">";
		return cor;
	}

	private String getFont(Hashtable hash) {
		return getFontWithColor(hash, FGCOLOR);
	}

	private String getFontOdd(Hashtable hash) {
		return getFontWithColor(hash, ODDROWCOLOR);
	}

	private String getFontEven(Hashtable hash) {
		return getFontWithColor(hash, EVENROWCOLOR);
	}


//===============================
// RETURN DATE YEAR, MONTH, DAY
//===============================
	private String getCurrentDate(int i) {
		// Steps back i days when i is positive; zero or negative uses today.
		Calendar D = Calendar.getInstance();
		if (i>0) D.add(Calendar.DATE,-i);
		int year  = D.get(Calendar.YEAR);
		int month = D.get(Calendar.MONTH);
		int day	  = D.get(Calendar.DATE);
		return year+formatString(month,2)+formatString(day,2);
	}

	/**
	 * Left-pads with zeros to len characters: (7, 2) gives "07"; longer values are left as they
	 * are.
	 */
	private String formatString(int y,int len) {
		String com = y+"";
		while (com.length() < len) {
			com="0"+com;
		}
		return com;
	}

	/**
	 * Returns the cached settings for a configuration name when the file's last-modified time
	 * still equals the stored edt value, otherwise reads the file again. Any exception during that
	 * check, such as a cached table without edt because the file could not be read, also leads to
	 * a fresh read. The lock keeps concurrent requests from reading the same file at once.
	 */
	private Hashtable getConfig(String name) {
		Hashtable  hash = null;
		synchronized (configLock) {
			if ((hash=(Hashtable) cfgs.get(name)) != null) { 
				try {
					File myFile = lookupFile(name);
					if ( hash.get(EDITED).equals(myFile.lastModified()+""))
						return hash;
					cfgs.remove(name);
				} catch (Exception e) {};
			}
			hash = new Hashtable();
			readConfig(name,hash);
			// Storing under the same name replaces any stale entry, so the remove above is not
			// required for correctness.
			cfgs.put(name,hash);
		}
		return hash;
	}

	private String getStyle() {
		StringBuffer str = new StringBuffer("");
		str.append("<style type=\"text/css\">\n");
		str.append(" a { text-decoration:none; }\n");
		str.append("</style>\n");
		return str.toString();
	}

	/**
	 * Cuts Date.toString() just before "GMT" when that text appears after its start.
	 */
	private String shortDate(Date time) {
		String tim = time.toString();
		int j = tim.indexOf("GMT");
		if (j>0) return tim.substring(0,j).trim();
		else return tim;
	}

	/**
	 * Returns the file's lines, each followed by NEWLINE, plus a trailing "<br>" for HTML use; any
	 * failure, including a missing file, yields what was read so far, usually "".
	 */
	private String readTextFile(String s, boolean isHTML) {
		StringBuffer out = new StringBuffer("");
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(s))));
			String currentLine = null;
			while ((currentLine = reader.readLine()) != null) {
				out.append(currentLine);
				out.append(NEWLINE);
			}
			reader.close();
			if (isHTML) out.append("<br>\n");
		}
		catch(Exception e) {}
		return out.toString();
	}


	/**
	 * Parses key=value lines into hash, stamps the file's modification time under edt, then
	 * normalizes the base directory and fills defaults. A line counts only when its trimmed form
	 * is longer than three characters, has '=' neither first nor last and does not start with '#'
	 * or "//"; e.g. "page=10" stores page as "10", while "a=b" is ignored.
	 */
	private void readConfig(String name, Hashtable hash ) {
		int j;
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(name))));
			String currentLine = null, s;
			while ((currentLine = reader.readLine()) != null) {
				s = currentLine.trim();
				if (s.length()>3) {
					j = s.indexOf("=");
					if ( (j > 0) && (j < s.length()-1) && (s.charAt(0) != '#') && (!s.startsWith("//")) ) {
						hash.put(s.substring(0,j).trim(),s.substring(j+1).trim());
					}
				}
			}
			reader.close();
			File myFile = lookupFile(name);
			hash.put(EDITED,myFile.lastModified()+"");
		}
		catch(Exception e) {}

		String st;
		if ( (st = (String)hash.get(BASE)) != null) {
			// Adds the trailing separator so record paths can be built as base plus id.
			if (! st.endsWith(SEPARATOR)) {
				st += SEPARATOR;
				hash.remove(BASE);
				hash.put(BASE,st);
			}
			String[] list = lookupFile(st).list();
			// A base that does not list as a directory is dropped, so checkPersistence and the
			// rest fall back to database settings.
			if (list == null) 
				hash.remove(BASE);
			// One lock object per base directory is registered in the shared locks table.
			if (locks.get(st) == null) {
				locks.put(st,new Object());
			}
		}

		if (hash.get(BGCOLOR) == null) hash.put(BGCOLOR,DEFBGCOLOR);
		if (hash.get(FGCOLOR) == null) hash.put(FGCOLOR,DEFFGCOLOR);
		if (hash.get(BGTITLE) == null) hash.put(BGTITLE,DEFBGTITLE);
		if (hash.get(ODDROWCOLOR) == null) hash.put(ODDROWCOLOR,DEFODDROWCOLOR);
		if (hash.get(EVENROWCOLOR) == null) hash.put(EVENROWCOLOR,DEFEVENROWCOLOR);
		if (hash.get(MODIFY) == null) hash.put(MODIFY,DEFMODIFY);
		if (hash.get(DATE) == null) hash.put(DATE,DEFDATE);
		if (hash.get(TITLE) == null) hash.put(TITLE,DEFTITLE);
		if (hash.get(ENCODING) == null) hash.put(ENCODING,DEFENCODING);
		if ((st=(String) hash.get(PAGE)) == null) hash.put(PAGE,DEFPAGE);
		else {
			// A page size that is not a positive integer, e.g. "0" or "ten", is replaced by the
			// default 20.
			j = -1;
			try {
				j = Integer.parseInt(st);
			} catch (Exception e) { j = -1; }
			if (j <= 0) {
				hash.remove(PAGE);
				hash.put(PAGE,DEFPAGE);
			}
		}
	}


	/**
	 * Returns the text after the first occurrence of param, up to the next '&', or up to a '"'
	 * when there is no '&'; e.g. "config=a.cfg&ctn=gt" with "ctn=" gives "gt". Missing params give
	 * "", and values are not URL-decoded here.
	 */
	private String getFromQuery(String quer,String param) {
		if (quer == null) return "";
		int i;
		if ( (i=quer.indexOf(param)) < 0) return "";
		String s = quer.substring(i+param.length());
		if ( (i=s.indexOf("&")) < 0 && (i=s.indexOf("\"")) < 0)
			return s;
		else
			return s.substring(0,i);
	}

//=========================================
// Return Vector with categories' attributes
//=========================================
	private Vector getCategories(Hashtable hash) {
		// Returns categories as alternating id and name entries; the database branch orders them
		// by name.
		Vector res = new Vector();
		String base = (String) hash.get(BASE);

		if (base == null) {
			Connection connection = getConnection(hash);
			Statement stmt;
			if (connection != null) {
				try {
					stmt = connection.createStatement();
					if (stmt != null) {
						ResultSet resultSet = stmt.executeQuery("select Id,Name from "+ 
							hash.get(TABLE2) + " order by 2");
						if (resultSet != null) {
							while (resultSet.next()) {
								res.addElement(resultSet.getString(1));
								res.addElement(resultSet.getString(2));
							}
							resultSet.close();
						}
						stmt.close();
					}
					connection.close();
				} catch (Exception e) {
				}
			}
		}
		else {
			// In file mode each category is a file in the category subfolder: its name is the id
			// and its content is the display name. The folder is created when missing.
			File myFile = lookupFile(base+CATEGORY);
			if (! myFile.isDirectory()) {
				try {
					myFile.mkdir();
				}catch (Exception e){
				}
			}
			String[] list = myFile.list();

			if (list != null) {
				for (int i=0;i<list.length;i++) {
					res.addElement(list[i]);
					String name = readTextFile(base+CATEGORY+SEPARATOR+list[i],false).trim();
					if (name.endsWith(NEWLINE))
						name = name.substring(0,name.length()-NEWLINE.length());
					// An empty category file is listed as "Unknown".
					if (name.length() == 0) name = "Unknown";
					res.addElement(name);
				}
			}
		}
		return res;
	}


	/**
	 * Removes only the category; records keep its id, so in database mode they then appear through
	 * the union's second half with an empty category name.
	 */
	private void deleteCategory(Hashtable hash, String id) {
		String base = (String) hash.get(BASE);

		if (base != null) {
			try {
				fileInFolder(base+CATEGORY,id).delete();
			}
			catch (Exception e) {
			}
		}
		else {
			Connection connection = getConnection(hash);
			PreparedStatement stmt = null;
			if (connection != null) {
				try {
					stmt = connection.prepareStatement("delete from "+hash.get(TABLE2)+
								" where Id=?");
					if (stmt != null) {
						stmt.setString(1,id);
						stmt.executeUpdate(); stmt.close();
					}
					connection.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	private void renameCategory(Hashtable hash, String id, String nt) {
		String base = (String) hash.get(BASE);

		if (base != null) {
			try {
				// Rename overwrites the category file's content; fileInFolder rejects ids that
				// would point outside the folder.
				FileOutputStream ft = new FileOutputStream(fileInFolder(base+CATEGORY,id));
				ft.write(nt.getBytes());
				ft.close();
			}
			catch (Exception e) {
			}
		}
		else {
			Connection connection = getConnection(hash);
			PreparedStatement stmt = null;
			if (connection != null) {
				try {
					stmt = connection.prepareStatement("update "+hash.get(TABLE2)+
								" set Name=? where Id=?");
					if (stmt != null) {
						stmt.setString(1,nt);
						stmt.setString(2,id);
						stmt.executeUpdate(); stmt.close();
					}
					connection.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * New categories get an id from getId, used as file name or as the Id column.
	 */
	private void createCategory(Hashtable hash, String nt) {
		String base = (String) hash.get(BASE),
				id = getId();
		if (base != null) {
			try {
				FileOutputStream ft = new FileOutputStream(lookupFile(base+CATEGORY+SEPARATOR+id));
				ft.write(nt.getBytes());
				ft.close();
			}
			catch (Exception ex) {
			}
		}
		else {
			Connection connection = getConnection(hash);
			PreparedStatement stmt = null;
			if (connection != null) {
				try {
					stmt = connection.prepareStatement("insert into "+hash.get(TABLE2)+
								"(Id,Name) values (?,?)");
					if (stmt != null) {
						stmt.setString(2,nt);
						stmt.setString(1,id);
						stmt.executeUpdate(); stmt.close();
					}
					connection.close();
				}
				catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Null gives a single space; longer text is cut to len characters plus "...", e.g. a
	 * 35-character message with len 30 becomes 30 characters and "...".
	 */
	private String cutString(String message, int len) {
		if (message == null) return " ";
		if (message.length() <= len) 
			return message;
		return message.substring(0,len)+"...";
	}

	/**
	 * Undoes URL encoding: '+' becomes a space and %XX becomes the single char with that code,
	 * without joining multi-byte sequences; e.g. "%41b+c" gives "Ab c". A non-hex digit ends the
	 * escape with the value built so far and is itself consumed.
	 */
	private String decode(String escaped) {
		StringBuffer unescaped = new StringBuffer(0);
		for (int i = 0; i < escaped.length(); i++) {
			char c = escaped.charAt(i);
			if (c == '+') {
				c = ' ';
				unescaped.append(c);
			}
			else if (c == '%') {
				c = 0;
				for (int j = 0; j < 2; j++) {
					c *= 16;
					i += 1;
					char hex = escaped.charAt(i);
					if (hex >= '0' && hex <= '9') {
						c += (hex - '0');
					} else if ((hex >= 'a' && hex <= 'f') || (hex >= 'A' && hex <= 'F')) {
						switch (Character.toLowerCase(hex)) {
							case 'a':
								c += 10;
								break;
							case 'b':
								c += 11;
								break;
							case 'c':
								c += 12;
								break;
							case 'd':
								c += 13;
								break;
							case 'e':
								c += 14;
								break;
							case 'f':
								c += 15;
								break;
						}
					} else
						break;
				}
				unescaped.append(c);
			}
			else
				unescaped.append(c);
		}
		return unescaped.toString();
	}

	/**
	 * Takes the text's bytes in the request's encoding, or ISO-8859-1 when the container reports
	 * none, and reads them again in toCode. On failure the text is returned unchanged, so a null
	 * text comes back as null.
	 */
	private String decodeString(String text,String fromCode,String toCode) {
		String res = text;
		try {
			res=new String(text.getBytes(fromCode==null?"ISO-8859-1":fromCode),toCode);
		}
		catch (Exception e) {
		}
		return res;
	}
	
	/**
	 * Escapes the four characters that would break HTML or attribute values, e.g. "a<b" becomes
	 * "a&lt;b".
	 */
	private String prepareMsg(String text) {
		StringBuffer out = new StringBuffer("");
		if (text.length() == 0) return "";
		char c;
		for (int i=0;i<text.length();i++) {
			c = text.charAt(i);
			if (c == '>') {
				out.append("&gt;");
			}
			else if (c == '<') {
				out.append("&lt;");
			}
			else if (c == '&') {
				out.append("&amp;");
			}
			else if (c == '"') {
				out.append("&quot;");
			}
			else out.append(c);
		}
		return out.toString();
	}

	/**
	 * Doubles each '$', e.g. "$5" becomes "$$5", the form WML uses for a literal dollar sign.
	 */
	private String replaceDollar(String text) {
        StringBuffer out = new StringBuffer("");
        char c;
        for (int i=0;i<text.length();i++) {
            c = text.charAt(i);
            if (c == '$') out.append("$$");
            else out.append(c);
        }
        return out.toString();
   	}

	/**
	 * A base directory alone suffices; otherwise both table names are required, plus either driver
	 * and URL or a JNDI name.
	 */
	private boolean checkPersistence(Hashtable hash) {
		boolean res = true;
		if (hash.get(BASE) != null) return res;
		if ((hash.get(DRIVER) == null || hash.get(URL) == null) &&
			(hash.get(JNDINAME) == null))
			res = false;
		if (hash.get(TABLE1) == null || hash.get(TABLE2) == null)
				res = false;
		return res;
	}


	/**
	 * Checks database access once per loaded configuration and returns 0 on success, 1 for a
	 * driver failure, 2 for a failed JNDI lookup, 3 for a failed connection. Success stores an
	 * object under fct in the cached settings, so later requests skip the check until the
	 * configuration is reloaded.
	 */
	private int loadJDBC(Hashtable hash) {
		Object obj = null;
		String jndiName;

		if (hash.get(BASE) != null) return 0;
		if (hash.get(FICT) != null) return 0;
		if ((jndiName=(String)hash.get(JNDINAME)) != null) {
			try {
				InitialContext initCtx = new InitialContext();
				if (initCtx.lookup(jndiName) == null) return 2;
				obj = new Object();
			} catch (Exception e) {
				return 2;
			}
		}
		else {
			try {
				// Loading and instantiating the driver class gives it the chance to register with
				// DriverManager.
				obj = Class.forName((String)hash.get(DRIVER)).newInstance();
			} catch (Exception e) {
				return 1;
			}
			if (obj == null) return 1;
		}
		// A test connection is opened and closed at once only to prove the settings work.
		Connection connection = getConnection(hash);
		if (connection == null) return 3;
		try {
			connection.close();
		} catch (Exception e) {}

		hash.put(FICT,obj);
		return 0;
	}

	/**
	 * Opens a new connection on each call, which the caller must close; credentials are passed
	 * only when both user and password are set, and any failure returns null.
	 */
	private Connection getConnection(Hashtable hash) {
		Connection connection;
		String u,p,jndiName;
		u = (String)hash.get(USER);
		p = (String)hash.get(PASSWORD);
		DataSource source = null; 
		if ( (jndiName=(String)hash.get(JNDINAME)) != null) {
			try {
				InitialContext initCtx = new InitialContext();
				source = (DataSource) initCtx.lookup(jndiName);
				if (u != null && p != null)  connection = source.getConnection(u,p);
				else connection = source.getConnection();
			} catch (Exception e) {
				return null;
			}
		}
		else {
			try {
				if (u != null && p != null) 
					connection = DriverManager.getConnection((String)hash.get(URL),u,p);
				else
					connection = DriverManager.getConnection((String)hash.get(URL));
			} catch (Exception e) {
				return null;
			}
		}
		return connection;
	}

	/**
	 * Reads one column of the row with the given Id, trimmed; returns "" when there is no
	 * connection, no row, a SQL NULL or an error.
	 */
	private String getDbField(Hashtable hash,String tbl,String col,String rec) {
		String res = "";
		Connection connection = getConnection(hash);
		if (connection != null) {
			try {
				PreparedStatement stmt1 = connection.prepareStatement("select "+col+
					" from "+tbl+" where Id=?");
				stmt1.setString(1,rec);
				ResultSet resultSet1 = stmt1.executeQuery();
				if (resultSet1 != null) {
					if (resultSet1.next()) {
						res = resultSet1.getString(col);
						if (resultSet1.wasNull()) res = "";
						else res = res.trim();
					}
					resultSet1.close();
				}
				stmt1.close();
				connection.close();
			}
			catch (Exception e) {
			}
		}
		return res;
	}

	/**
	 * Formats the calendar date for the date picker: MM/dd/yyyy for format "0", otherwise
	 * dd/MM/yyyy, which prepareDate accepts back.
	 */
	private String stringDate(Calendar D,String date) {
		if (date.equals("0"))
			return twoDigits(D.get(Calendar.MONTH)+1)+"/"+
				twoDigits(D.get(Calendar.DAY_OF_MONTH))+"/"+
				D.get(Calendar.YEAR);
		else
			return twoDigits(D.get(Calendar.DAY_OF_MONTH))+"/"+
				twoDigits(D.get(Calendar.MONTH)+1)+"/"+
				D.get(Calendar.YEAR);
	}

	/**
	 * Pads single-digit numbers with one leading zero.
	 */
	private String twoDigits(int i) {
		String res=i+"";
		if (res.length() == 1) res = "0"+res;
		return res;
	}

	/**
	 * Wraps the value in the given font tag and its closing tag; a null tag returns the bare text.
	 */
	private String formatObject(String cor,Object obj) {
		String s = "";
		if (obj != null) s += obj;
		if (cor == null) return s;
		return cor+s+"</font>";
	}

	// Column of the day in a calendar row: weeks start on Sunday for format 0, otherwise on Monday
	private int getDay(Calendar D,String date) {
		// Calendar counts Sunday as 1, so format "0" maps Sunday to column 0, while Monday-first
		// maps Monday (2) to (2+5)%7 = 0 and Sunday (1) to 6.
		if (date.equals("0"))
			return D.get(Calendar.DAY_OF_WEEK)-1;
		else
			return (D.get(Calendar.DAY_OF_WEEK)+5)%7;
	}

	/**
	 * Turns a typed date of the exact form NN/NN/NNNN into yyyyMMdd, or "" when it is not
	 * accepted. The first pair is the month for format "0" and the day otherwise; parts must be at
	 * least 1, the year at least 2000, months at most 12, days at most 31, or 30 in April, June,
	 * September and November, or 29 in February, and February 29 needs a year divisible by 4.
	 */
	private String prepareDate(String date, String format) {
		if (date.length() != 10) return "";
		if (date.charAt(2) != '/') return "";
		if (date.charAt(5) != '/') return "";

		String first = date.substring(0,2),
			   second = date.substring(3,5),
			   year = date.substring(6,10);
		int firstValue, secondValue, yearValue;
		int m, d;
		try {
			firstValue = Integer.parseInt(first);
			secondValue = Integer.parseInt(second);
			yearValue = Integer.parseInt(year);

			if (firstValue < 1) return "";
			if (secondValue < 1) return "";
			if (yearValue < 2000) return "";
		}
		catch (Exception e) {
			return "";
		}
		if (format.equals("0")) {
			m = firstValue;
			d = secondValue;
		}
		else {
			d = firstValue;
			m = secondValue;
		}
		if (m > 12 || d > 31) return "";
		if ((m == 4 || m == 6 || m == 9 || m == 11) && d > 30) return "";
		if (m == 2) {
			if (d > 29) return "";
			else {
				if ((d==29) && (yearValue%4 != 0))
					return "";
			}
		}
		return year+twoDigits(m)+twoDigits(d);
	}

	/**
	 * "1" shows as "+"; null, empty or any other value shows as "-".
	 */
	private String getYesNo(String s) {
		if (s == null) return "-";
		if (s.length() == 0) return "-";
		if (s.equals("1")) return "+";
		return "-";
	}

	/**
	 * Splits yyyyMMdd into the configured display order; values shorter than eight characters,
	 * such as the "" stored for invalid dates, show as a blank cell.
	 */
	private String formatDate(Hashtable hash, String s) {
		if (s == null) return "&nbsp;";
		if (s.length() < 8) return "&nbsp;";
		String year = s.substring(0,4),
			month = s.substring(4,6),
			day = s.substring(6);
		if (hash.get(DATE).equals("0"))
			return month+"/"+day+"/"+year;
		else 
			return day+"/"+month+"/"+year;
	}

	/**
	 * Reads one record file and appends its seven fields to list only when it passes the category
	 * and done filters. Lines are priority, due date, done, category id and message, and every
	 * remaining line joins the note, each followed by NEWLINE. Any failure leaves list unchanged,
	 * since all additions come after the reading.
	 */
	private void addFile(String base, String name, String cat, String done, Vector list) {
		boolean matches;

		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileInFolder(base,name))));
			String priority = reader.readLine(),
				   duedate = reader.readLine(),
				   dn = reader.readLine(),
				   cat1 = reader.readLine(),
				   what = reader.readLine(),
				   note = "", s;
			matches = true;
			if (! cat.equals(NO_VALUE) && ! cat.equals(cat1)) {
				matches = false;
			}
			if (matches) {
				if (done.equals(COMPLETED) && ! dn.equals("1"))
					matches = false;
				if (matches) {
					if (done.equals(UNCOMPLETED) && dn.equals("1"))
						matches = false;
				}
			}

			if (matches) {
				while ((s = reader.readLine()) != null) {
					note = note+s+NEWLINE;
				}
				list.addElement(name);
				list.addElement(priority);
				list.addElement(duedate);
				list.addElement(dn);
				// With done set to NO_VALUE the raw category id is kept, which getOneRecord needs
				// for editing; every other value stores the category's display name for listing.
				if (done.equals(NO_VALUE))
					list.addElement(cat1);
				else
					list.addElement(getCategoryName(base,cat1));
				list.addElement(what);
				list.addElement(note);
			}
			reader.close();
		}
		catch(Exception e) {}
	}

	/**
	 * Returns the first line of the category's file, "" when it cannot be read, and null when the
	 * file is empty.
	 */
	private String getCategoryName(String base, String name) { 
		String str1 = "";
		BufferedReader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileInFolder(base+CATEGORY,name))));
			str1 = reader.readLine();
			reader.close();
		}
		catch (Exception e) {
		}
		return str1;
	}

	private String getCategoryById(Hashtable hash, String name) { 

		String base = (String) hash.get(BASE);
		
		if (base != null)
			return getCategoryName(base,name);
		else
			return getDbField(hash,(String)hash.get(TABLE2),"Name",name);
	}

	//===============================================
	// SHOW YES FOR SELECTED PRIORITY
	//===============================================
	private String getPriorityChecked(Vector list,String n) {
		// A new record has priority 1 checked; an existing one has its stored priority checked.
		if (list == null) {
			if (n.equals("1")) return " CHECKED";
			else return "";
		}
		else if (n.equals(list.elementAt(1))) return " CHECKED";
		return "";
	}

	/**
	 * Maps each sort code to field positions (2 priority descending, 3 due date and 5 category
	 * ascending) in the same orders getOrder gives the database.
	 */
	private void sortData(Vector list,String srt) {
		if (srt.equals("1"))
			sortVector(list,2,DESC,3,ASC,5,ASC);
		else if (srt.equals("2"))
			sortVector(list,2,DESC,5,ASC,3,ASC);
		else if (srt.equals("3"))
			sortVector(list,3,ASC,2,DESC,5,ASC);
		else if (srt.equals("4"))
			sortVector(list,3,ASC,5,ASC,2,DESC);
		else if (srt.equals("5"))
			sortVector(list,5,ASC,2,DESC,3,ASC);
		else if (srt.equals("6"))
			sortVector(list,5,ASC,3,ASC,2,DESC);
		else 
			sortVector(list,2,DESC,3,ASC,5,ASC);
	}

	/**
	 * Returns one record as seven strings with the raw category id, or null when it is not found
	 * or an error occurs; in the database branch a null due date or note becomes "".
	 */
	private Vector getOneRecord(Hashtable hash, String id) {
		String base = (String) hash.get(BASE);

		Vector retVal = new Vector();
		if (base == null) {	// PERSISTENCE IS RDBMS
			Connection connection;
			PreparedStatement stmt = null;
			connection = getConnection(hash);
			if (connection != null) {
				try {
					stmt = connection.prepareStatement(
						"select Id,Priority,DueDate,Done,Category,Msg,Msg1 from "
						+ hash.get(TABLE1) + " where Id=?");
					if (stmt != null) {
						stmt.setString(1, id);
						ResultSet resultSet1 = stmt.executeQuery();
						if (resultSet1 != null) {
							String dn;
							if (resultSet1.next()) {
								retVal.addElement(resultSet1.getString(1));
								retVal.addElement(resultSet1.getInt(2)+"");
								if ( (dn=resultSet1.getString(3)) == null)
									retVal.addElement("");
								else
									retVal.addElement(dn);
								retVal.addElement(resultSet1.getString(4));
								retVal.addElement(resultSet1.getString(5));
								retVal.addElement(resultSet1.getString(6));
								if ( (dn=resultSet1.getString(7)) == null)
									retVal.addElement("");
								else
									retVal.addElement(dn);
							}
							resultSet1.close();
						}
						stmt.close();
					}
					connection.close();
				} catch (Exception e) {
				}
			}
		}
		else {
			// Passing NO_VALUE for both filters makes addFile accept the record regardless of
			// category and completion and keep the category id.
			addFile(base,id,NO_VALUE,NO_VALUE,retVal);
		}
		if (retVal.size() == 0) retVal = null;
		return retVal;
	}

	/**
	 * Pads month and day to two digits and joins the parts in the configured order so prepareDate
	 * can validate them; e.g. month "3" and day "7" become "03" and "07".
	 */
	private String getDate(String year, String month, String day, String date) {
		
		if (month.length() == 1) month = "0" + month;
		if (day.length() == 1) day = "0" + day;
		if (date.equals("0")) 
			return prepareDate(month+"/"+day+"/"+year,date);
		else
			return prepareDate(day+"/"+month+"/"+year,date);
	}

	/**
	 * Resolves name inside dir and throws IOException for "." or "..", or for a name with a
	 * directory part such as "a/b", whose parent would not be the folder itself.
	 */
	private File fileInFolder(String dir, String name) throws IOException {
		File folder = lookupFile(dir);
		File file = new File(folder, name);
		if (name == null || name.equals(".") || name.equals("..") || !folder.equals(file.getParentFile()))
			throw new IOException("Invalid file name: " + name);
		return file;
	}

	/**
	 * Absolute paths are used as given; relative ones are resolved against the web application's
	 * root directory.
	 */
	private File lookupFile(String s) {
		File file = new File(s);
        if (file.isAbsolute()) return file;
		return new File(context.getRealPath("/"), s); 
	}

	/**
	 * URL-encodes as UTF-8, so spaces become '+'; on failure the input is returned unchanged.
	 */
	private String encodeData(String s) {
		String res = s;
		try {
			res = URLEncoder.encode( s,"UTF-8");
		} catch (Exception e) {
		}
		return res;
	}
}
