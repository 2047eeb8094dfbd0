/*
 * Holds an airport's name, city, country and IATA code as public fields.
 */
package com.dordafen.metro;

public class Airport {
    public String name;
    public String city;
    public String country;
    public String iata;

    Airport() {
    }
}
