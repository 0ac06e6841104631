/*
 * Builds minimal WAVE files in memory and checks WaveFile's validateHeaders. A well-formed PCM
 * file passes and gives back its data bytes. Four malformed files each change a single field and
 * are refused with IOException.
 */
package com.twilio.client.impl.sound;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WaveFileTest {
    private static final byte[] PCM = {1, 2, 3, 4};

    /** A RIFF/WAVE file: fmt chunk with the given format, then a data chunk claiming dataSize bytes. */
    private static WaveFile wave(String riff, short format, int dataSize, boolean withData) throws IOException {
        // The 44-byte little-endian header holds the RIFF id, a size of 36 + 4 = 40, the WAVE and
        // fmt ids, and a 16-byte fmt body. That body has the given format, 2 channels, 44100 Hz,
        // 176400 bytes/s (44100 × 2 channels × 2 bytes), block align 4 and 16 bits.
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put(riff.getBytes(StandardCharsets.US_ASCII)).putInt(36 + PCM.length).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort(format).putShort((short) 2).putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16);
        // Writing LIST in place of data leaves the file without a data chunk.
        b.put((withData ? "data" : "LIST").getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        // Four PCM bytes follow the header, so the real data length is 4 whatever dataSize claims.
        byte[] bytes = new byte[44 + PCM.length];
        System.arraycopy(b.array(), 0, bytes, 0, 44);
        System.arraycopy(PCM, 0, bytes, 44, PCM.length);
        return new WaveFile(new ByteArrayInputStream(bytes));
    }

    @Test
    public void pcmDataComesBackAfterValidHeaders() throws IOException {
        WaveFile file = wave("RIFF", (short) 1, PCM.length, true);
        file.validateHeaders();
        assertArrayEquals(PCM, file.getData());
    }

    @Test
    public void malformedHeadersAreRefused() throws IOException {
        WaveFile notRiff = wave("RIFX", (short) 1, PCM.length, true);
        assertThrows(IOException.class, notRiff::validateHeaders);
        // Format 3 instead of 1 makes the file non-PCM.
        WaveFile notPcm = wave("RIFF", (short) 3, PCM.length, true);
        assertThrows(IOException.class, notPcm::validateHeaders);
        // Claiming 104 data bytes where only 4 follow makes the file truncated.
        WaveFile truncated = wave("RIFF", (short) 1, PCM.length + 100, true);
        assertThrows(IOException.class, truncated::validateHeaders);
        WaveFile noData = wave("RIFF", (short) 1, PCM.length, false);
        assertThrows(IOException.class, noData::validateHeaders);
    }
}
