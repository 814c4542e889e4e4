/*
 * Drives IDCardReader over a Robolectric Bluetooth socket. The first test plugs in a simulated
 * reader that serves a card file written by Host.idCard, then checks each decoded field, the photo
 * and the finger verdicts. The second test writes raw answer frames into the socket itself,
 * checking that a bad checksum, a short frame, silence and a misplaced success code each fail the
 * call.
 */
package com.quanetia.id3xx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import com.quanetia.ai.ZkTestRunner;
import com.quanetia.android.IDReader.IDPhotoHelper;
import com.quanetia.android.IDReader.WLTService;
import com.quanetia.host.Host;
import com.quanetia.id3xx.meta.IDCardInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.OutputStream;

/** IDCardReader's public calls against the reader stand-in, and answers it must refuse. */
@RunWith(ZkTestRunner.class)
public class IDCardReaderTest {
    private static final String ADDRESS = "20:16:03:15:00:01";

    @After
    public void tearDown() {
        // System properties outlive the test instance, so a card path or finger verdict left set
        // would reach later tests in the same JVM.
        System.clearProperty("stubs.idcard.card");
        System.clearProperty("stubs.idcard.finger");
    }

    @Test
    public void readsTheCardAndVerifiesItsFingerOnTheReader() throws Exception {
        // The photo comes from Person(1), so the pixel check below can rebuild the expected
        // colours from the same seed; true adds fingerprint data for uploadFinger.
        System.setProperty("stubs.idcard.card", Host.idCard(new Host.Person(1), "张三", "110101199003150011", true).getPath());
        Host.plugReader(ADDRESS, "ID reader", true);
        IDCardReader reader = new IDCardReader();
        reader.setDevice(ADDRESS);
        assertEquals(IDCardReader.ERROR_SUCC, reader.openDevice());
        assertEquals("511020240315000123450", reader.sdtSAMID());
        assertEquals("IDR stand-in 1.0", reader.getFirmwareVersion());

        JSONObject card = new JSONObject(reader.readCard());
        assertEquals(IDCardReader.ERROR_SUCC, card.getInt("ret"));
        assertEquals("511020240315000123450", card.getString("samid"));
        JSONObject data = card.getJSONObject("data");
        assertEquals("张三", data.getString("name"));
        assertEquals("男", data.getString("sex"));
        assertEquals("汉", data.getString("nation"));
        assertEquals("1990年03月15日", data.getString("born"));
        assertEquals("北京市东城区示例街1号", data.getString("address"));
        assertEquals("110101199003150011", data.getString("licenseid"));
        assertEquals("北京市公安局东城分局", data.getString("issueat"));
        assertEquals("2015.01.01-2035.01.01", data.getString("vailddate"));
        assertFalse(data.getString("photo").isEmpty());

        // a card is found once; read again, its photo is the holder's face
        assertFalse(reader.sdtFindCard());
        IDCardInfo info = new IDCardInfo();
        assertTrue(reader.sdtSelectCard() && reader.sdtReadCard(1, info));
        byte[] bgr = new byte[WLTService.imgLength];
        assertEquals(1, WLTService.wlt2Bmp(info.getPhoto(), bgr));
        Bitmap photo = IDPhotoHelper.Bgr2Bitmap(bgr);
        // Host.idCard crops its 102x126 photo from a 160x200 picture at x 29, y 37. Photo pixel
        // (51, 63) is therefore picture pixel (80, 100), the face's middle, and pixel (3, 3) maps
        // to (32, 40), which lies outside the face oval on the grey background.
        assertEquals(new Host.Person(1).picture(160, 200)[100 * 160 + 80], photo.getPixel(51, 63));
        assertEquals(0xff506070, photo.getPixel(3, 3));

        // The verdict follows stubs.idcard.finger as it stands at each call: unset gives
        // VERIFY_NO_MATCH, "mismatch" gives VERIFY_FAIL and "match" gives VERIFY_SUCCESS.
        assertTrue(reader.uploadFinger(info.getFpdata()));
        assertEquals(IDCardReader.VERIFY_NO_MATCH, reader.verifyFinger());
        System.setProperty("stubs.idcard.finger", "mismatch");
        assertEquals(IDCardReader.VERIFY_FAIL, reader.verifyFinger());
        System.setProperty("stubs.idcard.finger", "match");
        assertEquals(IDCardReader.VERIFY_SUCCESS, reader.verifyFinger());
        reader.closeDevice();

        System.clearProperty("stubs.idcard.card");
        // A closed socket does not open again under Robolectric, so the reader is plugged in again
        // before the cardless read, which must report ERROR_READ.
        Host.plugReader(ADDRESS, "ID reader", true);
        assertEquals(IDCardReader.ERROR_READ, new JSONObject(reader.readCardEx()).getInt("ret"));
    }

    @Test
    public void aWrongOrShortAnswerFailsTheCall() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // No device thread runs here: the test plays the reader, queuing each answer in the
        // socket's input feeder before the call that reads it.
        BluetoothSocket socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(IDCardReader.myuuid);
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        IDCardReader reader = new IDCardReader();
        reader.setDevice(ADDRESS);
        assertEquals(IDCardReader.ERROR_SUCC, reader.openDevice());

        // status 0 and "A1", then a checksum that is not LEN1^LEN2^STATUS^DATA (0x74)
        device.write(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 4, 0, 0x41, 0x31, 0x75});
        // The checksum mismatch must discard the whole frame, so the call gives an empty string
        // rather than the "A1" it carries.
        assertEquals("", reader.getFirmwareVersion());
        // the header promises 16 bytes of SAM id, two come: the call times out
        device.write(new byte[]{(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69, 0, 0x14, 0, 0, (byte) 0x90, 1, 5});
        // Length bytes 0x00 0x14 announce 20 more bytes, yet only five follow. The elapsed time
        // shows the call waited at least 2 s for the rest instead of returning on the short read.
        long start = System.currentTimeMillis();
        assertEquals("", reader.sdtSAMID());
        assertTrue(System.currentTimeMillis() - start >= 2000);
        // no answer to a verify
        assertEquals(IDCardReader.VERIFY_NO_MATCH, reader.verifyFinger());
        // "no match" (0x63) in the status byte; a later byte of the answer is 0x61, the success code
        device.write(new byte[]{0x70, (byte) 0x90, 0x63, 0, 0, 0, 0x61, 0, 0, (byte) 0xC4, 0x0A});
        // VERIFY_FAIL shows the verdict is taken from the status position, not from the first 0x61
        // anywhere in the answer.
        assertEquals(IDCardReader.VERIFY_FAIL, reader.verifyFinger());
    }
}
