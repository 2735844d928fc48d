/*
 * Serializable holder for a city name, filled by the location service after geocoding.
 */
package it.priritor.cregrest.Models.Entities;

import java.io.Serializable;

public class Location implements Serializable {
    public String city;
}
