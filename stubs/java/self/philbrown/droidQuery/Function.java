/*
 * Stand-in for droidQuery's Function (the app's HTTP library, in no registry): a callback.
 */
package self.philbrown.droidQuery;

public interface Function {
    void invoke($ droidQuery, Object... params);
}
