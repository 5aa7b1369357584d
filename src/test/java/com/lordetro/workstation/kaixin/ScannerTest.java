/*
 * Runs a ScannerStandIn on SCANNER_PORT and checks what its frames become. Pictures are written to
 * kxStation/image and listed on the Image page, checklist records arrive as four cells and OB
 * records as six, and the receiving thread ends when the connection closes. The ScannerStandIn
 * must listen before start() so the activity can connect; accept() then takes that connection, and
 * each test's ScannerStandIn is closed afterwards.
 */
package com.lordetro.workstation.kaixin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import scanner.ScannerStandIn;

/** Jobs 4 to 6: what the scanner sends reaches the three pages. */
public class ScannerTest extends AppTestBase {
    /**
     * The capture time. It appears in file names as 20240305140709 and in the grids as 2024-03-05
     * 14:07, with the seconds dropped.
     */
    static final LocalDateTime TAKEN = LocalDateTime.of(2024, 3, 5, 14, 7, 9);
    ScannerStandIn scanner;

    @Before
    public void connect() throws Exception {
        scanner = new ScannerStandIn(SCANNER_PORT);
        start();
        scanner.accept();
    }

    @After
    public void disconnect() throws Exception {
        scanner.close();
    }

    /** An 8-bit 640x480 BMP: file and info headers, a grey palette and random pixels. */
    static byte[] bmp() {
        // Pixel data starts at 1078 = 14 (file header) + 40 (info header) + 256 * 4 (palette), so
        // the whole file is 1078 + 307200 = 308278 bytes.
        ByteBuffer bmp = ByteBuffer.allocate(1078 + 640 * 480).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(1078)
                .putInt(40).putInt(640).putInt(480).putShort((short) 1).putShort((short) 8)
                .putInt(0).putInt(640 * 480).putInt(2835).putInt(2835).putInt(256).putInt(0);
        for (int i = 0; i < 256; i++) {
            bmp.put((byte) i).put((byte) i).put((byte) i).put((byte) 0);
        }
        byte[] pixels = new byte[640 * 480];
        // A fixed seed makes every call return the same bytes.
        new Random(7).nextBytes(pixels);
        return bmp.put(pixels).array();
    }

    @Test
    public void imageIsWrittenAsSentAndShown() throws Exception {
        byte[] bmp = bmp();
        // Index 4 names the file DSC005, since the number shown is one more than the index.
        assertEquals(1, scanner.send(ScannerStandIn.imageFrames(bmp, 4, TAKEN)));
        File file = new File(station, "image/DSC005_20240305140709.bmp");
        ImageListFragment page = activity.imagePage;
        await(() -> page.images.size() == 1);
        assertArrayEquals(bmp, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), page.images.get(0).getPath());
        assertEquals(1, ((android.support.v7.widget.RecyclerView) view(R.id.recyclerImg)).getAdapter().getItemCount());
        // An image keeps the Image page shown.
        assertEquals(0, shownPage());
    }

    @Test
    public void imagesSentBackToBackAreEachWrittenWhole() throws Exception {
        byte[][] sent = new byte[5][];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = bmp();
            // Filling the pixel area with i makes each picture different, so a mix-up between
            // files would show.
            Arrays.fill(sent[i], 1078, sent[i].length, (byte) i);
            assertEquals(1, scanner.send(ScannerStandIn.imageFrames(sent[i], i, TAKEN.plusSeconds(i))));
        }
        await(() -> activity.imagePage.images.size() == sent.length);
        for (int i = 0; i < sent.length; i++) {
            // Index i gives DSC number i + 1 and a time i seconds after TAKEN, so the names run
            // from DSC001 at second 09 to DSC005 at second 13.
            File file = new File(station, String.format("image/DSC%03d_202403051407%02d.bmp", i + 1, 9 + i));
            assertArrayEquals(file.getName(), sent[i], Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void imageWithABankMissingIsAskedForAgain() throws Exception {
        List<byte[]> frames = ScannerStandIn.imageFrames(bmp(), 0, TAKEN);
        // Dropping the 101st frame leaves the first picture incomplete. send is expected to report
        // 2 here, against 1 for a whole picture.
        frames.remove(100);
        assertEquals(2, scanner.send(frames));
        assertEquals(1, scanner.send(ScannerStandIn.imageFrames(bmp(), 1, TAKEN)));
        await(() -> activity.imagePage.images.size() == 1);
        // Only the second picture is in the folder; the incomplete one is never written.
        assertEquals(Arrays.asList("DSC002_20240305140709.bmp"), Arrays.asList(new File(station, "image").list()));
    }

    @Test
    public void checklistRecordsAddFourCellsEach() throws Exception {
        assertEquals(1, scanner.send(ScannerStandIn.recordFrames("OB", Arrays.asList(
                ScannerStandIn.checklistRecord("A-17", 1, TAKEN),
                ScannerStandIn.checklistRecord("B-2", 3, TAKEN.plusDays(1))))));
        String pad = activity.padding;
        await(() -> cells(R.id.recyclerChecklist).endsWith("2024-03-06 14:07|" + pad + "|"));
        // Result code 1 shows as Not pregnant and 3 as Abnormal, and each untouched note holds the
        // padding.
        assertEquals("Number|Result|Time|Note|A-17|Not pregnant|2024-03-05 14:07|" + pad
                + "|B-2|Abnormal|2024-03-06 14:07|" + pad + "|", cells(R.id.recyclerChecklist));
        assertTrue(view(R.id.btnCkSave).isEnabled());
        // Checklist records switch the pager to page 1.
        assertEquals(1, shownPage());
    }

    @Test
    public void obRecordsAddSixCellsEach() throws Exception {
        assertEquals(1, scanner.send(ScannerStandIn.recordFrames("GA", Arrays.asList(
                ScannerStandIn.obRecord("C9", 1, TAKEN, 4, 12, 3, LocalDate.of(2024, 9, 30)),
                ScannerStandIn.obRecord("D1", 7, TAKEN, 1, 0, 0, null)))));
        await(() -> cells(R.id.recyclerOBlist).endsWith("----/--/--|"));
        // Zero weeks and days show as --W--D, and a null due date shows as ----/--/--.
        assertEquals("Time|Number|Animal|Formula|GA|EDA|2024-03-05 14:07|C9|Horse|EOD|12W03D|2024-09-30|"
                + "2024-03-05 14:07|D1|Pig|LEAN|--W--D|----/--/--|", cells(R.id.recyclerOBlist));
        assertTrue(view(R.id.btnOBSave).isEnabled());
    }

    @Test
    public void receivingEndsWhenTheScannerCloses() throws Exception {
        scanner.close();
        // Gives the receiving thread time to notice the close and exit.
        Thread.sleep(300);
        assertFalse(receiving());
    }

    static boolean receiving() {
        // True while any thread still runs code of a class nested in MainActivity.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getClassName().startsWith(MainActivity.class.getName() + "$")));
    }

    @Test
    public void recreatingTheActivityClosesItsConnection() throws Exception {
        Socket old = activity.socket;
        controller.recreate();
        assertTrue(old.isClosed());
    }

    @Test
    public void quitClosesTheSocketAndReceivingEnds() throws Exception {
        click(R.id.btnQuit);
        assertTrue(activity.socket.isClosed());
        Thread.sleep(300);
        assertFalse(receiving());
    }
}
