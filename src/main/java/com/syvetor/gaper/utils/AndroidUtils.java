/*
 * Static helpers that read typed fields from org.json objects without throwing, falling back to an
 * empty container or a caller default whenever the lookup fails. Also measures text width,
 * form-encodes a URL string and reads a string from the app manifest's meta-data. Each method is
 * stateless and independent of the others.
 */
package com.syvetor.gaper.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class AndroidUtils {
/**
   * 获取字符串占用的宽度
   * @param textSize
   * @param str
   * @return
   */
  public static int getStringWidth(float textSize, String str) {
    // A fresh default Paint is built on each call, so only textSize is applied. measureText
    // returns a float and the cast truncates it, e.g. 42.7 px becomes 42.
    Paint pFont = new Paint();
    pFont.setTextSize(textSize);
    return (int) pFont.measureText(str);
  }
  
  
  /**
   * 安全获取jObject对象 ，如果取不到 返回一个空的 JSONObject
   * 
   * @param obj
   * @param key
   * @return
   */
  public static JSONObject getJsonObject(JSONObject obj, String key) {
    JSONObject tmp;
    try {
      tmp = obj.getJSONObject(key);
    } catch (Exception ex) {
      // Any failure (a missing key, a non-object value or a null obj) gives a new empty object, so
      // callers can chain further reads that then fall back to their own defaults.
      tmp = new JSONObject();
    }
    return tmp;
  }

  public static JSONArray getJsonArray(JSONObject obj, String key) {
    JSONArray tmp;
    try {
      tmp = obj.getJSONArray(key);
    } catch (Exception ex) {
      tmp = new JSONArray();
    }
    return tmp;
  }

  /**
   * 得到json对象的时候在加一个防护
   * 
   * @param subItem
   * @param field
   * @param defValue
   * @return
   */
  public static String getJsonString(JSONObject subItem, String field,
      String defValue) {
    String value = defValue;
    try {
      // A JSON null comes back from getString as the text "null", so it is treated like a missing
      // field and defValue is kept.
      if (!subItem.getString(field).equals("null")) {
        value = subItem.getString(field);
      }

    } catch (Exception ex) {
    }
    return value;
  }

  public static double getJsonDouble(JSONObject obj, String field,
      double defValue) {
    double v;
    try {
      v = obj.getDouble(field);
    } catch (Exception ex) {
      v = defValue;
    }
    return v;
  }

  public static long getJsonLong(JSONObject obj, String field, long defValue) {
    long v;
    try {
      v = obj.getLong(field);
    } catch (Exception ex) {
      v = defValue;
    }
    return v;
  }

  public static int getJsonInt(JSONObject obj, String field, int defValue) {
    int v;
    try {
      v = obj.getInt(field);
    } catch (Exception ex) {
      v = defValue;
    }
    return v;
  }
  
  /**
   * 对字符串进行ur转义
   * @param s
   * @return
   */
  public static String urlEncode(String s) {
    // This is form encoding, so a space becomes '+' rather than %20.
    return URLEncoder.encode(s);
  }
  
  /**
   * 获取 通道Id或 Key
   *
   * @param ctx
   * @param metaKey
   * @return
   */
  public static String getMetaValue(Context ctx, String metaKey) {
    Bundle metaData = null;
    String apiKey = null;

    // A null context or key yields null without touching the package manager. A missing key, a
    // non-string value or a failed lookup also yields null.
    if (ctx == null || metaKey == null) {
      return apiKey;
    }
    try {
      ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
          ctx.getPackageName(), PackageManager.GET_META_DATA);
      if (null != ai) {
        metaData = ai.metaData;
      }
      if (null != metaData) {
        apiKey = metaData.getString(metaKey);
      }
    } catch (Exception ex) {
    }
    return apiKey;
  }
}
