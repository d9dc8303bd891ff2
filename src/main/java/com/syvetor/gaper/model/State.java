/*
 * Serializable region record, linked to its country through country_id.
 */
package com.syvetor.gaper.model;

import java.io.Serializable;

public class State implements Serializable {
    public String id;
    public String country_id;
    public String name;
}
