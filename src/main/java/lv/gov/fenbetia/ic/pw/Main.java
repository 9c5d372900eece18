/*
 * Launches frmsal.jar as a child Java process for a URL taken from the command line, passing each
 * entry of an optional proxy.properties classpath resource as a -D system property. handleArgs
 * checks the arguments first and, when any argument contains "-l", attaches a file log; main then
 * builds the command, starts it and copies its output lines to the log until one matches a stop
 * pattern. Any failure is wrapped in an Exception and logged as severe, so main never throws.
 */
package lv.gov.fenbetia.ic.pw;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.SequenceInputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.swing.JOptionPane;

public class Main {

	private static final Logger LOG = Logger.getLogger("FrmSalWrapper (fw)");
	private static InputStream inputStream;
	
	static {
		LOG.setLevel(Level.ALL);
		// With parent handlers off and no handler attached, records are dropped, so nothing is
		// logged unless handleArgs adds the fw.log handler.
		LOG.setUseParentHandlers(false);
	}

	public static void main(String[] args) {
		String url;
		try {
			url = handleArgs(Arrays.asList(args));
			try {
				Properties prop = new Properties();
				String propFileName = "./proxy.properties"; 
				try {
					inputStream = Main.class.getClassLoader().getResourceAsStream(propFileName);
					if (inputStream != null) {
						LOG.fine("LOAD proxy config...");
						prop.load(inputStream);
						LOG.fine(getPropertyAsString(prop));
					}
				} catch(Exception e) {
					LOG.fine("No proxy settings...");
				}
				List<String> proxyConfig = new ArrayList<String>();				
				// Any "?" is removed from keys, e.g. key "http.proxyHost?" with value "h" becomes
				// "-Dhttp.proxyHost=h"; with no resource the list stays empty.
				prop.forEach((key, val) -> proxyConfig.add("-D" + key.toString().replace("?", "") + "=" + val.toString()));
				List<String> stringList = new ArrayList<String>();
				stringList.add("java"); 
				for (String value: proxyConfig) {
					stringList.add(value);
				}
				stringList.add("-jar"); 
				stringList.add("frmsal.jar");
				stringList.add("-url"); 
				stringList.add(url);
				String[] itemsArray = new String[stringList.size()];
				itemsArray = stringList.toArray(itemsArray);
				LOG.fine(Arrays.toString(itemsArray));
				// stderr is merged into stdout here, so the error stream read below yields nothing
				// and the reader sees one combined stream.
				Process ps = new ProcessBuilder(itemsArray).redirectErrorStream(true).start();
				LOG.fine("Starting SubProcess with frmsal.jar");
				LOG.fine("Successfully started");
				LOG.fine("Reading from frmsal stream");
				try (BufferedReader br = 
						new BufferedReader(
								new InputStreamReader(
										new SequenceInputStream(
												ps.getInputStream(),
												ps.getErrorStream()),
										Charset.forName("cp1251")))) {
					String line;
					while ((line = br.readLine()) != null) {
						LOG.logp(Level.INFO, "Main", "main", line);
						// stop reading once a FRM error code or the 12.2 version line shows up
						if(line.toLowerCase()
								.matches("(?i)((\\s|\\S|^)+(frm-\\d+)+(\\s|\\S|$)+)|"
										+ "((\\s|\\S|^)+(version|версия)(\\s|\\S)+12.2(\\s|\\S|$)+)")){
							// After the break the reader is closed and main returns without
							// waiting for the child to exit.
							break;
						}
					}
					LOG.fine("Reading from frmsal stream done");
				} catch (IOException e) {
					throw new Exception("IO Error while reading from subprocess stream:", e);
				}
				LOG.exiting("Main", "main");
			} catch(IOException e) {
				throw new Exception("Couldn't start subProcess \"frmsal.jar\".\n", e);
			}
		} catch (Exception e) {
			// The wrapped IOException supplies the detail appended after "because:".
			Throwable cause = e.getCause();
			LOG.severe(e.getMessage() + (cause != null ? "\t\nbecause:\t" + cause.getMessage() : ""));
		}
	}

	public static String getPropertyAsString(Properties prop) {
		StringWriter writer = new StringWriter();
		prop.list(new PrintWriter(writer));
		return writer.getBuffer().toString();
	}

	private static String handleArgs(List<String> argList) throws Exception {
		// An empty argument array is rejected before any logging setup.
		if(argList.stream().count() == 0) {
			throw new Exception("Wrong arguments count");
		} else {
			if(argList.stream().anyMatch(arg -> arg.toLowerCase().contains("-l"))){
				FileHandler fh;
				try {
					fh = new FileHandler("fw.log");
					fh.setLevel(Level.ALL);  
					fh.setFormatter(new SimpleFormatter());
					LOG.addHandler(fh);
					LOG.setLevel(Level.ALL);
					LOG.config("Log Level = ALL");
				} catch (IOException e) {
					// When the log file can't be created, a dialog is shown and the run goes on
					// without file logging.
					String[] options = {"Exit"};
					JOptionPane.showOptionDialog(null, "Could not creating log file:\t" + e.getMessage(), "Error",
							JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options , options[0]);
				}
			}
			Optional<String> op = argList.stream().filter(arg -> arg.toLowerCase().contains("http") &&
					isURL(arg)).findFirst();
			if (op.isPresent()) {
				return op.get();
			} 
			else {
				throw new Exception("Wrong arguments, correct URL not found");
			}
		}
	}

	private static boolean isURL(String urlString) {
		LOG.entering("Main", "isURL");
		LOG.fine("Checking URL:\t" + urlString);
		try {
			// The URL constructor only checks syntax and a known protocol; no connection is made.
			new URL(urlString);
			LOG.fine("URl is OK");
			LOG.exiting("Main", "isURL");
			return true;
		} catch (MalformedURLException e) {
			LOG.severe("URl is not OK");
			LOG.exiting("Main", "isURL");
			return false;
		}
	}
}
