/*
 * Captures the target of each redirect the HTTP client follows. Each hop overwrites mUri, so once
 * execute returns, getUri gives the final address reached, or null if nothing was redirected.
 */
package com.tellevel.skydrive;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.ProtocolException;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.protocol.HttpContext;

/**
 * Follows redirects as the client's default handler does and remembers where the last one led,
 * such as the address of a file's bytes behind its content URL.
 */
public class DownloadUrlRedirectHandler extends DefaultRedirectHandler {

	private URI mUri = null;

	@Override
	public URI getLocationURI(HttpResponse response, HttpContext context)
			throws ProtocolException {
		URI uri = super.getLocationURI(response, context);
		// The base class has already resolved and checked the Location header. A chain of
		// redirects calls this once per hop, and the last hop wins.
		mUri = uri;
		return uri;
	}

	/**
	 * The location of the last redirect followed through this handler, or null when there was
	 * none. A handler kept on a client keeps the location of an earlier request until another
	 * redirect replaces it.
	 */
	public URI getUri() {
		return mUri;
	}
}
