/*
 * Java side of the native AndroidSdk library. A lazily built singleton loads the library, copies
 * the bundled support assets into an app-specific external folder, and then passes commands, image
 * requests and RFID reads to the native methods. The public wrappers log a native failure and
 * return null instead of throwing. An RFID read wraps the tag in an IUniversalNfcTag, then in a
 * RfidTransciever that holds the callbacks, and hands that object to the native reader.
 */
package com.ralnevio.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.nfc.tech.IsoDep;
import android.support.annotation.Keep;
import android.util.Log;

import com.ralnevio.core.nfc.IUniversalNfcTag;
import com.ralnevio.core.nfc.IsoDepUniversalWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@Keep
public class NativeWrapper {

	/**
	 * The same name serves as the asset subfolder and as the folder under getExternalFilesDir, so
	 * each asset path maps one to one onto a file path.
	 */
	public static final String RESOURCES_FOLDER_NAME = "Regula";
	private static final String DEBUG = "NativeWrapper";

	/**
	 * Stays null until an init succeeds, and is set back to null when init fails.
	 */
	private static NativeWrapper instance;

	public String rootFilePath;

	/**
	 * Once an instance exists, the context is ignored. A null context with no instance returns
	 * null. A failed init leaves instance null, so the next call tries loading again.
	 */
	public static NativeWrapper getNativeWrapper(Context context){
		if (instance == null && context != null){
			instance = new NativeWrapper();
			boolean result = instance.init(context);
			if (!result) instance = null;
		}
		return instance;
	}

	/**
	 * The library loads first, and the resource copy runs only after that. Any Throwable from
	 * either step, including UnsatisfiedLinkError, makes this return false.
	 */
	private boolean init(Context context) {
		boolean result = false;
		try {
			System.loadLibrary("AndroidSdk");
			Log.d(DEBUG, "AndroidSdk loaded");
			File storagePath = new File(context.getExternalFilesDir(null), RESOURCES_FOLDER_NAME);
			rootFilePath = storagePath.getPath();
			loadExternalResources(context, storagePath, rootFilePath);
			Log.d(DEBUG, "Native wrapper created v.4.2.93463");
			result = true;
		} catch (Throwable e){
			Log.d(DEBUG, "NativeWrapper creating failed!");
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Passes nCommand, the data and params through unchanged. It returns the native string, or
	 * null if the native call throws.
	 */
	public String Process(Context context, int nCommand, byte[] indata, String params){
		String result = null;
		try {
			result = process(context, nCommand, indata, params);
		} catch (Throwable e){
			Log.d(DEBUG, "Failed on command:"+nCommand);
			e.printStackTrace();
		}
		return result;
	}

	public String Process(Context context, int nCommand, ImageResult[] imgData, String params, byte[] session) {
		String result = null;
		try {
			result = processImgContainer(context, nCommand, imgData, params, session);
		} catch (Throwable t) {
			Log.d(DEBUG, "Failed on command:"+nCommand);
			t.printStackTrace();
		}
		return result;
	}

	/**
	 * These three wrappers catch only Exception, so an Error from native code still reaches the
	 * caller, unlike in Process.
	 */
	public Bitmap GetImageResults(Context context){
		Bitmap result = null;
		try {
			result = getImageResults(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public Bitmap[] GetDocumentImages(Context context) {
		Bitmap[] result = null;
		try {
			result = getDocumentImages(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public ImageResult[] GetRichDocumentImages(Context context) {
		ImageResult[] result = null;
		try {
			result = getRichDocumentImages(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Has no try block, so an exception from the native read reaches the caller.
	 */
	public String ReadRFID(IsoDep connectedTag, String params, RfidNotification rfidNotificationCallback, RfidRequest rfidRequestCallback){

		IUniversalNfcTag iUniversalNfcTag = new IsoDepUniversalWrapper(connectedTag);

		RfidTransciever transciever = new RfidTransciever(iUniversalNfcTag, rfidNotificationCallback, rfidRequestCallback);

		return readRfid(transciever, params);
	}

	/**
	 * Here the callback comes before params. No request callback is set, so requestValues yields
	 * null, and the read goes through readRfidWithParams.
	 */
	public String ReadRFID(IsoDep connectedTag, RfidNotification rfidNotificationCallback, String params){

		IUniversalNfcTag iUniversalNfcTag = new IsoDepUniversalWrapper(connectedTag);

		RfidTransciever transciever = new RfidTransciever(iUniversalNfcTag, rfidNotificationCallback);

		return readRfidWithParams(transciever, params);
	}

	/**
	 * Accepts any IUniversalNfcTag, and returns null when the transceiver or the native read
	 * throws.
	 */
	public String ReadRFID(IUniversalNfcTag connectedTag, String params, RfidNotification rfidNotificationCallback, RfidRequest rfidRequestCallback){

		String result = null;

		try{
			RfidTransciever transciever = new RfidTransciever(connectedTag, rfidNotificationCallback, rfidRequestCallback);

			result = readRfid(transciever, params);
		}catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * These resolve only after System.loadLibrary in init. The two RFID readers are instance
	 * methods, the rest are static.
	 */
	static private native String process(Context context, int nCommand, byte[] indata, String params);
	static private native String processImgContainer(Context context, int nCommand, ImageResult[] imgData, String params, byte[] session);
	static private native Bitmap getImageResults(Context context);
	static private native Bitmap[] getDocumentImages(Context context);
	static private native ImageResult[] getRichDocumentImages(Context context);
	private native String readRfid(RfidTransciever transciever, String params);
	private native String readRfidWithParams(RfidTransciever transciever, String params);

	/**
	 * Copies the assets again when the folder is missing or empty, or older than the last app
	 * install or update.
	 */
	private void loadExternalResources(Context context, File storagePath, String rootFilePath){
		boolean copyFiles = false;
		if (rootFilePath!=null){
			// If the package lookup fails, this stays 0. No lastModified is below 0, so an
			// existing non-empty folder is then never refreshed.
			long appInstalledTime = 0;
			try {
				appInstalledTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			if (!storagePath.exists()) {
				Log.d(DEBUG, "Creating resources folder");
				storagePath.mkdirs();
				copyFiles = true;
			}else{
				Log.d(DEBUG, "Folder already exists");
				File[] files = storagePath.listFiles();
				// Only the first listed entry is compared. Example: lastUpdateTime 5000 and the
				// file modified at 4000 gives 4000 < 5000, so the files are copied again.
				if (files != null && files.length > 0) {
					File fl = files[0];
					SimpleDateFormat df = new SimpleDateFormat("MMM dd,yyyy HH:mm", Locale.getDefault());
					Date appInstallDate = new Date(appInstalledTime);
					Date assetsLastModify = new Date(fl.lastModified());
					Log.d(DEBUG, "App installed:" + df.format(appInstallDate));
					Log.d(DEBUG, "Assets last modified:" + df.format(assetsLastModify));
					if (fl.lastModified() < appInstalledTime) copyFiles = true;
				}else{
					copyFiles = true;
				}
			}
			if (copyFiles) {
				Log.d(DEBUG, "Deleting old support files");
				// Removes the old top-level entries before the new copy is written.
				for (File oddFile : storagePath.listFiles()) {
					oddFile.delete();
				}
				Log.d(DEBUG, "Copying support files");
				// Starts at the asset folder of the same name, which lands in storagePath.
				copyAsset(context, RESOURCES_FOLDER_NAME);
				Log.d(DEBUG, "Support files copied to: " + rootFilePath);
			}
		}
	}

	/**
	 * AssetManager.list returns an empty array for a file path. The IOException thrown for that
	 * case sends a leaf to copyFileAsset, while a non-empty entry is mirrored with mkdirs and
	 * recursed into. Example: "<folder>/a.dat" lists empty, so it is copied as a file.
	 */
	private void copyAsset(Context context, String path)
	{
		AssetManager assetManager = context.getAssets();
		try {
			String[] assets = assetManager.list(path);
			if (assets == null || assets.length == 0)
				throw new IOException();
			File currentFile = new File(context.getExternalFilesDir(null), path);
			currentFile.mkdirs();
			for (String asset : assets) {
				copyAsset(context, path + "/" + asset);
			}
		} catch (IOException e) {
			copyFileAsset(context, path);
		}
	}
	/**
	 * Writes to the same relative path under getExternalFilesDir. The parent folder already exists
	 * because copyAsset ran mkdirs first.
	 */
	private void copyFileAsset(Context context, String path)
	{
		File file = new File(context.getExternalFilesDir(null), path);
		InputStream in = null;
		OutputStream out = null;
		try {
			in = context.getAssets().open(path);
			out = new FileOutputStream(file);
			byte[] buffer=new byte[1024];
			int read=in.read(buffer);
			while(read!=-1){
				out.write(buffer,0,read);
				read=in.read(buffer);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A copy that broke off midway must not pass for fresh: the folder is emptied and
			// init fails, so the next init copies the assets again. A missing asset stays silent.
			if (out != null) {
				for (File oddFile : new File(context.getExternalFilesDir(null), RESOURCES_FOLDER_NAME).listFiles()) {
					oddFile.delete();
				}
				throw new IllegalStateException(e);
			}
		} finally {
			// Runs before any IllegalStateException leaves the method, so both streams close. An
			// error while closing is only logged.
			try {
				if (out != null) out.close();
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Receives the two ints from updateStatus unchanged.
	 */
	public interface RfidNotification{
		public void onRfidNotification(int code, int status);
	}

	/**
	 * The returned string goes back through requestValues.
	 */
	public interface RfidRequest{
		public String onRfidRequest(String request);
	}

	/**
	 * Code shrinking keeps this class and its members and does not rename them.
	 */
	@Keep
	private class RfidTransciever {

		private IUniversalNfcTag connectedTag;
		private RfidNotification rfidNotification;
		private RfidRequest rfidRequest;

		public RfidTransciever(IUniversalNfcTag connectedTag, RfidNotification rfidNotification, RfidRequest rfidRequest){
			this.connectedTag = connectedTag;
			this.rfidNotification = rfidNotification;
			this.rfidRequest = rfidRequest;
		}

		public RfidTransciever(IUniversalNfcTag connectedTag, RfidNotification rfidNotification){
			this.connectedTag = connectedTag;
			this.rfidNotification = rfidNotification;
			this.rfidRequest = null;
		}

		/**
		 * Returns null on an exception. IsoDepUniversalWrapper also returns null on an I/O error,
		 * so null covers both cases.
		 */
		byte[] transcieve(byte[] data){
			byte[] result = null;
			try{
				 result = connectedTag.sendApduCommand(data);
			}catch (Exception e){
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Returns -1 when the tag throws.
		 */
		int getTranscieveTimeout(){
			int result = -1;
			try{
				result = connectedTag.getTranscieveTimeout();
			}catch (Exception e){
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Returns true only when the setter did not throw.
		 */
		boolean setTranscieveTimeout(int timeout){
			boolean result = false;
			try{
				connectedTag.setTranscieveTimeout(timeout);
				result = true;
			}catch (Exception e){
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * With no notification callback, the update is dropped.
		 */
		void updateStatus(int fileSize, int dataSize){
			if (rfidNotification != null){
				rfidNotification.onRfidNotification(fileSize, dataSize);
			}
		}

		/**
		 * Returns null when no request callback was given, as with the two-argument constructor.
		 */
		String requestValues(String request){
			if (rfidRequest != null){
				return rfidRequest.onRfidRequest(request);
			}else return null;
		}
	}
}
