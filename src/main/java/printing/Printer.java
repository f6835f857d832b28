package printing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ESC/POS printer. initialize and write only queue their bytes; flush sends the queue to the
 * printer. Nothing here reads the printer's input.
 */
public class Printer {
    /** ESC @: resets the printer to its defaults. */
    private static final byte[] INITIALIZE = {0x1B, 0x40};

    private final OutputStream output;
    private final ByteArrayOutputStream queue = new ByteArrayOutputStream();

    public Printer(InputStream input, OutputStream output) {
        this.output = output;
    }

    public void initialize() {
        write(INITIALIZE);
    }

    public void write(byte[] bytes) {
        queue.write(bytes, 0, bytes.length);
    }

    public void flush() throws IOException {
        queue.writeTo(output);
        queue.reset();
        output.flush();
    }

    /** Sends what is still queued; the connection closes the streams. */
    public void close() throws IOException {
        flush();
    }
}
