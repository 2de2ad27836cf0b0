/*
 * Supplies osmdroid with strings, bitmaps and drawables from this app's generated resources. Each
 * method looks up a field in R whose name equals the requested enum constant's name, reads its int
 * id by reflection and loads that resource through the Context. If no such field exists or loading
 * fails, each method falls back to the osmdroid default.
 */
package de.belsanex.haptimap.bearing;

import java.lang.reflect.Field;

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
            // The enum constant's name must match an R.string field exactly; getInt(null) works
            // because those fields are static.
            final Field field = R.string.class.getDeclaredField(pResId.name());
            final int id = field.getInt(null);
            return mContext.getString(id);
        } catch (final Exception e) {
            // Any failure, such as NoSuchFieldException for a name absent from R.string, ends
            // here.
            return super.getString(pResId);
        }
    }

    @Override
    public Bitmap getBitmap(final ResourceProxy.bitmap pResId) {
        try {
            final Field field = R.drawable.class.getDeclaredField(pResId.name());
            final int id = field.getInt(null);
            return BitmapFactory.decodeResource(mContext.getResources(), id);
        } catch (final Exception e) {
            // The default reads <name>.png beside getClass(), so a plain default instance must ask
            // (this R has no "person").
            return new DefaultResourceProxyImpl(mContext).getBitmap(pResId);
        }
    }

    @Override
    public Drawable getDrawable(final ResourceProxy.bitmap pResId) {
        try {
            final Field field = R.drawable.class.getDeclaredField(pResId.name());
            final int id = field.getInt(null);
            return mContext.getResources().getDrawable(id);
        } catch (final Exception e) {
            return super.getDrawable(pResId);
        }
    }

}
