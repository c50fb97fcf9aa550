/*
 * Holds the outcome of one run in static fields, set through the setters, and records it. Each
 * write prints the error to standard output when the run failed. When a folder path is set, it
 * also appends one timestamped line, ending in OK or the error, to the log file there.
 */
package Alnero.Redirector;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class logger {
	static String path = null;
	static int z = 0;
	static String c = null;
	static boolean success = false;
	static String error = null;

	public static void setPath(String Path){
		path = Path;
	}
	public static void setz(int Z){
		z = Z;
	}
	public static void setC(String C){
		c = C;
	}
	public static void setSuccess(boolean Success){
		success = Success;
	}
	public static void setError(String Error){
		error = Error;
	}

	public static void writeLog(){
		write(z+";"+c);
	}

	public static void writePartialUploadLog(){
		write("partial upload");
	}

	// prints the error and appends one line to ezprocsyn.log in the device folder
	private static void write(String what){
		if (!success){
			System.out.println(error);
		}
		// With no path set, the run is reported only on the console.
		if (path == null){
			return;
		}
		ArrayList<String> line = new ArrayList<String>();
		// With z=5, c="A1" and success, the line reads "<timestamp>;5;A1;OK".
		line.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())+";"+what+";"+(success ? "OK" : error));
		// The empty element makes the entry end with a separator, so the next appended entry
		// starts on a new line.
		line.add("");
		try {
			file.writeToFile(new File(path+functions.GetOSeperator()+"ezprocsyn.log"), line, false);
		} catch (IOException e) {
			System.err.println("Cannot Write ezprocsyn.log: "+e.getMessage());
		}
	}
}
