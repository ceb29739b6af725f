/*
 * Holds only the Observer interface, whose single method returns a boolean.
 */
package reactive;

public final class Reactive {
    private Reactive() {
    }

    public interface Observer {
        boolean test();
    }
}
