package kd.bos.fileservice.encrypter;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet response that keeps its headers and body for the tests.
 */
public final class Responses {
	public final Map<String, String> headers = new HashMap<>();
	public final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public HttpServletResponse response() {
		ServletOutputStream out = new ServletOutputStream() {
			public void write(int b) {
				body.write(b);
			}

			public boolean isReady() {
				return true;
			}

			public void setWriteListener(WriteListener listener) {
			}
		};
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getOutputStream":
						return out;
					case "getHeader":
						return headers.get(args[0]);
					case "setHeader":
					case "addHeader":
						headers.put((String) args[0], (String) args[1]);
					}
					return null;
				});
	}
}
