package ralretec.com.filmbox.interfaces;

import ralretec.com.filmbox.objects.Movie;

import java.util.ArrayList;

/**
 * Callback with two result methods: one for a list of Movie objects, one for a single Movie.
 */
public interface IMovieServiceListener {
    public void MovieListResult(ArrayList<Movie> movies);
    public void MovieResult(Movie movie);
}
