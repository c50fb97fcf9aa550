/*
 * Runs ezprocsyn as a separate JVM through ProgramRun and checks exit codes, console output and
 * the files it leaves in a copy of the sample device. setUp gives each test its own work folder,
 * device copy and settings.xml, so tests share nothing. Within a test, later runs see what earlier
 * runs wrote to the device folder and ezprocsyn.xml, so the order of runs matters: a repeated run
 * finds no new closure, and a run that failed has created none.
 */
package Alnero.Redirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClosureJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ProgramRun program;
	String p;

	@Before
	public void setUp() throws Exception {
		// ProgramRun copies the sample device under the new folder and writes settings.xml there;
		// the child process runs in that folder.
		program = new ProgramRun(tmp.newFolder());
		p = program.device.getPath();
	}

	@Test
	public void closureFilesAreMadeOnceForEachNewClosure() throws Exception {
		// Replacing waitseconds 10 with 1 keeps the -wait pause to about one second, which the
		// timing assertion below measures as at least 1000 ms.
		program.settings("<waitseconds>10", "<waitseconds>1");
		long start = System.currentTimeMillis();
		// Passing program.output as the message shows the child's console whenever the exit code
		// is not the expected one.
		assertEquals(program.output, 0, program.run("-d", "SYN00000001", "-z", "1", "-p", p, "-wait"));
		assertTrue("-wait pauses waitseconds", System.currentTimeMillis() - start >= 1000);
		assertTrue(program.output.contains("Files Created For Closure(z): 2"));

		// Each closure has two e.txt files, named by closure number then a counter; read picks the
		// device file whose name ends with the suffix.
		String e1 = program.read("00010001_e.txt"), e2 = program.read("00010002_e.txt");
		String e3 = program.read("00020001_e.txt"), e4 = program.read("00020002_e.txt");
		// A d.txt is SHA-1 over the bytes of the concatenated hex signatures, the text after the
		// last ';' of each e line. Closure 2 also appends closure 1's d, so every d.txt depends on
		// the one before it.
		String d1 = ProgramRun.sha1(ProgramRun.signature(e1) + ProgramRun.signature(e2));
		String d2 = ProgramRun.sha1(ProgramRun.signature(e3) + ProgramRun.signature(e4) + d1);
		assertEquals(d1, program.read("0001_d.txt"));
		assertEquals(d2, program.read("0002_d.txt"));
		String n = System.lineSeparator();
		// An s.txt holds the closure's e lines and then its d, each followed by the platform line
		// separator.
		assertEquals(e3 + n + e4 + n + d2 + n, program.read("0002_s.txt"));
		assertTrue(program.read("ezprocsyn.xml").contains("<last_created>2</last_created>"));
		assertEquals("0", program.read("ezprocsyn.result"));
		assertTrue(program.read("ezprocsyn.log").contains("SYN0000000126121123000002_c.txt;OK"));

		// The same run again finds no new closure, because ezprocsyn.xml already records
		// last_created 2, and exits 129.
		assertEquals(129, program.run("-d", "SYN00000001", "-z", "1", "-p", p));
		assertTrue(program.output.contains("Nothing To Upload"));
	}

	@Test
	public void missingOrBrokenETxtStopsTheRunUnlessMissingIsIgnored() throws Exception {
		// This e line has only three ';' where 22 are required, so the run stops with 108 before
		// creating anything.
		Files.writeString(program.find("00020002_e.txt"), "094014201;000000000;;SYN00000001");
		assertEquals(program.output, 108, program.run("-d", "SYN00000001", "-z", "1", "-p", p));
		assertTrue(program.output.contains("E File SYN0000000126121100020002_e.txt Doesn't Have 22 Delimiters"));
		// Once the file is gone the run fails instead on the count of e files (115); -i lets the
		// run go on, and closure 2 is then created from its single file.
		Files.delete(program.find("00020002_e.txt"));
		assertEquals(115, program.run("-d", "SYN00000001", "-z", "1", "-p", p));
		assertTrue(program.output.contains("Closure 2 Has 1 e.txt Files While 2 Are Expected"));
		assertEquals(program.output, 0, program.run("-d", "SYN00000001", "-z", "1", "-p", p, "-i"));
		assertTrue(program.output.contains("Files Created For Closure(z): 2"));
	}

	@Test
	public void xReportSumsEdataByZOrDateAndWritesReportXls() throws Exception {
		// "-x 2" reports closure 2: the sums appear in one ';' separated output line, and row 5,
		// column 20 of the "X Report" sheet holds the same 73.63.
		assertEquals(program.output, 0, program.run("-d", "SYN00000001", "-z", "1", "-x", "2", "-p", p));
		assertTrue(program.output, program.output.contains(";0.91;0.0;0.0;73.63;"));
		Sheet sheet = new HSSFWorkbook(new FileInputStream(program.find("report.xls").toFile())).getSheet("X Report");
		assertEquals(6, sheet.getPhysicalNumberOfRows());
		assertEquals(73.63, sheet.getRow(5).getCell(20).getNumericCellValue(), 0.001);

		// A trailing empty line in edata.txt must not break the date-range report.
		Files.writeString(program.find("edata.txt"), "\n", StandardOpenOption.APPEND);
		assertEquals(program.output, 0, program.run("-d", "SYN00000001", "-z", "1", "-FromDate", "2026/12/11 00:00:00", "-ToDate", "2026/12/11 23:59:59", "-p", p));
		assertTrue(program.output, program.output.contains(";0.26;0.0;0.0;30.78;"));

		// -x as the last argument, with no value after it, still exits 0.
		assertEquals(program.output, 0, program.run("-d", "SYN00000001", "-z", "1", "-p", p, "-x"));

		// Without edata.txt the report run exits 133.
		Files.delete(program.find("edata.txt"));
		assertEquals(133, program.run("-d", "SYN00000001", "-z", "1", "-x", "2", "-p", p));
	}

	@Test
	public void sortingMovesFilesIntoDayFoldersFromSettingsOrSortFlag() throws Exception {
		// Sorting is switched on once through settings.xml and once, in a second independent work
		// folder, through -sort with the shipped settings.
		program.settings("<sortfiles>0", "<sortfiles>1");
		assertEquals(program.output, 0, program.run("-d", "SYN00000001", "-z", "1", "-p", p));
		assertSorted(program);

		ProgramRun flagged = new ProgramRun(tmp.newFolder());
		assertEquals(flagged.output, 0, flagged.run("-d", "SYN00000001", "-z", "1", "-p", flagged.device.getPath(), "-sort"));
		assertSorted(flagged);
	}

	/**
	 * e and s files move into the 261211 folder under the device, while d.txt stays in the device
	 * folder.
	 */
	private void assertSorted(ProgramRun run) {
		File day = new File(run.device, "261211");
		assertTrue(new File(day, "SYN0000000126121100020002_e.txt").exists());
		assertTrue(new File(day, "SYN0000000126121123000002_s.txt").exists());
		assertTrue("d.txt stays on Unix", new File(run.device, "SYN0000000126121123000002_d.txt").exists());
	}

	@Test
	public void helpTextWithFewerThanTwoArguments() throws Exception {
		// A single argument prints the syntax help and still exits 0.
		assertEquals(0, program.run("-d"));
		assertTrue(program.output.contains("syntax :java -jar ezprocsyn.jar"));
	}

	@Test
	public void deviceFolderComesFromSettingsWithoutP() throws Exception {
		// Without -p the device folder is taken from settings.xml; reading d.txt from the
		// ProgramRun device copy shows that settings.xml points there. 40 characters is the hex
		// length of a SHA-1 digest.
		assertEquals(program.output, 0, program.run("-d", "SYN00000001", "-z", "1"));
		assertTrue(program.read("0002_d.txt").length() == 40);
		// A serial with no entry in settings.xml exits 131.
		assertEquals(131, program.run("-d", "SYN00000009", "-z", "1"));
		assertTrue(program.output.contains("Cannot Find Device SYN00000009 Inside settings.xml"));
	}
}
