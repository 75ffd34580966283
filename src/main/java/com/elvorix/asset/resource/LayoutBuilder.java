package com.elvorix.asset.resource;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * The context launcher layouts are inflated in: the activity, with the loader's resources and
 * class loader (for the custom views the layouts name).
 */
public class LayoutBuilder extends ContextWrapper {

	private BitmapLoader loader;

	public LayoutBuilder(Context context, BitmapLoader loader) {
		super(context);
		this.loader = loader;
	}

	public BitmapLoader getLoader() {
		return loader;
	}

	@Override
	public Resources getResources() {
		return loader.resources;
	}

	@Override
	public ClassLoader getClassLoader() {
		return loader.classLoader;
	}
}
