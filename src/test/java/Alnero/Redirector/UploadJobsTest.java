/*
 * Checks ezprocsyn uploads against stubs/UploadServer.java, run as a separate JVM on a free
 * loopback port. Each test gets a fresh device copy, work folder and server folder. setUp writes
 * the same random AES key to both sides and turns uploading on in settings.xml. Tests then change
 * the server's folder (removing its key, placing a closure in received) to provoke error answers.
 * tearDown stops the server.
 */
package Alnero.Redirector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HexFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Uploads against stubs/UploadServer.java, started on a free port of this machine. */
public class UploadJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	ProgramRun program;
	String p;
	File server;
	File received;
	Process serverProcess;

	@Before
	public void setUp() throws Exception {
		program = new ProgramRun(tmp.newFolder());
		p = program.device.getPath();
		server = tmp.newFolder();
		received = new File(server, "received");
		// 32 random bytes give a 256-bit key, stored as 64 hex characters. The server decrypts
		// with its own copy, so deleting that copy makes every upload fail.
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		Files.writeString(new File(program.work, "SYN00000001.key").toPath(), HexFormat.of().formatHex(key));
		Files.copy(new File(program.work, "SYN00000001.key").toPath(), new File(server, "SYN00000001.key").toPath());
		int port;
		// The OS picks an unused port; the socket is closed again so the server can bind that
		// port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Turns upload on and swaps the default address for the chosen port.
		program.settings("<upload>0", "<upload>1", "127.0.0.1:8080", "127.0.0.1:" + port);
		// The third argument is the number of minutes the server returns as RepeatPostAfter for
		// partial uploads. The readLine below blocks until the server prints its listening line,
		// so no test posts before it accepts connections.
		serverProcess = new ProcessBuilder(ProgramRun.JAVA, "stubs/UploadServer.java", String.valueOf(port), server.getPath(), "5").redirectErrorStream(true).start();
		// waits for its "listening" line
		new BufferedReader(new InputStreamReader(serverProcess.getInputStream())).readLine();
	}

	@After
	public void tearDown() {
		serverProcess.destroy();
	}

	@Test
	public void eachNewClosureIsUploaded() throws Exception {
		// A single run creates closures 1 and 2 and uploads both.
		assertEquals(program.output, 0, program.run("-d", "SYN00000001", "-z", "1", "-p", p));
		assertTrue(program.output.contains("Closure Upload (ok):1"));
		assertTrue(program.output.contains("Closure Upload (ok):2"));
		// The server keeps the decrypted text under the uploaded name, so equality with the local
		// s.txt shows the encryption round-trip.
		assertEquals(program.read("0002_s.txt"), Files.readString(new File(received, "SYN0000000126121123000002_su.txt").toPath()));
		String xml = program.read("ezprocsyn.xml");
		assertTrue(xml.contains("<last_uploaded>2</last_uploaded>"));
		assertTrue(xml.contains("<last_created>2</last_created>"));
		assertTrue(!xml.contains("<last_post>0001-01-01"));
	}

	@Test
	public void serverErrorAnswerEndsTheRun() throws Exception {
		// Without its key the server rejects the upload; the client prints "Wrong SN" and exits
		// 147.
		Files.delete(new File(server, "SYN00000001.key").toPath());
		assertEquals(147, program.run("-d", "SYN00000001", "-z", "1", "-p", p));
		assertTrue(program.output.contains("Wrong SN"));
	}

	@Test
	public void refusedPartialUploadEndsTheRunAndKeepsPartialTmp() throws Exception {
		// partial.tmp is read before any run so the refused partial upload can be shown to leave
		// it unchanged.
		String partial = program.read("partial.tmp");
		assertEquals(program.output, 0, program.run("-d", "SYN00000001", "-z", "1", "-p", p));
		Files.delete(new File(server, "SYN00000001.key").toPath());
		assertEquals(program.output, 140, program.run("-d", "SYN00000001", "-z", "1", "-p", p, "-partial"));
		assertTrue(program.output.contains("s.txt.tmp failed to upload --> Wrong SN"));
		assertEquals(partial, program.read("partial.tmp"));
	}

	@Test
	public void missingPreviousSetsLastUploadedBack() throws Exception {
		// With closure 2 already on the server, closure 1 is refused because its predecessor 0 is
		// absent while another closure exists. The client then exits 141 and resets last_uploaded
		// to -1.
		Files.writeString(new File(received, "SYN0000000126121123000002_su.txt").toPath(), "kept before");
		assertEquals(141, program.run("-d", "SYN00000001", "-z", "1", "-p", p));
		assertTrue(program.read("ezprocsyn.xml").contains("<last_uploaded>-1</last_uploaded>"));
	}

	@Test
	public void partialUploadSendsTheDaySoFarAndIsPaced() throws Exception {
		// The first run uploads closures 1 and 2. -partial then sends the day so far as closure 3,
		// whose d chains the two partial.tmp signatures with closure 2's d.
		String partial = program.read("partial.tmp");
		assertEquals(program.output, 0, program.run("-d", "SYN00000001", "-z", "1", "-p", p));
		assertEquals(program.output, 0, program.run("-d", "SYN00000001", "-z", "1", "-p", p, "-partial"));
		assertTrue(program.output.contains("Partial Closure Upload: ok"));
		String[] lines = partial.split("\n");
		String d = ProgramRun.sha1(ProgramRun.signature(lines[0]) + ProgramRun.signature(lines[1]) + program.read("0002_d.txt"));
		String n = System.lineSeparator();
		// The server keeps the partial upload under its .tmp name ending in the closure number
		// 0003.
		File[] kept = received.listFiles((dir, name) -> name.endsWith("0003_su.tmp"));
		assertEquals(lines[0] + n + lines[1] + n + d + n, Files.readString(kept[0].toPath()));

		// The server answered RepeatPostAfter 5, so an immediate second partial upload is refused
		// with 142.
		assertEquals(142, program.run("-d", "SYN00000001", "-z", "1", "-p", p, "-partial"));
		assertTrue(program.output.contains("Too fast partial upload"));
		// Rewriting the shipped settings unchanged restores the upload setting and address, after
		// which -partial exits 135.
		program.settings();
		assertEquals(135, program.run("-d", "SYN00000001", "-z", "1", "-p", p, "-partial"));
	}

	@Test
	public void licenceCheckRefusesAnUnlistedSerialBeforePosting() throws Exception {
		// The serial check refuses ABC00000001 with 123, and the empty received folder shows that
		// nothing was posted.
		assertEquals(123, program.run("-d", "ABC00000001", "-z", "1", "-p", p));
		assertTrue(program.output.contains("Is Not In The List Of Alnero Serials (23)"));
		assertEquals(0, received.list().length);
	}
}
