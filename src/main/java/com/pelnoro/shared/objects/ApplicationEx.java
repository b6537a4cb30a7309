/*
 * Application base class that publishes itself as a static singleton from its constructor, so
 * static helpers can reach resources and assets. It provides a shared Handler and one
 * single-threaded Executor for posting work, plus version lookups from the package manager.
 * getFile lays out files under versioned base folders whose location depends on the beta flag. The
 * beta flag and the BuildConfig.DEBUG value are each computed once and then cached.
 */
package com.pelnoro.shared.objects;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.annotation.AnyThread;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract
class ApplicationEx
extends Application {
	protected static ApplicationEx instance;

	public static ApplicationEx
	getInstance() {
		return instance;
	}

	public ApplicationEx() {
		instance = this;
	}

    /**
     * new Handler() binds to the looper of the thread that first loads this class, so posted
     * runnables run on that thread.
     */
    public static Handler   handler  = new Handler();
    /**
     * One worker thread, so background tasks run one at a time in submission order.
     */
    public static Executor executor = Executors.newSingleThreadExecutor();

    @AnyThread
    public static void runOnBackgroundThread(Runnable runnable) {
        executor.execute(runnable);
    }

    @AnyThread
    public static void runOnUIThread(Runnable runnable) {
        handler.post(runnable);
    }

    @AnyThread
    public static void runOnUIThread(Runnable runnable, long delayMillis) {
        // A zero delay takes the plain post path.
        if (delayMillis != 0) {
            handler.postDelayed(runnable, delayMillis);
        } else {
            runOnUIThread(runnable);
        }
    }

	public String
	getVersion() {
		// Stays null if the package manager cannot find this package.
		String version = null;
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName ( ), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException x) {
			// NOP
		}
		return version;
	}

	public int
	getVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName ( ), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException x) {
			// NOP
		}
		return versionCode;
	}

	private Boolean _isBeta = null;

	public boolean
	isBeta() {
		// Computed once per instance; later calls return the cached value.
		if (this._isBeta == null) {
			File betaFile = this.getFile("/data/beta.dat");

			// An odd versionCode marks a beta build: 41 creates the data/beta.dat marker and
			// returns true, while 42 returns true only if an earlier odd build left that file
			// behind; getFile with a /data/ path never calls isBeta, so this does not recurse.
			if ((this.getVersionCode() % 2) == 1) {
				betaFile.getParentFile().mkdirs();
				try {
					betaFile.createNewFile();
				} catch (IOException x1) {
					// NOP
				}

				this._isBeta = true;
			} else {
				this._isBeta = betaFile.exists();
			}
		}
		return this._isBeta;
	}

	public File
	getFolder(String pathName) {
		File folder = this.getFile(pathName);
		folder.mkdirs();
		return folder;
	}

	public File
	getFile(String pathName) {
		File baseDir = null;
		// Paths starting with /data/ go to internal files; /database/ goes to external files on
		// beta builds, otherwise internal; anything else, including null, goes to the external
		// cache on beta builds, otherwise the internal cache.
		if ((pathName != null) && pathName.startsWith("/data/")) {
			baseDir = this.getFilesDir();
		} else if ((pathName != null) && pathName.startsWith("/database/")) {
			if (this.isBeta() == true) {
				baseDir = this.getExternalFilesDir(null);
			}
			// getExternalFilesDir can return null when external storage is unavailable, so the
			// internal files dir is the fallback.
			if (baseDir == null) {
				baseDir = this.getFilesDir();
			}
		} else {
			if (this.isBeta() == true) {
				baseDir = this.getExternalCacheDir();
			}
			if (baseDir == null) {
				baseDir = this.getCacheDir();
			}
		}

		// Every path lives under a v1 subfolder, so /data/beta.dat resolves to
		// filesDir/v1/data/beta.dat.
		baseDir = new File(baseDir.getAbsolutePath ( ) + "/v1");
		baseDir.mkdirs();

		File file = new File(baseDir.getAbsolutePath ( ) + StringEx.addPrefix(pathName == null ? "" : pathName, "/"));
		// Creates the parent folders but not the file itself; getFolder adds mkdirs on the
		// returned path.
		file.getParentFile().mkdirs();
		return file;
	}

	public abstract File getFolderForCache();

	private Boolean isBuildConfigDebug = null;

	public boolean
	isBuildConfigDebug() {
		if (this.isBuildConfigDebug == null) {
			// Set to false before the reflective read, so a missing BuildConfig class or field, or
			// a failed read, leaves the result false.
			this.isBuildConfigDebug = false;

			Field buildConfigDebug = ClassEx.getField(this.getPackageName() + ".BuildConfig", "DEBUG");
			if (buildConfigDebug != null) {
				try {
					this.isBuildConfigDebug = (Boolean) buildConfigDebug.get(null);
				} catch (Exception x1) {
					// NOP
				}
			}
		}

		return this.isBuildConfigDebug;
	}
}
