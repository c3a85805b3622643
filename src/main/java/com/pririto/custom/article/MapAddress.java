package com.pririto.custom.article;

import com.pririto.custom.bean.BaseBean;

/**
 * A place found by a map search: its points of interest, each with a name, an address and a
 * location.
 */
public class MapAddress implements BaseBean {

    public static class PoisBean implements BaseBean {
        private String name;
        private String address;
        private LocationBean location;

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public LocationBean getLocation() {
            return location;
        }
    }

    public static class LocationBean implements BaseBean {
        private double lat;
        private double lng;

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }
    }
}
