/*
 * Holds one listing entry as plain public fields, with no checks or copies. Screens and transfer
 * code read these fields directly. isDirectory decides whether an entry is opened as a folder.
 */
package com.tellevel.skydrive;

/**
 * One entry of a cloud listing or of the breadcrumb. The fields are filled by the code that reads
 * the listing, so any of them may be left at its default.
 */
public class SkyDriveItemInfo {

	public String id;
	/**
	 * The cloud object type: folder, album, photo, video, audio, file and so on.
	 */
	public String type;
	public String title;
	public String fullurl;
	public String thumb;
	public String link;
	/**
	 * Bytes for a file, the number of entries for a folder or an album.
	 */
	public long size;
	/**
	 * SkyDriveManager.CLOUD_TOP_FILE or SkyDriveManager.CLOUD_TOP_SHARED.
	 */
	public int topfoldertype;
	/**
	 * One of SkyDriveManager's FILE_TYPE_* values.
	 */
	public int filetype;
	public boolean is_embeddable;
	/**
	 * Times in ms since the epoch, 0 when unknown.
	 */
	public long created;
	public long updated;
	public long when_taken;
	public int width;
	public int height;
	/**
	 * The "normal" sized image of a photo.
	 */
	public String normalurl;
	public int normalwidth;
	public int normalheight;

	/**
	 * True for a folder or an album.
	 */
	public boolean isDirectory() {
		// The type is compared case-insensitively. A null type matches neither folder nor album,
		// so the entry counts as a file.
		return SkyDriveManager.CLOUD_OBJECT_FOLDER.equalsIgnoreCase(type)
				|| SkyDriveManager.CLOUD_OBJECT_ALBUM.equalsIgnoreCase(type);
	}
}
