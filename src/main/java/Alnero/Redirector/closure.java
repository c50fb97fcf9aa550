/*
 * Holds the working state for one numbered closure (`id`) on a device folder: its `_c.txt` file,
 * its `eFile` records, the previous and current `_d.txt` files, and an `errorCode`. `LocateCFile`
 * needs `cPath`, `date` and `id` set first, and `setDate` supplies the first two.
 * `functions.LocateEfiles` then reads `cFolder`, `id` and `dailySigns` to fill `eFiles` and
 * `dPrevious`, and sorts them. `construct_D_File` needs `cFile`, and it derives the `_d` and `_su`
 * paths from it. Failures are reported through `errorCode` instead of exceptions, and `eData`
 * collects each record's content plus the resulting signature.
 */
package Alnero.Redirector;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class closure {
	public File cFolder;
	public String cPath;
	public File sFile;
	public File cFile;
	public File dPrevious; 
	public String dPrevious_Data;
	public File dCurrent;
	public String dCurrent_Data;
	public ArrayList<eFile> eFiles = new ArrayList<>();
	public ArrayList<String> eData = new ArrayList<>();
	public int id;
	public int dailySigns;	
	public int totalSigns;
	public int errorCode = 0;
	public String date;
	public String time;

	/**
	 * Looks first in `cPath` itself for exactly one `_c.txt` with this `id`. If there is none, it
	 * parses `date` as dd/MM/yyyy and tries a yyMMdd subfolder, then a yyyyMMdd one; for example
	 * 05/03/2021 gives 210305, then 20210305. `cPath` and `cFolder` are left on the last subfolder
	 * tried, even if that subfolder does not exist.
	 */
	public void LocateCFile(){
		this.cFile = functions.LocateCtxt(this.cPath, this.id);
		if (this.cFile==null){
			try {
				Date folderDate=new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(this.date);
				String basePath = this.cPath;
				this.cPath = basePath+functions.GetOSeperator()+new SimpleDateFormat("yyMMdd").format(folderDate);
				this.cFolder = new File(this.cPath);
				if (this.cFolder.exists()){
					this.cFile = functions.LocateCtxt(this.cPath, this.id);
				}else{
					this.cPath = basePath+functions.GetOSeperator()+new SimpleDateFormat("yyyyMMdd").format(folderDate);
					this.cFolder = new File(this.cPath);
					if (this.cFolder.exists()){
						this.cFile = functions.LocateCtxt(this.cPath, this.id);
					}
				}
			} catch (ParseException e) {
			}
			// Also reached when `date` fails to parse, because the empty catch leaves `cFile`
			// null. The 31-character name check below only runs on this fallback path, so a direct
			// hit in `cPath` skips it.
			if (cFile==null){
				this.errorCode=14;
			}else{
				if (cFile.getName().length() != 31){
					this.errorCode=5;
				}
			}			
		}
	}
	
	/**
	 * Resets `cPath` and `cFolder` to the base folder, so the subfolder search in `LocateCFile`
	 * starts from here.
	 */
	public void setDate(String date, String path){		
		this.cPath=path;
		this.cFolder = new File(this.cPath);
		this.date=date;
	}
	
	/**
	 * Rebuilds the list by taking, for each i from 1 to the size, every record whose field 5
	 * equals i. For example, field values 3, 1, 2 come out in the order 1, 2, 3. The `errorCode`
	 * test comes first, so records that failed parsing never have their fields indexed.
	 */
	public void sortEfiles(){
		ArrayList<eFile> NewList = new ArrayList<eFile>();
		for (int i = 1; i <= eFiles.size(); i++) {
			for (eFile ef : eFiles) {
				if (ef.errorCode==0 && Integer.parseInt(ef.EcontaintsArray[5])==i){
					NewList.add(ef);
				}
			}
		}
		// A record with an error, or one whose index falls outside 1..size, makes the counts
		// differ, and then the original order is kept.
		if (NewList.size() == eFiles.size()){
			this.eFiles=NewList;
		}
	}
	
	/**
	 * Concatenates each record's sha1 line, followed by the previous `_d` content, into a
	 * temporary file beside the `_c` file, then reads it back and decodes it as hex. When no
	 * `_d.txt` exists yet, it SHA-1 hashes those bytes, writes the digest to the `_d.txt` and
	 * returns it. Returns null with `errorCode` 3 or 45 on failure.
	 */
	public String construct_D_File(){
		ArrayList<String> LinesToAdd = new ArrayList<>();		
		for (eFile efile : eFiles) {
			LinesToAdd.add(efile.Esha1);
			eData.add(efile.Econtaints);
		}
		if (dPrevious_Data!=null){
			LinesToAdd.add(dPrevious_Data);
		}	
		String newsig = null;
		ArrayList<String> NewDSig = new ArrayList<>();
		// Both paths come from replacing `_c.txt` in the located file's path, so `LocateCFile`
		// must have set `cFile` before this call.
		dCurrent = new File(cFile.getAbsolutePath().replace("_c.txt", "_d.txt"));
		sFile = new File(cFile.getAbsolutePath().replace("_c.txt", "_su.txt"));
		File dtemppath = new File(dCurrent.getParent()+functions.GetOSeperator()+"_d_tmp.txt");
		String containts = null; 
		try {
			newsig = "";
			file.writeToFile(dtemppath, LinesToAdd, true);
			containts = file.readFile(dtemppath);			
			if (containts == null) {
				this.errorCode=3;
				dtemppath.delete();
				System.gc();
				return null;
			}
			// Removes both CRLF and the platform separator so that the hex text is one continuous
			// string before decoding.
			containts=containts.replace("\r\n", "");
			containts=containts.replace(System.getProperty("line.separator"), "");
			byte[] hexbytes = null;
			try {
				hexbytes=file.hexToByte(containts);
			} catch (Exception ex) {
				this.errorCode=45;
				return null;
			}
			// A non-empty existing `_d.txt` is reused rather than recomputed. If it contains its
			// own file name, that name is stripped and the file is rewritten.
			if (dCurrent.exists()) {
				String currentData = file.readFile(dCurrent);
				if (!currentData.isEmpty()) {
					dtemppath.delete();
					System.gc();
					NewDSig.add(currentData);
					if (currentData.contains(dCurrent.getName())) {
						currentData = currentData.replace(dCurrent.getName(),"");
						ArrayList<String> stringList = new ArrayList<>();
						stringList.add(currentData);
						file.writeToFile(dCurrent, stringList, true);
					}
					// 40 characters is the length of a hex SHA-1 digest.
					if (currentData.length() > 40){
						this.errorCode=45;
					}
					eData.add(currentData);
					return  currentData;
				}else{
					// After an empty `_d.txt` is deleted, control falls through to the write below
					// with nothing to add, and the method returns the empty `newsig`.
					dCurrent.delete();
				}
			} else {
				newsig = file.toSHA1(hexbytes,false);
				NewDSig.add(newsig);
				eData.add(newsig);
			}
			file.writeToFile(dCurrent, NewDSig,true);
			dtemppath.delete();
			System.gc();
			return newsig;
		} catch (IOException e) {
			this.errorCode=3;
		}
		return null;
	}
	
}
