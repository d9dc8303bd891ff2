/*
 * Serializable city entry listed by listCities, tied to its state through state_id.
 */
package com.syvetor.gaper.model;

import java.io.Serializable;

public class City implements Serializable {
    public String id;
    public String state_id;
    public String name;
}
