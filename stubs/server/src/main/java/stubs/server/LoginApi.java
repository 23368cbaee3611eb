package stubs.server;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * login controller. POST /api/login/login/ (no ApiKey, no site header), body GeneralRequest
 * {Username, Password, HandheldId}. The answer is read as a GeneralRequest: status is the
 * string "200" on success. Wrong credentials answer HTTP 200 with status "401" and a message:
 * an HTTP 401 here would make the app log in again endlessly.
 */
final class LoginApi implements Controller {
    private final Store store;

    LoginApi(Store store) {
        this.store = store;
    }

    @Override
    public void register(Router router) {
        router.add("/api/login/login/", this::login);
    }

    private Reply login(ApiRequest req) {
        String userName = req.bodyString("Username");
        JsonElement pw = req.bodyObject().get("Password");
        String password = pw != null && pw.isJsonPrimitive() ? pw.getAsString() : null;
        if (userName == null || password == null || password.isEmpty())
            return Reply.json(Json.obj("status", "401", "message", "Please enter your user name and password."));
        Data.User user = store.userByName(userName);
        if (user == null || !password.equals(user.password))
            return Reply.json(Json.obj("status", "401", "message", "Invalid user name or password."));

        Data.Member member = store.member(user.memberRowId);
        List<Object> sites = new ArrayList<>();
        for (Long id : user.siteIds) {
            Data.Location site = store.location(id);
            if (site != null)
                sites.add(Dto.site(site));
        }
        String fullName = user.fullName != null ? user.fullName : member != null ? Store.fullName(member) : user.userName;
        Map<String, Object> answer = Json.obj(
                "status", "200",
                "message", "Login successful.",
                "apiKey", store.apiKey(user),
                "ForemanRowId", member == null ? null : member.rowId,
                "itemRowId", member == null ? null : member.rowId,
                "fullName", fullName,
                "isAdmin", user.admin,
                "apiList", user.apiList == null ? new ArrayList<String>() : user.apiList,
                "SiteListName", sites);
        return Reply.json(answer);
    }
}
