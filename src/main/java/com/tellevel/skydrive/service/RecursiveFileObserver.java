/*
 * Watches whole folder trees through one SingleFileObserver per folder, kept in mObservers and
 * keyed by path. startWatching walks each root and watches every folder in it. Each child observer
 * passes its raw events to onChildEvent, which starts watching folders that appear and forwards
 * only the requested events to the abstract onEvent. FileObserver events arrive on a background
 * thread, so every change to mObservers is made under its lock.
 */
package com.tellevel.skydrive.service;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/**
 * A FileObserver over folder trees: each root and every folder below it is watched, folders
 * created or moved in later included. onEvent gets the event (without the folder flag) and the
 * full path of the file it concerns.
 */
public abstract class RecursiveFileObserver extends FileObserver {

	/** Set in a raw event when the entry is a folder. */
	private static final int IS_DIR = 0x40000000;

	private ArrayList<String> mRoots;
	private int mMask;
	private HashMap<String, SingleFileObserver> mObservers = new HashMap<String, SingleFileObserver>();

	public RecursiveFileObserver(ArrayList<String> roots, int mask) {
		// The outer observer's own watch is never started, because startWatching is overridden
		// without calling super. Its path only satisfies the constructor.
		super(roots.isEmpty() ? "/" : roots.get(0), mask);
		mRoots = roots;
		mMask = mask;
	}

	@Override
	public void startWatching() {
		synchronized (mObservers) {
			for (String root : mRoots) {
				watchTree(root);
			}
		}
	}

	@Override
	public void stopWatching() {
		synchronized (mObservers) {
			for (SingleFileObserver observer : mObservers.values()) {
				observer.stopWatching();
			}
			mObservers.clear();
		}
	}

	/**
	 * Watches path and every folder below it that is not watched yet. Called with mObservers
	 * held.
	 */
	private void watchTree(String path) {
		// An explicit stack walks the tree depth-first without recursion, so deep trees cannot
		// overflow the call stack.
		Stack<String> stack = new Stack<String>();
		stack.push(path);
		while (!stack.empty()) {
			String parent = stack.pop();
			// A folder that is already watched is not watched twice, but its children are still
			// visited. This lets a rescan after a new folder appears pick up everything below it.
			if (!mObservers.containsKey(parent)) {
				// Creates and moves in are watched too, so that new folders are followed.
				SingleFileObserver observer = new SingleFileObserver(parent,
						mMask | FileObserver.CREATE | FileObserver.MOVED_TO);
				observer.startWatching();
				mObservers.put(parent, observer);
			}

			// listFiles returns null for a folder that cannot be read or no longer exists, and
			// then that branch is skipped.
			File[] files = new File(parent).listFiles();
			if (files == null)
				continue;
			for (File file : files) {
				if (file.isDirectory() && !file.getName().equals(".") && !file.getName().equals("..")) {
					stack.push(file.getPath());
				}
			}
		}
	}

	private void onChildEvent(int event, String fullPath) {
		// Masking with ALL_EVENTS strips flags such as IS_DIR. For example, IS_DIR | CREATE
		// becomes CREATE.
		int type = event & FileObserver.ALL_EVENTS;
		if (type == FileObserver.CREATE || type == FileObserver.MOVED_TO) {
			// The raw event's folder flag is checked first, then the disk, for events that arrive
			// without the flag.
			if ((event & IS_DIR) != 0 || new File(fullPath).isDirectory()) {
				synchronized (mObservers) {
					watchTree(fullPath);
				}
			}
		}
		// Only the events asked for reach onEvent.
		if ((type & mMask) != 0) {
			onEvent(type, fullPath);
		}
	}

	@Override
	public abstract void onEvent(int event, String path);

	/** Watches one folder and hands its events on with their full path. */
	private class SingleFileObserver extends FileObserver {
		private String mPath;

		public SingleFileObserver(String path, int mask) {
			super(path, mask);
			mPath = path;
		}

		@Override
		public void onEvent(int event, String path) {
			// The path is null when the event concerns the watched folder itself, and then that
			// folder's own path is reported.
			String fullPath = (path == null) ? mPath : mPath + "/" + path;
			onChildEvent(event, fullPath);
		}
	}
}
