/*
 * Outgoing request model. createSendInfo picks fields by type and writes them as JSON text under
 * the command key "r". Only chat and begin_video carry reqId as "_id", the key WsManagerNew looks
 * up when a "message_id" frame returns. reqCount is a retry counter for timeoutHandle and is never
 * serialized.
 */
package com.syvetor.gaper.websocket;

import org.json.JSONObject;

public class WsSendInfo {
  public String type;
  public String to_id;
  public String text;
  public long reqId;
  public int reqCount;
  public String token;
  public String video_chat_id;


  /**
   * 生成发送消息体 实际上就是一个json转成string
   *
   * @return
   */
  public String createSendInfo() {
    String content = "";
    try {
      JSONObject jsonObject = new JSONObject();
      // A null type throws here and the catch returns "". A type not listed below yields "{}".
      if (type.equals("ping")) {
        jsonObject.put("r", "ping");
      } else if (type.equals("login")) {
        jsonObject.put("r", "login");
        jsonObject.put("api_version", 4);
        jsonObject.put("token", token);
      } else if (type.equals("chat")) {
        jsonObject.put("r", "chat");
        jsonObject.put("to_id", to_id);
        jsonObject.put("text", text);
        jsonObject.put("_id", reqId);
      } else if (type.equals("begin_video")) {
        jsonObject.put("r", "begin_video");
        jsonObject.put("to_id", to_id);
        jsonObject.put("_id", reqId);
      } else if (type.equals("hang_up")) {
        jsonObject.put("r", "hang_up");
        jsonObject.put("video_chat_id", video_chat_id);
      } else if (type.equals("pick_up")) {
        jsonObject.put("r", "pick_up");
        jsonObject.put("video_chat_id", video_chat_id);
      } else if (type.equals("ping_video")) {
        jsonObject.put("r", "ping_video");
        jsonObject.put("video_chat_id", video_chat_id);
      }
      content = jsonObject.toString();
    } catch (Exception e) {
    }
    return content;
  }
}
