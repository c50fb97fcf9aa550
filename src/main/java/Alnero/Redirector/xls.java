/*
 * Turns ";"-separated text lines into a sheet of an HSSF (.xls) workbook. The setters configure
 * the input lines, output path and mode, and exportXLS then builds the workbook and saves it.
 */
package Alnero.Redirector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class xls {
	ArrayList<String> input = new ArrayList<String>();
	String outputFile = null;
	boolean createMaster = false;
	boolean xReport = false;

	public void setInput(ArrayList<String> Input){
		input = Input;
	}
	public void setOutputFile(String OutputFile){
		outputFile = OutputFile;
	}
	public void setCreateMaster(boolean CreateMaster){
		createMaster = CreateMaster;
	}
	public void setXReport(){
		xReport = true;
	}

	// one row a line, one cell a ";" field; a master is a new workbook, else the sheet is added to the existing one
	public void exportXLS() throws IOException{
		File out = new File(outputFile);
		// Without createMaster, an existing file is loaded and the new sheet is added after its
		// sheets; otherwise the file is replaced by a workbook holding only this sheet.
		HSSFWorkbook book = (!createMaster && out.exists()) ? new HSSFWorkbook(new FileInputStream(out)) : new HSSFWorkbook();
		// POI rejects a duplicate sheet name, so a loaded workbook that already has "X Report"
		// makes this throw.
		Sheet sheet = xReport ? book.createSheet("X Report") : book.createSheet();
		for (int r = 0; r < input.size(); r++){
			Row row = sheet.createRow(r);
			// split drops trailing empty fields: "a;;b;;" gives three cells, a, empty and b.
			String[] fields = input.get(r).split(";");
			for (int f = 0; f < fields.length; f++){
				Cell cell = row.createCell(f);
				// Numeric fields are stored as doubles, so "12.5" becomes the number 12.5 and not
				// text.
				if (functions.isNumeric(fields[f])){
					cell.setCellValue(Double.parseDouble(fields[f]));
				}else{
					cell.setCellValue(fields[f]);
				}
			}
		}
		// The workbook is already read into memory, so the same path can now be reopened and
		// overwritten.
		FileOutputStream stream = new FileOutputStream(out);
		book.write(stream);
		stream.close();
		book.close();
	}
}
