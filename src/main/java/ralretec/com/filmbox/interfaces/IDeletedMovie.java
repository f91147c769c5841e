/*
 * Callback with a single argument-less success notification and no error path.
 */
package ralretec.com.filmbox.interfaces;

public interface IDeletedMovie {
    void success();
}
