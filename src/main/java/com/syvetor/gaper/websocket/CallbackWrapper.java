/*
 * Bundles what WsManagerNew keeps for each pending request under its reqId: the internal callback,
 * the scheduled timeout future and the request itself, which a timeout hands back for resending.
 */
package com.syvetor.gaper.websocket;

import java.util.concurrent.ScheduledFuture;

public class CallbackWrapper {
  private final WsManagerNew.IWsCallback wsCallback;
  private final ScheduledFuture timeoutTask;
  private final WsSendInfo wsSendInfo;

  public CallbackWrapper(WsManagerNew.IWsCallback wsCallback, ScheduledFuture timeoutTask, WsSendInfo wsSendInfo) {
    this.wsCallback = wsCallback;
    this.timeoutTask = timeoutTask;
    this.wsSendInfo = wsSendInfo;
  }


  public WsManagerNew.IWsCallback getWsCallback() {
    return wsCallback;
  }

  public ScheduledFuture getTimeoutTask() {
    return timeoutTask;
  }

  public WsSendInfo getWsSendInfo() {
    return wsSendInfo;
  }
}
