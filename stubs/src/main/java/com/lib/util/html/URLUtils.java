// Stand-in written for this project: it replaces the outside utility library (com.lib.util),
// which no registry serves. Only the members this project calls are provided.
package com.lib.util.html;

import java.net.URL;

import com.lib.util.UnCheckedException;

public class URLUtils {

	private URLUtils() {
	}

	/**
	 * URL of a classpath resource, looked up with the context class loader and then with this
	 * class's loader. Throws UnCheckedException naming the resource when it isn't found.
	 */
	public static URL getResourceURL(String name) {
		URL url = null;
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		if (cl != null) {
			url = cl.getResource(name);
		}
		if (url == null) {
			ClassLoader own = URLUtils.class.getClassLoader();
			url = own != null ? own.getResource(name) : ClassLoader.getSystemResource(name);
		}
		if (url == null) {
			throw new UnCheckedException("Resource not found in classpath: " + name);
		}
		return url;
	}
}
