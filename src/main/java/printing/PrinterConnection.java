/*
 * Holds a printer link's input and output stream pair, handed out unchanged by the getters and
 * closed together by close.
 */
package printing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The two streams of a link to a printer.
 */
public class PrinterConnection {
    private final InputStream input;
    private final OutputStream output;

    public PrinterConnection(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
    }

    public InputStream getInput() {
        return input;
    }

    public OutputStream getOutput() {
        return output;
    }

    /**
     * The finally still closes the output when closing the input throws.
     */
    public void close() throws IOException {
        try {
            input.close();
        } finally {
            output.close();
        }
    }
}
