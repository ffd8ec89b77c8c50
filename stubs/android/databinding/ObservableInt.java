/*
 * Stand-in for android.databinding.ObservableInt of the Android data binding library, which no
 * served package holds; only the members the app calls.
 */
package android.databinding;

public class ObservableInt {
    private int value;

    public ObservableInt(int value) {
        this.value = value;
    }

    public int get() {
        return value;
    }
}
