/*
 * Shows one drawable with its text below it in a dialog without a title. The image is set to 90
 * percent of the display width, and its height keeps the drawable's own height-to-width ratio. A
 * click on the image or the text, or a touch the views do not consume, cancels the dialog.
 */
package de.belsanex.g4b.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belsanex.g4b.R;

/**
 * 
 * Show Image in detail with description
 *
 */
public class DetailImageDialog extends Dialog {

    private final Context context;
	
	private final Drawable img;
	
	private final String text;
	
		
	public DetailImageDialog(Context context, Drawable img, String text) {
		super(context);
		// Window features must be requested before any content is set, and setContentView only
		// happens later in onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.context = context;		
		this.img = img;
		this.text = text;
		
	}
	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
		double heightOrg = img.getIntrinsicHeight();
		double widthOrg = img.getIntrinsicWidth();
		
		// Example: a drawable 400 wide and 300 high gives 0.75, so on a display 1080 pixels wide
		// the image becomes 972 by 729.
		double proportion = heightOrg / widthOrg;
		
		Log.i("test", "height " + heightOrg + " width " + widthOrg);
	
	
		 setContentView(R.layout.picture_detail_layout);
		 
		 Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		 int newWidth = (int) (display.getWidth() * 0.9);
		 int newHeight = (int) ((display.getWidth() * 0.9) * proportion);
		 
		 ImageView portraitImage = (ImageView) findViewById(R.id.detail_img);
		 TextView portraitImageDesc = (TextView) findViewById(R.id.detail_img_description);
		 
		 LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(newWidth,
		    		newHeight);

		 portraitImage.setLayoutParams(lp);
		 portraitImage.setImageDrawable(img);
		 // The blank lines before and after put space between the text and the image and the
		 // dialog edge.
		 portraitImageDesc.setText("\n" + this.text + "\n");
		 
		 portraitImage.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					cancel();
				}
			});
		 
		 portraitImageDesc.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					cancel();
				}
		 });
	}
	
	/**
	 * Any touch that reaches the dialog itself cancels it before normal handling continues.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		cancel();		
		return super.onTouchEvent(event);
	}
}
