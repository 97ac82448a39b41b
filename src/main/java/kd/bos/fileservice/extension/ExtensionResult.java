/*
 * Holds the stream produced by ExtensionChain and, when a step changed its length, the new size.
 */
package kd.bos.fileservice.extension;

import java.io.InputStream;

public class ExtensionResult {

	private InputStream in;
	private Boolean isSizeChanged;
	private Long size;

	private ExtensionResult() {
	}

	public ExtensionResult(InputStream in) {
		super();
		this.in = in;
		this.isSizeChanged = false; 
	}
	
	public ExtensionResult(InputStream in,Long size,Boolean isSizeChanged) {
		super();
		this.in = in;
		this.size = size;
		this.isSizeChanged = isSizeChanged;
	}

	public InputStream getInputStream() {
		return in;
	}

	public Boolean isSizeChanged() {
		return isSizeChanged;
	}

	/**
	 * Unboxes size, which the one-argument constructor leaves null, so call this only when
	 * isSizeChanged is true.
	 */
	public long getSize() {
		return size;
	}
	
}
