/*
 * Stand-in for the ultrasound scanner, a device that is not rebuilt here: a small TCP server that
 * speaks the scanner's protocol as MainActivity reads it and sends only what it is given.
 *
 * Run: java -cp target/classes scanner.ScannerStandIn [port]   (port 15001 by default), then on
 * its standard input name what to send, one line each:
 *   image FILE.bmp      an 8-bit 640x480 BMP (1078-byte header), dated by the file's time
 *   checklist FILE.txt  records, a line each: number,result index 0-3,yyyy-MM-dd HH:mm
 *   ob FILE.txt         records, a line each: number,animal index 0-7,yyyy-MM-dd HH:mm,
 *                       formula index,weeks,days,expected yyyy-MM-dd (or - when not known)
 */
package scanner;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScannerStandIn implements Closeable {
    public static final int FRAME = 1312;
    static final byte[] START = {(byte) 0xFE, 0x01, 0x00, 0x00, (byte) 0xF0, 0x01};
    static final int WIDTH = 640, HEIGHT = 480, HEADER = 1078, RECORD = 30, PER_BANK = 40;

    private final ServerSocket server;
    private Socket link;
    private DataInputStream in;
    private OutputStream out;

    /** Listens on the loopback address. */
    public ScannerStandIn(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Waits for the app, greets it and reads its start command. */
    public void accept() throws IOException {
        link = server.accept();
        in = new DataInputStream(link.getInputStream());
        out = link.getOutputStream();
        out.write(new byte[FRAME]);
        out.flush();
        byte[] command = new byte[START.length];
        in.readFully(command);
        if (!Arrays.equals(command, START)) {
            throw new IOException("not the start command: " + Arrays.toString(command));
        }
    }

    /** Sends the frames of one item and returns the app's answer: 1 complete, 2 send again. */
    public int send(List<byte[]> frames) throws IOException {
        for (byte[] frame : frames) {
            out.write(frame);
        }
        out.flush();
        byte[] answer = new byte[8];
        in.readFully(answer);
        return answer[7];
    }

    /** Sends an item again for as long as the app asks for it again. */
    public void sendItem(List<byte[]> frames) throws IOException {
        while (send(frames) == 2) {
            System.out.println("sent again");
        }
    }

    private static byte[] frame(String kind, int bankSize, int idOrCount, int bank) {
        byte[] frame = new byte[FRAME];
        frame[0] = (byte) kind.charAt(0);
        frame[1] = (byte) kind.charAt(1);
        putShort(frame, 2, bankSize);
        putShort(frame, 4, idOrCount);
        putShort(frame, 6, bank);
        return frame;
    }

    private static void putShort(byte[] data, int at, int value) {
        data[at] = (byte) value;
        data[at + 1] = (byte) (value >> 8);
    }

    /** The frames of an 8-bit 640x480 BMP: a header frame, then 240 frames of two rows, top first. */
    public static List<byte[]> imageFrames(byte[] bmp, int id, LocalDateTime taken) {
        if (bmp.length != HEADER + WIDTH * HEIGHT) {
            throw new IllegalArgumentException("not an 8-bit 640x480 BMP with a 1078-byte header");
        }
        List<byte[]> frames = new ArrayList<>();
        byte[] header = frame("BM", 0, id, 0xFF00);
        System.arraycopy(bmp, 0, header, 8, HEADER);
        byte[] date = {(byte) (taken.getYear() - 2000), (byte) taken.getMonthValue(), (byte) taken.getDayOfMonth(),
                (byte) taken.getHour(), (byte) taken.getMinute(), (byte) taken.getSecond()};
        System.arraycopy(date, 0, header, 1086, date.length);
        frames.add(header);
        for (int bank = 0; bank < HEIGHT / 2; bank++) {
            byte[] frame = frame("BM", 2 * WIDTH, id, bank);
            for (int i = 0; i < 2; i++) {
                int fileRow = HEIGHT - 1 - (2 * bank + i);
                System.arraycopy(bmp, HEADER + fileRow * WIDTH, frame, 8 + i * WIDTH, WIDTH);
            }
            frames.add(frame);
        }
        return frames;
    }

    /** The frames of checklist ("OB") or OB ("GA") records, 40 records a bank. */
    public static List<byte[]> recordFrames(String kind, List<byte[]> records) {
        List<byte[]> frames = new ArrayList<>();
        for (int bank = 0; bank * PER_BANK < records.size(); bank++) {
            byte[] frame = frame(kind, PER_BANK * RECORD, records.size(), bank);
            for (int i = bank * PER_BANK; i < Math.min(records.size(), (bank + 1) * PER_BANK); i++) {
                System.arraycopy(records.get(i), 0, frame, 8 + (i - bank * PER_BANK) * RECORD, RECORD);
            }
            frames.add(frame);
        }
        return frames;
    }

    /** A checklist record: its number, result index and date. */
    public static byte[] checklistRecord(String number, int result, LocalDateTime date) {
        byte[] record = new byte[RECORD];
        byte[] text = number.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, record, 0, Math.min(16, text.length));
        record[18] = (byte) result;
        record[19] = (byte) (date.getYear() - 2000);
        record[20] = (byte) date.getMonthValue();
        record[21] = (byte) date.getDayOfMonth();
        record[22] = (byte) date.getHour();
        record[23] = (byte) date.getMinute();
        return record;
    }

    /** An OB record; weeks and days 0 and expected null when the gestation is not known. */
    public static byte[] obRecord(String number, int animal, LocalDateTime date, int formula,
                                  int weeks, int days, LocalDate expected) {
        byte[] record = checklistRecord(number, animal, date);
        record[24] = (byte) formula;
        record[25] = (byte) weeks;
        record[26] = (byte) days;
        if (expected != null) {
            record[27] = (byte) (expected.getYear() - 2000);
            record[28] = (byte) expected.getMonthValue();
            record[29] = (byte) expected.getDayOfMonth();
        }
        return record;
    }

    @Override
    public void close() throws IOException {
        if (link != null) {
            link.close();
        }
        server.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 15001;
        DateTimeFormatter minutes = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        try (ScannerStandIn scanner = new ScannerStandIn(port)) {
            System.out.println("waiting for the app on port " + port);
            scanner.accept();
            System.out.println("connected");
            BufferedReader lines = new BufferedReader(new InputStreamReader(System.in));
            int imageId = 0;
            for (String line; (line = lines.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+", 2);
                List<byte[]> frames;
                try {
                    File file = new File(words[1]);
                    if (words[0].equals("image")) {
                        LocalDateTime taken = LocalDateTime.ofInstant(
                                Files.getLastModifiedTime(file.toPath()).toInstant(), ZoneId.systemDefault());
                        frames = imageFrames(Files.readAllBytes(file.toPath()), imageId++, taken);
                    } else {
                        List<byte[]> records = new ArrayList<>();
                        for (String record : Files.readAllLines(file.toPath())) {
                            if (record.isBlank()) {
                                continue;
                            }
                            String[] f = record.split(",");
                            LocalDateTime date = LocalDateTime.parse(f[2].trim(), minutes);
                            records.add(words[0].equals("ob")
                                    ? obRecord(f[0].trim(), Integer.parseInt(f[1].trim()), date, Integer.parseInt(f[3].trim()),
                                            Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()),
                                            f[6].trim().equals("-") ? null : LocalDate.parse(f[6].trim()))
                                    : checklistRecord(f[0].trim(), Integer.parseInt(f[1].trim()), date));
                        }
                        frames = recordFrames(words[0].equals("ob") ? "GA" : "OB", records);
                    }
                } catch (RuntimeException | IOException e) {
                    System.out.println("not sent: " + e);
                    continue;
                }
                scanner.sendItem(frames);
                System.out.println("sent " + line);
            }
        }
    }
}
