/*
 * Keeps the MemberTagIds table of TagId-to-ItemRowId pairs and looks up item row ids by tag. The
 * single-tag lookups ignore case by comparing UPPER(TagId) with an upper-cased argument. Create
 * writes the pairs for one item in a transaction, and Delete clears the table. Every reader skips
 * empty values and the text "null".
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TagRepository {

	DatabaseHelper dao;

	public TagRepository(DatabaseHelper daoParam)
	{
		dao=daoParam;
	}

	/**
	 * Collects column 1, ItemRowId, from every row and keeps duplicates, whatever the local
	 * variable is called.
	 */
	public List<String> SelectAll()
	{
		List<String> Items=new ArrayList<String>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT _id,ItemRowId from MemberTagIds" ,	new String[] {});
    
    	try{
			if(c.moveToFirst())
			{
				do{

					String TagId=c.getString(1);
					if(!TagId.isEmpty() && !TagId.equals("null")){
						Items.add(TagId);
					}

				}while(c.moveToNext());
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			c.close();
		}

		return Items;
	}

	public List<String> SelectItemRowIds(String TagId)
	{
		List<String> Items=new ArrayList<String>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT _id,ItemRowId from MemberTagIds WHERE UPPER(TagId)=?" ,	new String[] {TagId.toUpperCase()});
    
    	try{
			if(c.moveToFirst())
			{
				do{

					String ItemRowId=c.getString(1);
					if(!ItemRowId.isEmpty() && !ItemRowId.equals("null")){
						Items.add(ItemRowId);
					}

				}while(c.moveToNext());
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			c.close();
		}

		return Items;
	}

	/**
	 * Walks all matching rows and keeps the last usable ItemRowId, so if several items share one
	 * tag, the row read last wins. The result is null when nothing matches.
	 */
	public String SelectItemRowId(String TagId)
	{
		String ItemRowId=null;
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT _id,ItemRowId from MemberTagIds WHERE UPPER(TagId)=?" ,	new String[] {String.valueOf(TagId.toUpperCase())});
    
    	try{
			if(c.moveToFirst())
			{
				do{

					String value=c.getString(1);
					if(!value.isEmpty() && !value.equals("null")){
						ItemRowId=value;
					}

				}while(c.moveToNext());
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			c.close();
		}

		return ItemRowId;
	}

	/**
	 * Builds one ? placeholder per tag; three tags give IN (?,?,?) with the tags bound in order.
	 * An empty list gives IN ('-1') with no arguments, which matches only a TagId of -1. The tags
	 * are bound as given rather than upper-cased, so only tags already in upper case can equal
	 * UPPER(TagId).
	 */
	public List<String> SelectItemRowIds(List<String> TagIds)
	{
		List<String> Items=new ArrayList<String>();
		SQLiteDatabase db = dao.getReadableDatabase();

		String TagIds_="";
		List<String> args=new ArrayList<String>();
		for(String TagId : TagIds){
			TagIds_+="?,";
			args.add(String.valueOf(TagId));
		}

		if(TagIds_.equals(""))
			TagIds_="'-1'";
		else
			TagIds_=TagIds_.substring(0, TagIds_.length()-1);

		Cursor c = db.rawQuery("SELECT _id,ItemRowId from MemberTagIds WHERE UPPER(TagId) IN ("+TagIds_+")" ,	args.toArray(new String[0]));

		try{
			if(c.moveToFirst())
			{
				do{

					String ItemRowId=c.getString(1);
					if(!ItemRowId.isEmpty() && !ItemRowId.equals("null")){
						Items.add(ItemRowId);
					}

				}while(c.moveToNext());
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			c.close();
		}

		return Items;
	}

	/**
	 * Inserts one row per tag, all for the same ItemRowId, in one transaction. A null ItemRowId is
	 * stored as the text "null", which the readers skip. A thrown exception is printed and rolls
	 * back the whole batch.
	 */
	public void Create(Long ItemRowId,List<String> TagIds)
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		try{
			db.beginTransaction();

			for(String TagId : TagIds)
			{
				ContentValues values = new ContentValues();
				values.put("ItemRowId", String.valueOf(ItemRowId));
				values.put("TagId", String.valueOf(TagId));
				db.insert("MemberTagIds", null, values);
			}

			db.setTransactionSuccessful();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			db.endTransaction();
			db.close();
		}
	}

	public void Delete()
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		db.delete("MemberTagIds", null, null);
		db.close();
	}
}
