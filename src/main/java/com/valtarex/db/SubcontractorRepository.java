/*
 * Reads and writes the SubContractor table of the SQLite database reached through the shared
 * DatabaseHelper. Rows come back in one of four forms: Contractor objects, a Hashtable keyed on
 * column 1, a list of RowId strings, or open cursors sorted by ContractorName that the caller must
 * close. Create only inserts and never updates existing rows, so replacing the contents takes a
 * Delete first. SelectAll and SelectAllRowIds read fixed column positions, with RowId at index 1
 * and column 0 left unread.
 */
package com.valtarex.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valtarex.sync.Contractor;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SubcontractorRepository {

	/**
	 * Supplies the database handles; each method opens its own readable or writable handle through
	 * it.
	 */
	DatabaseHelper dao;
	SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm a");
	public SubcontractorRepository(DatabaseHelper daoParam)
	{
		dao=daoParam;
	}

	/**
	 * Builds one Contractor per row by column position: 1 is RowId, 2 is ContractorId, 3 to 13 are
	 * the text fields, 14 is CountryId and 15 is TradeId. An id column holding an empty string or
	 * the text "null" is left unset; any other value is parsed with Long.valueOf. If a read or
	 * parse throws, the error is printed and the rows built so far are returned.
	 */
	public List<Contractor> SelectAll()
	{
		List<Contractor> Item=new ArrayList<Contractor>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * from SubContractor" ,	new String[] {});

		try{
			if(c.moveToFirst())
			{
				do{

					Contractor i=new Contractor();

					String RowId=c.getString(1);
					// The text "null" is checked because Create stores ids with String.valueOf,
					// which writes a null Long as "null".
					if(!RowId.isEmpty() && !RowId.equals("null")){
						i.RowId=Long.valueOf(RowId);
					}
					i.ContractorId=c.getString(2);
					i.ContractorName=c.getString(3);
					i.ContactName=c.getString(4);
					i.PhoneNo= c.getString(5);
					i.Email= c.getString(6);
					i.Website= c.getString(7);
					i.Status= c.getString(8);
					i.Address1= c.getString(9);
					i.Address2= c.getString(10);
					i.City= c.getString(11);
					i.State= c.getString(12);
					i.ZipCode= c.getString(13);

					String CountryId=c.getString(14);
					if(!CountryId.isEmpty() && !CountryId.equals("null")){
						i.CountryId=Long.valueOf(CountryId);
					}

					String TradeId=c.getString(15);
					if(!TradeId.isEmpty() && !TradeId.equals("null")){
						i.TradeId=Long.valueOf(TradeId);
					}

					Item.add(i);

				}while(c.moveToNext());
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			c.close();
		}
		c.close();

		return Item;
	}

	/**
	 * Maps RowId to ContractorName (the work packages and members refer to a subcontractor by its
	 * RowId). If an id appears twice, the row read last wins. Empty or "null" values become empty
	 * strings, so a contractor without an id ends up under the "" key.
	 */
	public Hashtable<String,String> SelectHash()
	{
		Hashtable<String,String> Item=new Hashtable<>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT * from SubContractor" ,	new String[] {});

		if(c.moveToFirst())
		{
			do{

				String ContractorId="";
				// Column 1 is the column SelectAll reads as RowId, and column 3 is the one it
				// reads as ContractorName.
				ContractorId=c.getString(1);
				if(ContractorId.isEmpty() || ContractorId.equals("null")){
					ContractorId="";
				}
				String ContractorName="";
				ContractorName=c.getString(3);
				if(ContractorName.isEmpty() || ContractorName.equals("null")){
					ContractorName="";
				}

				Item.put(ContractorId,ContractorName);

			}while(c.moveToNext());
		}
		c.close();

		return Item;
	}

	/**
	 * Returns column 1 of the _id,RowId projection for every row, including empty or "null"
	 * values, which this method does not filter.
	 */
	public List<String> SelectAllRowIds()
	{
		List<String> Item=new ArrayList<String>();
		SQLiteDatabase db = dao.getReadableDatabase();

		Cursor c = db.rawQuery("SELECT _id,RowId from SubContractor" ,	new String[] {});

		try{
			if(c.moveToFirst())
			{
				do{

					String RowId=c.getString(1);
					Item.add(RowId);

				}while(c.moveToNext());
			}
		} catch(Exception e){
			e.printStackTrace();
		} finally{
			c.close();
		}
		c.close();

		return Item;
	}

	/**
	 * Returns an open cursor over all rows ordered by ContractorName; the caller owns it and must
	 * close it.
	 */
	public Cursor SelectAll_()
	{
		SQLiteDatabase db = dao.getReadableDatabase();
		return db.rawQuery("SELECT * from SubContractor ORDER BY ContractorName" ,	new String[] {});
	}

	/**
	 * Matches filter as a substring of ContractorName or ContractorId; for example, "ab" becomes
	 * "%ab%" and is bound to both placeholders. A % or _ inside filter is not escaped, so it acts
	 * as a LIKE wildcard.
	 */
	public Cursor SelectAll_(String filter)
	{
		SQLiteDatabase db = dao.getReadableDatabase();
		String condition="";
		condition="ContractorName LIKE ?";
		condition+=" OR ContractorId LIKE ?";
		String like="%"+filter+"%";

		return db.rawQuery("SELECT * from SubContractor WHERE "+condition +" ORDER BY ContractorName" ,	new String[] {like, like});
	}

	/**
	 * Inserts every Contractor in one transaction. Null text fields are stored as empty strings,
	 * while ids go through String.valueOf, so a null id is stored as "null" and the readers treat
	 * it as missing. If an insert throws, the error is printed and the transaction is left
	 * unmarked, so ending it rolls back every insert of this call. An insert that fails by
	 * returning -1 does not throw and does not roll anything back.
	 */
	public void Create(List<Contractor> Items)
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		try{
			db.beginTransaction();

			for(Contractor item : Items)
			{
				ContentValues values = new ContentValues();

				values.put("RowId", String.valueOf(item.RowId));
				values.put("ContractorId", String.valueOf(item.ContractorId));

				String ContractorName=item.ContractorName;
				if(ContractorName==null)
					ContractorName="";
				values.put("ContractorName",ContractorName);

				String ContactName=item.ContactName;
				if(ContactName==null)
					ContactName="";
				values.put("ContactName",ContactName);

				String PhoneNo=item.PhoneNo;
				if(PhoneNo==null)
					PhoneNo="";
				values.put("PhoneNo",PhoneNo);

				String Email=item.Email;
				if(Email==null)
					Email="";
				values.put("Email",Email);

				String Website=item.Website;
				if(Website==null)
					Website="";
				values.put("Website",Website);

				String Status=item.Status;
				if(Status==null)
					Status="";
				values.put("Status",Status);

				String Address1=item.Address1;
				if(Address1==null)
					Address1="";
				values.put("Address1",Address1);

				String Address2=item.Address2;
				if(Address2==null)
					Address2="";
				values.put("Address2",Address2);


				String City=item.City;
				if(City==null)
					City="";
				values.put("City",City);

				String State=item.State;
				if(State==null)
					State="";
				values.put("State",State);

				String ZipCode=item.ZipCode;
				if(ZipCode==null)
					ZipCode="";
				values.put("ZipCode ",ZipCode);

				values.put("CountryId",String.valueOf(item.CountryId));
				values.put("TradeId",String.valueOf(item.TradeId));

				db.insert("SubContractor", null, values);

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

	/**
	 * A null where clause deletes every row of the table.
	 */
	public void Delete()
	{
		SQLiteDatabase db = dao.getWritableDatabase();
		db.delete("SubContractor", null, null);
		db.close();
	}
}
