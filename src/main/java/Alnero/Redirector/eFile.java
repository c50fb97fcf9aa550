/*
 * Parses one semicolon-separated record in one of two shapes. Read from an `_e.txt` file, it has
 * 23 fields with the sha1 in field 22. Taken as a line of edata.txt, it has 25 fields with the
 * sha1 in field 24, z in field 7 and a date in field 4. Any failed check sets `errorCode` and
 * stops, leaving later fields null.
 */
package Alnero.Redirector;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class eFile {
	public File eFile;
	public String Econtaints;
	public String Esha1;
	private String CalculatedSHA1;
	public String[] EcontaintsArray;	
	public int errorCode=0;
	public int z=0;
	public Date date;	
	
	public void construct(File ef){
		try {
			this.eFile=ef;
			this.Econtaints=file.readFile(ef);
		} catch (IOException e) {
			errorCode=6;
			return;
		}
		this.EcontaintsArray = this.Econtaints.split(";");
		if (this.EcontaintsArray.length != 23){
			errorCode=8;
			return;
		}
		if (this.EcontaintsArray[4].length()!=12){
			errorCode=22;
			return;
		}
		this.Esha1=this.EcontaintsArray[22];
		
		StringBuilder sbb = new StringBuilder(); 
		for ( int i=0; i<EcontaintsArray.length-1; i++) {
			sbb.append(EcontaintsArray[i]);
		}
	}	
	public void construct(String ec){
		this.Econtaints=ec;
		this.EcontaintsArray = this.Econtaints.split(";");
		if (this.EcontaintsArray.length != 25){
			errorCode=8;
			return;
		}
		this.Esha1=this.EcontaintsArray[24];
		// A non-numeric field 7 throws out of `construct`, while a bad date silently becomes the
		// current time via `functions.ParseDate`.
		this.z=Integer.parseInt(this.EcontaintsArray[7]);
		this.date=functions.ParseDate(this.EcontaintsArray[4]);
	}	
}
