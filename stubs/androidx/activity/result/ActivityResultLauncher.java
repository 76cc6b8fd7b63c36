/*
 * Stand-in for androidx.activity.result.ActivityResultLauncher (androidx is not served here):
 * AppCompatActivity.registerForActivityResult gives one.
 */
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
