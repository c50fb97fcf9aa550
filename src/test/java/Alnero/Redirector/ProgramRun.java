package Alnero.Redirector;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

/** Runs ezprocsyn as a user does: a child JVM in a working folder with settings.xml and a copy of the sample device. */
class ProgramRun {
	/**
	 * The child uses the same JVM as the tests, and java.class.path (passed in run) gives it the
	 * compiled test classes.
	 */
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	final File work;
	final File device;
	String output;

	ProgramRun(File work) throws IOException {
		this.work = work;
		device = new File(work, "tryout/SYN00000001");
		device.mkdirs();
		// "stubs/..." and "settings.xml" resolve against the test JVM's working directory, so
		// tests must run from the project root. If the folder is missing, listFiles gives null and
		// this throws.
		for (File f : new File("stubs/device/SYN00000001").listFiles()) {
			Files.copy(f.toPath(), new File(device, f.getName()).toPath());
		}
		// Every run starts with a settings.xml, unchanged from the shipped one until settings is
		// called with pairs.
		settings();
	}

	/** The shipped settings.xml with each pair of strings replaced. */
	void settings(String... replacements) throws IOException {
		String text = Files.readString(Paths.get("settings.xml"));
		// Arguments are (old, new) pairs, and an odd count throws. Each pair replaces every
		// occurrence and sees the text left by the pairs before it.
		for (int i = 0; i < replacements.length; i += 2) {
			text = text.replace(replacements[i], replacements[i + 1]);
		}
		Files.writeString(new File(work, "settings.xml").toPath(), text);
	}

	int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(JAVA, "-cp", System.getProperty("java.class.path"), "Alnero.Redirector.StartForm"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child never blocks on a full pipe. Stderr is
		// merged into the same stream.
		output = new String(process.getInputStream().readAllBytes());
		return process.waitFor();
	}

	/** The device file whose name ends with the suffix. */
	Path find(String suffix) {
		// The first match in listing order wins, and that order is unspecified, so the suffix
		// should match one file only.
		for (File f : device.listFiles()) {
			if (f.getName().endsWith(suffix)) return f.toPath();
		}
		throw new AssertionError("no file ending " + suffix + " in " + Arrays.toString(device.list()));
	}

	String read(String suffix) throws IOException {
		return Files.readString(find(suffix));
	}

	/** SHA-1 over the bytes of the concatenated hex signatures, as a d.txt holds it. */
	static String sha1(String hex) throws Exception {
		// The concatenated signatures must form an even-length hex string, or parseHex throws.
		return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(HexFormat.of().parseHex(hex)));
	}

	static String signature(String line) {
		// The signature is the text after the last ';', or the whole line if there is none.
		return line.substring(line.lastIndexOf(';') + 1);
	}
}
