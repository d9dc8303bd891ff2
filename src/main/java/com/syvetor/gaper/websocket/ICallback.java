/*
 * Caller-side result listener: it gets the response data, or the failed request with a message.
 */
package com.syvetor.gaper.websocket;

/**
 * 用作ws回调中间件
 */
public interface ICallback<T> {
  void onSuccess(T data);

  void onFail(WsSendInfo request, String message);
}
