package com.tellevel.skydrive;

import android.os.Handler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart upload body that is written through SkyDriveOutputStream, so the Handler gets the
 * bytes sent and the manager's cancel flag stops the upload.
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
	public void writeTo(OutputStream outstream) throws IOException {
		super.writeTo(new SkyDriveOutputStream(outstream, mHandler, mManager));
	}
}
