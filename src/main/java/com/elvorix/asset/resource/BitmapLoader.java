package com.elvorix.asset.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * The launcher's resources, looked up by name: layouts, drawables, strings and animations of
 * the package given (the launcher's own). A name with no resource gives null (drawables), the
 * key itself (strings) or a Resources.NotFoundException (layouts, animations).
 */
public class BitmapLoader {

	final Resources resources;
	final String packageName;
	final ClassLoader classLoader;

	public BitmapLoader(Resources resources, String packageName, ClassLoader classLoader) {
		this.resources = resources;
		this.packageName = packageName;
		this.classLoader = classLoader;
	}

	/** Decodes the bitmap, scaled down by a power of two while it stays at least width x height. */
	public static Bitmap decodeBitmap(Resources res, int resId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		int sample = 1;
		if (width > 0 && height > 0) {
			while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
				sample *= 2;
			}
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	private int find(String name, String type) {
		return name == null ? 0 : resources.getIdentifier(name, type, packageName);
	}

	private int require(String name, String type) {
		int id = find(name, type);
		if (id == 0) {
			throw new Resources.NotFoundException(type + "/" + name);
		}
		return id;
	}

	public View inflateLayout(LayoutBuilder builder, String layoutName) {
		int id = require(layoutName, "layout");
		return LayoutInflater.from(builder.getBaseContext()).cloneInContext(builder).inflate(id, null);
	}

	public Drawable getDrawable(String name) {
		int id = find(name, "drawable");
		return id == 0 ? null : resources.getDrawable(id);
	}

	public String getString(String key) {
		int id = find(key, "string");
		return id == 0 ? key : resources.getString(id);
	}

	public Animation loadAnimation(Context context, String name) {
		return AnimationUtils.loadAnimation(context, require(name, "anim"));
	}
}
