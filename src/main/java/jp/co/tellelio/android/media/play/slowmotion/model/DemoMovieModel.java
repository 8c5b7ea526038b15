/*
 * Holds a list of demo movie entries whose raw string fields are set outside this class, because
 * nothing here assigns them, and converts those strings to typed values when they are read.
 */
package jp.co.tellelio.android.media.play.slowmotion.model;

import java.util.ArrayList;

import jp.co.tellelio.android.util.AppUtils;

public class DemoMovieModel {

    /**
     * Returns the stored list itself, so changes the caller makes show in this model; it stays
     * null until the field is set.
     */
    public ArrayList<Movie> getMovies() {
        return movies;
    }

    /**
     * Inner, non-static class, so each instance belongs to an enclosing DemoMovieModel.
     */
    public class Movie {
        private String title;
        private String file_url;
        private String thumbnail_url;
        private String apply_date;
        private String send_demo_enable;
        private String point_a;
        private String point_b;
        private String link_url;
        private String sponsor;

        public long getApplyDate() {
            return AppUtils.parseDate(apply_date);
        }

        /**
         * The comparison ignores case, so "TRUE" counts; any other text gives false, and a null
         * field throws NullPointerException.
         */
        public boolean isSend() {
            return send_demo_enable.equalsIgnoreCase("true");
        }

        /**
         * Throws NumberFormatException when point_a is null or not a whole number; getPointB does
         * the same for point_b.
         */
        public long getPointA() {
            return Long.parseLong(point_a);
        }

        public long getPointB() {
            return Long.parseLong(point_b);
        }

        public String getTitle() {
            return title;
        }

        public String getFileUrl() {
            return file_url;
        }

        public String getLinkUrl() {
            return link_url;
        }

        public String getThumbnailUrl() {
            return thumbnail_url;
        }

        public String getSponsor() {
            return sponsor;
        }
    }

    private ArrayList<Movie> movies;
}
