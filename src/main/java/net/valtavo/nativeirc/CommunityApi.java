/*
 * Talks to one fixed HTTPS host to read a profile, save the user's own profile and upload an
 * avatar. Every outcome is reported to the EventSink as a JSON string of type "community". All
 * requests run one after another on a single background thread and share an in-memory cookie list.
 * Saving and uploading first require the IRC store to be "online" with a valid nick. They then
 * fetch a token and verifier, start a thread that passes both to IrcService five times, and send
 * the real request carrying that token. Failures become the event's "error" field.
 */
package net.valtavo.nativeirc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

final class CommunityApi {
    interface EventSink { void accept(String json); }
    private static final String HOST = "chat.community.example";
    private final Context context;
    private final EventSink sink;
    /**
     * A single thread means a job's prepare and save or upload calls never interleave with another
     * job's requests.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The only cookie store. It lives in memory and is guarded by synchronizing on the list
     * itself.
     */
    private final List<Cookie> cookies = new ArrayList<>();
    /**
     * With redirects off, a 3xx reaches decode and fails, either as an unsuccessful response or as
     * a non-JSON body.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
        @Override public synchronized void saveFromResponse(HttpUrl url, List<Cookie> received) {
            // A received cookie first removes any stored cookie with the same name, domain and
            // path. It is added only if it has not expired, so an already-expired cookie works as
            // a deletion.
            synchronized(cookies){for(Cookie cookie:received){for(Iterator<Cookie> i=cookies.iterator();i.hasNext();){Cookie old=i.next();if(old.name().equals(cookie.name())&&old.domain().equals(cookie.domain())&&old.path().equals(cookie.path()))i.remove();}if(cookie.expiresAt()>System.currentTimeMillis())cookies.add(cookie);}}
        }
        // Returns a fresh list holding only the cookies whose Cookie.matches accepts this URL.
        @Override public List<Cookie> loadForRequest(HttpUrl url) { synchronized(cookies){List<Cookie> out=new ArrayList<>();for(Cookie cookie:cookies)if(cookie.matches(url))out.add(cookie);return out;}}
    }).connectTimeout(12,TimeUnit.SECONDS).readTimeout(42,TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();

    CommunityApi(Context context, EventSink sink) { this.context=context.getApplicationContext(); this.sink=sink; }
    /**
     * Only profile.php gets the "nick" query parameter; any other page gets a bare path.
     */
    private HttpUrl url(String page, String nick) { HttpUrl.Builder b=new HttpUrl.Builder().scheme("https").host(HOST).addPathSegment(page); if("profile.php".equals(page)) b.addQueryParameter("nick",nick); return b.build(); }
    private static JSONObject decode(Response response) throws Exception {
        if(response.body()==null) throw new IOException("Пустой ответ сервера");
        // A body that declares more than 150000 bytes is refused. When the length is unknown,
        // peekBody still reads at most 150000 bytes.
        if(response.body().contentLength()>150_000)throw new IOException("Ответ слишком большой");
        JSONObject json=new JSONObject(response.peekBody(150_000).string());
        // The body is parsed before the status is checked, so a server "error" string becomes the
        // exception message. A non-JSON body throws a JSONException instead.
        if(!response.isSuccessful()||json.has("error"))throw new IOException(json.optString("error","Ошибка HTTP "+response.code()));
        return json;
    }
    private JSONObject read(String page, String nick) throws Exception { try(Response response=client.newCall(new Request.Builder().url(url(page,nick)).get().header("Cache-Control","no-store").build()).execute()) { return decode(response); } }
    /**
     * Fields are name, value pairs. An odd trailing name is dropped, so
     * ("action","prepare","nick") sends only action=prepare.
     */
    private JSONObject post(String page, String... fields) throws Exception { FormBody.Builder body=new FormBody.Builder(); for(int i=0;i+1<fields.length;i+=2)body.add(fields[i],fields[i+1]); HttpUrl url=new HttpUrl.Builder().scheme("https").host(HOST).addPathSegment(page).build(); try(Response response=client.newCall(new Request.Builder().url(url).post(body.build()).header("Cache-Control","no-store").header("Origin","https://"+HOST).build()).execute()) { return decode(response); } }
    /**
     * The sink is called even if building the object failed. Null data or error is left out. Every
     * caller runs on the executor thread, so the sink is invoked from there.
     */
    private void event(String kind, String nick, JSONObject data, String error) { JSONObject out=new JSONObject(); try{out.put("type","community");out.put("kind",kind);out.put("nick",nick);if(data!=null)out.put("data",data);if(error!=null)out.put("error",error);}catch(Exception ignored){} sink.accept(out.toString()); }
    /**
     * Any kind other than "profile", or an invalid nick, is ignored with no event.
     */
    void fetch(String kind, String nick) { if(!IrcLine.validNick(nick)||!"profile".equals(kind))return; executor.execute(()->{try{event(kind,nick,read("profile.php",nick),null);}catch(Exception e){event(kind,nick,null,e.getMessage());}}); }


    private static String selfNick() throws Exception {
        if(!"online".equals(IrcService.STORE.state)||!IrcLine.validNick(IrcService.STORE.nick)) throw new IOException("Сначала подключись к IRC");
        return IrcService.STORE.nick;
    }
    /**
     * A failure to start the service is only logged, so the retry loop keeps going.
     */
    private void proofToIrc(String action, String token, String verifier) {
        Intent intent=new Intent(context,IrcService.class).setAction(action).putExtra("token",token);
        if(verifier!=null)intent.putExtra("verifier",verifier);
        try { context.startService(intent); } catch(RuntimeException e) { Log.w("ValtaVo","Proof could not be sent",e); }
    }
    /**
     * Sends at about 0.35, 2.05, 3.75, 5.45 and 7.15 seconds on its own thread. This runs
     * alongside the save or upload request that follows on the executor. An interrupt ends the
     * remaining sends.
     */
    private void proofsInBackground(String action, String token, String verifier) {
        new Thread(() -> {
            for(int i=0;i<5;i++) {
                try { Thread.sleep(i==0?350L:1700L); proofToIrc(action,token,verifier); }
                catch(InterruptedException e) { Thread.currentThread().interrupt(); return; }
            }
        },"valtavo-proof").start();
    }
    void saveProfile(String profileJson) {
        // Over 16000 characters, nothing is sent and no event is raised.
        if(profileJson==null||profileJson.length()>16_000)return;
        // nick starts as the store value so the failure event has a nick even when selfNick
        // throws. The JSON parse only validates; the original string is what gets posted. The
        // token must be 48 lowercase hex characters and the verifier a fixed prefix plus 12.
        executor.execute(()->{String nick=IrcService.STORE.nick;try{nick=selfNick();new JSONObject(profileJson);JSONObject ticket=post("profile.php","action","prepare","nick",nick);String token=ticket.getString("token"),verifier=ticket.getString("verifier");if(!token.matches("[a-f0-9]{48}")||!verifier.matches("RCpr_[a-f0-9]{12}"))throw new IOException("Неверный ответ подтверждения");proofsInBackground(IrcService.SEND_PROFILE_PROOF,token,verifier);JSONObject data=post("profile.php","action","save","token",token,"profile",profileJson);event("profileSaved",nick,data,null);}catch(Exception e){event("profileSaved",nick,null,e.getMessage());}});
    }
    void uploadAvatar(Uri uri) {
        // Only content: URIs are accepted, because the file is read through the ContentResolver.
        if(uri==null||!"content".equals(uri.getScheme()))return;
        // The file is read in 8192-byte chunks and rejected once the total passes 10485760 bytes.
        // The MIME check runs only after the whole file is read. The upload part is always named
        // avatar.png but carries the detected MIME type.
        executor.execute(()->{String nick=IrcService.STORE.nick;try{nick=selfNick();byte[] bytes;try(InputStream stream=context.getContentResolver().openInputStream(uri);ByteArrayOutputStream output=new ByteArrayOutputStream()){if(stream==null)throw new IOException("Не удалось прочитать файл");byte[] buffer=new byte[8192];int total=0,count;while((count=stream.read(buffer))!=-1){total+=count;if(total>10*1024*1024)throw new IOException("Максимальный размер 10 МБ");output.write(buffer,0,count);}bytes=output.toByteArray();}String mime=context.getContentResolver().getType(uri);if(!"image/jpeg".equals(mime)&&!"image/png".equals(mime)&&!"image/webp".equals(mime))throw new IOException("Выбери JPG, PNG или WebP");JSONObject ticket=post("avatar-upload-v3.php","action","prepare","nick",nick);String token=ticket.getString("token"),verifier=ticket.getString("verifier");if(!token.matches("[a-f0-9]{48}")||!verifier.matches("RCav_[a-f0-9]{12}"))throw new IOException("Некорректный ответ сервера");proofsInBackground(IrcService.SEND_AVATAR_PROOF,token,verifier);RequestBody multipart=new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("action","upload").addFormDataPart("token",token).addFormDataPart("avatar","avatar.png",RequestBody.create(MediaType.parse(mime),bytes)).build();HttpUrl url=new HttpUrl.Builder().scheme("https").host(HOST).addPathSegment("avatar-upload-v3.php").build();try(Response response=client.newCall(new Request.Builder().url(url).post(multipart).header("Origin","https://"+HOST).build()).execute()){event("avatarUploaded",nick,decode(response),null);}}catch(Exception e){event("avatarUploaded",nick,null,e.getMessage());}});
    }
}
