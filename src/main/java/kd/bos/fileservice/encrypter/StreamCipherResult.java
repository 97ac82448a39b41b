/*
 * Carries a cipher's output stream and records whether the size changed; only the two-argument
 * constructor sets size, so getSize is null whenever isSizeChanged is false.
 */
package kd.bos.fileservice.encrypter;

import java.io.InputStream;

/**
 * <p>
 * 流对象
 * </p>
 *
 */
public class StreamCipherResult {
    private final InputStream in;
    private Long size;
    private final Boolean isSizeChanged;

    public StreamCipherResult(InputStream in) {
        this.in = in;
        this.isSizeChanged = false;
    }

    public StreamCipherResult(InputStream in, Long size) {
        this.in = in;
        this.size = size;
        this.isSizeChanged = true;
    }

    public InputStream getInputStream() {
        return in;
    }

    public Long getSize() {
        return size;
    }

    public Boolean isSizeChanged() {
        return isSizeChanged;
    }
}
