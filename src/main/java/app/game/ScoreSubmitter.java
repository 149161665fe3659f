/*
 * Submits game data to a server over HTTP and keeps running play statistics in a persistent record
 * store. run picks a command byte and failure code from the request type, and submit sends the
 * payload through sendRequest. sendRequest builds a binary header, encrypts it with the payload,
 * frames it and POSTs it, then finds the framed reply and decrypts it. submit reads a length and
 * status byte from the reply and keeps the remaining bytes in responseData. The static counters
 * are shared by every instance and saved under one record name, so writeStats and loadStats must
 * agree on field order.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.pinball.PMIDlet;

public final class ScoreSubmitter implements Runnable
{
    /**
     * Written as the last of the three single header bytes in every request.
     */
    public static byte protocolVersion;
    /**
     * Set to 1 and saved before a type-0 request goes out, and cleared only after a successful
     * reply, so an interrupted submission stays marked in the record store.
     */
    public static byte submitPending;
    public static byte submitCount;
    private static long totalSeconds;
    private static int checkTotal;
    private static int gameCount;
    private static int thirdCounter;
    /**
     * Only 0, 2 and 3 do any work; run returns at once for any other value.
     */
    private int requestType;
    /**
     * Becomes the single byte of responseData when submit fails outside the error responses that
     * sendRequest builds.
     */
    private byte failureCode;
    /**
     * 0 means the server accepted the request; 6 marks failure and is also the starting value, so
     * a caller that reads it before run finishes sees failure.
     */
    public int responseStatus;
    public ByteArrayInputStream responseData;
    public ByteArrayOutputStream payload;
    /**
     * Stays -1 when the three-byte marker is not found; after decryption it holds the decrypted
     * length instead.
     */
    public long expectedLength;
    public static StringBuffer debugLog;
    public static StringBuffer debugHex;
    public HttpConnection connection;
    
    static {
        ScoreSubmitter.protocolVersion = 1;
        ScoreSubmitter.submitPending = 0;
        ScoreSubmitter.submitCount = 0;
        ScoreSubmitter.totalSeconds = 0L;
        ScoreSubmitter.checkTotal = 0;
        ScoreSubmitter.gameCount = 0;
        ScoreSubmitter.thirdCounter = 0;
        ScoreSubmitter.debugLog = new StringBuffer();
        ScoreSubmitter.debugHex = new StringBuffer();
    }
    
    public ScoreSubmitter(final int requestType, final ByteArrayOutputStream payload) {
        this.requestType = 0;
        this.failureCode = 0;
        this.responseStatus = 6;
        this.connection = null;
        this.requestType = requestType;
        this.payload = payload;
    }
    
    /**
     * Each type pairs a command with its own failure code: type 0 sends 122 and fails with -3,
     * type 2 sends 1 and fails with -2, type 3 sends 3 and fails with -1.
     */
    public final void run() {
        switch (this.requestType) {
            case 0: {
                this.failureCode = -3;
                this.submit((byte)122);
                break;
            }
            case 2: {
                this.failureCode = -2;
                this.submit((byte)1);
                break;
            }
            case 3: {
                this.failureCode = -1;
                this.submit((byte)3);
                break;
            }
            default: {
                return;
            }
        }
    }
    
    private void submit(final byte command) {
        try {
            switch (this.requestType) {
                case 0: {
                    // Persisting the pending flag before the network call means it survives if the
                    // request fails or the application stops mid-send.
                    ScoreSubmitter.submitPending = 1;
                    saveStats();
                    break;
                }
            }
            final DataInputStream stream = this.sendRequest(command, this.payload);
            // The reply starts with an int that counts the status byte plus the data bytes after
            // it.
            final int length = stream.readInt();
            this.responseStatus = stream.read();
            if (this.responseStatus == 0) {
                switch (this.requestType) {
                    case 0: {
                        ScoreSubmitter.submitPending = 0;
                        ++ScoreSubmitter.submitCount;
                        // submitCount is a byte, so past 127 it turns negative; when it would wrap
                        // from -1 to 0 it is set to 1, so it is never 0 after a success.
                        if (ScoreSubmitter.submitCount == 0) {
                            ScoreSubmitter.submitCount = 1;
                        }
                        // Clearing the totals and saving them right after a success starts the
                        // next batch of statistics from zero on disk as well.
                        resetStats();
                        saveStats();
                        break;
                    }
                }
            }
            // length includes the status byte. For example, a length of 5 leaves 4 data bytes. If
            // fewer are available, the IOException falls into the catch, which sets the failure
            // status.
            if (length - 1 > 0) {
                if (length - 1 > stream.available()) {
                    throw new IOException();
                }
                final byte[] array = new byte[length - 1];
                for (int i = 0; i < array.length; ++i) {
                    array[i] = stream.readByte();
                }
                this.responseData = new ByteArrayInputStream(array);
            }
            stream.close();
        }
        catch (Exception x) {
            // Any exception ends here, including end of stream on the length or status read, so
            // the caller always finds a status and at least one byte of responseData.
            this.responseStatus = 6;
            this.responseData = new ByteArrayInputStream(new byte[] { this.failureCode });
        }
    }
    
    private DataInputStream sendRequest(final byte command, final ByteArrayOutputStream payload) {
        // The two debug buffers are emptied at the start of each request, so they hold only the
        // latest exchange.
        ScoreSubmitter.debugLog.delete(0, ScoreSubmitter.debugLog.length());
        ScoreSubmitter.debugHex.delete(0, ScoreSubmitter.debugHex.length());
        ScoreSubmitter.debugHex.append("TXT: ");
        DataOutputStream dataOutputStream = null;
        DataInputStream responseData = null;
        final byte[] payloadBytes = payload.toByteArray();
        try {
            // Mode 3 is Connector.READ_WRITE, and true asks for timeout exceptions.
            this.connection = (HttpConnection)Connector.open(PMIDlet.miextUrl, 3, true);
            this.connection.setRequestMethod("POST");
            this.connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            // Counts the fields written below: 4-byte length, 2-byte command and three single
            // bytes make 6 (the header length here is taken to be the rest), each header text's
            // bytes plus one byte, then 8 for the long and the payload. This assumes encodeString
            // adds exactly one byte per text.
            final int headerLength = 6 + PMIDlet.zedId.getBytes().length + 1 + PMIDlet.account.getBytes().length + 1 + PMIDlet.userTag.getBytes().length + 8 + payloadBytes.length;
            final ByteArrayOutputStream plain = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(plain);
            dataOutputStream.writeInt(headerLength);
            // The command byte is written as a two-byte short with sign extension, so 122 goes out
            // as 0x00 0x7A.
            dataOutputStream.writeShort(command);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeByte(ScoreSubmitter.protocolVersion);
            dataOutputStream.write(PMIDlet.encodeString(PMIDlet.zedId));
            dataOutputStream.write(PMIDlet.encodeString(PMIDlet.account));
            dataOutputStream.write(PMIDlet.encodeString(PMIDlet.userTag));
            dataOutputStream.writeLong(PMIDlet.timestamp);
            dataOutputStream.write(payloadBytes);
            // The whole plain block is encrypted, including its own length int and the header
            // texts.
            final byte[] encoded = PMIDlet.encryptData(plain.toByteArray());
            // The declared body size is the three marker bytes, the four-byte length and the
            // ciphertext, matching what is written below.
            this.connection.setRequestProperty("Content-length", String.valueOf(3 + 4 + encoded.length));
            final ByteArrayOutputStream framed = new ByteArrayOutputStream();
            dataOutputStream = new DataOutputStream(framed);
            // Three bytes of value 5 mark the start of the frame, and the reply is scanned for the
            // same marker.
            dataOutputStream.writeByte(5);
            dataOutputStream.writeByte(5);
            dataOutputStream.writeByte(5);
            dataOutputStream.writeInt(encoded.length);
            dataOutputStream.write(encoded);
            final OutputStream output = this.connection.openDataOutputStream();
            final byte[] frame = framed.toByteArray();
            output.write(frame, 0, frame.length);
            dataOutputStream.close();
            framed.close();
            payload.close();
            output.flush();
            output.close();
            final int responseCode;
            // Any code other than 200 produces a synthetic reply with error code -6 instead of
            // reading a body.
            if ((responseCode = this.connection.getResponseCode()) == 200) {
                this.expectedLength = -1L;
                final InputStream inputStream = this.connection.openInputStream();
                responseData = new DataInputStream(inputStream);
                // skip ahead to three consecutive 5 bytes, which precede the payload length
                int markerCount = 0;
                int read;
                // responseData wraps the same inputStream, so the readInt on the third 5 takes the
                // four bytes straight after the marker. For example, 5,5,7,5,5,5 resets the count
                // at 7 and matches on the last three bytes. The loop ends once the count reaches 3
                // or the stream ends.
                while (markerCount != 3 && (read = inputStream.read()) != -1) {
                    ScoreSubmitter.debugLog.append(read);
                    ScoreSubmitter.debugLog.append(" ");
                    ScoreSubmitter.debugHex.append(Character.toUpperCase((char)read));
                    if (read != 5) {
                        markerCount = 0;
                    }
                    else {
                        if (++markerCount != 3) {
                            continue;
                        }
                        this.expectedLength = responseData.readInt();
                    }
                }
                ScoreSubmitter.debugLog.append("-LEN " + this.expectedLength + " ");
                if (this.expectedLength != -1L) {
                    // A negative length from the server is treated as a transport failure and
                    // becomes error code -5 through the outer catch.
                    if (this.expectedLength < 0L) {
                        throw new IOException();
                    }
                    final ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // Exactly expectedLength bytes are read. A stream that ends early throws, so a
                    // truncated reply is never decrypted.
                    for (long i = 0; i < this.expectedLength; ++i) {
                        final int next = inputStream.read();
                        if (next == -1) {
                            throw new IOException();
                        }
                        final byte value = (byte)next;
                        body.write(value);
                        ScoreSubmitter.debugLog.append((int)value);
                        ScoreSubmitter.debugLog.append(" ");
                        ScoreSubmitter.debugHex.append(Character.toUpperCase((char)value));
                    }
                    final byte[] array = body.toByteArray();
                    // submit receives the decrypted bytes, so the length and status it reads come
                    // from inside the encrypted block.
                    final byte[] decoded = PMIDlet.decryptData(array);
                    this.expectedLength = decoded.length;
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decoded);
                    responseData.close();
                    inputStream.close();
                    responseData = new DataInputStream(byteArrayInputStream);
                }
                else {
                    // With no marker, the remaining bytes are passed on as they are, without
                    // decryption.
                    ScoreSubmitter.debugLog.append("PWHEADER NOT FOUND");
                    final ByteArrayOutputStream rawBody = new ByteArrayOutputStream();
                    int rawByte;
                    while ((rawByte = inputStream.read()) != -1) {
                        rawBody.write(rawByte);
                        ScoreSubmitter.debugLog.append(rawByte);
                        ScoreSubmitter.debugLog.append(" ");
                        ScoreSubmitter.debugHex.append(Character.toUpperCase((char)rawByte));
                    }
                    responseData.close();
                    inputStream.close();
                    responseData = new DataInputStream(new ByteArrayInputStream(rawBody.toByteArray()));
                }
            }
            else {
                try {
                    dataOutputStream.close();
                    this.connection.close();
                }
                catch (Exception ex) {
                    this.responseStatus = 6;
                }
                ScoreSubmitter.debugLog.append("" + responseCode);
                responseData = this.errorResponse((byte)(-6));
            }
        }
        catch (Exception ex2) {
            try {
                dataOutputStream.close();
                this.connection.close();
            }
            catch (IOException ex3) {
                this.responseStatus = 6;
            }
            // Exceptions anywhere in building, sending or reading produce error code -5, which
            // sets them apart from HTTP status failures (-6).
            responseData = this.errorResponse((byte)(-5));
        }
        return responseData;
    }
    
    private DataInputStream errorResponse(final byte code) {
        DataInputStream responseData = null;
        // Builds a reply in the server's own layout: length 2, status 6 and the code. When submit
        // parses it, it sets responseStatus to 6 and leaves responseData holding the single code
        // byte.
        this.responseData = new ByteArrayInputStream(new byte[] { 0, 0, 0, 2, 6, code });
        responseData = new DataInputStream(this.responseData);
        return responseData;
    }
    
    /**
     * Loads the stored totals first, so additions stack on the persisted values and not on stale
     * memory. The integer division drops leftover milliseconds on each call, so 2500 ms adds 2
     * seconds.
     */
    public static void recordStats(final long millis, final int check, final int games, final int third) {
        loadStats();
        ScoreSubmitter.totalSeconds += millis / 1000L;
        ScoreSubmitter.checkTotal += check;
        ScoreSubmitter.gameCount += games;
        ScoreSubmitter.thirdCounter += third;
        saveStats();
    }
    
    private static void resetStats() {
        ScoreSubmitter.totalSeconds = 0L;
        ScoreSubmitter.checkTotal = 0;
        ScoreSubmitter.gameCount = 0;
        ScoreSubmitter.thirdCounter = 0;
    }
    
    /**
     * Writes 22 bytes in a fixed order: two bytes, a long, then three ints. loadStats reads them
     * back in the same order.
     */
    public static void writeStats(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeByte(ScoreSubmitter.submitPending);
        dataOutputStream.writeByte(ScoreSubmitter.submitCount);
        dataOutputStream.writeLong(ScoreSubmitter.totalSeconds);
        dataOutputStream.writeInt(ScoreSubmitter.checkTotal);
        dataOutputStream.writeInt(ScoreSubmitter.gameCount);
        dataOutputStream.writeInt(ScoreSubmitter.thirdCounter);
    }
    
    /**
     * A failed write is only printed; the in-memory values stay as they are.
     */
    private static void saveStats() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            writeStats(dataOutputStream);
            PMIDlet.writeRecordStore("hmgamevalues", byteArrayOutputStream);
            dataOutputStream.close();
            byteArrayOutputStream.close();
        }
        catch (Exception x) {
            x.printStackTrace();
        }
    }
    
    public static void loadStats() {
        try {
            final DataInputStream stream;
            // When the record is missing or any read fails, all values are zeroed and a fresh
            // record is written, so later loads find a complete record.
            if ((stream = PMIDlet.openRecordStoreInput("hmgamevalues")) != null) {
                ScoreSubmitter.submitPending = stream.readByte();
                ScoreSubmitter.submitCount = stream.readByte();
                ScoreSubmitter.totalSeconds = stream.readLong();
                ScoreSubmitter.checkTotal = stream.readInt();
                ScoreSubmitter.gameCount = stream.readInt();
                ScoreSubmitter.thirdCounter = stream.readInt();
            }
            else {
                ScoreSubmitter.submitPending = 0;
                ScoreSubmitter.submitCount = 0;
                resetStats();
                saveStats();
            }
        }
        catch (Exception ex) {
            ScoreSubmitter.submitPending = 0;
            ScoreSubmitter.submitCount = 0;
            resetStats();
            saveStats();
        }
    }
}
