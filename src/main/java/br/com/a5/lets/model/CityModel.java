/*
 * Serializable response carrying status, message and a city list, with a helper that turns the
 * cities into display strings.
 */
package br.com.a5.lets.model;

import java.io.Serializable;
import java.util.List;

public class CityModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public class City implements Serializable {
        public Integer cityId;
        public String city;

        @Override
        public String toString() {
            return this.city;
        }
    }

    public String message;
    public Boolean status;
    public List<City> cities;

    /**
     * Returns null when cities is null; otherwise it returns each city name in order, taken from
     * City.toString.
     */
    public String[] getCitiesList() {
        String[] lista = null;
        if (cities != null) {
            lista = new String[cities.size()];
            for (int i = 0; i < cities.size(); i++)
                lista[i] = cities.get(i).toString();
        }
        return lista;
    }
}
