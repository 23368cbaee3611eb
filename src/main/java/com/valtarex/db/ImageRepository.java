/*
 * Reads, inserts and deletes rows of the inv_Images table through the shared DatabaseHelper,
 * turning each row into an AssetImage with RowId, AssetId and ImageData. The readers open a
 * readable database and close only their cursor, while the writers close the database after each
 * call. Create and the two readers meet through the AssetId text, which Create writes with
 * String.valueOf.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.AssetImage;

import java.util.ArrayList;
import java.util.List;

public class ImageRepository
{
	/**
	 * Source of database handles; every method asks it for a fresh readable or writable handle per
	 * call.
	 */
	DatabaseHelper dao;
	
	public ImageRepository(DatabaseHelper dao) 
	{	    
		this.dao = dao;
	}
	
	public List<AssetImage> SelectAll()
	{
		List<AssetImage> invImages = new ArrayList<AssetImage>();
		SQLiteDatabase db = this.dao.getReadableDatabase();

		Cursor cursor = db.rawQuery("SELECT * from inv_Images", new String[]{});
		
		
		 if (cursor.moveToFirst()) {
	            do {
	                AssetImage img = new AssetImage();  
	                
	                
	                String _RowId = cursor.getString(cursor
							.getColumnIndex("RowId"));

					// Empty text or the literal text "null" leaves RowId unset; any other value
					// must parse as a long, or Long.valueOf throws.
					if (!_RowId.isEmpty() && !_RowId.equals("null"))
						img.RowId =Long.valueOf( _RowId);
	                img.AssetId = cursor.getString(cursor.getColumnIndex("AssetId"));
	                img.ImageData = cursor.getString(cursor.getColumnIndex("ImageData"));
	                
	                
	 
	                invImages.add(img);
	            } while (cursor.moveToNext());
	        }

	        cursor.close();
		
		return invImages;
	}
	
	public List<AssetImage> SelectByAssetId(String assetId)
    {
        List<AssetImage> invImages = new ArrayList<AssetImage>();
        SQLiteDatabase db = this.dao.getReadableDatabase();

        // The bound parameter keeps assetId out of the SQL text, and no match gives an empty list.
        Cursor cursor = db.rawQuery("SELECT * from inv_Images WHERE AssetId=?", new String[] { assetId });

        if (cursor.moveToFirst()) {
            do {
                AssetImage img = new AssetImage();

				String _RowId = cursor.getString(cursor
						.getColumnIndex("RowId"));

				if (!_RowId.isEmpty() && !_RowId.equals("null"))
					img.RowId = Long.valueOf(_RowId);
				
                img.AssetId = cursor.getString(cursor.getColumnIndex("AssetId"));
                img.ImageData = cursor.getString(cursor.getColumnIndex("ImageData"));

                invImages.add(img);
            } while (cursor.moveToNext());
        }

        cursor.close();

        return invImages;
    }
	
	public void Create(List<AssetImage> invImages)
	{
		SQLiteDatabase db = this.dao.getWritableDatabase();
		try
		{
			db.beginTransaction();
			
			for (AssetImage type : invImages) 
	    	{
				ContentValues values = new ContentValues();		
				// String.valueOf turns a null AssetId into the four-letter text "null" rather than
				// a SQL NULL.
				values.put("AssetId", 		String.valueOf(type.AssetId));
				values.put("ImageData", 	type.ImageData);
				
				
				db.insert("inv_Images", null, values);
			}
			// Reached only if no insert threw. An exception skips this line and is discarded by
			// the empty catch, and endTransaction then rolls back the whole batch. A row that
			// insert rejects with -1 does not stop the loop.
			db.setTransactionSuccessful();
		}
		catch (Exception ex) { }
		finally
		{
			db.endTransaction();
			db.close();
		}
	}
	
	public void DeleteByAssetId(String AssetId)
    {
        SQLiteDatabase db = this.dao.getWritableDatabase();
       
        // Removes every image whose AssetId equals the argument; zero matches is not an error.
        db.delete("inv_Images", "AssetId=?", new String[] { AssetId });

        db.close();
    }
	
	public void Delete()
	{
		SQLiteDatabase db = this.dao.getWritableDatabase();
       
        // A null where clause deletes all rows of the table.
        db.delete("inv_Images", null, null);

        db.close();
	}

}
