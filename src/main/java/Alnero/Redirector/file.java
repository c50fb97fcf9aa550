/*
 * Static helpers for file input and output, hex and SHA-1 conversion, and the encrypted upload of
 * a device file. getEncryptionKey checks the first three characters of a device serial, then reads
 * that device's key file as text. writeEncryptedFile takes a 64-hex-character key of that kind and
 * encrypts the file with AES-CBC under a fresh random IV. It writes the ciphertext to a copy in a
 * temporary folder, posts the copy together with the hex IV through httpPost, and then removes the
 * copy.
 */
package Alnero.Redirector;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class file {
	public static String readFile(File f) throws IOException{
		// ISO-8859-1 maps every byte to one char, so any content decodes without error; lines are
		// rejoined with the platform separator, so a final line break is dropped.
		return String.join(System.getProperty("line.separator"), Files.readAllLines(f.toPath(), StandardCharsets.ISO_8859_1));
	}

	public static File writeToFile(File f, ArrayList<String> lines, boolean overwrite) throws IOException{
		// Lines are joined with no trailing separator; logger adds an empty last element so that
		// its entry ends with one.
		String containts = String.join(System.getProperty("line.separator"), lines);
		if (overwrite){
			Files.write(f.toPath(), containts.getBytes(StandardCharsets.ISO_8859_1));
		}else{
			// Append mode creates an absent file and adds to its end; the overwrite branch uses
			// the Files.write defaults, which create or truncate.
			Files.write(f.toPath(), containts.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		return f;
	}

	public static byte[] hexToByte(String hex){
		return HexFormat.of().parseHex(hex);
	}

	public static String toSHA1(byte[] data, boolean upperCase){
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(data);
			return upperCase ? HexFormat.of().withUpperCase().formatHex(digest) : HexFormat.of().formatHex(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void deleteFile(String path){
		new File(path).delete();
	}

	public static boolean CreateFolder(String path, String name){
		File folder = new File(path+functions.GetOSeperator()+name);
		// Returns true when the folder already exists or was just made; mkdir creates only the
		// last level, so the parent path must already exist.
		return folder.isDirectory() || folder.mkdir();
	}

	public static String getEncryptionKey(String DeviceSerial){
		// A serial shorter than three characters makes substring throw
		// StringIndexOutOfBoundsException.
		String DeviceFirstThree = DeviceSerial.substring(0, 3);
		if (!functions.CheckLicense(DeviceFirstThree)){
			StartForm.DropError(23, DeviceFirstThree);
		}
		// the device's AES key, kept beside settings.xml
		File keyFile = new File(DeviceSerial+".key");
		try {
			return readFile(keyFile);
		} catch (IOException e) {
			StartForm.DropError(6, keyFile.getAbsolutePath());
		}
		return null;
	}

	public static String writeEncryptedFile(File sFile, String key, int z, String url, int upload, xml xmlLog) throws IOException{
		// 64 hex characters decode to 32 bytes, which is an AES-256 key.
		if (key == null || key.length() != 64){
			StartForm.DropError(13, null);
		}
		byte[] iv = new byte[16];
		// The ciphertext does not carry the IV, so a new 16-byte IV is made for each upload and
		// sent in hex alongside it.
		new SecureRandom().nextBytes(iv);
		byte[] encrypted = null;
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hexToByte(key), "AES"), new IvParameterSpec(iv));
			encrypted = cipher.doFinal(Files.readAllBytes(sFile.toPath()));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			StartForm.DropError(18, e.getMessage());
		}
		// the server reads the serial and the Z from the file's name, so the copy keeps it
		File folder = Files.createTempDirectory("ezprocsyn").toFile();
		File copy = new File(folder, sFile.getName());
		Files.write(copy.toPath(), encrypted);
		httpPost post = new httpPost();
		post.postData(copy.getAbsolutePath(), HexFormat.of().formatHex(iv), z, url, xmlLog);
		// The copy is deleted first because File.delete removes a directory only when it is empty.
		deleteFile(copy.getAbsolutePath());
		folder.delete();
		// httpPost leaves ErrorMessage null on success, so the caller gets "ok" or the error text.
		if (post.ErrorMessage == null){
			return "ok";
		}
		return post.ErrorMessage;
	}
}
