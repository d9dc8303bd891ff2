/*
 * Serializable country, state and city triple returned by locationLookup.
 */
package com.syvetor.gaper.model;

import java.io.Serializable;

public class LocationInfo implements Serializable{
    public Country country;
    public State state;
    public City city;
}
