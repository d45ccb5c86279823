/*
 * Downloads a content pack into the app's files directory, extracts it into an "update" subfolder
 * and tells Unity when extraction is done. initInstance must run first, because every method reads
 * the static activity and instance. download_DLC_Pack starts DownloadFileAsync; its onPostExecute
 * calls unzip_DLC_Pack only when downloadCount reached 100, which starts ExtractFileAsync; that
 * task deletes the zip afterwards and, on success, sends the target folder to the Unity object
 * "prg_gaia". Both tasks share one static progress dialog, and get_DLC_xml reads assets.xml from
 * the extracted folder.
 */
package com.pelnera.gaia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadableContentCF extends Activity {

    /**
     * One static dialog used by both tasks; it is created and cleared on the UI thread by
     * showProgressDialog and hideProgressDialog.
     */
    private static ProgressDialog mProgressDialog = null;
    public static Activity g_activity = null;
    private static DownloadableContentCF g_instance = null;
    /**
     * Zip name taken from the Content-Disposition header; unzip_DLC_Pack and the extraction
     * cleanup rebuild the path from it, so it must not change between download and extraction.
     */
    static String mFileName = "";
    /**
     * Percent of the current download; onPostExecute treats exactly 100 as a finished download.
     */
    static int downloadCount = 0;
    /**
     * Static so the background task can read the choice made by the latest download_DLC_Pack call.
     */
    static boolean useErrorPrompt = false;
    public static boolean m_isDownloadFinish = false;

    public static void initInstance(Activity p_activity) {
        if (p_activity == null) {
            throw new IllegalArgumentException("Gaia Common Features: No activity defined for initialization.");
        }

        g_activity = p_activity;
        // The instance only serves as a holder for the instance methods; every UI and file access
        // goes through g_activity.
        g_instance = new DownloadableContentCF();
    }

    public static DownloadableContentCF getInstance() {
        return g_instance;
    }

    public void download_DLC_Pack(String p_Url, boolean p_usePrompt) {
		useErrorPrompt = p_usePrompt;
		// Runs on the thread pool rather than the serial executor, so it is not queued behind
		// other AsyncTasks.
		new DownloadFileAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{p_Url});
    }

    /**
     * Horizontal, non-cancelable dialog; both tasks write percentages 0 to 100 into it with
     * setProgress.
     */
    public void showProgressDialog(final String p_msg) {
        g_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog = new ProgressDialog(g_activity);
                mProgressDialog.setMessage(p_msg);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
            }
        });
    }
    
     /**
      * Posted to the UI thread so it can be called from doInBackground; the button only closes the
      * alert.
      */
     public static void showAlert(){
    	 g_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
    		new AlertDialog.Builder(g_activity)
            .setTitle("No Internet Connection")
            .setMessage("Please check your connection and Try Again")
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {}
            })
            .setIcon(android.R.drawable.ic_dialog_alert)
            .show();
    		}
    	 });
     }

    public void hideProgressDialog() {
        g_activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        });
    }

    /**
     * Reads line by line and appends "\n" after each, so a last line with no line break gains one;
     * bytes are decoded with the platform default charset.
     */
    private String convertStreamToString(InputStream p_is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(p_is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();

        return sb.toString();
    }

    private String getStringFromFile(String p_filePath) throws Exception {
        File fl = new File(p_filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    public void unzip_DLC_Pack() throws IOException {
        // Same path DownloadFileAsync wrote, rebuilt from mFileName.
        File file = new File(g_activity.getFilesDir() + "/" + mFileName);
        File filePath = new File(g_activity.getFilesDir() + "/update");

		new ExtractFileAsync(file, filePath).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
       
    }

    /**
     * Returns "" both when the file is absent and when reading fails, so callers cannot tell these
     * cases apart.
     */
    public String get_DLC_xml() {
        File xml = new File(g_activity.getFilesDir() + "/update/assets.xml");
        String data = "";

        if (xml.exists()) {
            try {
                data = getStringFromFile(g_activity.getFilesDir() + "/update/assets.xml");
            } catch (Exception e) {
            }
        }

        return data;
    }

    static class DownloadFileAsync extends AsyncTask<String, String, String> {
    	
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            DownloadableContentCF.getInstance().showProgressDialog("Downloading Update...");
        }
    	
    	
        @Override
        protected String doInBackground(String... aurl) {
            int count;
            // Only this download, once whole, may count as finished.
            downloadCount = 0;
        	try {
            	
                URL url = new URL(aurl[0]);
                URLConnection connection = url.openConnection();

                connection.connect(); 
                
                // Takes the text after the first "=", e.g. "attachment; filename=pack.zip" gives
                // "pack.zip"; getName drops any directory part so the file stays in the files
                // directory. A missing header or one with no "=" throws into the catch below, and
                // the download counts as failed.
                mFileName = new File(connection.getHeaderField("Content-Disposition").split("=")[1]).getName();
                
                int lengthOfFile = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(url.openStream());

                File file = new File(g_activity.getFilesDir() + "/" + mFileName);
                OutputStream output = new FileOutputStream(file);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;                
                    //show the download progress
                    downloadCount = (int) ((total * 100) / lengthOfFile);
                    publishProgress(""+downloadCount);

                    output.write(data, 0, count);

                }

                output.flush();
                output.close();
                input.close();
                // The whole file is here, whether or not the server told its length.
                downloadCount = 100;
            } catch (Exception e) {
            	// Any failure ends here with downloadCount below 100, so no extraction follows.
            	if(useErrorPrompt){
                	showAlert();
            	}
            }

            return null;
        }
        
        @Override
        protected void onProgressUpdate(String... progress) {
        	// Runs on the UI thread and parses the string passed to publishProgress.
        	mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }

        @Override
        protected void onPostExecute(String unused) {
        	DownloadableContentCF.getInstance().hideProgressDialog(); 
           try{
        	   if(downloadCount == 100){
        		   DownloadableContentCF.getInstance().unzip_DLC_Pack();
        	   }
           }catch(IOException e){
        	   
           }
        }
    }
    
 static class ExtractFileAsync extends AsyncTask<Void, Integer, Integer> {
    	
    	private File zipFile;
    	private File location;
    	
    	public ExtractFileAsync(File p_zipFile, File p_location){
    		zipFile = p_zipFile;
    		location = p_location;
    	}
    	@Override
        protected void onPreExecute() {
            super.onPreExecute();
            DownloadableContentCF.getInstance().showProgressDialog("Extracting Update...");
        }

    	@Override
    	protected Integer doInBackground(Void... params) 
    	{
    		// Progress divides the summed compressed sizes of entries by the zip's file size, so
    		// it rises toward 100 as entries are read.
    		long total_len = zipFile.length();
    		long total_installed_len = 0;

    		ZipInputStream zis = null;

    		try {
    			zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
    		}
    		catch(FileNotFoundException e) {
    			return null;
    		}
    		try {
    			ZipEntry ze;
    			int count, percent;
    			byte[] buffer = new byte[8192];
    			while ((ze = zis.getNextEntry()) != null) {
    				File file = new File(location, ze.getName());
    				// A name such as "../x" that resolves outside location is rejected; the
    				// IOException ends the whole extraction in the catch below.
    				if (!isInsideLocation(file))
    					throw new IOException("Zip entry outside of target directory: " +
    							ze.getName());
    				File dir = ze.isDirectory() ? file : file.getParentFile();

    				total_installed_len += ze.getCompressedSize();

    				percent = (int)((total_installed_len * 100) / total_len) ;

    				DownloadableContentCF.mProgressDialog.setProgress(percent);

    				// mkdirs returns false for a directory that already exists, so isDirectory is
    				// checked first to avoid a false failure.
    				if (!dir.isDirectory() && !dir.mkdirs())
    					throw new FileNotFoundException("Failed to ensure directory: " +
    							dir.getAbsolutePath());

    				// A directory entry has nothing to write: its directory is made above.
    				if (ze.isDirectory())
    					continue;

    				FileOutputStream fout = new FileOutputStream(file);

    				try { 
    					// read returns -1 at the end of the current entry, not the end of the zip,
    					// so each entry is copied into its own file.
    					while ((count = zis.read(buffer)) != -1) {
    						fout.write(buffer, 0, count);
    					}

    				} finally {
    					fout.close();
    				}

    			}
    			// 0 marks success; every failure path returns null, which onPostExecute uses to
    			// skip the Unity message.
    			return 0;
    		}
    		catch (FileNotFoundException e) {
    		} catch (IOException e) {

    		}
    		finally {
    			// This block runs on success and on failure, so the zip is deleted either way.
    			try 
    			{
    				// zis is not null here, because a failed open returned before this try.
    				zis.close();
    			} catch (IOException e) {
    			}

    			// Delete the zip file
    			File file = new File(g_activity.getFilesDir() + "/" + mFileName);

    			if ( file.exists() )
    			{
    				file.delete();
    			}
    		}

    		return null;
    	}

    	/**
    	 * Canonical paths resolve ".." and symbolic links; adding the separator keeps a sibling
    	 * such as "update2" from passing as inside "update".
    	 */
    	private boolean isInsideLocation(File p_file) throws IOException {
    		String base = location.getCanonicalPath();
    		String target = p_file.getCanonicalPath();
    		return target.equals(base) || target.startsWith(base + File.separator);
    	}

    	protected void onProgressUpdate(String... progress) {
        	mProgressDialog.setProgress(Integer.parseInt(progress[0]));
        }
    	
    	@Override
    	protected void onPostExecute(Integer result) {
    		super.onPostExecute(result);
    		// Runs on the UI thread.
    		DownloadableContentCF.getInstance().hideProgressDialog();
    		
    		try{
    			Thread.sleep(100);
    			// Only a whole extraction is told to Unity.
    			if (result != null)
    				UnityPlayer.UnitySendMessage("prg_gaia", "onFileExtracted", location.toString());
    		}catch(InterruptedException e){
    			
    		}
    	}
    }

}
