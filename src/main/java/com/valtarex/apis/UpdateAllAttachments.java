/*
 * Uploads locally created attachments one by one and removes each from the local table once its
 * upload succeeds. Update takes rows from SelectCreated and sends the file at the path held in
 * rowDescription, along with its table name and table row id. It stops at the first failure. Rows
 * uploaded before a failure are already deleted, while the failed row and those after it remain
 * for a later run.
 */
package com.valtarex.apis;

import android.content.Context;
import android.net.Uri;

import com.valtarex.db.AttachmentRepository;
import com.valtarex.db.DatabaseHelper;
import com.valtarex.db.DatabaseHelper.SettingKey;
import com.valtarex.people.R;
import com.valtarex.sync.Attachment;
import com.valtarex.sync.WebService;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UpdateAllAttachments
{
    public static String Update(Context context,
                                WebService webService,
                                DatabaseHelper databaseHelper,
                                String apiKey,
                                Gson gson) throws Exception
    {
        //repositories
        AttachmentRepository repository = new AttachmentRepository(databaseHelper);

        //connection setup
        String url = databaseHelper.getValue(SettingKey.ServerURL) + "/apiv2/Uploader/Attachement";
        webService = new WebService(url);
        String site = databaseHelper.getValue(SettingKey.SelectedSiteId);

        webService.ApiKey = apiKey;
        webService.site = site;

        List<Attachment> attachments = repository.SelectCreated();
        // This list is created empty and passed unchanged to every upload.
        ArrayList<String> parentAdditionalIds = new ArrayList<>();

        for (Attachment attachment : attachments)
        {
            String result = webService.uploadFile(String.valueOf(attachment.tableRowId.longValue()), attachment.tableName,
                    parentAdditionalIds, "", "", Uri.fromFile(new File(attachment.rowDescription)));

            // Any non-empty string from uploadFile counts as a failure and ends the loop with the
            // no-communication message.
            if (!result.equals(""))
                return context.getString(R.string.no_server_communication);


            // The row is deleted only after its upload returns, so a run that stops midway leaves
            // the remaining rows to be sent.
            repository.DeleteByRowId(String.valueOf(attachment.rowId.longValue()));
        }


        webService = null;
        System.gc();

        return "OK";
    }
}
