/*
 * Serializable push payload holding a photo, a push type and a matched user id.
 */
package com.syvetor.gaper.model;

import java.io.Serializable;

public class NotificationInfo_1 implements Serializable {
    public String photo_url;
    public String push_type;
    public int match_user_id;
    public int no_id;

}
