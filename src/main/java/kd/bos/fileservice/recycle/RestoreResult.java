/*
 * A plain mutable bean with no constructor arguments. result starts false and msg, path and
 * uploadedPath start null until a setter fills them, so an unfilled result reads as a failure.
 */
package kd.bos.fileservice.recycle;

/**
 * The outcome of restoring one file.
 */
public class RestoreResult {
	private boolean result;
	private String msg;
	private String path;
	private String uploadedPath;

	public boolean isResult() {
		return result;
	}

	public void setResult(boolean result) {
		this.result = result;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUploadedPath() {
		return uploadedPath;
	}

	public void setUploadedPath(String uploadedPath) {
		this.uploadedPath = uploadedPath;
	}
}
