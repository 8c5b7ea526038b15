package com.veltanex.cache;

/**
 * A cached movie ad: its files.
 */
public class MovieItem {

    private final MovieFiles movieFiles;

    public MovieItem(MovieFiles movieFiles) {
        this.movieFiles = movieFiles;
    }

    public MovieFiles getMovieFiles() {
        return movieFiles;
    }
}
