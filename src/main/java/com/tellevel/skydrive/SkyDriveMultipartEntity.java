/*
 * Builds a multipart upload body in which every added part is wrapped. When HttpClient writes the
 * entity, each part's content passes through a SkyDriveOutputStream that counts bytes for the
 * Handler and checks the manager's cancel flag before each write. The multipart framing itself is
 * written straight to the connection.
 */
package com.tellevel.skydrive;

import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;

/**
 * A multipart upload body whose parts' own bytes are written through SkyDriveOutputStream, so the
 * Handler gets the bytes of the file sent (the callers' total is the file's length; boundaries and
 * part headers are not counted) and the manager's cancel flag stops the upload.
 */
public class SkyDriveMultipartEntity extends MultipartEntity {

	private final Handler mHandler;
	private final SkyDriveManager mManager;

	/**
	 * A null boundary is generated, a null charset leaves the default.
	 */
	public SkyDriveMultipartEntity(HttpMultipartMode mode, String boundary, Charset charset,
			Handler handler, SkyDriveManager manager) {
		super(mode, boundary, charset);
		mHandler = handler;
		mManager = manager;
	}

	@Override
	public void addPart(String name, final ContentBody body) {
		// The wrapper keeps the original body's mime type, file name, charset, encoding and
		// length, so the part headers and Content-Length come out as if the body were unwrapped.
		super.addPart(name, new AbstractContentBody(body.getMimeType()) {
			public void writeTo(OutputStream out) throws IOException {
				// A new counting stream is made for each writeTo, around the stream HttpClient
				// passes in, so only this part's content is counted.
				body.writeTo(new SkyDriveOutputStream(out, mHandler, mManager));
			}

			public String getFilename() {
				return body.getFilename();
			}

			public String getCharset() {
				return body.getCharset();
			}

			public String getTransferEncoding() {
				return body.getTransferEncoding();
			}

			public long getContentLength() {
				return body.getContentLength();
			}
		});
	}
}
