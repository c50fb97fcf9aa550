// Stand-in for the tax authority's upload server and its redirector (webredir.php): not the real
// server, a small replacement to try ezprocsyn's uploads on this machine.
// Start: java stubs/UploadServer.java <port> <folder> [<minutes>]
// It listens on 127.0.0.1 only, decrypts each posted s file with <folder>/<serial>.key and keeps
// the text under <folder>/received/; partial uploads are answered with RepeatPostAfter: <minutes>.

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class UploadServer {
    // serial (11), date and time (10), Z (4): the name of an s file or of a partial upload
    static final Pattern NAME = Pattern.compile("(\\w{11})\\d{10}(\\d{4})_su\\.(txt|tmp)");
    static File folder;
    static String minutes;

    public static void main(String[] args) throws IOException {
        folder = new File(args[1]);
        minutes = args.length > 2 ? args[2] : "0";
        new File(folder, "received").mkdirs();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("UploadServer listening on 127.0.0.1:" + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket);
                } catch (Exception e) {
                    System.err.println(e);
                }
            }
        }
    }

    static void answer(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String path = readLine(in).split(" ")[1];
        String boundary = null;
        int length = 0;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            String lower = line.toLowerCase();
            if (lower.startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
            if (lower.startsWith("content-type:") && line.contains("boundary=")) {
                boundary = line.split("boundary=")[1].split(";")[0].trim();
            }
        }
        String body = new String(in.readNBytes(length), StandardCharsets.ISO_8859_1);
        String head = "HTTP/1.1 200 OK\r\n";
        String result = "";
        if (path.endsWith("webredir.php")) {
            head = "HTTP/1.1 302 Found\r\nLocation: http://127.0.0.1:" + socket.getLocalPort() + "/upload\r\n";
        } else {
            String name = null;
            String data = "";
            String iv = null;
            for (String part : boundary == null ? new String[0] : body.split(Pattern.quote("--" + boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String headers = part.substring(0, split);
                String content = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                if (headers.contains("name=\"S_TXT_FILE\"")) {
                    name = new File(value(headers, "filename")).getName();
                    data = content;
                }
                if (headers.contains("name=\"IV\"")) iv = content.trim();
            }
            result = receive(name, data.getBytes(StandardCharsets.ISO_8859_1), iv);
            if (name != null && name.endsWith("_su.tmp")) head += "RepeatPostAfter: " + minutes + "\r\n";
            System.out.println(name + " -> " + result);
        }
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
        socket.getOutputStream().write((head + "Date: " + date + "\r\nContent-Type: text/plain\r\nContent-Length: "
                + result.length() + "\r\nConnection: close\r\n\r\n" + result).getBytes(StandardCharsets.US_ASCII));
    }

    // what the server does with one upload: OK, or ERR;<code> as httpPost reads it
    static String receive(String name, byte[] data, String iv) throws IOException {
        Matcher m = NAME.matcher(name == null ? "" : name);
        if (!m.matches()) return "ERR;1";
        String serial = m.group(1);
        int z = Integer.parseInt(m.group(2));
        File key = new File(folder, serial + ".key");
        if (!key.isFile()) return "ERR;2";
        byte[] text;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(Files.readString(key.toPath()).trim()), "AES"),
                    new IvParameterSpec(HexFormat.of().parseHex(iv)));
            text = cipher.doFinal(data);
        } catch (Exception e) {
            return "ERR;5";
        }
        File received = new File(folder, "received");
        if (name.endsWith("_su.txt")) {
            if (hasClosure(received, serial, z)) return "ERR;3";
            if (!hasClosure(received, serial, z - 1) && hasClosure(received, serial, -1)) return "ERR;4";
        }
        Files.write(new File(received, name).toPath(), text);
        return "OK";
    }

    // whether closure z (any closure when z < 0) of the serial was received
    static boolean hasClosure(File received, String serial, int z) {
        for (String name : received.list()) {
            Matcher m = NAME.matcher(name);
            if (m.matches() && name.endsWith("_su.txt") && m.group(1).equals(serial) && (z < 0 || Integer.parseInt(m.group(2)) == z)) {
                return true;
            }
        }
        return false;
    }

    static String value(String headers, String key) {
        int start = headers.indexOf(key + "=\"") + key.length() + 2;
        return headers.substring(start, headers.indexOf('"', start));
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
