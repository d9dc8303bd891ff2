/*
 * Keeps one WebSocket connection to the chat server for the whole app. init builds and connects a
 * client, onOpen logs in with the stored token, and onMessage dispatches each JSON frame by its
 * "t" field into package-limited broadcasts, shared-preference counters and pending-request
 * callbacks. Once the server answers "connected", a ping chain on mHandler runs every 30 s. Closes
 * and failed pings call reconnect, which schedules init again with a growing delay while mStatus
 * keeps retries from stacking. sendReq stores a CallbackWrapper under the request's reqId and arms
 * a timeout on a single-thread executor. The reply or the timeout, whichever removes the entry
 * first, decides the outcome, and results reach callers on the main thread.
 */
package com.syvetor.gaper.websocket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.syvetor.gaper.GaperApplication;
import com.syvetor.gaper.R;
import com.syvetor.gaper.utils.AndroidUtils;
import com.syvetor.gaper.utils.MarketUtils;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class WsManagerNew {
  private static WsManagerNew mInstance;

  private SharedPreferences sp;
  public volatile WebSocketClient mSocketClient;
  private volatile WsStatus mStatus;
  private String url = "wss://ws.messaging.example";
  private Context mContext;
  private String token;

  private final int SUCCESS_HANDLE = 1;
  private final int ERROR_HANDLE = 2;

  /**
   * The no-argument Handler binds to the Looper of the thread that builds the singleton, so
   * getInstance must first be called from a Looper thread. The heartbeat and reconnect tasks run
   * on that thread.
   */
  private Handler mHandler = new Handler();
  private SharedPreferences.Editor editor;
  private int reconnectCount = 0;
  /**
   * Reconnect delay bounds in ms used by reconnect(): a 3 s minimum and a 60 s cap.
   */
  private long minInterval = 3 * 1000;
  private long maxInterval = 60 * 1000;
  private int heartbeatFailCount = 0;

  private static final long HEARTBEAT_INTERVAL = 30 * 1000;  // 心跳间隔时间
  private static final int REQUEST_TIMEOUT = 10 * 1000;

  /**
   * Sends a ping every 30 s and reschedules itself; if sending throws, the chain is cleared and
   * restarted one interval later instead of stopping, and a reconnect is asked for.
   */
  private Runnable heartbeatTask = new Runnable() {
    @Override
    public void run() {
      try {
        WsSendInfo model_ping = new WsSendInfo();
        model_ping.type = "ping";
        mSocketClient.send(model_ping.createSendInfo());
        mHandler.postDelayed(this, HEARTBEAT_INTERVAL);
      } catch (Exception e) {
        cancelHeartbeat();
        startHeartbeat();
        reconnect();
      }
    }
  };

  /**
   * Posted by reconnect(). It builds a brand-new client rather than reopening the old one.
   */
  private Runnable mReconnectTask = new Runnable() {
    @Override
    public void run() {
      init();
    }
  };

  /**
   * Bound to the main Looper, so both outcomes reach ICallback on the UI thread, whatever thread
   * the reply or timeout arrived on. Failures posted here carry the message "error".
   */
  private Handler mSendHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case SUCCESS_HANDLE:
          CallbackDataWrapper cbWrapper = (CallbackDataWrapper) msg.obj;
          cbWrapper.getCallback().onSuccess(cbWrapper.getData());
          break;
        case ERROR_HANDLE:
          CallbackDataWrapper failWrapper = (CallbackDataWrapper) msg.obj;
          failWrapper.getCallback().onFail((WsSendInfo) failWrapper.getData(), "error");
          break;

      }
    }
  };

  /**
   * Lazily creates the single instance. The constructor reads the token once, and reconnect
   * refreshes it later.
   */
  public static WsManagerNew getInstance() {
    if (mInstance == null) {
      synchronized (WsManagerNew.class) {
        if (mInstance == null) {
          mInstance = new WsManagerNew();
        }
      }
    }
    return mInstance;
  }

  private WsManagerNew() {
    sp = GaperApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
    token = sp.getString("token", "");
    mContext = GaperApplication.getGlobalContext();
  }

  public void init() {
    try {
      // Each call replaces mSocketClient without closing the previous client.
      // the setting gaper.ws_url points the socket at another server
      mSocketClient = new WebSocketClient(new URI(System.getProperty("gaper.ws_url", url))) {
        @Override
        public void onOpen(ServerHandshake handshakedata) {
          Log.d("websocket", "打开通道" + handshakedata.getHttpStatus());
          setStatus(WsStatus.CONNECT_SUCCESS);
          cancelReconnect();
          doAuth(token);
        }

        @Override
        public void onMessage(String message) {
          Log.d("websocket", "接收消息");
          try {
            JSONObject jsonObject = new JSONObject(message);
            // A frame without a "t" string comes back as "" and is ignored, and an unknown "t"
            // value falls through every branch.
            String t = AndroidUtils.getJsonString(jsonObject, "t", "");
            if (!t.equals("")) {
              if (t.equals("error")) {
                WsManagerNew.this.reconnect();
              } else if (t.equals("message_id")) {
                // _id is held in a long so it boxes to Long and matches the map keys; an int would
                // box to Integer and never be found. Removing the entry also makes the pending
                // timeout find nothing and do nothing.
                long _id = AndroidUtils.getJsonInt(jsonObject, "_id", 0);
                CallbackWrapper cbWrapper = callbacks.remove(_id);
                if (cbWrapper != null) {
                  // This runs on the socket thread. The wrapper's onSuccess only posts to
                  // mSendHandler, passing the raw frame text.
                  cbWrapper.getWsCallback().onSuccess(message);
                }
              } else if (t.equals("chat")) {
                int from_id = AndroidUtils.getJsonInt(jsonObject, "from_id", 0);
                int message_id = AndroidUtils.getJsonInt(jsonObject, "message_id", 0);
                long time = AndroidUtils.getJsonLong(jsonObject, "time", 0);
                String content = AndroidUtils.getJsonString(jsonObject, "text", "");
                // Sends two broadcasts: one asks list screens to refresh and the other carries the
                // message itself. setPackage keeps both inside this app.
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.refreshmessage");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
                Intent detailIntent = new Intent();
                detailIntent.setAction("com.syvetor.gaper.messagedetail");
                detailIntent.setPackage(mContext.getPackageName());
                detailIntent.putExtra("from_id", from_id);
                detailIntent.putExtra("message_id", message_id);
                detailIntent.putExtra("time", time);
                detailIntent.putExtra("content", content);
                mContext.sendBroadcast(detailIntent);
              } else if (t.equals("connected")) {
                // The chain is cancelled first so that a repeated "connected" frame never leaves
                // two ping chains running.
                cancelHeartbeat();
                startHeartbeat();
              } else if (t.equals("chat_unread_msg")) {
                int cnt = AndroidUtils.getJsonInt(jsonObject, "cnt", 0);
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.message_unread_cnt");
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("cnt", cnt);
                mContext.sendBroadcast(intent);
              } else if (t.equals("like_unviewed_cnt")) {
                int cnt = AndroidUtils.getJsonInt(jsonObject, "cnt", 0);
                // apply() updates the in-memory preferences at once, so a receiver that reads the
                // count from "setting" sees the new value.
                editor = sp.edit();
                editor.putInt("like_unviewed_cnt", cnt);
                editor.apply();
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.like_unread_cnt");
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("cnt", cnt);
                mContext.sendBroadcast(intent);
              } else if (t.equals("match_list")) {
                int cnt = AndroidUtils.getJsonInt(jsonObject, "cnt", 0);
                editor = sp.edit();
                editor.putInt("match_list_cnt", cnt);
                editor.apply();
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.matches_list_cnt");
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("cnt", cnt);
                mContext.sendBroadcast(intent);
              } else if (t.equals("insufficient_balance")) {
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.videochat_insufficient_balance");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
              } else if (t.equals("video_chat_id")) {
                String id = AndroidUtils.getJsonString(jsonObject, "id", "");
                String side = AndroidUtils.getJsonString(jsonObject, "side", "");
                JSONObject with = AndroidUtils.getJsonObject(jsonObject, "with");
                int user_id = AndroidUtils.getJsonInt(with, "user_id", 0);
                int gender = AndroidUtils.getJsonInt(with, "gender", 0);
                String nickname = AndroidUtils.getJsonString(with, "nickname", "");
                String photo_url = AndroidUtils.getJsonString(with, "photo_url", "");
                // Only the first invite is taken while no video chat id is held app-wide. Later
                // ones are dropped until "leave_room" clears the id.
                if (TextUtils.isEmpty(GaperApplication.getInstance().getVideoChatId())) {
                  GaperApplication.getInstance().setVideoChatId(id);
                  Intent intent = new Intent();
                  intent.setAction("com.syvetor.gaper.videochat_wait");
                  intent.setPackage(mContext.getPackageName());
                  intent.putExtra("id", id);
                  intent.putExtra("side", side);
                  intent.putExtra("user_id", user_id);
                  intent.putExtra("gender", gender);
                  intent.putExtra("nickname", nickname);
                  intent.putExtra("photo_url", photo_url);
                  mContext.sendBroadcast(intent);
                }
              } else if (t.equals("join_room")) {
                String id = AndroidUtils.getJsonString(jsonObject, "id", "");
                JSONObject rtc_token = AndroidUtils.getJsonObject(jsonObject, "rtc_token");
                String name = AndroidUtils.getJsonString(rtc_token, "name", "");
                // This local token shadows the login token field only inside this branch.
                String token = AndroidUtils.getJsonString(rtc_token, "token", "");
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.videochat_join_room");
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("id", id);
                intent.putExtra("name", name);
                intent.putExtra("token", token);
                mContext.sendBroadcast(intent);
              } else if (t.equals("leave_room")) {
                GaperApplication.getInstance().setVideoChatId("");
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.videochat_leave_room");
                intent.setPackage(mContext.getPackageName());
                mContext.sendBroadcast(intent);
              } else if (t.equals("chat_error")) {
                String error_message = AndroidUtils.getJsonString(jsonObject, "message", "");
                Intent intent = new Intent();
                intent.setAction("com.syvetor.gaper.videochat_error");
                intent.setPackage(mContext.getPackageName());
                intent.putExtra("error", error_message);
                mContext.sendBroadcast(intent);
              }
            }
          } catch (Exception ex) {
            Log.e("websocket", "消息处理失败", ex);
          }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
          Log.d("websocket", "通道关闭");
          // A drop or a failed attempt of the current client is retried with the backoff; a
          // client that init() has replaced, or that disconnect() closed, is not.
          if (mSocketClient == this && getStatus() != WsStatus.CONNECT_FAIL) {
            setStatus(WsStatus.CONNECT_FAIL);
            WsManagerNew.this.reconnect();
          }
        }

        @Override
        public void onError(Exception ex) {
          // Only logs here; reconnecting is driven from onClose.
          Log.d("websocket", "链接错误");
        }
      };
      // Status is set before connect() starts, so onOpen's CONNECT_SUCCESS is not overwritten.
      setStatus(WsStatus.CONNECTING);
      mSocketClient.connect();
    } catch (Exception e) {
    }

  }

  /**
   * 设置连接状态
   *
   * @param mStatus
   */
  private void setStatus(WsStatus mStatus) {
    this.mStatus = mStatus;
  }

  /**
   * 获取连接状态
   *
   * @return
   */
  private WsStatus getStatus() {
    return this.mStatus;
  }

  public void disconnect() {
    // A close asked for here is not a drop: no reconnect or ping follows it.
    setStatus(WsStatus.CONNECT_FAIL);
    cancelReconnect();
    cancelHeartbeat();
    if (mSocketClient != null) {
      mSocketClient.close();
    }
  }

  /**
   * Called from onOpen, so the socket is open. It sends the token read in the constructor or in
   * the last reconnect.
   */
  private void doAuth(String token) {
    WsSendInfo model = new WsSendInfo();
    model.type = "login";
    model.token = token;
    mSocketClient.send(model.createSendInfo());
  }

  private void cancelReconnect() {
    // Resetting the count after a successful open makes the next drop start again at the 3 s
    // delay.
    reconnectCount = 0;
    mHandler.removeCallbacks(mReconnectTask);
  }

  private void startHeartbeat() {
    mHandler.postDelayed(heartbeatTask, HEARTBEAT_INTERVAL);
  }

  private void cancelHeartbeat() {
    heartbeatFailCount = 0;
    mHandler.removeCallbacks(heartbeatTask);
  }

  public void reconnect() {
    // With no network nothing is scheduled and the count resets, so no retry happens until
    // something calls reconnect again.
    if (!MarketUtils.isNetConnect()) {
      reconnectCount = 0;
      return;
    }
    SharedPreferences sp = GaperApplication.getGlobalContext().getSharedPreferences("setting", Context.MODE_PRIVATE);
    // Re-read so that a token saved after startup is used by the login in the next onOpen.
    token = sp.getString("token", "");
    // There is no client before init. A pending or running connect already marks CONNECTING, so
    // calls during that window are ignored rather than stacked.
    if (mSocketClient != null && getStatus() != WsStatus.CONNECTING) {
      reconnectCount++;
      setStatus(WsStatus.CONNECTING);
      cancelHeartbeat();
      long reconnectTime = minInterval;
      if (reconnectCount > 3) {
        // Counts 1 to 3 wait 3 s. From 4 on, the delay grows by 3 s per attempt: 4 gives 6 s, 5
        // gives 9 s and 22 gives 60 s, and from 23 on it stays capped at 60 s.
        long backoffTime = minInterval * (reconnectCount - 2);
        if (backoffTime > maxInterval) {
          reconnectTime = maxInterval;
        } else {
          reconnectTime = backoffTime;
        }
      }
      // Removing the task before posting it keeps at most one init scheduled.
      mHandler.removeCallbacks(mReconnectTask);
      mHandler.postDelayed(mReconnectTask, reconnectTime);
    }
  }

  /**
   * CONNECTING covers both a scheduled retry and a connect in progress; disconnect and onClose set
   * CONNECT_FAIL.
   */
  public enum WsStatus {
    CONNECT_SUCCESS,
    CONNECT_FAIL,
    CONNECTING;
  }

  /**
   * 发送消息
   *
   * @param model
   * @param callback
   */
  public void sendReq(WsSendInfo model, ICallback callback, final long timeout) {
    // Uses a default retry limit of 3, and each attempt waits timeout ms.
    sendReq(model, callback, timeout, 3);
  }


  private <T> void sendReq(WsSendInfo model, final ICallback callback, final long timeout, int reqCount) {
    if (!MarketUtils.isNetConnect()) {
      // This failure is delivered directly on the calling thread rather than through mSendHandler,
      // and it is not retried.
      callback.onFail(model, mContext.getResources().getString(R.string.network_error));
      return;
    }

    final ScheduledFuture timeoutTask = enqueueTimeout(model.reqId, timeout);

    IWsCallback wsCallback = new IWsCallback() {
      @Override
      public void onSuccess(Object data) {
        mSendHandler.obtainMessage(SUCCESS_HANDLE, new CallbackDataWrapper(callback, data)).sendToTarget();
      }

      @Override
      public void onError(String message, WsSendInfo request) {
        mSendHandler.obtainMessage(ERROR_HANDLE, new CallbackDataWrapper(callback, request)).sendToTarget();
      }

      @Override
      public void onTimeout(WsSendInfo request) {
        timeoutHandle(request, callback, timeout, reqCount);
      }
    };

    // The entry is registered before sending so that a fast reply finds it. An entry already
    // pending with the same reqId is replaced.
    callbacks.put(model.reqId, new CallbackWrapper(wsCallback, timeoutTask, model));
    try {
      // A failed send is swallowed; the armed timeout then drives the resend or the failure.
      mSocketClient.send(model.createSendInfo());
    } catch (Exception e) {
    }
  }

  /**
   * 请求超时型处理
   *
   * @param request
   * @param callback
   * @param timeout
   * @param reqCount
   */
  private void timeoutHandle(WsSendInfo request, ICallback callback, long timeout, int reqCount) {
    // reqCount on the request grows by one per timeout; once it exceeds the limit the caller gets
    // onFail on the main thread, otherwise the same request is resent with a new timeout.
    if (request.reqCount > reqCount) {
      mSendHandler.obtainMessage(ERROR_HANDLE, new CallbackDataWrapper(callback, request)).sendToTarget();
    } else {
      // Trace with limit 3 and reqCount starting at 0: the timeouts at 0, 1, 2 and 3 each bump it
      // and resend, which makes 5 sends; at 4, the check 4 > 3 posts the failure. Each resend runs
      // on the executor thread and arms a fresh timeout.
      request.reqCount++;
      sendReq(request, callback, timeout, reqCount);
    }
  }

  /**
   * Internal per-request callback kept in CallbackWrapper. onSuccess and onError hand off to
   * mSendHandler, while onTimeout goes to timeoutHandle.
   */
  public interface IWsCallback<T> {
    void onSuccess(T t);

    void onError(String error, WsSendInfo request);

    void onTimeout(WsSendInfo request);
  }

  /**
   * Touched from the socket thread, the timeout executor and callers, so a concurrent map.
   */
  private Map<Long, CallbackWrapper> callbacks = new ConcurrentHashMap<>();
  /**
   * A single thread, so timeout tasks run one at a time; timeoutHandle and any resend it triggers
   * run on it too.
   */
  private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  /**
   * 设置超时
   *
   * @param seqId
   * @param timeout
   * @return
   */
  private ScheduledFuture enqueueTimeout(final long seqId, final long timeout) {
    return executor.schedule(new Runnable() {
      @Override
      public void run() {
        // Removing first means the timeout acts only if no "message_id" reply took the entry, and
        // a reply arriving after this finds nothing.
        CallbackWrapper cbWrapper = callbacks.remove(seqId);
        if (cbWrapper != null) {
          cbWrapper.getWsCallback().onTimeout(cbWrapper.getWsSendInfo());
        }
      }
    }, timeout, TimeUnit.MILLISECONDS);
  }

}
