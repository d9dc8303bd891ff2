/*
 * Serializable country record; Gson fills it from places.json by field name.
 */
package com.syvetor.gaper.model;

import java.io.Serializable;

public class Country implements Serializable {
    public String id;
    public String name;
    public String iso;
}
