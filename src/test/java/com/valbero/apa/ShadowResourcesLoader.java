package com.valbero.apa;

import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host correction: APA's ResourceFix is a new Resources, whose class loader on Android finds the
 * framework's drawable classes; under Robolectric it would be the system loader, which fails every
 * ProgressBar. This gives it the framework's loader.
 */
@Implements(Resources.class)
public class ShadowResourcesLoader extends ShadowResources {

	@RealObject
	private Resources real;

	@Implementation
	protected void __constructor__(AssetManager assets, DisplayMetrics metrics, Configuration config) {
		Shadow.invokeConstructor(Resources.class, real, ClassParameter.from(AssetManager.class, assets),
				ClassParameter.from(DisplayMetrics.class, metrics), ClassParameter.from(Configuration.class, config));
		ReflectionHelpers.setField(real, "mClassLoader", Resources.class.getClassLoader());
	}
}
