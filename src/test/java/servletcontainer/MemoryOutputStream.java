package servletcontainer;

import java.io.ByteArrayOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * A container's response stream kept in memory. It lives outside the agent's packages, whose own
 * outputs the agent never wraps.
 */
public final class MemoryOutputStream extends ServletOutputStream {

    public final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    /**
     * Public so tests can see whether the response was closed.
     */
    public boolean closed;

    @Override
    public boolean isReady() {
        // The stream is always ready and the listener is ignored, so writes never wait.
        return true;
    }

    @Override
    public void setWriteListener(WriteListener writeListener) {
    }

    /**
     * Like a container's stream, a closed one takes no more output.
     */
    @Override
    public void write(int b) {
        if (!closed) {
            bytes.write(b);
        }
    }

    @Override
    public void close() {
        closed = true;
    }
}
