/*
 * Static helpers that find, move and report on a device's files, whose names carry fields at fixed
 * character positions. Positions 0–11 hold the serial, and 11–17 name the per-day subfolder. The
 * four characters at 17–21 (`e` files) or 21–25 (`c` and `d` files) hold the closure number
 * compared with `closure.id`. `SortAllFiles` moves loose files into day subfolders, and
 * `LocateEfiles` scans around each closure's `c` folder, passing every file to
 * `ParseEfileToClosure`. The `Locate*txt` methods return a single matching file, and `XReport`
 * totals edata.txt records into report.xls.
 */
package Alnero.Redirector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class functions {
	/**
	 * Accepts anything `Double.parseDouble` accepts, so "1e3" and "NaN" also return true.
	 */
	public static boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
	
	public static String GetOSeperator(){
		String OS = (System.getProperty("os.name")).toLowerCase();
		String OSseperator = "/";
		if (OS.indexOf("win") >= 0) {
			OSseperator = "\\";		
		}
		return OSseperator;
	}
	
	public static void copyFileUsingStream(File source, File dest) throws IOException {
	    InputStream is = null;
	    OutputStream os = null;
	    try {
	        is = new FileInputStream(source);
	        os = new FileOutputStream(dest);
	        byte[] buffer = new byte[1024];
	        int length;
	        while ((length = is.read(buffer)) > 0) {
	            os.write(buffer, 0, length);
	        }
	    } finally {
	        if (is != null) is.close();
	        if (os != null) os.close();
	    }
	}
	/**
	 * An `e` file counts only if its name is 31 characters, ends in `_e.txt` and has this
	 * closure's number at 17–21. A `d` file is taken as `dPrevious` when its number at 21–25 is
	 * `id` minus 1, and its own file name is removed from the stored content.
	 */
	public static void ParseEfileToClosure(closure closure,File childfile){
		if (childfile.getName().endsWith("_e.txt") && childfile.getName().length()==31){
			if (Integer.parseInt(childfile.getName().substring(17, 21)) == closure.id){
				eFile efile = new eFile();
				efile.construct(childfile);
				closure.eFiles.add(efile);
			}
		}	
		if ((closure.id>1) && childfile.getName().endsWith("_d.txt")){
			if (closure.id-1 == Integer.parseInt(childfile.getName().substring(21, 25))){
				closure.dPrevious=childfile;
				try {
					closure.dPrevious_Data=file.readFile(childfile);
					String filename = childfile.getName();
					if (closure.dPrevious_Data.contains(filename)){
						closure.dPrevious_Data=closure.dPrevious_Data.replace(filename, "");
					}
				} catch (IOException e1) {
					closure.errorCode=26;
				}
			}
		}
	}
	/**
	 * Scans the parent of the closure's folder unless that folder is the device root. So when
	 * `LocateCFile` moved into a day subfolder, all sibling day folders are searched, one
	 * directory level deep, in reverse `listFiles` order. A final count that differs from
	 * `dailySigns` sets `errorCode` 15.
	 */
	public static void LocateEfiles(ArrayList<closure> closures, String DeviceRootPath) {
		for (closure closure : closures) {
			String searchPath =  closure.cFolder.getPath();			
			if (!searchPath.equals(DeviceRootPath)){
				searchPath =closure.cFolder.getParent();	
			}
			File parent = new File(searchPath);
			File[] entries = parent.listFiles();
			for (int i = entries.length - 1; i >= 0; i--) {
				File file = entries[i];			
				if (file.isDirectory()) {
					for (File childfile : file.listFiles()) {		
						ParseEfileToClosure(closure,childfile);
					}
				}else{					
					ParseEfileToClosure(closure,file);
				}
				// Stops early only once both the `e` count and the previous `d` file are
				// satisfied. For `id` 1, `dPrevious` stays null, so the whole tree is scanned.
				if ((closure.dailySigns<=closure.eFiles.size()) && (closure.dPrevious!=null)){
					break;
				}
			}
			if (closure.dailySigns!=closure.eFiles.size()){
				closure.errorCode=15;
			}
			if (closure.eFiles.size()>0){
				closure.sortEfiles();
			}
		}
		

	}	
	/**
	 * Moves each file with one of the listed suffixes into a subfolder named by name characters
	 * 11–17 under `path`. On Linux, `_d` files are left where they are.
	 */
	public static boolean SortAllFiles(String path, String DeviceName, int zorder){
		File loc = new File(path);
		boolean unix=isUnix();
		if (loc.isDirectory()) {
			for (final File entry : loc.listFiles()) {
				if (entry.isFile()) {
					String Name = entry.getName();
					// if file ends with:
					if (Name.endsWith("_a.txt") || Name.endsWith("_b.txt")
							|| Name.endsWith("_e.txt") || Name.endsWith("_s.xls")
							|| Name.endsWith("_s.txt") || Name.endsWith("_d.txt")) {
						try {
							if (unix){
								if (Name.endsWith("_d.txt")){
									continue;
								}
							}
							// validates that the name carries a numeric Z
							Integer.parseInt(Name.substring(17, 21));
							String DateFolder = Name.substring(11, 17);
							DateFolder = path + GetOSeperator() + DateFolder;
							if (file.CreateFolder(path, Name.substring(11, 17))) {
								String NewLocation = DateFolder + GetOSeperator() + Name;
								File fileToMove = new File(NewLocation);
								entry.renameTo(fileToMove);
							}
						}catch (Exception ex){
							return false;
						}
					}
				}
			}
			return true;
		}
		return true;
	}
	/**
	 * Keeps the edata.txt records that parse without error. When both dates are given it filters
	 * by date, inclusive at both ends, and otherwise by z between `closureFrom` and `closureTo`
	 * inclusive. It then sums fields 11–20 across the kept records; for example, field 11 values
	 * 1.5 and 2 start the totals with "3.5;". A missing file, or a failure opening it, reports
	 * `DropError` 33.
	 */
	public static void XReport(int closureFrom, int closureTo, String path, Date FromDate, Date ToDate){
		ArrayList<String> eData= new ArrayList<>();			
		File edataFile = new File(path+functions.GetOSeperator()+"edata.txt");
		if ((edataFile.exists()) && (!edataFile.isDirectory())){	
			BufferedReader br = null;
			try{
				String sCurrentLine;
				br = new BufferedReader(new FileReader(edataFile));	
				ArrayList<eFile> eFiles = new ArrayList<>();
				while ((sCurrentLine = br.readLine()) != null) {
					eFile file = new eFile();
					file.construct(sCurrentLine);
					if (file.errorCode>0) continue;
					boolean addfile = false;
					if ((FromDate!=null) && (ToDate!=null)){
						if ((file.date.after(FromDate) && file.date.before(ToDate)) || (file.date.equals(FromDate) || file.date.equals(ToDate))){
							addfile = true;
						}
					}else{
						if ((file.z>=closureFrom) && (file.z<=closureTo)){
							addfile = true;
						}				
					}
					if (addfile){
						eFiles.add(file);
						eData.add(file.Econtaints);
					}
				}
				String retVal = "";
				for (int i = 11; i <= 20; i++) {
					Double sum =0.0;
					for (eFile file : eFiles) {
						sum += Double.parseDouble(file.EcontaintsArray[i]);
					}
					retVal+=sum;
					retVal+=";";
				}
				System.out.print(retVal);
				xls excel = new xls();
				eData.add(";");
				// The eleven "*" fields fill columns 0–10, so each total sits under the field it
				// sums.
				eData.add("*;*;*;*;*;*;*;*;*;*;*;"+retVal); //totals row
				excel.setCreateMaster(true);
				excel.setInput(eData);
				excel.setOutputFile(path+functions.GetOSeperator()+"report.xls");
				excel.setXReport();
				excel.exportXLS();
			} catch (FileNotFoundException e) {
				StartForm.DropError(33,path);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (br != null)br.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}			
		}else{
			StartForm.DropError(33,path);
		}		
	}
	/**
	 * Returns the single `_c.txt` whose characters 21–25 parse to `zorder`. A second match, a
	 * missing directory or no match gives null. Names that are too short or non-numeric are
	 * skipped by the empty catch.
	 */
	public static File LocateCtxt(String path,int zorder){
		File loc = new File(path);
		File out=null;
		int hits=0;
		if (loc.isDirectory()) {
			for (final File file : loc.listFiles()) {
				if (file.isFile()) {
					if (file.getName().endsWith("_c.txt")) {
						try {
							int tempZ = Integer.parseInt(file.getName().substring(21, 25));
							if (tempZ == zorder) {
								if (hits!=1){
									out = file;
									hits++;
								}else{
									return null;
								}
							}
						} catch (Exception ex) {
						}
					}
				}
			}
			return out;
		}
		return null;
	}	
	/**
	 * Same search over `_d.txt` files, but for `zorder` minus 1; `zorder` 1 has no predecessor, so
	 * it returns null.
	 */
	public static File LocatePrevDtxt(String path, int zorder){
		File out=null;
		if (zorder==1){
			return out;
		}
		zorder=zorder-1;
		File loc = new File(path);
		int hits=0;
		if (loc.isDirectory()) {
			for (final File file : loc.listFiles()) {
				if (file.isFile()) {
					if (file.getName().endsWith("_d.txt")) {
						try {
							int tempZ = Integer.parseInt(file.getName().substring(21, 25));
							if (tempZ == zorder) {
								if (hits!=1){
									out = file;
									hits++;
								}else{
									return null;
								}
							}
						} catch (Exception ex) {
						}
					}
				}
			}
			return out;
		}		
		return null;
	}
	/**
	 * Same as `LocatePrevDtxt` except that it matches `zorder` itself; it also returns null for 1.
	 */
	public static File LocateDtxt(String path, int zorder){
		File out=null;
		if (zorder==1){
			return out;
		}
		File loc = new File(path);
		int hits=0;
		if (loc.isDirectory()) {
			for (final File file : loc.listFiles()) {
				if (file.isFile()) {
					if (file.getName().endsWith("_d.txt")) {
						try {
							int tempZ = Integer.parseInt(file.getName().substring(21, 25));
							if (tempZ == zorder) {
								if (hits!=1){
									out = file;
									hits++;
								}else{
									return null;
								}
							}
						} catch (Exception ex) {
						}
					}
				}
			}
			return out;
		}		
		return null;
	}	
	/**
	 * Deletes leftover `_d_tmp.txt` files and renames `_su.txt` to `_s.txt`, with each entry in
	 * its own try so that one failure does not stop the rest.
	 */
	public static void cleanup(File dFolder){
		File[] tmpList = dFolder.listFiles();
		  for (int i=0;i<=tmpList.length;i++) {
			try {
				if (tmpList[i].isFile()){
					if (tmpList[i].getName().endsWith("_d_tmp.txt")){
						tmpList[i].delete();
					}	
					if (tmpList[i].getName().endsWith("_su.txt")){
						tmpList[i].renameTo(new File(tmpList[i].getAbsolutePath().replace("_su.txt", "_s.txt")));
					}					
				}
			} catch (Exception e) {}
		  }
	}
	public static String GetZnumberFromCfile(File file){		
		return file.getName().substring(21, 25);
	}
	public static String GetSerialFromCfile(File file){		
		return file.getName().substring(0, 11);
	}
	public static String getOS(String startup) {
		String OS = (System.getProperty("os.name")).toLowerCase();
		if (OS.indexOf("win") >= 0) {
			startup = startup.replace("$os", "(Win)");
		} else {
			startup = startup.replace("$os", "(Unix)");
		}
		return startup;
	}	
	/**
	 * Matches only "nux", so macOS counts as neither Unix here nor Windows in `GetOSeperator`.
	 */
	public static boolean isUnix() {
		String OS = (System.getProperty("os.name")).toLowerCase();
		if (OS.indexOf("nux") >= 0) {
			return true;
		} else {
			return false;
		}
	}	
	/**
	 * `contentEquals` compares the whole argument, so only a bare three-letter string matches, not
	 * a full serial.
	 */
	public static boolean CheckLicense(String DeviceSerial){
		String DeviceFirstThree = DeviceSerial;
		if (DeviceFirstThree.contentEquals("DLH")){
			return true;		
		}else if (DeviceFirstThree.contentEquals("FGB")){
			return true;
		}else if (DeviceFirstThree.contentEquals("EPK")){
			return true;
		}else if (DeviceFirstThree.contentEquals("SYN")){
			return true;
		}else if (DeviceFirstThree.contentEquals("FFY")){
			return true;
		}else if (DeviceFirstThree.contentEquals("EKY")){
			return true;
		}else if (DeviceFirstThree.contentEquals("EZY")){
			return true;
		}else if (DeviceFirstThree.contentEquals("EXY")){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * On a parse failure it prints the trace and returns the current time, so a bad record date
	 * lands on today in date filtering.
	 */
	public static Date ParseDate(String dstring){
		DateFormat dformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		try {
			return dformat.parse(dstring);
		} catch (ParseException e) {
			e.printStackTrace();
			return new Date();
		}
		
	}
}
