/*
 * Binds a list of NewAttachment entries to swipeable rows that show the file name and modified
 * time, and opens an attachment when its row or its View action is tapped. getView inflates a
 * fresh row for each position and registers the row's SwipeRevealLayout with a ViewBinderHelper
 * under the position string. It then wires click handlers that toggle or close that swipe layout.
 * ShowAttachment picks how to open the file from the extension of the Uri path: image types go to
 * a full-screen dialog inside the app, and everything else goes to an ACTION_VIEW intent.
 * saveStates and restoreStates pass a Bundle through to the binder helper so that open rows come
 * back after the list is rebuilt.
 */
package com.valtarex.adapters;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valtarex.alertdialog.CustomAlertDialog;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.image.ImageLoader;
import com.valtarex.people.R;
import com.valtarex.swipe.SwipeRevealLayout;
import com.valtarex.swipe.ViewBinderHelper;
import com.valtarex.sync.NewAttachment;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class AttachmentsCaptureAdapter extends ArrayAdapter<NewAttachment>  {
	 
	 Context context; 
	 List<NewAttachment> attachments;	
	 /**
	  * The pattern gives month/day/year with a 12-hour clock and an AM/PM marker. It is created
	  * without a Locale, so the default locale applies. SimpleDateFormat is not thread-safe, and
	  * this instance is used only from getView.
	  */
	 SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
	 OnHandleClickListener mClickListener;
	 ImageLoader imageLoader;
	 private final LayoutInflater mInflater;
	 /**
	  * Remembers which swipe rows are open, keyed by the id strings passed to bind. There is one
	  * helper per adapter, so its state covers every row.
	  */
	 private final ViewBinderHelper binderHelper; 
	 DatabaseHelper dbHelper;
	 
	 public AttachmentsCaptureAdapter(Context context, 
			 List<NewAttachment> attachments, OnHandleClickListener itemClickListener) 
	 {
	    super(context, R.layout.datarow_attachment_capture, attachments);
	    this.context = context;
	    this.attachments = attachments;
	    this.mClickListener= itemClickListener;
	 	binderHelper = new ViewBinderHelper();
	    mInflater = LayoutInflater.from(context);
	    imageLoader	= new ImageLoader(this.context);
	    dbHelper = new DatabaseHelper(context);
	 } 
	 
	 /**
	  * convertView is never reused. Every call inflates a new row and attaches new listeners, so
	  * state from a recycled row cannot carry over to another position.
	  */
	 public View getView(final int position, View convertView, ViewGroup parent) {
        final View rowView = mInflater.inflate(R.layout.datarow_attachment_capture, parent, false);
        
        final View layoutView = rowView.findViewById(R.id.layoutView);
   	    final TextView column1Text = (TextView) rowView.findViewById(R.id.lblColumn1);
   	    final TextView column2Text = (TextView) rowView.findViewById(R.id.lblColumn2);
   	    final TextView actionText = (TextView) rowView.findViewById(R.id.lblAction);
   	    final LinearLayout swipeContent = (LinearLayout) rowView.findViewById(R.id.layoutSwipe);
   	    final TextView viewText = (TextView) rowView.findViewById(R.id.lblView);
   	    final TextView deleteText = (TextView) rowView.findViewById(R.id.lblDelete);
       
        // The position string is the key the binder helper uses, so swipe state follows the list
        // index rather than the attachment itself.
        String id = String.valueOf(position);
        final SwipeRevealLayout swipeLayout = (SwipeRevealLayout) rowView.findViewById(R.id.swipe_layout);
      	 
         // Bind the swipe layout to the row position so its open state is kept
         if (id != null) {
             binderHelper.bind(swipeLayout, id);
         }
        
      	 column1Text.setText(attachments.get(position).fileName);
      	 // modifiedDate is handed straight to sdf.format, so it must be non-null.
      	 column2Text.setText(sdf.format(attachments.get(position).modifiedDate));
      	  
      	 // Tapping the action label toggles the swipe panel open or shut with animation. Tapping
      	 // the swipe content below does the same.
      	 actionText.setOnClickListener(new View.OnClickListener() {
      	       @Override
      	       public void onClick(View view) {
                  if(swipeLayout.isOpened())		  
               	     swipeLayout.close(true);
               	  else
               	     swipeLayout.open(true);
      	       }
  	     });
      	 
      	 swipeContent.setOnClickListener(new View.OnClickListener() {
    	       @Override
    	       public void onClick(View view) {
                  if(swipeLayout.isOpened())		  
               	     swipeLayout.close(true);
               	  else
               	     swipeLayout.open(true);
    	       }
		 });
      	 
      	 // View closes an open panel first, then opens the attachment at the position this row
      	 // captured.
      	 viewText.setOnClickListener(new View.OnClickListener() {
     	    @Override
     	    public void onClick(View view) {
     	       if(swipeLayout.isOpened())		  
               	  swipeLayout.close(true);
          
     	       ShowAttachment(position);
     	     }
		 }); 
      	 
      	 deleteText.setOnClickListener(new View.OnClickListener() {
     	    @Override
     	    public void onClick(View view) {
     	    	 if(swipeLayout.isOpened())		  
               	    swipeLayout.close(true);
               
           		 // A yes/no dialog asks before deleting. Yes dismisses it with animation and No
           		 // cancels it.
           		 CustomAlertDialog pDialog = new CustomAlertDialog(context, 3);
		    	 pDialog.setTitleText("Are you sure?").setContentText("Delete this attachment?").showCancelButton(true).setConfirmText("Yes").
		    	 setConfirmClickListener(new CustomAlertDialog.OnSweetClickListener() {
				   @Override
			       public void onClick(CustomAlertDialog sDialog) {
				      sDialog.dismissWithAnimation();
			       }
		          }).setCancelText("No").setCancelClickListener(new CustomAlertDialog.OnSweetClickListener() {
				     @Override
				     public void onClick(CustomAlertDialog sDialog) {
				        sDialog.cancel();
				     }
		          }).show();
     	    }
		 }); 
      	
      	 // Tapping the row body always requests close, even when the panel is already shut, and
      	 // then opens the attachment.
      	 layoutView.setOnClickListener(new View.OnClickListener() {
	       @Override
	       public void onClick(View view) {
               swipeLayout.close(true);
          	   ShowAttachment(position);
	       }
  	     });
      	 
      	 return rowView;
	 }
	 
	 /**
	  * rowDescription is used as the file Uri and must have a non-null path.
	  */
	 public void ShowAttachment(int position) {
		 Uri uri = attachments.get(position).rowDescription;
         Intent intent = new Intent();
         intent.setAction(Intent.ACTION_VIEW);
         
         // The extension is the text after the last dot in the path, lower-cased with the ROOT
         // locale so the MimeTypeMap lookup matches; e.g. /files/Scan.JPG gives jpg. When there is
         // no dot, lastIndexOf returns -1 and substring(0) passes the whole path as the extension.
         String extension = uri.getPath().substring(uri.getPath().lastIndexOf(".") + 1).toLowerCase(Locale.ROOT);
         MimeTypeMap mime = MimeTypeMap.getSingleton();
         // MimeTypeMap returns null for an extension it does not know, so the check below
         // handles a null type.
         String type = mime.getMimeTypeFromExtension(extension);
      	 // Any MIME type containing "image" (e.g. image/jpeg) is shown in the app. Every other
      	 // type, including a null one, goes to an external viewer.
      	 if (type != null && type.contains("image")) {
      		 Dialog d = new Dialog(this.context, R.style.TransparentProgressDialog);
      		 d.requestWindowFeature(Window.FEATURE_NO_TITLE);
      		 d.setCancelable(true);
      		 d.setOnCancelListener(null);
      		 // Get layout inflater
      		 LayoutInflater inflater = (LayoutInflater) this.context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
      		 // Inflate layout with Empty parent
      		 View dialogView = inflater.inflate(R.layout.dialog_image, null, true);
      		 ImageView view = (ImageView) dialogView.findViewById(R.id.imgImage);
      		 // These fields are set on the shared loader before each load, so they stay in effect
      		 // for any later use of imageLoader by this adapter.
      		 imageLoader.Sync = false; imageLoader.REQUIRED_SIZE = 200;
      		 // The loader receives the raw path string rather than the Uri.
      		 imageLoader.DisplayImage(uri.getPath(), view);
      		 d.setContentView(dialogView);
      		 Utils.showFullScreen(d);
      	 } else {
           intent.setDataAndType(uri, type);
           // setFlags replaces all flags with the read grant so the receiving app may read the
           // Uri. When no app can handle the intent, the user sees a toast instead of a crash.
           intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    	   try {
    	       context.startActivity(intent);
    	   } catch (ActivityNotFoundException e) {
    	       Utils.ShowToast(context, "Unable to open file");
    	   }
         }
	}

	/**
	 * Call this from the host's state-saving step, and call restoreStates with the same Bundle, so
	 * open swipe rows reappear after the screen is recreated.
	 */
	public void saveStates(Bundle outState){
        binderHelper.saveStates(outState);
    }

    public void restoreStates(Bundle inState){  
    	binderHelper.restoreStates(inState);
    }
}
