package stubs.server;

import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Attachments of projects, work packages and tasks: the apiv2 uploader and download (no ApiKey)
 * and POST /api/attachment/removeattachment/. The stored rows come back in the Attachments lists
 * of GetProject, GetProduction and GetTask (WorkTree).
 */
final class AttachmentApi implements Controller {
    private final Store store;
    private final WorkTree tree;

    AttachmentApi(Store store) {
        this.store = store;
        this.tree = new WorkTree(store);
    }

    @Override
    public void register(Router router) {
        router.add("/apiv2/Uploader/Attachement", this::upload);
        router.add("/apiv2/Uploader/Download", this::download);
        router.add("/api/attachment/removeattachment/", this::remove);
    }

    /** One part of a multipart body: its name, file name (null for a field) and content. */
    private static final class Part {
        String name;
        String fileName;
        byte[] content;
    }

    /**
     * POST multipart RowId, TableName and file part "file-1" (ContactsList, Subject and Body are
     * accepted and not mailed). Stores the file as an attachment of that record. Success is an
     * empty body; otherwise the reason as text.
     */
    private Reply upload(ApiRequest req) {
        Map<String, Part> parts = parse(req.raw);
        String tableName = text(parts.get("TableName"));
        Long rowId = ApiRequest.id(text(parts.get("RowId")));
        Part file = parts.get("file-1");
        WorkTree.Kind kind = "Pr_Project_Attachement".equalsIgnoreCase(tableName) ? WorkTree.Kind.Project
                : "Pr_Production_Attachement".equalsIgnoreCase(tableName) ? WorkTree.Kind.Production
                : "Pr_Task_Attachement".equalsIgnoreCase(tableName) ? WorkTree.Kind.Task : null;
        if (kind == null || rowId == null || !tree.exists(kind, rowId))
            return Reply.text("Record not found.");
        if (file == null || file.fileName == null || file.fileName.isEmpty())
            return Reply.text("No file received.");

        Data.Attachment a = new Data.Attachment();
        a.rowId = Store.nextId(store.data.attachments, x -> x.rowId);
        a.tableName = tableName;
        a.tableRowId = rowId;
        a.fileName = file.fileName;
        int dot = file.fileName.lastIndexOf('.');
        a.extension = dot < 0 ? "" : file.fileName.substring(dot + 1);
        a.description = file.fileName;
        a.modifiedDate = Dates.format(Dates.now());
        a.contentBase64 = Base64.getEncoder().encodeToString(file.content);
        store.data.attachments.add(a);
        return Reply.text("");
    }

    /** GET ?rowId=: the attachment's file bytes. */
    private Reply download(ApiRequest req) {
        Data.Attachment a = Store.find(store.data.attachments, x -> x.rowId, req.queryId("rowId"));
        if (a == null || a.contentBase64 == null)
            return Reply.json(404, Json.obj("status", 404, "message", "Attachment not found."));
        String name = a.fileName + (a.fileName.contains(".") || a.extension == null ? "" : "." + a.extension);
        String type = URLConnection.guessContentTypeFromName(name);
        return Reply.bytes(type == null ? "application/octet-stream" : type, Base64.getDecoder().decode(a.contentBase64));
    }

    /** GR {rowIds:"<id>[,<id>...]"}: removes those attachments. */
    private Reply remove(ApiRequest req) {
        List<Long> ids = ApiRequest.ids(req.bodyObject().get("rowIds"));
        if (!store.data.attachments.removeIf(a -> ids.contains(a.rowId)))
            return Reply.error(404, "Attachment not found.");
        return Reply.json(Json.obj("status", 200, "message", "Successfully"));
    }

    private static String text(Part part) {
        return part == null ? null : new String(part.content, StandardCharsets.UTF_8).trim();
    }

    /**
     * The parts of a multipart/form-data body by name. The boundary is taken from the body's
     * first line; the bytes are handled as ISO-8859-1 text, which keeps every byte as it is.
     */
    private static Map<String, Part> parse(byte[] raw) {
        Map<String, Part> parts = new HashMap<>();
        String body = raw == null ? "" : new String(raw, StandardCharsets.ISO_8859_1);
        int eol = body.indexOf("\r\n");
        if (!body.startsWith("--") || eol < 0)
            return parts;
        String delimiter = "\r\n" + body.substring(0, eol);
        int start = eol + 2;
        int end;
        while ((end = body.indexOf(delimiter, start)) >= 0) {
            String section = body.substring(start, end);
            int split = section.indexOf("\r\n\r\n");
            if (split >= 0) {
                Part part = new Part();
                for (String header : section.substring(0, split).split("\r\n")) {
                    if (header.toLowerCase(Locale.ROOT).startsWith("content-disposition:")) {
                        part.name = param(header, "name");
                        part.fileName = param(header, "filename");
                    }
                }
                part.content = section.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
                if (part.name != null)
                    parts.put(part.name, part);
            }
            start = end + delimiter.length() + 2;
        }
        return parts;
    }

    /** The quoted value of name="..." in a header, as UTF-8 text; null when absent. */
    private static String param(String header, String name) {
        Matcher m = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) : null;
    }
}
