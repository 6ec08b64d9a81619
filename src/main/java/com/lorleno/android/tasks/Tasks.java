/*
 * Runs one process-wide Tasks sync engine: it opens a per-account local TaskStore file, applies
 * local edits to it, uploads queued imports and operations one request at a time, pulls cloud
 * pages, and holds an event socket while visible and active. Account changes go through scope(),
 * which bumps a generation counter; each asynchronous callback captures that counter and drops its
 * result once it has changed. Upload and pull exclude each other. A refresh first drains uploads
 * and then pulls, and an upload asked for during a pull runs after it. Registered observers are
 * run after each status change.
 */
package com.lorleno.android.tasks;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.AtomicFile;

import com.lorleno.android.account.AccountSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/** Process-scoped Tasks engine: local dispatch, durable replication, and account isolation. */
public final class Tasks {
    private static Tasks instance;
    /**
     * The instance is built from the application context, so the shared reference does not hold an
     * activity.
     */
    public static synchronized Tasks get(Context context) {
        if (instance == null) instance = new Tasks(context.getApplicationContext());
        return instance;
    }

    /** Deletes one account's local data without loading or opening other caches. */
    public static void deleteLocalAccount(Context context, String accountId) {
        File directory = new File(context.getNoBackupFilesDir(), "tasks");
        // The name must match the one scope() builds, the digest of "production:" plus the account
        // id, or a different file would be targeted.
        File file = new File(directory, TaskStore.digest(
                "production:" + accountId) + ".json");
        // AtomicFile.delete also removes its backup file.
        new AtomicFile(file).delete();
    }

    /**
     * edit() catches anything thrown here and shows its message as storageError.
     */
    public interface Edit { void run(TaskStore store) throws Exception; }

    interface Service {
        /** Whether the given account is the one requests are currently made for. */
        default boolean authenticated(String accountId) { return true; }

        void request(String accountId, String apiPath, JSONObject body, Consumer<JSONObject> success,
                     Consumer<String> failure);

        void token(String accountId, Consumer<String> success, Consumer<String> failure);
    }

    private final Context context;
    private final AccountSession account;
    private final Service service;
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * A read timeout of 0 disables it, so the long-lived event WebSocket is not cut while idle.
     */
    private final OkHttpClient http=new OkHttpClient.Builder().readTimeout(0,TimeUnit.MILLISECONDS).build();
    private final CopyOnWriteArrayList<Runnable> observers=new CopyOnWriteArrayList<>();
    /**
     * A single shared Runnable lets removeCallbacks(retry) cancel any pending delayed upload
     * before a new one is scheduled.
     */
    private final Runnable retry=()->upload();
    public TaskStore store;
    /**
     * Incremented on each account switch and captured as epoch by in-flight work, so late
     * responses for the old account are ignored.
     */
    private int generation;
    /**
     * An empty scope means signed out; the account-less constructor uses "fixture".
     */
    private String scope="";
    public boolean visible; public boolean active; private boolean refreshAfterUpload;
    public boolean uploading; public boolean pulling; private boolean uploadAfterPull;
    private int retries; private int eventAttempt; private WebSocket socket;
    public String uploadError=""; public String pullError=""; public String storageError=""; public String importWarning="";
    /** Set when the event channel reports cloud changes; cleared by a refresh. */
    public boolean updatesAvailable;
    /** Counters of event connections, pull requests and upload requests. */
    public long eventConnections; public long pullRequests; public long uploadRequests;

    private Tasks(Context context) {
        // The default service passes calls through to the account session and treats only the
        // signed-in user's id as authenticated.
        this.context=context; account=AccountSession.get(context); service=new Service() {
            @Override public boolean authenticated(String accountId) {
                return account.signedIn && accountId.equals(account.userId);
            }
            @Override public void request(String accountId,String p,JSONObject b,
                                          Consumer<JSONObject> s,Consumer<String> f) {
                account.tasksRequest(accountId,p,b,s,f); }
            @Override public void token(String accountId,Consumer<String> s,Consumer<String> f) {
                account.tasksToken(accountId,s,f); }
        };
        // scope() runs now to open the current account's store, and again on every account change.
        account.observe(this::scope); scope();
        ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(manager!=null) manager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback(){
            // A regained network resets the backoff count and retries uploads on the main thread.
            @Override public void onAvailable(Network network){ main.post(()->{retries=0;upload();}); }});
    }

    /** Instance with an injected account and service; it registers no network callback. */
    Tasks(Context context,AccountSession accountSession,Service accountService) {
        this.context=context; account=accountSession; service=accountService;
        accountSession.observe(this::scope); scope();
    }
    /** Instance bound to a fixed store without an account. */
    Tasks(Context context,TaskStore fixture,Service accountService) {
        // No account is attached, so scope() returns at once and this store is never swapped.
        this.context=context; store=fixture; service=accountService; account=null; scope="fixture";
    }

    public String accountScope(){ return scope; }
    public void observe(Runnable r){ observers.add(r); }
    public void removeObserver(Runnable r){ observers.remove(r); }
    /**
     * CopyOnWriteArrayList lets observers add or remove themselves while being notified.
     */
    private void changed(){ for(Runnable r:observers) r.run(); }

    public void scope() {
        if (account==null) return;
        // Signed out maps to "", which equals the initial scope, so starting while signed out
        // opens nothing.
        String next = account.signedIn ? account.userId : "";
        if (next.equals(scope)) return;
        // In-flight requests are not cancelled; bumping generation makes their callbacks return,
        // and the flags are reset for the new account.
        generation++; scope=next; store=null; uploadAfterPull=false; refreshAfterUpload=false;
        pulling=uploading=visible=updatesAvailable=false; importWarning=""; storageError=pullError=uploadError="";
        main.removeCallbacks(retry); closeEvents();
        if(!scope.isEmpty()) try {
            File directory = new File(context.getNoBackupFilesDir(), "tasks");
            // On failure store stays null and storageError is set; the existing file is left as it
            // is.
            if(!directory.exists()&&!directory.mkdirs()) throw new IOException("Could not create local Tasks storage.");
            AtomicFile file = new AtomicFile(new File(directory,
                    TaskStore.digest("production:" + scope)+".json"));
            store=new TaskStore(new TaskStore.Disk(){
                @Override public JSONObject load() throws Exception {
                    // A missing file yields null instead of an error.
                    try (FileInputStream in=file.openRead()) {
                        return new JSONObject(new String(readBytes(in), StandardCharsets.UTF_8));
                    } catch (FileNotFoundException ignored) { return null; }
                }
                @Override public void save(JSONObject value) throws Exception {
                    // AtomicFile writes to a side file and replaces the real one only in
                    // finishWrite, so a failed write keeps the previous contents.
                    FileOutputStream out=file.startWrite();
                    try { out.write(value.toString().getBytes(StandardCharsets.UTF_8));
                        file.finishWrite(out); } catch (Exception error) { file.failWrite(out); throw error; }
                }
            }); upload();
        } catch (Exception error) { storageError="Local Tasks could not be opened. Existing data has been kept."; }
        changed();
    }

    public void edit(Edit edit){
        // Edits are dropped silently when no store is open or the scope is not the authenticated
        // account.
        if(store==null||!service.authenticated(scope)) return;
        try{ edit.run(store); storageError=""; changed(); main.removeCallbacks(retry);
            // Each edit cancels the pending retry and schedules an upload 450 ms later, so a burst
            // of edits leads to one upload.
            main.postDelayed(retry,450); }
        catch(Exception error){ storageError=error.getMessage()==null?"Could not save this change to this device.":error.getMessage(); changed(); }
    }

    /**
     * Imports detected Git projects as one local edit, skipping entries whose
     * normalized name is too long and warning about them.
     */
    public void importGit(String accountId, JSONArray projects){
        // accountId goes to the store as given; edit() is what checks the current scope.
        if(store==null||accountId==null||accountId.isEmpty()) return;
        JSONArray safeProjects=new JSONArray(); importWarning="";
        for(int i=0;i<projects.length();i++){
            JSONObject project=projects.optJSONObject(i); if(project==null) continue;
            // For example, a name that normalizes to 121 characters is left out and sets the
            // warning, while the other projects still import.
            if(TaskStore.normalizeName(project.optString("name")).length()>120){
                importWarning="Some Git names are too long to import. Create a shorter project name manually.";
            } else safeProjects.put(project);
        }
        // This runs even when every project was skipped.
        edit(current->current.importGit(accountId,safeProjects));
    }

    /**
     * This sets visible but not active, so events() connects only once active(true) has also been
     * called.
     */
    public void enter(){ visible=true; events(); refresh(); }

    public void visible(boolean isVisible) {
        visible=isVisible;
        if(isVisible) events(); else closeEvents();
    }

    public void active(boolean isActive) { active=isActive; if(isActive){upload();events();} else closeEvents(); }

    public void refresh(){
        // refreshAfterUpload acts as a refresh-in-progress latch until pull() clears it.
        if(store==null||!service.authenticated(scope)||pulling||refreshAfterUpload)return;
        pullError="";
        updatesAvailable=false;
        // Local changes go first; sendNext() or failed() starts the pull when uploading ends.
        refreshAfterUpload=true; upload();
    }

    public void upload(){
        if(store==null||!service.authenticated(scope))return;
        // An upload during a pull is deferred, and finishPull() runs it afterwards.
        if(pulling){uploadAfterPull=true;return;}
        // The store and generation are captured, so the whole chain stays with one account even if
        // scope() swaps the store meanwhile.
        if(uploading)return; main.removeCallbacks(retry); TaskStore writer=store; int epoch=generation;
        uploading=true; uploadError=""; changed(); sendNext(writer,epoch,0);
    }

    private void sendNext(TaskStore writer,int epoch,int round){
        if(epoch!=generation) return;
        // One chain sends at most 200 requests. The rest resumes after 1 s through retry, and a
        // waiting refresh still pulls.
        if(round>=200){ uploading=false; changed(); main.postDelayed(retry,1000); if(refreshAfterUpload) pull(); return; }
        try{
            // Ready imports are uploaded before ordinary operations, in size-bounded batches.
            JSONArray imports=writer.readyImports();
            JSONArray readyImports=new JSONArray();
            for(int i=0;i<Math.min(100,imports.length());i++){
                // Each candidate is serialized with the next item, so the size check sees the
                // exact body. If adding the 5th source pushes it past 64 KiB, only 4 are sent.
                JSONArray candidate=new JSONArray(readyImports.toString()).put(imports.get(i));
                if(new JSONObject().put("sources",candidate).toString()
                        .getBytes(StandardCharsets.UTF_8).length>65536) break;
                readyImports.put(imports.get(i));
            }
            if(readyImports.length()>0){
                uploadRequests++;
                service.request(scope,"/v1/tasks/import",
                        new JSONObject().put("sources",readyImports),result->{
                            if(epoch!=generation)return;
                            // Each acknowledged batch continues with round+1 until no ready
                            // imports remain.
                            try{writer.acknowledgeImports(result,readyImports);sendNext(writer,epoch,round+1);}
                            catch(Exception error){failed(error.getMessage());}
                        },error->{if(epoch==generation)failed(error);}); return;}

            JSONObject op=writer.nextOperation();
            if(op!=null){
                // Operations are pushed one per request. A body over 256 KiB throws into the catch
                // below and goes through failed().
                JSONObject body=new JSONObject().put("operations",new JSONArray().put(op));
                if(body.toString().getBytes(StandardCharsets.UTF_8).length>262144)
                    throw new IOException("This change is too large to upload. Shorten the notes and retry.");
                uploadRequests++;
                service.request(scope,"/v1/tasks/push",body,result->{
                    if(epoch!=generation)return;
                    try{JSONArray results=result.getJSONArray("results");
                        // The response must hold exactly one result with the same op_id; otherwise
                        // the operation stays unacknowledged and the upload fails.
                        if(results.length()!=1||
                                !results.getJSONObject(0).optString("op_id").equals(op.optString("op_id")))
                            throw new IOException("Invalid sync response.");
                        writer.acknowledge(results.getJSONObject(0));sendNext(writer,epoch,round+1);}
                    catch(Exception error){failed(error.getMessage());}
                },error->{if(epoch==generation)failed(error);});return;}

            // Reaching this point means nothing ready remains, so the backoff count resets.
            uploading=false; retries=0; changed();
            if(refreshAfterUpload) pull();
        }catch(Exception error){failed(error.getMessage());}
    }

    private void failed(String message){
        uploading=false; uploadError=message==null?"Upload failed. Changes are saved on this device.":message;
        // Retries 1 to 4 wait 4, 8, 16 and 32 s (2000 ms × 2^retries, capped at 120 s). After the
        // fourth failure nothing is scheduled until an edit, a regained network or another upload
        // call.
        changed(); if(++retries<=4)main.postDelayed(retry,Math.min(120000,2000L*(1L<<retries)));
        // A failed upload does not block a requested refresh; the pull still runs.
        if(refreshAfterUpload) pull();
    }

    private void pull(){
        // Clearing refreshAfterUpload here releases the latch that refresh() checks.
        if(store==null||pulling||uploading)return; refreshAfterUpload=false; pulling=true;
        pullError=""; changed(); pullPage(store,generation,0);
    }

    /** A reset is followed by one immediate fresh-base page; a second reset is never looped. */
    private void pullPage(TaskStore writer,int epoch,int alreadyReset){
        try{pullRequests++;
            // The cursor is read from the store on each page, so applyPage moving it forward
            // advances the next request; recovery is 1 while the store reports recovering.
            service.request(scope,"/v1/tasks/pull?after="+writer.cursor()+"&limit=200&recovery="+
                            (writer.recovering()?1:0),
                    null,result->{
                if(epoch!=generation)return;
                // A second reset_required within one pull is an error, so repeated resets cannot
                // loop.
                try{if(result.optBoolean("reset_required")&&alreadyReset>=1)
                        throw new IOException("Could not restore sync history. Refresh to retry.");
                    long before=writer.cursor();writer.applyPage(result);
                    boolean reset=result.optBoolean("reset_required");
                    // The pull ends only on a page that neither resets nor has more.
                    if(!reset&&!result.optBoolean("has_more")){updatesAvailable=false;finishPull();return;}
                    // A has_more page that leaves the cursor in place would repeat forever, so it
                    // fails; for example, cursor 50 before and after throws.
                    if(!reset&&writer.cursor()<=before) throw new IOException("Invalid sync progress. Refresh to retry.");
                    pullPage(writer,epoch,alreadyReset+(reset?1:0));}
                catch(Exception error){pullFailed(error.getMessage());}
            },error->{if(epoch==generation)pullFailed(error);});
        }catch(Exception error){pullFailed(error.getMessage());}
    }

    private void pullFailed(String message){
        pullError=message==null?"Refresh failed. Your local data is retained.":message;
        // Failure still goes through finishPull, so a deferred upload still runs.
        finishPull();
    }

    private void finishPull() {
        pulling=false; changed(); if(uploadAfterPull){uploadAfterPull=false;upload();}
    }

    /**
     * Bumping eventAttempt invalidates the cancelled socket's callbacks and any scheduled
     * reconnect.
     */
    private void closeEvents(){ eventAttempt++; if(socket!=null) socket.cancel(); socket=null; }

    private void events(){
        // At most one socket is kept, and none while hidden, inactive, without a store or not
        // authenticated.
        if(!visible||!active||store==null||socket!=null||!service.authenticated(scope))return;
        int attempt=++eventAttempt; int epoch=generation;
        // A failed token request retries after 30 s, as a closed socket does.
        service.token(scope,token->{
            if(attempt!=eventAttempt||epoch!=generation||!visible||!active||!service.authenticated(scope))return;
            Request request=new Request.Builder()
                    .url("https://api.service.example".replaceFirst("^http","ws")+"/v1/tasks/events")
                    .header("Authorization","Bearer "+token)
                    .header("X-LorleNo-Environment", "production").build();
            eventConnections++;
            socket=http.newWebSocket(request,new WebSocketListener(){
                // Messages move to the main thread and are dropped once a newer attempt or account
                // change has superseded this socket.
                @Override public void onMessage(WebSocket ws,String text){main.post(()->{if(attempt==eventAttempt&&epoch==generation)eventReceived(text);});}
                @Override public void onFailure(WebSocket ws,Throwable error,Response response){ended();}
                @Override public void onClosed(WebSocket ws,int code,String reason){ended();}
                // On close or failure the socket slot is freed; a reconnect follows 30 s later
                // only if still visible and active and no newer attempt began.
                private void ended(){main.post(()->{if(attempt!=eventAttempt)return;socket=null;if(visible&&active)main.postDelayed(()->{if(attempt==eventAttempt)events();},30000);});}
            });
        },message->main.post(()->{if(attempt==eventAttempt&&visible&&active)main.postDelayed(()->{if(attempt==eventAttempt)events();},30000);}));
    }

    /**
     * An error reading the count reports nothing pending.
     */
    public boolean pending(){ try{return store!=null&&store.pendingCount()>0;}catch(Exception error){return false;} }

    /** Marks cloud updates as available when an "updated" event arrives while visible and active. */
    void eventReceived(String message){
        if(!visible||!active)return;
        // Malformed messages and other types are ignored.
        try{if(new JSONObject(message).optString("type").equals("updated")){updatesAvailable=true;changed();}}
        catch(Exception ignored){}
    }

    public String uploadSummary(){
        // The checks run in order: storage error, store problems, uploading, then pending count.
        // With no store, an empty storageError means signed out.
        try{if(store==null)return storageError.isEmpty()?"Sign in to use Tasks":storageError;
            if(!storageError.isEmpty()) return storageError;
            if(!store.problems().isEmpty())return"Some changes need your attention"; if(uploading)return"Uploading local changes…";
            int pending=store.pendingCount();return pending>0?"Saved on this device · "+pending+" pending":"Local changes uploaded";
        }catch(Exception error){return"Could not read local sync status";}
    }

    public String pullSummary(){
        try{if(pulling)return"Refreshing…";if(!pullError.isEmpty())return pullError;
            // A lastPull of 0 means never pulled; otherwise it shows in the device's time format.
            long value=store==null?0:store.lastPull(); if(value==0)return"Cloud data has not been loaded";
            String time=DateFormat.getTimeFormat(context).format(new Date(value));return"Last refreshed "+time;
        }catch(Exception ignored){return"Refresh to load cloud changes";}
    }

    private static byte[] readBytes(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads to end of stream in 8 KiB chunks; the caller closes the stream.
        for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
        return output.toByteArray();
    }
}
