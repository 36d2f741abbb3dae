package de.ixnelin.dc.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JOptionPane;

public class Config
{
	private static Map<String, String> pref = new HashMap<String, String>();

	static {
		// Default values
		setDefault();
		// Defaults are set first, then lines from the file override them, then save() writes the
		// merged map back.
		BufferedReader in = null;
		try {
			// Read persistent values
			try {
				in = new BufferedReader (new FileReader (getFile()));
			} catch (IOException ex) {
				System.err.println("Cannot read or create config. Skip config file.");
				ex.printStackTrace();
			}
			if (in!=null) {
				int count=1;
				while (true) {
					String line = "???";
					try {
						line = in.readLine();
						if (line == null) {
							break;
						}
						// syntax: key=value
						int eqSign = line.indexOf('=');
						// A line without '=' gives eqSign -1, so substring throws; the catch below
						// logs it and skips the line.
						String key = line.substring(0, eqSign).trim();
						String value = line.substring(eqSign+1).trim();
						// A value that is a single quote character passes both tests, and
						// substring(1,0) throws, so that line is skipped too.
						if (value.startsWith("\"") && value.endsWith("\"")) {
							value=value.substring(1,value.length()-1);
						}
						pref.put(key, value);
					} catch (Exception e) {
						System.err.println("Cannot read or parse config line "+count+": '"+line+"'. Skipping");
						e.printStackTrace();
					}
					count++;
				}
				in.close();
			}

			// Write defaults + persistent values to file
			save();
		} catch (Exception ex) {
			// errors are ignored
		}
	}

	private static void setDefault() {
		// A null default is saved as "key=" and read back as "", which get() turns into null
		// again.
		pref.put("gpg.defaultkey", null);
		pref.put("gpg.command", "gpg"); 
		pref.put("server.url",     "http://dc-server.example:3000");
		pref.put("checkforupdates", "true");
		pref.put("user.timezone", "Europe/Berlin");
	}

	/**
	 * On first creation save() calls getFile() again, but the file exists by then, so this does
	 * not recurse further.
	 */
	private static File getFile() throws IOException {
		File f = new File(configFileName());
		if(!f.exists()) {
			f.createNewFile(); // throws IOException if unsuccessful
			// Rewrite defaults
			save();
			JOptionPane.showMessageDialog(null, "A new config file has been created at "+f);
		}
		return f;
	}

	/**
	 * Rewrites the whole file in HashMap order, so lines that failed to parse are dropped on the
	 * next save.
	 */
	private static void save() {
		try {
			PrintWriter out = new PrintWriter(new FileWriter(getFile()));
			for (Map.Entry<String,String> e : pref.entrySet()) {
				// syntax: key=value
				out.println(e.getKey()+"="+(e.getValue()!=null?e.getValue():""));
			}
			out.close();
		} catch(IOException e) {
			System.err.println("Could not save config preferences.");
			e.printStackTrace();
		}
	}

	/**
	 * returns the value of a config key or default if the value is null
	 */
	public static String get(String key, String def) {
		String v = get(key);
		if(v!=null)
			return v;
		else
			return def;
	}
	
	/**
	 * returns the value of a config key or null
	 */
	public static String get(String key) {
		// A non-empty system property with the same key takes precedence over the file value.
		String v = null;
		// Gets system properties
		try {
			v = System.getProperty(key);
		} catch(SecurityException e) {
			// if this does not work, we simple use the pref table
		}
		// return config value or default value
		if(v == null || v.equals("")) v = pref.get(key);
		// Force null
		if("".equals(v)) v=null;
		return v;
	}

	/**
	 * An absent or empty key gives parseBoolean(null), which is false.
	 */
	public static boolean is(String key) {
		return Boolean.parseBoolean(get(key));
	}

	/** 
	 * Set a config key/value pair
	 * Values can not contain newlines and '='. They will be replaced
	 * with underscore.
	 */
	public static void put(String key, String value) {
		// Keys are rejected while values are sanitised, because a bad key cannot be repaired
		// without changing its identity.
		if(key.contains("=") || 
				key.contains("\n") ||
				key.contains("\r")) {
			throw new IllegalArgumentException("Preference keys may not contain equal sign or CR/LF.");
		}
		if(value==null)
			pref.remove(key);
		else {
			value = value.replace('=','_');
			value = value.replace('\n','_');
			value = value.replace('\r','_');
			pref.put(key,value);
		}
		save();
	}

	public static void put(String key, boolean value) {
		// false removes the key instead of storing "false"; is() reads both the same way.
		put(key, value?Boolean.toString(value):null);
	}

	public static Set<String> keySet() {
		// Read-only view of the live map, so later put() calls show through it.
		return Collections.unmodifiableSet(pref.keySet());
	}

	/**
	 * The name of the config file
	 */
	public static String configFileName() {
		// The config is a single file named .dc in the user's home directory.
		return System.getProperty("user.home")
			+ File.separator
			+ ".dc";
	}
}
