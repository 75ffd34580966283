/*
 * Lets Unity obtain a square cropped portrait: the static cropPhoto entry point opens the camera
 * or gallery, onActivityResult passes the chosen image to the system crop activity, and the crop
 * result goes back to Unity as a file path. The instance registered as "SPhotoer" holds the shared
 * state, so initialize must run first to set the activity and storage root, and the size set by
 * the entry point is read later when the crop intent is built.
 */
package com.ralsarel.plugins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.elvorix.u3dplugins.AppUtils;
import com.elvorix.u3dplugins.PluginBase;
import com.elvorix.u3dplugins.PluginMiddleware;

import java.io.File;
import java.io.FileOutputStream;

public class SPhotoer extends PluginBase {
	/**
	 * Request codes passed to startActivityForResult so onActivityResult can tell the steps apart.
	 */
	public static final int RID_NONE = 0;
	public static final int RID_PHOTOTAKE = 101001;
	public static final int RID_PHOTOSELECT = 101002;
	public static final int RID_PHOTOZOOM = 101003;
	public static final int RID_CROPRESULT = 101004;

	public static final String IMAGE_UNSPECIFIED = "image/*";
	private Activity activity;
	private String packageName;
	public File storedRoot;
	/**
	 * Crop output size in pixels; each cropPhoto(mode, ow, oh) call overwrites both.
	 */
	private int crop_width =400;
	private int crop_height =400;

	@Override
	public void initialize(PluginMiddleware manager) {
		super.initialize(manager);
		activity =  manager.currentActivity();
		storedRoot = activity.getFilesDir();
		this.packageName = activity.getApplication().getPackageName();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode){
		case RID_PHOTOSELECT:
			// The picked image's URI arrives in data, so a null intent is skipped as well as a
			// cancel.
			if(resultCode!=Activity.RESULT_CANCELED && data!=null){
				cropPhoto(data.getData());
			}
			break;
		case RID_PHOTOTAKE:
			// The camera wrote to temp.jpg through EXTRA_OUTPUT, so the crop source is rebuilt
			// from that path rather than read from data.
			if(resultCode!=Activity.RESULT_CANCELED){
				Uri uri = getUriForFile(getStoredPath("temp.jpg"));
				cropPhoto(uri);
			}
			break;
		case RID_PHOTOZOOM:
			// cropPhoto deleted any older file here, so a file present after a non-cancel result
			// is this crop's output; Unity receives "0;" followed by its absolute path.
			File croped = getCropedStorePath();
			if(resultCode!=Activity.RESULT_CANCELED && croped.isFile()){
				AppUtils.logD("onCropPhotoResult file:"+croped.getAbsolutePath());
				middleware.sendUnityMessege("OnPortraitCallback",
						"0;" + croped.getAbsolutePath());	
			}
			break;
		}
	}

	public static void cropPhoto(int mode, int ow, int oh){
		
		// Mode 1 opens the camera and any other mode the gallery; cropPhoto(1, 256, 256) stores
		// 256x256 on the plugin, then takes a photo that is later cropped to that size.
		SPhotoer photoer = (SPhotoer)PluginMiddleware.getInstance().pluginsMap.get("SPhotoer");
		photoer.crop_width = ow;
		photoer.crop_height = oh;
		if(mode == 1){
			photoer.takePhoto(RID_PHOTOTAKE);
		}else{
			photoer.selectPhoto(RID_PHOTOSELECT);
		}
		
	}
	
	public File getStoredPath(String name){
		// Files live in the app's internal files directory set in initialize.
		return new File(storedRoot, name);
	}
	
    public Uri getUriForFile(File file){
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
    		return FileProvider.getUriForFile(activity, packageName+".provider", file);
    	}else{
    		return Uri.fromFile(getStoredPath("temp.jpg"));
    	}
    	
    }
    
    private void takePhoto(int requestCode)
    {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = getUriForFile(getStoredPath("temp.jpg"));
		// Grants the camera app access to the content URI so it can write the photo.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
		      intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);  
		  }
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, requestCode);
    }
    
    private void selectPhoto(int requestCode)
    {
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
        activity.startActivityForResult(intent, requestCode); 
    }
    
    private File getCropedStorePath(){
    	return new File(activity.getExternalCacheDir(),"com/ralsarel/croped.jpg");
    }
    
    private void cropPhoto(Uri uri)
    {    	
    	File croped = getCropedStorePath();
		File croped_dir = croped.getParentFile();
		// Without the directory the crop cannot be saved, so it is abandoned with an error log and
		// Unity receives no callback.
		if(!croped_dir.isDirectory() && !croped_dir.mkdirs()){
			AppUtils.logE("CropPhoto failed ,I/O error, can not access or create dir:"+croped_dir.getAbsolutePath());
			return;
		} else {
			if (croped.isFile()) {
				// delete current file if already exits
				croped.delete();
			}
		}
    	
    	Uri result_uri = Uri.fromFile(croped);
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
        	intent.addFlags(intent.FLAG_GRANT_READ_URI_PERMISSION);  
            intent.addFlags(intent.FLAG_GRANT_WRITE_URI_PERMISSION);  
  	    }
        // Requests a 1:1 crop scaled to crop_width by crop_height, the size Unity asked for.
        intent.putExtra("crop", "true");
    	intent.putExtra("scale", true);
    	intent.putExtra("aspectX", 1);
    	intent.putExtra("aspectY", 1);
    	intent.putExtra("outputX", crop_width);
    	intent.putExtra("outputY", crop_height);
    	intent.putExtra("noFaceDetection", true);
    	
    	// use uri instead of image data
    	intent.putExtra("return-data", false);
    	intent.putExtra(MediaStore.EXTRA_OUTPUT, result_uri);
    	intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString()); 
        activity.startActivityForResult(intent, RID_PHOTOZOOM);
    }
    
    /**
     * Compresses the bitmap at quality 100 into the file in the given format; exceptions from
     * opening or writing reach the caller.
     */
    private void saveBitmap(Bitmap bitmap,File file,Bitmap.CompressFormat format) throws Exception{
		FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
		bitmap.compress(format, 100, fos);
		fos.flush();
		fos.close();
	}
}
