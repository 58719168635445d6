package com.tellevel.skydrive.service;

/**
 * Binder interface of the transfer services (DownloadService, UploadService, MonitorService).
 */
interface IServiceInterface {
	// 1 while the service is working, else 0.
	int isRunning();
	// Asks the running job to stop.
	void stop();
	// _id of the queue row in progress, 0 when none.
	long getID();
}
