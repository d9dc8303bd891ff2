package com.syvetor.gaper.websocket;

/**
 * Carries a reply's callback and its data to the main thread through the send handler.
 */
public class CallbackDataWrapper {
  private final ICallback callback;
  private final Object data;

  public CallbackDataWrapper(ICallback callback, Object data) {
    this.callback = callback;
    this.data = data;
  }

  public ICallback getCallback() {
    return callback;
  }

  public Object getData() {
    return data;
  }
}
