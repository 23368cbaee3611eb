/*
 * Fetches the image list for one project row and stores each image as a local record keyed by that
 * row id. Each server-relative path is made absolute by prefixing the configured server URL, and
 * every stored row is marked as synced. The result is "OK", a localized message when the server
 * cannot be reached, or null when the reply parses to nothing.
 */
package com.valtarex.apis;

import android.content.Context;

import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.db.ImageRepository;
import com.valtarex.people.R;
import com.valtarex.sync.AssetImage;
import com.valtarex.sync.GeneralRequest;
import com.valtarex.sync.GeneralResponse;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GetImages {
	public static String Load(Context context,  DatabaseHelper setting, String handheldid, Gson gson, long id)  {

		ImageRepository re	    = new ImageRepository(setting);
		WebService 	web			= new WebService(setting.getValue(SettingKey.ServerURL)+"/api/Project/GetImages/");
		String	site		    = setting.getValue(SettingKey.SelectedSiteId);

		web.ApiKey 	= handheldid;
		web.site 	= site;

		// The id becomes both the RowId sent here and the AssetId on every stored image.
		GeneralRequest r	   = new GeneralRequest();
		r.RowId                = id;
		r.TableName			   = "Pr_Project_image";

		String result 	 = web.webInvoke("POST", r);
		if(result.contains("File or directory not found"))
		{
			return context.getString(R.string.no_server_communication);
		}
		else if(result.equals("{}"))
		{
			return context.getString(R.string.no_server_communication);
		}

		GeneralResponse w = new GeneralResponse();

		// The reply is a bare JSON array rather than a wrapped object, so it is parsed straight
		// into a list; the GeneralResponse only holds that list.
		w.imageList = 	gson.fromJson(result, new TypeToken<List<AssetImage>>(){}.getType());

		if(w.imageList == null)
			return null;

		List<AssetImage> assetImage = new ArrayList<AssetImage>();
		if(w.imageList != null && w.imageList.size() > 0)
		{
			String ServerURL = setting.getValue(SettingKey.ServerURL);

			for(AssetImage a : w.imageList)
			{
				AssetImage image = new AssetImage();
				image.AssetId = String.valueOf(id);
				image.ImageData = ServerURL + a.ImgUrl.replace("\\u0026", "&").replace("../..", "");
				image.IsSync = true;

				assetImage.add(image);
			}
			// The earlier rows of this id are replaced, so repeated loads do not accumulate.
			re.DeleteByAssetId(String.valueOf(id));
			// An empty list skips both delete and create, so images stored earlier for this id
			// remain.
			re.Create(assetImage);

		}
		System.gc();
		return "OK";
	}
}
