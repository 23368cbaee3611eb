/*
 * Shows asset images in a list. Each row loads a small thumbnail through a shared ImageLoader,
 * either from stored image data or from a local file path. Tapping a thumbnail opens a full-screen
 * popup with a larger copy. For images not yet synced, that popup offers a remove button guarded
 * by a Yes/No confirmation. A confirmed removal is passed to OnHandleImageListener. removeItem is
 * the separate call that drops an image from the backing list.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;
import com.valtarex.sync.AssetImage;

import java.util.List;

public class ImageNewAssetsAdapter extends ArrayAdapter<AssetImage> {
	
    private final Context context;
    List<AssetImage> Images;
    Typeface font;
    /**
     * Receives the image the user confirms for removal; the popup code itself never alters Images.
     */
    final OnHandleImageListener mOnHandleImageListener;
	
	/**
	 * One loader serves both the row thumbnails and the popup, so its REQUIRED_SIZE and Sync
	 * fields are overwritten before every display call.
	 */
	public ImageLoader imageLoader;
	
	public ImageNewAssetsAdapter(final Context context, int itemControlId, final OnHandleImageListener onHandleImageListener, List<AssetImage> Images) {
        super(context, itemControlId, Images);
        this.context = context;
        this.Images = Images;
		
        font = Typeface.createFromAsset(this.context.getAssets(), "fontawesome-webfont.ttf");
        
        this.mOnHandleImageListener = onHandleImageListener;        
        this.imageLoader = new ImageLoader(this.context);
    }

	@Override
    public int getCount() {
        return Images.size();
    }
	
	@Override
    public long getItemId(int position) {
        return position;
    }
	
	/**
	 * Removes from the backing list only; nothing in this method notifies the attached view.
	 */
	public void removeItem(AssetImage Image) {
		this.Images.remove(Image);
	}
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on each call; convertView is not reused.
        View rowView = inflater.inflate(R.layout.image_add_new, parent, false);
        
        final ImageView imgItem = (ImageView)rowView.findViewById(R.id.imgItem);
		
		if(Images.get(position) != null) {
			// Thumbnails request size 100. This and Sync must be set right before DisplayImage,
			// because the popup changes the same loader to 400.
			this.imageLoader.REQUIRED_SIZE=100;
			this.imageLoader.Sync = Images.get(position).IsSync;
			
			// Synced images are drawn from their ImageData. Unsynced ones are drawn from the file
			// path of their ImageUri.
			if(this.imageLoader.Sync == true) {			        
                this.imageLoader.DisplayImage(Images.get(position).ImageData, imgItem);
            }
			else {
                this.imageLoader.DisplayImage(Images.get(position).ImageUri.getPath(), imgItem);                    
            }           			
		}

		rowView.setBackgroundResource(android.R.color.white);

		System.gc();
        
        imgItem.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
			    
			    // A device-default full-screen dialog with its title bar removed hosts the larger
			    // preview.
			    final Dialog dialog = new Dialog(context, android.R.style.Theme_DeviceDefault);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    
			    LayoutInflater inflater = LayoutInflater.from(context);
                final View dialogView = inflater.inflate(R.layout.popup_image_add_new, null);
                
                final ImageView imgImage = (ImageView)dialogView.findViewById(R.id.imgImage);
                final Button btnRemove = (Button)dialogView.findViewById(R.id.btnRemove);
                btnRemove.setTypeface(font);
                Utils.SpanButton(btnRemove);
                
                btnRemove.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    { 
	                        // Asks for confirmation before removal. Both Yes and No also close the
	                        // image popup, so the user returns straight to the list.
	                        final CustomAlertDialog editalert = new CustomAlertDialog(context, 3);
	                        
	                        editalert.setTitleText("Confirm")
	                        .setContentText("Are you sure you want to remove this image?")
	                        .showCancelButton(true)
	                        .setConfirmText("Yes")
	                        .setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener(){
	                            public void onClick(CustomAlertDialog sDialog) {  
	                                // Order on Yes: close the alert, run Utils.explode on the
	                                // popup's view, hand the image to the listener, then close the
	                                // popup.
	                                sDialog.dismissWithAnimation();
	                                
	                                Utils.explode(context, dialogView);
	                                
	                                mOnHandleImageListener.handleImage(Images.get(position));
	                                dialog.dismiss();
	                            }
	                        })
	                        .setCancelText("No")
	                        .setCancelClickListener(new CustomAlertDialog.OnSweetClickListener(){
	                            public void onClick(CustomAlertDialog sDialog) {
	                                // No cancels the alert and also closes the popup, leaving the
	                                // image untouched.
	                                sDialog.cancel();
	                                dialog.dismiss();
	                            }
	                        })
	                        .show();
                    }
                });
                
                int btnRemoteVisibility;
	            // Only unsynced images can be removed. Synced ones hide the button but keep its
	            // space.
	            btnRemoteVisibility = (Images.get(position).IsSync == true) ? View.INVISIBLE : View.VISIBLE;
                btnRemove.setVisibility(btnRemoteVisibility);  
                
                
                if(Images.get(position) != null) {
                    // The popup asks for a larger size of 400 on the same shared loader, which the
                    // next thumbnail call resets to 100.
                    imageLoader.REQUIRED_SIZE=400;
					imageLoader.Sync = Images.get(position).IsSync;
					
					if(imageLoader.Sync == true) {			       
                        imageLoader.DisplayImage(Images.get(position).ImageData, imgImage);
                    }
			        else {
                        imageLoader.DisplayImage(Images.get(position).ImageUri.getPath(), imgImage);                    
                    }           
                }
                
                dialog.setContentView(dialogView);
			    // Cancelable, so the back key closes the preview without any removal.
			    dialog.setCancelable(true);
			    dialog.show();
			}
		}); 
		
		return rowView;
    }
}
