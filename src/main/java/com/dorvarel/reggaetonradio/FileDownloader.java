/*
 * Downloads one URL per queued intent to a file path and reports each stage through broadcast
 * intents that carry the source URI. onHandleIntent reads the extras, then downloadFile resolves
 * the target file, holds a Wi-Fi lock, opens the connection through Downloads and saves the body
 * while the inner listener broadcasts progress. A cancel arrives through onStartCommand or
 * onDestroy, which set both the service flag and the active listener's flag. onHandleIntent checks
 * the service flag after the download to choose between the CANCELLED and DOWNLOADED broadcasts.
 * An IOException becomes an ERROR broadcast and a null result.
 */
package com.dorvarel.reggaetonradio;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * IntentService handles queued intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread. This is why the cancel flags, the listener and current URI are volatile.
 */
public class FileDownloader extends IntentService 
{
	/**
	 * A new one is made for each download, so its byte total and flag start from zero; totalBytes
	 * rides along with every progress broadcast.
	 */
	private final class DownloadProgressListener implements Downloads.ProgressCallback
	{
		private long totalBytes=0;
		private String fromUri="";
		/**
		 * Set from the main thread by onStartCommand or onDestroy while onProgress reads it on the
		 * worker thread.
		 */
		volatile boolean cancelled = false;
		
		DownloadProgressListener(String fromUri)
		{
			this.fromUri = fromUri;
		}
		
		@Override
		public final boolean onProgress(long progressBytes) 
		{
			// After a cancel no more progress is broadcast, and returning true hands the cancel
			// back to whatever drives this callback.
			if (!cancelled) sendBroadcastProgress(fromUri, progressBytes, totalBytes); 		
			return cancelled;
		}

		@Override
		public final void onBytesWritten(long byteCount)
		{			
			// Running sum of written chunks: chunks of 4096 and 1000 bytes leave totalBytes at
			// 5096.
			totalBytes += byteCount;
		}		
	}

	/**
	 * Replaced at the start of each download so a cancel reaches the one in progress; it stays set
	 * after that download ends.
	 */
	volatile DownloadProgressListener listener;
	private volatile String currentUri;
	private volatile boolean cancelled=false;

	/**
	 * Returns the target file on success, or the existing file when overwrite is false; returns
	 * null on an IOException or a null argument.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite)
	{
		if (fromUri==null || toPath==null) return null;
		
		File fileToDownload = new File(toPath);		
		if (fileToDownload.isDirectory())
		{
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename==null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename)); 			
			fileToDownload = new File(fileToDownload, filename);
		}
		
		// An existing file is returned with no request and no broadcast, so onHandleIntent still
		// reports it as downloaded.
		if (!overwrite && fileToDownload.exists()) return fileToDownload;
		
		WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try
		{
			if (wifiLock!=null) 
			{
				// Not reference counted, so the single release in the finally block frees the lock
				// however often it was acquired.
				wifiLock.setReferenceCounted(false);
				try 
				{
					wifiLock.acquire();
				}
				catch (UnsupportedOperationException ex)
				{
					// A failed acquire is only logged; the download goes on without the lock.
					ex.printStackTrace();
				}
			}
			
			String absPath = fileToDownload.getAbsolutePath();
			sendBroadcastDownloading(fromUri, absPath);
			// Assigned before the connection opens so a cancel that comes during connect still
			// marks this listener.
			listener = new DownloadProgressListener(fromUri);
			if (fromUri == null) throw new IllegalArgumentException("spec cannot be null");
			HttpURLConnection connection = Downloads.openConnection(fromUri, acceptHeader, null, 30000, 60000);
			if (connection != null)
			{
				// A response whose content type is in the unacceptable list is dropped and turned
				// into an ERROR broadcast by the catch below.
				if (unacceptableMimeTypes != null && Downloads.hasContentType(connection, unacceptableMimeTypes))
				{
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				Downloads.saveToFile(connection, fileToDownload, listener);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			sendBroadcastError(fromUri, ex.getMessage());
			// Null tells onHandleIntent not to send DOWNLOADED; the error has already been
			// broadcast here.
			fileToDownload = null;
		}
		finally
		{
			// isHeld covers the case where acquire threw and the lock was never taken.
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return fileToDownload; 
	}
	
	private void sendBroadcastDownloading(String fromUri, String toPath)
	{
	     Intent intent = new Intent(); 
	     intent.setAction("com.dorvarel.reggaetonradio.FileDownloader.broadcast.DOWNLOADING"); 
	     intent.addCategory(Intent.CATEGORY_DEFAULT); 
	     intent.putExtra("com.dorvarel.reggaetonradio.extra.FROM_URI", fromUri);
	     intent.putExtra("com.dorvarel.reggaetonradio.extra.TO_PATH", toPath);
	     sendBroadcast(intent); 		
	}
		
	private void sendBroadcastProgress(String fromUri, long progressBytes, long totalBytes)
	{
	     Intent intent = new Intent(); 
	     intent.setAction("com.dorvarel.reggaetonradio.FileDownloader.broadcast.PROGRESS"); 
	     intent.addCategory(Intent.CATEGORY_DEFAULT); 
	     intent.putExtra("com.dorvarel.reggaetonradio.extra.FROM_URI", fromUri);
	     intent.putExtra("com.dorvarel.reggaetonradio.extra.PROGRESS_BYTES", progressBytes);
	     intent.putExtra("com.dorvarel.reggaetonradio.extra.TOTAL_BYTES", totalBytes);
	     sendBroadcast(intent); 			
	}
	
	private void sendBroadcastDownloaded(String fromUri, String toPath, boolean autoPlay)
	{
	     Intent intent = new Intent(); 
	     intent.setAction("com.dorvarel.reggaetonradio.FileDownloader.broadcast.DOWNLOADED"); 
	     intent.addCategory(Intent.CATEGORY_DEFAULT); 
	     intent.putExtra("com.dorvarel.reggaetonradio.extra.FROM_URI", fromUri);
	     intent.putExtra("com.dorvarel.reggaetonradio.extra.TO_PATH", toPath);
	     intent.putExtra("com.dorvarel.reggaetonradio.extra.AUTOPLAY", autoPlay);
	     sendBroadcast(intent); 			
	}
	
	private void sendBroadcastError(String uri, String errorMsg)
	{
	     Intent intent = new Intent(); 
	     intent.setAction("com.dorvarel.reggaetonradio.FileDownloader.broadcast.ERROR"); 
	     intent.addCategory(Intent.CATEGORY_DEFAULT); 
	     intent.putExtra("com.dorvarel.reggaetonradio.extra.FROM_URI", uri);
	     intent.putExtra("com.dorvarel.reggaetonradio.extra.ERROR_MESSAGE", errorMsg); 			    
	     sendBroadcast(intent);
	}

	private void sendBroadcastCancelled(String uri)
	{
	     Intent intent = new Intent(); 
	     intent.setAction("com.dorvarel.reggaetonradio.FileDownloader.broadcast.CANCELLED"); 
	     intent.putExtra("com.dorvarel.reggaetonradio.extra.FROM_URI", uri);
	     intent.addCategory(Intent.CATEGORY_DEFAULT); 
	     sendBroadcast(intent); 			
	}

	@Override
	public void onDestroy() 
	{	
		// Both flags are set so the running download stops reporting and onHandleIntent broadcasts
		// CANCELLED instead of DOWNLOADED.
		cancelled = true;
		if (listener!=null) listener.cancelled=true;
		super.onDestroy();
	}

	public FileDownloader() 
	{
		super("FileDownloader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{	
		// A cancel was handled in onStartCommand; it reaches this queue too and has nothing to download.
		if ("com.dorvarel.reggaetonradio.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
		currentUri = intent.getStringExtra("com.dorvarel.reggaetonradio.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.dorvarel.reggaetonradio.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.dorvarel.reggaetonradio.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.dorvarel.reggaetonradio.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true, so an intent without this extra fetches the file again even
		// when it exists.
		boolean overwrite = intent.getBooleanExtra("com.dorvarel.reggaetonradio.extra.OVERWRITE", true);
		
		// A missing source or target is reported at once; the error broadcast may carry a null
		// URI.
		if (currentUri==null || toPath==null) 
		{
			sendBroadcastError(currentUri, getString (R.string.error_invalid_parameters));
			return;
		}
		
		File resultFile = downloadFile(currentUri, toPath, acceptHeader, unacceptableTypes, overwrite);
		// Checked after the download returns, so a cancel during the transfer wins even when a
		// file was produced.
		if (cancelled)
		{
			sendBroadcastCancelled(currentUri);		
		}
		else if (resultFile!=null)
		{
			boolean autoplay = intent.getBooleanExtra("com.dorvarel.reggaetonradio.extra.AUTOPLAY", false);
			sendBroadcastDownloaded(currentUri, resultFile.getAbsolutePath(), autoplay);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent!=null)
		{
			String action = intent.getAction();
			if (action!=null && action.equals("com.dorvarel.reggaetonradio.FileDownloader.action.CANCEL"))
			{
				//cancel current download
				String uri = intent.getStringExtra("com.dorvarel.reggaetonradio.extra.FROM_URI");
				// A null URI cancels whatever is running and an empty one matches nothing;
				// otherwise only a URI equal to the current one cancels, so cancelling a queued
				// URL that has not started does nothing.
				if (uri==null || (uri.length()>0 && uri.equals(currentUri)))
				{
					cancelled = true;
					if (listener!=null) listener.cancelled=true;
					sendBroadcastCancelled(currentUri);					
					// stopSelf leads to onDestroy, which sets the same flags again.
					stopSelf();
				}
			}
		}
		// The cancel intent is still queued by the superclass, which is why onHandleIntent ignores
		// the CANCEL action.
		return super.onStartCommand(intent, flags, startId);
	}
}
