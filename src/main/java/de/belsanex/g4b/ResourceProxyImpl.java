/*
 * Feeds osmdroid strings and images from this app's resources whenever the app has a resource
 * named exactly like the requested enum constant. Otherwise it falls back to the library's
 * defaults. Each lookup reflects on R.string or R.drawable. Any failure, such as a missing field,
 * lands in the catch and calls the super method. For example, a bitmap constant named foo is
 * served from R.drawable.foo if that field exists.
 */
package de.belsanex.g4b;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;

public class ResourceProxyImpl extends DefaultResourceProxyImpl {
	private final Context mContext;

	public ResourceProxyImpl(final Context pContext) {
		super(pContext);
		mContext = pContext;
	}

	@Override
	public String getString(final ResourceProxy.string pResId) {
		try {
			// getInt(null) reads a static int field. The catch-all Exception covers a missing
			// field and a failed resource lookup alike.
			int res = R.string.class.getDeclaredField(pResId.name()).getInt(null);
			return mContext.getString(res);
		} catch (final Exception e) {
			return super.getString(pResId);
		}
	}

	@Override
	public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
		try {
			int res = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
			return BitmapFactory.decodeResource(mContext.getResources(), res);
		} catch (final Exception e) {
			return super.getBitmap(pResId);
		}
	}

	@Override
	public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
		try {
			int res = R.drawable.class.getDeclaredField(pResId.name()).getInt(null);
			return mContext.getResources().getDrawable(res);
		} catch (final Exception e) {
			return super.getDrawable(pResId);
		}
	}
}
