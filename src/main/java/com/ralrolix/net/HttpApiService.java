/*
 * Builds the JSON request bodies for the app's backend and hands them to HttpClient, one static
 * method per endpoint, each returning the Observable that HttpClient gives back. Most methods fill
 * a JSONObject inside a try block whose Throwable catch is empty, so a failure partway leaves a
 * partial body that is still sent. Uploads, downloads and the tips fetch skip JSON and pass their
 * arguments straight to the matching HttpClient helper. The class keeps no state beyond its URL
 * constants, so its methods can be called in any order. The verification-code request encrypts the
 * phone number under a fresh AES key wrapped with RSA, and the SMS login attaches an encoded block
 * of device identifiers.
 */
package com.ralrolix.net;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.ralrolix.model.ReferenceData;
import com.ralrolix.ui.GeeseekApplication;
import com.ralrolix.ui.utils.EncryptUtils;
import com.ralrolix.utils.OneIdUtils;
import com.ralrolix.utils.PhoneInfoUtils;
import com.getui.gtc.api.GtcManager;
import com.getui.gtc.base.crypt.CryptTools;
import com.getui.gtc.dim.Caller;

import io.reactivex.rxjava3.core.Observable;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members, so callers use it without an instance. Since org.json's put removes
 * the key when the value is null, a null argument here usually means the field is left out of the
 * body rather than sent as null.
 */
public class HttpApiService {

    /**
     * Every endpoint shares the same host and path prefix, so a move of the backend means editing
     * each constant in this block. Some constants are public, so other classes can reach those
     * URLs directly.
     */
    public static final String LOGIN_BY_WECHAT = "https://api.app-backend.example/ralrolix/api/ump/user/login_by_wx_open_sdk";
    private static final String DESTROY_URL = "https://api.app-backend.example/ralrolix/api/ump/user/destroy";
    private static final String GET_CODE_URL = "https://api.app-backend.example/ralrolix/api/ump/user/send_sms_verify_code";
    private static final String LOGIN_URL = "https://api.app-backend.example/ralrolix/api/ump/user/login_by_sms";
    private static final String LOGIN_OUT_URL = "https://api.app-backend.example/ralrolix/api/ump/user/logout";
    public static final String QRCODE_UPDATE_STATUS = "https://api.app-backend.example/ralrolix/api/ump/user/qr/update";
    private static final String SESSIONS_URL = "https://api.app-backend.example/ralrolix/api/dispatch/chat/query_session_list";
    private static final String USER_INFO_URL = "https://api.app-backend.example/ralrolix/api/ump/user/get_user_info";
    private static final String UPDATE_USER_INFO_URL = "https://api.app-backend.example/ralrolix/api/ump/user/update_user_info";
    private static final String UPLOAD_FILE_URL = "https://api.app-backend.example/ralrolix/api/ump/feedback/upload";
    private static final String FEEDBACK_URL = "https://api.app-backend.example/ralrolix/api/ump/feedback/create";
    private static final String CONFIG_INFO_URL = "https://api.app-backend.example/ralrolix/api/config/param/get_config_info";
    private static final String VERSION_INFO_URL = "https://api.app-backend.example/ralrolix/api/config/app/v2/get_version_info";
    private static final String SESSION_DETAIL_URL = "https://api.app-backend.example/ralrolix/api/dispatch/chat/query_session_detail";
    private static final String DELETE_SESSIONS_URL = "https://api.app-backend.example/ralrolix/api/dispatch/chat/delete_session";
    private static final String RENAME_SESSIONS_URL = "https://api.app-backend.example/ralrolix/api/dispatch/chat/edit_session_info";
    private static final String TIPS_URL = "https://api.app-backend.example/ralrolix/api/dispatch/chat/get_recommended_questions";
    private static final String KNOWLEDGE_UPLOAD_FILE_URL = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/file/upload";
    private static final String KNOWLEDGE_CHAT_UPLOAD_FILE_URL = "https://api.app-backend.example/ralrolix/api/knowledge/chat/file/upload";
    public static final String KNOWLEDGE_COUNT = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/count";
    public static final String KNOWLEDGE_FILE_LIST = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/list";
    private static final String KNOWLEDGE_DOWNLOAD_FILE_URL = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/download";

    private static final String KNOWLEDGE_CHAT_FILE_STATUS_URL = "https://api.app-backend.example/ralrolix/api/knowledge/chat/file/status";

    public static final String KNOWLEDGE_DELETE_URL = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/delete";
    private static final String KNOWLEDGE_ADD_URL = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/web/add_by_url";
    private static final String KNOWLEDGE_FILE_DELETE = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/batchDelete";
    private static final String KNOWLEDGE_FILE_STATUS_URL = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/status";

    private static final String KNOWLEDGE_FILE_STATUS_AND_DETAIL_URL = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/statusAndDetail";
    private static final String SHARE_QUEST_URL = "https://api.app-backend.example/ralrolix/api/ump/share/create";

    public static final String KNOWLEDGE_WEB_ADD_URL = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/web/add";
    public static final String KNOWLEDGE_CHAT_ADD_URL = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/chat/add";
    public static final String KNOWLEDGE_PARTIAL_CHAT_ADD = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/partial_chat/add";
    public static final String USER_KNOWLEDGE_FEEDBACK_URL = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/feedback";
    public static final String KNOWLEDGE_WEB_EXIST = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/web/exist";

    public static final String ADS = "https://api.app-backend.example/ralrolix/api/config/ad/get_info";
    public static final String CHAT_SHARE_TO_SESSION = "https://api.app-backend.example/ralrolix/api/dispatch/chat/add_share_session";
    private static final String CHAT_DOWNLOAD_FILE_URL = "https://api.app-backend.example/ralrolix/api/knowledge/chat/file/download";
    public static final String KNOWLEDGE_QUERY_FEEDBACK = "https://api.app-backend.example/ralrolix/api/knowledge/userKnowledge/queryFeedback";
    public static final String CHAT_TITLE_COMPLETION = "https://api.app-backend.example/ralrolix/api/dispatch/chat/title/completion";


    /**
     * Sends an empty JSON object "{}" as the body, so the server can only tell which account to
     * remove from whatever HttpClient adds to the request.
     */
    public static Observable<String> destroyRequest(){
        return HttpClient.makeRequest(DESTROY_URL, new JSONObject().toString());
    }

    public static Observable<String> knowledgeWebAdd(ReferenceData referenceData){
        // Copies five fields of the ReferenceData into the body. A null getter result drops that
        // key, and an exception from a getter skips the keys after it, but the request is still
        // made.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url",referenceData.getUrl());
            jsonObject.put("title",referenceData.getTitle());
            jsonObject.put("summary",referenceData.getSummary());
            jsonObject.put("siteName",referenceData.getSiteName());
            jsonObject.put("publishTime",referenceData.getPublishTime());
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(KNOWLEDGE_WEB_ADD_URL, jsonObject.toString());
    }

    //删除
    public static Observable<String> knowledgeRemove(String id){
        // Sends the single id under "id". A null id leaves the body as "{}".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id",id);
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(KNOWLEDGE_DELETE_URL, jsonObject.toString());
    }

    public static Observable<String> chatListRequest(){
        // The only call here that uses HttpClient.getRequest, so no JSON body is built for the
        // recommended-questions endpoint.
        return HttpClient.getRequest(TIPS_URL);
    }

    public static Observable<String> chatUploadFile2(String filename, InputStream inputStream){
        // Passes the stream to HttpClient.updateStream unread. Whether it is closed after the
        // upload depends on HttpClient, so the caller should not reuse it.
        return HttpClient.updateStream(KNOWLEDGE_CHAT_UPLOAD_FILE_URL, filename, inputStream);
    }

    public static Observable<String> knowledgeAddUrl(String url){
        // Wraps the URL as {"url": ...} and logs the body at error level under the "ralrolix_" tag
        // before sending.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("url",url);
        } catch (Throwable ignored) {
        }
        Log.e("ralrolix_", jsonObject.toString());
        return HttpClient.makeRequest(KNOWLEDGE_ADD_URL, jsonObject.toString());
    }

    public static Observable<String> knowledgeDeleteFile(String[] ids){
        // Turns the id array into a JSON array under "ids". Example: {"a","b"} becomes
        // {"ids":["a","b"]}. If building the array throws, "ids" is missing and the server
        // receives "{}".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("ids",new JSONArray(ids));
        } catch (Throwable ignored) {
        }
        Log.e("ralrolix_", jsonObject.toString());
        return HttpClient.makeRequest(KNOWLEDGE_FILE_DELETE, jsonObject.toString());
    }

    public static Observable<String> knowledgeWebExist(List<String> urlList){
        // Sends the list of URLs under "urlList" so the server can report which of them are
        // already saved. The list order is kept in the JSON array.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("urlList",new JSONArray(urlList));
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(KNOWLEDGE_WEB_EXIST, jsonObject.toString());
    }

    public static Observable<String> knowledgeCount(){
        // Sends an empty object, so the count comes from the server's view of the current user.
        return HttpClient.makeRequest(KNOWLEDGE_COUNT, new JSONObject().toString());
    }

    public static Observable<String> knowledgeFiles(String key, int pageNum, int pageSize, String type){
        // Puts the paging values before key and type, so pageSize and pageNum are always present.
        // A null key or type just drops that field. Example: pageNum 2, pageSize 20 and a null key
        // give {"pageSize":20,"pageNum":2} plus "type" if given.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pageSize",pageSize);
            jsonObject.put("pageNum",pageNum);
            jsonObject.put("key",key);
            jsonObject.put("type",type);
        } catch (Throwable ignored) {
        }
        Log.w("ralrolix_", jsonObject.toString());
        return HttpClient.makeRequest(KNOWLEDGE_FILE_LIST, jsonObject.toString());
    }

    public static Observable<String> loginOutRequest(){
        // Logout sends "{}". Clearing any local session state is left to whoever handles the
        // returned Observable.
        return HttpClient.makeRequest(LOGIN_OUT_URL, new JSONObject().toString());
    }

    public static Observable<String> knowledgeChatAdd(String id){
        // Saves a whole chat session to the knowledge base, sending only its id under
        // "chatSessionId".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("chatSessionId",id);
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(KNOWLEDGE_CHAT_ADD_URL, jsonObject.toString());
    }

    public static Observable<String> partialChatAdd(String chatSessionId, String title, List<Integer> messageIds){
        // Puts the session id and title first, then copies each message id one by one into a new
        // JSON array. A null messageIds list throws at size() inside the try, so the body keeps
        // the first two keys but not "messageIds".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("chatSessionId",chatSessionId);
            jsonObject.put("title",title);
            JSONArray array = new JSONArray();
            for (int i=0; i< messageIds.size();i++){
                array.put(messageIds.get(i));
            }
            jsonObject.put("messageIds",array);
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(KNOWLEDGE_PARTIAL_CHAT_ADD, jsonObject.toString());
    }


    public static Observable<String> userInfoRequest(){
        return HttpClient.makeRequest(USER_INFO_URL, new JSONObject().toString());
    }

    public static Observable<String> shareUrlRequest(String id, List<Integer> messageIds, Map<String, JSONObject> messageConfig, boolean isShareUrl){
        // The message config map is wrapped in a JSONObject, so its JSONObject values are nested
        // as they are.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("chatSessionId",id);
            jsonObject.put("messageIds",new JSONArray(messageIds));
            jsonObject.put("messageConfig",new JSONObject(messageConfig));

            // The flag picks the share type: true sends "URL", false sends "IMG". This key is put
            // last, so a failure in an earlier put also leaves shareType out.
            if (isShareUrl){
                jsonObject.put("shareType","URL");
            }else{
                jsonObject.put("shareType","IMG");
            }
        } catch (Throwable ignored) {
        }

        return HttpClient.makeRequest(SHARE_QUEST_URL, jsonObject.toString());
    }

    public static Observable<String> shareToSession(String shareId){
        // Sends the share id from a share created by shareUrlRequest, so the server can add that
        // shared conversation to the user's own sessions.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("shareId",shareId);
        } catch (Throwable ignored) {
        }

        return HttpClient.makeRequest(CHAT_SHARE_TO_SESSION, jsonObject.toString());
    }

    public static Observable<String> updateQRCode(String qrCode, String status){
        // Sends the scanned QR code together with the status string the caller passes. Both are
        // sent as given, with no check here on which status values are allowed.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("qrCode",qrCode);
            jsonObject.put("status",status);
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(QRCODE_UPDATE_STATUS, jsonObject.toString());
    }

    public static Observable<String> updateUserInfoRequest(String name){
        // Only the display name is sent. A null name makes the body "{}".
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name",name);
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(UPDATE_USER_INFO_URL, jsonObject.toString());
    }

    public static Observable<String> uploadFileRequest(File file){
        // Feedback attachments go through HttpClient.updateImageFile, while the two uploadFile
        // variants below use the knowledge-base upload URL.
        return HttpClient.updateImageFile(UPLOAD_FILE_URL, file);
    }

    public static Observable<String> uploadFile(File file){
        // Uploads a File object. uploadFile2 sends the same endpoint a named stream instead, for
        // content that has no file path.
        return HttpClient.updateFile(KNOWLEDGE_UPLOAD_FILE_URL, file);
    }

    public static Observable<String> uploadFile2(String filename, InputStream inputStream){
        return HttpClient.updateStream(KNOWLEDGE_UPLOAD_FILE_URL, filename, inputStream);
    }

    public static Observable<String> feedbackRequest(String phoneNumber, String content, ArrayList<String> f){
        // Builds the feedback body. Attachment paths are filtered so null or empty entries are
        // skipped. Example: ["a", "", null, "b"] becomes "filePaths":["a","b"].
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phoneNumber",phoneNumber);
            jsonObject.put("suggestion",content);
            JSONArray array = new JSONArray();
            for (int i=0; i< f.size();i++){
                if (!TextUtils.isEmpty(f.get(i))){
                    array.put(f.get(i));
                }
            }
            jsonObject.put("filePaths",array);
        } catch (Throwable ignored) {
        }
        // Logs the whole body, including the phone number and text, at error level before sending.
        Log.e("ralrolix_",jsonObject.toString());
        return HttpClient.makeRequest(FEEDBACK_URL, jsonObject.toString());
    }

    public static Observable<String> getConfig(String[] keys){
        // Asks for config values by key. The response is expected to carry the values for the keys
        // listed, in the array order given.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("keys",new JSONArray(keys));
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(CONFIG_INFO_URL, jsonObject.toString());
    }

    public static Observable<String> querySessionsRequest(){
        // Asks for a fixed maximum of 100 sessions. Any paging beyond that is not handled here.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("count",100);
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(SESSIONS_URL, jsonObject.toString());
    }

    public static Observable<String> querySessionDetailRequest(String id){
        // Fetches the messages of one session, keyed by "chatSessionId", the same key used by the
        // rename and share calls.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("chatSessionId",id);
        } catch (Throwable ignored) {
        }

        return HttpClient.makeRequest(SESSION_DETAIL_URL, jsonObject.toString());
    }

    public static Observable<String> chatTitleCompletion(String question, String answer){
        // Sends one question-and-answer pair so the server can suggest a title for the chat.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("question", question);
            jsonObject.put("answer", answer);
        } catch (Throwable ignored) {
        }

        return HttpClient.makeRequest(CHAT_TITLE_COMPLETION, jsonObject.toString());
    }

    public static Observable<String> knowledgeFileStatus(String[] ids){
        // Posts the ids under "knowledgeIdList" to the statusAndDetail endpoint. Callers polling
        // upload progress get status and detail in a single response.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("knowledgeIdList",new JSONArray(ids));
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(KNOWLEDGE_FILE_STATUS_AND_DETAIL_URL, jsonObject.toString());
    }

    public static Observable<String> chatFileStatus(String[] ids){
        // Same shape as knowledgeFileStatus, but for chat attachments: the ids go under
        // "chatFileIdList" to the chat file status endpoint.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("chatFileIdList",new JSONArray(ids));
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(KNOWLEDGE_CHAT_FILE_STATUS_URL, jsonObject.toString());
    }

    public static Observable<String> queryFeedback(String chatSessionId, int messageId){
        // messageId is an int, so it is sent as a JSON number, not a string.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("chatSessionId",chatSessionId);
            jsonObject.put("messageId",messageId);
        } catch (Throwable ignored) {
        }

        return HttpClient.makeRequest(KNOWLEDGE_QUERY_FEEDBACK, jsonObject.toString());
    }

    public static Observable<String> deleteSessionsRequest(String[] id){
        // Deletes several sessions in one call. The array is sent under "chatSessionIds" even when
        // it holds a single id.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("chatSessionIds",new JSONArray(id));
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(DELETE_SESSIONS_URL, jsonObject.toString());
    }

    public static Observable<String> renameSessionsRequest(String id, String title){
        // The new title and session id are sent together. An empty title is passed through
        // unchanged.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("chatSessionId",id);
            jsonObject.put("title",title);
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(RENAME_SESSIONS_URL, jsonObject.toString());
    }
    public static Observable<String> checkAppVersion(long versionCode, String versionName, String platform){
        // versionCode is a long and goes out as a JSON number. The body and target URL are logged
        // at debug level so update checks can be traced.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("versionCode",versionCode);
            jsonObject.put("versionName",versionName);
            jsonObject.put("platform",platform);
        } catch (Throwable ignored) {
        }
        Log.d("ralrolix_","update = "+jsonObject.toString()+" , "+VERSION_INFO_URL);
        return HttpClient.makeRequest(VERSION_INFO_URL, jsonObject.toString());
    }

    public static Observable<String> downloadFile(String id, File saveFile, boolean isKnowledge){
        // The flag only chooses the endpoint: true uses the knowledge-base download URL, false the
        // chat attachment URL. The id and target file go to HttpClient.downloadFile unchanged.
        return HttpClient.downloadFile(isKnowledge ? KNOWLEDGE_DOWNLOAD_FILE_URL : CHAT_DOWNLOAD_FILE_URL, id, saveFile);
    }

    /**
     * 获取验证码：手机号用随机 AES 密钥加密，AES 密钥用 RSA 公钥加密后随请求发送
     */
    public static Observable<String> phoneCodeRequestNew(String phoneNumber){

        // Starts empty so that a failure before the key is wrapped still gives
        // makeVerifyCodeRequest a non-null header value.
        String httpKey = "";

        JSONObject jsonObject = new JSONObject();
        try {
            byte[] aesKey = null;
            try {
                // Makes a new 256-bit AES key for each request, so getEncoded() returns 32 bytes.
                // If generation throws, aesKey stays null and the later steps fall to their catch
                // branches.
                aesKey = CryptTools.generateKey("AES", 256).getEncoded();
            } catch (Throwable e) {
                Log.d("ralrolix_encryptutils", "generate  http key fail ~~~~~~~ " + e);
            }
            byte[] encryptedKey;
            try {
                // Works on a copy of the key bytes, so the RSA step cannot touch the array later
                // used for the AES encryption of the phone number.
                byte[] data = new byte[aesKey.length];
                System.arraycopy(aesKey, 0, data, 0, aesKey.length);
                // Wraps the AES key with RSA using OAEP (SHA-1, MGF1) under the embedded public
                // key. Only the holder of the matching private key can recover the AES key and so
                // read the phone number.
                encryptedKey = CryptTools.encrypt("RSA/NONE/OAEPWithSHA1AndMGF1Padding", CryptTools.parsePublicKey("RSA", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA9sA/lXTLxj1F+vi2rGkI8y7+RKB3fM6mecGE26wpAwSrDnqPu76hv3dO46m9YnifIeP8sCvRP8kZHzimBPjhWT+2OWa0kbtyntLOzdUjY0AASe6I6iGaPMpLnS8N4MDQQwVWXaAxqyVbEi6F8f1dlZtPK5bvVDMy1hd9SeZroKJrmYvRZiO4l8apmIZicQcdADq8KGHIg6XgTbThJc+z9Xjn5WRyi9yGLgvTUjqxYXOAkaYj/PbGo1PGsGrDeR19cnVtX9UDYwTe6wiTM2U0svCdm/TVDBDfQ8bNQ8EHRk3R/lYNeVad8wGCu9y60cSJgzvdIPcuHiZfnUeo0tSx3QIDAQAB"), data);
            } catch (Throwable e) {
                Log.d("ralrolix_encryptutils", "| getHttpAESKey  fail ~~~~~~~");
                // On any failure, including a null aesKey, an empty array is used, so
                // EncryptUtils.a still gets a value.
                encryptedKey = new byte[0];
            }
            // The wrapped key, after passing through EncryptUtils.a, becomes the third argument of
            // makeVerifyCodeRequest instead of going into the JSON body.
            httpKey = EncryptUtils.a(encryptedKey);

            // Defaults to the plain bytes of the number. A null phoneNumber throws here, which
            // skips straight to the outer catch and leaves the body as "{}".
            byte[] httpIdEncryptData = phoneNumber.getBytes();
            try {
                // AES-CBC needs a 16-byte IV, and these sixteen characters give exactly 16 bytes.
                byte[] bytes = "0000000000000000".getBytes();
                // PKCS5 padding rounds up to a full block. An 11-digit number (11 bytes) gives 16
                // bytes of ciphertext, and 16 bytes would give 32.
                byte[] tmp = CryptTools.encrypt("AES/CBC/PKCS5Padding", new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(bytes), httpIdEncryptData);
                httpIdEncryptData = tmp;
            } catch (Throwable e) {
                Log.d("ralrolix_encryptutils", "| httpId encrypt  http data  fail ~~~~~~~");
                // If AES fails, for example because aesKey is null, the phone number is sent as an
                // empty value, never as plain text.
                httpIdEncryptData = new byte[0];
            }
            jsonObject.put("phoneNumber", EncryptUtils.a(httpIdEncryptData));
        } catch (Throwable ignored) {
        }

        // Unlike the other calls, this one uses makeVerifyCodeRequest so that the wrapped key can
        // travel next to the encrypted body.
        return HttpClient.makeVerifyCodeRequest(GET_CODE_URL, jsonObject.toString(), httpKey);
    }

    public static Observable<String> loginRequest(String phoneNumber, String code, String bindToken){
        JSONObject jsonObject = new JSONObject();
        try {
            // A random UUID without its four hyphens gives 32 hex characters, used as a
            // per-attempt login id.
            String random=UUID.randomUUID().toString().replace("-","");

            // The device block is filled before any login field. If one identifier lookup throws,
            // the outer catch skips everything after it, so the body may miss the phone number and
            // code too.
            JSONObject j = new JSONObject();
            j.put("oaid", PhoneInfoUtils.getPhoneInfoSecondary());
            j.put("androidId", PhoneInfoUtils.getPhoneInfo());
            j.put("os", "Android");
            j.put("oneId", OneIdUtils.a);
            // GtcManager.initialize runs on the application instance and its return value is
            // stored as "gtcid". Login may be the first place this initialization happens.
            j.put("gtcid", GtcManager.getInstance().initialize(GeeseekApplication.instance, Caller.PUSH, null));
            jsonObject.put("phoneNumber",phoneNumber);
            jsonObject.put("verifyCode",code);
            jsonObject.put("loginUuid",random);
            jsonObject.put("bindToken",bindToken);

            // The device JSON is Base64-encoded with NO_WRAP, so no line breaks end up inside the
            // string value. getBytes uses the platform charset.
            jsonObject.put("device", Base64.encodeToString(j.toString().getBytes(), Base64.NO_WRAP));
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(LOGIN_URL, jsonObject.toString());
    }

    public static Observable<String> wechatLogin(String code){
        // Sends the authorization code from the third-party login under "code", to the endpoint in
        // LOGIN_BY_WECHAT.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("code",code);
        } catch (Throwable ignored) {
        }

        return HttpClient.makeRequest(LOGIN_BY_WECHAT, jsonObject.toString());
    }

    public static Observable<String> adsRequest(){
        JSONObject jsonObject = new JSONObject();
        try {
            // Asks for the single ad config key of the personal page. More placements would need
            // more keys in this array.
            String[] key = new String[]{"config.ad.param.APP.person_page"};
            jsonObject.put("keys",new JSONArray(key));
        } catch (Throwable ignored) {
        }
        return HttpClient.makeRequest(ADS, jsonObject.toString());
    }

}
