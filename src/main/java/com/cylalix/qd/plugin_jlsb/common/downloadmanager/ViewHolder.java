/*
 * Binds a download list row's progress bar and icon to a download's state. The state comes in as a
 * map keyed by the KEY_ constants, as separate strings, or from a DownloadTask. Every update is
 * skipped when the holder was built from a null view. A paused download calls onPause, an empty
 * hook for subclasses.
 */
package com.cylalix.qd.plugin_jlsb.common.downloadmanager;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.cylalix.qd.plugin_jlsb.R;

import java.util.HashMap;

public class ViewHolder {

    public static final int KEY_URL = 0;
    public static final int KEY_SPEED = 1;
    public static final int KEY_PROGRESS = 2;
    public static final int KEY_IS_PAUSED = 3;

    public ProgressBar progressBar;
    public ImageView image_icon_new;

    /**
     * Set only when a row view was given; setData and bindTask check it so they do nothing when
     * the views were never looked up.
     */
    private boolean hasInited = false;

    public ViewHolder(View convertView){
        if(convertView != null) {
        	progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);
            image_icon_new = (ImageView) convertView.findViewById(R.id.image_icon_new);
            hasInited = true;
        }
    }
    public void setStarted(){
    	progressBar.setVisibility(View.VISIBLE);
    }
    
    public void setCompleted(){
    	progressBar.setVisibility(View.GONE);
    }

    /**
     * Packs the four strings under the KEY_ constants so that setData(HashMap) can read them back;
     * null values are stored as they are.
     */
    public static HashMap<Integer, String> getItemDataMap(String url, String speed, String progress, String isPaused){
        HashMap<Integer, String> itemData = new HashMap<Integer, String>();
        itemData.put(KEY_URL, url);
        itemData.put(KEY_SPEED, speed);
        itemData.put(KEY_PROGRESS, progress);
        itemData.put(KEY_IS_PAUSED, isPaused);

        return itemData;
    }

    public void setData(HashMap<Integer, String> itemData){
        if(hasInited) {
            // An empty or missing progress resets the bar to 0 and leaves its visibility alone.
            // Otherwise the text must parse as an int: for example "35" shows the bar at 35, and a
            // non-numeric value throws NumberFormatException.
            if(TextUtils.isEmpty(itemData.get(KEY_PROGRESS))){
                progressBar.setProgress(0);
            }else{
            	progressBar.setVisibility(View.VISIBLE);
                int progress = Integer.parseInt(itemData.get(KEY_PROGRESS));
                progressBar.setProgress(progress);
            }

            // Boolean.parseBoolean counts only "true", in any case, as paused, so a missing entry
            // means not paused.
            boolean isPaused = Boolean.parseBoolean(itemData.get(KEY_IS_PAUSED));
            if(isPaused){
                onPause();
            }
        }
    }

    public void onPause(){
    }

    public void setData(String url, String speed, String progress){
        setData(url, speed, progress, "false");
    }

    public void setData(String url, String speed, String progress, String isPaused){
        if(hasInited) {
            HashMap<Integer, String> itemData = getItemDataMap(url, speed, progress, isPaused);
            if(TextUtils.isEmpty(progress)){
                progressBar.setProgress(0);
            }else{
            	progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(Integer.parseInt(itemData.get(KEY_PROGRESS)));
            }
        }
    }
    
    /**
     * Progress is the task's percent cast to int, and an interrupted task is shown through
     * onPause.
     */
    public void bindTask(DownloadTask task){
    	if(hasInited){
    		progressBar.setProgress((int) task.getDownloadPercent());
    		if(task.isInterrupt()){
    			onPause();
    		}
    	}
    }
    
}
