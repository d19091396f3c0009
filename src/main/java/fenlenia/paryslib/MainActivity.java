/*
 * Activity that starts one download when created, shows its progress on a seek bar, and has
 * buttons to cancel and resume it. onCreate gets a request from the DownloadManager singleton,
 * adds a progress listener, and keeps the request in a field used by both click handlers and
 * onDestroy. If building the URL or starting the download throws, the error is only logged and the
 * field stays null. The null checks then keep the handlers and onDestroy from using it.
 */
package fenlenia.paryslib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import java.net.URL;

import fenlenia.data.IValueChangeListener;
import fenlenia.download.DownloadManager;
import fenlenia.download.DownloadRequest;

public class MainActivity extends Activity{
	
	 Button cancel;
	 Button resume;
	 SeekBar seekBar;
	 private DownloadRequest downloadRequest;
	 
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        cancel = findViewById(R.id.button1);
        resume = findViewById(R.id.button2);
        seekBar = findViewById(R.id.seekBar1);
        
        seekBar.setProgress(0);
        
        Log.d("", "onCreate");
        try
        {
        	Log.d("", "downloadRequest");
        	URL url = new URL("http://downloads.example/iOS/android/5MB_3.zip");
        	downloadRequest = DownloadManager.getInstance(getApplicationContext()).download(url);
        	downloadRequest.getProgress().addListener(new IValueChangeListener<Float>()
        	{

				@Override
				public void onChange(Float value) 
				{
					// Drops the fractional part of the float progress before setting the bar.
					seekBar.setProgress(value.intValue());		
				}
        	});
        }
        catch(Exception e)
        {
        	Log.e("", "Error " + e);
        }
        
        cancel.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Cancel only once the request exists and has a hash file name.
		    	if(downloadRequest != null && downloadRequest.getHashFileName() != null)
		    		downloadRequest.getHttpDownloader().cancel();
		    }
        });
        
        resume.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Resume goes through the manager with the request, while cancel calls the
		    	// request's downloader directly.
		    	if(downloadRequest != null)
		    		DownloadManager.getInstance(getApplicationContext()).resume(downloadRequest);
		    }
        });
	}
	
	@Override
	protected void onStop() 
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Removing the listeners first stops progress callbacks from reaching this activity's seek
		// bar after it is destroyed.
		if(downloadRequest != null)
			downloadRequest.getProgress().removeAllListeners();
		
		DownloadManager.getInstance(getApplicationContext()).destroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
