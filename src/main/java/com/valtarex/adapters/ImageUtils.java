/*
 * Static helpers for moving photos between files, byte arrays and Bitmaps, plus reading their EXIF
 * rotation. pathToByte chains the file reader with byteToDrawable and drawableToByteArray, so
 * every stored image is re-encoded as low-quality JPEG. The thumbnail helpers rescale to a fixed
 * height while keeping the aspect ratio. The two orientation methods read EXIF data from a direct
 * file URI or, through MediaStore, from a gallery URI. decodeFile is the one instance method and
 * returns a subsampled Bitmap.
 */
package com.valtarex.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ImageUtils {    

    /**
     * Null in gives null out. Otherwise the bitmap is compressed as JPEG at quality 30 of 100,
     * trading detail for small byte arrays.
     */
    public static byte[] drawableToByteArray(Bitmap bitmap) {
        if( bitmap == null ) return null;
        else
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            return baos.toByteArray();
        }
    }

    /**
     * Null in gives null out. BitmapFactory also returns null when the bytes are not a decodable
     * image.
     */
    public static Bitmap byteToDrawable(byte[] b) {
        if(b == null) return null;
        else {
            return BitmapFactory.decodeByteArray(b, 0, b.length);
        }
    }

    /**
     * Reads the whole file in 1024-byte chunks, decodes it and re-encodes it through
     * drawableToByteArray. Any input format therefore comes back as JPEG at quality 30. A missing
     * file returns null before anything is read.
     */
    public static byte[] pathToByte(String imagePath) {
        System.gc();

        ByteArrayOutputStream baOutputStm =  new ByteArrayOutputStream();

        try
        {
            File file = new File(imagePath);
            if (!file.exists())
            {
            	return null;
            }
            
            FileInputStream in = new FileInputStream(file);
            try
            {
                byte[] buf = new byte[1024];
                int n;
                while (-1 != (n = in.read(buf)))
                {
                    baOutputStm.write(buf, 0, n);
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            // Read failures are only printed, and processing continues with whatever bytes were
            // collected.
            e.printStackTrace();
        }
        // If the collected bytes don't form an image, for example an empty file, bitmap is null
        // and drawableToByteArray returns null.
        byte[] bbytes = baOutputStm.toByteArray();

        Bitmap bitmap = byteToDrawable(bbytes);	            

        byte[] buffer = drawableToByteArray(bitmap);
        // The bitmap is recycled only after compression has finished, since a recycled bitmap can
        // no longer be compressed.
        if (bitmap != null)
            bitmap.recycle();

        System.gc();

        return buffer;
    }

    /**
     * Scales to a fixed height of 235 with the width from the aspect ratio, truncated by intValue.
     * For example, 400x300 gives 1.333 times 235, about 313.3, so 313x235. Null returns null.
     */
    public static Bitmap getThumbnnail(Bitmap scale)
    {
        if(scale == null)
            return null;

        Float width = Float.valueOf(scale.getWidth());
        Float height = Float.valueOf(scale.getHeight());
        Float aspectRatio = width / height;
        Float convertHeight = 235F;
        Float convertWidth = convertHeight * aspectRatio;        

        Bitmap bmp = Bitmap.createScaledBitmap(scale, convertWidth.intValue(), convertHeight.intValue(), false);

        return bmp;
    }

    /**
     * Same scheme with a fixed height of 300. For example, 400x300 becomes 400x300 and 300x600
     * becomes 150x300.
     */
    public static Bitmap getItemThumbnnail(Bitmap scale)
    {
        if(scale == null)
            return null;

        Float width = Float.valueOf(scale.getWidth());
        Float height = Float.valueOf(scale.getHeight());
        Float aspectRatio = width / height;
        Float convertHeight = 300F;
        Float convertWidth = convertHeight * aspectRatio;        

        Bitmap bmp = Bitmap.createScaledBitmap(scale, convertWidth.intValue(), convertHeight.intValue(), false);

        return bmp;
    }
    
    /**
     * Reads the orientation tag from the file at ImageUri's path and returns degrees. Errors leave
     * the initial 0.
     */
    public static int getExternalPhotoOrientation(Uri ImageUri) {
        int orientation = 0;

        try {
            ExifInterface exif = new ExifInterface(ImageUri.getPath());            

            String str = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

            // String codes map to degrees as written. Any other present value gives -1. A missing
            // tag makes getAttribute return null, and the thrown exception is swallowed, leaving
            // 0.
            if(str.equals("6") == true)
                orientation = 90;
            else if(str.equals("1") == true)
                orientation = 0;
            else if(str.equals("3") == true)
                orientation = 180;
            else if(str.equals("8") == true)
                orientation = 270;
            else
                orientation = -1;

        }
        catch(Exception ex) {
        }

        return orientation;
    }

    /**
     * Resolves a content URI to a file path through the MediaStore DATA column, then reads that
     * file's EXIF orientation as an int. Any failure along the way is printed and 0 is returned.
     */
    public static int getGalleryPhotoOrientation(Context context, Uri ImageUri) {
        int rotate = 0;

        try {            
            String[] filePathColumn = {MediaStore.Images.Media.DATA};

            Cursor cursor = context.getContentResolver().query(ImageUri,
                    filePathColumn, null, null, null);
            String filePath;
            try {
                // Only the first row of the cursor is read; the finally block closes the cursor
                // even if reading the column throws.
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
            context.getContentResolver().notifyChange(ImageUri, null);
            
            File imageFile = new File(filePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            // A missing tag defaults to ORIENTATION_NORMAL, which falls through the switch and
            // leaves rotate at 0.
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three rotation constants change rotate. Any other value, including flipped
            // variants, stays 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
            
            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rotate;
    }
    
    //decodes image and scales it to reduce memory consumption
    public Bitmap decodeFile(String filePath)
    {
        System.out.println("filepath in decode file .. " + filePath);
        //Decode image size
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels, so the scale
        // can be chosen before the real decode.
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        
        int REQUIRED_SIZE = 100;

        //Find the correct scale value. It should be the power of 2.
        int width_tmp = opts.outWidth, height_tmp = opts.outHeight;
        int scale = 1;
        // Halves both sides until width is under 100 and height under 50, doubling scale each
        // time. For example, 1600x1200 steps through 800x600, 400x300, 200x150, 100x75 and then
        // 50x37, giving a scale of 32.
        while(true){
            if(width_tmp < REQUIRED_SIZE && height_tmp < REQUIRED_SIZE / 2)
                break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize of 32 decodes one pixel per 32 in each direction, so 1600x1200 comes back
        // as 50x37.
        o2.inSampleSize = scale;
        System.out.println("decode file ........... " + filePath);
        return BitmapFactory.decodeFile(filePath, o2);
    }    

}
